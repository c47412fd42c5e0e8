/*
 * Registers a kanban-style report form in the TMake module that reuses KanbanForm unchanged except
 * for enabling its manufacturing mode, by returning true from isManufacturing.
 */
package com.sytenix.make.forms;

import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.KanbanForm;

@Webform(module = "TMake", name = "生产数据汇总", group = MenuGroupEnum.管理报表)
@Permission
@Component
@Scope("prototype")
public class McManufacturingData extends KanbanForm {

    @Override
    protected boolean isManufacturing() {
        return true;
    }
}
