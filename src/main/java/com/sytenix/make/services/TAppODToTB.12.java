package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.person.entity.PhrEntity;

/**
 * Prototype scope gives each use a new service instance.
 */
@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {
    
    /**
     * Returns piece-work detail rows, followed by the final material transfer rows matching the
     * same filters, with department, process and staff names filled in.
     */
    public boolean getPartOPDetail()  {
        DataRow headIn = dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        // 班组代码
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        // 部门查询
        if (headIn.hasValue("DeptCode"))
            f.byParam(String.format("h.DeptCode_ like '%s%%'",
                    headIn.getString("DeptCode").replace("\\", "\\\\").replace("'", "\\'")));

        // 产品代码
        if (headIn.hasValue("PartCode_"))
            f.byField("b.PartCode_", headIn.getString("PartCode_"));

        // 工序代码
        if (headIn.hasValue("ProcCode_")){
            f.byField("b.ProcCode_", headIn.getString("ProcCode_"));
            if (headIn.hasValue("TBNo_")) {
                // The work plan must be either for the requested process or have no process set.
                // Plans without a process then still match every process.
                f.byParam(String.format("(w.ProcCode_='%s' or ifnull(w.ProcCode_,'')='')",
                        headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "\\'")));
            }
        }
        // 计件日期
        if (headIn.hasValue("DateFrom_"))
            f.byBetween("h.TBDate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));

        // 订单号
        if (headIn.hasValue("OrdNo_"))
            f.byField("b.OrdNo_", headIn.getString("OrdNo_"));

        // 订单行
        if (headIn.hasValue("OrdIt_"))
            f.byField("b.OrdIt_", headIn.getString("OrdIt_"));

        // 制令编号
        if (headIn.hasValue("TBNo_")) {
            String tbNo = headIn.getString("TBNo_").replace("\\", "\\\\").replace("'", "\\'");
            // A production order number matches either the row's Remark_ or its WPNo_, so rows
            // linked by either field are returned.
            f.byParam(String.format("(b.Remark_='%s' or b.WPNo_='%s')",
                    tbNo, tbNo));
        }
        // Headers with a negative status are always excluded.
        f.byParam("h.Status_>-1");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,h.DeptCode_,h.TakeDept_,h.TBDate_,h.StartTime_,");
        f.add("h.EndTime_,h.ManageNo_,h.WorkTime_");
        if (headIn.hasValue("TBNo_")){
            f.add(",w.TBNo_ as WKNo_");
        }
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        // 根据制令单号进行查询，需要关联生产计划进行查询
        if (headIn.hasValue("TBNo_"))
            f.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.OrdNo_=b.OrdNo_ and w.OrdIt_=b.OrdIt_", "WorkPlan");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_ and bp.Disable_=0",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        MysqlQuery ds = f.open();

        dataOut().appendDataSet(ds);

        // 获取最终数据
        BatchCache<DeptEntity> findDeptBatch = EntityQuery.findBatch(this, DeptEntity.class);
        // All staff are loaded once as a Code_ to Name_ map for the name lookups in the loop.
        Map<String, String> hr = EntityMany.open(this, PhrEntity.class).dataSet().toMap("Code_", "Name_");
        while (dataOut().fetch()) {
            // When TBNo_ is given, the WorkPlan join matches every plan for the same order line.
            // Rows whose own plan number WPNo_ differs from the joined plan's number are dropped
            // here. WKNo_ is only selected in that case, so without TBNo_ no row is deleted.
            if (dataOut().current().hasValue("WPNo_") && dataOut().current().hasValue("WKNo_")  && !dataOut().getString("WPNo_").equals(dataOut().getString("WKNo_"))) {
                 dataOut().delete();
            } else {
                if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)){
                    String staffCode = dataOut().getString("StaffCodes_");
                    if (!Utils.isEmpty(staffCode)){
                        String[] staffCodes = staffCode.split(",");
                        StringBuffer staffCodeName = new StringBuffer();
                        // Staff codes are a comma list. Each known code adds its name and a comma,
                        // and the last code is appended below without a trailing comma. Example:
                        // "S1,S2" with both known gives "Name1,Name2". Unknown codes are skipped.
                        for (int i = 0; i < staffCodes.length-1; i++) {
                            if (!Utils.isEmpty(hr.get(staffCodes[i]))){
                                staffCodeName.append(hr.get(staffCodes[i])).append(",");
                            }
                        }
                        if (!Utils.isEmpty(hr.get(staffCodes[staffCodes.length - 1])))
                            staffCodeName.append(hr.get(staffCodes[staffCodes.length - 1]));
                        dataOut().setValue("StaffCodesName_",   staffCodeName.toString());
                    }else{
                        dataOut().setValue("StaffCodesName_", "");
                    }
                    String machineHead = dataOut().getString("MachineHead_");
                    // When the machine head code has no staff name, the code itself is shown.
                    dataOut().setValue("MachineHeadName_", hr.getOrDefault(machineHead, machineHead));
                }
                // 部门
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("DeptCode_"));
                dataOut().setValue("DeptName", deptName);
                // 监工
                String watchDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("WatchStaff_"));
                dataOut().setValue("WatchStaffName_", watchDeptName);
                // 技工
                String techDeptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dataOut().getString("Technician_"));
                dataOut().setValue("TechnicianName_", techDeptName);
            }
        }

        //材料转移
        MysqlQuery dsRW = new MysqlQuery(this);
        dsRW.add("select b.It_,b.PartCode_,b.Desc_,b.Spec_,b.OutNum_,b.SrcapNum_,b.OutNum_+b.SrcapNum_ as Num_,");
        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, every transfer row reports the requested code instead of the
            // header's process list, so ProcName_ below resolves only that process.
            dsRW.add("'%s' as ProcCode_,",
                    headIn.getString("ProcCode_").replace("\\", "\\\\").replace("'", "\\'"));
        } else {
            dsRW.add("h.ProcCode_,");
        }
        dsRW.add("h.TBNo_,h.DeptCode_,b.Remark_");
        dsRW.add("from %s b", "transferb");
        dsRW.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "transferh");
        if (headIn.hasValue("OrdNo_")) {
            dsRW.add("inner join %s w on w.CorpNo_=b.CorpNo_ and w.TBNo_=b.WPNo_", "WorkPlan");
        }
        SqlWhere sqlWhere = dsRW.addWhere();
        sqlWhere.eq("b.CorpNo_", this.getCorpNo());

        if(headIn.hasValue("TBNo_"))
            sqlWhere.eq("b.WPNo_", headIn.getString("TBNo_"));

        // 班组代码
        if (headIn.hasValue("DeptCode_"))
            sqlWhere.eq("h.DeptCode_", headIn.getString("DeptCode_"));

        if (headIn.hasValue("ProcCode_")) {
            // The transfer header can list several processes, so the requested code is matched
            // inside that list rather than by equality.
            sqlWhere.like("h.ProcCode_", headIn.getString("ProcCode_"), SqlWhere.LinkOptionEnum.All);
        }
        if (headIn.hasValue("OrdNo_")) {
            sqlWhere.eq("w.OrdNo_", headIn.getString("OrdNo_"));
        }
        if (headIn.hasValue("OrdIt_")) {
            sqlWhere.eq("w.OrdIt_", headIn.getInt("OrdIt_"));
        }
        if (headIn.hasValue("LotNo_")) { //批次
            sqlWhere.eq("w.LotNo_", headIn.getInt("LotNo_"));
        }
        sqlWhere.eq("b.Final_", true);
        sqlWhere.build();
        dsRW.add("order by h.TBDate_");
        dsRW.openReadonly();
        // The process cache is only opened when there are transfer rows to name.
        if (!dsRW.eof()) {
            BatchCache<BomProcessEntity> bp = EntityQuery.findBatch(this, BomProcessEntity.class);
            while (dsRW.fetch()) {
                // 部门
                String deptName = findDeptBatch.getOrDefault(DeptEntity::getName_, dsRW.getString("DeptCode_"));
                dsRW.setValue("DeptName", deptName);
                //工序
                String procName = "";
                // ProcCode_ may hold several codes separated by commas. Joining onto an empty
                // start gives a leading comma. Example: "P1,P2" gives ",N1,N2", and substring(1)
                // below leaves "N1,N2".
                String[] split = dsRW.getString("ProcCode_").split(",");
                for (String proc : split) {
                    procName = String.join(",", procName, bp.getOrDefault(BomProcessEntity::getName_, proc));
                }
                dsRW.setValue("ProcName_", procName.substring(1, procName.length()));
                //材料类：按原逻辑 材料转领料为正数，材料转退料为负数。计件明细为负数
                dsRW.setValue("OutNum_", dsRW.getDouble("OutNum_") * -1);
                dsRW.setValue("SrcapNum_", dsRW.getDouble("SrcapNum_") * -1);
                dsRW.setValue("Num_", dsRW.getDouble("Num_") * -1);
            }
            // Transfer rows are appended after the piece-work rows, with their quantities already
            // negated, into the same output set.
            dataOut().appendDataSet(dsRW);
        }

        return true;
    }

    /**
     * 查询工序信息,根据计件表查
     */
    public boolean getSrcapDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");
        // An empty order number stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only final piece-work rows with nonzero scrap for one order line are returned, priced at
        // the part's InUP_.
        f.byParam("b.SrcapNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.SrcapNum_ as SrcapAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the report option is upHide. When hidden, unit price and amount
        // are zeroed but the rows are still returned.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("SrcapAmount", 0);
            }
        }

        return true;
    }


    /**
     * 查询加工详细数据--返工
     */
    public boolean getReworkDetail() throws DataValidateException {
        DataRow headIn = dataIn().head();

        String ordNo = headIn.getString("OrdNo_");
        // An empty order number stops the call before any query runs.
        DataValidateException.stopRun(Lang.as("订单号不允许为空！"), "".equals(ordNo));

        BuildQuery f = new BuildQuery(this);
        f.byField("b.CorpNo_", this.getCorpNo());
        f.byField("b.OrdNo_", ordNo);
        f.byField("b.OrdIt_", headIn.getInt("OrdIt_"));
        f.byField("b.Final_", true);
        // Only final piece-work rows with nonzero rework for one order line are returned, priced
        // at the part's InUP_.
        f.byParam("b.ReworkNum_<>0");

        f.add("select b.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*b.ReworkNum_ as ReworkAmount");
        f.add("from %s b", "ProDayB");
        f.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayH");
        f.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_ ", "PartInfo");
        f.add("inner join %s bp on bp.CorpNo_=b.CorpNo_ and bp.Code_=b.ProcCode_",
                "BOMProcess");
        f.setOrderText("order by h.TBDate_");
        f.open();
        dataOut().appendDataSet(f.dataSet());

        ReportOptions app = new ReportOptions(this);
        // Prices are shown unless the report option is upHide. When hidden, the rework amount is
        // zeroed along with the unit price.
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("ReworkAmount", 0);
            }
        }

        return true;
    }


    /**
     * 批量查询加工详细数据
     */
    public boolean getSrcapDetailAll() throws DataValidateException {
        DataRow headIn = dataIn().head();

        BuildQuery f1 = new BuildQuery(this);
        f1.byField("b.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("TBDate_From"))
            f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f1.byField("b.Final_", true);
        if (headIn.hasValue("ManageNo_")) {
            // A management number restricts the search to final MK orders.
            f1.byField("h.TB_", TBType.MK.name());
            f1.byField("h.Final_", true);
            f1.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }
        f1.byParam("b.MakeNum_<>0");

        if (headIn.hasValue("TBNo_"))
            f1.byField("b.TBNo_", headIn.getString("TBNo_"));

        //添加出货日期
        if (headIn.hasValue("OutDate_From"))
            f1.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        //客户
        if (headIn.hasValue("CusCode_"))
            f1.byField("h.CusCode_", headIn.getString("CusCode_"));
        //部门
        if (headIn.hasValue("DeptCode_"))
            f1.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("SearchText_")) {
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            // A search text that yields a list is matched exactly against part codes. Otherwise it
            // is matched loosely across part, description, spec, remarks and management number.
            if (items.size() > 0) {
                f1.byRange("b.PartCode_", items.toArray(new String[0]));
            } else {
                f1.byLink(
                        new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_", "h.ManageNo_"},
                        headIn.getString("SearchText_"));
            }
        }
        if (headIn.hasValue("Status_")) {
            // Status_ above -2 filters on that exact status. -2 or lower means every status above
            // -1.
            if (headIn.getInt("Status_") > -2)
                f1.byField("h.Status_", headIn.getInt("Status_"));
            else
                f1.byParam("h.Status_>-1");
        }

        if (headIn.hasValue("MKFinish_")) {
            f1.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        if (headIn.hasValue("Class1_")) {
            f1.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        if (headIn.hasValue("Class2_")) {
            f1.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        if (headIn.hasValue("Class3_")) {
            f1.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        //工序代码
        if (headIn.hasValue("ProcCode_")) {
            f1.byField("ob.ProcCode_", headIn.getString("ProcCode_"));
        }
        f1.add("select ob.*,pi.Desc_,pi.Spec_,bp.Name_ as ProcName_,pi.InUP_,pi.InUP_*ob.SrcapNum_ as SrcapAmount");
        f1.add("from %s b", "OrdB");
        f1.add("inner join %s h on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdH");
        f1.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        //如果工序代码不为空，只查计件的发工资数量，否则只查有废品数量的计件
        if (headIn.hasValue("ProcCode_")) {
            // With a process filter, only piece-work rows with a paid quantity (OutNum_) are
            // joined. Otherwise only rows with scrap are joined. This choice drives the
            // SrcapAmount recalculation below.
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.OutNum_<>0 and ob.Final_=1", "ProDayB");
        } else {
            f1.add("inner join %s ob on ob.CorpNo_=b.CorpNo_ and ob.OrdNo_=b.TBNo_ and ob.OrdIt_=b.It_ and ob.SrcapNum_<>0 and ob.Final_=1", "ProDayB");
        }
        f1.add("inner join %s bp on bp.CorpNo_=ob.CorpNo_ and bp.Code_=ob.ProcCode_", "BOMProcess");
        f1.setOrderText("order by ob.TBNo_,ob.It_");
        f1.openReadonly();

        dataOut().appendDataSet(f1.dataSet());

        ReportOptions app = new ReportOptions(this);
        boolean showInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
        while (dataOut().fetch()) {
            //如果工序代码不为空，按发料数，即实际发工资数量，乘以单价，计算计件总额
            if (headIn.hasValue("ProcCode_")) {
                // Here the amount comes from the paid quantity times the unit price, replacing the
                // query's SrcapNum_-based amount.
                dataOut().setValue("SrcapAmount", dataOut().getDouble("OutNum_") * dataOut().getDouble("InUP_"));
            }
            // The scrap rate is a percentage of Num_. Example: SrcapNum_ 3 and Num_ 40 give 7.5.
            // Rows with Num_ 0 get no rate, which avoids dividing by zero.
            if (dataOut().getDouble("Num_") != 0) {
                dataOut().setValue("SrcapRate_", Utils.roundTo(dataOut().getDouble("SrcapNum_") / dataOut().getDouble("Num_") * 100, -1));
            }
            // Price hiding runs after the amount is computed, so hidden rows always end with InUP_
            // and SrcapAmount at 0.
            if (!showInUP) {
                dataOut().setValue("InUP_", 0);
                dataOut().setValue("SrcapAmount", 0);
            }
        }

        return true;
    }

}
