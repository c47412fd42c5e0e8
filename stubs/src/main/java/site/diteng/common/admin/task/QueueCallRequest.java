// Stand-in for the platform's queue of deferred service calls: each message names a service and its input; the consumer calls that service as the sender.
package site.diteng.common.admin.task;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.IHandle;
import cn.cerc.db.queue.MessageProps;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.queue.AbstractObjectQueue;
import cn.cerc.mis.queue.AsyncServiceData;

@Component
public class QueueCallRequest extends AbstractObjectQueue<AsyncServiceData> {

    @Override
    public Class<AsyncServiceData> getClazz() {
        return AsyncServiceData.class;
    }

    /** Queues the call as the handle that the data was made with. */
    public long appendToLocal(AsyncServiceData data) {
        return appendToLocal(data.getHandle(), data);
    }

    @Override
    public boolean execute(IHandle handle, AsyncServiceData data, MessageProps props) {
        return new ServiceSign(data.getService()).callLocal(handle, data.dataIn()).isOk();
    }
}
