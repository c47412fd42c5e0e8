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
        if (headIn.hasValue("MKFinish_"))
            where.add(String.format("exists (select 1 from %s b where b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_ "
                    + "and b.MKFinish_=%d)", BODY, headIn.getInt("MKFinish_")));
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
        if ((status == 1 || status == -1) && old != 0)
            return fail(String.format("单据 %s 不是草稿状态，不允许变更", tbNo));
        if (status == 0 && old == -1)
            return fail(String.format("单据 %s 已作废，不允许撤销", tbNo));
        if (status == 1 && openBody(this, tbNo).eof())
            return fail(String.format("单据 %s 没有单身，不允许生效", tbNo));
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

    /** The lines of TBNo_ (or its line It_) for planning; the head values are on each row and in the head. */
    public boolean search_ODPlan() {
        DataRow headIn = dataIn().head();
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery head = openHead(this, tbNo);
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        dataOut().head().copyValues(head.current());
        MysqlQuery body = openBody(this, tbNo);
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
        }
        store.save();
        dataOut().append().setValue("DBNo_", dbNo);
        dataOut().setOk();
        return true;
    }
}
