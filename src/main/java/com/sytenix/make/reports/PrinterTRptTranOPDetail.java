/*
 * Builds print data for one or more detail records listed in UIDS. Each record set is repeated
 * RptNum_ times so that many copies print, and the quantity can be overridden with InNum.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.sign.ManufactureServices;

@Component
public class PrinterTRptTranOPDetail implements IRemotePrinter {

    @Override
    public DataSet getPrintData(IHandle handle, DataRow param) {
        DataSet dataSet = new DataSet();

        String[] uids = param.getString("UIDS").split(",");

        int reportNum = param.getInt("RptNum_");
        String inNum = param.getString("InNum");

        for (String uid : uids) {
            // An entry may carry text after a backtick, which is dropped: "12`x,15" yields the ids
            // 12 and 15.
            uid = uid.split("`")[0];

            DataSet dataOut = ManufactureServices.TAppODToTB.getProdayDetailData.callLocal(handle,
                    DataRow.of(new Object[] { "UID_", uid })).elseThrow();

            // The head is overwritten on every pass, so the returned head holds the values of the
            // last id.
            dataSet.head().copyValues(dataOut.head());

            if (!Utils.isEmpty(inNum)) {
                // Only a non-empty InNum replaces Num_, and it is set on dataOut's current record
                // before the copies are appended.
                dataOut.setValue("Num_", inNum);
            }

            // With RptNum_ set to 3, each detail set is appended three times in a row. Zero or a
            // negative count appends nothing for that id.
            for (int i = 1; i <= reportNum; i++) {
                dataSet.appendDataSet(dataOut);
            }

        }


        return dataSet;
    }

    @Override
    public String getRptClass() {
        return "TRptTranOPDetail";
    }

    @Override
    public String getRptName() {
        return Lang.as("分箱数据维护");
    }
}
