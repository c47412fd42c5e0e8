// Stand-in for the platform's signs of the trade (sales and purchase) services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class TradeServices {
    public static class SvrMrpBom {
        public static final ServiceSign append = new ServiceSign("SvrMrpBom.append");
        public static final ServiceSign download = new ServiceSign("SvrMrpBom.download");
        public static final ServiceSign modify = new ServiceSign("SvrMrpBom.modify");
        public static final ServiceSign search = new ServiceSign("SvrMrpBom.search");
        public static final ServiceSign searchMK = new ServiceSign("SvrMrpBom.searchMK");
        public static final ServiceSign searchMKorOD = new ServiceSign("SvrMrpBom.searchMKorOD");
        public static final ServiceSign update_status = new ServiceSign("SvrMrpBom.update_status");
    }

    public static class SvrMrpBomDetail {
        public static final ServiceSign copy = new ServiceSign("SvrMrpBomDetail.copy");
        public static final ServiceSign createDAorMK = new ServiceSign("SvrMrpBomDetail.createDAorMK");
        public static final ServiceSign save = new ServiceSign("SvrMrpBomDetail.save");
        public static final ServiceSign search = new ServiceSign("SvrMrpBomDetail.search");
        public static final ServiceSign updatePurStatus = new ServiceSign("SvrMrpBomDetail.updatePurStatus");
    }

    public static class SvrMrpBomTotal {
        public static final ServiceSign search = new ServiceSign("SvrMrpBomTotal.search");
    }

    public static class SvrMyWorkFlow {
        public static final ServiceSign check = new ServiceSign("SvrMyWorkFlow.check");
        public static final ServiceSign download = new ServiceSign("SvrMyWorkFlow.download");
        public static final ServiceSign getAuditRecord = new ServiceSign("SvrMyWorkFlow.getAuditRecord");
        public static final ServiceSign search = new ServiceSign("SvrMyWorkFlow.search");
    }

    public static class SvrTranNA {
        public static final ServiceSign append = new ServiceSign("SvrTranNA.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrTranNA.appendBody");
        public static final ServiceSign createNAByMakePlan = new ServiceSign("SvrTranNA.createNAByMakePlan");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranNA.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranNA.download");
        public static final ServiceSign save = new ServiceSign("SvrTranNA.save");
        public static final ServiceSign search = new ServiceSign("SvrTranNA.search");
        public static final ServiceSign selectMK = new ServiceSign("SvrTranNA.selectMK");
        public static final ServiceSign totalInfo = new ServiceSign("SvrTranNA.totalInfo");
        public static final ServiceSign turnFA = new ServiceSign("SvrTranNA.turnFA");
        public static final ServiceSign updateFinish = new ServiceSign("SvrTranNA.updateFinish");
        public static final ServiceSign update_status = new ServiceSign("SvrTranNA.update_status");
    }

    public static class TAppTranBC {
        public static final ServiceSign Search_BCToAB = new ServiceSign("TAppTranBC.Search_BCToAB");
        public static final ServiceSign Search_BC_Details = new ServiceSign("TAppTranBC.Search_BC_Details");
    }

    public static class TAppTranDA {
        public static final ServiceSign AppendShopingCar = new ServiceSign("TAppTranDA.AppendShopingCar");
        public static final ServiceSign Search_DAToAA = new ServiceSign("TAppTranDA.Search_DAToAA");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranDA.SelectProduct");
    }

    public static class TAppTranOD {
        public static final ServiceSign SearchODInfo = new ServiceSign("TAppTranOD.SearchODInfo");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppTranOD.SelectProduct");
        // a new order is appended by the order append service
        public static final ServiceSign append = new ServiceSign("TAppTranOD_append.execute");
        public static final ServiceSign autoMRP = new ServiceSign("TAppTranOD.autoMRP");
        public static final ServiceSign createBA = new ServiceSign("TAppTranOD.createBA");
        public static final ServiceSign createMKByOD = new ServiceSign("TAppTranOD.createMKByOD");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranOD.deleteBody");
        public static final ServiceSign download = new ServiceSign("TAppTranOD.download");
        public static final ServiceSign mergeDetail = new ServiceSign("TAppTranOD.mergeDetail");
        public static final ServiceSign searchWorkDetail = new ServiceSign("TAppTranOD.searchWorkDetail");
        public static final ServiceSign search_ODPlan = new ServiceSign("TAppTranOD.search_ODPlan");
        public static final ServiceSign search_od = new ServiceSign("TAppTranOD.search_od");
        public static final ServiceSign splitMK = new ServiceSign("TAppTranOD.splitMK");
        public static final ServiceSign splitMKDetail = new ServiceSign("TAppTranOD.splitMKDetail");
        public static final ServiceSign updateDept = new ServiceSign("TAppTranOD.updateDept");
        public static final ServiceSign updateDescSpec = new ServiceSign("TAppTranOD.updateDescSpec");
        public static final ServiceSign update_status = new ServiceSign("TAppTranOD.update_status");
    }

    public static class TAppTranOD_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_append.execute");
    }

    public static class TAppTranOD_updateStatus1 {
        // the document confirmed here is the make order (MK) that the order's lines became
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_updateStatus1.execute");
    }
}
