/*
 * Builds PDF reports for one or more work plans named in the comma-separated "tbNos" request
 * parameter. Most export methods follow the same path. They call TAppWorkPlan.getWorkPlanDetail
 * once per number and build one DataSet per number into a list. They then give the whole list to a
 * report class and also pass it the first entry. If any lookup fails, the service message is
 * exported as the PDF and the method returns, so nothing already collected is printed. A non-empty
 * "reportRptHead" parameter replaces CorpName_. exportPdf_WP09_L2 instead sends the raw parameter
 * to a batch service in a single call.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.FrmReport_WP01;
import com.sytenix.make.reports.FrmReport_WP03;
import com.sytenix.make.reports.FrmReport_WP06_L3;
import com.sytenix.make.reports.FrmReport_WP07_L2;
import com.sytenix.make.reports.FrmWorkOrderReport_194005;
import com.sytenix.make.reports.TranWPReport_QRCode;
import com.sytenix.make.reports.TranWPReport_QRCodeNew;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产领料单打印报表_WP", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmWorkPlanReport extends CustomForm {

    /**
     * Returns no page; the output of this form comes only from the export methods, each of which
     * is given the HTTP response to write into.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * 导出pdf，报表名：工作单明细报表
     *
     * @throws DocumentException
     * @throws IOException
     */
    public void exportPdf() throws DocumentException, IOException {
        // The "tbNos" parameter must be present. For example, "A,B" yields two numbers, while a
        // value made only of commas splits into no elements and leaves the list empty for the
        // later get(0).
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            // Pre-fills the body with 20 rows whose "record" value is empty. Only the head comes
            // from the service below, so these blank rows are the whole body handed to the report.
            DataSet dataOut = new DataSet();
            for (int i = 0; i < 20; i++) {
                dataOut.append();
                dataOut.setValue("record", "");
            }
            LocalService svr = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            // The first failure ends the method. Sets already added to the list are dropped, and
            // the error text becomes the PDF instead.
            if (svr.exec("TBNo_", tbNo)) {
                // Only the service's head values are kept; the detail rows it returns are not
                // carried into the report.
                dataOut.head().copyValues(svr.dataOut().head());
                list.add(dataOut);
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr.message());
                return;
            }
        }

        //导出pdf
        FrmWorkOrderReport_194005 export
                = new FrmWorkOrderReport_194005(this.getResponse());
        // The report receives every set through setList, and export is called with the first one.
        // Because a failure returns early, the list holds exactly one set per number here.
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：领料单
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP03() throws DocumentException, IOException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            // Looks up the work plan only to read BANo_ from its first record, so the plan must
            // return at least one row. The BA detail fetched with that number becomes the set
            // added to the list.
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                svr2.exec("TBNo_", svr1.dataOut().records().get(0).getString("BANo_"));

                // The heading goes into a new row appended after the BA detail rows, not into the
                // head, so that row carries only CorpName_.
                if (reportHead != null && !"".equals(reportHead)) {
                    svr2.dataOut().append();
                    svr2.dataOut().setValue("CorpName_", reportHead);
                }
                list.add(svr2.dataOut());
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr1.message());
                return;
            }
        }

        //导出pdf
        FrmReport_WP03 export
                = new FrmReport_WP03(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：领料面辅料正打表
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP01() throws DocumentException, IOException {
        // Same flow as exportPdf_WP03: the work plan supplies BANo_, the BA detail becomes the
        // report data, and any heading becomes an extra trailing row. Only the report class used
        // at the end differs.
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                svr2.exec("TBNo_", svr1.dataOut().records().get(0).getString("BANo_"));

                if (reportHead != null && !"".equals(reportHead)) {
                    svr2.dataOut().append();
                    svr2.dataOut().setValue("CorpName_", reportHead);
                }
                list.add(svr2.dataOut());
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr1.message());
                return;
            }
        }

        //导出pdf
        FrmReport_WP01 export
                = new FrmReport_WP01(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：裁床工票打印报表
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP06_L3() throws DocumentException, IOException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();
        for (String tbNo : tbNos) {
            DataSet dataSet = new DataSet();
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                // Copies both the head and every detail row of the work plan into a fresh set. The
                // BANo_ used next is therefore read from the current row of this combined set.
                dataSet.head().copyValues(svr1.dataOut().head());
                dataSet.appendDataSet(svr1.dataOut());

                LocalService svr2 = new LocalService(this, "TAppTranBA.getDetailData1");
                svr2.exec("TBNo_", dataSet.getString("BANo_"));

                if (reportHead != null && !"".equals(reportHead)) {
                    dataSet.head().setValue("CorpName_", reportHead);
                }
                // The BA detail is stored as a JSON string in the head field BADataSet, so each
                // list entry carries the work plan and its BA data together.
                dataSet.head().setValue("BADataSet", svr2.dataOut().json());

                list.add(dataSet);
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr1.message());
                return;
            }
        }

        //导出pdf
        FrmReport_WP06_L3 export
                = new FrmReport_WP06_L3(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：裁床工票二维码（二维码：外网地址+工票号）
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP_QRCode() throws DocumentException, IOException, WorkingException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();

        // The external host is read once before the loop and copied into every set's head as
        // Host_, together with the current corporation number as CorpNo_.
        MyConfig myConfig = SpringBean.get(MyConfig.class);
        String host = myConfig.external(); // 外网地址

        for (String tbNo : tbNos) {
            DataSet dataSet = new DataSet();
            LocalService svr1 = new LocalService(this, "TAppWorkPlan.getWorkPlanDetail");
            if (svr1.exec("TBNo_", tbNo)) {
                // The head values are set before the work plan rows are appended, so the head
                // holds the service head plus Host_, CorpNo_ and, optionally, CorpName_.
                dataSet.head().copyValues(svr1.dataOut().head());
                dataSet.head().setValue("Host_", host);
                dataSet.head().setValue("CorpNo_", this.getCorpNo());

                if (reportHead != null && !"".equals(reportHead)) {
                    dataSet.head().setValue("CorpName_", reportHead);
                }
                dataSet.appendDataSet(svr1.dataOut());
                list.add(dataSet);
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr1.message());
                return;
            }
        }

        //导出pdf
        TranWPReport_QRCode export
                = new TranWPReport_QRCode(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：裁床工票二维码（二维码：外网地址+工票号）
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP_QRCodeNew() throws DocumentException, IOException, WorkingException {
        String[] tbNos = getRequest().getParameter("tbNos").split(",");
        String reportHead = getRequest().getParameter("reportRptHead");
        List<DataSet> list = new ArrayList<>();

        MyConfig myConfig = SpringBean.get(MyConfig.class);
        String host = myConfig.external(); // 外网地址

        for (String tbNo : tbNos) {
            DataSet dataSet = new DataSet();
            // Same data as exportPdf_WP_QRCode, but fetched through the typed ManufactureServices
            // call with a DataRow parameter, and checked with isOk. The result goes to
            // TranWPReport_QRCodeNew.
            var svr1 = ManufactureServices.TAppWorkPlan.getWorkPlanDetail
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isOk()) {
                dataSet.head().copyValues(svr1.dataOut().head());
                dataSet.head().setValue("Host_", host);
                dataSet.head().setValue("CorpNo_", this.getCorpNo());

                if (reportHead != null && !"".equals(reportHead)) {
                    dataSet.head().setValue("CorpName_", reportHead);
                }
                dataSet.appendDataSet(svr1.dataOut());
                list.add(dataSet);
            } else { //有错误，输出错误信息
                ExportPdf export = new ExportPdf(this, this.getResponse());
                export.export(svr1.message());
                return;
            }
        }

        //导出pdf
        TranWPReport_QRCodeNew export
                = new TranWPReport_QRCodeNew(this.getResponse());
        export.setList(list);
        export.export(list.get(0));
    }

    /**
     * 导出pdf，报表名：工票领料列表
     *
     * @throws DocumentException
     * @throws IOException
     */
    @SuppressWarnings("unused")
    public void exportPdf_WP09_L2() throws DocumentException, IOException {
        // The comma-separated string is passed unsplit as "TBNos", so one getBatchPrintData call
        // returns the data for all numbers at once.
        String tbNos = getRequest().getParameter("tbNos");
        String reportHead = getRequest().getParameter("reportRptHead");
        var svr =
                ManufactureServices.TAppWorkPlan.getBatchPrintData.callLocal(this, DataRow.of("TBNos", tbNos));
        if (svr.isFail()) {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            // Here the error text is taken from the returned data set's message rather than from
            // the service object.
            export.export(svr.dataOut().message());
        } else {
            DataSet dataOut = svr.dataOut();
            if (reportHead != null && !"".equals(reportHead)) {
                // The heading is set on the head of the single combined set, and that set alone
                // goes to the report, with no setList call.
                dataOut.head().setValue("CorpName_", reportHead);
            }
            //导出pdf
            FrmReport_WP07_L2 export
                    = new FrmReport_WP07_L2(this.getResponse());
            export.export(dataOut);
        }
    }


    /**
     * Passes the function id straight to the base class's callDefault and returns its string
     * unchanged.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
