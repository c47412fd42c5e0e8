// Stand-in for the platform's stock sync message: the lines of a document whose stock is kept by another company (consignment warehouse), and whether the document took effect or was undone.
package site.diteng.common.pur.queue;

import cn.cerc.db.core.DataSet;
import cn.cerc.mis.queue.CustomMessageData;
import site.diteng.common.admin.other.TBType;

public class RemoteSyncQueueData extends CustomMessageData {
    public enum ConsumerType {
        Finish, Cancel
    }

    private TBType srcTB;
    private DataSet data;
    private ConsumerType consumerType;

    public TBType getSrcTB() {
        return srcTB;
    }

    public void setSrcTB(TBType srcTB) {
        this.srcTB = srcTB;
    }

    public DataSet getData() {
        return data;
    }

    public void setData(DataSet data) {
        this.data = data;
    }

    public ConsumerType getConsumerType() {
        return consumerType;
    }

    public void setConsumerType(ConsumerType consumerType) {
        this.consumerType = consumerType;
    }

    @Override
    public boolean validate() {
        return srcTB != null && data != null && consumerType != null;
    }
}
