/*
 * Returns the serial-number data for one work plan by passing TBNo_ and serialNo to
 * SvrWorkSerial.getWorkPlanSerial as a one-row data set. Validation, part-lookup and bean-lookup
 * exceptions are rethrown as RuntimeException keeping only their message.
 */
package com.sytenix.make.reports;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.make.services.SvrWorkSerial;

import org.springframework.beans.BeansException;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.report.IRemotePrinter;
import site.diteng.common.pdm.other.PartNotFindException;

@Component
public class PrinterTRptWorkPlanSerial implements IRemotePrinter {

    @Override
    public String getRptClass() {
        return "TRptWorkPlanSerial";
    }

    @Override
    public String getRptName() {
        return Lang.as("生产派工序列号");
    }

    @Override
    public DataSet getPrintData(IHandle handle, DataRow headIn) throws UserNotFindException, ServiceExecuteException {
        String tbNo = headIn.getString("TBNo_");
        String serial = headIn.getString("serialNo");

        DataSet dataOut = new DataSet();
        try {
            // 单号带有`分隔的后缀时，只取分隔符前面的内容
            if (tbNo.contains("`")) {
                tbNo = tbNo.split("`")[0];
            }

            // The serial number travels in the make_sn_ field of the request row.
            dataOut = SpringBean.get(SvrWorkSerial.class).getWorkPlanSerial(handle,
                    DataRow.of("TBNo_", tbNo, "make_sn_", serial).toDataSet());
        } catch (DataValidateException | PartNotFindException | BeansException e) {
            throw new RuntimeException(e.getMessage());
        }
        return dataOut;
    }

}
