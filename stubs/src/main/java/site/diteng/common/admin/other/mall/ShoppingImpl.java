// Stand-in for the platform's shopping record of a user: the draft documents (type, number, lines) that the user is filling, kept in table shopping; the handle whose session it works for is set by Application.getBean(handle, ..).
package site.diteng.common.admin.other.mall;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.ISession;
import cn.cerc.db.mysql.MysqlQuery;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.ord.other.ShoppingRecord;

@Component
@Scope("prototype")
public class ShoppingImpl implements IHandle {
    public static final String TABLE = "shopping";
    private ISession session;

    @Override
    public ISession getSession() {
        return session;
    }

    @Override
    public void setSession(ISession session) {
        this.session = session;
    }

    /** Records the draft document with its number of lines (a draft with no lines is taken off the record). */
    public void write(TBType tb, String tbNo, int num) {
        if (num <= 0) {
            delete(tb, tbNo);
            return;
        }
        MysqlQuery ds = open(tb, tbNo);
        if (ds.eof()) {
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("UserCode_", getUserCode());
            ds.setValue("TB_", tb.name());
            ds.setValue("TBNo_", tbNo);
        } else {
            ds.edit();
        }
        ds.setValue("Num_", num);
        ds.setValue("UpdateDate_", new Datetime());
        ds.post();
    }

    /** Takes the document off the record. */
    public void delete(TBType tb, String tbNo) {
        MysqlQuery ds = open(tb, tbNo);
        while (!ds.eof())
            ds.delete();
    }

    /** The draft of that type the user worked on last, or null when there is none. */
    public ShoppingRecord read(TBType tb) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select TB_,TBNo_ from %s", TABLE);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name()).build();
        ds.add("order by UpdateDate_ desc");
        ds.setMaximum(1);
        ds.openReadonly();
        if (ds.eof())
            return null;
        return new ShoppingRecord(ds.getString("TB_"), ds.getString("TBNo_"));
    }

    private MysqlQuery open(TBType tb, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", TABLE);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("UserCode_", getUserCode()).eq("TB_", tb.name())
                .eq("TBNo_", tbNo).build();
        ds.open();
        return ds;
    }
}
