/*
 * Registers the outbound-inspection register page. All behaviour is inherited from FrmTranQC, and
 * this subclass only supplies 出库检验 as the register type through getType.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

/**
 * 出库检验登记表
 */
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@Webform(module = "FrmQCManage", name = "出库检验登记表", group = MenuGroupEnum.日常操作)
@LastModified(name = "李明", date = "2023-10-27")
public class FrmOutStockTranQC extends FrmTranQC {

    @Override
    public QCCheckRegisterHEntity.QCCheckRegisterType getType() {
        return QCCheckRegisterHEntity.QCCheckRegisterType.出库检验;
    }

    /**
     * Action dispatch is left to the default handling, just as in the other forms here.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
