// Stand-in for the manufacturing module's approval flow of production reports (OP): signers are told, the last agreement makes the report take effect (TAppODToTB.update_status), a refusal hands it back to draft.
package site.diteng.common.make.form;

import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.my.other.workflow.DocumentWorkflow;
import site.diteng.common.sign.ManufactureServices;

@Component
public class WorkFlowOP extends DocumentWorkflow {

    public WorkFlowOP() {
        super(TBType.OP, "生产报工单", "TFrmBOMDayProduce", "ProDayH", ManufactureServices.TAppODToTB.update_status);
    }
}
