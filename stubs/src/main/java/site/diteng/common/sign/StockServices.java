// Stand-in for the platform's signs of the stock services: one ServiceSign per service method the code calls.
package site.diteng.common.sign;

import cn.cerc.mis.client.ServiceSign;

/** Each sign names the Spring bean by its class's simple name, and the method ("Bean.method"). */
public class StockServices {
    public static class SvrLotNo {
        public static final ServiceSign importLotNo = new ServiceSign("SvrLotNo.importLotNo");
        public static final ServiceSign lotNodetailed = new ServiceSign("SvrLotNo.lotNodetailed");
    }

    public static class SvrPartReplace {
        public static final ServiceSign appendReplacePartCode = new ServiceSign("SvrPartReplace.appendReplacePartCode");
        public static final ServiceSign replacePart = new ServiceSign("SvrPartReplace.replacePart");
        public static final ServiceSign search = new ServiceSign("SvrPartReplace.search");
        public static final ServiceSign searchPartinfo = new ServiceSign("SvrPartReplace.searchPartinfo");
    }

    public static class SvrTranBI {
        public static final ServiceSign searchML = new ServiceSign("SvrTranBI.searchML");
    }

    public static class SvrTranRN {
        public static final ServiceSign appendProdayDetail = new ServiceSign("SvrTranRN.appendProdayDetail");
        public static final ServiceSign searchRNToAB = new ServiceSign("SvrTranRN.searchRNToAB");
        public static final ServiceSign updateBodyByABDelete = new ServiceSign("SvrTranRN.updateBodyByABDelete");
    }

    public static class TAppPartStock {
        public static final ServiceSign GetDfPartCWList = new ServiceSign("TAppPartStock.GetDfPartCWList");
        public static final ServiceSign GetStockNum = new ServiceSign("TAppPartStock.GetStockNum");
        public static final ServiceSign SelectProduct = new ServiceSign("TAppPartStock.SelectProduct");
        public static final ServiceSign download = new ServiceSign("TAppPartStock.download");
    }

    public static class TAppStockCW {
        public static final ServiceSign GetPartCWList = new ServiceSign("TAppStockCW.GetPartCWList");
    }

    public static class TAppTranAB {
        public static final ServiceSign append = new ServiceSign("TAppTranAB.append");
        public static final ServiceSign download = new ServiceSign("TAppTranAB.download");
        public static final ServiceSign modify = new ServiceSign("TAppTranAB.modify");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAB.update_status");
    }

    public static class TAppTranAD {
        public static final ServiceSign appendTranAD = new ServiceSign("TAppTranAD.appendTranAD");
        public static final ServiceSign deleteBody = new ServiceSign("TAppTranAD.deleteBody");
        public static final ServiceSign update_status = new ServiceSign("TAppTranAD.update_status");
    }

    public static class TAppTranAE {
        public static final ServiceSign append = new ServiceSign("TAppTranAE.append");
        public static final ServiceSign updateStatus1 = new ServiceSign("TAppTranAE.updateStatus1");
    }

    public static class TAppTranAH {
        public static final ServiceSign modify = new ServiceSign("TAppTranAH.modify");
    }
}
