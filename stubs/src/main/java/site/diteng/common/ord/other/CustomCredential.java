// Stand-in for the platform's document access: opens a document of a type (head and lines tables) by number.
package site.diteng.common.ord.other;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;

public class CustomCredential {
    private final IHandle handle;
    private final TBType tb;
    private String tbNo;
    private MysqlQuery head;
    private MysqlQuery body;

    public CustomCredential(IHandle handle, TBType tb) {
        this.handle = handle;
        this.tb = tb;
    }

    /** Opens head and lines; the head must exist. */
    public void open(String tbNo, boolean editable) throws TBNoNotFindException {
        this.tbNo = tbNo;
        String[] tables = switch (tb) {
        case OP -> new String[] { "ProDayH", "ProDayB" };
        case OD, MK -> new String[] { "OrdH", "OrdB" };
        case DA, DB -> new String[] { "PurH", "PurB" };
        case BA, AD, AO -> new String[] { "TranC2H", "TranC2B" };
        default -> throw new IllegalArgumentException("unsupported document type: " + tb);
        };
        head = query(tables[0], editable);
        if (head.eof())
            throw new TBNoNotFindException(tbNo);
        body = query(tables[1], editable);
    }

    private MysqlQuery query(String table, boolean editable) {
        MysqlQuery query = new MysqlQuery(handle);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        if (table.endsWith("B"))
            query.add("order by It_");
        return editable ? query.open() : query.openReadonly();
    }

    public String getTbNo() {
        return tbNo;
    }

    public MysqlQuery head() {
        return head;
    }

    public MysqlQuery getBody() {
        return body;
    }
}
