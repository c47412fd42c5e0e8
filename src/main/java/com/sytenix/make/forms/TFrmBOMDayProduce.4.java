package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    @Autowired
    private ImageConfig imageConfig;

    /**
     * This saves edited detail rows posted as JSON in "data" and prints a ResultMessage for an
     * asynchronous caller.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or missing JSON payload gives no rows and is rejected before any service call.
        // The reply is a printed ResultMessage, not a page.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return;
        }

        // The key "TFrmBOMDayProduce.modify" is the buffer shared by this form's actions. The
        // report number comes from there, not from the request, so the modify page must have
        // stored tbNo first.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            // Every posted row is copied under a head carrying TBNo_, so the service saves them
            // against the buffered report.
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this,
                    dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else
                result.setMessage(svr.dataOut().message());
        }
        getResponse().getWriter().print(result);
    }

    /**
     * This copies one detail row identified by UID_ and returns to the detail page.
     */
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this,
                    headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("复制成功！"));
            // The outcome goes into the buffer because the redirected page reads and shows "msg"
            // from it.
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    /**
     * This deletes one detail row by UID_. sourcePage selects where to return, defaulting to the
     * detail page.
     */
    public IPage deleteDetailItem() {
        String sourcePage = getRequest().getParameter("sourcePage");

        // The buffer key and the redirect target are the same page, so the message is shown
        // wherever the user came from.
        String page = Utils.isEmpty(sourcePage) ? "TFrmBOMDayProduce.prodayDetail" : sourcePage;
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), page)) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);

            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this,
                    headIn);
            if (svr.isFail())
                buff.setValue("msg", svr.dataOut().message());
            else
                buff.setValue("msg", Lang.as("删除成功！"));
            return new RedirectPage(this, page);
        }
    }

    /**
     * This copies the line It_ of report TBNo_, with both taken from the request.
     */
    public IPage copyItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String it = getRequest().getParameter("it");

            ServiceSign svr = ManufactureServices.TAppODToTB.copyItem.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "It_", it));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else
                buff.setValue("msg", Lang.as("复制成功！"));
            return new RedirectPage(this, "TFrmBOMDayProduce.modify");
        }
    }

    /**
     * This lists the lines of the buffered report so the user can pick lines for a transfer order.
     */
    public IPage transferOrder() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("修改报工单"));
        header.setPageTitle(Lang.as("生成调拨单"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
            });
            jspPage.addScriptFile("js/stock/ba/TFrmTranBA.js");
            jspPage.appendContent(html -> {
                html.println("<div id='appendToAH' style='display: none;'>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                // The source warehouse box is pre-filled with display text and is read-only.
                html.println("%s<input id='SrcWHCode' name='SrcWHCode' value='%s' readonly='readonly'",
                        Lang.as("调出仓别："), Lang.as("成品仓"));
                html.println("placeholder='%s' style='width:13em'/>", Lang.as("请选择调出仓别"));
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('SrcWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin:0.2em 0 0 -0.4em'>");
                html.println("%s<input id='TarWHCode' name='TarWHCode' readonly='readonly' placeholder='%s'", Lang.as("调入仓别："), Lang.as("请选择调入仓别"));
                html.println("style='width:13em'/>");
                html.println("<span>");
                html.println("<a href=\"javascript:showPartStockDialog('TarWHCode')\">");
                html.println("<img src=\"%s\"></a>", imageConfig.SEARCH_ICON());
                html.println("</span>");
                html.println("</div>");
                html.println("<div style='margin: 0.5em;'>");
                html.println("<button onclick='submitAppendToAH()'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("注：勾选所需要生成调拨单的商品明细"));

            ServiceSign svr = ManufactureServices.TAppODToTB.transferOrder.callLocal(this,
                    DataRow.of("TBNo_", buff.getString("tbNo")));
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setAction("TFrmBOMDayProduce.createTransferOrder");
            form2.setId("form2");
            // Both warehouse fields start empty. createTransferOrder rejects the post while either
            // is still empty.
            form2.addHidden("srcWHCode", "");
            form2.addHidden("tarWHCode", "");
            // The report number is posted back so createTransferOrder can build its return URL.
            form2.addHidden("tbNo", buff.getString("tbNo"));
            DataGrid grid = jspPage.createGrid(form2, dataOut);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
            select.createText((record, html) -> {
                // The value packs PartCode`Num`LotNo, and createTransferOrder splits it on the
                // same character. LotNo_ may be empty, and Num_ is printed as a double, for
                // example "P01`5.0`".
                html.print("<input type=\"checkbox\" id=\"checkBoxName\" name=\"checkBoxName\" value=\"%s`%s`%s\"/>", record.getString("PartCode_"),
                        record.getDouble("Num_"), record.getString("LotNo_"));
            });

            // 序号
            ItField it = new ItField(grid);
            // 批号
            StringField lotNo = new StringField(grid, Lang.as("批号"), "LotNo_", 2);
            // 品名规格
            DescSpecField descField = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            descField.setShortName("");
            // 单位
            StringField unitField = new StringField(grid, Lang.as("单位"), "Unit_", 2);
            // 数量
            DoubleField numField = new DoubleField(grid, Lang.as("数量"), "Num_", 4);
            // 等级
            OptionField rejectField = new OptionField(grid, Lang.as("等级"), "Reject_", 3);
            rejectField.setAlign("center");
            rejectField.createText((record, html) -> {
                // Reject_ holds codes 1 to 4. Any other value, including 0, shows blank.
                int reject = record.getInt("Reject_");
                switch (reject) {
                    case 1:
                        html.print(Lang.as("合格"));
                        break;
                    case 2:
                        html.print(Lang.as("让步接收"));
                        break;
                    case 3:
                        html.print(Lang.as("不合格"));
                        break;
                    case 4:
                        html.print(Lang.as("废品"));
                        break;
                    default:
                        html.print("");
                        break;
                }
            });

            // Only the phone layout is grouped into lines here. Other clients get the grid's
            // default columns.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, descField);
                grid.addLine().addItem(lotNo, unitField).setTable(true);
                grid.addLine().addItem(numField, rejectField).setTable(true);
            }

            UIFooter footer = jspPage.getFooter();
            footer.setCheckAllTargetId("checkBoxName");
            footer.addButton(Lang.as("生成调拨单"), "javascript:appendToAH(false);");

            // The message is shown once and then cleared, so a reload does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    /**
     * This builds a transfer order from the checked lines and the two chosen warehouses.
     */
    public IPage createTransferOrder() {
        String tbNo = getRequest().getParameter("tbNo");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            UrlRecord urlRecord = new UrlRecord();
            // On validation failure the user comes back here. transferOrder reads the report
            // number from the buffer, not from this parameter.
            urlRecord.setSite("TFrmBOMDayProduce.transferOrder").putParam("tbNo", tbNo);

            String[] items = getRequest().getParameterValues("checkBoxName");
            // getParameterValues returns null when no box is checked.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要生成的商品明细"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String srcWHCode = getRequest().getParameter("srcWHCode");
            if (Utils.isEmpty(srcWHCode)) {
                buff.setValue("msg", Lang.as("请选择调出仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tarWHCode = getRequest().getParameter("tarWHCode");
            if (Utils.isEmpty(tarWHCode)) {
                buff.setValue("msg", Lang.as("请选择调入仓别！"));
                return new RedirectPage(this, urlRecord.getUrl());
            }

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("SrcWHCode_", srcWHCode);
            dataIn.head().setValue("TarWHCode_", tarWHCode);
            // The source report number is kept as the transfer order's remark.
            dataIn.head().setValue("Remark_", tbNo);
            for (String item : items) {
                // 以 ` 进行拆分，保留空的批号
                String[] arr = item.split("`", -1);
                dataIn.append();
                dataIn.setValue("PartCode_", arr[0]);
                dataIn.setValue("Num_", arr[1]);
                dataIn.setValue("LotNo_", arr[2]);
            }

            ServiceSign svr = ManufactureServices.TAppTranBA.createAH.callLocal(this, dataIn);
            if (!svr.isOk()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, urlRecord.getUrl());
            }
            String tbNo1 = svr.dataOut().head().getString("TBNo_");
            // On success, the new transfer order is opened for editing.
            return new RedirectPage(this, "TFrmTranAH.modify").put("tbNo", tbNo1);
        }
    }

    /**
     * This creates a material requisition for the buffered report, using the department and
     * process from the request.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmBOMDayProduce.modify")) {
            String tbNo = buff.getString("tbNo");
            // The number is empty if the modify page has not stored tbNo in this buffer.
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("单号为空，请重新进入此页面！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            }

            String deptCode = getRequest().getParameter("deptCode");
            String procCode = getRequest().getParameter("procCode");

            ServiceSign svr = ManufactureServices.TAppODToTB.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "DeptCode_", deptCode, "ProcCode_", procCode));
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String baNo = svr.dataOut().head().getString("BANo_");
                // The message holds an HTML link to the new material requisition, so it must be
                // rendered unescaped to stay clickable.
                buff.setValue("msg", String.format("%s<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a>", Lang.as("生成领料单成功，单号："), baNo, baNo));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + tbNo);
        }
    }

    /**
     * This builds a final-process report from the unfinished lines of the report named in the
     * request.
     */
    public IPage createOP() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String tbNo = getRequest().getParameter("tbNo");
            DataSet dataSet = obj.open(tbNo);
            DataSet dataIn = new DataSet();
            // WHCode_ comes from the source head, and DeptCode_ comes from its TakeDept_, not its
            // DeptCode_.
            dataIn.head().setValue("TB_", TBType.OP.name()).setValue("CorpNo_", getCorpNo()).setValue("TBDate_", new FastDate())
                    .setValue("Status_", 0).setValue("Final_", false).setValue("PlanNum_", 0).setValue("WorkNum_", 0).setValue("PrintTimes_", 0).setValue("WorkTime_", 0).setValue("TAmount_", 0)
                    .setValue("WorkType_", 2).setValue("GetPrice", true)
                    .setValue("WHCode_", dataSet.head().getString("WHCode_"))
                    .setValue("DeptCode_", dataSet.head().getString("TakeDept_"));
            while (dataSet.fetch()) {
                // Finished rows are skipped. If every row is finished, Append is still called with
                // a head and no lines.
                if (dataSet.getBoolean("Finish_")) {
                    continue;
                }
                dataIn.append();
                dataIn.copyRecord(dataSet.current(),
                        "It_", "CorpNo_", "ProcCode_", "PartCode_", "Remark_", "OrdNo_", "OrdIt_");
                // New lines start with zero quantities and amounts and a rate of 1. OPNo_ and
                // OPIt_ point back to the source report row.
                dataIn.setValue("Final_", false);
                dataIn.setValue("Num_", 0);
                dataIn.setValue("Num1_", 0);
                dataIn.setValue("OutNum_", 0);
                dataIn.setValue("Amount_", 0);
                dataIn.setValue("SrcapNum_", 0);
                dataIn.setValue("Rate1_", 1);
                dataIn.setValue("OPNo_", tbNo);
                dataIn.setValue("OPIt_", dataSet.getInt("It_"));
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.Append.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify");
            } else {
                buff.setValue("msg", Lang.as("已生成最终制程报工单"));
                // The redirect uses the number returned by the service, which opens the newly
                // created report.
                return new RedirectPage(this, "TFrmBOMDayProduce.modify?tbNo=" + svr.dataOut().head().getString("TBNo_"));
            }
        }
    }
}
