// Stand-in for the trade module's order modify service: writes the head and lines of a draft document (OrdH / OrdB); lines left out of the input are removed.
package site.diteng.common.ord.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppTranOD_modify extends CustomService {

    public boolean execute() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = TAppTranOD.openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        if (head.getInt("Status_") != 0)
            return fail(String.format("单据 %s 不是草稿状态，不允许修改", tbNo));
        head.edit();
        TAppTranOD.save(this, head, dataIn());
        dataOut().head().setValue("TBNo_", tbNo);
        dataOut().setOk();
        return true;
    }
}
