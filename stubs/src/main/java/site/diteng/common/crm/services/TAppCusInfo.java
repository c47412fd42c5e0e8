// Stand-in for the platform's customer service: CusMKDefault gives the customer used for production orders (found by its short name CusName_ in cusinfo, and added when the company has none).
package site.diteng.common.crm.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppCusInfo extends CustomService {

    public boolean CusMKDefault() {
        DataRow headIn = dataIn().head();
        String cusName = Utils.isEmpty(headIn.getString("CusName_")) ? Lang.as("生产客户") : headIn.getString("CusName_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "cusinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", cusName).build();
        ds.open();
        if (ds.eof()) {
            MysqlQuery codes = new MysqlQuery(this);
            codes.add("select Code_ from %s", "cusinfo");
            codes.addWhere().eq("CorpNo_", getCorpNo()).like("Code_", "MK", SqlWhere.LinkOptionEnum.Right)
                    .build();
            codes.openReadonly();
            int no = 1;
            while (codes.locate("Code_", String.format("MK%04d", no)))
                no++;
            ds.append();
            ds.setValue("CorpNo_", getCorpNo());
            ds.setValue("Code_", String.format("MK%04d", no));
            ds.setValue("Name_", cusName);
            ds.setValue("ShortName_", cusName);
            ds.setValue("Disable_", false);
            ds.setValue("AppUser_", getUserCode());
            ds.setValue("AppDate_", new Datetime());
            ds.post();
        }
        dataOut().head().setValue("CusCode_", ds.getString("Code_"));
        dataOut().head().setValue("CusName_", ds.getString("ShortName_"));
        dataOut().setOk();
        return true;
    }
}
