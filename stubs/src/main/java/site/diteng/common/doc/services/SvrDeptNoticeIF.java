// Stand-in for the platform's department notices: the effective, unexpired notices (t_dept_notice_h) sent to the user or the user's department that are bound to one of the given labels (t_dept_notice_label).
package site.diteng.common.doc.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;

@Component
public class SvrDeptNoticeIF {

    /** Head: dept_code_, user_code_; rows: label_key_. Answers tb_no_, title_, send_time_ per notice. */
    public DataSet searchNoticeList(IHandle handle, DataSet dataIn) {
        List<String> labels = new ArrayList<>();
        for (DataRow row : dataIn)
            if (!Utils.isEmpty(row.getString("label_key_")))
                labels.add(row.getString("label_key_"));
        DataSet dataOut = new DataSet();
        if (labels.isEmpty())
            return dataOut.setOk();
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.tb_no_,h.title_,h.send_time_ from %s h", "t_dept_notice_h");
        ds.add("inner join %s l on l.corp_no_=h.corp_no_ and l.tb_no_=h.tb_no_", "t_dept_notice_label");
        SqlWhere where = ds.addWhere();
        where.eq("h.corp_no_", handle.getCorpNo()).eq("h.status_", 1).in("l.label_key_", labels);
        SqlWhere validity = where.AND();
        validity.gte("h.validity_date_", new FastDate()).or().isNull("h.validity_date_", true);
        SqlWhere receiver = validity.AND();
        receiver.like("h.receive_depts_", dataIn.head().getString("dept_code_"), SqlWhere.LinkOptionEnum.All);
        receiver.or().like("h.receive_users_", dataIn.head().getString("user_code_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("group by h.tb_no_,h.title_,h.send_time_");
        ds.add("order by h.send_time_ desc");
        ds.openReadonly();
        dataOut.appendDataSet(ds);
        dataOut.first();
        return dataOut.setOk();
    }
}
