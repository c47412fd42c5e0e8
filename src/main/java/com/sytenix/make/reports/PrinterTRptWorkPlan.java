/*
 * Assembles the print data for the work plan report along one of three paths, checked in order.
 * When the OEM_214021 plugin is enabled, each number in tbNos is fetched and repeated by a
 * computed copy count. When the Customer_JiangShan plugin is enabled, one batch service call
 * covers the whole list. Otherwise either a list of documents (batch) or a single TBNo_ is
 * fetched, and a linked BA document header may be attached as JSON in Body2. Every path then
 * passes through one final loop that sets QRCodeUrl on records carrying a QRCode_ value.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.plugins.PluginFactory;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.admin.report.UpdateReportPrintTimes;
import site.diteng.common.sign.ManufactureServices;

@LastModified(name = "张三", date = "2024-01-11")
@Component
public class PrinterTRptWorkPlan extends UpdateReportPrintTimes implements IRemotePrinter {

    @Override
    public String getRptClass() {
        return "TRptWorkPlan";
    }

    @Override
    public String getRptName() {
        return Lang.as("派工单");
    }

    @Override
    public String getTable() {
        return "WorkPlan";
    }

    /**
     * headIn supplies tbNos (comma-separated document numbers) for the list paths and TBNo_ for
     * the single path, plus RptCode_, ReportNum_, Batch and FastPrint. A failed service call on
     * the OEM or single path raises a RuntimeException carrying the service message.
     */
    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) {
        DataSet dataSet = new DataSet();

        MyConfig myConfig = SpringBean.get(MyConfig.class);

        // The OEM plugin is tested first, so it takes precedence when both plugins are enabled.
        if (PluginFactory.enabled(handle, CustomerList.OEM_214021.class)) {
            // Splitting "A1,A2" gives two service calls, one per number; an empty string still
            // yields one element and one call.
            String[] tbNos = headIn.getString("tbNos").split(",");

            // The flag depends only on the request, so it is computed once and used after all
            // documents have been appended.
            boolean isSpecialRptCode = "WP09-L2_R".equals(headIn.getString("RptCode_"))
                    || "WP17-L2_R".equals(headIn.getString("RptCode_"));
            for (String tbNo : tbNos) {
                ServiceSign svr = ManufactureServices.TAppWorkPlan.getPrintData_214021.callLocal(handle,
                        DataRow.of("TBNo_", tbNo, "FastPrint", headIn.getBoolean("FastPrint")));
                if (svr.isFail()) {
                    throw new RuntimeException(svr.dataOut().message());
                }
                // The head is copied again for every document, so same-named fields from later
                // documents overwrite earlier ones and the last document's head values remain.
                dataSet.head().copyValues(svr.dataOut().head());

                // 显示报表份数
                int count = svr.dataOut().head().getInt("WPNum")
                        * svr.dataOut().head().getInt("ReportNum_");
                // The copy count is WPNum times ReportNum_, both taken from the service's head;
                // for example 2 × 3 appends the document's records six times, and a zero in either
                // appends nothing. Report code WPWD_R overrides the product and always prints one
                // copy.
                if ("WPWD_R".equals(headIn.getString("RptCode_"))) {
                    count = 1;
                }
                for (int i = 1; i <= count; i++) {
                    dataSet.appendDataSet(svr.dataOut());
                }
            }
            // 只有这两种报表才按 FreightWay_ 排序
            if (isSpecialRptCode) {
                // Sorting runs after all documents are appended, so records from different
                // documents are interleaved by FreightWay_.
                dataSet.setSort("FreightWay_");
            }
        } else if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            // The whole comma-separated list goes to the service in one call with SearchBADetail
            // off, and the result is appended once; this path does not check isFail.
            DataSet dataOut = ManufactureServices.TAppWorkPlan.getBatchPrintData
                    .callLocal(handle,
                            DataRow.of("TBNos", headIn.getString("tbNos"), "SearchBADetail", false))
                    .dataOut();

            dataSet.appendDataSet(dataOut, true);

        } else {
            // Corporation 224009 always takes the list path, even when Batch is not checked.
            if ("224009".equals(handle.getCorpNo()) || headIn.getBoolean("Batch")) {
                // 224009 || 勾选“批量打印”
                String[] tbNos = headIn.getString("tbNos").split(",");
                for (String tbNo : tbNos) {
                    ServiceSign signIn1 = ManufactureServices.TAppWorkPlan.getWorkPlanDetail
                            .callLocal(handle, DataRow.of("TBNo_", tbNo));

                    DataSet ds = signIn1.dataOut();
                    // Site_ is filled only for the HengWang customer and only when the detail call
                    // succeeded; the link points to the wpInfo page of that document's TBNo_.
                    if (StdCommon.CUSTOMER_HengWang(handle) && signIn1.isOk()) {
                        if (!ds.eof()) {
                            String url = myConfig.external() + "/" + handle.getCorpNo() + "/wpInfo?tbNo="
                                    + ds.head().getString("TBNo_");
                            ds.first();
                            while (ds.fetch()) {
                                ds.setValue("Site_", url);// 人工投入工时连接
                            }
                        }
                    }
                    // As on the OEM path, each document's head overwrites the previous one,
                    // leaving the last document's head.
                    dataSet.head().copyValues(signIn1.dataOut().head());

                    // 批量打印时只输出一份，否则按报表份数输出
                    int reportNum = headIn.getBoolean("Batch") ? 1 : headIn.getInt("ReportNum_");
                    for (int i = 1; i <= reportNum; i++) {
                        dataSet.appendDataSet(signIn1.dataOut());
                    }
                }

            } else {
                String tbNo = headIn.getString("TBNo_");
                // 根据客户获取本地数据
                ServiceSign service;
                // Corporation 224005 has its own print-data service; all others use the general
                // work plan detail service.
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
                // The URL uses TBNo_ from the head copied just above, and the loop writes the same
                // link into Site_ on the records.
                if (StdCommon.CUSTOMER_HengWang(handle)) {
                    String url = myConfig.external() + "/" + handle.getCorpNo()
                            + "/wpInfo?tbNo=" + dataSet.head().getString("TBNo_");
                    dataSet.first();
                    while (dataSet.fetch()) {
                        dataSet.setValue("Site_", url);// 人工投入工时连接
                    }
                }

                // The BA document is attached only for non-HengWang customers and only when BANo_
                // is non-empty.
                if (!StdCommon.CUSTOMER_HengWang(handle) && !Utils.isEmpty(baNo)) {
                    // 附加投入单的信息
                    ServiceSign signIn2 = ManufactureServices.TAppTranBA.getDetailData1.callLocal(handle,
                            DataRow.of("TBNo_", baNo));
                    DataSet dsBA = signIn2.dataOut();
                    DataRow dr = dsBA.head();
                    // Header fields are duplicated under BA-prefixed names so the report can show
                    // them without clashing with the work plan's own CorpName_, TBDate_ and
                    // similar fields; the whole BA set is then stored as JSON in the output head's
                    // Body2.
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
        }

        // QRC码信息
        String host = myConfig.external();
        // The cursor is rewound before this pass. QRCodeUrl joins host and "i." plus the code with
        // "/", so host H and QRCode_ X1 give H/i.X1.
        dataSet.first();
        while (dataSet.fetch()) {
            if (dataSet.current().hasValue("QRCode_")) {
                dataSet.setValue("QRCodeUrl", String.join("/", host, "i." + dataSet.getString("QRCode_")));
            }
        }

        return dataSet;
    }

}
