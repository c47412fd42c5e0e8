package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.utils.TStringList;
import site.diteng.common.api.u9.Plugin_SearchU9;
import site.diteng.common.ord.entity.OrdBodyEntity;
import site.diteng.common.ord.other.CustomCredential;
import site.diteng.common.stock.bo.MrpNumStockData;
import site.diteng.common.stock.bo.StockTotalBook;
import site.diteng.common.stock.bo.SyncERP;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    
    private double getInNum(String wkNo) {
        if (Utils.isEmpty(wkNo)) return 0;
        if (!wkNo.startsWith("WK")) return 0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(OutNum_) as InNum from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and ProcCode_='210013' " +
                "and (Remark_='%s' or WPNo_='%s') and Final_=1", getCorpNo(), wkNo, wkNo);
        ds.openReadonly();
        return ds.getDouble("InNum");
    }

    private double getWorkPlanNum(String wkNo) {
        if (Utils.isEmpty(wkNo)) return 0;
        if (!wkNo.startsWith("WK")) return 0;
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Num_-BackNum_ as WPNum_ from %s", "WorkPlan");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", getCorpNo(), wkNo);
        ds.open();
        return ds.eof() ? 0 : ds.getDouble("WPNum_");
    }

    public boolean RepairLabUP() {
        var head = this.dataIn().head();
        var deptCode = head.getString("DeptCode_");

        var obj = Application.getBean(ProcDeputeWithNum.class);
        obj.flush(this);
        this.dataIn().first();
        while (!dataIn().eof()) {
            this.dataOut().append();
            dataOut().setValue("It_", dataIn().getString("It_"));
            var oriUP = obj.getProcDeputeUP1(this, deptCode, dataIn().getString("ProcCode_"),
                    dataIn().getString("PartCode_"), 0, 0);
            this.dataOut().setValue("OriUP_", oriUP);
            this.dataIn().next();
        }
        return true;
    }

    public boolean SearchOPProcess() {
        var head = this.dataIn().head();
        var f = new BuildQuery(this);

        f.byField("ph.CorpNo_", this.getCorpNo());
        if (head.hasValue("TBDate_From")) {
            f.byBetween("ph.TBDate_", head.getFastDate("TBDate_From"), head.getFastDate("TBDate_To"));
        }
        f.byParam("ph.Final_=1");
        if (head.hasValue("ManageNo_"))
            f.byField("oh.ManageNo_", head.getString("ManageNo_"));
        if (head.hasValue("OrdNo_")) {
            f.byField("pb.OrdNo_", head.getString("OrdNo_"));
        }
        if (head.hasValue("TBNo_"))
            f.byField("ph.TBNo_", head.getString("TBNo_"));

        if (head.hasValue("SearchText_"))
            f.byLink(new String[]{"pi.Code_", "pi.Desc_", "pi.Spec_"}, head.getString("SearchText_"));

        if (head.hasValue("DeptCode_")) {
            // 转义引号与反斜杠，避免拼接到SQL中被注入
            String deptCodeParam = head.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            f.byParam(String.format("(ph.DeptCode_='%s' or ph.TakeDept_='%s')", deptCodeParam, deptCodeParam));
        }

        f.add("select pb.OrdNo_,pb.OrdIt_,ph.DeptCode_,ph.TakeDept_,ph.WorkType_,oh.ManageNo_,pi.Desc_,pi.Spec_,pi.Unit_,");
        f.add("pb.Num1_,pb.Num_,pb.OutNum_,pb.SrcapNum_,pb.PartCode_,ob.MakeNum_,ob.Remark_,pb.DefectiveNum_,ob.MKFinish_,");
        f.add("pi.EnSpec_,pi.EnDesc_");
        f.add("from %s ph", "ProDayH");
        f.add("inner join %s pb on ph.CorpNo_=pb.CorpNo_ and ph.TBNo_=pb.TBNo_", "ProDayB");
        f.add("inner join %s oh on pb.CorpNo_=oh.CorpNo_ and pb.OrdNo_=oh.TBNo_", "OrdH");
        f.add("inner join %s ob on pb.CorpNo_=ob.CorpNo_ and pb.OrdNo_=ob.TBNo_ and pb.OrdIt_=ob.It_", "OrdB");
        f.add("inner join %s pi on pb.CorpNo_=pi.CorpNo_ and pb.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by pb.ordNo_,pb.OrdIt_,ph.WorkType_,ph.DeptCode_");
        var cdsTmp = f.open();

        var dataOut = this.dataOut();
        var findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);

        cdsTmp.first();
        while (cdsTmp.fetch()) {
            if (dataOut.locate("OrdNo_;OrdIt_;DeptCode_", new Object[]{cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("DeptCode_")})) {
                // 针对原始数据累加
                dataOut.setValue("OutNum_", dataOut.getDouble("OutNum_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", dataOut.getDouble("SrcapNum_") + cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", dataOut.getDouble("DefectiveNum_") + cdsTmp.getDouble("DefectiveNum_"));
            } else {
                dataOut.append().current().copyValues(cdsTmp.current());
                String deptName = findDeptBatch.getOrDefault(
                        DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", 0.0);
                dataOut.setValue("OutNum_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("SrcapNum_", cdsTmp.getDouble("SrcapNum_"));
                dataOut.setValue("DefectiveNum_", cdsTmp.getDouble("DefectiveNum_"));
            }

            if (dataOut.locate("OrdNo_;OrdIt_;DeptCode_", new Object[]{cdsTmp.getString("OrdNo_"), cdsTmp.getInt("OrdIt_"), cdsTmp.getString("TakeDept_")})) {
                // 针对接收部门累加
                dataOut.setValue("Num_", dataOut.getDouble("Num_") + cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("Num1_", dataOut.getDouble("Num1_") + cdsTmp.getDouble("Num1_"));
            } else {
                dataOut.append().current().copyValues(cdsTmp.current());
                dataOut.setValue("DeptCode_", cdsTmp.getString("TakeDept_"));
                String deptName = findDeptBatch.getOrDefault(
                        DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
                dataOut.setValue("DeptName", deptName);
                dataOut.setValue("Num_", cdsTmp.getDouble("OutNum_"));
                dataOut.setValue("OutNum_", 0.0);
                dataOut.setValue("SrcapNum_",0);
                dataOut.setValue("Num1_", cdsTmp.getDouble("Num1_"));
            }
        }

        dataOut.first();
        while (dataOut.fetch()) {
            var Num_ = dataOut.getDouble("Num_");
            var OutNum_ = dataOut.getDouble("OutNum_");
            var SrcapNum_ = dataOut.getDouble("SrcapNum_");

            // 计算差异数量
            dataOut.setValue("DiffNum_", Num_ - OutNum_ - SrcapNum_);
            if (Num_ != 0) {
                // 计算报废率
                dataOut.setValue("SrcapRate_", Utils.roundTo(SrcapNum_ / Num_ * 100, -1));
                // 计算不良率
                dataOut.setValue("DefectiveRate_", Utils.roundTo(dataOut.getDouble("DefectiveNum_") / Num_ * 100, -1));
            }

            // 筛掉用户过滤的部门及部门为空的记录
            if (head.hasValue("DeptCode_") && !head.getString("DeptCode_").equals(dataOut.getString("DeptCode_"))
                    || "".equals(dataOut.getString("DeptCode_")))
                dataOut.delete();
        }
        return true;
    }

    /**
     * 订单明细结案状态调整
     * 必要的输入栏位：<br>
     * TBNo_:主单号<br>
     * It_:明细项次号<br>
     * Value:调整后订单单身状态, 0: 未结案，2：已结案<br>
     * FinishRemark_:备注说明(字符串)
     */
    public boolean update_finish() throws DataException {
        // 提取订单需要结案的单据号
        Set<String> tbNos = dataIn().records().stream().map(m -> m.getString("TBNo_")).collect(Collectors.toSet());
        if (Utils.isEmpty(tbNos)) {
            return this.fail(Lang.as("需要更新结案状态的明细为空！"));
        }

        try (Transaction tx = new Transaction(this)) {
            var objUpdate = new TStringList();
            var um = new UpdateManager(this);
            um.setBookMonth(new Datetime().getYearMonth());
            um.addBook(new StockTotalBook());
            var passport = new PassportRecord(this, "make.plan.manage");
            String tempStr;
            var entityB = EntityMany.open(this, OrdBodyEntity.class, where -> where.in("TBNo_", tbNos));
            var proDayCheck = new ProDayFinishCheck(this);
            this.dataIn().first();
            while (this.dataIn().fetch()) {
                String tbNo = this.dataIn().getString("TBNo_");
                int it = this.dataIn().getInt("It_");
                int finish = this.dataIn().getInt("Value");
                String finishRemark = this.dataIn().getString("FinishRemark_");
                var finishDate = this.dataIn().current().hasValue("FinishDate_") ? this.dataIn().getFastDate("FinishDate_") : new FastDate();
                objUpdate.add(tbNo);

                if (entityB == null || !entityB.dataSet().locate("TBNo_;It_", tbNo, it)) {
                    String errorMsg = String.format(Lang.as("订单 %s-%s 不存在"), tbNo, it);
                    return this.fail(errorMsg);
                }
                var item = entityB.get(entityB.dataSet().recNo() - 1);
                if (!item.getFinal_()) {
                    return this.fail(Lang.as("草稿或作废状态的单据不允许结案"));
                }
                if (item.getMKFinish_() == finish)
                    continue;
                item.setMKFinish_(finish);
                item.setFinishRemark_(finishRemark);

                if (finish == 2) { // 更改状态：结案
                    if (proDayCheck.check(tbNo, it))
                        continue;
                    item.setFinishDate_(finishDate);
                } else if (finish == 0) { // 更改状态：未结案
                    // 判断订单入库数量是否大于或等于生产数量；满足条件则将订单明细状态改为 1，否则保持不变
                    if (item.getMakeNum_() <= item.getInNum_()) {
                        item.setMKFinish_(1);
                    }
                    item.setFinishDate_(null);
                }
                item.post();

                String partCode = item.getPartCode_();
                String cwCode = item.getCWCode_();
                var data = um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setPartCode(partCode);
                data.setCwCode(cwCode);
                double num = item.getMakeNum_() - item.getInNum_();
                if (finish == 2) { // 结案
                    if (!passport.isFinish())
                        return this.fail(Lang.as("您没有订单结案的权限"));
                    data.setMakeNum(num * -1);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, -1 * num, finish);
                    tempStr = String.format(Lang.as("%s 在 %s 结案了订单 %s-%d，结案备注：%s"),
                            this.getSession().getUserName(),
                            new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else if (finish == 0) { // 未结案
                    if (!passport.isCancel())
                        return this.fail(Lang.as("您没有订单反结案的权限"));
                    data.setMakeNum(num);
                    updateMakeLsitB(um, tbNo, partCode, cwCode, num, finish);
                    tempStr = String.format(Lang.as("%s 在 %s 反结案了订单 %s-%d，反结案备注：%s"),
                            this.getSession().getUserName(),
                            new Datetime(), tbNo, it, finishRemark);
                    HistoryLevel.Year1.append(this, tempStr);
                } else {
                    return this.fail(String.format(Lang.as("订单 %s-%s 结案状态 %d 错误!"), tbNo, it, finish));
                }
            }
            proDayCheck.outCheckMap(this.dataOut());
            // 更新到ERP
            var sync = new SyncERP(this);
            var ds = this.dataIn();
            ds.fields().add("UpdateUser_");
            ds.fields().add("UpdateDate_");
            ds.first();
            while (!ds.eof()) {
                ds.setValue("UpdateUser_", this.getUserCode());
                ds.setValue("UpdateDate_", new Datetime());
                ds.next();
            }
            sync.upload(this.dataIn(), "FinishMK", ds);
            // 更新存库
            um.execute();
            tx.commit();
        }

        this.dataIn().first();

        // u9订单的状态更新
        for (var tbNo : tbNos) {
            var pluginsOne = PluginFactory.getPlugin(this, Plugin_SearchU9.class);
            if (pluginsOne.isPresent()) {
                pluginsOne.get().syncToU9MKFinish(this, tbNo,
                        this.dataIn().getEnum("Value", OrdBodyEntity.MKFinishEnum.class));
            }
        }
        return true;
    }

    public boolean copyTicket() throws TBNoNotFindException, DataValidateException {
        try (Transaction tx = new Transaction(this)) {
            var dataIn = dataIn().head();
            String srcTB = dataIn.getString("srcTB");
            DataValidateException.stopRun(Lang.as("暂只支持从OP单复制"), !TBType.OP.name().equals(srcTB));

            String tarTB = dataIn.getString("targetTB");
            DataValidateException.stopRun(Lang.as("暂只支持复制到OP单"), !TBType.OP.name().equals(tarTB));

            var source = new CustomCredential(this, TBType.OP);
            source.open(dataIn.getString("srcTBNo"), true);

            DataValidateException.stopRun(String.format(Lang.as("单据编号 %s 单身为空，无法复制！"), source.getTbNo()), source.getBody().size() == 0);

            var target = new CustomCredential(this, TBType.OP);
            target.open(dataIn.getString("targetTBNo"), true);
            DataValidateException.stopRun(Lang.as("已确认的单据不可以进行修改保存！"), target.head().getInt("Status_") == 1);
            DataValidateException.stopRun(Lang.as("调用错误，不允许修改已生效的单据！"), target.head().getBoolean("Final_"));

            MysqlQuery cdsSrcB = source.getBody();
            MysqlQuery cdsTarH = target.head();
            MysqlQuery cdsTarB = target.getBody();

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                var partCode = cdsSrcB.getString("PartCode_");
                String err = String.format(Lang.as("当前单据已经存在商品编号 %s ，不允许重复添加！"), partCode);
                DataValidateException.stopRun(err, cdsTarB.locate("PartCode_", new Object[]{partCode}));
            }

            cdsSrcB.first();
            while (cdsSrcB.fetch()) {
                cdsTarB.append();
                cdsTarB.copyRecord(cdsSrcB.current());

                cdsTarB.setValue("CorpNo_", getCorpNo());
                cdsTarB.setValue("TBNo_", cdsTarH.getString("TBNo_"));
                cdsTarB.setValue("It_", cdsTarB.recNo());
                cdsTarB.setValue("Final_", false);
                cdsTarB.setValue("Amount_", cdsTarB.getDouble("OriUP_") * cdsTarB.getDouble("OutNum_"));
                if (cdsTarB.getDouble("Rate1_") == 0) {
                    cdsTarB.setValue("Rate1_", 1);
                    cdsTarB.setValue("Num1_", cdsTarB.getDouble("Num_"));
                }
                cdsTarB.post();
            }
            tx.commit();
        }
        return true;
    }
}
