// Stand-in for the platform's per-user grid layout: the optional columns of a grid page are listed in table GridColumns (company, user, page, field, name, visible) and hidden in the grid when the user turned them off on the page's CustomGridPage.
package site.diteng.common.pdm.forms;

import java.util.ArrayList;
import java.util.List;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.grid.DataGrid;

public class GridColumnsManager {
    static final String TABLE = "GridColumns";
    private final IHandle handle;
    private final DataGrid grid;
    private final List<ColumnDefine> defines = new ArrayList<>();

    public GridColumnsManager(IHandle handle, DataGrid grid) {
        this.handle = handle;
        this.grid = grid;
    }

    /**
     * Applies the user's layout of the page to the columns given (all columns of the grid when null); with
     * apply false the columns are only listed for the user's settings page.
     */
    public void loadFromMongo(String page, List<AbstractField> items, boolean apply) {
        List<AbstractField> fields = items != null ? items : grid.getMasterLine().getFields();
        MysqlQuery ds = open(handle, page);
        int it = ds.size();
        for (AbstractField field : fields) {
            if (field == null || field.getField() == null)
                continue;
            boolean visible = true;
            if (ds.locate("Field_", field.getField())) {
                visible = ds.getBoolean("Visible_");
            } else {
                ds.append();
                ds.setValue("CorpNo_", handle.getCorpNo());
                ds.setValue("UserCode_", handle.getUserCode());
                ds.setValue("Page_", page);
                ds.setValue("Field_", field.getField());
                ds.setValue("Name_", field.getName());
                ds.setValue("Visible_", true);
                ds.setValue("It_", ++it);
                ds.post();
            }
            if (apply && !visible)
                field.setVisible(false);
            defines.add(new ColumnDefine(field.getField(), field.getName(), !apply || visible));
        }
    }

    static MysqlQuery open(IHandle handle, String page) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("UserCode_", handle.getUserCode()).eq("Page_", page)
                .build();
        ds.add("order by It_");
        ds.open();
        return ds;
    }

    public List<ColumnDefine> getDefines() {
        return defines;
    }
}
