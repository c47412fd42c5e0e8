// Stand-in for the purchase module's approval flow of outsourcing receipts (AA): signers are told, the last agreement makes the receipt take effect (TAppTranAA.update_status), a refusal hands it back to draft.
package site.diteng.common.pur.forms;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.other.workflow.DocumentWorkflow;
import site.diteng.common.sign.ManufactureServices;

@Component
public class WorkFlowAA extends DocumentWorkflow {

    public WorkFlowAA() {
        super(TBType.AA, "委外入库单", "TFrmTranAA", "TranA2H", ManufactureServices.TAppTranAA.update_status);
    }
}
