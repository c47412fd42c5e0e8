// Stand-in for the platform's signs of the product data (BOM, parts, work steps) services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class PdmServices {
    public static class SvrExportBOM {
        public static final ServiceSign execute = new ServiceSign("SvrExportBOM.execute");
    }

    public static class SvrMaterialReplace {
        public static final ServiceSign searchReplacePart = new ServiceSign("SvrMaterialReplace.searchReplacePart");
    }

    public static class SvrPartSecurity {
        public static final ServiceSign download = new ServiceSign("SvrPartSecurity.download");
    }

    public static class SvrWorkStep {
        public static final ServiceSign getProcess = new ServiceSign("SvrWorkStep.getProcess");
        public static final ServiceSign search = new ServiceSign("SvrWorkStep.search");
    }

    public static class TAppBOM {
        public static final ServiceSign SearchBOMProcess = new ServiceSign("TAppBOM.SearchBOMProcess");
    }

    public static class TAppCoupon {
        public static final ServiceSign InputCoupon = new ServiceSign("TAppCoupon.InputCoupon");
        public static final ServiceSign append = new ServiceSign("TAppCoupon.append");
    }

    public static class TAppDept {
        public static final ServiceSign Download = new ServiceSign("TAppDept.Download");
    }

    public static class TAppTaskBOM {
        public static final ServiceSign repairPartInfoBomLevel = new ServiceSign("TAppTaskBOM.repairPartInfoBomLevel");
    }
}
