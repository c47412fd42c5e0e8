// Stand-in for the trade module's MRP plan service: MRP plans (t_mrp_bom_h, lines t_mrp_bom_b taken from orders in OrdH/OrdB); confirming a plan expands each line through the confirmed BOMs (BOMB/BOML1) into t_mrp_bom_detail, level by level, and sums the levels into t_mrp_bom_total.
package site.diteng.common.make.services;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.SqlWhere;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.core.IService;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.utils.BuildTBNo;

@Component
public class SvrMrpBom implements IService {
    public static final String HEAD = "t_mrp_bom_h";
    public static final String BODY = "t_mrp_bom_b";
    public static final String DETAIL = "t_mrp_bom_detail";
    public static final String TOTAL = "t_mrp_bom_total";

    /** Plans by tbno_, DateFrom_/DateTo_, manage_no_, status_ (-2 all), remark_ and MaxRecord_. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", HEAD);
        SqlWhere where = ds.addWhere().eq("corp_no_", handle.getCorpNo());
        if (headIn.hasValue("tbno_"))
            where.like("tbno_", headIn.getString("tbno_"), SqlWhere.LinkOptionEnum.All);
        else if (headIn.hasValue("DateFrom_"))
            where.between("tbdate_", headIn.getFastDate("DateFrom_"), headIn.getFastDate("DateTo_"));
        if (headIn.hasValue("manage_no_"))
            where.like("manage_no_", headIn.getString("manage_no_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("status_") && headIn.getInt("status_") != -2)
            where.eq("status_", headIn.getInt("status_"));
        if (headIn.hasValue("remark_"))
            where.like("remark_", headIn.getString("remark_"), SqlWhere.LinkOptionEnum.All);
        where.build();
        ds.add("order by tbdate_ desc,tbno_ desc");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            dataOut.append().current().copyValues(row);
            dataOut.setValue("update_Name", users.getName(row.getString("update_user_")));
        }
        return dataOut.setOk();
    }

    /** A new draft plan numbered as MP; the head out carries its tbno_. */
    public DataSet append(IHandle handle, DataRow headIn) {
        String tbNo = BuildTBNo.CreateOfTB(handle, TBType.MP);
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", HEAD);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
        ds.open();
        ds.append();
        ds.setValue("corp_no_", handle.getCorpNo());
        ds.setValue("tbno_", tbNo);
        ds.setValue("tbdate_", new FastDate());
        ds.setValue("status_", headIn.getInt("status_"));
        ds.setValue("final_", headIn.getBoolean("final_"));
        ds.setValue("manage_no_", headIn.getString("manage_no_"));
        ds.setValue("remark_", headIn.getString("remark_"));
        ds.setValue("create_user_", handle.getUserCode());
        ds.setValue("create_date_", new Datetime());
        ds.setValue("update_user_", handle.getUserCode());
        ds.setValue("update_date_", new Datetime());
        ds.post();
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(ds.current());
        return dataOut.setOk();
    }

    /** The plan tbno_: head with the user names, lines with the management number of their order. */
    public DataSet download(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tbno_");
        MysqlQuery head = new MysqlQuery(handle);
        head.add("select * from %s", HEAD);
        head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
        head.openReadonly();
        if (head.eof())
            return new DataSet().setMessage(String.format(Lang.as("MRP计划单 %s 不存在！"), tbNo));
        UserList users = SpringBean.get(UserList.class);
        DataSet dataOut = new DataSet();
        dataOut.head().copyValues(head.current());
        dataOut.head().setValue("update_Name", users.getName(head.getString("update_user_")));
        dataOut.head().setValue("create_Name", users.getName(head.getString("create_user_")));
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select b.*,h.ManageNo_ from %s b", BODY);
        body.add("left join %s h on h.CorpNo_=b.corp_no_ and h.TBNo_=b.make_no_", "OrdH");
        body.addWhere().eq("b.corp_no_", handle.getCorpNo()).eq("b.tbno_", tbNo).build();
        body.add("order by b.it_");
        body.openReadonly();
        for (DataRow row : body)
            dataOut.append().current().copyValues(row);
        dataOut.first();
        return dataOut.setOk();
    }

