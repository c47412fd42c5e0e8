package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import com.sytenix.make.entity.Prodayh;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.entity.Trana2h;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    @Autowired
    public CurrencyRate currencyRate;

    public interface Plugin_TAppODToTB_copyProdayDetail extends Plugin {
        void copyProdayDetail_attachProdayDetail(IHandle handle, MysqlQuery orProdayDetail);
    }

    // 保存分箱数据维护明细
    public DataSet saveProdayDetail(IHandle handle, DataSet dataIn) throws DataException, TBNoNotFindException  , WorkingException{
        try (Transaction tx = new Transaction(handle)) {
            String tbNo = dataIn.head().getString("TBNo_");
            DataValidateException.stopRun(Lang.as("单号不允许为空！"), Utils.isEmpty(tbNo));

            DataRow dataRow = new DataRow();
            if (tbNo.startsWith(TBType.AB.name())) {
                EntityOne<Trana2h> entity = EntityOne.open(handle, Trana2h.class, new String[]{tbNo})
                        .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            } else {
                EntityOne<Prodayh> entity = EntityOne.open(handle, Prodayh.class, new String[]{tbNo})
                        .isEmptyThrow(() -> new TBNoNotFindException(tbNo));
                dataRow = entity.dataSet().current();
            }

            if (!tbNo.startsWith(TBType.AB.name())) {
                DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == -1);
            } else {
                DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已生效！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == 1);
                DataValidateException.stopRun(String.format(Lang.as("进货单 %s 已作废！,不允许修改数据"), tbNo), dataRow.getInt("Status_") == -1);
            }

            while (dataIn.fetch()) {
                String uid = dataIn.getString("UID_");
                String realityPartCode = dataIn.getString("RealityPartCode_");
                String realityPartCodeName = dataIn.getString("RealityPartCode_Name_");

                EntityOne<ProdayDetailEntity> entityOne = EntityOne
                        .open(handle, ProdayDetailEntity.class, where -> where.eq("UID_", uid))
                        .isEmptyThrow(() -> new DataQueryException(Lang.as("分箱数据维护明细不存在！无法修改！")));
                var prodayDetailEntity = entityOne.get();

                DataValidateException.stopRun(Lang.as("【补偿数量】只能是数值类型"), !Utils.isEmpty(dataIn.getString("CompensateNum_")) && Utils.isNotNumeric(dataIn.getString("CompensateNum_")));

                String enDesc = dataIn.getString("EnDesc_");
                DataValidateException.stopRun(String.format(Lang.as("批号 %s 的实际产品与当前产品一致，无法保存！"), prodayDetailEntity.getLotNo_()), realityPartCode.equals(prodayDetailEntity.getPartCode_()));

                if (!Utils.isEmpty(realityPartCode)) {
                    EntityOne<PartinfoEntity> entityPart = EntityOne.open(handle, PartinfoEntity.class, new String[]{realityPartCode})
                            .isEmptyThrow(() -> new DataQueryException(String.format(Lang.as("实际产品 %s 不存在"), realityPartCodeName)));
                    if (Utils.isEmpty(prodayDetailEntity.getRealityPartCode_()) || !prodayDetailEntity.getRealityPartCode_().equals(realityPartCode)) {
                        enDesc = entityPart.get().getEnDesc_();
                    }
                }
                String enDesc1 = enDesc;
                entityOne.update(item -> {
                    item.setRC_(dataIn.getString("RC_"));
                    item.setFK_(dataIn.getString("FK_"));
                    item.setFAW_(dataIn.getString("FAW_"));
                    item.setJTS_(dataIn.getString("JTS_").trim());
                    item.setNum_(dataIn.getDouble("Num_"));
                    item.setGrossWeight_(dataIn.getDouble("GrossWeight_"));
                    item.setNetWeight_(dataIn.getDouble("NetWeight_"));
                    item.setRemark_(dataIn.getString("Remark_"));
                    item.setCompensateNum_(dataIn.getDouble("CompensateNum_"));
                    item.setEnDesc_(enDesc1);

                    if (Utils.isEmpty(realityPartCodeName)) {
                        item.setRealityPartCode_("");
                    } else {
                        item.setRealityPartCode_(realityPartCode);
                    }

                    if (dataIn.current().hasValue("QCNo_")) {
                        item.setQCNo_(dataIn.getString("QCNo_"));
                    }
                    if (dataIn.current().hasValue("Cause_")) {
                        item.setCause_(dataIn.getString("Cause_"));
                    }
                    if (dataIn.current().hasValue("Balance_")) {
                        item.setBalance_(dataIn.getDouble("Balance_"));
                    }
                    if (dataIn.current().hasValue("Worker_")) {
                        item.setWorker_(dataIn.getString("Worker_"));
                    }
                    if (dataIn.current().hasValue("LotNo_")) {
                        item.setLotNo_(dataIn.getString("LotNo_"));
                    }
                });
            }
            updateProdayB(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }

    private void updateProdayB(IHandle handle, String tbNo) throws WorkingException, DataValidateException {
        // 统计每个工单的 num_ 数量
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select OrdNo_,OrdIt_,PartCode_,sum(Num_) as Num_ from %s", "t_proday_detail");
        ds.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        ds.add("group by OrdNo_,OrdIt_");
        ds.open();

        // 同步表身
        String table1 = tbNo.startsWith(TBType.AB.name()) ? "TranA2B" : "ProDayB";
        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", table1);
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        cdsTmp.open();

        MysqlQuery cdsTranH = new MysqlQuery(handle);
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.add("select * from %s", "TranA2H");
            cdsTranH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTranH.open();
        }

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        double toriAmount = 0;
        double tboxAmount = 0;
        while (cdsTmp.fetch()) {
            if (tbNo.startsWith(TBType.AB.name())) {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("PurNo_"), cdsTmp.getString("PurIt_"))) {
                    cdsTmp.edit();
                    cdsTmp.setValue("Num_", ds.getDouble("Num_"));
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                    if (cdsTmp.getDouble("SpareNum_") > 0) {
                        cdsTmp.setValue("SpareNum_", ds.getDouble("Num_"));
                        cdsTmp.setValue("OriAmount_", 0);
                        cdsTmp.setValue("BoxOriAmount_", 0);
                    } else {
                        cdsTmp.setValue("SpareNum_", 0);

                        if (isOrderMenu) {
                            cdsTmp.setValue("OriAmount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), cdsTmp.getDouble("OriUP_") * cdsTmp.getDouble("Num_")));
                            cdsTmp.setValue("BoxOriAmount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), cdsTmp.getDouble("BoxOriUP_") * cdsTmp.getDouble("Num1_")));
                        } else {
                            cdsTmp.setValue("OriAmount_", Utils.roundTo(cdsTmp.getDouble("Num_") * cdsTmp.getDouble("OriUP_"), -4));
                            cdsTmp.setValue("BoxOriAmount_", Utils.roundTo(cdsTmp.getDouble("Num1_") * cdsTmp.getDouble("BoxOriUP_"), -4));
                        }
                    }
                    cdsTmp.post();

                    toriAmount += cdsTmp.getDouble("OriAmount_");
                    tboxAmount += cdsTmp.getDouble("BoxOriAmount_");
                }
            } else {
                if (ds.locate("OrdNo_;OrdIt_", cdsTmp.getString("OrdNo_"), cdsTmp.getString("OrdIt_"))) {
                    double num = cdsTmp.getDouble("SrcapNum_") + ds.getDouble("Num_");
                    if (tbNo.startsWith(TBType.OP.name()) && cdsTmp.getDouble("Num_") != num) {
                        existOPToBA(tbNo);
                    }
                    cdsTmp.edit();
                    cdsTmp.setValue("OutNum_", ds.getDouble("Num_"));
                    cdsTmp.setValue("Num_", num);
                    cdsTmp.setValue("Num1_", ds.getDouble("Num_") / cdsTmp.getDouble("Rate1_"));
                    cdsTmp.setValue("Amount_", cdsTmp.getDouble("OriUP_") * ds.getDouble("Num_"));
                    cdsTmp.post();
                }
            }
        }

        // 更新金额
        if (tbNo.startsWith(TBType.AB.name())) {
            cdsTranH.edit();
            if (!isOrderMenu) {
                cdsTranH.setValue("Amount_", toriAmount);
                cdsTranH.setValue("TOriAmount_", toriAmount);
            } else {
                cdsTranH.setValue("Amount_", currencyRate.formatAmount(handle, cdsTranH.getString("Currency_"), toriAmount));
                cdsTranH.setValue("TOriAmount_", currencyRate.formatAmount(handle, currencyRate.getDefaultCurrency(handle),
                        toriAmount * cdsTranH.getDouble("ExRate_")));
            }

            cdsTranH.setValue("BoxAmount_", tboxAmount);
            Double taxRate = cdsTranH.getDouble("TaxRate_");
            String tax = Utils.formatFloat("0.##", cdsTranH.getDouble("TOriAmount_") / (1 + taxRate) * taxRate);
            cdsTranH.setValue("Tax_", tax);
            cdsTranH.post();
        }
    }

    // 复制一条分箱明细记录, UID_ 为记录号
    public DataSet copyProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException, WorkingException {
        List<Plugin_TAppODToTB_copyProdayDetail> pluginsList = PluginFactory.getPlugins(this, Plugin_TAppODToTB_copyProdayDetail.class);

        try (Transaction tx = new Transaction(handle)) {
            String uid = headIn.getString("UID_");
            DataValidateException.stopRun(Lang.as("记录号不允许为空！"), "".equals(uid));

            MysqlQuery query = new MysqlQuery(handle);
            query.add("select * from %s", "t_proday_detail");
            query.add("where CorpNo_='%s' and UID_='%s'", handle.getCorpNo(), uid);
            query.open();
            DataValidateException.stopRun(Lang.as("记录不存在，无法复制"), query.eof());

            String tbNo = query.getString("TBNo_"); // 单号
            String remark = "";
            String manageNo = "";
            MysqlQuery dsH = new MysqlQuery(handle);
            MysqlQuery max = new MysqlQuery(handle);
            if (tbNo.startsWith(TBType.OP.name())) {
                dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsH.openReadonly();

                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException(Lang.as("报工单已生效，不允许复制，请重新进入此页面！"));
                }

                if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
                    DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, new String[]{dsH.getString("DeptCode_")})
                            .orElseThrow(() -> new DataValidateException(Lang.as("部门代码不存在！")));
                    remark = entity.getRemark_();  // 部门说明, 取 ~ 之前的部分
                    int index = remark.indexOf("~");
                    if (index != -1) {
                        remark = remark.substring(0, index);
                    }
                }

                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), remark);
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();

            } else {
                dsH.add("select ManageNo_,Status_ from %s", "TranA2H");
                dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
                dsH.openReadonly();

                if (dsH.getInt("Status_") == 1) {
                    throw new DataValidateException(Lang.as("进货单已生效，不允许复制，请重新进入此页面！"));
                }
                if (!Utils.isEmpty(dsH.getString("ManageNo_"))) {
                    manageNo = dsH.getString("ManageNo_");
                } else {
                    manageNo = new Datetime().format("yyMMdd");
                }

                max.add("select BoxNo_ from %s", "t_proday_detail");
                max.add("where CorpNo_='%s' and AppDate_ like '%s%%'", handle.getCorpNo(), new FastDate());
                max.add("order by BoxNo_ desc");
                max.setMaximum(1);
                max.open();
            }

            // 打开明细表
            MysqlQuery cdsTmp = new MysqlQuery(handle);
            cdsTmp.add("select * from %s", "t_proday_detail");
            cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
            cdsTmp.add("order by BoxNo_");
            cdsTmp.open();

            int lastNo = max.eof() ? 1 : Integer.parseInt(max.getString("BoxNo_")) + 1;
            String no = "000";
            String date = new Datetime().format("yyMMdd");

            cdsTmp.append();
            cdsTmp.copyRecord(query.current());
            String newBoxNo = no + lastNo;
            String lotNo = "";

            cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
            if (tbNo.startsWith(TBType.AB.name())) {
                lotNo = manageNo + cdsTmp.getString("BoxNo_");
            } else {
                lotNo = remark + date + cdsTmp.getString("BoxNo_");
            }
            cdsTmp.setValue("LotNo_", lotNo);

            pluginsList.forEach(item -> {
                item.copyProdayDetail_attachProdayDetail(this, cdsTmp);
            });

            cdsTmp.setValue("AppDate_", new Datetime());
            cdsTmp.post();

            //汇总
            this.updateProdayB(handle, tbNo);
            tx.commit();
            return new DataSet().setState(1);
        }
    }
}
