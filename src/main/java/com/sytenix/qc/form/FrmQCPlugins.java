/*
 * A plugin for pages whose names match FrmQCCheckStandard.*. On install it attaches the QC check
 * register type list as VuiMapSupplier data named 单别列表 (document type list), for that page's
 * components to use.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiMapSupplier;

import org.springframework.stereotype.Component;

import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

@LastModified(name = "李四", date = "2023-10-30")
@Component
@VuiMatches("FrmQCCheckStandard.*")
public class FrmQCPlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        // 单别列表
        environment.attachData(VuiMapSupplier.class, Lang.as("单别列表"), QCCheckRegisterHEntity.QCCheckRegisterType.getCheckList());
    }
}
