/*
 * Exports a production-order report as a PDF. exportPdf_MK33_L3 reads the order number and an
 * optional title from the request and asks the TAppStockCW.GetReportData5 local service for the
 * report data. It then writes either the report or the service's error message as a PDF to the
 * response. execute returns no page, and _call hands dispatch to the default handler.
 */
package com.sytenix.make.forms;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.print.ExportPdf;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import com.itextpdf.text.DocumentException;
import com.sytenix.make.reports.TranMK_33_L3_Report;

import java.io.IOException;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;

@Component
@Scope("prototype")
@Webform(module = "TMake", name = "生产订单打印报表", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
public class FrmMKReport extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return null;
    }

    public IPage exportPdf_MK33_L3() throws DocumentException, IOException {
        String tbNo = getRequest().getParameter("tbNo");
        String reportRptHead = getRequest().getParameter("reportRptHead");
        LocalService svr = new LocalService(this, "TAppStockCW.GetReportData5");
        // When the service call fails, its message is still sent as a PDF, so the caller gets a
        // PDF in both cases.
        if (svr.exec("TBNo_", tbNo)) {
            TranMK_33_L3_Report export = new TranMK_33_L3_Report(this.getResponse());
            // The title replaces CorpName_ in the result head only when it is neither null nor
            // empty; otherwise the name the service returned is kept.
            if (!"".equals(reportRptHead) && reportRptHead != null) {
                svr.dataOut().head().setValue("CorpName_", reportRptHead);
            }
            export.export(svr.dataOut());
        } else {
            ExportPdf export = new ExportPdf(this, this.getResponse());
            export.export(svr.message());
        }
        // No page is returned, because the PDF has already been handed to the response.
        return null;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
