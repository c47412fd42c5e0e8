// Stand-in for the platform's NoSortFullMutiPage: all records on one page, in the order they come.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

public class NoSortFullMutiPage extends MutiPage {

    public NoSortFullMutiPage() {
        setPageSize(0);
    }
}
