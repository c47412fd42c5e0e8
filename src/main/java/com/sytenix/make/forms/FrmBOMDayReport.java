/*
 * Streams PDF print layouts of one report document to the HTTP response. Each exportPdf_ method
 * reads the tbNo request parameter, runs a new local TAppODToTB.GetReportData service with it as
 * TBNo_, and on success hands the returned data set to one report class built on the response.
 * When the service fails, every method instead writes the service message through ExportPdf on the
 * same response. Only the OP01 and OP01L variants also read ReportHead and use it to replace
 * CorpName_ in the data head. execute builds no page, and _call passes every function id to
 * callDefault.
 */
package com.sytenix.make.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranBOMDPReport_OP01;
import com.sytenix.make.reports.TranBOMDPReport_OP01L;
import com.sytenix.make.reports.TranBOMDPReport_OP03_L2;
import com.sytenix.make.reports.TranBOMDPReport_OP04_L2;
import com.sytenix.make.reports.TranBOMDPReport_OP05_L2;
import com.sytenix.make.reports.TranBOMDPReport_OP06_L2;
import com.sytenix.make.reports.TranBOMDPReport_OP13_L2;
import com.sytenix.make.reports.TranBOMDayReport_Process;
import com.sytenix.make.reports.TranBOMDayReport_Rework;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Permission("make.process.record")
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产报工单打印报表", group = MenuGroupEnum.管理报表)
public class FrmBOMDayReport extends CustomForm {

    /**
     * Returns null rather than a page, because this form's output is written by the export methods
     * straight to the response.
     */
    @Override
    public IPage execute() throws Exception {
        return null;
    }

    /**
     * Produces the OP01 layout. A missing tbNo reaches the service as null, and whether that fails
     * is up to the service; a failure takes the message branch.
     */
    public void exportPdf_OP01() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");
        // A new LocalService is created on each call, so no service state carries over between
        // exports.
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            // Null and "" are both skipped. CorpName_ is replaced in the head once exec has run.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            // The writer is built on the response, so the PDF goes straight to the caller and the
            // method returns nothing.
            TranBOMDPReport_OP01 export = new TranBOMDPReport_OP01(getResponse());
            export.export(svr.dataOut());
        } else {
            // Failure path: the service message is exported on the same response through ExportPdf
            // instead of the report layout.
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Follows the same flow as exportPdf_OP01, including the ReportHead override, but renders with
     * TranBOMDPReport_OP01L.
     */
    public void exportPdf_OP01L() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportHead = getRequest().getParameter("ReportHead");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            // A blank ReportHead keeps the CorpName_ the service returned, while for example
            // ReportHead=X puts X into the head.
            if (reportHead != null && !"".equals(reportHead)) {
                svr.dataOut().head().setValue("CorpName_", reportHead);
            }
            TranBOMDPReport_OP01L export = new TranBOMDPReport_OP01L(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * No ReportHead is read here, so CorpName_ stays as the service returned it.
     */
    public void exportPdf_Process() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDayReport_Process export = new TranBOMDayReport_Process(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Uses the same GetReportData result as exportPdf_Process, and only the report class differs.
     */
    public void exportPdf_Rework() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDayReport_Rework export = new TranBOMDayReport_Rework(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * This export and the L2 exports after it fetch the same GetReportData result by TBNo_ and
     * differ only in the report class that lays it out.
     */
    public void exportPdf_OP06_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport_OP06_L2 export = new TranBOMDPReport_OP06_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP03_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport_OP03_L2 export = new TranBOMDPReport_OP03_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP04_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport_OP04_L2 export = new TranBOMDPReport_OP04_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Lists its two checked exceptions in the reverse order, which changes nothing for callers.
     */
    public void exportPdf_OP05_L2() throws IOException, DocumentException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport_OP05_L2 export = new TranBOMDPReport_OP05_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    public void exportPdf_OP13_L2() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        LocalService svr = new LocalService(this, "TAppODToTB.GetReportData");
        if (svr.exec("TBNo_", tbNo)) {
            TranBOMDPReport_OP13_L2 export = new TranBOMDPReport_OP13_L2(getResponse());
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, getResponse());
            export.export(svr.message());
        }
    }

    /**
     * Passes every function id to callDefault with no special cases.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
