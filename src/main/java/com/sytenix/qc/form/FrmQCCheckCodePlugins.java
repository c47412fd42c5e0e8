/*
 * Attaches the judge-type enum values under the key-value list name 判定方式 to the Vui environment of
 * every action matching FrmQCCheckCode.*, so those environment-built pages have them available as
 * choices.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.Lang;
import cn.cerc.mis.core.IForm;
import cn.cerc.ui.ssr.page.IVuiPlugins;
import cn.cerc.ui.ssr.page.VuiEnvironment;
import cn.cerc.ui.ssr.page.VuiMatches;
import cn.cerc.ui.ssr.source.VuiListSupplier;

import com.sytenix.qc.entity.QCCheckCodeEntity;

import org.springframework.stereotype.Component;

@Component
@VuiMatches("FrmQCCheckCode.*")
public class FrmQCCheckCodePlugins implements IVuiPlugins {

    @Override
    public void install(VuiEnvironment environment, IForm form) {
        // 挂载键值列表
        environment.attachData(VuiListSupplier.class, Lang.as("判定方式"), QCCheckCodeEntity.JudgeTypeEnum.values());
    }

}
