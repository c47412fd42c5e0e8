package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.page.ResultMessage;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranProcCostReport;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.excel.ExportExcelQueue;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.UserField;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TMake", group = MenuGroupEnum.日常操作, name= "生产进度表")
@Permission("make.plan.manage")
@Scope("prototype")
@Component
public class TFrmProProcess extends CustomForm {

    public IPage exportProc() throws WorkingException {
        // The export always starts from page 1 of this form.
        return new ExportExcelQueue(this).export("TFrmProProcess?pageno=1",
                "TFrmProProcess", "TFrmProProcess.export");
    }

    public IPage save() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val); // 通过上传的 json 串，合成 dataSet
        // An empty or missing upload leaves the set at eof. The request is then rejected without
        // calling the service.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            getResponse().getWriter().print(result);
            return null;
        }
        DataSet dataIn = new DataSet();
        dataSet.first();
        // Only the order number, line and remark are passed on. Any other uploaded field is
        // dropped.
        while (dataSet.fetch()) {
            dataIn.append();
            dataIn.setValue("TBNo_", dataSet.getString("TBNo_"));
            dataIn.setValue("It_", dataSet.getString("It_"));
            dataIn.setValue("Remark_", dataSet.getString("Remark_"));
        }
        // 接着调用服务保存数据
        ServiceSign svr = ManufactureServices.TAppProProcess.updateRemark.callLocal(this, dataIn);
        if (svr.isOk()) {
            result.setResult(true);
            result.setMessage(Lang.as("保存成功"));
        } else {
            result.setMessage(svr.message());
        }
        getResponse().getWriter().print(result);
        return null;
    }

    public IPage printPDF() throws IOException, DocumentException, WorkingException {
        // Messages for the following redirect are stored in a per-user buffer keyed to this form.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] tbNos = getRequest().getParameterValues("tbNos");
            // 判断是否勾选了记录
            if (tbNos == null) {
                buff.setValue("msg", Lang.as("请先勾选需要打印的记录！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 指定帐套打印时每联只打四条信息，其他公司打印时每页只打印3条信息
            int index = 3;
            // The number of rows per page depends on the company number. It is 4 for this one
            // company and 3 for all others.
            if ("184020".equals(getCorpNo()))
                index = 4;

            // Only the first "tbNos" value is read. It holds a bracketed, comma-separated list, so
            // "[A`1,B`2]" becomes the items "A`1" and "B`2".
            String arr = tbNos[0].replace("[", "").replace("]", "");
            tbNos = arr.split(",");

            // 调用工序信息查询服务
            ServiceSign procSvr = PdmServices.SvrWorkStep.getProcess.callLocal(this);
            if (procSvr.isFail())
                throw new WorkingException(procSvr.message());

            DataSet dataSet = procSvr.dataOut();
            if (dataSet.eof()) {
                buff.setValue("msg", Lang.as("请先在【生产工序管理】中维护好相应工序再进行打印！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 通过DataSet将数据传过去
            List<DataSet> list = new LinkedList<>();
            for (String item : tbNos) {
                // Each item must have the form order`line. An item without a backtick makes the
                // [1] lookup throw.
                String tbNo = item.split("`")[0].trim();
                String it = item.split("`")[1].trim();
                // The process list is rewound for every order line, because the inner loop reads
                // it to the end.
                dataSet.first();
                // The service is called once per (order line, process) pair. The pages come out
                // ordered by order line first, then by process.
                while (dataSet.fetch()) {
                    DataRow headIn = new DataRow().setValue("OrdNo_", tbNo) //
                            .setValue("OrdIt_", it) //
                            .setValue("ProcCode_", dataSet.getString("Code_")) //
                            .setValue("Index", index);
                    ServiceSign svr = ManufactureServices.TAppODToTB.getPrintData.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", svr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }

                    // 重新分组
                    DataSet dataOut = svr.dataOut();
                    DataSet data = new DataSet();
                    while (dataOut.fetch()) {
                        // Rows are split into pages of `index` rows each. recNo() is 1-based, so a
                        // new group starts at rows 1, 1+index, 1+2·index and so on. With index 3
                        // and 7 rows the groups hold 3, 3 and 1 rows, and each group carries a
                        // copy of the service head.
                        if ((dataOut.recNo() - 1) % index == 0) {
                            if (!data.eof())
                                list.add(data);
                            data = new DataSet();
                        }
                        data.head().copyValues(dataOut.head());
                        data.append().copyRecord(dataOut.current());
                    }
                    if (!data.eof())
                        list.add(data);
                }
            }

            // 判断是否有数据
            if (list.size() == 0) {
                buff.setValue("msg", Lang.as("没有符合条件的数据，请确认勾选商品是否存在工序报价！"));
                return new RedirectPage(this, "TFrmProProcess?pageno=1");
            }

            // 快捷打印,调用服务 TAppODToTB.proProcessPrintTimes
            String fastPrint = getRequest().getParameter("fastPrint");
            // Print counts are recorded only after all page data was built. If one line fails, the
            // lines before it have already been counted.
            if ("true".equals(fastPrint)) {
                for (String item : tbNos) {
                    String tbNo = item.split("`")[0].trim();
                    String it = item.split("`")[1].trim();
                    LocalService printSvr = new LocalService(this, "TAppODToTB.proProcessPrintTimes");
                    if (!printSvr.exec("OrdNo_", tbNo, "OrdIt_", it)) {
                        buff.setValue("msg", printSvr.message());
                        return new RedirectPage(this, "TFrmProProcess?pageno=1");
                    }
                }
            }
            TranProcCostReport export = new TranProcCostReport(getResponse());
            export.setList(list);
            // The list cannot be empty here, because the empty case was redirected above.
            export.export(list.get(0));
        }
        return null;
    }

    public IPage update() {
        String chk = getRequest().getParameter("checkboxName");
        String newStatus = getRequest().getParameter("newStatus");
        String finishRemark = getRequest().getParameter("finishRemark");
        String newFinishDate = getRequest().getParameter("newFinishDate");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String tbNoStr = getRequest().getParameter("tbNo");
            if (Utils.isEmpty(tbNoStr)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }
            String[] tbNos = tbNoStr.split(",");
            if (chk == null || "".equals(chk)) {
                buff.setValue("msg", Lang.as("您未选中需结案的订单明细，请选中后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            // Only an empty remark is rejected here. A missing parameter gives null and passes
            // this check.
            if ("".equals(finishRemark)) {
                buff.setValue("msg", Lang.as("您没有输入结案备注，请输入后再结案！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            // 结案，调用服务 TAppODToTB.update_finish
            DataSet dataIn = new DataSet();
            if (tbNos.length > 0)
                for (String tbNo : tbNos) {
                    // Each entry must be TBNo`It`PartCode. One entry with fewer parts rejects the
                    // whole request before any service call.
                    String[] arr = tbNo.split("`");
                    if (arr.length < 3) {
                        buff.setValue("msg", String.format(Lang.as("数据 %s 不正确，请刷新后重试！"), tbNo));
                        return new RedirectPage(this, "TFrmProProcess");
                    }

                    dataIn.append();
                    dataIn.setValue("TBNo_", arr[0]);
                    dataIn.setValue("It_", arr[1]);
                    dataIn.setValue("PartCode_", arr[2]);
                    dataIn.setValue("Value", newStatus);
                    dataIn.setValue("FinishRemark_", finishRemark); // 结案备注
                    dataIn.setValue("FinishDate_", newFinishDate); // 结案日期
                }

            ServiceSign svr = ManufactureServices.TAppODToTB.update_finish.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmProProcess");
            }

            // Status "2" closes the lines and "0" reopens them. A checkMsg from the service
            // replaces the default text. Any other status value sets no message.
            if ("2".equals(newStatus)) {
                String checkMsg = svr.dataOut().head().getString("checkMsg");
                buff.setValue("msg",
                        Utils.isEmpty(checkMsg) ? Lang.as("单项结案，执行完成！") : checkMsg);
            }
            if ("0".equals(newStatus))
                buff.setValue("msg", Lang.as("单项反结案，执行完成！"));
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    /**
     * 拆分明细，交期 receiveDate 不能为空
     */
    public IPage splitMK() {

        // 验证数据
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmProProcess")) {
            String[] items = getRequest().getParameterValues("tbNos");
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请选择要拆分的订单记录！"));
                return new RedirectPage(this, "TFrmProProcess");
            }

            String receiveDate = getRequest().getParameter("receiveDate");
            // The reply redirects with submit=true, unlike the other error paths.
            if (receiveDate == null || "".equals(receiveDate)) {
                buff.setValue("msg", Lang.as("订单交期为空，不允许进行拆分！"));
                return new RedirectPage(this, "TFrmProProcess?submit=true");
            }

            String remark = getRequest().getParameter("splitRemark");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("ReceiveDate_", receiveDate);
            dataIn.head().setValue("Remark_", remark);

            String oldTbNo = "";
            for (String item : items) {
                String[] arr = item.split("`");

                // All selected lines must belong to one production order. The first item sets
                // oldTbNo, and every later item is compared against it.
                if (!arr[0].equals(oldTbNo) && !"".equals(oldTbNo)) {
                    buff.setValue("msg", Lang.as("请选择同一生产订单的明细进行拆分！"));
                    return new RedirectPage(this, "TFrmProProcess");
                }

                // TBNo_ lives in the head, so it is written for each item. Because of the check
                // above, the value is the same every time.
                dataIn.head().setValue("TBNo_", arr[0]);
                dataIn.append();
                dataIn.setValue("It_", arr[1]);
                oldTbNo = arr[0];
            }

            // 调用服务拆分订单明细，返回单号
            ServiceSign svr = TradeServices.TAppTranOD.splitMKDetail.callLocal(this, dataIn);
            if (svr.isFail())
                buff.setValue("msg", svr.message());
            else {
                String tbNo = svr.dataOut().head().getString("TBNo_");
                String str;
                // An empty TBNo_ in the reply means no new order was split off. Only the delivery
                // date was changed.
                if (!"".equals(tbNo)) {
                    String url = String.format("<a href=\"TFrmTranMK.modify?tbNo=%s\">%s</a>", tbNo, tbNo);
                    str = String.format(Lang.as("拆分订单成功，单号为：%s "), url);
                } else {
                    str = Lang.as("订单交期变更完成");
                }
                buff.setValue("msg", str);
            }
        }
        return new RedirectPage(this, "TFrmProProcess");
    }

    public IPage detailBA() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/make/report/TFrmProProcess.js");

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmProProcess", Lang.as("生产进度表"));
        header.setPageTitle(Lang.as("领料明细"));

        String tbNo = getRequest().getParameter("tbNo");
        String its = getRequest().getParameter("it");
        String partCode = getRequest().getParameter("partCode");
        String pid = getRequest().getParameter("pid");
        // Each stopRun pair blocks both a missing parameter and an empty one.
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), null, tbNo);
        DataValidateException.stopRun(Lang.as("订单单号不允许为空！"), "", tbNo);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), null, its);
        DataValidateException.stopRun(Lang.as("订单单序不允许为空！"), "", its);

        // 调用领料明细查询服务
        DataRow dataRow = DataRow.of(
                "TB_", TBType.BA.name(),
                "TBNo_", tbNo,
                "It_", its);
        // PartCode_ is sent only for drill-down requests. The top-level query has no part code.
        if (!Utils.isBlank(partCode))
            dataRow.setValue("PartCode_", partCode);
        ServiceSign svr = ManufactureServices.TAppODToTB.SearchDetail.callLocal(this, dataRow);
        if (svr.isFail()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();
        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
        OperaField col0 = new OperaField(grid, "", 2);// 用来显示 "+" 号空白行
        col0.setField("opera2");
        col0.createUrl((rd, ref) -> {
            col0.setValue("");
            // Only rows that have an IsPartCode_ get the "+" link. That link reopens this page for
            // the child part code.
            if (!Utils.isEmpty(rd.getString("IsPartCode_"))) {
                col0.setValue("+");
                String detailUrl = String.format("TFrmProProcess.detailBA?tbNo=%s&it=%s&partCode=%s", tbNo, its,
                        rd.getString("IsPartCode_"));
                // The row id is built as a path: the parent pid, a dash, then this row's recNo.
                // For example, pid "2" and row 3 give "2-3", and a top-level row 3 gives "3".
                String it = (pid == null ? "" : pid + "-") + rd.dataSet().recNo();
                // Both values are placed inside quoted JavaScript string literals in the href.
                // Because of that, they are escaped first.
                ref.setSite(String.format("javascript:showBillDetailed('%s','%s')", escapeJsString(it),
                        escapeJsString(detailUrl))).setCssStyle("font-size: 1.6rem");
            }
        });
        TBLinkField col1 = new TBLinkField(grid, Lang.as("领料单号"), "TBNo_");
        StringField col2 = new StringField(grid, Lang.as("单序"), "It_", 3);
        DescSpecField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
        col3.setShortName("");
        StringField col4 = new StringField(grid, Lang.as("单位"), "Unit_", 3);
        col4.setAlign("center");

        DoubleField col8 = new DoubleField(grid, Lang.as("应领数量"), "NeedNum_", 4);
        DoubleField col5 = new DoubleField(grid, Lang.as("已领数量"), "Num_", 4);
        DoubleField col9 = new DoubleField(grid, Lang.as("超领数量"), "OutstripNum", 4);
        DateField col6 = new DateField(grid, Lang.as("单据日期"), "TBDate_", 5);
        StringField col7 = new StringField(grid, Lang.as("部门名称"), "DeptName_", 4);
        UserField col10 = new UserField(grid, Lang.as("制单人员"), "AppUser_", "AppName_");
        UserField col11 = new UserField(grid, Lang.as("更新人员"), "UpdateUser_", "UpdateName_");

        // The extra line layout is added only for phone clients.
        if (getClient().isPhone()) {
            grid.addLine().addItem(col3);
            grid.addLine().addItem(col1, col2).setTable(true);
            grid.addLine().addItem(col4, col8).setTable(true);
            grid.addLine().addItem(col5, col9).setTable(true);
            grid.addLine().addItem(col6, col7).setTable(true);
            grid.addLine().addItem(col10, col11).setTable(true);
        }

        // 添加说明
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("领料明细列表！"));

        // 数据合计
        double totalNum = 0;
        // The set is rewound before summing, because it may no longer be at the start. Only Num_
        // is added to the total.
        dataOut.first();
        while (dataOut.fetch())
            totalNum = totalNum + dataOut.getDouble("Num_");
        UISheetLine section2 = new UISheetLine(toolbar);
        section2.setCaption(Lang.as("数据合计"));
        new StrongItem(section2).setName(Lang.as("数量")).setValue(totalNum);

        // 链接
        UISheetUrl section3 = new UISheetUrl(toolbar);
        UrlRecord url = section3.addUrl();
        url.setName(Lang.as("生产领料单"));
        url.setSite("TFrmTranBA");

        return jspPage;
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char ch : value.toCharArray()) {
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '-'
                    || ch == '_' || ch == '.')
                sb.append(ch);
            else if (ch < 0x100)
                sb.append(String.format("\\x%02x", (int) ch));
            else
                sb.append(String.format("\\u%04x", (int) ch));
        }
        return sb.toString();
    }

}
