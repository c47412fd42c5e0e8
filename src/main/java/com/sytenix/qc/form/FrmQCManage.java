/*
 * Module entry page for quality inspection management. It supplies the module's readme text and
 * the order of its menu entries, and it uses the qc.base.manage permission that FrmQCEquipment
 * also requires.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.ModuleForm;

@Webform(id = 900, module = "FrmQCManage", name = "品检管理", group = MenuGroupEnum.管理模组)
@Permission("qc.base.manage")
@Component
@Scope("prototype")
@LastModified(name = "张三", date = "2024-03-08")
public class FrmQCManage extends ModuleForm {

    @Override
    public String getModuleReadme() {
        return Lang.as("管理企业的品质检验");
    }

    @Override
    public void loadMenuOrder(List<String> menus) {
        // The base order comes first, then seven inspection forms are appended in listed order.
        // The entries are form ids, so renaming a form means updating it here.
        super.loadMenuOrder(menus);
        menus.add("FrmQCCheckCode");
        menus.add("FrmQCCheckPlan");
        menus.add("FrmQCCheckStandard");
        menus.add("FrmWorkTranQC");
        menus.add("FrmInStockTranQC");
        menus.add("FrmOutStockTranQC");
        menus.add("FrmStockTranQC");
    }

    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
