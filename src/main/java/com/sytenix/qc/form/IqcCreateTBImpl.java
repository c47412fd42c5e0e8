/*
 * Submits an inspection register for review, either from a web form or from a service call.
 * `frmSubmission` calls the `submission` service and stores a result message in the user's buffer
 * for the caller's modify page. It then redirects to that page. `svrSubmission` makes the same
 * call, but only when a specific customer plugin is enabled, and it ignores the result.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;

import com.sytenix.stock.forms.IqcCreateTB;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.QCManageServices;

@Component
@Scope("prototype")
public class IqcCreateTBImpl implements IqcCreateTB {

    @Override
    public IPage frmSubmission(IForm hanle, String formId, String tbNo) throws DataException {
        // Uses the buffer key `<formId>.modify`, the same page the redirect below opens, so the
        // `msg` value is written for that page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, hanle.getUserCode(),
                String.format("%s.modify", formId))) {
            ServiceSign ret = QCManageServices.SvrTranQC.submission.callLocal(hanle, DataRow.of("tbNo", tbNo));
            if (ret.isFail())
                buff.setValue("msg", ret.message());
            else {
                // The register type is derived from the document number itself, not read from the
                // service result.
                QCCheckRegisterHEntity.QCCheckRegisterType type = QCCheckRegisterHEntity.QCCheckRegisterType.getTypeByTBNo(tbNo);
                // The template has two placeholders: the link target and the link text. For a 入库检验
                // number, the link points to "FrmInStockTranQC" and its text is "入库检验" followed by
                // the localized "单". Types without a branch below leave `msg` unset after a
                // successful submission.
                String msg = Lang.as("送检消息发送成功，")
                        + "<a href='%s' target='_blank'>%s" + Lang.as("单")
                        + "</a>";
                if(type == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验)
                    buff.setValue("msg", String.format(msg, FrmInStockTranQC.class.getSimpleName(), type.name()));
                else if(type == QCCheckRegisterHEntity.QCCheckRegisterType.出库检验)
                    buff.setValue("msg", String.format(msg, FrmOutStockTranQC.class.getSimpleName(), type.name()));
                else if(type == QCCheckRegisterHEntity.QCCheckRegisterType.派工检验)
                    buff.setValue("msg", String.format(msg, FrmWorkTranQC.class.getSimpleName(), type.name()));
            }
            return new RedirectPage(hanle, String.format("%s.modify", formId));
        }
    }

    /**
     * Does nothing unless the plugin for `CustomerList.Customer_JiangShan` is enabled; the service
     * result is not checked, so failures are not reported to the caller.
     */
    @Override
    public void svrSubmission(IHandle handle, String tbNo) {
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class))
            QCManageServices.SvrTranQC.submission.callLocal(handle, DataRow.of("tbNo", tbNo));
    }
}
