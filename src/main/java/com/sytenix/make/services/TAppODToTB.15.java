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
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.services.TAppTranAD;
import com.sytenix.stock.services.TAppTranAL;
import com.sytenix.stock.services.UpdateLineStock;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableSyncERP;
import site.diteng.common.make.entity.Makelistb;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.stock.bo.MrpNumStockData;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    public interface Plugin_TAppODToTB_updateStatus0 extends Plugin {
        void updateStatus0_verifyProdayDetail(IHandle handle, MysqlQuery ds) throws Exception;
    }

    private double getTSrcapNum(String ordNo, int ordIt) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select sum(SrcapNum_) as SrcapNum_ from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s and Final_=1", getCorpNo(), ordNo, ordIt);
        ds.openReadonly();
        return ds.getDouble("SrcapNum_");
    }

    private void updateWorkPiece(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s ", "WorkPiece");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }

        ds.clear();
        ds.add("select * from %s ", "workpieceb");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", getCorpNo(), tbNo);
        ds.open();
        while (ds.fetch()) {
            ds.edit();
            ds.setValue("ToOP_", 0);
            ds.setValue("OPNo_", "");
            ds.post();
        }
    }

    /**
     * @param um 更新管理器
     * @param tbNo 单号
     * @param partCode 父商品代码
     * @param cwCode 仓库代码
     * @param num 数量（可以是负数）
     * @param finish 是否结束
     */
    private void updateMakeLsitB(UpdateManager um, String tbNo, String partCode, String cwCode, double num, int finish) throws DataValidateException {
        var f = new BuildQuery(this);
        if ("".equals(tbNo))
            throw new DataValidateException(Lang.as("错误的调用方式：单据编号不允许为空！"));
        if ("".equals(partCode))
            throw new DataValidateException(Lang.as("错误的调用方式：商品料号不允许为空！"));
        //1.找到MBOM表，查找其下所有的明细
        f.byField("a.CorpNo_", this.getCorpNo());
        f.byField("a.PartCode_", partCode);
        f.byParam("b.Final_=1");
        f.byParam(String.format("b.BomType_='' or b.BomType_='%s'", "MBOM"));
        f.add("select b.* from %s a", "BOMB");
        f.add("inner join %s b on a.CorpNo_=b.CorpNo_ and a.TBNo_=b.TBNo_", "BOML1");
        DataSet ds = f.open();
        if (ds.eof())
            return;

        //2.更新生产计划明细的结束状态，并登记计划数量
        var entity = EntityMany.open(this, Makelistb.class, tbNo);
        for (Makelistb item : entity) {
            double notFNum = Utils.roundTo(item.getNeedNum_() - item.getTakeNum_(), -4);  //未生产数量
            if (ds.locate("PartCode_", item.getPartCode_()) && notFNum > 0) {
                double needNum = 0;
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    // 结束时扣减未生产数量，否则加回未生产数量
                    needNum = finish > 0 ? notFNum * -1 : notFNum;
                } else
                // 按 数量 * 用量 / 底数 * (1 + 损耗率) + 固定损耗
                {
                    needNum = Utils.roundTo(num * ds.getDouble("AssNum_") / ds.getDouble("BaseNum_") * (1 + ds.getDouble("LoseRate_")) + ds.getDouble("FixedLoss_"), -4);
                }
                item.setFinish_(finish);
                item.post();

                MrpNumStockData data = (MrpNumStockData) um.add(new MrpNumStockData());
                data.setDate(new FastDate());
                data.setCwCode(cwCode);
                data.setPartCode(item.getPartCode_());
                data.setPlanNum(needNum);
            }
        }
    }

    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayH", this.getCorpNo(), tbNo);
        cdsTranH.open();
        if (cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.clear();
        cdsTranB.add("select * from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), tbNo);
        cdsTranB.open();
    }

    private double getStdAmount(String ordNo, int ordIt) {
        // 使用标准单价（金额）
        var ds = new MysqlQuery(this);
        ds.add("select sum(pi.InUP_*b.Num_) as CostAmount from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("CostAmount");
    }

    private double getCostUP(String ordNo, int ordIt) {
        double result = 0;
        var ds = new MysqlQuery(this);
        ds.add("select pi.InUP_,pi.CostUP_ from %s b", "OrdB");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        if (!ds.eof()) {
            result = ds.getDouble("CostUP_");
            if (result == 0)
                result = ds.getDouble("InUP_");
        }
        return result;
    }

    private String getDept(String ordNo, int ordIt, String def) {
        // 抓取领料单的领料部门（排除同部门已有AD单的），若不存在则使用传入的默认部门。
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.DeptCode_ from %s h", "TranC2H");
        ds.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "TranC2B");
        ds.add("where h.CorpNo_='%s' and h.TB_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d", this.getCorpNo(), TBType.BA.name(), ordNo, ordIt);
        ds.add("and b.Final_=1 and not exists(select h1.TBNo_ from %s h1", "TranC2H");
        ds.add("inner join %s b1 on h1.CorpNo_=b1.CorpNo_ and h1.TBNo_=b1.TBNo_", "TranC2B");
        ds.add("where h1.CorpNo_='%s' and h1.TB_='%s' and b.OrdNo_=b1.OrdNo_ and b.OrdIt_=b1.OrdIt_", this.getCorpNo(), TBType.AD.name());
        ds.add("and h.DeptCode_=h1.DeptCode_ and h1.Final_=1)");
        ds.openReadonly();
        return ds.eof() ? def : ds.getString("DeptCode_");
    }

    private double getLabAmount(String ordNo, int ordIt) {
        // 计算人工金额（计算公式：sum(单价 * 数量)）
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(OriUP_*Num_),0) as LabAmount from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%d and Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("LabAmount");
    }

    private double getMakeAmount(String ordNo, int ordIt) {
        // 计算制造金额（计算公式：sum(MBOM 中 MakeUP_ * 数量)）
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(l2.MakeUP_*b.Num_),0) as MakeAmount from %s b", "OrdB");
        ds.add("inner join %s bb on b.CorpNo_=bb.CorpNo_ and b.PartCode_=bb.PartCode_", "BOMB");
        ds.add("inner join %s l2 on bb.CorpNo_=l2.CorpNo_ and bb.TBNo_=l2.TBNo_", "BOML2");
        ds.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_=%d", this.getCorpNo(), ordNo, ordIt);
        ds.add("and (l2.BomType_='' or l2.BomType_='%s') and b.Final_=1 and bb.Final_=1 and l2.Final_=1", "MBOM");
        ds.open();
        return ds.getDouble("MakeAmount");
    }

    private double getMatAmount(String ordNo, int ordIt) {
        // 计算领料单的材料金额
        var ds = new MysqlQuery(this);
        ds.add("select ifnull(sum(pi.InUP_*b.Num_), 0) as MatAmount from %s b", "TranC2B");
        ds.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='%s'", "TranC2H", TBType.BA.name());
        ds.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%d and b.Final_=1", this.getCorpNo(), ordNo, ordIt);
        ds.open();
        return ds.getDouble("MatAmount");
    }

    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        List<Plugin_TAppODToTB_updateStatus0> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppODToTB_updateStatus0.class);
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单撤销权限，不允许撤销！"), !ps.isCancel());
        double amount = 0;
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 0)
            throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_") == -1)
            throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));

        // 已对应ERP中完工入库单的报工单不允许撤销
        // dataIn.head 中包含 SyncERPToVine 时不做此检查
        boolean syncErp = EnableSyncERP.isOn(this);
        if (dataIn().head().exists("SyncERPToVine"))
            syncErp = false;
        if (syncErp && cdsTranH.getBoolean("lock_"))
            throw new DataValidateException(Lang.as("此报工单对应ERP中完工入库单此已抛转结账单，不允许撤销！"));

        // 由插件校验，无插件时检查分箱批号明细是否已出库
        if (!pluginsList.isEmpty()) {
            for (var item : pluginsList) {
                item.updateStatus0_verifyProdayDetail(this, cdsTranH);
            }
        } else if (CusMenus.isOrderMenu(this, "FrmPartLotNo")) {
            var ds = new MysqlQuery(this);
            ds.add("select sum(l.OutNum_) as OutNum_ from %s pd", "t_proday_detail");
            ds.add("left join %s l on l.CorpNo_=pd.CorpNo_ and l.PartCode_=pd.PartCode_ and l.LotNo_=pd.LotNo_", "t_lotno_total");
            ds.add("where pd.CorpNo_='%s' and pd.TBNo_='%s'", getCorpNo(), cdsTranH.getString("TBNo_"));
            ds.openReadonly();
            if (!ds.eof() && ds.getDouble("OutNum_") > 0)
                throw new DataQueryException(Lang.as("分箱数据维护，存在已出库扫描的批号明细，不允许撤销！"));
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 0);
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("SyncStatus_", 0); // 重置同步状态
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        int workType = cdsTranH.getInt("WorkType_");
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        Set<String> opNoList = new HashSet<>();
        for (cdsTranB.first(); cdsTranB.fetch(); ) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            if (cdsTranH.getInt("WorkType_") == 2) {
                cdsTranB.setValue("ToTF_", false);
            }

            if (!scanQrcode || CusMenus.isOrderMenu(this, "FrmPartLotNo"))
                cdsTranB.setValue("IsReceive_", false);
            cdsTranB.post();
            amount = amount + cdsTranB.getDouble("Amount_");
            if (!scanQrcode) {
                if (!"".equals(cdsTranB.getString("TakeDept_"))) {
                    UpdateLineStock upTakeDept = (UpdateLineStock) Application.getBean(this, UpdateLineStock.class);
                    upTakeDept.setTbNo(cdsTranB.getString("TBNo_"));
                    upTakeDept.setIt(cdsTranB.getInt("It_"));
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    //部门
                    upTakeDept.setDeptCode(cdsTranB.getString("TakeDept_").length() > 12 ? cdsTranB.getString("TakeDept_").substring(0, 12) : cdsTranB.getString("TakeDept_"));
                    //班组
                    upTakeDept.setLineCode(cdsTranB.getString("LineDept_").length() > 16 ? cdsTranB.getString("LineDept_").substring(0, 16) : cdsTranB.getString("LineDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_") * -1);
                    upTakeDept.exec();
                }

                UpdateLineStock upDept = (UpdateLineStock) Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                //部门
                upDept.setDeptCode(cdsTranB.getString("DeptCode_").length() > 12 ? cdsTranB.getString("DeptCode_").substring(0, 12) : cdsTranB.getString("DeptCode_"));
                //班组
                upDept.setLineCode(cdsTranB.getString("WatchStaff_").length() > 16 ? cdsTranB.getString("WatchStaff_").substring(0, 16) : cdsTranB.getString("WatchStaff_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_") * -1);
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_") * -1);
                upDept.exec();
            } else {
                if (cdsTranB.getBoolean("IsReceive_")) {
                    // 取消明细的接收状态
                    ManufactureServices.TAppODToTB.receiveBody.callLocal(this, DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"), "IsReceive_", false)).elseThrow();
                }
            }

            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                // 更新制令单工序的完成数量
                opNoList.add(cdsTranB.getString("OPNo_"));
                this.updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_") * -1);
            }
        }

        // 重新计算制令单的工序进度
        this.updateOPProcess(opNoList);

        // 删除完工入库单数据
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011024".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        // 删除完工入库单数据
        if (StdCommon.CUSTOMER_HengWang(this) && "100500011019".equals(cdsTranH.getString("DeptCode_"))) {
            deleteBA(tbNo);
        }
        // WorkType_ 为 2 时删除对应的单据
        if (workType == 2) {
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                TAppTranAL.DeleteAL(this, tbNo);
            }
            TAppTranAD.DeleteAD(this, tbNo);
        }

        Application.getBean(OPFinishNum.class).flush(this);//刷新工单工序完成数量表
        Application.getBean(ProcDeputeWithNum.class).flush(this); // 刷新派工数量
        Application.getBean(ProcDayWithOrder.class).flush(this); // 刷新日报汇总数量

        String tempStr = String.format(Lang.as("%s 撤消了已生效的报工单 %s"), this.getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

}
