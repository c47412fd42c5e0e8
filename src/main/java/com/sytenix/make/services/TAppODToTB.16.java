package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.services.CreateBAByOP;
import com.sytenix.stock.services.MakeInfo;
import com.sytenix.stock.services.TAppTranAD;
import com.sytenix.stock.services.TAppTranAL;
import com.sytenix.stock.services.UpdateLineStock;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.StdCommon;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.make.form.CorpConfig;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.other.workflow.WorkflowImpl;
import site.diteng.common.sign.AdminServices;
import site.diteng.common.sign.ManufactureServices;

@Scope("prototype")
@Component
public class TAppODToTB extends CustomService {

    public interface Plugin_TAppODToTB_updateStatus1 extends Plugin {

        void updateStatus1_afterPost(IHandle sender, String tbNo);
    }

    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws Exception {
        PassportRecord ps = new PassportRecord(this, "make.process.record");
        DataValidateException.stopRun(Lang.as("您没有报工单生效权限，不允许生效单据！"), !ps.isFinish());

        List<Plugin_TAppODToTB_updateStatus1> pluginsList = PluginFactory
                .getPlugins(this, Plugin_TAppODToTB_updateStatus1.class);

        double amount = 0;
        // 打开单据
        openTranDetail(cdsTranH, cdsTranB, tbNo);
        if (cdsTranH.getInt("Status_") == 1) {
            throw new DataValidateException(Lang.as("不可以重复生效单据！"));
        } else if (cdsTranH.getInt("Status_") == -1) {
            throw new DataValidateException(Lang.as("不可以确认已作废单据！"));
        } else if (cdsTranB.eof()) {
            throw new DataValidateException(Lang.as("单身记录为空，不允许确认单据！"));
        }
        boolean scanQrcode = EnableScanWPQRCode.isOn(this);
        if (scanQrcode && (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                || "231185".equals(this.getCorpNo()))) {
            if (cdsTranH.getString("DeptCode_").length() != 16 && cdsTranH.getString("DeptCode_").length() != 20) {
                throw new DataValidateException(Lang.as("报工部门必须为三级部门或者四级部门！"));
            }
            if (!Utils.isEmpty(cdsTranH.getString("TakeDept_"))
                    && cdsTranH.getString("TakeDept_").length() != 16
                    && cdsTranH.getString("TakeDept_").length() != 20) {
                throw new DataValidateException(Lang.as("转至部门必须为三级部门或者四级部门！"));
            }
        }

        if ("2".equals(cdsTranH.getString("WorkType_"))) {
            // 判断单据是否已超过订单完工数量
            boolean workFlowEnabled = AdminServices.TAppTBOptions.workflowEnabled.callLocal(this,
                    DataRow.of("tb", TBType.OP.name())).getHeadOutElseThrow().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                MakeInfo mi = new MakeInfo(this);
                OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
                MysqlQuery cdsPartInfo = new MysqlQuery(this);
                while (cdsTranB.fetch()) {
                    cdsPartInfo.clear();
                    cdsPartInfo.add("select Code_,OverScale_ from %s", "PartInfo");
                    cdsPartInfo.add("where CorpNo_='%s' and Code_='%s'", this.getCorpNo(),
                            cdsTranB.getString("PartCode_"));
                    cdsPartInfo.openReadonly();

                    double makeNum = mi.getMakeNum(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("OrdIt_"));
                    BigDecimal mDecimal = new BigDecimal(makeNum);
                    double opFinishNum = finishNum.getOPFinishNum(this, cdsTranB.getString("OrdNo_"),
                            cdsTranB.getInt("OrdIt_"), cdsTranB.getString("ProcCode_"));
                    BigDecimal opDecimal = new BigDecimal(opFinishNum);

                    if (opDecimal.compareTo(mDecimal.add(mDecimal.multiply(cdsPartInfo.getBigDecimal("OverScale_")))) > 0) {
                        // 超过时，判断是否设置如果物件自动走入库审核流程
                        String flowClass = TbUtils.getFlowClass(this, TBType.OP);
                        WorkflowImpl obj = Application.getBean(this, flowClass);
                        if (!obj.check(cdsTranH.current())) {
                            cdsTranH.edit();
                            cdsTranH.setValue("Status_", 2);
                            cdsTranH.setValue("UpdateDate_", new Datetime());
                            cdsTranH.setValue("UpdateUser_", this.getUserCode());
                            cdsTranH.post();
                            this.dataOut().head().setValue("WorkFlow_", true);
                            return true;
                        }
                    }
                }
            }
        }

