// Stand-in for the framework's base of HTML pages: a component tree built for a form that writes itself to the response.
package cn.cerc.ui.mvc;

import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;

public abstract class AbstractPage extends UIComponent implements IPage {

    /** The request parameter key when posted (and then kept in the buffer), else the buffer's value. */
    public abstract String getValue(MemoryBuffer buff, String key);
}
