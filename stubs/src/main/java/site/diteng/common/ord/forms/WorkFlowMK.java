// Stand-in for the trade module's approval flow of production orders (MK): signers are told, the last agreement makes the order take effect (TAppTranOD.update_status), a refusal hands it back to draft.
package site.diteng.common.ord.forms;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.DataQueryException;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.other.workflow.DocumentWorkflow;
import site.diteng.common.sign.TradeServices;

@Component
public class WorkFlowMK extends DocumentWorkflow {

    public WorkFlowMK() {
        super(TBType.MK, "生产制令单", "TFrmTranMK", "OrdH", TradeServices.TAppTranOD.update_status);
    }

    /** The order goes back to draft through its status service. */
    @Override
    protected void onFail(String tbNo, int it, String checkRemark) throws DataException {
        ServiceSign svr = TradeServices.TAppTranOD.update_status.callLocal(this, DataRow.of("TBNo_", tbNo, "Status_", 0));
        if (svr.isFail())
            throw new DataQueryException(svr.message());
    }
}
