package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.crm.entity.CusInfoEntity;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.pdm.utils.PartInfoImage;
import site.diteng.common.stock.bo.GetStockTotal;
import site.diteng.common.stock.services.TAppPartStock;

/**
 * Prototype scope gives each request its own instance, so dataIn and dataOut are not shared
 * between calls.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    /**
     * Appends one copy of query's current row per BOML2 entry, each with that entry's ProcCode_
     * and ProcUP_. When headIn names a ProcCode_, only matching entries are appended, so nothing
     * may be added.
     */
    private void searchMK(DataSet query, DataSet dataOut, DataRow headIn, List<DataRow> boml2) {
        for (DataRow itemBOML2 : boml2) {
            String boml2ProcCode = itemBOML2.getString("ProcCode_");
            if (headIn.hasValue("ProcCode_")) {

                if (!headIn.getString("ProcCode_").equals(boml2ProcCode)) {
                    continue;
                }
            }
            dataOut.append();
            // Copies whatever row query is positioned on, so the caller must position it first.
            dataOut.copyRecord(query.current());
            dataOut.setValue("ProcCode_", boml2ProcCode);
            dataOut.setValue("ProcUP_", itemBOML2.getDouble("ProcUP_"));
        }
    }

    /**
     * Unlike the service methods, this works from the given handle and head and returns its own
     * result set rather than writing to dataOut.
     */
    @Deprecated
    public DataSet SearchODToOP2(IHandle handle, DataRow headIn)
            throws DataValidateException, WorkingException {
        String deptCode = "";

        String procCode = headIn.getString("ProcCode_");

        BuildQuery f = new BuildQuery(handle);
        f.byField("h.CorpNo_", handle.getCorpNo());

        // 限制查询一年
        if (headIn.hasValue("TBDate_From")) {
            FastDate dateFrom = headIn.getFastDate("TBDate_From");
            FastDate dateTo = headIn.getFastDate("TBDate_To");
            // The query is stopped when TBDate_To is more than 365 days after TBDate_From; a span
            // of exactly 365 days is allowed.
            DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"),
                    dateTo.subtract(Datetime.DateType.Day, dateFrom) > 365);
            f.byBetween("h.TBDate_", dateFrom, dateTo);
        }

        f.byField("h.Final_", 1);
        f.byField("b.ToMK_", 1);
        if (headIn.hasValue("ShowAll")) {
            f.byParam("b.MakeNum_>0");
        }

        if (headIn.hasValue("CusCode_"))
            f.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("It_"))
            f.byField("b.It_", headIn.getString("It_"));
        if (headIn.hasValue("ManageNo_"))
            f.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        // 未报工状态
        if (headIn.hasValue("MKFinish_"))
            f.byField("b.MKFinish_", 0);
        if (headIn.hasValue("PartCode_")) {
            String SQLCmd = TAppPartStock.AddSearch("pi",
                    Utils.replace(headIn.getString("PartCode_"), "*", ""));
            f.byParam(Utils.copy(SQLCmd, 1, SQLCmd.length()));
        }
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A SearchText_ that parses to a list is matched exactly against part codes. Otherwise
            // the raw text is matched loosely across the listed fields.
            if (items.size() > 0) {
                f.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_",
                        "h.ManageNo_", "pi.Brand_", "pi.Class1_", "pi.Class2_", "pi.Class3_", "pi.PYCode_"},
                        headIn.getString("SearchText_"));
            }
        }

        if (headIn.hasValue("OutDate_From"))
            f.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"),
                    headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("DeptCode_")) {
            // Codes starting with "S" skip the length check; any other code must have at least 8
            // characters, because the fallback price lookup below takes its first 8.
            if (!headIn.getString("DeptCode_").startsWith("S")) {
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"),
                        headIn.getString("DeptCode_").length() < 8);
            }
            // deptCode stays empty when DeptCode_ is absent, and the price lookup below then
            // receives an empty code.
            deptCode = headIn.getString("DeptCode_");
        }

        f.add("select h.TBDate_,h.TBNo_,h.TB_,h.CusCode_,h.DeptCode_,h.WHCode_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,");
        f.add("b.Rate1_,b.Num_,b.OutDate_,b.Remark_,b.MakeNum_");
        f.add("from %s h", "OrdH"); // 单头
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB"); // 单身
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,h.TBDate_");
        MysqlQuery cdsTmp = f.openReadonly();
        BatchCache<CusInfoEntity> cl = EntityQuery.findBatch(handle, CusInfoEntity.class);
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(handle, DeptEntity.class);

        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            String cusName = cl.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_"));
            cdsTmp.setValue("CusName", cusName);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTmp.setValue("DeptName", deptName);

            String partCode = cdsTmp.getString("PartCode_");
            double makeNum = cdsTmp.getDouble("MakeNum_");
            // For MK type orders, Num_ is replaced by the make quantity.
            if (TBType.MK.name().equals(cdsTmp.getString("TB_"))) {
                cdsTmp.setValue("Num_", makeNum);
            }
            double oriUP = withNum.getProcDeputeUP1(handle, deptCode, procCode, partCode, makeNum, 0.0);
            // When no price is found, the first 8 characters of the department code are tried,
            // e.g. "1234567801" becomes "12345678". "S" codes and an empty code are excluded,
            // since only other codes were length-checked.
            if (oriUP == 0 && !deptCode.startsWith("S") && !"".equals(deptCode)) {
                // 取上级部门（前8位）的单价
                oriUP = withNum.getProcDeputeUP1(handle, deptCode.substring(0, 8), procCode, partCode, makeNum, 0.0);
            }
            cdsTmp.setValue("OriUP_", oriUP);

            String ordNo = cdsTmp.getString("TBNo_");
            int ordIt = cdsTmp.getInt("It_");
            // The finished quantity is looked up per order line for the requested process code.
            cdsTmp.setValue("FinishNum", finishNum.getOPFinishNum(handle, ordNo, ordIt, procCode));
        }
        return cdsTmp.setState(1).disableStorage();
    }

    public boolean getProcUP() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        double oriUP = 0.0;
        // Without ProcCode_ the reply still holds one row, with OriUP_ 0.
        if (headIn.hasValue("ProcCode_")) {
            String deptCode = headIn.getString("DeptCode_");
            String procCode = headIn.getString("ProcCode_");
            String partCode = headIn.getString("PartCode_");
            // Num_ must be numeric text before getDouble reads it, so stray spaces or symbols are
            // reported rather than turned into a wrong quantity.
            DataValidateException.stopRun(Lang.as("【数量】传值有误，请检查是否包含了空格或其它符号"),
                    Utils.isNotNumeric(headIn.getString("Num_")));
            double num = headIn.getDouble("Num_");
            // An empty DeptCode_ does not start with "S", so it is rejected here as shorter than
            // 8, which keeps the substring below in range.
            if (!deptCode.startsWith("S"))
                DataValidateException.stopRun(Lang.as("部门代码不允许小于8位"),
                        headIn.getString("DeptCode_").length() < 8);
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, oriUP);
            if (oriUP == 0 && !deptCode.startsWith("S")) {
                oriUP = withNum.getProcDeputeUP1(this, deptCode.substring(0, 8), procCode, partCode, num, oriUP);
            }
        }
        // Exactly one row is always returned.
        DataSet ret = this.dataOut().append();
        ret.setValue("OriUP_", oriUP);
        return true;
    }

    public boolean SearchOrdCost() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("oc.CorpNo_", this.getCorpNo());
        f.byField("oh.Final_", true);
        if (headIn.hasValue("CusCode_"))
            f.byField("oh.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("oh.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("oc.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("PartCode_"))
            f.byLink(new String[]{"oc.PartCode_", "pi.Desc_", "pi.Spec_"}, headIn.getString("PartCode_"));
        if (headIn.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", headIn.getString("ManageNo_"));
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("oh.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select oc.CorpNo_,oc.OrdNo_,oc.OrdIt_,oc.PartCode_,oc.MatAmount_,");
        f.add("oc.LabAmount_,oc.MakeAmount_,oc.CostUP_,oc.CostAmount_,oc.SaleUP_,");
        f.add("oc.SaleAmount_,oc.ProfitRate_,oc.ProfitAmount_,oc.Remark_,oc.Num_,");
        f.add("oc.StdAmount_,pi.Desc_,pi.Spec_,oh.CusCode_,oh.DeptCode_,oh.TBDate_,oh.ManageNo_");
        f.add("from %s oc", "OrdCost");
        f.add("inner join %s pi on oc.CorpNo_=pi.CorpNo_ and oc.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s oh on oc.CorpNo_=oh.CorpNo_ and oc.OrdNo_=oh.TBNo_", "OrdH");
        MysqlQuery cdsTmp = f.open();
        // The rows are copied into dataOut, so the names and images below are set on the reply,
        // not on the query.
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        // 查询部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 查询客户名称
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        // 查询图片
        boolean showPartImage = CorpConfig.showPartImage(this);
        // partImage stays null unless images are enabled; it is read only under the same flag.
        PartInfoImage partImage = null;
        if (showPartImage) {
            // Distinct part codes are passed so each image is looked up once, however many lines
            // share a part.
            List<String> partCodes = dataOut.records().stream()
                    .map(item -> item.getString("PartCode_"))
                    .distinct().toList();
            partImage = new PartInfoImage(this, partCodes);
        }

        dataOut.first();
        //如果不需要补充部门名称和客户名称。可将以下代码注释
        while (dataOut.fetch()) {
            // 设置部门名称
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            // 设置客户名称
            dataOut.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, dataOut.getString("CusCode_")));

            // 设置图片
            if (showPartImage) {
                dataOut.setValue("ImgUrl_",
                        partImage.getPartImage(dataOut.getString("PartCode_")));
            }
        }
        return true;
    }

    public boolean DownloadOrdCost() {
        DataRow headIn = this.dataIn().head();
        String ordNo = headIn.getString("OrdNo_");
        int ordIt = headIn.getInt("OrdIt_");
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("OrdNo_", ordNo);
        f.byField("OrdIt_", ordIt);
        f.add("select * from %s", "OrdCost");
        // Only one row is read. OrdNo_ and OrdIt_ are expected to pick a single cost line.
        f.setMaximum(1);
        MysqlQuery cdsTmp = f.open();
        // A missing cost line ends the call with a failure message instead of an empty head.
        if (cdsTmp.eof()) {
            return fail(String.format(Lang.as("单号为 %s 单序为 %d 的单不存在！"), ordNo, ordIt));
        }

        DataRow head = this.dataOut().head();
        head.copyValues(cdsTmp.current());
        return true;
    }

    public boolean SearchProPeocessOld() throws DataValidateException {
        DataRow headIn = this.dataIn().head();
        BuildQuery f1 = new BuildQuery(this);

        f1.byField("b.CorpNo_", this.getCorpNo());
        // 管理号查询条件
        if (headIn.hasValue("ManageNo_")) {
            // The MK type and Final_ filters apply only when ManageNo_ is given; other searches
            // are not limited by TB_ or Final_.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");
        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 is an exact match. -2 or lower means every status above -1.
            if (headIn.getInt("Status_") > -2) {
                f1.byField("h.Status_", headIn.getInt("Status_"));
            } else {
                f1.byParam("h.Status_>-1");
            }
        }
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        if (headIn.hasValue("MKFinish_"))
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));

        if (headIn.hasValue("Class1_"))
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        if (headIn.hasValue("Class2_"))
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        if (headIn.hasValue("Class3_"))
            f1.byField("pi.Class3_", headIn.getString("Class3_"));

        // Output Num_ holds MakeNum_, and the order quantity moves to Num, so readers of Num_ get
        // the make quantity.
        f1.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_ as Num,b.MakeNum_ as Num_,h.TBDate_,h.ManageNo_,");
        f1.add("h.CusCode_,h.Remark_ as RemarkH_,b.Remark_,b.MKFinish_,h.MakeDate_,pi.OutUP_,h.DeptCode_,b.OutNum_,");
        // NotFNum is MakeNum_ minus InNum_, e.g. 100 to make with 30 received gives 70.
        // OutUPAmount below is then OutUP_ times 70.
        f1.add("(b.MakeNum_-b.InNum_) as NotFNum,b.PlanNum_,b.InNum_ as ADNum_,b.CusPurNo_,b.CusPurIt_,h.OutDate_,");
        f1.add("b.Finish_");
        f1.add("from %s b", "OrdB"); // 单身
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH"); // 单头
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f1.open();
        //查询部门与客户
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<CusInfoEntity> cusList = EntityQuery.findBatch(this, CusInfoEntity.class);
        MysqlQuery cdsTmp = f1.dataSet();
        while (cdsTmp.fetch()) {
            DataSet dataOut = this.dataOut();
            DataRow item = dataOut.append().current();
            item.copyValues(cdsTmp.current());
            item.setValue("CusName_", cusList.getOrDefault(CusInfoEntity::getShortName_, cdsTmp.getString("CusCode_")));
            item.setValue("Stock_", GetStockTotal.getStockNum(this, getCorpNo(), cdsTmp.getString("PartCode_")));
            item.setValue("OutUPAmount", cdsTmp.getDouble("OutUP_") * cdsTmp.getDouble("NotFNum"));

            // Dates, department and scrap quantity are filled only for rows that carry an order
            // number.
            if (!"".equals(cdsTmp.getString("TBNo_"))) {
                item.setValue("BADate_", getBADate(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
                item.setValue("DeptCode_", getDept(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_"), cdsTmp.getString("DeptCode_")));
                // This reads DeptCode_ from the row just appended, so the name follows the value
                // getDept returned rather than the order head's department.
                String deptName = deptList.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
                item.setValue("DeptName_", deptName);
                item.setValue("SrcapNum_", getTSrcapNum(cdsTmp.getString("TBNo_"), cdsTmp.getInt("It_")));
            }
        }
        return true;
    }
}
