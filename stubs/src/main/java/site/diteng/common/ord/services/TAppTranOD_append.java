// Stand-in for the trade module's order append service: a new document of the head's type (TB_, MK when empty) in OrdH / OrdB, numbered TBNo_ when given, else by BuildTBNo.
package site.diteng.common.ord.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
@Scope("prototype")
public class TAppTranOD_append extends CustomService {

    public boolean execute() {
        String tb = dataIn().head().getString("TB_");
        if (Utils.isEmpty(tb))
            tb = TBType.MK.name();
        if (Utils.isEmpty(dataIn().head().getString("CusCode_")))
            return fail("客户代码 不允许为空");
        // a number given by the caller (e.g. a make order named after its order line) is kept
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            tbNo = BuildTBNo.CreateOfTB(this, TBType.valueOf(tb));
        MysqlQuery head = TAppTranOD.openHead(this, tbNo);
        head.append();
        head.setValue("CorpNo_", getCorpNo());
        head.setValue("TB_", tb);
        head.setValue("TBNo_", tbNo);
        head.setValue("Status_", 0);
        head.setValue("AppUser_", getUserCode());
        head.setValue("AppDate_", new Datetime());
        TAppTranOD.save(this, head, dataIn());
        dataOut().head().setValue("TBNo_", tbNo);
        dataOut().setOk();
        return true;
    }
}
