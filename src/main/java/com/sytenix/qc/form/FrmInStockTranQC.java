/*
 * Registers the stock-in inspection page on top of FrmTranQC, which supplies the behaviour. This
 * subclass only chooses the register type.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@Webform(module = "FrmQCManage", name = "入库检验登记表", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(name = "张三", date = "2023-10-27")
public class FrmInStockTranQC extends FrmTranQC {

    /**
     * Returns 入库检验, the register type the parent class uses.
     */
    @Override
    public QCCheckRegisterHEntity.QCCheckRegisterType getType() {
        return QCCheckRegisterHEntity.QCCheckRegisterType.入库检验;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
