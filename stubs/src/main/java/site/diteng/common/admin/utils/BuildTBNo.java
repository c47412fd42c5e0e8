// Stand-in for the platform's document numbering: type + yyMMdd + a sequence of at least 3 digits per company, type and day (e.g. WK241203003), the last number kept in table tbno_seq so that numbers never repeat.
package site.diteng.common.admin.utils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.mysql.MysqlDatabase;
import site.diteng.common.admin.other.TBType;

public class BuildTBNo {
    /** Needs a unique key on (CorpNo_, TB_, Date_). */
    public static final String TABLE = "tbno_seq";

    public static String CreateOfTB(IHandle handle, TBType tb) {
        String date = new Datetime().format("yyMMdd");
        long seq = MysqlDatabase.run(conn -> {
            String sql = String.format("insert into %s (CorpNo_,TB_,Date_,MaxNo_) values (?,?,?,LAST_INSERT_ID(1)) "
                    + "on duplicate key update MaxNo_=LAST_INSERT_ID(MaxNo_+1)", TABLE);
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, handle.getCorpNo());
                ps.setString(2, tb.name());
                ps.setString(3, date);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("select LAST_INSERT_ID()");
                    ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong(1);
            }
        });
        return tb.name() + date + String.format("%03d", seq);
    }
}
