package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.redis.Locker;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.PassportRecord;
import com.sytenix.stock.services.UpdateLineStock;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.corp.EnableScanWPQRCode;
import site.diteng.common.admin.services.options.corp.SupplyQuotationGrade;
import site.diteng.common.admin.services.options.user.AllowScanBarcodeToOP;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.ManufactureServices;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    public boolean Modify() throws DataValidateException, TBNoNotFindException, WorkingException, DataQueryException,
            ServiceExecuteException, PartNotFindException {
        DataRow headIn = this.dataIn().head();
        // 防止重复提交处理
        String tbNo = headIn.getString("TBNo_"); // 单号
        String key = String.join(".", this.getCorpNo(), tbNo);
        // The lock key is corp plus order number, so two saves of the same order in one corp never
        // run together. The lock and the transaction both close at the end of the block, so the
        // refresh calls after it run unlocked and after commit.
        try (Locker lock = new Locker(TAppODToTB.class.getSimpleName(), key); Transaction tx = new Transaction(this)) {
            // If the lock is not obtained within the 3000 wait, this fails with a retry message
            // instead of queueing the second submit.
            if (!lock.requestLock("advanceRollback", 3000))
                throw new WorkingException("网络异常，请重新操作");
            // 检查是否越过报工单修改权限
            PassportRecord ps = new PassportRecord(this, "make.process.record");
            DataValidateException.stopRun(Lang.as("您没有报工单修改权限，不允许修改单据！"), !ps.isModify());

            // 判定单号是否为空
            DataValidateException.stopRun(Lang.as("单据编号不允许为空！"), "".equals(tbNo));
            // 打开相关单据数据；1、表头；2、表身
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            this.openTranDetail(cdsTranH, cdsTranB, tbNo);

            // 保存前检查项目
            DataValidateException.stopRun(Lang.as("不能保存已生效的单据！"), cdsTranH.getBoolean("Final_"));
            DataValidateException.stopRun(Lang.as("不能保存已作废的单据！"), cdsTranH.getInt("Status_") == -1);
            // This returns fail without commit, so nothing written in this transaction is kept.
            boolean disable = this.getWHCodeDisable(headIn.getString("WHCode_"));
            if (disable)
                return fail(String.format(Lang.as("当前仓别 %s 已被停用，请您更换仓别后再继续作业！"), headIn.getString("WHCode_")));

            // This must be read before copyRecord overwrites the header. The OEM_214021 branch
            // uses it to decide whether row staff codes come from the row or from the header.
            boolean changed = !Objects.deepEquals(cdsTranH.getString("StaffCodes_"), headIn.getString("StaffCodes_"));

            if (headIn.getDatetime("TBDate_").isEmpty()) {
                throw new DataValidateException(Lang.as("单据日期不能为空"));
            }

            // copyRecord copies every header field from the input, including UID_. The stored UID_
            // is saved here and put back after the copy.
            int uid = cdsTranH.getInt("UID_");

            //赋值前仓库是否改过了
            boolean modifyCWCode = !cdsTranH.getString("WHCode_").equals(headIn.getString("WHCode_"));

            cdsTranH.edit();
            // 赋值，包括单据编号等
            cdsTranH.copyRecord(headIn, cdsTranH.fields());
            cdsTranH.setValue("UID_", uid);
            // 重置是否自动入库的判断
            boolean ais = headIn.getInt("WorkType_") == 2;
            cdsTranH.setValue("AutoInStock_", ais);

            if (headIn.hasValue("StaffCodes_"))
                cdsTranH.setValue("StaffCodes_", headIn.getString("StaffCodes_"));

            // 更新修改资料
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());


            if (headIn.getDatetime("StartTime_").isEmpty())
                cdsTranH.setValue("StartTime_", null);

            if (headIn.getDatetime("EndTime_").isEmpty())
                cdsTranH.setValue("EndTime_", null);

            cdsTranH.setValue("WorkTime_", headIn.getDouble("WorkTime_"));

            // The take department is filled in only when the order has no stored rows yet, is not
            // auto in stock, has no TakeDept_, and has at least one input row. Only the first
            // input row's WPNo_ is used.
            if (!ais && (!cdsTranH.current().hasValue("TakeDept_")) && (dataIn().size() > 0) && cdsTranB.size() == 0) {
                dataIn().first();
                String wkNo = dataIn().getString("WPNo_");

                String takeDept = this.getTakeDept(wkNo);

                if (!Utils.isEmpty(takeDept)) {
                    cdsTranH.setValue("TakeDept_", takeDept);
                    cdsTranH.setValue("WorkType_", 1);
                }
            }

            // This is checked before post, so a header with a ManageNo_ over 30 characters is
            // never posted.
            if (cdsTranH.getString("ManageNo_").length() > 30)
                throw new DataValidateException(Lang.as("管理编号输入过长，不允许超过30个字符，请重新输入！"));
            // 提交更改
            cdsTranH.post();
            // 检查报工部门
            if ("".equals(cdsTranH.getString("DeptCode_")))
                throw new DataValidateException(Lang.as("报工部门不允许为空！"));
            // 单身记录数不能超过500笔
            DataValidateException.stopRun(Lang.as("单身记录超过500笔，不允许保存，请您分多张单据保存！"), dataIn().size() > 500);

            // 确认当前主体账套是否扫码报工
            boolean scanQrcode = EnableScanWPQRCode.isOn(this);

            // 取出传来的实体数据，待会还要比对哪个是新值，哪个是旧值
            DataSet dataIn = this.dataIn();

            // 如果传递来的itNo与原来的itNo不相同，就进行删除
            cdsTranB.first();
            // Stored rows whose It_ is not in the input are removed. There is no next() after
            // delete, because the delete leaves the cursor on the following row.
            while (!cdsTranB.eof()) {
                // 如果记录存在，则忽略
                if (dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                    cdsTranB.next();
                    continue;
                }
                // 刪除前检查此笔是否是来源扫码添加
                if (this.verifyScan(cdsTranB.getString("OrdNo_"), cdsTranB.getInt("It_"), tbNo)) {
                    if (!headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                    }
                }


                if (scanQrcode) {
                    if (cdsTranB.getBoolean("IsReceive_")) {
                        // 如果需要扫码且已领取纸质报工单，则取消领取
                        DataRow paramRow = new DataRow();
                        paramRow.setValue("TBNo_", tbNo);
                        paramRow.setValue("It_", cdsTranB.getInt("It_"));
                        paramRow.setValue("IsReceive_", false);

                        var resultRow = ManufactureServices.TAppODToTB.receiveBody.callLocal(this, paramRow);
                        resultRow.elseThrow();
                    }
                }

                // 减少相应占用的库存
                UpdateLineStock stock = Application.getBean(this, UpdateLineStock.class);
                // The stock release runs before the row delete, because it needs this row's It_.
                stock.setTbNo(tbNo);
                stock.setIt(cdsTranB.getInt("It_"));
                stock.delete();
                // 删除未传来的项目
                cdsTranB.delete();
            }

            double workTime = 0;
            ProcDeputeWithNum withNum = Application.getBean(ProcDeputeWithNum.class);
            BatchCache<PartinfoEntity> partInfoBatch = EntityQuery.findBatch(this, PartinfoEntity.class);
            MysqlQuery ds = new MysqlQuery(this);
            boolean allowScan = AllowScanBarcodeToOP.isOn(this);
            dataIn.first();
            while (dataIn.fetch()) {
                // 检查数量项
                if (dataIn.current().hasValue("Kilograms_") && !Utils.isNumeric((dataIn.getString("Kilograms_")))) {
                    throw new DataValidateException(Lang.as("公斤(Kilograms_)输入有误，它只能输入数字"));
                }
                // 如果记录存在，则修改，反之新增
                if (cdsTranB.locate("It_", dataIn.getInt("It_")))
                    cdsTranB.edit();
                else {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    // 完工入库默认仓别的取得
                    if (!dataIn.current().hasValue("DefaultCW_")) {
                        partInfoBatch.get(dataIn.getString("PartCode_")).ifPresent(item -> {
                            cdsTranB.setValue("DefaultCW_", item.getDefaultCW_());
                        });
                    }
                }

                // 如果单身的以下信息被修改，则取消已领取的纸质报工单
                if ((!cdsTranB.getString("TakeDept_").equals(dataIn.getString("TakeDept_"))
                        || !cdsTranB.getString("LineDept_").equals(dataIn.getString("LineDept_"))
                        || !cdsTranB.getString("WatchStaff_").equals(dataIn.getString("WatchStaff_"))
                        || cdsTranB.getDouble("OutNum_") != dataIn.getDouble("OutNum_")
                        || cdsTranB.getDouble("SrcapNum_") != dataIn.getDouble("SrcapNum_"))
                ) {
                    if (scanQrcode) {
                        if (cdsTranB.getBoolean("IsReceive_")) {
                            // 如果需要扫码且已领取纸质报工单，则取消领取
                            DataRow paramRow = new DataRow();
                            paramRow.setValue("TBNo_", tbNo);
                            paramRow.setValue("It_", dataIn.getInt("It_"));
                            paramRow.setValue("IsReceive_", false);

                            var resultRow = ManufactureServices.TAppODToTB.receiveBody.callLocal(this, paramRow);
                            resultRow.elseThrow();
                        }
                    }
                }

                String ordNo = dataIn.getString("OrdNo_");
                int ordIt = dataIn.getInt("OrdIt_");

                String deptCode = cdsTranH.getString("DeptCode_");
                String procCode = dataIn.getString("ProcCode_");
                String partCode = dataIn.getString("PartCode_");
                double num = dataIn.getDouble("Num_");

                // The stored Num_ is compared before copyRecord overwrites it. A new row has no
                // stored Num_, so any nonzero quantity takes this path.
                if (cdsTranB.getDouble("Num_") != num) {
                    if ("222019".equals(this.getCorpNo())) {
                        getMKToOPDetail(dataIn, tbNo, num, partCode, procCode);
                    }

                    if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        existOPToBA(tbNo);
                    }

                    if (SupplyQuotationGrade.isOn(this)) {
                        // 数量变更时自动更新一次工价
                        double aDefault = cdsTranB.getDouble("OriUP_");
                        // The new unit price is written back into the input row, and copyRecord
                        // then carries it into the body. For example, oriUP 2.5 with num 40 gives
                        // Amount_ 100. A result of 0 keeps the incoming OriUP_ and Amount_.
                        double oriUP = withNum.getProcDeputeUP1(this, deptCode, procCode, partCode, num, aDefault);
                        if (oriUP != 0) {
                            dataIn().setValue("OriUP_", oriUP);
                            dataIn().setValue("Amount_", oriUP * num);//更新金额
                        }
                    }
                }

                // Rows are matched by the incoming It_, then renumbered to the input record
                // number, so body It_ follows the input order.
                cdsTranB.setValue("It_", dataIn.recNo());// 确保it相同

                // 确认该单是通过扫描条码添加
                if (this.verifyScan(ordNo, ordIt, tbNo)) {
                    if (!allowScan && !headIn.hasValue("ScanBarcode")) {
                        throw new DataValidateException(Lang.as("该单是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    }
                }

                // With CheckToBA, each row's order line must exist in WorkPlan and have ToBA_ = 1.
                // Backslashes and quotes in OrdNo_ are escaped because the value is spliced into
                // the SQL text.
                if (headIn.hasValue("CheckToBA")) {
                    // 检查是否已经领料
                    ds.clear();
                    ds.setMaximum(1);
                    ds.add("select * from %s", "WorkPlan");
                    ds.add("where CorpNo_='%s' and OrdNo_='%s' and OrdIt_=%s", this.getCorpNo(),
                            ordNo.replace("\\", "\\\\").replace("'", "''"), ordIt);
                    ds.openReadonly();
                    if (ds.eof()) {
                        throw new DataQueryException(String.format(Lang.as("订单 %s，序 %s 还未派工，不允许添加到报工单！"), ordNo, ordIt));
                    } else if (ds.getInt("ToBA_") != 1) {
                        throw new DataValidateException(
                                String.format(Lang.as("订单 %s，序 %s 还未领料，不允许添加到报工单！"), ordNo, ordIt));
                    }
                }

                // Only these fields are copied as a block. The optional fields below are set only
                // when present, so a missing key keeps the stored value on edited rows.
                cdsTranB.copyRecord(dataIn.current(), new String[]{"OrdNo_", "OrdIt_", "ProcCode_", "PartCode_", "Rate1_", "Num1_",
                        "Num_", "OriUP_", "Amount_", "Remark_", "Final_", "OutNum_", "SrcapNum_"});
                cdsTranB.setValue("Quality_", dataIn.getString("Quality_"));
                cdsTranB.setValue("QCRetNum_", dataIn.getDouble("QCRetNum_"));

                if (dataIn.current().hasValue("OPNo_")) {
                    cdsTranB.setValue("OPNo_", dataIn.getString("OPNo_"));
                }
                if (dataIn.current().hasValue("OPIt_")) {
                    cdsTranB.setValue("OPIt_", dataIn.getString("OPIt_"));
                }
                if (dataIn.current().hasValue("Kilograms_")) {
                    cdsTranB.setValue("Kilograms_", dataIn.getDouble("Kilograms_"));
                }
                if (dataIn.current().hasValue("Num2_")) {
                    cdsTranB.setValue("Num2_", dataIn.getDouble("Num2_"));
                }

                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                    if (!dataIn.current().hasValue("StaffCodes_")) {
                        cdsTranB.setValue("StaffCodes_", "");
                    } else {
                        cdsTranB.setValue("StaffCodes_", dataIn.current().getString("StaffCodes_"));
                    }
                    cdsTranB.setValue("MachineHead_", dataIn.getString("MachineHead_"));
                }
                if (PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    // If the header staff codes were not changed, each row keeps its own codes.
                    // Otherwise the header value is pushed to every row.
                    if (!changed)
                        cdsTranB.setValue("StaffCodes_", dataIn.getString("StaffCodes_"));
                    else cdsTranB.setValue("StaffCodes_", headIn.getString("StaffCodes_"));
                }

                if (dataIn.current().hasValue("Technician_")) {
                    cdsTranB.setValue("Technician_", dataIn.getString("Technician_"));
                }
                cdsTranB.setValue("MachineNo_", dataIn.getString("MachineNo_"));

                if (dataIn.current().hasValue("DefectiveNum_")) {
                    cdsTranB.setValue("DefectiveNum_", dataIn.getDouble("DefectiveNum_"));
                }

                if (dataIn.current().hasValue("DefaultCW_")) {
                    cdsTranB.setValue("DefaultCW_", dataIn.getString("DefaultCW_"));
                }

                cdsTranB.setValue("OverDays_", dataIn.getInt("OverDays_"));

                if (dataIn.current().hasValue("WPNo_")) {
                    cdsTranB.setValue("WPNo_", dataIn.getString("WPNo_"));
                }

                if (dataIn.current().hasValue("ReworkNum_")) {
                    cdsTranB.setValue("ReworkNum_", dataIn.getString("ReworkNum_"));
                }
                cdsTranB.setValue("IsReceive_", dataIn.getBoolean("IsReceive_"));
                cdsTranB.setValue("DeptCode_", dataIn.getString("DeptCode_"));
                cdsTranB.setValue("WatchStaff_", dataIn.getString("WatchStaff_"));

                // The rule is plain string containment: WatchStaff_ must contain DeptCode_ as a
                // substring.
                if (cdsTranB.current().hasValue("WatchStaff_")) {
                    if (!cdsTranB.getString("WatchStaff_").contains(cdsTranB.getString("DeptCode_")))
                        throw new DataQueryException(Lang.as("报工线别必须是报工部门的子部门"));

                }
                cdsTranB.setValue("LineDept_", dataIn.getString("LineDept_"));
                cdsTranB.setValue("TakeDept_", dataIn.getString("TakeDept_"));
                // The header WorkTime_ set earlier from the input is replaced by this sum of row
                // work times.
                workTime += dataIn.getDouble("WorkTime_");
                cdsTranB.setValue("WorkTime_", dataIn.getDouble("WorkTime_"));
                cdsTranB.setValue("WorkNum_", dataIn.getInt("WorkNum_"));
                cdsTranB.setValue("CWCode_", dataIn.getString("CWCode_")); // 默认仓别

                // 表头仓别改过则同步到单身
                if (modifyCWCode) {
                    cdsTranB.setValue("CWCode_", cdsTranH.getString("WHCode_"));
                }

                // 将表头的领用部门存入表身以便生效时领用
                if (cdsTranH.current().hasValue("TakeDept_")) {
                    cdsTranB.setValue("TakeDept_", cdsTranH.getString("TakeDept_"));
                }

                cdsTranB.post();
            }
            this.setBodyReindex(cdsTranB);
            // 按WPNo_与WatchStaff_分组取WorkNum_最大值，再相加
            Map<String, List<DataRow>> map = dataIn().records().stream().collect(Collectors.groupingBy(item -> item.getString("WPNo_") + item.getString("WatchStaff_")));
            int workNum = map.keySet().stream().mapToInt(item ->
                    map.get(item).stream().mapToInt(value -> value.getInt("WorkNum_")).max().orElse(0)
            ).sum();

            cdsTranH.edit();
            // 更新工时及人数
            cdsTranH.setValue("WorkTime_", workTime);
            cdsTranH.setValue("WorkNum_", workNum);
            cdsTranH.post();
            // 返回新数据
            dataOut().head().copyValues(cdsTranH.current());
            dataOut().appendDataSet(cdsTranB);
            // 确认
            tx.commit();
        }

        // 刷新成品完工数
        Application.getBean(OPFinishNum.class).flush(this);

        // 刷新工序报工数
        Application.getBean(ProcDeputeWithNum.class).flush(this);

        // 刷新工序日结
        Application.getBean(ProcDayWithOrder.class).flush(this);

        // The three refreshes above run after commit and outside the lock. A failure in them
        // leaves the saved order committed.
        return true;

    }

}
