package com.sytenix.qc.form;

import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.grid.DataGrid;

/**
 * A data grid whose header rows are written by the component given to setCustomHead (two-level
 * headers such as the daily check detail's), instead of one title per field.
 */
public class CustomHeadGrid extends DataGrid {

    public CustomHeadGrid(UIComponent owner) {
        super(owner);
    }

}
