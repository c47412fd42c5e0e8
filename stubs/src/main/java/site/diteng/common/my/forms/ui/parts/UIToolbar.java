// Stand-in for the platform's page side bar: the sheets (help lines, links, exports) beside the content.
package site.diteng.common.my.forms.ui.parts;

import java.lang.reflect.InvocationTargetException;

import cn.cerc.db.core.HtmlWriter;
import cn.cerc.ui.core.UIComponent;

public class UIToolbar extends UIComponent {

    public UIToolbar(UIComponent owner) {
        super(owner);
        setRootLabel("aside");
        setCssClass("page-aside");
    }

    public UISheetHelp getSheetHelp() {
        return getSheet(UISheetHelp.class);
    }

    /** The first sheet of that kind on this bar, made when there is none. */
    public <T extends UIComponent> T getSheet(Class<T> clazz) {
        for (UIComponent item : getComponents()) {
            if (item.getClass() == clazz)
                return clazz.cast(item);
        }
        try {
            return clazz.getConstructor(UIComponent.class).newInstance(this);
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException
                | InvocationTargetException e) {
            throw new IllegalArgumentException(clazz.getName(), e);
        }
    }

    @Override
    public void output(HtmlWriter html) {
        if (getComponents().isEmpty())
            return;
        super.output(html);
    }
}
