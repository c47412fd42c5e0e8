// Stand-in for the platform's ScrollMutiPage: pages that load the next records as the list is scrolled (pages of the set size).
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

public class ScrollMutiPage extends MutiPage {
}
