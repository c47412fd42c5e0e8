package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.services.TAppTranBA;
import com.sytenix.stock.services.UpdateLineStock;
import java.util.Set;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.EnableWorkPieceToOP;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    @Autowired
    private UserList userList;

    // 作废与此报工关联的领料转拨单
    private void deleteBA(String tbNo) throws DataException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "TranC2H");
        ds.add("where CorpNo_='%s' and TB_='BA' and ManageNo_='%s' and Final_=1", this.getCorpNo(), tbNo);
        ds.open();
        if (!ds.eof()) {
            String baNo = ds.getString("TBNo_");
            TAppTranBA.cancelTranBA(this, baNo);
        }
    }

    private void updateOPProcess(Set<String> opNoList) {
        if (opNoList.size() == 0) {
            return;
        }
        for (String opNo : opNoList) {
            int process = this.getProcess(opNo);
            BatchScript bs = new BatchScript(this);
            bs.add("update %s set Process_=%d where CorpNo_='%s' and TBNo_='%s' and Process_<>%d", "ProDayH", process, this.getCorpNo(), opNo, process);
            bs.exec();
        }
    }

    private int getProcess(String opNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select count(*) as Count_,sum(OutNum_) as Num_,");
        ds.add("sum(case Finish_ when false then 0 else 1 end) as Total_,sum(QCRetNum_) as OutNum_");
        ds.add("from %s where CorpNo_='%s' and TBNo_='%s'", "ProDayB", this.getCorpNo(), opNo);
        ds.open();
        int result = 0;
        if (ds.getInt("Count_") > 0) {
            if (ds.getInt("Total_") != ds.getInt("Count_") && ds.getDouble("Num_") != ds.getDouble("OutNum_")) {
                if (ds.getDouble("OutNum_") > 0) {
                    result = 1;
                }
            } else {
                result = 2;
            }
        } else {
            result = 2;
        }
        return result;
    }

    private void updateOPNo(String opNo, int opIt, double outNum) throws DataValidateException {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "ProDayB");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_='%s'", this.getCorpNo(), opNo, opIt);
        ds.open();
        if (ds.eof()) {
            return;
        }
        double num = ds.getDouble("QCRetNum_");
        if (outNum + num > ds.getDouble("OutNum_")) {
            String msg = Lang.as("商品 %s 本次报工数量不允许大于合格数量");
            throw new DataValidateException(String.format(msg, ds.getString("PartCode_")));
        }
        ds.edit();
        ds.setValue("QCRetNum_", num + outNum);
        ds.setValue("Finish_", ds.getDouble("QCRetNum_") >= ds.getDouble("OutNum_"));
        ds.post();
    }

    private void validateBA(MysqlQuery cdsTranB) throws DataValidateException, ServiceExecuteException {
        OPFinishNum opFinishNum = Application.getBean(OPFinishNum.class);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            // 若没有与订单关联上，则跳过
            if ("".equals(ordNo)) {
                continue;
            }

            // 使用缓存读取工艺名称
            BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
            String procCode = cdsTranB.getString("ProcCode_");
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, procCode);

            double finishNum = opFinishNum.getOPFinishNum(this, ordNo, ordIt, procCode);

            // 读取订单对应的产品与客户
            MysqlQuery dsMK = new MysqlQuery(this);
            dsMK.add("select b.PartCode_,h.CusCode_ from %s b", "OrdB");
            dsMK.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            dsMK.add("where b.CorpNo_='%s' and b.TBNo_='%s' and b.It_='%s' and b.Final_=1", this.getCorpNo(),
                    ordNo, ordIt);
            dsMK.open();
            if (dsMK.eof()) {
                continue;
            }

            // 读取此产品的BOM表
            DataSet dsDetail = PdmServices.SvrExportBOM.execute.callLocal(this,
                        DataRow.of("product", dsMK.getString("PartCode_"), "makeNum", finishNum, "cusCode", dsMK.getString("CusCode_")))
                    .elseThrow();
            if (dsDetail.eof()) {
                continue;
            }
            // 只包含本次制程
            dsDetail.first();
            while (dsDetail.fetch()) {
                if (!procCode.equals(dsDetail.getString("ProcCode_"))) {
                    dsDetail.delete();
                }
            }
            dsDetail.first();
            if (dsDetail.eof() && !CustomerList.CustomerYouHuiList().contains(this.getCorpNo())) {
                String msg = "订单 %s 序 %s 制程 %s BOM表不存在，不允许生效！";
                throw new DataValidateException(String.format(Lang.as(msg), ordNo, ordIt, procName));
            }
            // 打开领料单做对比
            MysqlQuery dsBA = new MysqlQuery(this);
            dsBA.add("select b.TBNo_ from %s b", "TranC2B");
            dsBA.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            dsBA.add("where b.CorpNo_='%s' and b.OrdNo_='%s' and b.OrdIt_=%s and b.Final_=1", this.getCorpNo(), ordNo,
                    ordIt);
            dsBA.open();
            if (dsBA.eof()) {
                String msg = "订单 %s 序 %s 还未领料，不允许生效！";
                throw new DataValidateException(String.format(Lang.as(msg), ordNo, ordIt));
            }
        }
    }

    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo)
            throws DataValidateException, TBNoNotFindException, ServiceExecuteException {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单作废权限，不允许作废单据！"), !ps.isRecycle());
        // 打开单据
        this.openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        }
        if (cdsTranH.getBoolean("Final_")) {
            throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        }
        // 作废状态
        cdsTranH.edit();
        cdsTranH.setValue("Status_", -1);
        cdsTranH.setValue("SyncStatus_", 0);
        cdsTranH.setValue("UpdateUser_", getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // 生产管理系统报工单作废报工扣登记
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        while (cdsTranB.fetch()) {
            if (scanQrcode && cdsTranB.getBoolean("IsReceive_")) {
                ManufactureServices.TAppODToTB.receiveBody.callLocal(this,
                        DataRow.of("TBNo_", tbNo, "It_", cdsTranB.getInt("It_"), "IsReceive_", false))
                        .elseThrow();
            }
        }

        // 删除库存
        UpdateLineStock updateStock = Application.getBean(this, UpdateLineStock.class);
        updateStock.setTbNo(tbNo);
        updateStock.deleteAll();

        // 检查并删除计件记录
        if (EnableWorkPieceToOP.isOn(this)) {
            updateWorkPiece(tbNo);
        }

        // 检查并删除条码记录
        if (CusMenus.isOrderMenu(this, "FrmPartBarcode")) {
            deleteTranBarcode(tbNo);
        }

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            BatchScript bs = new BatchScript(this);
            bs.add("delete from %s where CorpNo_='%s' and TBNo_='%s'", "t_proday_detail", this.getCorpNo(), tbNo);
            bs.exec();
        }

        // 清除服务端报工完成数量的缓存
        Application.getBean(OPFinishNum.class).flush(this);
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 作废了草稿状态的报工单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }

    // 删除条码打印记录
    private void deleteTranBarcode(String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and OPNo_='%s'", this.getCorpNo(), tbNo);
        ds.open();
        if (ds.eof()) {
            return;
        }
        while (ds.fetch()) {
            ds.delete();
        }
    }

    private void updateStatusBA(MysqlQuery cdsTranB, Set<String> partList, Set<String> ordNoList)
            throws DataValidateException {
        if (partList.size() == 0 || ordNoList.size() == 0) {
            return;
        }
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("bb.CorpNo_", this.getCorpNo());
        f1.byField("bb.Final_", true);
        f1.byRange("bb.PartCode_", partList.toArray(new String[] {}));
        f1.byParam(String.format("bl.BomType_='' or bl.BomType_='%s'", "MBOM"));
        f1.add("select bb.PartCode_,group_concat(bl.PartCode_) as PartList from %s bb", "BOMB");
        f1.add("inner join %s bl on bl.CorpNo_=bb.CorpNo_ and bb.TBNo_=bl.TBNo_", "BOML1");
        f1.setOrderText("group by bb.PartCode_");
        MysqlQuery ds1 = f1.openReadonly();

        BuildQuery f2 = new BuildQuery(this);
        f2.byField("CorpNo_", this.getCorpNo());
        f2.byRange("OrdNo_", ordNoList.toArray(new String[] {}));
        f2.add("select * from %s", "MakeListB");
        MysqlQuery ds2 = f2.openReadonly();

        cdsTranB.first();
        while (cdsTranB.fetch()) {
            if (ds1.locate("PartCode_", cdsTranB.getString("PartCode_"))) {
                String[] items = ds1.getString("PartList").split(",");
                for (String partCode : items) {
                    if (ds2.locate("PartCode_", partCode)) {
                        if (ds2.getDouble("TakeNum_") > 0) {
                            cdsTranB.edit();
                            cdsTranB.setValue("ToBA_", 1);
                            cdsTranB.post();
                            break;
                        }
                    }
                }
            }
        }
    }

    // 检查该仓库是否已禁用
    private boolean getWHCodeDisable(String whCode) {
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byField("CWCode_", whCode);
        f.add("select Disable_ from %s", "stockcwlist");
        MysqlQuery ds = f.open();
        if (!ds.eof()) {
            return ds.getBoolean("Disable_");
        } else {
            return false;
        }

    }

    @SuppressWarnings("unused")
    private void setBodyReindex(MysqlQuery cdsTranB) {
        if ("164003".equals(this.getCorpNo())) {
            // 先按品名、规格排序
            cdsTranB.setSort("Desc_", "Spec_");
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
        }
    }

    public boolean getProcTaskData() throws DataException, ServiceExecuteException {
        DataSet dataIn = this.dataIn();
        DataValidateException.stopRun(Lang.as("传入单号为空，无法获取打印数据！"), dataIn.eof());
        DataSet dataOut = this.dataOut();
        dataOut.head().setValue("UserName_", userList.getName(this.getUserCode()));

        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            int it = dataIn.getInt("It_");

            BuildQuery f = new BuildQuery(this);
            f.byField("b.CorpNo_", this.getCorpNo());
            f.byField("b.TBNo_", tbNo);
            f.byField("b.It_", it);
            f.add("select h.TBDate_,b.PartCode_,b.Desc_,b.Spec_,b.MakeNum_,b.InNum_,p.PartType_,b.Remark_,p.EnDesc_,");
            f.add("p.Class1_,p.Class2_,p.Class3_");
            f.add("from %s b", "OrdB");
            f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdH");
            f.add("inner join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
            MysqlQuery ds = f.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format(Lang.as("订单%s-%s不存在！"), tbNo, it));
            }
            String partCode = ds.getString("PartCode_");

            if (!dataOut.locate("PartCode_", partCode)) {
                dataOut.append();
                dataOut.copyRecord(ds.current(), "Class1_", "Class2_", "Class3_", "Desc_", "Spec_", "PartType_",
                        "Remark_", "EnDesc_");
                dataOut.setValue("TBDate_", ds.getFastDate("TBDate_").format("MM-dd"));
                dataOut.setValue("MakeNum_", ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", ds.getDouble("InNum_"));
                dataOut.setValue("ZeroShowNull", true);
                this.setBomL1(dataOut, ds, partCode);
            } else {
                dataOut.setValue("MakeNum_", dataOut.getDouble("MakeNum_") + ds.getDouble("MakeNum_"));
                dataOut.setValue("InNum_", dataOut.getDouble("InNum_") + ds.getDouble("InNum_"));
            }
        }

        dataOut.setSort("Class1_", "Class2_", "Class3_", "Desc_", "Spec_");
        dataOut.first();
        while (dataOut.fetch()) {
            dataOut.setValue("RecNo", dataOut.recNo());
        }
        return true;
    }

    private void setBomL1(DataSet dataOut, MysqlQuery ds, String partCode) {
        ds.clear();
        ds.add("select p.Class2_,p.Desc_,p.Spec_ from %s b", "BOMB");
        ds.add("inner join %s l1 on b.CorpNo_=l1.CorpNo_ and b.TBNo_=l1.TBNo_", "BOML1");
        ds.add("inner join %s p on p.CorpNo_=l1.CorpNo_ and l1.PartCode_=p.Code_", "PartInfo");
        ds.add("where b.CorpNo_='%s' and b.PartCode_='%s' and b.Final_=1", this.getCorpNo(), partCode);
        ds.add("and p.Class1_='原材料类' and p.Class2_ in('原料','色粉') and (l1.BomType_='' or l1.BomType_='%s')",
                "MBOM");
        ds.openReadonly();
        StringBuffer tempSpec = new StringBuffer();
        while (ds.fetch()) {
            if (Lang.as("色粉").equals(ds.getString("Class2_"))) {
                tempSpec.append(ds.getString("Spec_") + ",");
            } else {
                dataOut.setValue("UseMaterial", ds.getString("Desc_"));
            }
        }
        if (tempSpec.length() > 0) {
            tempSpec.deleteCharAt(tempSpec.length() - 1);
            dataOut.setValue("TonerNo", String.valueOf(tempSpec));
        }
    }
}
