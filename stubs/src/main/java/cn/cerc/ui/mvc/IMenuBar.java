// Stand-in for the framework's menu bar builder: a bean that gives the HTML of the menu bar of a form's page.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IForm;

public interface IMenuBar {
    String buildMenusBar(IForm form);
}
