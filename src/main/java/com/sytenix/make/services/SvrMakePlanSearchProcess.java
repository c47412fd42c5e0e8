/*
 * Lists the remaining production work for each process of confirmed, unfinished order lines. A
 * BuildQuery first gathers the optional filters from HeadInEntity and then reads order head and
 * body rows joined with part stock and part info. For each fetched line, the part's BOM process
 * codes are expanded and matched against the WorkPlan quantities already planned for that line.
 * One output row is emitted per enabled process that still has work left. The caches of order
 * heads, processes and departments are loaded once before the loop and shared by every line.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Strict;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.CustomEntity;
import cn.cerc.mis.ado.EmptyEntity;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomEntityService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.plugins.PluginFactory;

import jakarta.persistence.Column;

import java.util.List;

import org.springframework.context.annotation.Description;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.make.utils.ExtendBomImpl;
import site.diteng.common.ord.entity.OrdHeadEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;

@Component
@Description("\u6839\u636e\u8ba2\u5355\u7f16\u53f7\u67e5\u5236\u7a0b")
public class SvrMakePlanSearchProcess extends CustomEntityService<SvrMakePlanSearchProcess.HeadInEntity, EmptyEntity, EmptyEntity, EmptyEntity> {

    @Strict(false)
    public static class HeadInEntity extends CustomEntity {
        /**
         * When StartDate_ is empty, the date range is skipped and EndDate_ is never read.
         */
        @Column(name = "\u8d77\u59cb\u65e5\u671f", nullable = false)
        FastDate StartDate_;
        @Column(name = "\u622a\u6b62\u65e5\u671f", nullable = false)
        FastDate EndDate_;

        @Column(name = "\u751f\u4ea7\u5355\u53f7", nullable = true)
        String OrdNo_;

        @Column(name = "\u8ba2\u8d27\u5ba2\u6237", nullable = true)
        String CusCode_;

        /**
         * A value containing commas becomes a regexp alternation; a single value goes through
         * byLink.
         */
        @Column(name = "\u7ba1\u7406\u7f16\u53f7", nullable = true)
        String ManageNo_;

        @Column(name = "\u67e5\u8be2\u6761\u4ef6", nullable = true)
        String SearchText_;

        @Column(name = "\u5546\u54c1\u540d\u79f0", nullable = true)
        String Desc_;

        @Column(name = "\u5546\u54c1\u89c4\u683c", nullable = true)
        String Spec_;

        @Column(name = "\u5236\u5355\u4eba\u5458", nullable = true)
        String AppUser_;

        /**
         * Null leaves the builder's own row limit in place.
         */
        @Column(name = "\u8f7d\u5165\u7b14\u6570", nullable = true)
        Integer MaxRecord_;

        @Column(name = "\u90e8\u95e8\u4ee3\u7801", nullable = true)
        String DeptCode_;

        @Column(name = "\u5546\u54c1\u5927\u7c7b", nullable = true)
        String Class1_;
        @Column(name = "\u5546\u54c1\u4e2d\u7c7b", nullable = true)
        String Class2_;
        @Column(name = "\u5546\u54c1\u7cfb\u5217", nullable = true)
        String Class3_;

        @Column(name = "\u6750\u8d28", nullable = true)
        String PartType_;

        /**
         * Applied after BOM expansion, per process code, not as a SQL condition.
         */
        @Column(name = "\u5236\u7a0b", nullable = true)
        String ProcCode_;

    }

    // 转义SQL字符串中的反斜杠与单引号
    private static String escapeSql(String text) {
        // Used for text placed inside single-quoted literals in byParam, e.g. a'b\c becomes
        // a''b\\c.
        return text.replace("\\", "\\\\").replace("'", "''");
    }

    @Override
    protected DataSet process(IHandle handle, HeadInEntity headIn, List<EmptyEntity> bodyIn)
            throws DataException {
        BuildQuery builder = new BuildQuery(handle);

        // Every search is scoped to the caller's corporation.
        builder.byField("h.CorpNo_", handle.getCorpNo());
        if (!headIn.StartDate_.isEmpty())
            builder.byBetween("h.TBDate_", headIn.StartDate_.toDayStart(), headIn.EndDate_.toDayEnd());

        // Only finalized heads whose lines are marked for production and not yet finished qualify.
        builder.byField("h.Final_", 1);
        builder.byField("b.ToMK_", 1);
        // This extra condition applies only when that customer plugin is enabled for the handle.
        if (PluginFactory.enabled(handle, CustomerList.Customer_JiangShan.class)) {
            builder.byParam("h.ToDA_<>0");
        }
        builder.byField("b.MKFinish_", 0);

        if (!Utils.isEmpty(headIn.OrdNo_))
            builder.byField("h.TBNo_", headIn.OrdNo_);
        if (!Utils.isEmpty(headIn.CusCode_))
            builder.byField("h.CusCode_", headIn.CusCode_);
        if (!Utils.isEmpty(headIn.ManageNo_)) {
            // For "A01,B02" the loop builds "A01|B02|", and the substring drops the trailing bar
            // to give regexp 'A01|B02'. With "A01," split discards the trailing empty piece, so
            // the result is just "A01".
            if (headIn.ManageNo_.contains(",")) {
                StringBuilder regexBuilder = new StringBuilder();
                for (String no : headIn.ManageNo_.split(",")) {
                    regexBuilder.append(no).append("|");
                }
                builder.byParam(String.format("h.ManageNo_ regexp '%s'",
                        escapeSql(regexBuilder.toString().substring(0, regexBuilder.toString().length() - 1))));
            } else
                builder.byLink(new String[]{"h.ManageNo_"}, headIn.ManageNo_);
        }
        if (!Utils.isEmpty(headIn.SearchText_))
            builder.byLink(new String[]{"b.Desc_", "b.Spec_", "b.PartCode_"}, headIn.SearchText_);
        if (!Utils.isEmpty(headIn.Desc_))
            builder.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSql(headIn.Desc_)));
        if (!Utils.isEmpty(headIn.Spec_))
            builder.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSql(headIn.Spec_)));
        if (!Utils.isEmpty(headIn.AppUser_))
            builder.byField("h.AppUser_", headIn.AppUser_);
        if (headIn.MaxRecord_ != null)
            builder.setMaximum(headIn.MaxRecord_);
        if (!Utils.isEmpty(headIn.DeptCode_))
            builder.byField("h.DeptCode_", headIn.DeptCode_);
        // The pi alias is the PartInfo join added below, so class and material filters apply to
        // the part master.
        if (!Utils.isEmpty(headIn.Class1_))
            builder.byField("pi.Class1_", headIn.Class1_);
        if (!Utils.isEmpty(headIn.Class2_))
            builder.byField("pi.Class2_", headIn.Class2_);
        if (!Utils.isEmpty(headIn.Class3_))
            builder.byField("pi.Class3_", headIn.Class3_);
        if (!Utils.isEmpty(headIn.PartType_))
            builder.byLink(new String[]{"pi.PartType_"}, headIn.PartType_);

        // OrdNo_ and OrdIt_ are aliases that the loop and the copied field list depend on.
        builder.add("select b.TBNo_ as OrdNo_,b.It_ as OrdIt_,b.ToMK_,b.Desc_,b.Spec_,b.Unit_,b.Final_,");
        builder.add("b.PartCode_,h.ManageNo_,h.DeptCode_,ps.Stock_,pi.PartType_,b.BackNum_,h.OutDate_,");
        builder.add("b.MakeNum_");
        builder.add("from %s h", "OrdH");
        builder.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // Inner joins drop order lines whose part has no PartStock or PartInfo row.
        builder.add("inner join %s ps on b.CorpNo_=ps.CorpNo_ and b.PartCode_=ps.Code_", "PartStock");
        builder.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Rows are ordered by manage number only for this one corporation number; other
        // corporations get the builder's default order.
        if ("214021".equals(handle.getCorpNo()))
            builder.setOrderText("order by h.ManageNo_");

        // 打开主数据表 订单列表
        MysqlQuery query = builder.openReadonly();
        // Batch caches are created once here and then looked up by key for each fetched line,
        // instead of querying per line.
        BatchCache<OrdHeadEntity> ordhList = EntityQuery.findBatch(handle, OrdHeadEntity.class);
        BatchCache<BomProcessEntity> processList = EntityQuery.findBatch(handle, BomProcessEntity.class);
        BatchCache<DeptEntity> deptList = EntityQuery.findBatch(handle, DeptEntity.class);

        DataSet dataOut = new DataSet();
        // Columns copied unchanged from the order line into each output row.
        String[] fields = {"OrdNo_", "OrdIt_", "MakeNum_", "Desc_", "Spec_", "PartCode_", "OutDate_"};

        while (query.fetch()) {
            // 客户信息
            String ordNo = query.getString("OrdNo_");
            // A line whose head is missing from the cache aborts the whole search with an
            // exception.
            OrdHeadEntity ordHeadEntity = ordhList.get(ordNo).orElseThrow(() -> new DataQueryException(
                    Lang.as("\u627e\u4e0d\u5230\u5355\u636e\u7f16\u53f7\uff1a%s"), ordNo));

            // A fresh BOM helper is fetched per line; it is initialised with the part code and
            // loaded with the head's customer code before its process codes are read.
            ExtendBomImpl extendBom = SpringBean.get(ExtendBomImpl.class);
            extendBom.init(handle, query.getString("PartCode_"));
            extendBom.loadBomL2(ordHeadEntity.getCusCode_());
            List<String> bomProcCodes = extendBom.getProcCodes();

            // 查询已计划日计划信息
            MysqlQuery planQuery = new MysqlQuery(handle);
            // Planned and returned totals per process for this one order line, so each process
            // code appears at most once.
            planQuery.add("select ProcCode_,sum(Num_) as PlanNum_,sum(BackNum_) as BackNum_ from %s", "WorkPlan");
            planQuery.addWhere()
                    .eq("CorpNo_", handle.getCorpNo())
                    .eq("OrdNo_", ordNo)
                    .eq("OrdIt_", query.getInt("OrdIt_"))
                    .build();
            planQuery.add("group by ProcCode_");
            planQuery.openReadonly();

            // 遍历BOM中的制程
            for (String item : bomProcCodes) {
                // Entries have the form code`dept; the part before the first backtick is the
                // process code.
                String procCode = item.split("`")[0];
                // The process must match the optional filter, exist in the process cache and not
                // be disabled.
                if ((Utils.isEmpty(headIn.ProcCode_) || headIn.ProcCode_.equals(procCode)) &&
                        !processList.get(procCode).isEmpty() && !((BomProcessEntity) processList.get(procCode).get()).getDisable_()) {
                    // The row is appended before the work amount is known, and it is deleted below
                    // when nothing remains.
                    dataOut.append();
                    dataOut.copyRecord(query.current(), fields);

                    // When no plan exists for the process, both planned and returned amounts count
                    // as zero.
                    boolean planFound = planQuery.locate("ProcCode_", procCode);
                    double planNum = planFound ? planQuery.getDouble("PlanNum_") : 0;
                    double backNum = planFound ? planQuery.getDouble("BackNum_") : 0;
                    dataOut.setValue("PlanNum_", planNum);
                    // 工作数 = 生产量 - 计划量 + 回退数
                    double workNum = query.getDouble("MakeNum_") - planNum + backNum;
                    if (workNum > 0) {
                        dataOut.setValue("WorkNum_", workNum);

                        dataOut.setValue("ProcCode_", procCode);

                        dataOut.setValue("ProcName_", processList.getOrDefault(BomProcessEntity::getName_, procCode));

                        dataOut.setValue("TBDate_", new FastDate());

                        dataOut.setValue("BackNum_", backNum);

                        // The department is the second backtick part when present, otherwise
                        // empty.
                        String deptCode = item.split("`").length > 1 ? item.split("`")[1] : "";

                        dataOut.setValue("DeptCode_", deptCode);

                        dataOut.setValue("DeptName_", deptList.getOrDefault(DeptEntity::getName_, deptCode));
                    } else
                        dataOut.delete();
                }
            }
        }

        // Rows exist only for processes with positive work; an empty set is still returned as
        // success.
        return dataOut.setOk();
    }
}
