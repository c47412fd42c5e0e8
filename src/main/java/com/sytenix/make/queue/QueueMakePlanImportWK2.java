/*
 * Builds a one-row parameter DataSet from a MakePlanImportWKData2 message and creates dispatch
 * orders from it. A registered plugin handles the work when one is present; otherwise the
 * SvrMakePlanImportWK service does. Any exception becomes a message to the current user instead of
 * failing the queue step, so execute returns true in every case.
 */
package com.sytenix.make.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.queue.AbstractObjectQueue;

import com.sytenix.make.queue.data.MakePlanImportWKData2;
import com.sytenix.make.services.SvrMakePlanImportWK;

import java.util.Optional;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.my.utils.sender.MVDefaultSender;

@Component
@Description("批次生成派工单明细-V2")
public class QueueMakePlanImportWK2 extends AbstractObjectQueue<MakePlanImportWKData2> {

    public Class<MakePlanImportWKData2> getClazz() {
        return MakePlanImportWKData2.class;
    }

    @Override
    public boolean execute(IHandle handle, MakePlanImportWKData2 entity, MessageProps props) {
        try {
            // 参数
            DataSet dataIn = new DataSet();
            // The setValue calls below write into the record appended here.
            dataIn.append();
            dataIn.setValue("OrdNo_", entity.getOrdNo_());
            dataIn.setValue("OrdIt_", entity.getOrdIt_());
            dataIn.setValue("TBDate_", entity.getTBDate_());
            dataIn.setValue("DeptCode_", entity.getDeptCode_());
            dataIn.setValue("Num_", entity.getNum_());
            dataIn.setValue("ProcCode_", "");

            // 导入派工单
            Optional<Plugin_Plugin_QueueMakePlanImportWK_execute> pluginsOne = PluginFactory.getPlugin(handle, Plugin_Plugin_QueueMakePlanImportWK_execute.class);
            if (pluginsOne.isPresent()) {
                // CusName_ goes to the DataSet head, not to the appended row, and is set only when
                // the plugin is used.
                dataIn.head().setValue("CusName_", entity.getCusName_());
                pluginsOne.get().createWK(handle, dataIn);
            } else {
                DataSet dataOut = SpringBean.get(SvrMakePlanImportWK.class).execute(handle, dataIn);
                // stopRun is called with the condition that the service message is not empty, so
                // an error text raises DataValidateException, which the catch below reports.
                DataValidateException.stopRun(dataOut.message(), Utils.isNotEmpty(dataOut.message()));
            }
        } catch (Exception e) {
            // The user receives the failure reason as a message, and the queue message still
            // counts as handled.
            new MVDefaultSender(handle.getUserCode(), Lang.as("生成派工单"), String.format(Lang.as("生成派工单失败，失败原因：%s！"), e.getMessage())).send(handle);
        }
        return true;
    }
}
