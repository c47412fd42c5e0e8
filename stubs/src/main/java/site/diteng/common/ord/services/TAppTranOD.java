// Stand-in for the trade module's order service: orders and production orders (TB_ OD / MK) kept in OrdH / OrdB, searched, opened, edited line by line and set to a status.
package site.diteng.common.ord.services;

import java.util.Set;
import java.util.TreeSet;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppTranOD extends CustomService {
    public static final String HEAD = "OrdH";
    public static final String BODY = "OrdB";

    /** The documents of the company: TB_, TBNo_ (a trailing * searches by prefix), dates, status (-2 all) and flags. */
    public boolean search_od() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select h.*,c.ShortName_ as CusName,d.Name_ as DeptName,");
        ds.add("(select ifnull(sum(b.MakeNum_),0) from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_) as MakeNums_",
                BODY);
        ds.add("from %s h", HEAD);
        ds.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        ds.add("left join %s d on d.CorpNo_=h.CorpNo_ and d.Code_=h.DeptCode_", "dept");
        // the documents with a line of that make state
        if (headIn.hasValue("MKFinish_"))
            ds.sqlText().addParams(String.format("inner join (select distinct TBNo_ from %s where CorpNo_=? and MKFinish_=?) f"
                    + " on f.TBNo_=h.TBNo_", BODY), java.util.List.of(getCorpNo(), headIn.getInt("MKFinish_")));
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", getCorpNo());
        String tbNo = headIn.getString("TBNo_").trim();
        if (tbNo.endsWith("*"))
            where.like("h.TBNo_", tbNo.substring(0, tbNo.length() - 1), SqlWhere.LinkOptionEnum.Right);
        else if (!tbNo.isEmpty())
            where.eq("h.TBNo_", tbNo);
        if (tbNo.isEmpty() || tbNo.endsWith("*")) {
            if (headIn.hasValue("TBDate_From"))
                where.gte("h.TBDate_", headIn.getFastDate("TBDate_From"));
            if (headIn.hasValue("TBDate_To"))
                where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        }
        if (headIn.hasValue("TB_"))
            where.eq("h.TB_", headIn.getString("TB_"));
        if (headIn.hasValue("Status_") && headIn.getInt("Status_") != -2)
            where.eq("h.Status_", headIn.getInt("Status_"));
        for (String field : new String[] { "CusCode_", "AppUser_", "WHCode_", "DeptCode_", "MakeTB_" }) {
            if (headIn.hasValue(field))
                where.eq("h." + field, headIn.getString(field));
        }
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        for (String field : new String[] { "ToMK_", "ToWK_", "ToDA_" }) {
            if (headIn.hasValue(field) && !"".equals(headIn.getString(field)))
                where.eq("h." + field, headIn.getInt(field));
        }
        if (headIn.hasValue("Process_") && !"".equals(headIn.getString("Process_"))) {
            if (headIn.getInt("Process_") == 3)
                where.lt("h.Process_", 2);
            else
                where.eq("h.Process_", headIn.getInt("Process_"));
        }
        where.build();
        ds.add("order by h.TBDate_ desc,h.TBNo_ desc");
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        dataOut().setOk();
        return true;
    }

    /** The document TBNo_: head with names, lines with the stock of their part. */
    public boolean download() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        DataRow out = dataOut().head();
        out.copyValues(head.current());
        out.setValue("CusName_", name(this, "cusinfo", "ShortName_", head.getString("CusCode_")));
        out.setValue("DeptName_", name(this, "dept", "Name_", head.getString("DeptCode_")));
        out.setValue("LineName_", name(this, "dept", "Name_", head.getString("LineCode_")));
        out.setValue("AppName", name(this, "userinfo", "Name_", head.getString("AppUser_")));
        out.setValue("UpdateName", name(this, "userinfo", "Name_", head.getString("UpdateUser_")));
        MysqlQuery body = openBody(this, tbNo);
        for (DataRow row : body) {
            dataOut().append().current().copyValues(row);
            dataOut().setValue("CurStock_", stock(this, row.getString("PartCode_")));
        }
        dataOut().first();
        dataOut().setOk();
        return true;
    }

    /** Sets Status_ of TBNo_ (Final_ of head and lines with it): 1 (final) and -1 (void) from a draft, 0 (undo). */
    public boolean update_status() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        int status = headIn.getInt("Status_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        int old = head.getInt("Status_");
        if (status == old)
            return fail(String.format("单据 %s 已是此状态", tbNo));
        // a document in approval (2) takes effect when its flow passes
        if ((status == 1 || status == -1) && old != 0 && !(status == 1 && old == 2))
            return fail(String.format("单据 %s 不是草稿状态，不允许变更", tbNo));
        if (status == 0 && old == -1)
            return fail(String.format("单据 %s 已作废，不允许撤销", tbNo));
        if (status == 1 && openBody(this, tbNo).eof())
            return fail(String.format("单据 %s 没有单身，不允许生效", tbNo));
        if (status == 1 && old == 0 && inWorkflow(head.current())) {
            head.edit();
            head.setValue("Status_", 2);
            head.post();
            dataOut().head().setValue("TBNo_", tbNo).setValue("Status_", 2).setValue("WorkFlow_", true);
            dataOut().setOk();
            return true;
        }
        head.edit();
        head.setValue("Status_", status);
        head.setValue("Final_", status == 1);
        head.setValue("UpdateUser_", getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        MysqlQuery body = openBody(this, tbNo);
        for (int i = 1; i <= body.size(); i++) {
            body.setRecNo(i);
            body.edit();
            body.setValue("Final_", status == 1);
            body.post();
        }
        dataOut().head().setValue("TBNo_", tbNo);
        dataOut().head().setValue("Status_", status);
        dataOut().setOk();
        return true;
    }

    /** True when documents of the type are signed through a workflow and the flow of this one is not done yet. */
    private boolean inWorkflow(DataRow head) {
        site.diteng.common.admin.other.TBType tb = site.diteng.common.admin.other.TBType.valueOf(head.getString("TB_"));
        if (!site.diteng.common.sign.AdminServices.TAppTBOptions.workflowEnabled.callLocal(this, DataRow.of("tb", tb.name()))
                .dataOut().head().getBoolean("WorkFlowEnabled_"))
            return false;
        site.diteng.common.my.other.workflow.WorkflowImpl flow = cn.cerc.mis.core.Application.getBean(this,
                site.diteng.common.admin.other.TbUtils.getFlowClass(this, tb));
        return flow != null && !flow.check(head);
    }

    /** The part Code_ with what a new line of a document takes from it. */
    public boolean SelectProduct() {
        String code = dataIn().head().getString("Code_");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Code_,Desc_,Spec_,Unit_,UPControl_,CWCode_ from %s", "PartInfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        if (ds.eof())
            return fail(String.format("商品编号 %s 不存在", code));
        dataOut().append().current().copyValues(ds.current());
        dataOut().setValue("Unit1_", "");
        dataOut().setValue("Rate1_", 1);
        dataOut().setValue("TBNo_", "");
        dataOut().setValue("It_", 0);
        dataOut().setOk();
        return true;
    }

    /** Removes line It_ of the draft TBNo_. */
    public boolean deleteBody() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        if (head.getInt("Status_") != 0)
            return fail(String.format("单据 %s 不是草稿状态，不允许删除单身", tbNo));
        MysqlQuery body = openBody(this, tbNo);
        if (!body.locate("It_", headIn.getInt("It_")))
            return fail(String.format("单据 %s 没有单序 %s", tbNo, headIn.getString("It_")));
        body.delete();
        dataOut().setOk();
        return true;
    }

    /** Copies the current name and spec of each part into the lines of TBNo_. */
    public boolean updateDescSpec() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        MysqlQuery body = openBody(this, tbNo);
        for (DataRow row : body.records().toArray(new DataRow[0])) {
            MysqlQuery part = new MysqlQuery(this);
            part.add("select Desc_,Spec_ from %s", "PartInfo");
            part.addWhere().eq("CorpNo_", getCorpNo()).eq("Code_", row.getString("PartCode_")).build();
            part.openReadonly();
            if (part.eof())
                continue;
            body.setRecNo(body.records().indexOf(row) + 1);
            body.edit();
            body.setValue("Desc_", part.getString("Desc_"));
            body.setValue("Spec_", part.getString("Spec_"));
            body.post();
        }
        dataOut().setOk();
        return true;
    }

    /**
     * The lines of TBNo_ (or its line It_) for planning; the head values are on each row and in the head, and each
     * row has its part's MRP figures: Stock_, ReqNum_ (建议生产), WarnNum_, OrdNum_, PurNum_, SumMakeNum_, MaxStock_, BoxNum_.
     * The head NATimes is the number of confirmed batch purchase requests (NA) of the order less one (-1: none).
     */
    public boolean search_ODPlan() throws site.diteng.common.pdm.other.PartNotFindException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        dataOut().head().copyValues(head.current());
        MysqlQuery na = new MysqlQuery(this);
        na.add("select count(distinct tb_no_) as Times_ from %s", "tran_na_b");
        na.addWhere().eq("corp_no_", getCorpNo()).eq("mk_no_", tbNo).eq("final_", true).build();
        na.openReadonly();
        dataOut().head().setValue("NATimes", na.getInt("Times_") - 1);
        MysqlQuery body = openBody(this, tbNo);
        site.diteng.common.stock.bo.GetMrpNum mrp = new site.diteng.common.stock.bo.GetMrpNum(this);
        for (DataRow row : body) {
            if (headIn.hasValue("It_") && row.getInt("It_") != headIn.getInt("It_"))
                continue;
            dataOut().append();
            dataOut().setValue("TB_", head.getString("TB_"));
            dataOut().setValue("TBDate_", head.getValue("TBDate_"));
            dataOut().setValue("CusCode_", head.getString("CusCode_"));
            dataOut().setValue("DeptCode_", head.getString("DeptCode_"));
            dataOut().setValue("ManageNo_", head.getString("ManageNo_"));
            dataOut().setValue("MakeDate_", head.getValue("MakeDate_"));
            dataOut().setValue("Status_", head.getInt("Status_"));
            dataOut().current().copyValues(row);
            DataRow part = mrp.lookup(row.getString("PartCode_"));
            dataOut().setValue("Stock_", part.getDouble("Stock_"));
            dataOut().setValue("ReqNum_", mrp.getReqNum(part));
            dataOut().setValue("WarnNum_", part.getDouble("WarnNum_"));
            dataOut().setValue("OrdNum_", part.getDouble("OrdNum_"));
            dataOut().setValue("PurNum_", part.getDouble("PurNum_"));
            dataOut().setValue("SumMakeNum_", part.getDouble("MakeNum_"));
            dataOut().setValue("MaxStock_", part.getDouble("MaxStock_"));
            dataOut().setValue("BoxNum_", part.getDouble("BoxNum_"));
        }
        dataOut().first();
        dataOut().setOk();
        return true;
    }

    /**
     * The work plans (WorkPlan) with their order line: by plan date, order, plan number, department, process,
     * part text and class, requisition state (ToBA_) and the order's customer, maker and management number.
     */
    public boolean searchWorkDetail() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select p.TBNo_ as WKNo_,p.TBDate_ as WKDate_,p.DeptCode_,p.ProcCode_,p.Num_,p.BackNum_,p.OriUP_,");
        ds.add("p.ToBA_,p.PrintTimes_,p.Remark_ as WPRemark,p.OrdNo_ as TBNo_,p.OrdIt_ as It_,");
        ds.add("b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.MakeNum_,h.ManageNo_,h.CusCode_,pi.PartType_,");
        ds.add("d.Name_ as DeptName,bp.Name_ as ProcName_,");
        ds.add("(select sum(w.Num_) from %s w where w.CorpNo_=p.CorpNo_ and w.OrdNo_=p.OrdNo_ and w.OrdIt_=p.OrdIt_", "WorkPlan");
        ds.add("and w.ProcCode_=p.ProcCode_) as PlanNum_");
        ds.add("from %s p", "WorkPlan");
        ds.add("inner join %s h on h.CorpNo_=p.CorpNo_ and h.TBNo_=p.OrdNo_", HEAD);
        ds.add("inner join %s b on b.CorpNo_=p.CorpNo_ and b.TBNo_=p.OrdNo_ and b.It_=p.OrdIt_", BODY);
        ds.add("left join %s pi on pi.CorpNo_=p.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        ds.add("left join %s d on d.CorpNo_=p.CorpNo_ and d.Code_=p.DeptCode_", "dept");
        ds.add("left join %s bp on bp.CorpNo_=p.CorpNo_ and bp.Code_=p.ProcCode_", "BOMProcess");
        SqlWhere where = ds.addWhere().eq("p.CorpNo_", getCorpNo());
        boolean byNo = headIn.hasValue("TBNo_") || headIn.hasValue("WKNo_");
        if (!byNo && headIn.hasValue("TBDate_From"))
            where.gte("p.TBDate_", headIn.getFastDate("TBDate_From"));
        if (!byNo && headIn.hasValue("TBDate_To"))
            where.lte("p.TBDate_", headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("TBNo_"))
            where.eq("p.OrdNo_", headIn.getString("TBNo_"));
        if (headIn.hasValue("WKNo_"))
            where.eq("p.TBNo_", headIn.getString("WKNo_"));
        if (headIn.hasValue("DeptCode_"))
            where.eq("p.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("ProcCode_"))
            where.eq("p.ProcCode_", headIn.getString("ProcCode_"));
        if (headIn.hasValue("ToBA_") && !"".equals(headIn.getString("ToBA_")) && headIn.getInt("ToBA_") >= 0)
            where.eq("p.ToBA_", headIn.getInt("ToBA_"));
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        if (headIn.hasValue("AppUser_"))
            where.eq("p.AppUser_", headIn.getString("AppUser_"));
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Desc_"))
            where.like("b.Desc_", headIn.getString("Desc_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("Spec_"))
            where.like("b.Spec_", headIn.getString("Spec_"), SqlWhere.LinkOptionEnum.All);
        for (String field : new String[] { "Class1_", "Class2_", "Class3_" }) {
            if (headIn.hasValue(field))
                where.eq("pi." + field, headIn.getString(field));
        }
        if (headIn.hasValue("MKFinish_"))
            where.eq("b.MKFinish_", headIn.getInt("MKFinish_"));
        if (headIn.hasValue("ToMK_"))
            where.eq("h.ToMK_", headIn.getInt("ToMK_"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by p.TBDate_ desc,p.TBNo_");
        ds.setMaximum(headIn.hasValue("MaxRecord_") ? headIn.getInt("MaxRecord_") : 500);
        ds.openReadonly();
        Set<String> wkNos = new TreeSet<>();
        for (DataRow row : ds)
            wkNos.add(row.getString("WKNo_"));
        if (!wkNos.isEmpty()) {
            MysqlQuery ba = new MysqlQuery(this);
            ba.add("select b.TBNo_,b.WKNo_ from %s b", "TranC2B");
            ba.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_ and h.TB_='BA'", "TranC2H");
            ba.addWhere().eq("b.CorpNo_", getCorpNo()).neq("h.Status_", -1).in("b.WKNo_", wkNos).build();
            ba.openReadonly();
            for (DataRow row : ds) {
                if (ba.locate("WKNo_", row.getString("WKNo_")))
                    row.setValue("BANo_", ba.getString("TBNo_"));
            }
        }
        dataOut().appendDataSet(ds);
        dataOut().setOk();
        return true;
    }

    static MysqlQuery openHead(IHandle handle, String tbNo) {
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", HEAD);
        head.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        head.open();
        return head;
    }

    static MysqlQuery openBody(IHandle handle, String tbNo) {
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", BODY);
        body.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        body.add("order by It_");
        body.open();
        return body;
    }

    static String name(IHandle handle, String table, String field, String code) {
        if (Utils.isEmpty(code))
            return "";
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select %s from %s", field, table);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", code).build();
        ds.openReadonly();
        return ds.eof() ? "" : ds.getString(field);
    }

    static double stock(IHandle handle, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select Stock_ from %s", "PartStock");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
        ds.openReadonly();
        return ds.eof() ? 0 : ds.getDouble("Stock_");
    }

    /** Writes the head and lines of dataIn into the document held by head (a new or opened OrdH row). */
    static void save(CustomService service, MysqlQuery head, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String tbNo = head.getString("TBNo_");
        for (String field : headIn.fields().names()) {
            if (!"UID_".equals(field) && !"CorpNo_".equals(field) && !"TBNo_".equals(field))
                head.setValue(field, headIn.getValue(field));
        }
        head.setValue("UpdateUser_", service.getUserCode());
        head.setValue("UpdateDate_", new Datetime());
        head.post();
        MysqlQuery body = openBody(service, tbNo);
        Set<Integer> kept = new TreeSet<>();
        for (DataRow line : dataIn) {
            int it = line.getInt("It_");
            if (it > 0 && body.locate("It_", it)) {
                body.edit();
            } else {
                body.append();
                body.setValue("CorpNo_", service.getCorpNo());
                body.setValue("TBNo_", tbNo);
            }
            for (String field : line.fields().names()) {
                if (!"UID_".equals(field) && !"CorpNo_".equals(field) && !"TBNo_".equals(field))
                    body.setValue(field, line.getValue(field));
            }
            if (body.getInt("It_") <= 0)
                body.setValue("It_", kept.isEmpty() ? 1 : ((TreeSet<Integer>) kept).last() + 1);
            body.post();
            kept.add(body.getInt("It_"));
        }
        body.first();
        while (!body.eof()) {
            if (!kept.contains(body.getInt("It_")))
                body.delete();
            else
                body.next();
        }
    }

    /** Sets the department DeptCode_ (head) of the documents listed by TBNo_. */
    public boolean updateDept() {
        String deptCode = dataIn().head().getString("DeptCode_");
        if (Utils.isEmpty(deptCode))
            return fail("部门不允许为空！");
        for (DataRow row : dataIn()) {
            MysqlQuery head = openHead(this, row.getString("TBNo_"));
            if (head.eof())
                return fail(String.format("找不到单号 %s", row.getString("TBNo_")));
            head.edit();
            head.setValue("DeptCode_", deptCode);
            head.post();
        }
        dataOut().setOk();
        return true;
    }

    /** Marks the confirmed order TBNo_ for the automatic MRP and sends it to the MRP queue. */
    public boolean autoMRP() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        if (head.getInt("Status_") != 1)
            return fail(String.format("单号 %s 未生效，不允许执行MRP计算！", tbNo));
        head.edit();
        head.setValue("AutoMRP_", true);
        head.setValue("AutoMRPStatus_", 0);
        head.post();
        cn.cerc.db.core.SpringBean.get(site.diteng.common.make.service.CallMakePlanAutoMRP.class)
                .autoMRP(this, DataRow.of("TBNo_", tbNo)).start();
        dataOut().setOk();
        return true;
    }

    /**
     * Outsources the lines It_ of the document TBNo_ to the supplier SupCode_: one outsourcing order (DB) with the
     * quantity to make of each line. Out: a row with DBNo_; the head TBNo_ stays empty (the order is not split).
     */
    public boolean splitMKDetail() throws cn.cerc.db.core.DataException {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        String supCode = headIn.getString("SupCode_");
        if (Utils.isEmpty(supCode) && headIn.hasValue("ReceiveDate_"))
            return splitByDate(tbNo, headIn.getFastDate("ReceiveDate_"), headIn.getString("Remark_"));
        if (Utils.isEmpty(supCode))
            return fail("供应商不能为空！");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        MysqlQuery body = openBody(this, tbNo);
        String dbNo = site.diteng.common.admin.utils.BuildTBNo.CreateOfTB(this, site.diteng.common.admin.other.TBType.DB);
        site.diteng.common.pur.services.DaStore store = cn.cerc.db.core.SpringBean.get(site.diteng.common.pur.services.DaStore.class);
        store.setSession(getSession());
        store.open(dbNo);
        site.diteng.common.pur.services.CreatePur pur = new site.diteng.common.pur.services.CreatePur(this);
        pur.appendPurH(store.getQuery(0), dbNo, supCode, head.getString("ManageNo_"), head.getString("WHCode_"));
        for (DataRow row : dataIn()) {
            if (!body.locate("It_", row.getInt("It_")))
                return fail(String.format("找不到单号 %s 的第 %s 项", tbNo, row.getInt("It_")));
            double num = body.getDouble("MakeNum_") > 0 ? body.getDouble("MakeNum_") : body.getDouble("Num_");
            pur.appendPurB(store.getQuery(1), null, dbNo, body.getString("PartCode_"), num, 0, false,
                    new cn.cerc.db.core.FastDate(), "", body.getString("CWCode_"), tbNo, body.getInt("It_"), false);
            // the order a line is outsourced for, as its readers take it (PurB.ODNo_, ODIt_)
            store.getQuery(1).edit();
            store.getQuery(1).setValue("ODNo_", tbNo);
            store.getQuery(1).setValue("ODIt_", body.getInt("It_"));
        }
        store.save();
        dataOut().append().setValue("DBNo_", dbNo);
        dataOut().setOk();
        return true;
    }

    /**
     * The lines It_ of TBNo_ get the delivery date: all lines of the order -> the order's date changes (head TBNo_
     * empty); some lines -> they move to a new production order of that date (head TBNo_ the new number).
     */
    private boolean splitByDate(String tbNo, cn.cerc.db.core.FastDate date, String remark) {
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        MysqlQuery body = openBody(this, tbNo);
        Set<Integer> its = new TreeSet<>();
        for (DataRow row : dataIn()) {
            if (!body.locate("It_", row.getInt("It_")))
                return fail(String.format("找不到单号 %s 的第 %s 项", tbNo, row.getInt("It_")));
            its.add(row.getInt("It_"));
        }
        String newNo = "";
        if (its.size() < body.size()) {
            newNo = site.diteng.common.admin.utils.BuildTBNo.CreateOfTB(this, site.diteng.common.admin.other.TBType.MK);
            MysqlQuery newHead = new MysqlQuery(this);
            newHead.add("select * from %s", HEAD);
            newHead.setMaximum(0);
            newHead.open();
            newHead.append();
            newHead.current().copyValues(head.current());
            newHead.setValue("UID_", null);
            newHead.setValue("TBNo_", newNo).setValue("OutDate_", date).setValue("Remark_", remark);
            newHead.setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
            newHead.post();
        } else {
            head.edit();
            head.setValue("OutDate_", date);
            head.post();
        }
        int it = 0;
        for (int item : its) {
            body.locate("It_", item);
            body.edit();
            if (!newNo.isEmpty())
                body.setValue("TBNo_", newNo).setValue("It_", ++it);
            body.setValue("OutDate_", date);
            body.post();
        }
        dataOut().head().setValue("TBNo_", newNo);
        dataOut().setOk();
        return true;
    }

    /** Merges the lines (TBNo_, It_) of production orders into a new one, lines of a part adding up. Out: TBNo_. */
    public boolean mergeDetail() {
        if (dataIn().eof())
            return fail("请选择要合并的生产记录！");
        String newNo = null;
        MysqlQuery newBody = null;
        for (DataRow row : dataIn()) {
            MysqlQuery body = openBody(this, row.getString("TBNo_"));
            if (!body.locate("It_", row.getInt("It_")))
                return fail(String.format("找不到单号 %s 的第 %s 项", row.getString("TBNo_"), row.getInt("It_")));
            if (newNo == null) {
                MysqlQuery head = openHead(this, row.getString("TBNo_"));
                newNo = site.diteng.common.admin.utils.BuildTBNo.CreateOfTB(this, site.diteng.common.admin.other.TBType.MK);
                MysqlQuery newHead = new MysqlQuery(this);
                newHead.add("select * from %s", HEAD);
                newHead.setMaximum(0);
                newHead.open();
                newHead.append();
                newHead.current().copyValues(head.current());
                newHead.setValue("UID_", null);
                newHead.setValue("TBNo_", newNo).setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
                newHead.post();
                newBody = openBody(this, newNo);
            }
            if (newBody.locate("PartCode_", body.getString("PartCode_"))) {
                newBody.edit();
                for (String field : new String[] { "Num_", "MakeNum_", "PlanNum_" })
                    newBody.setValue(field, newBody.getDouble(field) + body.getDouble(field));
                newBody.post();
                body.delete();
            } else {
                body.edit();
                body.setValue("TBNo_", newNo).setValue("It_", newBody.size() + 1);
                body.post();
                newBody = openBody(this, newNo);
            }
        }
        dataOut().append().setValue("TBNo_", newNo);
        dataOut().setOk();
        return true;
    }

    /**
     * The lines of confirmed orders (OD) to turn into production orders: TBNo_ (a trailing * by prefix), dates,
     * CusCode_, SearchText_; MKNos_ "false" the lines not yet all turned, "true" those that are; filterReqNum_
     * the lines with a suggested quantity (ReqNum_, the quantity to make), ReqNum those above it. RemainNum is
     * what is left to turn (Num_ - ODToMKNum_); Stock_ and BoxNum_ come from the part.
     */
    public boolean SearchODInfo() {
        DataRow headIn = dataIn().head();
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.CWCode_,b.Num_,b.MakeNum_ as ReqNum_,");
        ds.add("b.ODToMKNum_,b.Num_-b.ODToMKNum_ as RemainNum,b.MKNos_,b.Remark_,b.OutDate_,h.TBDate_,h.CusCode_,");
        ds.add("h.ManageNo_,p.BoxNum_,ifnull(s.Stock_,0) as Stock_");
        ds.add("from %s b", BODY);
        ds.add("inner join %s h on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", HEAD);
        ds.add("left join %s p on p.CorpNo_=b.CorpNo_ and p.Code_=b.PartCode_", "PartInfo");
        ds.add("left join %s s on s.CorpNo_=b.CorpNo_ and s.Code_=b.PartCode_", "PartStock");
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "OD").eq("h.Status_", 1);
        String tbNo = headIn.getString("TBNo_").trim();
        if (tbNo.endsWith("*"))
            where.like("h.TBNo_", tbNo.substring(0, tbNo.length() - 1), SqlWhere.LinkOptionEnum.Right);
        else if (!tbNo.isEmpty())
            where.eq("h.TBNo_", tbNo);
        if (headIn.hasValue("TBDate_From"))
            where.gte("h.TBDate_", headIn.getFastDate("TBDate_From"));
        if (headIn.hasValue("TBDate_To"))
            where.lte("h.TBDate_", headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        if ("true".equals(headIn.getString("MKNos_")))
            where.add("b.ODToMKNum_>=b.Num_");
        else
            where.add("b.ODToMKNum_<b.Num_");
        if (headIn.getBoolean("filterReqNum_"))
            where.neq("b.MakeNum_", 0);
        if (headIn.hasValue("ReqNum") && Utils.isNumeric(headIn.getString("ReqNum")))
            where.gt("b.MakeNum_", headIn.getDouble("ReqNum"));
        if (headIn.hasValue("SearchText_")) {
            String text = headIn.getString("SearchText_");
            where.AND().like("b.PartCode_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Desc_", text, SqlWhere.LinkOptionEnum.All).or()
                    .like("b.Spec_", text, SqlWhere.LinkOptionEnum.All);
        }
        where.build();
        ds.add("order by h.TBDate_,b.TBNo_,b.It_");
        ds.openReadonly();
        dataOut().appendDataSet(ds);
        dataOut().setOk();
        return true;
    }

    /**
     * One production order (MK) from order lines (TBNo_, It_, Num_ to turn, at most what is left of each): the
     * customer and numbers of the first order, a line per order line pointing back to it (CusPurNo_/CusPurIt_).
     * The order lines count what was turned (ODToMKNum_, MKNos_; ToMK_ 2 when all). Out: head MKNo_.
     */
    public boolean createMKByOD() throws cn.cerc.db.core.DataException {
        if (dataIn().eof())
            return fail("请先勾选需要转生产单的记录");
        DataSet mk = new DataSet();
        try (cn.cerc.db.mysql.Transaction tx = new cn.cerc.db.mysql.Transaction(this)) {
            for (DataRow row : dataIn()) {
                String tbNo = row.getString("TBNo_");
                MysqlQuery head = openHead(this, tbNo);
                if (head.eof() || !"OD".equals(head.getString("TB_")) || head.getInt("Status_") != 1)
                    return fail(String.format("订单 %s 不存在或未生效", tbNo));
                MysqlQuery body = openBody(this, tbNo);
                if (!body.locate("It_", row.getInt("It_")))
                    return fail(String.format("找不到单号 %s 的第 %s 项", tbNo, row.getInt("It_")));
                double num = row.getDouble("Num_");
                double remain = body.getDouble("Num_") - body.getDouble("ODToMKNum_");
                if (num <= 0 || num > remain)
                    return fail(String.format("订单 %s-%s 转单数量 %s 须大于0且不大于未转数量 %s", tbNo, row.getInt("It_"),
                            row.getString("Num_"), remain));
                if (mk.size() == 0) {
                    for (String field : new String[] { "CusCode_", "ManageNo_", "WHCode_", "DeptCode_", "SalesCode_",
                            "RecCode_", "Currency_", "ExRate_", "MakeDate_", "OutDate_" })
                        mk.head().setValue(field, head.getValue(field));
                    mk.head().setValue("TB_", "MK").setValue("TBDate_", new cn.cerc.db.core.FastDate());
                }
                mk.append();
                for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "CWCode_", "Rate1_",
                        "OutDate_", "Remark_" })
                    mk.setValue(field, body.getValue(field));
                mk.setValue("It_", mk.size()).setValue("Num_", num).setValue("MakeNum_", num);
                mk.setValue("CusPurNo_", tbNo).setValue("CusPurIt_", body.getInt("It_"));
            }
            var svr = site.diteng.common.sign.TradeServices.TAppTranOD_append.execute.callLocal(this, mk);
            if (svr.isFail())
                return fail(svr.message());
            String mkNo = svr.dataOut().head().getString("TBNo_");
            for (DataRow row : dataIn()) {
                MysqlQuery body = openBody(this, row.getString("TBNo_"));
                body.locate("It_", row.getInt("It_"));
                body.edit();
                body.setValue("ODToMKNum_", body.getDouble("ODToMKNum_") + row.getDouble("Num_"));
                String mkNos = body.getString("MKNos_");
                if (!("," + mkNos + ",").contains("," + mkNo + ","))
                    body.setValue("MKNos_", mkNos.isEmpty() ? mkNo : mkNos + "," + mkNo);
                if (body.getDouble("ODToMKNum_") >= body.getDouble("Num_"))
                    body.setValue("ToMK_", 2);
                body.post();
            }
            tx.commit();
            dataOut().head().setValue("MKNo_", mkNo);
        }
        dataOut().setOk();
        return true;
    }

    /** Splits the draft production order TBNo_: each line after the first becomes an order of its own. Out: head TBNos. */
    public boolean splitMK() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        if (head.getInt("Status_") != 0)
            return fail(String.format("单据 %s 不是草稿状态，不允许分单", tbNo));
        MysqlQuery body = openBody(this, tbNo);
        if (body.size() < 2)
            return fail(String.format("单据 %s 只有一项，不需要分单", tbNo));
        java.util.List<String> tbNos = new java.util.ArrayList<>();
        try (cn.cerc.db.mysql.Transaction tx = new cn.cerc.db.mysql.Transaction(this)) {
            for (int i = 2; i <= body.size(); i++) {
                body.setRecNo(i);
                String newNo = site.diteng.common.admin.utils.BuildTBNo.CreateOfTB(this,
                        site.diteng.common.admin.other.TBType.MK);
                MysqlQuery newHead = new MysqlQuery(this);
                newHead.add("select * from %s", HEAD);
                newHead.setMaximum(0);
                newHead.open();
                newHead.append();
                newHead.current().copyValues(head.current());
                newHead.setValue("UID_", null);
                newHead.setValue("TBNo_", newNo).setValue("AppUser_", getUserCode()).setValue("AppDate_", new Datetime());
                newHead.post();
                body.edit();
                body.setValue("TBNo_", newNo).setValue("It_", 1);
                body.post();
                tbNos.add(newNo);
            }
            tx.commit();
        }
        dataOut().head().setValue("TBNos", String.join(",", tbNos));
        dataOut().setOk();
        return true;
    }

    /**
     * A draft requisition (BA, TranC2H / TranC2B) of the BOM materials (SvrExportBOM) of the lines of the
     * confirmed production order TBNo_, from the order's warehouse. Out: head and a row with TBNo_.
     */
    public boolean createBA() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        if (head.getInt("Status_") != 1)
            return fail(String.format("生产制令单 %s 未生效，不允许生成领料单", tbNo));
        // a valid requisition of the order itself (the requisitions of its work plans name their plan)
        MysqlQuery exists = new MysqlQuery(this);
        exists.add("select h.TBNo_ from %s h", "TranC2H");
        exists.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "TranC2B");
        exists.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TB_", "BA").gt("h.Status_", -1).eq("b.OrdNo_", tbNo)
                .eq("b.WKNo_", "").build();
        exists.openReadonly();
        if (!exists.eof())
            return fail(String.format("生产制令单 %s 已有领料单 %s", tbNo, exists.getString("TBNo_")));
        String baNo = site.diteng.common.admin.utils.BuildTBNo.CreateOfTB(this, site.diteng.common.admin.other.TBType.BA);
        MysqlQuery ba = new MysqlQuery(this);
        ba.add("select * from %s", "TranC2B");
        ba.setMaximum(0);
        ba.open();
        double total = 0;
        for (DataRow line : openBody(this, tbNo)) {
            var bom = site.diteng.common.sign.PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product",
                    line.getString("PartCode_"), "makeNum", line.getDouble("MakeNum_"), "cusCode", head.getString("CusCode_")));
            if (bom.isFail())
                return fail(bom.message());
            for (DataRow material : bom.dataOut()) {
                ba.append();
                ba.setValue("CorpNo_", getCorpNo()).setValue("TBNo_", baNo).setValue("It_", ba.size());
                for (String field : new String[] { "PartCode_", "Desc_", "Spec_", "Unit_", "ProcCode_", "Num_" })
                    ba.setValue(field, material.getValue(field));
                ba.setValue("CWCode_", Utils.isEmpty(material.getString("CWCode_")) ? head.getString("WHCode_")
                        : material.getString("CWCode_"));
                ba.setValue("Rate1_", 1).setValue("OrdNo_", tbNo).setValue("OrdIt_", line.getInt("It_"));
                ba.setValue("Final_", false);
                ba.post();
                total += material.getDouble("Num_");
            }
        }
        if (ba.size() == 0)
            return fail(String.format("生产制令单 %s 的产品没有BOM表，不能生成领料单", tbNo));
        MysqlQuery baHead = new MysqlQuery(this);
        baHead.add("select * from %s", "TranC2H");
        baHead.setMaximum(0);
        baHead.open();
        baHead.append();
        baHead.setValue("CorpNo_", getCorpNo()).setValue("TB_", "BA").setValue("TBNo_", baNo);
        baHead.setValue("TBDate_", new Datetime()).setValue("DeptCode_", head.getString("DeptCode_"));
        baHead.setValue("WHCode_", head.getString("WHCode_")).setValue("ManageNo_", tbNo);
        baHead.setValue("TNum_", total).setValue("Status_", 0).setValue("Final_", false);
        baHead.setValue("AppUser_", getUserCode()).setValue("UpdateUser_", getUserCode());
        baHead.post();
        dataOut().head().setValue("TBNo_", baNo);
        dataOut().append().setValue("TBNo_", baNo);
        dataOut().setOk();
        return true;
    }

    /**
     * The production notice (IsMaterial false) or material list (true) of the production order TBNo_: a row a
     * BOM material (SvrExportBOM) of each line (L1Desc, L1Spec, AssNum_ a unit, TotalAssNum_ for the line),
     * a line without a BOM alone; head with the company, department and user names.
     */
    public boolean getPTNoticeData() {
        String tbNo = dataIn().head().getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        DataRow out = dataOut().head();
        out.copyValues(head.current());
        out.setValue("CorpName_", ourName());
        out.setValue("DeptName_", name(this, "dept", "Name_", head.getString("DeptCode_")));
        String printUser = name(this, "userinfo", "Name_", getUserCode());
        out.setValue("PrintUser", printUser).setValue("PrintUser_", printUser);
        out.setValue("AppUser_", name(this, "userinfo", "Name_", head.getString("AppUser_")));
        out.setValue("IsMaterial", dataIn().head().getBoolean("IsMaterial"));
        for (DataRow line : openBody(this, tbNo)) {
            var bom = site.diteng.common.sign.PdmServices.SvrExportBOM.execute.callLocal(this, DataRow.of("product",
                    line.getString("PartCode_"), "makeNum", line.getDouble("MakeNum_"), "cusCode", head.getString("CusCode_")));
            if (bom.isFail())
                return fail(bom.message());
            DataSet materials = bom.dataOut();
            if (materials.eof())
                materials.append();
            for (DataRow material : materials) {
                dataOut().append();
                dataOut().setValue("Remark_", head.getString("ManageNo_"));
                dataOut().setValue("TBNo_", Utils.isEmpty(line.getString("CusPurNo_")) ? tbNo : line.getString("CusPurNo_"));
                dataOut().setValue("MKNo_", tbNo).setValue("MKIt_", line.getInt("It_"));
                dataOut().setValue("PartCode_", line.getString("PartCode_")).setValue("Desc_", line.getString("Desc_"))
                        .setValue("Spec_", line.getString("Spec_")).setValue("Num_", line.getDouble("MakeNum_"));
                double base = material.getDouble("BaseNum_") == 0 ? 1 : material.getDouble("BaseNum_");
                dataOut().setValue("L1Code", material.getString("PartCode_")).setValue("L1Desc", material.getString("Desc_"))
                        .setValue("L1Spec", material.getString("Spec_"))
                        .setValue("AssNum_", material.getDouble("AssNum_") / base)
                        .setValue("TotalAssNum_", material.getDouble("Num_")).setValue("Remark", line.getString("Remark_"));
            }
        }
        dataOut().first();
        dataOut().setOk();
        return true;
    }

    private String ourName() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Name_ from %s", "ourinfo");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.openReadonly();
        return ds.eof() ? getCorpNo() : ds.getString("Name_");
    }
}