    /** Saves the head of a draft plan and replaces its lines by the rows given (renumbered from 1). */
    public DataSet modify(IHandle handle, DataSet dataIn) {
        DataRow headIn = dataIn.head();
        String tbNo = headIn.getString("tbno_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", HEAD);
            head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
            head.open();
            if (head.eof())
                return new DataSet().setMessage(String.format(Lang.as("MRP计划单 %s 不存在！"), tbNo));
            if (head.getInt("status_") != 0)
                return new DataSet().setMessage(Lang.as("只有草稿状态的计划单才可以修改！"));
            head.edit();
            if (headIn.hasValue("tbdate_"))
                head.setValue("tbdate_", headIn.getFastDate("tbdate_"));
            if (headIn.exists("manage_no_"))
                head.setValue("manage_no_", headIn.getString("manage_no_"));
            if (headIn.exists("remark_"))
                head.setValue("remark_", headIn.getString("remark_"));
            head.setValue("update_user_", handle.getUserCode());
            head.setValue("update_date_", new Datetime());
            head.post();

            MysqlQuery body = new MysqlQuery(handle);
            body.add("delete from %s", BODY);
            body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
            body.execute();
            body = new MysqlQuery(handle);
            body.add("select * from %s", BODY);
            body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
            body.open();
            int it = 0;
            for (DataRow row : dataIn) {
                body.append();
                body.setValue("corp_no_", handle.getCorpNo());
                body.setValue("tbno_", tbNo);
                body.setValue("it_", ++it);
                body.setValue("make_no_", row.getString("make_no_"));
                body.setValue("make_it_", row.getInt("make_it_"));
                body.setValue("part_code_", row.getString("part_code_"));
                body.setValue("desc_", row.getString("desc_"));
                body.setValue("spec_", row.getString("spec_"));
                body.setValue("unit_", row.getString("unit_"));
                body.setValue("num_", row.getDouble("num_"));
                body.setValue("final_", false);
                body.setValue("status_", 0);
                body.setValue("remark_", row.getString("remark_"));
                body.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Sets the plan's status_: 1 confirms it and runs the MRP (the lines are expanded and summed), 0 takes the
     * results back, -1 voids a draft.
     */
    public DataSet update_status(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("tbno_");
        int status = headIn.getInt("status_");
        try (Transaction tx = new Transaction(handle)) {
            MysqlQuery head = new MysqlQuery(handle);
            head.add("select * from %s", HEAD);
            head.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
            head.open();
            if (head.eof())
                return new DataSet().setMessage(String.format(Lang.as("MRP计划单 %s 不存在！"), tbNo));
            int current = head.getInt("status_");
            if (status == 1) {
                if (current != 0)
                    return new DataSet().setMessage(Lang.as("只有草稿状态的计划单才可以生效！"));
                if (!expand(handle, tbNo))
                    return new DataSet().setMessage(Lang.as("计划单没有明细，不允许生效！"));
            } else if (status == -1) {
                if (current != 0)
                    return new DataSet().setMessage(Lang.as("只有草稿状态的计划单才可以作废！"));
            } else if (status == 0) {
                if (current == -1 || current == 0)
                    return new DataSet().setMessage(Lang.as("计划单不是生效状态，不需要撤销！"));
                MysqlQuery ds = new MysqlQuery(handle);
                ds.add("select create_no_ from %s", DETAIL);
                ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", tbNo).neq("create_no_", "").build();
                ds.openReadonly();
                if (!ds.eof())
                    return new DataSet().setMessage(String.format(Lang.as("计划单已生成单据 %s，不允许撤销！"),
                            ds.getString("create_no_")));
                clear(handle, tbNo);
            } else {
                return new DataSet().setMessage(String.format(Lang.as("不支持的单据状态 %s"), status));
            }
            head.edit();
            head.setValue("status_", status);
            head.setValue("final_", status == 1);
            head.setValue("update_user_", handle.getUserCode());
            head.setValue("update_date_", new Datetime());
            head.post();
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Orders (OD) and production orders (MK) that are confirmed, by TBNo_, dates, ManageNo_ and CusCode_. */
    public DataSet searchMKorOD(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select h.TB_,h.TBNo_,h.TBDate_,h.ManageNo_,h.CusCode_,c.ShortName_ as CusName_,h.OutDate_,h.Remark_");
        ds.add("from %s h", "OrdH");
        ds.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        SqlWhere where = ds.addWhere().eq("h.CorpNo_", handle.getCorpNo()).in("h.TB_",
                List.of(TBType.OD.name(), TBType.MK.name())).eq("h.Status_", 1);
        if (headIn.hasValue("TBNo_"))
            where.like("h.TBNo_", headIn.getString("TBNo_"), SqlWhere.LinkOptionEnum.All);
        else if (headIn.hasValue("TBDate_From"))
            where.between("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("ManageNo_"))
            where.like("h.ManageNo_", headIn.getString("ManageNo_"), SqlWhere.LinkOptionEnum.All);
        if (headIn.hasValue("CusCode_"))
            where.eq("h.CusCode_", headIn.getString("CusCode_"));
        where.build();
        ds.add("order by h.TBDate_ desc,h.TBNo_ desc");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        dataOut.appendDataSet(ds);
        return dataOut.setOk();
    }

    /** The lines of the order TBNo_ that are still to be made (MakeNum_, else Num_). */
    public DataSet searchMK(IHandle handle, DataRow headIn) {
        String tbNo = headIn.getString("TBNo_");
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,b.Num_,b.MakeNum_ from %s b", "OrdB");
        ds.addWhere().eq("b.CorpNo_", handle.getCorpNo()).eq("b.TBNo_", tbNo).eq("b.MKFinish_", 0).build();
        ds.add("order by b.It_");
        ds.openReadonly();
        if (ds.eof())
            return new DataSet().setMessage(String.format(Lang.as("订单 %s 没有可加入的明细！"), tbNo));
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            dataOut.append().current().copyValues(row);
            if (row.getDouble("MakeNum_") > 0)
                dataOut.setValue("Num_", row.getDouble("MakeNum_"));
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** Expands every line of the plan into its materials by level; false when the plan has no lines. */
    private boolean expand(IHandle handle, String tbNo) {
        clear(handle, tbNo);
        MysqlQuery body = new MysqlQuery(handle);
        body.add("select * from %s", BODY);
        body.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
        body.add("order by it_");
        body.open();
        if (body.eof())
            return false;
        MysqlQuery detail = new MysqlQuery(handle);
        detail.add("select * from %s", DETAIL);
        detail.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", tbNo).build();
        detail.open();
        while (body.fetch()) {
            DataRow line = body.current();
            List<String> path = new ArrayList<>();
            path.add(line.getString("part_code_"));
            expandPart(handle, detail, tbNo, line, line.getString("part_code_"), line.getDouble("num_"), 1, path);
            body.edit();
            body.setValue("status_", 1);
            body.setValue("final_", true);
            body.post();
        }
        MysqlQuery sum = new MysqlQuery(handle);
        sum.add("select level_,sum(num_) as sum_num_,count(*) as record_num_ from %s", DETAIL);
        sum.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", tbNo).build();
        sum.add("group by level_ order by level_");
        sum.openReadonly();
        MysqlQuery total = new MysqlQuery(handle);
        total.add("select * from %s", TOTAL);
        total.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", tbNo).build();
        total.open();
        for (DataRow row : sum) {
            total.append();
            total.setValue("corp_no_", handle.getCorpNo());
            total.setValue("mrp_no_", tbNo);
            total.setValue("level_", row.getInt("level_"));
            total.setValue("sum_num_", row.getDouble("sum_num_"));
            total.setValue("record_num_", row.getInt("record_num_"));
            total.setValue("final_", true);
            total.setValue("process_", false);
            total.post();
        }
        return true;
    }

    private void expandPart(IHandle handle, MysqlQuery detail, String tbNo, DataRow line, String partCode,
            double num, int level, List<String> path) {
        String bomNo = bomNo(handle, partCode);
        if (bomNo == null)
            return;
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select PartCode_,AssNum_,BaseNum_,LoseRate_,FixedLoss_ from %s", "BOML1");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", bomNo).AND().eq("BomType_", "").or()
                .eq("BomType_", "MBOM").build();
        ds.add("order by It_");
        ds.openReadonly();
        for (DataRow row : ds) {
            double base = row.getDouble("BaseNum_") == 0 ? 1 : row.getDouble("BaseNum_");
            double need = Utils.roundTo(
                    num * row.getDouble("AssNum_") / base * (1 + row.getDouble("LoseRate_")) + row.getDouble("FixedLoss_"),
                    -4);
            String code = row.getString("PartCode_");
            detail.append();
            detail.setValue("corp_no_", handle.getCorpNo());
            detail.setValue("mrp_no_", tbNo);
            detail.setValue("mrp_it_", line.getInt("it_"));
            detail.setValue("make_no_", line.getString("make_no_"));
            detail.setValue("make_it_", line.getInt("make_it_"));
            detail.setValue("part_code_", code);
            detail.setValue("parent_code_", partCode);
            detail.setValue("create_no_", "");
            detail.setValue("status_", 0);
            detail.setValue("level_", level);
            detail.setValue("num_", need);
            detail.setValue("reqNum_", 0);
            detail.setValue("pur_status_", 0);
            detail.setValue("create_user_", handle.getUserCode());
            detail.setValue("create_date_", new Datetime());
            detail.setValue("update_user_", handle.getUserCode());
            detail.setValue("update_date_", new Datetime());
            detail.post();
            if (!path.contains(code)) {
                path.add(code);
                expandPart(handle, detail, tbNo, line, code, need, level + 1, path);
                path.remove(path.size() - 1);
            }
        }
    }

    /** The number of the part's confirmed BOM (the first one), null when it has none. */
    static String bomNo(IHandle handle, String partCode) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select TBNo_ from %s", "BOMB");
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("PartCode_", partCode).eq("Final_", true).build();
        ds.add("order by TBNo_");
        ds.setMaximum(1);
        ds.openReadonly();
        return ds.eof() ? null : ds.getString("TBNo_");
    }

    private void clear(IHandle handle, String tbNo) {
        for (String table : new String[] { DETAIL, TOTAL }) {
            MysqlQuery ds = new MysqlQuery(handle);
            ds.add("delete from %s", table);
            ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", tbNo).build();
            ds.execute();
        }
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("update %s set status_=0,final_=0", BODY);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("tbno_", tbNo).build();
        ds.execute();
    }
}
