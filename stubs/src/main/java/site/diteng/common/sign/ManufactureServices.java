// Stand-in for the platform's signs of the manufacture (make) services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class ManufactureServices {
    public static class SvrCountPiece {
        public static final ServiceSign detail = new ServiceSign("SvrCountPiece.detail");
        public static final ServiceSign search = new ServiceSign("SvrCountPiece.search");
        public static final ServiceSign searchByOrder = new ServiceSign("SvrCountPiece.searchByOrder");
        public static final ServiceSign searchByOrderDetail = new ServiceSign("SvrCountPiece.searchByOrderDetail");
    }

    public static class SvrDeptNeedProduce {
        public static final ServiceSign appendToOP = new ServiceSign("SvrDeptNeedProduce.appendToOP");
        public static final ServiceSign search = new ServiceSign("SvrDeptNeedProduce.search");
        public static final ServiceSign searchAllOrder = new ServiceSign("SvrDeptNeedProduce.searchAllOrder");
    }

    public static class SvrMakeEstimate {
        public static final ServiceSign detail = new ServiceSign("SvrMakeEstimate.detail");
        public static final ServiceSign search = new ServiceSign("SvrMakeEstimate.search");
        public static final ServiceSign updateRemark = new ServiceSign("SvrMakeEstimate.updateRemark");
    }

    public static class SvrMakePlan {
        public static final ServiceSign serchPurDelivery = new ServiceSign("SvrMakePlan.serchPurDelivery");
    }

    public static class SvrMakeSummary {
        public static final ServiceSign getPartData = new ServiceSign("SvrMakeSummary.getPartData");
        public static final ServiceSign search = new ServiceSign("SvrMakeSummary.search");
    }

    public static class SvrNewWorkPiece {
        public static final ServiceSign append = new ServiceSign("SvrNewWorkPiece.append");
        public static final ServiceSign appendHR = new ServiceSign("SvrNewWorkPiece.appendHR");
        public static final ServiceSign appendToOP = new ServiceSign("SvrNewWorkPiece.appendToOP");
        public static final ServiceSign batchUpdateOriUP = new ServiceSign("SvrNewWorkPiece.batchUpdateOriUP");
        public static final ServiceSign download = new ServiceSign("SvrNewWorkPiece.download");
        public static final ServiceSign downloadHR = new ServiceSign("SvrNewWorkPiece.downloadHR");
        public static final ServiceSign getStepWage = new ServiceSign("SvrNewWorkPiece.getStepWage");
        public static final ServiceSign modify = new ServiceSign("SvrNewWorkPiece.modify");
        public static final ServiceSign modifyHR = new ServiceSign("SvrNewWorkPiece.modifyHR");
        public static final ServiceSign search = new ServiceSign("SvrNewWorkPiece.search");
        public static final ServiceSign searchHRData = new ServiceSign("SvrNewWorkPiece.searchHRData");
        public static final ServiceSign searchHRDetail = new ServiceSign("SvrNewWorkPiece.searchHRDetail");
        public static final ServiceSign searchWPDetail = new ServiceSign("SvrNewWorkPiece.searchWPDetail");
        public static final ServiceSign updateOriUP = new ServiceSign("SvrNewWorkPiece.updateOriUP");
    }

    public static class SvrPartBarcode {
        public static final ServiceSign checkBarcode = new ServiceSign("SvrPartBarcode.checkBarcode");
        public static final ServiceSign deleteBarcode = new ServiceSign("SvrPartBarcode.deleteBarcode");
        public static final ServiceSign deleteTranBarcode = new ServiceSign("SvrPartBarcode.deleteTranBarcode");
        public static final ServiceSign getBarcodeData = new ServiceSign("SvrPartBarcode.getBarcodeData");
        public static final ServiceSign importBarcode = new ServiceSign("SvrPartBarcode.importBarcode");
        public static final ServiceSign saveBarcode = new ServiceSign("SvrPartBarcode.saveBarcode");
        public static final ServiceSign search = new ServiceSign("SvrPartBarcode.search");
        public static final ServiceSign searchBarcode = new ServiceSign("SvrPartBarcode.searchBarcode");
        public static final ServiceSign searchDA = new ServiceSign("SvrPartBarcode.searchDA");
        public static final ServiceSign searchDADetail = new ServiceSign("SvrPartBarcode.searchDADetail");
        public static final ServiceSign searchOD = new ServiceSign("SvrPartBarcode.searchOD");
    }

    public static class SvrPieceSalary {
        public static final ServiceSign recalculate = new ServiceSign("SvrPieceSalary.recalculate");
        public static final ServiceSign search = new ServiceSign("SvrPieceSalaryTotalSearch.execute");
        public static final ServiceSign searchDetail = new ServiceSign("SvrPieceSalaryDetailSearch.execute");
    }

    public static class SvrProduceCount {
        public static final ServiceSign dailyDetail = new ServiceSign("SvrProduceCount.dailyDetail");
        public static final ServiceSign detail = new ServiceSign("SvrProduceCount.detail");
        public static final ServiceSign search = new ServiceSign("SvrProduceCount.search");
    }

    public static class SvrRepairInformation {
        public static final ServiceSign append = new ServiceSign("SvrRepairInformation.append");
        public static final ServiceSign appendBody = new ServiceSign("SvrRepairInformation.appendBody");
        public static final ServiceSign deleteBody = new ServiceSign("SvrRepairInformation.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrRepairInformation.download");
        public static final ServiceSign modify = new ServiceSign("SvrRepairInformation.modify");
        public static final ServiceSign search = new ServiceSign("SvrRepairInformation.search");
        public static final ServiceSign searchAll = new ServiceSign("SvrRepairInformation.searchAll");
        public static final ServiceSign searchBody = new ServiceSign("SvrRepairInformation.searchBody");
        public static final ServiceSign updateStatus = new ServiceSign("SvrRepairInformation.updateStatus");
    }

    public static class SvrStepDepute {
        public static final ServiceSign append = new ServiceSign("SvrStepDepute.append");
        public static final ServiceSign download = new ServiceSign("SvrStepDepute.download");
        public static final ServiceSign modify = new ServiceSign("SvrStepDepute.modify");
        public static final ServiceSign search = new ServiceSign("SvrStepDepute.search");
        public static final ServiceSign searchStepDeputeBDetail = new ServiceSign("SvrStepDepute.searchStepDeputeBDetail");
        public static final ServiceSign searchWagesDetail = new ServiceSign("SvrStepDepute.searchWagesDetail");
        public static final ServiceSign updateDisable = new ServiceSign("SvrStepDepute.updateDisable");
    }

    public static class SvrTechnologicalProcess {
        public static final ServiceSign appendBody = new ServiceSign("SvrTechnologicalProcess.appendBody");
        public static final ServiceSign copy = new ServiceSign("SvrTechnologicalProcess.copy");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTechnologicalProcess.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTechnologicalProcess.download");
        public static final ServiceSign importData = new ServiceSign("SvrTechnologicalProcess.importData");
        public static final ServiceSign modify = new ServiceSign("SvrTechnologicalProcess.modify");
        public static final ServiceSign queryPartByWKNo = new ServiceSign("SvrTechnologicalProcess.queryPartByWKNo");
        public static final ServiceSign search = new ServiceSign("SvrTechnologicalProcess.search");
        public static final ServiceSign searchTechnologicalProcess = new ServiceSign("SvrTechnologicalProcess.searchTechnologicalProcess");
    }

    public static class SvrTranML {
        public static final ServiceSign download = new ServiceSign("SvrTranML.download");
        public static final ServiceSign modify = new ServiceSign("SvrTranML.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranML.search");
        public static final ServiceSign updateFinish = new ServiceSign("SvrTranML.updateFinish");
    }

    public static class SvrTranRW {
        public static final ServiceSign append = new ServiceSign("SvrTranRW.append");
        public static final ServiceSign createOP = new ServiceSign("SvrTranRW.createOP");
        public static final ServiceSign download = new ServiceSign("SvrTranRW.download");
        public static final ServiceSign getPrintData = new ServiceSign("SvrTranRW.getPrintData");
        public static final ServiceSign modify = new ServiceSign("SvrTranRW.modify");
        public static final ServiceSign scanQrcode = new ServiceSign("SvrTranRW.scanQrcode");
        public static final ServiceSign search = new ServiceSign("SvrTranRW.search");
        public static final ServiceSign searchWP = new ServiceSign("SvrTranRW.searchWP");
        public static final ServiceSign updateProc = new ServiceSign("SvrTranRW.updateProc");
        public static final ServiceSign update_status = new ServiceSign("SvrTranRW.update_status");
    }

    public static class SvrTranTF {
        public static final ServiceSign append = new ServiceSign("SvrTranTF.append");
        public static final ServiceSign download = new ServiceSign("SvrTranTF.download");
        public static final ServiceSign modify = new ServiceSign("SvrTranTF.modify");
        public static final ServiceSign scanQrcode = new ServiceSign("SvrTranTF.scanQrcode");
        public static final ServiceSign search = new ServiceSign("SvrTranTF.search");
        public static final ServiceSign searchOPDetail = new ServiceSign("SvrTranTF.searchOPDetail");
        public static final ServiceSign update_status = new ServiceSign("SvrTranTF.update_status");
    }

    public static class SvrWPProcess {
        public static final ServiceSign SearchWPProcess = new ServiceSign("SvrWPProcess.SearchWPProcess");
        public static final ServiceSign updateRemark = new ServiceSign("SvrWPProcess.updateRemark");
    }

    public static class SvrWorkPiece {
        public static final ServiceSign append = new ServiceSign("SvrWorkPiece.append");
        public static final ServiceSign appendFromRE = new ServiceSign("SvrWorkPiece.appendFromRE");
        public static final ServiceSign appendFromWK = new ServiceSign("SvrWorkPiece.appendFromWK");
        public static final ServiceSign appendToOP = new ServiceSign("SvrWorkPiece.appendToOP");
        public static final ServiceSign audit = new ServiceSign("SvrWorkPiece.audit");
        public static final ServiceSign copyWorkPiece = new ServiceSign("SvrWorkPiece.copyWorkPiece");
        public static final ServiceSign defaultInfo = new ServiceSign("SvrWorkPiece.defaultInfo");
        public static final ServiceSign delete = new ServiceSign("SvrWorkPiece.delete");
        public static final ServiceSign deleteList = new ServiceSign("SvrWorkPiece.deleteList");
        public static final ServiceSign download = new ServiceSign("SvrWorkPiece.download");
        public static final ServiceSign getStepWage = new ServiceSign("SvrWorkPiece.getStepWage");
        public static final ServiceSign importExcel = new ServiceSign("SvrWorkPiece.importExcel");
        public static final ServiceSign importWorkPiece = new ServiceSign("SvrWorkPiece.importWorkPiece");
        public static final ServiceSign modify = new ServiceSign("SvrWorkPiece.modify");
        public static final ServiceSign modifyDateList = new ServiceSign("SvrWorkPiece.modifyDateList");
        public static final ServiceSign save = new ServiceSign("SvrWorkPiece.save");
        public static final ServiceSign scanQrcodeAppend = new ServiceSign("SvrWorkPiece.scanQrcodeAppend");
        public static final ServiceSign search = new ServiceSign("SvrWorkPiece.search");
        public static final ServiceSign searchFromRepair = new ServiceSign("SvrWorkPiece.searchFromRepair");
        public static final ServiceSign unaudit = new ServiceSign("SvrWorkPiece.unaudit");
        public static final ServiceSign updateWage = new ServiceSign("SvrWorkPiece.updateWage");
    }

    public static class TAppBOMDetec {
        public static final ServiceSign detecEnough = new ServiceSign("TAppBOMDetec.detecEnough");
    }

    public static class TAppMakePlan {
        public static final ServiceSign appendMakeList = new ServiceSign("TAppMakePlan.appendMakeList");
        public static final ServiceSign appendWorkPlan = new ServiceSign("TAppMakePlan.appendWorkPlan");
        public static final ServiceSign batchMake = new ServiceSign("TAppMakePlan.batchMake");
        public static final ServiceSign createDA = new ServiceSign("TAppMakePlan.createDA");
        public static final ServiceSign deleteMakeList = new ServiceSign("TAppMakePlan.deleteMakeList");
        public static final ServiceSign deleteWorkPlan = new ServiceSign("TAppMakePlan.deleteWorkPlan");
        public static final ServiceSign download = new ServiceSign("TAppMakePlan.download");
        public static final ServiceSign generateBA = new ServiceSign("SvrMakePlanGenerateBA.execute");
        public static final ServiceSign getPrintData = new ServiceSign("TAppMakePlan.getPrintData");
        public static final ServiceSign importMake = new ServiceSign("TAppMakePlan.importMake");
        public static final ServiceSign mergeMK = new ServiceSign("TAppMakePlan.mergeMK");
        public static final ServiceSign overGenerateBA = new ServiceSign("SvrMakePlanOverGenerateBA.execute");
        public static final ServiceSign saveWorkPlanOriUP = new ServiceSign("TAppMakePlan.saveWorkPlanOriUP");
        public static final ServiceSign searchAllNotWork = new ServiceSign("TAppMakePlan.searchAllNotWork");
        public static final ServiceSign searchBOMByProcess = new ServiceSign("SvrMakePlanSearchBOMByProcess.execute");
        public static final ServiceSign searchMake = new ServiceSign("TAppMakePlan.searchMake");
        public static final ServiceSign searchMergeMKDetails = new ServiceSign("TAppMakePlan.searchMergeMKDetails");
        public static final ServiceSign searchProcess = new ServiceSign("SvrMakePlanSearchProcess.execute");
        public static final ServiceSign searchProday = new ServiceSign("SvrMakePlanSearchProday.execute");
        public static final ServiceSign searchTotalMake = new ServiceSign("TAppMakePlan.searchTotalMake");
        public static final ServiceSign splitWorkNo = new ServiceSign("TAppMakePlan.splitWorkNo");
        public static final ServiceSign updateFinish = new ServiceSign("TAppMakePlan.updateFinish");
        public static final ServiceSign updateMakeDate = new ServiceSign("TAppMakePlan.updateMakeDate");
        public static final ServiceSign updateMakeNum = new ServiceSign("TAppMakePlan.updateMakeNum");
        public static final ServiceSign updateNeedNum = new ServiceSign("TAppMakePlan.updateNeedNum");
        public static final ServiceSign updatePurFlag = new ServiceSign("TAppMakePlan.updatePurFlag");
        public static final ServiceSign updateWorkNum = new ServiceSign("TAppMakePlan.updateWorkNum");
    }

    public static class TAppODToTB {
        public static final ServiceSign Append = new ServiceSign("TAppODToTB.Append");
        public static final ServiceSign GetReportData = new ServiceSign("TAppODToTB.GetReportData");
        public static final ServiceSign Modify = new ServiceSign("TAppODToTB.Modify");
        public static final ServiceSign Search = new ServiceSign("TAppODToTB.Search");
        public static final ServiceSign SearchDetail = new ServiceSign("TAppODToTB.SearchDetail");
        public static final ServiceSign SearchODToOP = new ServiceSign("TAppODToTB.SearchODToOP");
        public static final ServiceSign SearchOPProcess = new ServiceSign("TAppODToTB.SearchOPProcess");
        public static final ServiceSign SearchProPeocess = new ServiceSign("TAppODToTB.SearchProPeocess");
        public static final ServiceSign SearchProPeocessOld = new ServiceSign("TAppODToTB.SearchProPeocessOld");
        public static final ServiceSign appendLotNoDetail = new ServiceSign("TAppODToTB.appendLotNoDetail");
        public static final ServiceSign copyItem = new ServiceSign("TAppODToTB.copyItem");
        public static final ServiceSign copyProdayDetail = new ServiceSign("TAppODToTB.copyProdayDetail");
        public static final ServiceSign createBA = new ServiceSign("TAppODToTB.createBA");
        public static final ServiceSign createOPByWKNo = new ServiceSign("SvrODToTBCreateOPByWKNo.execute");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppODToTB.deleteProdayDetail");
        public static final ServiceSign download = new ServiceSign("TAppODToTB.download");
        public static final ServiceSign downloadBody = new ServiceSign("TAppODToTB.downloadBody");
        public static final ServiceSign findReceiveToOP = new ServiceSign("SvrTranOPFindReceiveToOP.execute");
        public static final ServiceSign getDeptStockDetail = new ServiceSign("TAppODToTB.getDeptStockDetail");
        public static final ServiceSign getDetailOut = new ServiceSign("TAppODToTB.getDetailOut");
        public static final ServiceSign getDetailPlan = new ServiceSign("TAppODToTB.getDetailPlan");
        public static final ServiceSign getPartOPDetail = new ServiceSign("TAppODToTB.getPartOPDetail");
        public static final ServiceSign getPrintData = new ServiceSign("TAppODToTB.getPrintData");
        public static final ServiceSign getProcUP = new ServiceSign("TAppODToTB.getProcUP");
        public static final ServiceSign getProdayDetailData = new ServiceSign("TAppODToTB.getProdayDetailData");
        public static final ServiceSign getReworkDetail = new ServiceSign("TAppODToTB.getReworkDetail");
        public static final ServiceSign getSrcapDetail = new ServiceSign("TAppODToTB.getSrcapDetail");
        public static final ServiceSign getSrcapDetailAll = new ServiceSign("TAppODToTB.getSrcapDetailAll");
        public static final ServiceSign listReceive = new ServiceSign("SvrTranOPListReceive.execute");
        public static final ServiceSign lotNoInfo = new ServiceSign("TAppODToTB.lotNoInfo");
        public static final ServiceSign modifyWorker = new ServiceSign("TAppODToTB.modifyWorker");
        public static final ServiceSign receiveBody = new ServiceSign("SvrTranOPReceiveBody.execute");
        public static final ServiceSign saveLotNoNum = new ServiceSign("TAppODToTB.saveLotNoNum");
        public static final ServiceSign saveProdayDetail = new ServiceSign("TAppODToTB.saveProdayDetail");
        public static final ServiceSign searchAnalysisDetail = new ServiceSign("TAppODToTB.searchAnalysisDetail");
        public static final ServiceSign searchDeptOP = new ServiceSign("TAppODToTB.searchDeptOP");
        public static final ServiceSign searchLastDept = new ServiceSign("TAppODToTB.searchLastDept");
        public static final ServiceSign searchMakeListAnalysis = new ServiceSign("TAppODToTB.searchMakeListAnalysis");
        public static final ServiceSign searchODTrack = new ServiceSign("TAppODToTB.searchODTrack");
        public static final ServiceSign searchProPassRate = new ServiceSign("TAppODToTB.searchProPassRate");
        public static final ServiceSign searchProdayDetail = new ServiceSign("TAppODToTB.searchProdayDetail");
        public static final ServiceSign searchWorkPlan = new ServiceSign("TAppODToTB.searchWorkPlan");
        public static final ServiceSign selectProdayDetail = new ServiceSign("TAppODToTB.selectProdayDetail");
        public static final ServiceSign takeDetail = new ServiceSign("TAppODToTB.takeDetail");
        public static final ServiceSign transferOrder = new ServiceSign("TAppODToTB.transferOrder");
        public static final ServiceSign updateReject = new ServiceSign("TAppODToTB.updateReject");
        public static final ServiceSign update_finish = new ServiceSign("TAppODToTB.update_finish");
        public static final ServiceSign update_status = new ServiceSign("TAppODToTB.update_status");
    }

    public static class TAppProProcess {
        public static final ServiceSign updateFinishDate = new ServiceSign("TAppProProcess.updateFinishDate");
        public static final ServiceSign updateRemark = new ServiceSign("TAppProProcess.updateRemark");
    }

    public static class TAppProcDepute {
        public static final ServiceSign Search_LineCost = new ServiceSign("TAppProcDepute.Search_LineCost");
        public static final ServiceSign Search_LineCostDetail = new ServiceSign("TAppProcDepute.Search_LineCostDetail");
        public static final ServiceSign Search_ProcCost = new ServiceSign("TAppProcDepute.Search_ProcCost");
        public static final ServiceSign Search_ProcDepute = new ServiceSign("TAppProcDepute.Search_ProcDepute");
        public static final ServiceSign Search_ProcDeputeBDetail = new ServiceSign("TAppProcDepute.Search_ProcDeputeBDetail");
        public static final ServiceSign Search_ProduceStaff = new ServiceSign("TAppProcDepute.Search_ProduceStaff");
        public static final ServiceSign Search_Technician = new ServiceSign("TAppProcDepute.Search_Technician");
        public static final ServiceSign Search_TechnicianDetail = new ServiceSign("TAppProcDepute.Search_TechnicianDetail");
        public static final ServiceSign Search_WatchStaff = new ServiceSign("TAppProcDepute.Search_WatchStaff");
        public static final ServiceSign Search_WatchStaffDetail = new ServiceSign("TAppProcDepute.Search_WatchStaffDetail");
        public static final ServiceSign Search_produceStaffDetail = new ServiceSign("TAppProcDepute.Search_produceStaffDetail");
        public static final ServiceSign changeOriUP = new ServiceSign("TAppProcDepute.changeOriUP");
        public static final ServiceSign checkTBNo = new ServiceSign("TAppProcDepute.checkTBNo");
        public static final ServiceSign download = new ServiceSign("TAppProcDepute.download");
        public static final ServiceSign modify = new ServiceSign("TAppProcDepute.modify");
        public static final ServiceSign updateOriUP = new ServiceSign("TAppProcDepute.updateOriUP");
        public static final ServiceSign update_status = new ServiceSign("TAppProcDepute.update_status");
        public static final ServiceSign watchStaffDetail = new ServiceSign("TAppProcDepute.watchStaffDetail");
    }

    public static class TAppSubscribeDetail {
        public static final ServiceSign createAH = new ServiceSign("TAppSubscribeDetail.createAH");
        public static final ServiceSign search = new ServiceSign("TAppSubscribeDetail.search");
        public static final ServiceSign updateFinish = new ServiceSign("TAppSubscribeDetail.updateFinish");
        public static final ServiceSign updateStock = new ServiceSign("TAppSubscribeDetail.updateStock");
    }

    public static class TAppTranAA {
        public static final ServiceSign CopyFromHistoryAB = new ServiceSign("TAppTranAA.CopyFromHistoryAB");
        public static final ServiceSign GetDetailData1 = new ServiceSign("TAppTranAA.GetDetailData1");
        public static final ServiceSign PrintPartBarCode = new ServiceSign("TAppTranAA.PrintPartBarCode");
        public static final ServiceSign Search_ABOutUP = new ServiceSign("TAppTranAA.Search_ABOutUP");
        public static final ServiceSign Search_ImportFromSupBC = new ServiceSign("TAppTranAA.Search_ImportFromSupBC");
        public static final ServiceSign append = new ServiceSign("TAppTranAA.append");
        public static final ServiceSign appendSecurityAB = new ServiceSign("TAppTranAA.appendSecurityAB");
        public static final ServiceSign copyBody = new ServiceSign("TAppTranAA.copyBody");
        public static final ServiceSign createBA = new ServiceSign("TAppTranAA.createBA");
        public static final ServiceSign deleteProdayDetail = new ServiceSign("TAppTranAA.deleteProdayDetail");
        public static final ServiceSign deleteSecurityAB = new ServiceSign("TAppTranAA.deleteSecurityAB");
        public static final ServiceSign download = new ServiceSign("TAppTranAA.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranAA.modify");
        public static final ServiceSign search = new ServiceSign("TAppTranAA.search");
        public static final ServiceSign searchProdayDetail = new ServiceSign("TAppTranAA.searchProdayDetail");
        public static final ServiceSign updateFlowH_B = new ServiceSign("TAppTranAA.updateFlowH_B");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAA.update_status");
    }

    public static class TAppTranBA {
        public static final ServiceSign batchMake = new ServiceSign("TAppTranBA.batchMake");
        public static final ServiceSign batchMake_194005 = new ServiceSign("TAppTranBA.batchMake_194005");
        public static final ServiceSign batchUpdateWKDate = new ServiceSign("TAppTranBA.batchUpdateWKDate");
        public static final ServiceSign createAH = new ServiceSign("TAppTranBA.createAH");
        public static final ServiceSign getDetailData1 = new ServiceSign("TAppTranBA.getDetailData1");
        public static final ServiceSign updateWKDate = new ServiceSign("TAppTranBA.updateWKDate");
        public static final ServiceSign updateWorkDept = new ServiceSign("TAppTranBA.updateWorkDept");
        public static final ServiceSign update_status = new ServiceSign("TAppTranBA.update_status");
    }

    public static class TAppTranBA_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_append.execute");
    }

    public static class TAppTranBA_batchAppend {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppend.execute");
    }

    public static class TAppTranBA_batchAppendNoCWCode {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_batchAppendNoCWCode.execute");
    }

    public static class TAppTranBA_search {
        public static final ServiceSign execute = new ServiceSign("TAppTranBA_search.execute");
    }

    public static class TAppTranMK_append {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_append.execute");
    }

    public static class TAppTranMK_updateStatus1 {
        public static final ServiceSign execute = new ServiceSign("TAppTranMK_updateStatus1.execute");
    }

    public static class TAppTranOD_modify {
        public static final ServiceSign execute = new ServiceSign("TAppTranOD_modify.execute");
    }

    public static class TAppWorkPlan {
        public static final ServiceSign batchImportPlanWorker = new ServiceSign("TAppWorkPlan.batchImportPlanWorker");
        public static final ServiceSign getBatchPrintData = new ServiceSign("TAppWorkPlan.getBatchPrintData");
        public static final ServiceSign getPrintData_214021 = new ServiceSign("TAppWorkPlan.getPrintData_214021");
        public static final ServiceSign getPrintData_224005 = new ServiceSign("TAppWorkPlan.getPrintData_224005");
        public static final ServiceSign getWorkPlanDetail = new ServiceSign("TAppWorkPlan.getWorkPlanDetail");
    }
}
