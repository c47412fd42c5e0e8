// Stand-in for the framework's page plugin: a bean that attaches data to the environment of matching pages (@VuiMatches).
package cn.cerc.ui.ssr.page;

import cn.cerc.mis.core.IForm;

public interface IVuiPlugins {
    void install(VuiEnvironment environment, IForm form);
}
