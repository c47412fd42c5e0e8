package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import com.sytenix.make.entity.MakeSerialInfoEntity;
import com.sytenix.make.entity.MakeSerialLogsEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.make.entity.TechnologicalProcessEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.sign.ManufactureServices;

@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Lists the event log recorded for one production serial number.
     */
    public IPage logs() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("客户码日志");

        var request = this.getRequest();
        var serialNo = request.getParameter("serialNo");
        if (Utils.isEmpty(serialNo)) {
            return page.setMessage(Lang.as("生产序列号不允许为空"));
        }
        var stepInfo = UrlRecord
                .builder("FrmScanStepInfo")
                .put("tbNo", serialNo)
                .build()
                .getUrl();
        // Links back to the main page for the same serial number.
        header.addLeftMenu(stepInfo, this.getName());

        var dataSet = EntityMany.open(this, MakeSerialLogsEntity.class, serialNo).dataSet();

        if (this.isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(dataSet).strict(false);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 vuiBlock = new VuiBlock2101(chunk);
            vuiBlock.slot0(style.getIt());
            vuiBlock.slot1(style.getRowString(Lang.as("时间"), "create_time_").hideTitle(true));

            VuiBlock1101 vuiBlock3 = new VuiBlock1101(chunk);
            vuiBlock3.slot0(style.getRowString(Lang.as("内容"), "content_"));
        } else {
            var grid = page.createGrid(page.getContent(), dataSet);
            new ItField(grid);
            new StringField(grid, Lang.as("派工单"), "wk_no_", 6);
            new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
            new StringField(grid, Lang.as("事件"), "event_", 4);
            new StringField(grid, Lang.as("客户码"), "qrcode_", 8);
            new StringField(grid, Lang.as("时间"), "create_time_", 6);
            new StringField(grid, Lang.as("内容"), "content_", 20);
        }
        return page;
    }

    /**
     * Builds a table with one row per registered serial and one column per process step, plus a
     * final total row.
     */
    public IPage scanList() {
        UICustomPage page = new UICustomPage(this);

        UIHeader header = page.getHeader();
        header.setPageTitle("生产序列登记清单");

        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("列出生产工序在不同工艺的扫码进度");

        final var request = this.getRequest();
        var serialNo = request.getParameter("serialNo");
        if (Utils.isEmpty(serialNo)) {
            return page.setMessage(Lang.as("生产序列号不允许为空"));
        }
        var stepInfo = UrlRecord
                .builder("FrmScanStepInfo")
                .put("tbNo", serialNo)
                .build()
                .getUrl();
        header.addLeftMenu(stepInfo, this.getName());

        // 提取派工单号
        String[] ary = serialNo.split("\\.");
        // The regex dot is escaped because split takes a pattern, and a bare "." would match every
        // character. That would leave an empty array and make ary[0] throw. With "WK001.3" this
        // yields "WK001"; with no dot, the whole value is taken as the dispatch number.
        var wkNo = ary[0];

        var dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this,
                DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
        if (dataOut.eof()) {
            page.setMessage(Lang.as("未找到派工单相关记录"));
            return page;
        }

        var data = new DataSet();
        var head = data.head();

        // The part code is read from the current row of the dispatch download and selects that
        // product's process route.
        var partCode = dataOut.getString("PartCode_");
        var techMany = EntityMany.open(this, TechnologicalProcessEntity.class, partCode);
        // Without a process route there are no step columns to show.
        if (techMany.isEmpty()) {
            page.setMessage(Lang.as("请先设置产品生产工艺")).setCssStyle("color: red;");
            return page;
        }

        BatchCache<WorkStepEntity> stepList = EntityQuery.findBatch(this, WorkStepEntity.class);
        // 工艺
        List<String> stepCodeList = techMany.stream().sorted(Comparator.comparingInt(TechnologicalProcessEntity::getIt_))
                .map(TechnologicalProcessEntity::getStep_code_)
                .toList();
        stepCodeList.forEach(stepCode -> {
            // Head fields, in It_ order, map each step code to its display name. They later define
            // the grid's step columns, so a scanned step code missing from the process route gets
            // no column and no total.
            head.setValue(stepCode, stepList.getOrDefault(WorkStepEntity::getStepName_, stepCode));
        });

        // 序列号
        EntityMany.open(this, MakeSerialInfoEntity.class, (Consumer<SqlWhere>) where -> where.eq("wk_no_", wkNo))
                .forEach(item -> {
                    data.append();
                    data.setValue("make_sn_", item.getMake_sn_());
                });

        // 扫码信息
        EntityMany.open(this, MakeSerialScanEntity.class, (Consumer<SqlWhere>) where -> where.eq("wk_no_", wkNo))
                .forEach(item -> {
                    // locate moves the cursor onto the matching serial row, so setValue marks that
                    // row. Scans for serials not registered under this dispatch number are
                    // dropped. A repeated scan only sets the same mark again.
                    if (data.locate("make_sn_", item.getSerial_no_())) {
                        var stepCode = item.getStep_code_();
                        data.setValue(stepCode, "✔");
                    }
                });

        // 合计
        var dataRow = new DataRow();
        dataRow.setValue("make_sn_", "合计");
        // Totals must be counted before the total row is appended, or that row would count itself.
        // With 3 serials of which 2 were scanned at step A, A's total is 2.
        stepCodeList.forEach(stepCode -> {
            AtomicInteger atomic = new AtomicInteger();
            // The previous step's fetch loop leaves the cursor at the end, so rewinding lets every
            // step count over all serial rows.
            data.first();
            while (data.fetch()) {
                var value = data.getString(stepCode);
                if (Utils.isNotEmpty(value)) {
                    atomic.incrementAndGet();
                }
            }
            dataRow.setValue(stepCode, atomic.get());
        });
        // The total row is appended last so it appears at the bottom, labelled in the serial
        // column.
        data.append().copyRecord(dataRow);

        // 显示
        if (this.isPhone()) {
            var chunk = new VuiChunk(page.getContent());
            chunk.dataSet(data).strict(false);
            SsrBlockStyleDefault style = chunk.defaultStyle();

            VuiBlock2101 vuiBlock = new VuiBlock2101(chunk);
            vuiBlock.slot0(style.getIt());
            vuiBlock.slot1(style.getRowString(Lang.as("时间"), "create_time_").hideTitle(true));

            VuiBlock1101 vuiBlock3 = new VuiBlock1101(chunk);
            vuiBlock3.slot0(style.getRowString(Lang.as("内容"), "content_"));
        } else {
            DataGrid grid = page.createGrid(page.getContent(), data);
            new ItField(grid);
            new StringField(grid, Lang.as("序列号"), "make_sn_", 6);
            // The emoji class is applied to the step columns that show the check marks.
            head.fields().forEach(field -> {
                new StringField(grid, head.getString(field.code()), field.code(), 6)
                        .setCssClass("emoji");
            });
        }
        return page;
    }
}