        boolean isFrmPartLotNo = CusMenus.isOrderMenu(this, "FrmPartLotNo");
        //判断 一个订单序号“总数量”是否与“分箱总数量”相同，相同在生效
        if (isFrmPartLotNo) {
            // 检查 B类和C类的原因问题
            checkReject(this, tbNo);

            MysqlQuery ds = new MysqlQuery(this);
            ds.add("select OrdNo_,OrdIt_,sum(OutNum_) as OutNum_ from %s", "ProDayB");
            ds.add("where CorpNo_='%s' and TBNo_='%s'", this.getCorpNo(), tbNo);
            ds.add("group by OrdNo_,OrdIt_");
            ds.openReadonly();
            MysqlQuery ds1 = new MysqlQuery(this);
            ds1.add("select OrdNo_,OrdIt_,sum(Num_) as Num_ from %s", "t_proday_detail");
            ds1.add("where CorpNo_='%s' and TBNo_='%s' ", this.getCorpNo(), tbNo);
            ds1.add("group by OrdNo_,OrdIt_");
            ds1.openReadonly();
            while (ds1.fetch()) {
                if (ds.locate("OrdNo_;OrdIt_", ds1.getString("OrdNo_"), ds1.getString("OrdIt_"))) {
                    if (ds.getDouble("OutNum_") != ds1.getDouble("Num_")) {
                        throw new DataValidateException(String.format(Lang.as("订单 %s-%s 数量与分箱维护数量不一致，不允许生效！"),
                                ds1.getString("OrdNo_"), ds1.getString("OrdIt_")));
                    }
                }
            }
        }

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if (cdsTranH.getString("AppUser_").equals(getUserCode()))
                throw new DataValidateException(Lang.as("不允许生效自己登记的报工单！"));
        }

        //判断部门代码层次是否过深 只允许六层或者小于六层
        DataValidateException.stopRun(Lang.as("部门代码层次太深，最多只允许6层"), cdsTranH.getString("DeptCode_").length() > 6 * 5);

        this.validateProcCode(cdsTranB);

        int workType = cdsTranH.getInt("WorkType_");
        if ((workType == 2) && ("204017".equals(this.getCorpNo())
                ||"204020".equals(this.getCorpNo()))) {
            checkOrdMKFinish(cdsTranB);
        }

        cdsTranH.edit();
        cdsTranH.setValue("Status_", 1);
        cdsTranH.setValue("Final_", true);
        cdsTranH.setValue("SyncStatus_", 0);

        /*
         * 更新单据日期为当前日期
         */
        if (UpdateTBDateToEffectiveDate.isOn(this)) {
            cdsTranH.setValue("TBDate_", new FastDate());
        }

        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();

        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmPartBarcode");
        Set<String> ordNoList = new HashSet<>();
        Set<String> partList = new HashSet<>();
        Set<String> opNoList = new HashSet<>();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.setValue("Num_", cdsTranB.getDouble("OutNum_") + cdsTranB.getDouble("SrcapNum_"));
            cdsTranB.setValue("Amount_", cdsTranB.getDouble("OutNum_") * cdsTranB.getDouble("OriUP_"));
            if (!scanQrcode || isFrmPartLotNo) {
                cdsTranB.setValue("IsReceive_", true);
            }
            if (workType == 2) {
                cdsTranB.setValue("ToTF_", true);
            }
            cdsTranB.post();
            ordNoList.add(cdsTranB.getString("OrdNo_"));
            partList.add(cdsTranB.getString("PartCode_"));
            // 检查扫描的条码数量与报工数量是否一致
            if (isOrderMenu) {
                checkScanBarcode(tbNo, cdsTranB.getString("OrdNo_"), cdsTranB.getString("OrdIt_"),
                        cdsTranB.getString("ProcCode_"), cdsTranB.getDouble("OutNum_"));
            }
            // 累计单据金额
            amount += cdsTranB.getDouble("Amount_");

            // 扫码时候，手机扫码入库
            if (!scanQrcode) {
                // 部门转仓中间库
                if (!"".equals(cdsTranB.getString("TakeDept_"))) {
                    UpdateLineStock upTakeDept = Application.getBean(this, UpdateLineStock.class);
                    upTakeDept.setTbNo(cdsTranB.getString("TBNo_"));
                    upTakeDept.setIt(cdsTranB.getInt("It_"));
                    upTakeDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                    upTakeDept.setDeptCode(cdsTranB.getString("TakeDept_").length() > 12 ? cdsTranB.getString("TakeDept_").substring(0, 12) : cdsTranB.getString("TakeDept_"));
                    upTakeDept.setLineCode(cdsTranB.getString("LineDept_").length() > 16 ? cdsTranB.getString("LineDept_").substring(0, 16) : cdsTranB.getString("LineDept_"));
                    upTakeDept.setPartCode(cdsTranB.getString("PartCode_"));
                    upTakeDept.setInNum(cdsTranB.getDouble("OutNum_"));
                    upTakeDept.exec();
                }

                // 部门仓库扣账
                UpdateLineStock upDept = Application.getBean(this, UpdateLineStock.class);
                upDept.setTbNo(cdsTranB.getString("TBNo_"));
                upDept.setIt(cdsTranB.getInt("It_"));
                upDept.setTBDate(cdsTranH.getFastDate("TBDate_"));
                upDept.setDeptCode(cdsTranB.getString("DeptCode_").length() > 12 ? cdsTranB.getString("DeptCode_").substring(0, 12) : cdsTranB.getString("DeptCode_"));
                upDept.setLineCode(cdsTranB.getString("WatchStaff_").length() > 16 ? cdsTranB.getString("WatchStaff_").substring(0, 16) : cdsTranB.getString("WatchStaff_"));
                upDept.setPartCode(cdsTranB.getString("PartCode_"));
                upDept.setOutNum(cdsTranB.getDouble("Num_"));
                upDept.setSrcapNum(cdsTranB.getDouble("SrcapNum_"));
                upDept.exec();
            }

            // find opNo list
            if (!"".equals(cdsTranB.getString("OPNo_"))) {
                opNoList.add(cdsTranB.getString("OPNo_"));
                updateOPNo(cdsTranB.getString("OPNo_"), cdsTranB.getInt("OPIt_"), cdsTranB.getDouble("OutNum_"));
            }

            /*
             * 适用于 PDA 扫码报工，报工单生效后，自动将产品转入转至部门
             */
            if (scanQrcode && !isFrmPartLotNo) {
                if (!cdsTranB.getBoolean("IsReceive_") && cdsTranB.current().hasValue("TakeDept_")) {
                    // 开始入库并扣减在制品数量
                    ManufactureServices.TAppODToTB.receiveBody.callLocal(this, cdsTranB.current().setValue("IsReceive_", true)).elseThrow();
                }
            }
        }

        this.updateStatusBA(cdsTranB, partList, ordNoList);
        // 报工单生效后，更新工序的完工数
        this.updateOPProcess(opNoList);

        cdsTranH.edit();
        cdsTranH.setValue("TAmount_", amount);
        cdsTranH.post();

        DataRow dataRow = new DataRow();
        dataRow.setValue("tbNo", tbNo);
        dataRow.setValue("deptCode", cdsTranH.getString("DeptCode_"));
        dataRow.setValue("toFinal", true);

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011024".equals(cdsTranH.getString("DeptCode_"))) {//配节
                dataRow.setValue("class1", Lang.as("配节类"));
                this.appendBA(dataRow, cdsTranB);
            }
        }

        if (StdCommon.CUSTOMER_HengWang(this)) {
            if ("100500011019".equals(cdsTranH.getString("DeptCode_"))) {//音筑
                dataRow.setValue("class1", "");
                this.appendBA(dataRow, cdsTranB);
            }
        }

        // 判断部门是否需要推送完工入库信息
        if ((!scanQrcode || isFrmPartLotNo) && (workType == 2)) {
            // 调整工单的完工数量 做个异常控制,满足条件再写入
            if (CorpConfig.effectOPValidateBA(this)) {
                this.validateBA(cdsTranB);
            }
            // 追加其它出库单加入生产单的编号
            String adNo = TAppTranAD.AppendTranAD(this, cdsTranH.current(), cdsTranB);
            // 注入自定义挂接的方式
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {//取TranAD的编号做为TranAL的上层编号;
                TAppTranAL.AppendTranAL(this, cdsTranH, adNo);
            }
        }

        // 更新报工和制令关联表
        Application.getBean(OPFinishNum.class).flush(this);
        // 更新部门待工数
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        // 更新当日产能表
        Application.getBean(ProcDayWithOrder.class).flush(this);

        String tempStr = String.format(Lang.as("%s 确认了草稿状态的报工单 %s"), getSession().getUserName(), tbNo);
        HistoryLevel.Year1.append(this, tempStr);

        pluginsList.forEach(plugin -> {
            plugin.updateStatus1_afterPost(this, tbNo);
        });
        return true;
    }

    // 检查 B类和C类的原因问题
    private void checkReject(IHandle handle, String tbNo) throws DataValidateException {
        MysqlQuery mq = new MysqlQuery(handle);
        mq.add("select * from %s", "t_proday_detail");
        mq.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), tbNo);
        mq.open();
        mq.first();
        while (mq.fetch()) {
            if (mq.getInt("Reject_") == 2 || mq.getInt("Reject_") == 3) {
                if (Utils.isEmpty(mq.getString("Cause_"))) {
                    throw new DataValidateException(Lang.as("分箱数据维护B等和C等异常原因不能为空"));
                }
            }
        }
    }

    // 检查扫描的条码数量与报工数量是否一致
    private void checkScanBarcode(String tbNo, String ordNo, String ordIt, String procCode, double num) throws DataValidateException {
        if ("".equals(ordNo)) {
            return;
        }
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", "tranbarcode");
        ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s and ProcCode_='%s' and OPNo_='%s'",
                this.getCorpNo(), ordNo, ordIt, procCode, tbNo);
        ds.openReadonly();
        if (ds.eof()) {
            return;
        }
        double size = ds.size();
        if (size != num) {
            throw new DataValidateException(String.format(Lang.as("订单 %s 序 %s 制程 %s 已扫描数量 %s，报工数量 %s，二者不一致，不允许生效！"),
                    ordNo, ordIt, procCode, size, num));
        }

    }

    // 检查订单是否已完成或已结案
    private void checkOrdMKFinish(MysqlQuery cdsTranB) throws DataException {
        StringBuilder build = new StringBuilder();
        MysqlQuery ds = new MysqlQuery(this);
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            String ordNo = cdsTranB.getString("OrdNo_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            ds.clear();
            ds.add("select MKFinish_ from %s", "OrdB");
            ds.add("where CorpNo_='%s' and TBNo_='%s' and It_=%s", getCorpNo(), ordNo, ordIt);
            ds.openReadonly();
            if (ds.eof()) {
                throw new DataQueryException(String.format(Lang.as("订单 %s-%s 不存在"), ordNo, ordIt));
            }
            if (ds.getInt("MKFinish_") != 0) {
                build.append(cdsTranB.getString("It_")).append("，");
            }
        }

        if (!Utils.isEmpty(build.toString())) {
            throw new DataValidateException(String.format(Lang.as("序 %s 对应产品已完成或已结案，不允许再报工入库！"),
                    build.toString()));
        }
    }

    /**
     * 根据报工单生成完工入库单
     *
     * @param dataRow  单号、部门、类别等参数
     * @param cdsTranB detail
     * @throws DataException
     */
    private String appendBA(DataRow dataRow, MysqlQuery cdsTranB) throws DataException {
        String tbNo = dataRow.getString("tbNo");
        String deptCode = dataRow.getString("deptCode");
        String class1 = dataRow.getString("class1");
        boolean toFinal = dataRow.getBoolean("toFinal");
        CreateBAByOP obj = new CreateBAByOP();
        obj.init(this);
        obj.setOpNo(tbNo);
        obj.setDeptCode(deptCode);
        obj.setClass1(class1);
        obj.setDsOP(cdsTranB);
        obj.setToFinal(toFinal);
        obj.setProcCode(this.dataIn().head().getString("ProcCode_"));

        if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
            obj.setTbDate(dataRow.getFastDate("tbDate"));
            obj.createBA_JiangShan();
        } else {
            obj.createBA();
        }
        return obj.getBaNo();
    }

}
