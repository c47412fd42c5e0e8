// Stand-in for the platform's signs of the administration services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class AdminServices {
    public static class TAppTBOptions {
        public static final ServiceSign DeptDefault = new ServiceSign("TAppTBOptions.DeptDefault");
        public static final ServiceSign Download = new ServiceSign("TAppTBOptions.Download");
        public static final ServiceSign GetAllowDraftPrint = new ServiceSign("TAppTBOptions.GetAllowDraftPrint");
        public static final ServiceSign getLotNoSource = new ServiceSign("TAppTBOptions.getLotNoSource");
        public static final ServiceSign workflowEnabled = new ServiceSign("TAppTBOptions.workflowEnabled");
    }
}
