// Stand-in for the platform's search form laid out in a row: the search form of the standard page.
package site.diteng.common.my.forms.ui.parts;

import cn.cerc.db.core.DataRow;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;

public class UIFormHorizontal extends UIFormSearch {

    public UIFormHorizontal(UIComponent owner) {
        super(owner);
    }

    public UIFormHorizontal(UIComponent owner, MemoryBuffer buffer) {
        super(owner, buffer);
    }

    @Override
    public UIFormHorizontal setBuffer(MemoryBuffer buffer) {
        super.setBuffer(buffer);
        return this;
    }

    @Override
    public UIFormHorizontal setSearchTitle(String searchTitle) {
        super.setSearchTitle(searchTitle);
        return this;
    }

    @Override
    public UIFormHorizontal setAction(String action) {
        super.setAction(action);
        return this;
    }

    @Override
    public UIFormHorizontal setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public UIFormHorizontal setEnctype(String enctype) {
        super.setEnctype(enctype);
        return this;
    }

    @Override
    public UIFormHorizontal setCssClass(String cssClass) {
        super.setCssClass(cssClass);
        return this;
    }

    @Override
    public UIFormHorizontal setRecord(DataRow record) {
        super.setRecord(record);
        return this;
    }
}
