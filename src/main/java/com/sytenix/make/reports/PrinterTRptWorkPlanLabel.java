/*
 * Assembles the print data for the work plan label report, choosing the path by corporation
 * number. For 214021, each number in tbNos is fetched, its records are repeated WPNum × ReportNum_
 * times, and the result is sorted by WPRemark. All other corporations fetch one TBNo_ through a
 * corporation-specific service and attach the linked BA document header as JSON in Body2.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.ManufactureServices;

@Component
public class PrinterTRptWorkPlanLabel implements IRemotePrinter {

    @Override
    public String getRptClass() {
        return "TRptWorkPlanLabel";
    }

    @Override
    public String getRptName() {
        return Lang.as("派工标签");
    }

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();
        // This branch is selected by corporation number rather than by plugin, and the service
        // call does not pass FastPrint.
        if ("214021".equals(handle.getCorpNo())) {
            String[] tbNos = headIn.getString("tbNos").split(",");

            boolean isSpecialRptCode = "WP09-L2_R".equals(headIn.getString("RptCode_"))
                    || "WP17-L2_R".equals(headIn.getString("RptCode_"));
            for (String tbNo : tbNos) {
                ServiceSign svr = ManufactureServices.TAppWorkPlan.getPrintData_214021.callLocal(handle,
                        DataRow.of("TBNo_", tbNo));
                // A failed call aborts the whole label print with the service's message, even if
                // earlier documents were already appended.
                if (svr.isFail()) {
                    throw new RuntimeException(svr.dataOut().message());
                }
                dataSet.head().copyValues(svr.dataOut().head());

                // 显示报表份数
                int count = svr.dataOut().head().getInt("WPNum")
                        * headIn.getInt("ReportNum_");
                // The count multiplies WPNum from the service head by ReportNum_ from the request;
                // for example 4 × 2 appends eight copies, and a zero appends none.
                for (int i = 1; i <= count; i++) {
                    dataSet.appendDataSet(svr.dataOut());
                }
            }
            // 只有这两种报表才加按 FreightWay_ 排序
            if (isSpecialRptCode) {
                // WPRemark is the primary key for every report code; only the two special codes
                // add FreightWay_ as a secondary key.
                dataSet.setSort("WPRemark", "FreightWay_");
            } else {
                dataSet.setSort("WPRemark");
            }
        } else {
            String tbNo = headIn.getString("TBNo_");
            ServiceSign service;
            // Corporation 224005 has its own print-data service; all others use the general work
            // plan detail service.
            if ("224005".equals(handle.getCorpNo())) {
                service = ManufactureServices.TAppWorkPlan.getPrintData_224005;
            } else {
                service = ManufactureServices.TAppWorkPlan.getWorkPlanDetail;
            }
            ServiceSign signIn1 = service.callLocal(handle, DataRow.of("TBNo_", tbNo));

            if (signIn1.isFail()) {
                throw new RuntimeException(signIn1.dataOut().message());
            }
            // BANo_ is read from the current record of the service output, not from its head.
            String baNo = signIn1.dataOut().getString("BANo_");
            dataSet.head().copyValues(signIn1.dataOut().head());
            dataSet.appendDataSet(signIn1.dataOut());
            // Unlike the work plan report, no customer is excluded here; any non-empty BANo_
            // attaches the BA document.
            if (!Utils.isEmpty(baNo)) {
                // 附加投入单的信息
                ServiceSign signIn2 = ManufactureServices.TAppTranBA.getDetailData1.callLocal(handle,
                        DataRow.of("TBNo_", baNo));
                DataSet dsBA = signIn2.dataOut();
                DataRow dr = dsBA.head();
                // The BA header fields are copied under BA-prefixed names so they don't collide
                // with the work plan's same-named fields once the set is stored as JSON in Body2.
                dr.setValue("BACorpName_", dr.getString("CorpName_"));
                dr.setValue("BATBDate_", dr.getDatetime("TBDate_"));
                dr.setValue("BATBNo_", dr.getString("TBNo_"));
                dr.setValue("BAWHCode_", dr.getString("WHCode_"));
                dr.setValue("BADeptCode_", dr.getString("DeptCode_"));
                dr.setValue("BADeptName", dr.getString("DeptName"));
                dr.setValue("BALineCode_", dr.getString("LineCode_"));
                dr.setValue("BALineName", dr.getString("LineName"));
                dr.setValue("BARemark_", dr.getString("Remark_"));
                dr.setValue("BAManageNo_", dr.getString("ManageNo_"));
                dr.setValue("BAPrintUser_", dr.getString("PrintUser_"));
                dr.setValue("BAFastMail_", dr.getString("FastMail_"));
                dr.setValue("BATNum", dr.getDouble("TNum"));
                dr.setValue("BATOriAmount_", dr.getDouble("TOriAmount_"));
                dr.setValue("BAAppUser_", dr.getString("AppUser_"));
                dataSet.head().setValue("Body2", dsBA.json());
            }
        }
        return dataSet;
    }

}
