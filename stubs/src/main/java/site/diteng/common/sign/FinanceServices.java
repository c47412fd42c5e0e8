// Stand-in for the platform's signs of the finance services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class FinanceServices {
    public static class SvrWareDept {
        public static final ServiceSign getWareDept = new ServiceSign("SvrWareDept.getWareDept");
    }
}
