package com.sytenix.make.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.config.ImageConfig;

/**
 * Prototype scope below makes Spring create a new form for every lookup, so field values set on
 * one instance never leak into another.
 */
@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Spring injects these fields after construction, so they are still null inside any
     * constructor.
     */
    @Autowired
    private OurInfoList ourList;
    @Autowired
    private UserList userList;
    @Autowired
    private ImageConfig imageConfig;

}
