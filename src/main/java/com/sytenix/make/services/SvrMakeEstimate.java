/*
 * Estimates material shortfalls for production orders. search lists final order lines sent to
 * production together with their summed work-plan quantities. detail expands one order line's bill
 * of materials into per-component need, issued and owed amounts. updateRemark writes remarks back
 * to order lines. detail reads the line's make and work quantities and then calls expandBOMDetail,
 * which appends rows to dataOut and recurses into component BOMs while building dotted item
 * numbers; each row weighs recent open demand from production lists against stock, and getTakeNum
 * supplies issued quantities for top-level rows.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;

import java.util.stream.Collectors;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.crm.entity.CusInfoEntity;

@Description(value = "生产预估欠料")
@Component
@Scope("prototype")
public class SvrMakeEstimate extends CustomService {

    /**
     * Builds one joined query over order heads, order lines, work plans and part info. Every
     * filter is optional except company, Final_ = 1 and ToMK_ = 1. Customer short names are
     * attached afterwards.
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();

        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("h.CorpNo_", this.getCorpNo());
        // Only DateFrom is checked here; DateTo is read as given and used as the upper bound of
        // the range.
        if (headIn.hasValue("DateFrom")) {
            buildQuery.byBetween("h.TBDate_", headIn.getFastDate("DateFrom"), headIn.getFastDate("DateTo"));
        }
        if (headIn.hasValue("TBNo_")) {
            buildQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }
        if (headIn.hasValue("CusCode_")) {
            buildQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        }
        if (headIn.hasValue("ManageNo_")) {
            // ManageNo_ and SearchText_ go through byLink over the listed columns instead of
            // byField equality like the other filters.
            buildQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo_"));
        }
        if (headIn.hasValue("SearchText_")) {
            buildQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_"}, headIn.getString("SearchText_"));
        }
        if (headIn.hasValue("MKFinish_")) {
            buildQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }
        if (headIn.hasValue("ToBA_")) {
            buildQuery.byField("s.ToBA_", headIn.getInt("ToBA_"));
        }
        if (headIn.hasValue("Class1_")) {
            buildQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            buildQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            buildQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }

        if (headIn.hasValue("MaxRecord_")) {
            buildQuery.setMaximum(headIn.getInt("MaxRecord_"));
        }

        buildQuery.byField("h.Final_", 1);
        buildQuery.byField("b.ToMK_", 1);

        buildQuery.add("select h.TBDate_,h.ManageNo_,h.CusCode_,b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,");
        buildQuery.add("b.Remark_,s.WorkNum_,s.ToBA_");
        buildQuery.add("from %s h", "OrdH");

        buildQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // The WorkPlan subquery sums Num_ per order number and item within the company, so each
        // order line joins to at most one plan row. The left join keeps lines that have no plan.
        buildQuery.add("left join (select CorpNo_,OrdNo_,OrdIt_,sum(Num_) as WorkNum_,ToBA_ from %s", "WorkPlan");
        buildQuery.add("where CorpNo_='%s' group by OrdNo_,OrdIt_)s", this.getCorpNo());

        buildQuery.add("on s.CorpNo_=b.CorpNo_ and s.OrdNo_=b.TBNo_ and s.OrdIt_=b.It_");
        // The inner join on PartInfo drops order lines whose part code has no part record, and it
        // supplies the columns for the Class1_ to Class3_ filters.
        buildQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        buildQuery.setOrderText("order by h.TBDate_,b.TBNo_,b.It_");
        buildQuery.openReadonly();

        dataOut().appendDataSet(buildQuery.dataSet());

        // Customer records are loaded in one batch, and each output row's CusName_ is filled from
        // the short name found for its CusCode_, so there is no query per row.
        var cusCache = EntityQuery.findBatch(this, CusInfoEntity.class);
        while (dataOut().fetch()) {
            dataOut().setValue("CusName_", cusCache.getOrDefault(CusInfoEntity::getShortName_,
                    dataOut().getString("CusCode_")));
        }
        return true;
    }

    /**
     * Requires TBNo_ and It_. Reads that order line's part, make quantity and total planned work
     * quantity, stores description and spec joined by a comma as DescSpec in the head, then
     * expands the BOM into dataOut.
     */
    public boolean detail() throws DataValidateException, WorkingException {
        DataRow headIn = this.dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("单号不允许为空"), Utils.isEmpty(tbNo));

        String it = headIn.getString("It_");
        DataValidateException.stopRun(Lang.as("单序不允许为空"), Utils.isEmpty(it));

        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(Num_) as WorkNum_ from %s", "WorkPlan");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("OrdNo_", tbNo).eq("OrdIt_", it).build();
        ds.open();
        double workNum = ds.getDouble("WorkNum_");
        ds.clear();

        ds.add("select Desc_,Spec_,PartCode_,MakeNum_ from %s", "OrdB");
        ds.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
        ds.open();

        // An order line that is missing from OrdB stops with a WorkingException naming the order
        // number and item.
        if (ds.eof()) {
            throw new WorkingException(String.format(Lang.as("订单号 %s 序 %s 不存在"), tbNo, it));
        }

        String partCode = ds.getString("PartCode_");
        double makeNum = ds.getDouble("MakeNum_");
        dataOut().head().setValue("DescSpec", ds.getString("Desc_") + "," + ds.getString("Spec_"));

        // The local flag is the inverse of the head's isPhone value. When the head value is false,
        // expansion stops after the first BOM level and only marks components that have their own
        // BOM.
        boolean isPhone = !headIn.getBoolean("isPhone");

        // Passing both PartCode_ and Num_ replaces the part and both quantities. Num_ carries the
        // make and work quantities separated by a comma, so "100,40" gives makeNum 100 and workNum
        // 40.
        if (headIn.hasValue("PartCode_") && headIn.hasValue("Num_")) {
            partCode = headIn.getString("PartCode_");
            String[] num = headIn.getString("Num_").split(",");
            makeNum = Double.valueOf(num[0]);
            workNum = Double.valueOf(num[1]);
        }

        expandBOMDetail(partCode, makeNum, workNum, tbNo, it, "", isPhone);
        return true;
    }

    /**
     * For each incoming row, finds the order line by TBNo_ and It_ within the company and
     * overwrites its Remark_. Rows with no matching line are skipped without error, and empty
     * input stops with a validation error.
     */
    public boolean updateRemark() throws DataValidateException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("更新数据不允许为空"), dataIn.eof());

        while (dataIn.fetch()) {
            MysqlQuery cdsTmp = new MysqlQuery(this);
            String tbNo = dataIn.getString("TBNo_");
            String it = dataIn.getString("It_");
            String remark = dataIn.getString("Remark_");

            cdsTmp.add("select * from %s", "OrdB");
            cdsTmp.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
            cdsTmp.open();

            if (!cdsTmp.eof()) {
                cdsTmp.edit();
                cdsTmp.setValue("Remark_", remark);
                cdsTmp.post();
            }
        }

        return true;
    }

    /**
     * Appends one dataOut row per component of partCode's final BOM of type blank or MBOM, with
     * need quantities derived from makeNum and workNum. It is called with an empty it for the top
     * level. It recurses with each row's dotted It_, passing the component's need quantities as
     * the new make and work quantities.
     */
    private void expandBOMDetail(String partCode, double makeNum, double workNum, String ordNo, String ordIt, String it,
                                 boolean isPhone) {

        BuildQuery buildQuery = new BuildQuery(this);
        buildQuery.byField("b.CorpNo_", this.getCorpNo());
        buildQuery.byField("b.PartCode_", partCode);
        buildQuery.byField("b.Final_", true);
        // The BomType_ condition is passed as one raw expression that contains an OR of the two
        // allowed types.
        buildQuery.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
        buildQuery.add("select pi.Desc_,pi.Spec_,l1.PartCode_,l1.AssNum_,l1.BaseNum_,l1.LoseRate_,l1.FixedLoss_,pi.BomLevel_,");
        buildQuery.add("ps.Stock_,ps.AvaiStock_ from %s b", "BOMB");

        buildQuery.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
        buildQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and l1.PartCode_=pi.Code_", "PartInfo");
        buildQuery.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and l1.PartCode_=ps.Code_", "PartStock");
        MysqlQuery ds = buildQuery.openReadonly();

        // Collecting the distinct component codes lets the shortage query below fetch all of them
        // in one grouped statement. That query is skipped when the BOM has no components, which
        // leaves makeListQuery empty.
        var partCodes = ds.records().stream().map(item -> item.getString("PartCode_")).collect(Collectors.toSet());

        // 取得缺料量
        MysqlQuery makeListQuery = new MysqlQuery(this);
        if (!Utils.isEmpty(partCodes)) {
            var date = new FastDate();

            makeListQuery.add("select m.PartCode_,sum(m.NeedNum_-m.TakeNum_) as TNum");
            makeListQuery.add("from %s m", "MakeListB");

            makeListQuery.add("inner join %s h on h.CorpNo_=m.CorpNo_ and h.TBNo_=m.OrdNo_", "OrdH");
            // Open demand is NeedNum_ minus TakeNum_ on unfinished production-list lines. Their
            // order must be dated from six months ago through the end of today and have ToMK_,
            // ToWK_ and Status_ all equal to 1.
            makeListQuery.addWhere().eq("m.CorpNo_", this.getCorpNo())
                    .between("h.TBDate_", date.inc(Datetime.DateType.Month, -6).toDayStart(), date.toDayEnd())
                    .in("m.PartCode_", partCodes).eq("m.Finish_", 0).eq("h.ToMK_", 1).eq("h.ToWK_", 1).eq("h.Status_", 1)
                    .build();
            makeListQuery.add("group by m.PartCode_");
            makeListQuery.openReadonly();
        }


        while (ds.fetch()) {
            dataOut().append().current().copyValues(ds.current());
            dataOut().setValue("ParentCode_", partCode);
            dataOut().setValue("isEnd_", true);
            dataOut().setValue("MakeUP_", 0);

            // Top-level rows take their record number as It_, and nested rows prefix it with the
            // parent's It_, so the children of row 3 become 3.1, 3.2 and so on.
            if ("".equals(it)) {
                dataOut().setValue("It_", ds.recNo());
            } else {
                dataOut().setValue("It_", it + "." + ds.recNo());
            }

            // 底数为0时，默认为1
            double baseNum = ds.getDouble("BaseNum_");
            // A zero BaseNum_ is replaced by 1 so the need formulas never divide by zero. The 1 is
            // also written back so the output shows the divisor that was used.
            if (baseNum == 0) {
                baseNum = 1;
                dataOut().setValue("BaseNum_", 1);
            }

            var totalNum = 0d;
            // TNum stays 0 when the component has no open-demand row.
            if (makeListQuery.locate("PartCode_", ds.getString("PartCode_"))) {
                // 取得欠料量
                totalNum = makeListQuery.getDouble("TNum");
                dataOut().setValue("TNum", totalNum);
            }

            // 预估工令需求量
            double needNum = Utils.roundTo((makeNum * ds.getDouble("AssNum_") / baseNum * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_")), -4);
            // 按当前生产单领用需求量
            double wpNeedNum = Utils.roundTo((workNum * ds.getDouble("AssNum_") / baseNum * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_")), -4);
            dataOut().setValue("NeedNum_", needNum);
            dataOut().setValue("WPNeedNum_", wpNeedNum);
            // 预估欠料量
            double oweNum = totalNum + needNum - wpNeedNum - ds.getDouble("Stock_");
            dataOut().setValue("OweNum_", (oweNum < 0) ? 0 : oweNum);

            // Issued quantity is looked up only for top-level components; for instance 150 issued
            // against a need of 213 gives DiffNum_ 63. Nested rows report 0 for both values.
            if ("".equals(it)) {
                // 已领量
                double takeNum = getTakeNum(ds.getString("PartCode_"), ordNo, ordIt);
                dataOut().setValue("TakeNum_", takeNum);
                dataOut().setValue("DiffNum_", needNum - takeNum);
            } else {
                dataOut().setValue("TakeNum_", 0);
                dataOut().setValue("DiffNum_", 0);
            }

            // In this mode the component is not expanded. A second BOM query only checks whether
            // the component has its own final BOM and, if it does, stores the component code in
            // IsPartCode_.
            if (isPhone) {
                BuildQuery cdsTmp = new BuildQuery(this);
                cdsTmp.byField("b.CorpNo_", this.getCorpNo());
                cdsTmp.byField("b.PartCode_", ds.getString("PartCode_"));
                cdsTmp.byField("b.Final_", true);
                cdsTmp.byParam(String.format("l1.BomType_='' or l1.BomType_='%s'", "MBOM"));
                cdsTmp.add("select l1.PartCode_ from %s b", "BOMB");
                cdsTmp.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_ ", "BOML1");
                MysqlQuery dataSet = cdsTmp.openReadonly();
                if (!dataSet.eof()) {
                    dataOut().setValue("IsPartCode_", ds.getString("PartCode_"));
                }
                continue;
            }
            // The recursive call passes false for isPhone, so below this point every component
            // with a final BOM is expanded fully. Because the children are appended before the
            // loop moves on, they appear right after their parent row.
            expandBOMDetail(ds.getString("PartCode_"), needNum, wpNeedNum, ordNo, ordIt, dataOut().getString("It_"), false);
        }
    }

    /**
     * Sums Num_ over final TranC2B rows for this part and order line whose TBNo_ matches BA under
     * the right-side LIKE option, which gives the quantity already issued against that order line.
     */
    private double getTakeNum(String partCode, String ordNo, String ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(Num_) as Num_ from %s", "TranC2B");
        ds.addWhere()
                .eq("CorpNo_", this.getCorpNo())
                .like("TBNo_", "BA", SqlWhere.LinkOptionEnum.Right)
                .eq("PartCode_", partCode)
                .eq("OrdNo_", ordNo)
                .eq("OrdIt_", ordIt)
                .eq("Final_", 1)
                .build();
        ds.openReadonly();
        return ds.getDouble("Num_");
    }
}
