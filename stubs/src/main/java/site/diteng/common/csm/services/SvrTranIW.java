// Stand-in for the cloud warehouse's inbound application service (IW, inbound_apply_h / inbound_apply_b), run as the warehouse's company: the application that an entrusting company's goods receipt raised.
package site.diteng.common.csm.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IService;

@Component
public class SvrTranIW implements IService {

    /**
     * The application of entrusting company netCorpNo whose source is its receipt src_no_: the head with the names
     * of the entrusting company (entrustName) and of its supplier (supName), and the lines.
     */
    public DataSet searchIwByAb(IHandle handle, DataRow headIn) {
        String netCorpNo = headIn.getString("netCorpNo");
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select h.*,o.ShortName_ as entrustName,s.ShortName_ as supName from %s h", "inbound_apply_h");
        head.add("left join %s o on o.CorpNo_=h.entrust_code_", "ourinfo");
        head.add("left join %s s on s.CorpNo_=h.entrust_code_ and s.Code_=h.sup_code_", "supinfo");
        head.addWhere().eq("h.corp_no_", handle.getCorpNo()).eq("h.entrust_code_", netCorpNo)
                .eq("h.src_no_", headIn.getString("src_no_")).build();
        head.openReadonly();
        if (head.eof())
            return new DataSet().setMessage(String.format(Lang.as("找不到单据 %s 的入库申请单"), headIn.getString("src_no_")));
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", "inbound_apply_b");
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tb_no_", head.getString("tb_no_")).build();
        body.add("order by it_");
        body.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        for (DataRow row : body)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }
}
