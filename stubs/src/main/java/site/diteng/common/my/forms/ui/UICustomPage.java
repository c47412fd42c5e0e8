// Stand-in for the platform's standard page of a form: header, side sheets, search form, grids, footer and message.
package site.diteng.common.my.forms.ui;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;
import site.diteng.common.my.forms.ui.page.UIPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;

public class UICustomPage extends UIPage {
    private String searchWaitingId;
    private boolean helpVisible = true;

    public UICustomPage(IForm form) {
        super(form);
    }

    @Override
    public UICustomPage setMessage(String message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public UICustomPage showError(String message) {
        super.setMessage(message);
        return this;
    }

    /** A link to a form (its code) before the page in the header's path. */
    public UICustomPage addMenuPath(String formCode, String name) {
        getHeader().addLeftMenu(formCode, name);
        return this;
    }

    /** The search form in the content; the values it reads are kept in the buffer. */
    public UIFormHorizontal createSearch(MemoryBuffer buffer) {
        UIFormHorizontal search = new UIFormHorizontal(getContent(), buffer);
        search.setCssClass("search");
        return search;
    }

    public UIFormHorizontal createSearch() {
        return createSearch(null);
    }

    /** The edit form in the content. */
    public UIFormVertical createForm() {
        return new UIFormVertical(getContent());
    }

    /** A grid of the records of the data set, in the owner. */
    public DataGrid createGrid(UIComponent owner, DataSet dataSet) {
        DataGrid grid = new DataGrid(owner);
        grid.setDataSet(dataSet);
        return grid;
    }

    /** While the search form of that id is posted, the page shows that it is searching. */
    public UICustomPage setSearchWaitingId(String searchWaitingId) {
        if (this.searchWaitingId == null)
            addScriptCode(html -> html.print(String.format(
                    "var sf = document.getElementById('%s'); if (sf) sf.addEventListener('submit', function() {"
                            + " var m = document.createElement('div'); m.className = 'page-message';"
                            + " m.textContent = '正在查询，请稍候...'; sf.parentNode.insertBefore(m, sf); });",
                    this.searchWaitingId)));
        this.searchWaitingId = searchWaitingId;
        return this;
    }

    public String getSearchWaitingId() {
        return searchWaitingId;
    }

    /** Hides the side sheets of help. */
    public UICustomPage disableHelp() {
        this.helpVisible = false;
        getToolBar().setVisible(false);
        return this;
    }

    public boolean isHelpVisible() {
        return helpVisible;
    }
}
