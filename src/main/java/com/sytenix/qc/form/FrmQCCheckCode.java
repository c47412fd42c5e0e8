/*
 * Exposes a check-code maintenance page. Its search, append and modify actions each create a Vui
 * environment for this form and return the page that environment builds; the class defines no
 * fields or layout itself. FrmQCCheckCodePlugins adds the judge-type list to those environments.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.LastModified;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.VuiAppendEnvironment;
import site.diteng.common.my.forms.ui.VuiModifyEnvironment;
import site.diteng.common.my.forms.ui.VuiSearchEnvironment;

@Component
@Scope("prototype")
@Permission("qc.base.manage")
@Webform(module = "FrmQCManage", name = "品检检验代码维护", group = MenuGroupEnum.日常操作)
@LastModified(name = "李明", date = "2023-09-28")
public class FrmQCCheckCode extends CustomForm{

  @Override
  public IPage execute() throws Exception {
    return new VuiSearchEnvironment(this).getPage();
  }

  /**
   * The action name must match the "FrmQCCheckCode.*" pattern so the plugin runs for it.
   */
  public IPage append() throws Exception {
    return new VuiAppendEnvironment(this).getPage();
  }

  public IPage modify() throws Exception {
    return new VuiModifyEnvironment(this).getPage();
  }

  @Override
  public String _call(String funcId) throws Exception {
    return super.callDefault(funcId);
  }
}
