// Stand-in for the platform's production equipment API: the device (line, step, work station) that a production line account signs in from.
package site.diteng.csp.api;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface ApiProductionEquipment {

    /**
     * headIn: Token_ of the session. Answers the device registered for the signed-in account: MachineCode_,
     * LineCode_, LineName_, StepCode_, StepName_, Workstation_. Throws when no device is registered.
     */
    DataSet download(IHandle handle, DataRow headIn) throws Exception;
}
