// Stand-in for the platform's service: a Spring bean whose public methods a service sign can call.
package cn.cerc.mis.core;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;

public interface IService {
    /** The entry of a service with one job (sign "Bean.execute"); a service that has none answers fail. */
    default DataSet execute(IHandle handle, DataSet dataIn) {
        return new DataSet().setMessage(this.getClass().getSimpleName() + " 没有 execute 服务").setError();
    }
}
