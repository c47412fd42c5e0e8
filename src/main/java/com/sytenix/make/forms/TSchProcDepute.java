/*
 * Builds the processing-quotation search page: a search form seeded with defaults and bound to a
 * per-user memory buffer reads the request, its row is passed as the filter to the local
 * Search_ProcDeputeBDetail service, and the returned detail lines are shown as stacked blocks on
 * phones or as a grid elsewhere. An Excel export link carries the id and export key of that same
 * service call to TSchProcDepute.export, which export() hands to ExportExcelQueue. A one-time
 * message kept in the buffer under "msg" is shown and then cleared.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.StatusField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetExportUrl;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "加工报价查询", group = MenuGroupEnum.日常操作)
@Permission("make.stdcost.other")
@Component
@Scope("prototype")
public class TSchProcDepute extends CustomForm {

    @Override
    public IPage execute() {
        // Every later part (header, search form, results, toolbar) attaches to this page object,
        // which is also what the early return on service failure hands back.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/FrmNewSearch.css");

        // 设置抬头名称
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProcDepute", Lang.as("加工报价单"));
        header.setPageTitle(Lang.as("加工报价查询"));

        // The buffer is keyed by the user code and this class's simple name, so each user gets
        // their own copy for this form; try-with-resources closes it on both the normal path and
        // the early return after a failed service call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), TSchProcDepute.class.getSimpleName())) {
            jspPage.addScriptCode((html) -> {
                html.println("trPosition();");
                html.println("clearNearHidden();");
            });

            // 默认值
            DataRow dataRow = new DataRow();
            dataRow.setValue("TBDate_From", new FastDate());
            dataRow.setValue("TBDate_To", new FastDate());
            dataRow.setValue("Status_", "-2");
            dataRow.setValue("MaxRecord_", 500);
            // 查询栏
            var search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.dataRow(dataRow);
            search.strict(false);
            // The form posts back to this form's own entry point, so a submit runs execute() again
            // with the new criteria.
            search.action(TSchProcDepute.class.getSimpleName());
            search.templateId(this.getClass().getSimpleName() + "execute_search");
            var style = search.defaultStyle();
            // The pattern accepts only four digits, hyphen, two digits, hyphen, two digits; both
            // bounds are also required.
            search.addBlock(style.getDate(Lang.as("单号起始"), "TBDate_From").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(0);
            search.addBlock(style.getDate(Lang.as("单号截止"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}")
                    .required(true)).display(0);
            search.addBlock(style.getString(Lang.as("商品查询"), "SearchText_").autofocus(true));
            search.addBlock(style.getString(Lang.as("部门名称"), "DeptCode_").dialog("showDepartmentDialog"));

            // The creator filter is added only when the ShowAllCus option is on for this user;
            // otherwise the form offers no AppUser_ field.
            boolean showAllCus = ShowAllCus.isOn(this);
            if (showAllCus)
                search.addBlock(
                        style.getCodeName(Lang.as("制单人员"), "AppUser_", DialogConfig.showUserDialog()));

            search.addBlock(style.getCodeName(Lang.as("制程名称"), "ProcCode_", "showBOMProcessDialogDialog"));
            search.addBlock(style.getString(Lang.as("报价单号"), "TBNo_"));
            search.addBlock(StatusField.get("Status_"));
            search.addBlock(style.getString(Lang.as("载入笔数"), "MaxRecord_"));
            search.addBlock(style.getSubmitButton());
            // readAll comes after every block has been added, so all of the form's fields can be
            // taken from the request.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The form's whole row, defaults plus submitted values, is the service's filter input.
            ServiceSign svr = ManufactureServices.TAppProcDepute.Search_ProcDeputeBDetail.callLocal(this,
                    search.dataRow());
            // On failure the page shows the service message and returns with no results and no
            // export link.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();
            // Phones get a vertical chunk of blocks per record instead of a wide grid.
            if (getClient().isPhone()) {
                var vuiChunk = new VuiChunk(jspPage.getContent());
                vuiChunk.dataSet(dataOut);
                vuiChunk.strict(false);
                var chunkStyle = vuiChunk.defaultStyle();
                var style2 = new SsrChunkStyleCommon();
                VuiBlock2101 partBlock = new VuiBlock2101(vuiChunk);
                partBlock.slot0(chunkStyle.getIt());
                partBlock.slot1(style2.getDescSpecField(dataOut, "PartCode_").hideTitle());
                VuiBlock1101 tbNoBlock = new VuiBlock1101(vuiChunk);
                // The text is built from dataOut's current record when each chunk renders; a TBNo_
                // of AB01 with It_ 3 shows "AB01-3".
                tbNoBlock.slot0(style2.getCustomRowString(Lang.as("报价单号-序"), "",
                        () -> String.format("%s-%s", dataOut.getString("TBNo_"), dataOut.getString("It_"))));
                VuiBlock2101 dateBlock = new VuiBlock2101(vuiChunk);
                dateBlock.slot0(chunkStyle.getRowString(Lang.as("单据日期"), "TBDate_"));
                dateBlock.slot1(chunkStyle.getRowString(Lang.as("部门"), "DeptName_"));
                VuiBlock2101 procBlock = new VuiBlock2101(vuiChunk);
                procBlock.slot0(chunkStyle.getRowString(Lang.as("制程名称"), "ProcName_"));
                procBlock.slot1(chunkStyle.getRowString(Lang.as("价格"), "OriUP_"));
                VuiBlock1101 finalBlock = new VuiBlock1101(vuiChunk);
                // Unconfirmed rows show an empty label rather than a "no" text.
                finalBlock.slot0(chunkStyle.getRowBoolean(Lang.as("确认否"), "Final_").trueText(Lang.as("已确认")).falseText(""));
                VuiBlock1101 remarkBlock = new VuiBlock1101(vuiChunk);
                remarkBlock.slot0(chunkStyle.getRowString(Lang.as("备注"), "Remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new DateField(grid, Lang.as("单据日期"), "TBDate_");
                new StringField(grid, Lang.as("部门名称"), "DeptName_", 6);
                new StringField(grid, Lang.as("制程名称"), "ProcName_", 6);
                // The column has no data field; createText prints TBNo_ and It_ joined by a hyphen
                // for each record, the same format as the phone view.
                AbstractField col = new StringField(grid, Lang.as("报价单号-序"), "", 6);
                col.createText((record, html) -> html.print("%s-%s", record.getString("TBNo_"), record.getString("It_")));
                new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                new StringField(grid, Lang.as("单位"), "Unit_", 3);
                new StringField(grid, Lang.as("价格"), "OriUP_", 3);
                BooleanField oriCol = new BooleanField(grid, Lang.as("确认否"), "Final_", 4);
                oriCol.setBooleanText(Lang.as("已确认"), "");

                // Both batch columns start with width 0 and are widened to 4 only when the
                // SupplyQuotationGrade option is on.
                DoubleField minNumCol = new DoubleField(grid, Lang.as("最小批量"), "MinNum_", 0);
                DoubleField maxNumCol = new DoubleField(grid, Lang.as("最大批量"), "MaxNum_", 0);
                if (SupplyQuotationGrade.isOn(this)) {
                    minNumCol.setWidth(4);
                    maxNumCol.setWidth(4);
                }

                new StringField(grid, Lang.as("备注"), "Remark_", 6);
            }

            var toolbar = jspPage.getToolBar(this);
            PageHelp.get(toolbar, TSchProcDepute.class.getSimpleName());
            // The export link reuses the id and export key of the search call above, tying the
            // export to that result.
            UISheetExportUrl section = new UISheetExportUrl(toolbar);
            UrlRecord url = section.addUrl();
            url.setSite("TSchProcDepute.export").setName(Lang.as("导出到Excel"));
            url.putParam("service", svr.id());
            url.putParam("exportKey", svr.getExportKey());

            // 提示信息
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * Queues an Excel export under this class's simple name, with TSchProcDepute.export as the
     * target.
     */
    public IPage export() throws WorkingException {
        return new ExportExcelQueue(this).export(TSchProcDepute.class.getSimpleName(),
                TSchProcDepute.class.getSimpleName() + ".export");
    }

    /**
     * Every function code goes to the default dispatch of the parent class.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
