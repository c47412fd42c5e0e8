// Stand-in for the platform's signs of the customer services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class CrmServices {
    public static class SvrTranKS {
        public static final ServiceSign appendBody = new ServiceSign("SvrTranKS.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrTranKS.appendHead");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranKS.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranKS.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrTranKS.downloadBody");
        public static final ServiceSign finish = new ServiceSign("SvrTranKS.finish");
        public static final ServiceSign modify = new ServiceSign("SvrTranKS.modify");
        public static final ServiceSign modifyBody = new ServiceSign("SvrTranKS.modifyBody");
        public static final ServiceSign search = new ServiceSign("SvrTranKS.search");
        public static final ServiceSign searchCause = new ServiceSign("SvrBadReasonKS.execute");
        public static final ServiceSign updateFlowH_B = new ServiceSign("SvrTranKS.updateFlowH_B");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranKS.updateStatus");
    }

    public static class TAppCusInfo {
        public static final ServiceSign CusMKDefault = new ServiceSign("TAppCusInfo.CusMKDefault");
    }

    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }
}
