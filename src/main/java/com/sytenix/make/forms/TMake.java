/*
 * Registers the production module (menu id 140) in the module menu group and supplies its readme
 * text, which describes managing factory production progress, work reporting and transfers.
 * Function calls are passed to the base class's default dispatch.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 140, module = "TMake", name = "生产管理", group = MenuGroupEnum.管理模组)
@Permission
@Component
@Scope("prototype")
@LastModified(name = "王小明", date = "2024-03-08")
public class TMake extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理工厂的生产进度、报工、移转等工作");
    }

    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
    
}
