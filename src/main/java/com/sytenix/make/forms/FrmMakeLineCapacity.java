/*
 * Renders a capacity load table with one row per production line and one column per day, from
 * yesterday through 29 days ahead. Each cell holds scheduled hours as a rounded percentage of
 * available hours. The production centres returned by SvrMakeCenter fill the search option list,
 * and the first one is preselected. The search row, extended with a date range, is sent to
 * SvrMakeLineCapacity.ganttChart. Result rows are pivoted into dataOut, one row per dept_code_,
 * whose head maps each MMdd column code to its real date. Each cell gets a colour band plus line
 * and date attributes, which the page script initGridEvent and the detail sheet's placeholders
 * work with. A message left in the buffer is shown once and then cleared.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.DataSetException;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.make.services.SvrMakeCenter;
import com.sytenix.make.services.SvrMakeLineCapacity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.NoSortFullMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;

@Webform(module = "TMake", name = "产能负荷表", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmMakeLineCapacity extends CustomForm {

    @Autowired
    private SvrMakeCenter center;
    @Autowired
    private SvrMakeLineCapacity capacity;

    @Override
    public IPage execute() throws DataSetException, DataQueryException {
        UICustomPage page = new UICustomPage(this);
        page.addCssFile("css/make/FrmMakeLineCapacity.css");
        page.addScriptFile("js/make/FrmMakeLineCapacity.js");
        // The side panel gets a link to the production plan page.
        UISheetUrl section = page.aside().getSheet(UISheetUrl.class);
        section.addUrl().setSite("FrmMakePlan").setName("生产计划表");

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeLineCapacity")) {
            // 查询條件
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());

            // 生产中心
            DataSet dataSet = center.getMakeCenter(this, DataRow.of("corp_no_", getCorpNo())).elseThrow();
            // A LinkedHashMap keeps the centres in the order the service returns them, so
            // list.get(0) is the first centre returned; a repeated code keeps its first position
            // and its last name.
            LinkedHashMap<String, String> depts = new LinkedHashMap<>();
            while (dataSet.fetch()) {
                depts.put(dataSet.getString("Code_"), dataSet.getString("Name_"));
            }
            ArrayList<String> list = new ArrayList<>(depts.keySet());
            new OptionField(search, Lang.as("生产中心"), "dept_code_")
                    .copyValues(depts);
            // With no production centre configured, no default selection is made.
            if (!list.isEmpty())
                search.current().setValue("dept_code_", list.get(0));

            // 按钮
            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");

            // 需要查询工时
            search.readAll();
            DataRow headIn = search.current();
            // The service is asked for the range from yesterday to 30 days ahead, relative to the
            // day the page is built.
            headIn.setValue("date_from_", new FastDate().inc(Datetime.DateType.Day, -1));
            headIn.setValue("date_to_", new FastDate().inc(Datetime.DateType.Day, 30));
            DataSet data = capacity.ganttChart(this, headIn).elseThrow();

            /* 1. 數據處理（依照產線分組，按日期排序）
             * built head
             * code...  date1  date2
             * user         65%     52%
             */
            DataSet dataOut = new DataSet();
            // The loop runs from -1 to 29, giving 31 head fields named by month and day. Each
            // field's value is the actual date, because MMdd alone loses the year.
            for (int i = -1; i < 30; i++) {
                Datetime datetime = new FastDate().inc(Datetime.DateType.Day, i);
                String fieldCode = datetime.format("MMdd");
                dataOut.head().fields().add(fieldCode);
                dataOut.head().setValue(fieldCode, datetime.toFastDate());
            }

            //2. 組織返回結果
            BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);

            while (data.fetch()) {
                // The first result row for a line appends a dataOut row holding only dept_code_.
                // Its name comes from the department cache, falling back to the code itself when
                // no name is found.
                if (!dataOut.locate("dept_code_", data.getString("dept_code_"))) {
                    dataOut.append().copyRecord(data.current(), "dept_code_");
                    dataOut.setValue("dept_name_", deptList.getOrDefault(DeptEntity::getName_, data.getString("dept_code_")));
                }
                double workrate = 0; // 負荷率
                // The rate stays 0 when either figure is zero, which avoids dividing by zero. For
                // example, used 6 and work 8 gives 0.75, which is stored as 75.
                if (data.getDouble("used_times_") != 0 && data.getDouble("work_times_") != 0) {
                    workrate = data.getDouble("used_times_") / data.getDouble("work_times_");
                }
                // After locate or append, dataOut's current record is the line's row, so this
                // value lands in that line's column for the date.
                String date = data.getFastDate("date_").format("MMdd");
                dataOut.setValue(date, Utils.roundTo(workrate * 100, 0));
            }
            dataOut.setSort("dept_code_", "date_");

            //3. table view
            page.addScriptCode(html -> html.println("initGridEvent();"));

            // 详情
            UISheetLine sheet = new UISheetLine(page.getToolBar());
            sheet.setId("detail");
            sheet.setCaption(Lang.as("详情"));

            // Each key becomes the id of an empty em element in the detail sheet, so the keys must
            // match what the page script fills in.
            Map<String, String> infoMap = new LinkedHashMap<>();
            infoMap.put("date_", Lang.as("排产日期"));
            infoMap.put("work_times_", Lang.as("可用工时"));
            infoMap.put("used_times_", Lang.as("已排工时"));
            infoMap.put("left_times_", Lang.as("空闲工时"));
            infoMap.keySet().forEach(code -> {
                new UISpan(sheet).setText(String.format("%s：<em id='%s'></em>", infoMap.get(code), code));
            });

            DataGrid grid = new DataGrid(page.getContent());
            grid.setPage(new NoSortFullMutiPage());
            grid.setDataSet(dataOut);
            new ItField(grid);
            new StringField(grid, Lang.as("线别"), "dept_name_", 12);


            // Only head fields become day columns, so the grid shows exactly the 31 dates built
            // above, in head order.
            dataOut.head().fields().forEach(meta -> {
                new StringField(grid, meta.code(), meta.code(), 3)
                        .createText((row, html) -> {
                            // The bands are: above 75 is planA, 51 to 75 is planB, 26 to 50 is
                            // planC, and 1 to 25 is plain "plan"; for example, 60 falls in planB.
                            // A rate of 0 or below, including a day with no data, gets no class
                            // and no text.
                            int rate = row.getInt(meta.code());        //负载率
                            UIDiv div = new UIDiv(null);
                            String cssClass = "";
                            if (rate > 75) {
                                cssClass = "plan planA";
                                div.setText(String.valueOf(rate));
                            } else if (rate > 50 && rate <= 75) {
                                cssClass = "plan planB";
                                div.setText(String.valueOf(rate));
                            } else if (rate > 25 && rate <= 50) {
                                cssClass = "plan planC";
                                div.setText(String.valueOf(rate));
                            } else if (rate > 0 && rate <= 25) {
                                cssClass = "plan";
                                div.setText(String.valueOf(rate));
                            }
                            div.setCssClass(cssClass);
                            // custom attribute
                            div.setCssProperty("data-line_code_", row.getString("dept_code_"));
                            div.setCssProperty("data-date_", dataOut.head().getString(meta.code()));
                            div.output(html);
                        }).setAlign("center");

            });

            // message
            String msg = buff.getString("msg");
            if (Utils.isNotEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
