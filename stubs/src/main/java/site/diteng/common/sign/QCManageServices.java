// Stand-in for the platform's signs of the quality control services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class QCManageServices {
    public static class SvrCheckDetailDaily {
        public static final ServiceSign search = new ServiceSign("SvrCheckDetailDaily.search");
    }

    public static class SvrCheckTotalMonth {
        public static final ServiceSign search = new ServiceSign("SvrCheckTotalMonth.execute");
    }

    public static class SvrPrototypeInspectionReport {
        public static final ServiceSign append = new ServiceSign("SvrPrototypeInspectionReport.append");
        public static final ServiceSign download = new ServiceSign("SvrPrototypeInspectionReport.download");
        public static final ServiceSign modify = new ServiceSign("SvrPrototypeInspectionReport.modify");
        public static final ServiceSign search = new ServiceSign("SvrPrototypeInspectionReport.search");
        public static final ServiceSign updateFlowHB = new ServiceSign("SvrPrototypeInspectionReport.updateFlowHB");
        public static final ServiceSign updateStatus = new ServiceSign("SvrPrototypeInspectionReport.updateStatus");
    }

    public static class SvrQCBadReason {
        public static final ServiceSign append = new ServiceSign("SvrQCBadReasonAppend.execute");
        public static final ServiceSign search = new ServiceSign("SvrQCBadReasonSearch.execute");
    }

    public static class SvrQCBadReasonType {
        public static final ServiceSign append = new ServiceSign("SvrQCBadReasonTypeAppend.execute");
        public static final ServiceSign modify = new ServiceSign("SvrQCBadReasonTypeModify.execute");
        public static final ServiceSign search = new ServiceSign("SvrQCBadReasonTypeSearch.execute");
    }

    public static class SvrQCCategoryBase {
        public static final ServiceSign search = new ServiceSign("SvrQCCategoryCodeSearch.execute");
    }

    public static class SvrQCCheckPlan {
        public static final ServiceSign batchAppend = new ServiceSign("SvrQCCheckPlanBatchAppend.execute");
        public static final ServiceSign deleteBody = new ServiceSign("SvrQCCheckPlan.deleteBody");
        public static final ServiceSign search = new ServiceSign("SvrQCCheckPlanSearch.execute");
    }

    public static class SvrQCCheckStandard {
        public static final ServiceSign append = new ServiceSign("SvrQCCheckStandardAppend.execute");
        public static final ServiceSign appendBody = new ServiceSign("SvrQCCheckStandardAppendBody.execute");
        public static final ServiceSign modify = new ServiceSign("SvrQCCheckStandardModify.execute");
        public static final ServiceSign modifyBody = new ServiceSign("SvrQCCheckStandardLinkModify.execute");
        public static final ServiceSign search = new ServiceSign("SvrQCCheckStandardSearch.execute");
        public static final ServiceSign searchBody = new ServiceSign("SvrQCCheckStandardLinkSearch.execute");
    }

    public static class SvrTranBH {
        public static final ServiceSign appendHead = new ServiceSign("SvrTranBH.appendHead");
        public static final ServiceSign batchAppend = new ServiceSign("SvrTranBH.batchAppend");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranBH.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranBH.download");
        public static final ServiceSign modify = new ServiceSign("SvrTranBH.modify");
        public static final ServiceSign search = new ServiceSign("SvrTranBH.search");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranBH.updateStatus");
    }

    public static class SvrTranQC {
        public static final ServiceSign appendBody = new ServiceSign("SvrTranQC.appendBody");
        public static final ServiceSign appendHead = new ServiceSign("SvrTranQC.appendHead");
        public static final ServiceSign appendValue = new ServiceSign("SvrTranQCAppendValue.execute");
        public static final ServiceSign badReasonStatistics = new ServiceSign("SvrBadReasonStatistics.execute");
        public static final ServiceSign badReasonStatisticsDetail = new ServiceSign("SvrBadReasonStatisticsDetail.execute");
        public static final ServiceSign copy = new ServiceSign("SvrTranQC.copy");
        public static final ServiceSign deleteBody = new ServiceSign("SvrTranQC.deleteBody");
        public static final ServiceSign download = new ServiceSign("SvrTranQC.download");
        public static final ServiceSign downloadBody = new ServiceSign("SvrTranQCDownloadBody.execute");
        public static final ServiceSign getReportData = new ServiceSign("SvrTranQC.getReportData");
        public static final ServiceSign modify = new ServiceSign("SvrTranQC.modify");
        public static final ServiceSign modifyValue = new ServiceSign("SvrTranQCModifyValue.execute");
        public static final ServiceSign recount = new ServiceSign("SvrTranQC.recount");
        public static final ServiceSign search = new ServiceSign("SvrTranQC.search");
        public static final ServiceSign searchLotNo = new ServiceSign("SvrTranQCSearchLotNo.execute");
        public static final ServiceSign searchUnchecked = new ServiceSign("SvrQCUncheckedDetail.execute");
        public static final ServiceSign submission = new ServiceSign("SvrTranQC.submission");
        public static final ServiceSign updateStatus = new ServiceSign("SvrTranQC.updateStatus");
    }
}
