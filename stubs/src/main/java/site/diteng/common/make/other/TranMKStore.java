// Stand-in for the platform's make order store: opens a make order (OrdH head, OrdB lines) by number as two editable queries and saves the rows that were changed.
package site.diteng.common.make.other;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Handle;
import cn.cerc.db.mysql.MysqlQuery;

@Component
@Scope("prototype")
public class TranMKStore extends Handle {
    private final MysqlQuery[] queries = new MysqlQuery[2];

    public void open(String tbNo) {
        queries[0] = open("OrdH", tbNo);
        queries[1] = open("OrdB", tbNo);
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery query = new MysqlQuery(this);
        query.add("select * from %s", table);
        query.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        query.open();
        return query;
    }

    /** 0: the head, 1: the lines. */
    public MysqlQuery getQuery(int index) {
        return queries[index];
    }

    public void save() {
        for (MysqlQuery query : queries) {
            int recNo = query.recNo();
            for (int i = 1; i <= query.size(); i++) {
                query.setRecNo(i);
                query.post();
            }
            if (recNo > 0 && recNo <= query.size())
                query.setRecNo(recNo);
        }
    }
}
