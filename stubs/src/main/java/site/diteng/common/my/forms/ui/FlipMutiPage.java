// Stand-in for the platform's FlipMutiPage: pages turned one by one with links.
package site.diteng.common.my.forms.ui;

import cn.cerc.ui.grid.MutiPage;

public class FlipMutiPage extends MutiPage {
}
