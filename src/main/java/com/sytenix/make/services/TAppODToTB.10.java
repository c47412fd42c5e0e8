package com.sytenix.make.services;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.log.KnowallException;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.ui.core.UrlRecord;

import com.sytenix.make.entity.Prodayb;
import com.sytenix.stock.services.MakeInfo;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.config.MyConfig;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.QRCodeEntity;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.make.entity.WorkplanEntity;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Prototype-scoped service for production daily reports (ProDayH/ProDayB). Each request gets its
 * own instance, so the dataIn/dataOut state is never shared between calls.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    private static Logger log = LoggerFactory.getLogger(TAppODToTB.class);

    @Autowired
    private UserList userList;

    /**
     * Lists lines from final daily reports for one process. FinishNum on each line is the quantity
     * already received on final AD documents for the same order line. Throws when nothing matches,
     * so a true result always has at least one row.
     */
    public boolean SearchOPToAD() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // 查询条件
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("IsReceive_")) {
            f.byField("b.IsReceive_", headIn.getBoolean("IsReceive_"));
        }
        if (headIn.hasValue("TBDate_From"))
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f.byField("h.Final_", 1);
        // Unlike the other filters, ProcCode_ is applied whether or not the caller sent it.
        f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        // 正式查询
        f.add("select b.CorpNo_,b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.ProcCode_,");
        f.add("b.OriUP_,b.Rate1_,b.Num_,b.Amount_,b.Final_,b.Remark_,h.TBDate_,h.DeptCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,pi.CWCode_,b.DefaultCW_,pi.DefaultCW_ as partDefaultCW,");
        // FinishNum covers every final AD document of the company for the same OrdNo_ and OrdIt_,
        // not just this report. It is 0 when there are none.
        f.add("(select ifnull(sum(Num_),0) from %s tb", "TranC2B");
        f.add("inner join %s th on th.CorpNo_=tb.CorpNo_ and th.TBNo_=tb.TBNo_", "TranC2H");
        f.add("where th.CorpNo_='%s' and th.TB_='%s' and th.Final_=1 and tb.CorpNo_=b.CorpNo_", getCorpNo(),
                TBType.AD.name());
        f.add("and tb.OrdNo_=b.OrdNo_ and tb.OrdIt_=b.OrdIt_) as FinishNum");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.setOrderText("order by b.TBNo_,b.It_,b.ProcCode_,b.PartCode_");
        MysqlQuery cdsTmp = f.openReadonly();
        DataValidateException.stopRun(Lang.as("未找到符合查询条件的数据，请重新查询！"), cdsTmp.eof());
        DataSet dataOut = dataOut().appendDataSet(cdsTmp);

        // 补充部门名称
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // 补充工艺名称
        BatchCache<BomProcessEntity> procBatch = EntityQuery.findBatch(this, BomProcessEntity.class);
        // Rewind after appendDataSet so the fetch loop visits every appended row.
        dataOut.first();
        while (dataOut.fetch()) {
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
            dataOut.setValue("DeptName_", deptName);
            String procName = procBatch.getOrDefault(BomProcessEntity::getName_, dataOut.getString("ProcCode_"));
            dataOut.setValue("ProcName_", procName);
            // 补充默认仓库，如果明细中有值，就用明细的
            if (!dataOut.current().hasValue("DefaultCW_") && dataOut.current().hasValue("partDefaultCW")) {
                dataOut.setValue("DefaultCW_", dataOut.getString("partDefaultCW"));
            }
        }
        return true;
    }

    /**
     * 生产日报报表数据
     */
    public boolean GetReportData() throws ServiceExecuteException, DataValidateException {
        DataRow headIn = dataIn().head();
        // 初始化报表信息
        ReportOptions app = new ReportOptions(this);
        DataRow cdsTranH = dataOut().head();
        DataSet cdsTranB = dataOut();
        // 开始进行读档及相关转换
        String opNo = headIn.getString("TBNo_");
        if ("".equals(opNo))
            throw new DataValidateException(Lang.as("生产日报表单号不允许为空!"));
        MysqlQuery cdsTmp = new MysqlQuery(this);
        cdsTmp.add("select h.TBNo_,h.TBDate_,h.PlanNum_,h.WorkNum_,h.Logistics_,h.FastMail_,");
        cdsTmp.add("h.DeptCode_,h.WorkTime_,h.PrintTimes_,h.Remark_,h.AppUser_,h.TakeDept_,h.WHCode_");
        cdsTmp.add("from %s h", "ProDayH");
        cdsTmp.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", opNo).build();
        cdsTmp.open();

        MysqlQuery query5 = new MysqlQuery(this);

        // If the header is not found, the detail query still runs and the head stays empty, so
        // DeptCode_ in QrCode below is then empty.
        if (!cdsTmp.eof()) {
            cdsTranH.setValue("TBNo_", cdsTmp.getString("TBNo_"));
            cdsTranH.setValue("TBDate_", cdsTmp.getFastDate("TBDate_"));
            BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
            String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("DeptName_", deptName);
            cdsTranH.setValue("DeptCode_", cdsTmp.getString("DeptCode_"));
            cdsTranH.setValue("PlanNum_", cdsTmp.getDouble("PlanNum_"));
            cdsTranH.setValue("WorkNum_", cdsTmp.getDouble("WorkNum_"));
            cdsTranH.setValue("WorkTime_", cdsTmp.getDouble("WorkTime_"));
            cdsTranH.setValue("PrintTimes_", cdsTmp.getInt("PrintTimes_"));
            cdsTranH.setValue("Remark_", cdsTmp.getString("Remark_"));
            cdsTranH.setValue("Logistics_", cdsTmp.getString("Logistics_"));
            cdsTranH.setValue("FastMail_", cdsTmp.getString("FastMail_"));
            String appUser = cdsTmp.getString("AppUser_");

            cdsTranH.setValue("AppUser_", userList.getName(appUser));//审核人
            cdsTranH.setValue("PrintUser_", userList.getName(getUserCode()));//打印人
            cdsTranH.setValue("CorpName_", app.getCorpName());
            String takeDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, cdsTmp.getString("TakeDept_"));
            cdsTranH.setValue("TakeDeptName_", takeDeptName);

            cdsTranH.setValue("WHCode_", cdsTmp.getString("WHCode_"));
            // For this company only, contact and mobile come from the supplier whose ShortName_
            // equals the department name.
            if ("222019".equals(getCorpNo())) {
                query5.clear();
                query5.add("select Contact_,Mobile_ from %s", "supinfo");
                query5.addWhere().eq("CorpNo_", getCorpNo()).eq("ShortName_", deptName).build();
                query5.open();
                if (!query5.eof()) {
                    cdsTranH.setValue("Contact_", query5.getString("Contact_"));
                    cdsTranH.setValue("Mobile_", query5.getString("Mobile_"));
                }
            }

        }
        // 读取生产日报明细
        cdsTmp.clear();
        cdsTmp.add("select b.TBNo_,b.It_,b.OrdNo_,b.OrdIt_,b.PartCode_,b.OrdNo_,b.OrdIt_,b.OriUP_,");
        // For this company, lines are grouped by PartCode_ and OutNum_ is summed. The other
        // columns then come from one row of each group.
        if ("222019".equals(getCorpNo())) {
            cdsTmp.add("sum(b.OutNum_) as Num_,");
        } else {
            cdsTmp.add("b.OutNum_ as Num_,");
        }
        cdsTmp.add("b.Num1_,b.Amount_,b.Remark_,pi.Desc_,pi.Spec_,pi.BoxUnit_,pi.Unit_,bp.Name_ as ProcName_,");
        cdsTmp.add("b.SrcapNum_,pi.Remark_ as StContName_,pi.LastSupCode_,od.OutDate_,b.WPNo_,b.StaffCodes_,");
        cdsTmp.add("b.MachineHead_,b.WPNo_,b.ProcCode_");
        cdsTmp.add("from %s b", "ProDayB");
        cdsTmp.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        cdsTmp.add("inner join %s bp on b.CorpNo_=bp.CorpNo_ and b.ProcCode_=bp.Code_", "BOMProcess");
        // Inner joins drop any line whose part, process or order header has no match.
        cdsTmp.add("inner join %s od on b.CorpNo_=od.CorpNo_ and b.OrdNo_=od.TBNo_", "OrdH");
        cdsTmp.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", opNo).build();
        // 这个客户只显示汇总项
        if ("222019".equals(getCorpNo())) {
            cdsTmp.add("group by b.PartCode_");
        }

        cdsTmp.add("order by b.It_");
        cdsTmp.open();

        BatchCache<WorkplanEntity> findWKBatch = EntityQuery.findBatch(this, WorkplanEntity.class);
        MakeInfo mi = new MakeInfo(this);
        OPFinishNum finishNum = Application.getBean(OPFinishNum.class);
        // Plan output is loaded once for all orders in the report. The key is WPNo_ and ProcCode_
        // joined with no separator, e.g. "WP01" + "P2" = "WP01P2". Rows need a non-null WPNo_ and
        // meet the IsReceive_/Final_ condition.
        Set<String> ordSet = cdsTmp.records().stream().map(item -> item.getString("OrdNo_")).collect(Collectors.toSet());
        Map<String, Double> wkOutNum = new HashMap<>();
        // Skipped for an empty order set, so no query runs with an empty IN list.
        if (ordSet.size() > 0) {
            wkOutNum = EntityQuery.findMany(this, Prodayb.class, (Consumer<SqlWhere>) where -> where.in("OrdNo_", ordSet).isNull("WPNo_", false).AND().or().eq("IsReceive_", true).eq("Final_", true)).stream().collect(Collectors.groupingBy(k -> k.getWPNo_() + k.getProcCode_(), Collectors.summingDouble(Prodayb::getOutNum_)));
        }
        // Staff code-to-name map, loaded once and reused for every row.
        final Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        while (cdsTmp.fetch()) {
            cdsTranB.append();
            cdsTranB.current().copyValues(cdsTmp.current(), "TBNo_", "It_", "OrdNo_", "OrdIt_", "PartCode_", "BoxUnit_",
                    "Spec_", "Unit_", "OriUP_", "Num_", "Num1_", "Amount_", "Remark_", "ProcName_", "Desc_",
                    "SrcapNum_", "StContName_", "WPNo_");
            // wpNo comes from WPNo_, or from Remark_ when WPNo_ is empty. It stays "" when both
            // are empty. The plan lookup below uses WPNo_ only.
            String wpNo = "";
            String ordNo = cdsTranB.getString("OrdNo_");
            String procCode = cdsTmp.getString("ProcCode_");
            int ordIt = cdsTranB.getInt("OrdIt_");
            // 优先用生产计划单号WPNo_，否则用备注Remark_
            if (!Utils.isEmpty(cdsTmp.getString("WPNo_"))) {
                wpNo = cdsTmp.getString("WPNo_");
            } else if (!Utils.isEmpty(cdsTmp.getString("Remark_"))) {
                wpNo = cdsTmp.getString("Remark_");
            }
            if ("214011".equals(getCorpNo())) {
                // 管理编号
                cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
                cdsTranB.setValue("WPNum_", getWorkPlanNum(wpNo));
                cdsTranB.setValue("InNum", getInNum(wpNo));
                // Example: plan 100, output 90, scrap 5 gives LostRate 5.
                cdsTranB.setValue("LostRate", cdsTranB.getDouble("WPNum_") - cdsTranB.getDouble("Num_") - cdsTranB.getDouble("SrcapNum_"));
            }
            if ("222019".equals(getCorpNo())) {
                cdsTranB.setValue("OutDate_", cdsTmp.getString("OutDate_"));
                // getUsedAndOdNum sets MakeNum, but the plan lookup and the no-plan branch below
                // overwrite it. Its value survives only when WPNo_ is set and no plan is found.
                cdsTranB.setValue("ODNum_", getODNum(cdsTmp.getString("OrdNo_")));
                // 用料及生产数
                getUsedAndOdNum(cdsTranB);

            }
            // Applied to every company, after the company-specific block.
            cdsTranB.setValue("ManageNo_", getManageNo(cdsTmp.getString("OrdNo_")));
            // 计划
            findWKBatch.get(cdsTranB.getString("WPNo_")).ifPresent(item -> {
                cdsTranB.setValue("MakeNum", item.getNum_());
                // 如果生产计划未指定工序，视为汇报必为最后一个工序
                cdsTranB.setValue("NoWP_ProcCode", Utils.isEmpty(item.getProcCode_()));
            });
            // 生产数
            double makeNum = mi.getMakeNum(ordNo, ordIt);
            // 纳入产量
            if (Utils.isEmpty(cdsTranB.getString("WPNo_"))) {//无生产计划
                // Without a plan, the order line's make quantity and the process finish quantity
                // are used.
                cdsTranB.setValue("MakeNum", makeNum);
                cdsTranB.setValue("OutNumTotal",
                        finishNum.getOPFinishNum(this, ordNo, ordIt, procCode)
                );
            } else {//存在有计划
                // 如果有的计划没有指定工序，则按照最后一道工序累计所有生产数/退货数（只有最后一道工序存在）
                // 指定了工序则按照当前工序生产数
                double opFinishNum = 0;
                if (cdsTranB.getBoolean("NoWP_ProcCode")) {
                    // 非指定工序查累计领退（大于1次）
                    opFinishNum = finishNum.getOPFinishNum(this, ordNo, ordIt, procCode, true);
                }
                // Planned output for this plan and process, plus the cumulative figure when the
                // plan names no process.
                cdsTranB.setValue("OutNumTotal", Utils.roundTo(wkOutNum.getOrDefault(wpNo + procCode, 0.0) + opFinishNum, -4));
            }

            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                String staffCode = cdsTmp.getString("StaffCodes_");
                // 员工编号转为姓名
                if (!Utils.isEmpty(staffCode)) {
                    // Names are joined with commas and unknown codes are skipped. With both codes
                    // known, "A,B" gives "NameA,NameB".
                    String[] staffCodes = staffCode.split(",");
                    StringBuffer staffCodeName = new StringBuffer();
                    for (int i = 0; i < staffCodes.length - 1; i++) {
                        if (!Utils.isEmpty(hr.get(staffCodes[i]))) {

                            staffCodeName.append(hr.get(staffCodes[i])).append(",");
                        }
                    }
                    if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1]))) {
                        staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                    }
                    cdsTranB.setValue("StaffCodesName_", staffCodeName.toString());
                } else {
                    cdsTranB.setValue("StaffCodesName_", "");
                }
                // Example: plan WP01 and department D1 give "WPNoAndDeptCode=WP01_D1".
                cdsTranB.setValue("QrCode", String.format("WPNoAndDeptCode=%s_%s", wpNo, cdsTranH.getString("DeptCode_")));
                String machineHead = cdsTmp.getString("MachineHead_");
                cdsTranB.setValue("MachineHeadName_", hr.get(machineHead));
            }
        }
        // 添加二维码信息
        String qrUrl = createQRCode(this, opNo, "TFrmBOMDayProduce.modify");
        cdsTranH.setValue("QRCode_", qrUrl);
        return true;
    }

    /**
     * Registers a long-lived QR entry for the document and returns its short URL. Returns "" when
     * creation fails (the failure is logged) or when no code comes back, so callers must accept an
     * empty URL.
     */
    private String createQRCode(IHandle handle, String tbNo, String tranUrl) {
        QRCodeEntity qrEntity = new QRCodeEntity();
        qrEntity.setCorpNo_(getCorpNo());
        qrEntity.setData_(DataRow.of("corp_no_", getCorpNo(), "tb_no_", tbNo, "tran_url_", tranUrl).json());
        qrEntity.setName_(Lang.as("生产报工单二维码"));
        // Valid for one year from the time of generation.
        qrEntity.setExpirationTime_(new Datetime().inc(Datetime.DateType.Year, 1));
        qrEntity.setIsLong_(true);
        qrEntity.setOrder_(tbNo); // 设置来源单号
        qrEntity.setClass_("FrmSpecialDecoder");

        DataRow qrHeadIn = new DataRow().loadFromEntity(qrEntity);
        DataSet svrQR = CspServer.target(ApiQRCode.class).create(this, qrHeadIn).elseThrow();
        if (svrQR.isFail()) {
            log.error("生产报工单二维码生成失败 {}", svrQR.message(), new KnowallException().add("headIn", qrHeadIn.json()));
            return "";
        }
        String qrcode = svrQR.getString("code_");
        String qrUrl = "";
        if (Utils.isNotEmpty(qrcode)) {
            MyConfig config = (MyConfig) SpringBean.get(MyConfig.class);
            String build = UrlRecord.builder(String.join("/", config.external(), "i")).build().getUrl();
            // Result has the form "<external>/i.<code>", with the code joined by a dot, not a
            // slash.
            qrUrl = String.join(".", build, qrcode);
        }
        return qrUrl;
    }

    /**
     * Fills UseNum and MakeNum from the make-list remark of the order line's make order. Both are
     * reset to 0 first, so a row with no order, no match or a blank remark shows zero.
     */
    private void getUsedAndOdNum(DataSet cdsTranB) throws ServiceExecuteException {
        String ordNo = cdsTranB.getString("OrdNo_");
        int ordIt = cdsTranB.getInt("OrdIt_");
        // 默认为0
        cdsTranB.setValue("UseNum", 0);
        cdsTranB.setValue("MakeNum", 0);
        // 如果没有订单号，直接返回
        if (Utils.isEmpty(ordNo)) {
            return;
        }
        MysqlQuery cdsOD = new MysqlQuery(this);
        cdsOD.add("select h.MakeNo_,h.CusCode_,b.MakeNum_,h.TB_,b.PartCode_ from %s h", "OrdH");
        cdsOD.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "OrdB");
        // One order line at most, selected by number and item.
        cdsOD.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", ordNo).eq("b.It_", ordIt).build();
        cdsOD.openReadonly();
        if (!cdsOD.eof()) {

            List<String> makeNo = cdsOD.records().stream().map(item -> item.getString("MakeNo_")).distinct().collect(Collectors.toList());
            MysqlQuery mq = new MysqlQuery(this);
            // When there is no make number, mq stays unopened and the locate below finds nothing.
            if (!Utils.isEmpty(makeNo)) {
                mq = new MysqlQuery(this);
                mq.add("select OrdNo_,PartCode_,Remark_ from %s", "MakeListB");
                mq.addWhere().eq("CorpNo_", getCorpNo()).in("OrdNo_", makeNo).build();
                mq.openReadonly();
            }
            // Matches the order line's part within its make order.
            if (mq.locate("PartCode_;OrdNo_", cdsOD.getString("PartCode_"), cdsOD.getString("MakeNo_"))) {
                if (Utils.isEmpty(mq.getString("Remark_"))) {
                    return;
                }
                // 备注格式：用料数`生产数
                String[] arr = mq.getString("Remark_").split("`");
                // Example: remark "12`30" gives UseNum "12" and MakeNum "30", both stored as
                // strings.
                String useNum = arr[0];
                String makeNum = arr[1];
                cdsTranB.setValue("UseNum", useNum);
                cdsTranB.setValue("MakeNum", makeNum);
            }

        }
    }

}
