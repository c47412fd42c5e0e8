/*
 * Builds a daily inspection-detail query page: a search form (inspection scheme, document date
 * range, result filter and document-type tabs) that, once submitted, calls the local
 * SvrCheckDetailDaily search service and renders the returned rows. On phones each row becomes a
 * scrolling card with one line per category code listed in the result head. On other clients each
 * row's per-category text is split into numbered sub-columns plus a trailing 值 column, collected
 * into an ordered headMap. That same headMap drives both the grid fields and the two-row custom
 * header drawn by the inner head class. A toolbar link passes the service id and export key to
 * export(), which queues an Excel export of this form.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.SsrBlock;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIUrl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCategoryCodeEntity.QCCategoryCodeType;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity.QCCheckRegisterReject;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity.QCCheckRegisterType;
import site.diteng.common.sign.QCManageServices;

@Webform(module = "FrmQCManage", name = "每日验收明细查询", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmCheckDetailDaily extends CustomForm {

    /**
     * Returns the page with only the search form until a submit arrives; after a successful search
     * it adds an export link and either a card list or a grid, depending on the client.
     */
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by the user code and this class's simple name and is handed to the
        // search form; try-with-resources closes it when execute returns.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCheckDetailDaily.class.getSimpleName())) {
                //处理查询条件
                DataRow headIn = new DataRow();
                // Starting values for the query row (500 records, IQC tab, today for both dates),
                // which readAll may later replace.
                headIn.setValue("maxRecord", 500);
                headIn.setValue("type_", QCCategoryCodeType.IQC.ordinal());
                headIn.setValue("start_date_", new FastDate());
                headIn.setValue("end_date_", new FastDate());

                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("FrmCheckDetailDaily");
                search.strict(false);
                search.buffer(buff);
                search.dataRow(headIn);
                if (this.isPhone()) {
                    search.templateId(getClass().getSimpleName() + "_execute_search");
                } else {
                    search.templateId(getClass().getSimpleName() + "_execute_search_pc");
                }

                // Tab options for type_, keyed by the enum ordinal as a string (e.g. IQC → its
                // ordinal) so the tab value matches what headIn stores.
                HashMap<String, String> map = new HashMap<>();
                for (QCCategoryCodeType type : QCCategoryCodeType.values()) {
                    map.put(String.valueOf(type.ordinal()), type.name());
                }
                //设置查询条件
                SsrFormStyleDefault style = search.defaultStyle();
                FormCodeNameField categoryCode = style.getCodeName(Lang.as("检验方案"), "category_code_",
                        new String[]{DialogConfig.showQCCategoryCodeDialog()});
                // The block is kept so its dialog option can be set after readAll, when the chosen
                // type_ is known.
                SsrBlock block = search.addBlock(categoryCode);
                search.addBlock(style.getDateRange(Lang.as("单据日期"), "start_date_", "end_date_").readonly(true));
                HashMap<String, String> s = new HashMap<>();
                // Result filter options keyed by ordinal string; the extra "" entry labelled 全部
                // lets the filter stay empty.
                for (QCCheckRegisterReject fail : QCCheckRegisterReject.values()) {
                    s.put(String.valueOf(fail.ordinal()), fail.name());
                }
                search.addBlock(style.getString(Lang.as("检验结果"), "reject_").toMap("", Lang.as("全部"))
                        .toMap(s));
                search.addBlock(new SsrFormStyleExtends().getTabs("type_")).toMap(map);

                search.loadConfig(this);

                // Reads the request into search.dataRow() and reports whether a submit parameter
                // was present.
                boolean submit = search.readAll(getRequest(), "submit");
                // 检验方案对话框按当前单据类型筛选
                block.option("_dialog", String.format("javascript:showQCCategoryCodeDialog('%s,%s_name','%s')",
                        categoryCode.codeField(), categoryCode.codeField(), search.dataRow().getInt("type_")));
                if (!submit)
                    return jspPage;

            // The search service receives the whole query row; on failure its message is shown and
            // no result area is built.
            ServiceSign callLocal = QCManageServices.SvrCheckDetailDaily.search.callLocal(this, search.dataRow());
            if (callLocal.isFail())
                return jspPage.setMessage(callLocal.message());

            {
                UIToolbar toolbar = jspPage.getToolBar(this);
                UISheetExportUrl section = new UISheetExportUrl(toolbar);
                UrlRecord exportUrl = section.addUrl();
                exportUrl.setName(Lang.as("导出Excel"));
                //绑定远程服务，进行导出
                exportUrl.setSite("FrmCheckDetailDaily.export");
                exportUrl.putParam("service", callLocal.id());
                exportUrl.putParam("exportKey", callLocal.getExportKey());

                DataSet dataOut = callLocal.dataOut();

                UIForm resultForm = new UIForm(jspPage.getContent());
                // Phone branch: cards loaded 50 at a time by scrolling, instead of a flipped,
                // paged grid.
                if (this.getClient().isPhone()) {
                    VuiChunk chunk = new VuiChunk(resultForm);
                    ScrollMutiPage muti = new ScrollMutiPage();
                    muti.setPageSize(50);
                    chunk.setPage(muti);
                    chunk.dataSet(dataOut);
                    chunk.strict(false);
                    SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                    SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                    {
                        VuiBlock2101 chunkBlock1 = new VuiBlock2101(chunk);
                        chunkBlock1.slot0(chunkStyle.getIt());
                        // The lambda reads dataOut.current(), so it yields the link for whichever
                        // record the chunk is rendering when the slot is output.
                        chunkBlock1.slot1(chunkCommonStyle.getCustomString("", "tb_no_", () -> {
                            String url = QCCheckRegisterType.buildUrl(dataOut.current(), new UIUrl(null)).setText(dataOut.getString("tb_no_")).toString();
                            return url;
                        }));
                    }
                    {
                        new VuiBlock1101(chunk).slot0(chunkCommonStyle
                                .getDescSpecField(dataOut, Lang.as("商品名称："), "descSpec", "part_code_")
                                .descField("desc_").specField("spec_"));
                    }
                    //使用卡片的方式展示数据
                    {//单据类型
                        VuiBlock2101 chunkBlock2 = new VuiBlock2101(chunk);
                        chunkBlock2.slot0(chunkStyle
                                .getRowNumber(Lang.as("单据类型"), "type_").toList(QCCheckRegisterType.values()));
                    }
                    {
                        // The result head holds the category codes as one comma-separated string;
                        // each code is both the label and the field name of its card line.
                        String[] categorys = dataOut.head().getString("categoryCode").split(",");
                        for (String item : categorys) {
                            new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(item, item));
                        }
                    }
                    {
                        new VuiBlock1101(chunk).slot0(chunkStyle
                                .getRowNumber(Lang.as("检验结果"), "reject_")
                                .toList(QCCheckRegisterReject.values()));
                    }
                } else {
                    //处理数据及头部
                    String[] categorys = dataOut.head().getString("categoryCode").split(",");
                    // A LinkedHashMap keeps the categories in head order, so the header cells and
                    // the grid fields added later appear in the same sequence.
                    Map<String, List<String>> headMap = new LinkedHashMap<>();
                    // Each record rewrites its own fields while the sub-column list for each
                    // category grows as a union over all rows.
                    dataOut.forEach(item -> {
                        for (String category : categorys) {
                            if (!headMap.containsKey(category)) {
                                headMap.put(category, new ArrayList<String>());
                            }
                            List<String> list = headMap.get(category);
                            // A category field is read as "values|text". For example, "1.2,1.5|OK"
                            // gives values ["1.2","1.5"] and text "OK", stored as A0=1.2, A1=1.5,
                            // A值=OK for category A.
                            String[] categoryArray = item.getString(category).split("\\|");
                            String[] values = categoryArray[0].split(",");
                            String value = Lang.as("值");
                            // An empty first value gives the category just two columns, category0
                            // (holding the raw text before "|") and the 值 column.
                            if (Utils.isEmpty(values[0].trim())) {
                                if (!list.contains(category + "0")) {
                                    list.add(category + "0");
                                }
                                if (!list.contains(category + value)) {
                                    list.add(category + value);
                                }
                                item.setValue(category + "0", categoryArray[0]);
                                if (categoryArray.length > 1) {
                                    item.setValue(category + value, categoryArray[1]);
                                }
                            } else {
                                for (int i = 0; i < values.length; i++) {
                                    //处理表头
                                    if ((item.getDouble(category + "_Total") >= 9)) {
                                        break;
                                    }
                                    if (!list.contains(category + String.valueOf(i))) {
                                        // A new numbered column is inserted just before an
                                        // existing 值 column, so 值 always stays last in the
                                        // category's list.
                                        if (list.contains(category + value)) {
                                            list.add(list.size() - 1, category + String.valueOf(i));
                                        } else {
                                            list.add(category + String.valueOf(i));
                                        }
                                    }
                                    item.setValue(category + String.valueOf(i), values[i]);
                                    item.setValue(category + "_Total", i);
                                }
                                //处理头
                                if (!list.contains(category + value)) {
                                    list.add(category + value);
                                }
                                if (categoryArray.length > 1) {
                                    item.setValue(category + value, categoryArray[1]);
                                }
                            }
                        }
                    });
                    //构建表格
                    CustomHeadGrid grid = new CustomHeadGrid(resultForm);
                    grid.setDataSet(dataOut);
                    grid.setCustomHead(new UIFrmCheckDetailDailyTableHead(null, headMap));
                    grid.setPage(new FlipMutiPage());

                    new ItField(grid);

                    new StringField(grid, Lang.as("单据编号"), "tb_no_", 6).setAlign("center")
                            .createUrl((ds, url) -> QCCheckRegisterType.buildUrl(ds, url));
                    new RadioField(grid, Lang.as("单据类型"), "type_", 4).add(QCCheckRegisterType.values());

                    DescSpecField descSpec = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                    descSpec.setDescField("desc_");
                    descSpec.setSpecField("spec_");

                    for (String key : headMap.keySet()) {
                        headMap.get(key).forEach(item -> {
                            String name = item;
                            int width = 6;
                            // When the dataset's current record holds a number in this column, or
                            // the column is the 值 column, the category prefix is stripped from the
                            // label and the width drops to 4. For example, A1 becomes label "1".
                            if ((dataOut.size() > 0 && Utils.isNumeric(dataOut.getString(name).trim()))
                                    || item.equals(key + Lang.as("值"))) {
                                name = name.replace(key, "");
                                width = 4;
                            }
                            new StringField(grid, name, item, width);
                        });
                    }

                    // These three quantity fields and the result field line up with the four
                    // trailing header cells drawn by the inner head class.
                    new DoubleField(grid, Lang.as("检测数量"), "check_num_");
                    new DoubleField(grid, Lang.as("合格数量"), "pass_num_");
                    new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
                    new RadioField(grid, Lang.as("检验结果"), "reject_", 6)
                            .add(QCCheckRegisterReject.values()).setAlign("center");
                }
            }
        }

        return jspPage;
    }

    /**
     * 导出Excel
     *
     * @throws WorkingException
     */
    public IPage export() throws WorkingException {
        // Queues an Excel export that starts from page 1 of this form and runs through the export
        // entry point of this same form.
        return new ExportExcelQueue(this).export("FrmCheckDetailDaily?pageno=1",
                "FrmCheckDetailDaily", "FrmCheckDetailDaily.export");
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


    /**
     * Draws the grid's two header rows from the headMap shared with execute, so its cells must
     * stay in step with the fields added there.
     */
    private class UIFrmCheckDetailDailyTableHead extends UIComponent {
        private Map<String, List<String>> headMap;

        public UIFrmCheckDetailDailyTableHead(UIComponent owner, Map<String, List<String>> headMap) {
            super(owner);
            this.headMap = headMap;
        }

        @Override
        public void output(HtmlWriter html) {
            html.println("<tr class='customLine'>");
            html.println("<th rowspan=\"2\" data-fixed='4' style='width: 4em;' role='left'>%s</th>", Lang.as("序"));
            html.println("<th rowspan=\"2\" data-fixed='6' style='width: 8em;' role='left'>%s</th>", Lang.as("单据编号"));
            html.println("<th rowspan=\"2\" data-fixed='8' style='width: 6em;' role='left'>%s</th>", Lang.as("单据类型"));
            html.println("<th rowspan=\"2\" data-fixed='6' style='width: 18em;'role='left'>%s</th>", Lang.as("商品名称"));
            for (String key : headMap.keySet()) {
                int size = headMap.get(key).size();
                // A category with a single column spans both header rows; a wider one spans its
                // column count in the first row at 4em per column (3 columns → 12em).
                if (size == 1) {
                    html.println("<th rowspan=\"2\" data-fixed='8' style='width: 8em;'>%s</th>", key);
                } else {
                    html.println("<th colspan=\"%s\" data-fixed='20' style='width: %sem;'>%s</th>", size, size * 4, key);
                }
            }
            html.println("<th rowspan=\"2\" data-fixed='8' style='width: 8em;'>%s</th>", Lang.as("检测数量"));
            html.println("<th rowspan=\"2\" data-fixed='8' style='width: 8em;'>%s</th>", Lang.as("合格数量"));
            html.println("<th rowspan=\"2\" data-fixed='8' style='width: 8em;'>%s</th>", Lang.as("不合格数量"));
            html.println("<th rowspan=\"2\" data-fixed='8' style='width: 8em;'>%s</th>", Lang.as("检验结果"));
            html.println("</tr>");
            html.println("<tr class='customLine'>");
            // The second row labels only multi-column categories; single-column ones are already
            // covered by their rowspan of 2.
            for (String key : headMap.keySet()) {
                int size = headMap.get(key).size();
                if (size == 1) {
                    continue;
                }
                headMap.get(key).forEach(item -> {
                    String name = item;
                    int width = 8;
                    if (!name.endsWith(Lang.as("值"))) {
                        // A numbered column shows its index plus one, so A0 is labelled "1"; a
                        // suffix that is not a number falls back to 0 and shows "1".
                        name = String.valueOf(Utils.strToIntDef(name.replace(key, ""), 0) + 1);
                        width = 4;
                    } else {
                        // The 值 column keeps its suffix after the category code is removed and is
                        // drawn at 8em instead of 4em.
                        name = name.replace(key, "");
                    }
                    html.println("<th style='width: %sem;'>%s</th>", width, name);
                });
            }

            html.println("</tr>");
        }
    }
}
