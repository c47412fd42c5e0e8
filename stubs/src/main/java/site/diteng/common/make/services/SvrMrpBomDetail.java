// Stand-in for the trade module's MRP detail service: the expanded materials of an MRP plan (t_mrp_bom_detail) with their stock, edited and approved by level (approval shown in t_mrp_bom_total), and turned into purchase orders (DA, PurH/PurB) or production orders (MK, OrdH/OrdB).
package site.diteng.common.make.services;

import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataException;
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
import site.diteng.common.accounting.services.book.UpdateManager;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.options.CorpOption;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.PartinfoEntity;
import site.diteng.common.pur.services.CreatePur;
import site.diteng.common.pur.services.DaStore;
import site.diteng.common.stock.bo.StockTotalBook;

@Component
public class SvrMrpBomDetail implements IService {

    /** The materials of plan mrpNo (level, pur_status_, MaxRecord_ narrow them) with names, stock and advice. */
    public DataSet search(IHandle handle, DataRow headIn) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.*,p.Desc_,p.Spec_,p.Unit_,pp.Desc_ as PDesc,pp.Spec_ as PSpec,");
        ds.add("ifnull(ps.Stock_,0) as Stock_,ifnull(ps.AvaiStock_,0) as AvaiStock_ from %s d", SvrMrpBom.DETAIL);
        ds.add("left join %s p on p.CorpNo_=d.corp_no_ and p.Code_=d.part_code_", "PartInfo");
        ds.add("left join %s pp on pp.CorpNo_=d.corp_no_ and pp.Code_=d.parent_code_", "PartInfo");
        ds.add("left join %s ps on ps.CorpNo_=d.corp_no_ and ps.Code_=d.part_code_", "PartStock");
        SqlWhere where = ds.addWhere().eq("d.corp_no_", handle.getCorpNo());
        if (headIn.hasValue("mrpNo"))
            where.eq("d.mrp_no_", headIn.getString("mrpNo"));
        if (headIn.hasValue("level"))
            where.eq("d.level_", headIn.getInt("level"));
        if (headIn.hasValue("pur_status_"))
            where.eq("d.pur_status_", headIn.getInt("pur_status_"));
        where.build();
        ds.add("order by d.mrp_no_,d.level_,d.mrp_it_,d.UID_");
        if (headIn.hasValue("MaxRecord_"))
            ds.setMaximum(headIn.getInt("MaxRecord_"));
        ds.openReadonly();
        DataSet dataOut = new DataSet();
        for (DataRow row : ds) {
            dataOut.append().current().copyValues(row);
            // 平衡量 = 库存 - 需求；建议采购 = 不足的部分
            double balance = row.getDouble("Stock_") - row.getDouble("num_");
            dataOut.setValue("balanceNum", balance);
            dataOut.setValue("ReqNum", balance < 0 ? -balance : 0);
        }
        dataOut.first();
        return dataOut.setOk();
    }

    /** A copy of the detail UID_ (to order part of it elsewhere), waiting for approval. */
    public DataSet copy(IHandle handle, DataRow headIn) {
        MysqlQuery ds = open(handle, headIn.getString("UID_"));
        if (ds.eof())
            return new DataSet().setMessage(Lang.as("找不到要复制的明细！"));
        DataRow source = new DataRow().copyValues(ds.current());
        ds.append();
        for (String field : source.fields().names())
            if (!"UID_".equals(field))
                ds.setValue(field, source.getValue(field));
        ds.setValue("create_no_", "");
        ds.setValue("status_", 0);
        ds.setValue("pur_status_", 0);
        ds.setValue("reqNum_", 0);
        ds.setValue("create_user_", handle.getUserCode());
        ds.setValue("create_date_", new Datetime());
        ds.setValue("update_user_", handle.getUserCode());
        ds.setValue("update_date_", new Datetime());
        ds.post();
        updateProcess(handle, source.getString("mrp_no_"), source.getInt("level_"));
        return new DataSet().setOk();
    }

    /** Saves num_ and reqNum_ of the rows given by UID_ (rows that made an order stay as they are). */
    public DataSet save(IHandle handle, DataSet dataIn) {
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                MysqlQuery ds = open(handle, row.getString("UID_"));
                if (ds.eof())
                    return new DataSet().setMessage(String.format(Lang.as("找不到UID为 %s 的明细！"), row.getString("UID_")));
                if (!Utils.isEmpty(ds.getString("create_no_")))
                    continue;
                ds.edit();
                if (row.exists("num_"))
                    ds.setValue("num_", row.getDouble("num_"));
                if (row.exists("reqNum_"))
                    ds.setValue("reqNum_", row.getDouble("reqNum_"));
                ds.setValue("update_user_", handle.getUserCode());
                ds.setValue("update_date_", new Datetime());
                ds.post();
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /** Sets pur_status_ of the rows given by UID_; the level's total shows approved when none waits. */
    public DataSet updatePurStatus(IHandle handle, DataSet dataIn) {
        try (Transaction tx = new Transaction(handle)) {
            for (DataRow row : dataIn) {
                MysqlQuery ds = open(handle, row.getString("UID_"));
                if (ds.eof())
                    continue;
                ds.edit();
                ds.setValue("pur_status_", row.getInt("pur_status_"));
                ds.setValue("update_user_", handle.getUserCode());
                ds.setValue("update_date_", new Datetime());
                ds.post();
                updateProcess(handle, ds.getString("mrp_no_"), ds.getInt("level_"));
            }
            tx.commit();
        }
        return new DataSet().setOk();
    }

    /**
     * Orders the request quantity (reqNum_) of the rows given by UID_: with choose "true" the parts made in house
     * become one production order (MK) of department DeptCode_, the others purchase orders (DA) by supplier;
     * otherwise all become purchase orders. Out: one row per new document (TBNo_).
     */
    public DataSet createDAorMK(IHandle handle, DataSet dataIn) throws DataException {
        boolean choose = "true".equals(dataIn.head().getString("choose"));
        String deptCode = dataIn.head().getString("DeptCode_");
        String whCode = CorpOption.read(handle, "DefaultCWCode", "");
        DataSet dataOut = new DataSet();
        try (Transaction tx = new Transaction(handle)) {
            CreatePur pur = new CreatePur(handle);
            UpdateManager um = new UpdateManager(handle);
            um.addBook(new StockTotalBook());
            java.util.Map<String, DaStore> stores = new java.util.LinkedHashMap<>();
            MysqlQuery mkHead = null;
            MysqlQuery mkBody = null;
            for (DataRow item : dataIn) {
                MysqlQuery ds = open(handle, item.getString("UID_"));
                if (ds.eof())
                    throw new WorkingException(String.format(Lang.as("找不到UID为 %s 的明细！"), item.getString("UID_")));
                String partCode = ds.getString("part_code_");
                if (!Utils.isEmpty(ds.getString("create_no_")))
                    throw new WorkingException(String.format(Lang.as("料号 %s 已生成单据 %s，不允许重复生成！"), partCode,
                            ds.getString("create_no_")));
                double num = ds.getDouble("reqNum_");
                if (num <= 0)
                    throw new WorkingException(String.format(Lang.as("料号 %s 的请购数量必须大于0！"), partCode));
                MysqlQuery part = new MysqlQuery(handle);
                part.add("select * from %s", "PartInfo");
                part.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("Code_", partCode).build();
                part.openReadonly();
                if (part.eof())
                    throw new WorkingException(String.format(Lang.as(" %s 商品编号不存在,禁止作业！"), partCode));
                String createNo;
                if (choose && part.getInt("PartSource_") == PartinfoEntity.PartSourceEnum.自制件.ordinal()) {
                    if (mkHead == null) {
                        String mkNo = BuildTBNo.CreateOfTB(handle, TBType.MK);
                        mkHead = query(handle, "OrdH", mkNo);
                        mkBody = query(handle, "OrdB", mkNo);
                        mkHead.append();
                        mkHead.setValue("CorpNo_", handle.getCorpNo());
                        mkHead.setValue("TB_", TBType.MK.name());
                        mkHead.setValue("TBNo_", mkNo);
                        mkHead.setValue("TBDate_", new FastDate());
                        mkHead.setValue("DeptCode_", deptCode);
                        mkHead.setValue("WHCode_", whCode);
                        mkHead.setValue("ManageNo_", ds.getString("mrp_no_"));
                        mkHead.setValue("MakeDate_", new Datetime());
                        mkHead.setValue("Status_", 0);
                        mkHead.setValue("Final_", false);
                        mkHead.setValue("Remark_", String.format(Lang.as("由MRP计划 %s 生成"), ds.getString("mrp_no_")));
                        mkHead.post();
                        dataOut.append().setValue("TBNo_", mkNo);
                    }
                    createNo = mkHead.getString("TBNo_");
                    mkBody.append();
                    mkBody.setValue("CorpNo_", handle.getCorpNo());
                    mkBody.setValue("TBNo_", createNo);
                    mkBody.setValue("It_", mkBody.size());
                    mkBody.setValue("PartCode_", partCode);
                    mkBody.setValue("Desc_", part.getString("Desc_"));
                    mkBody.setValue("Spec_", part.getString("Spec_"));
                    mkBody.setValue("Unit_", part.getString("Unit_"));
                    mkBody.setValue("CWCode_", whCode);
                    mkBody.setValue("Rate1_", part.getDouble("BoxNum_") == 0 ? 1 : part.getDouble("BoxNum_"));
                    mkBody.setValue("Num_", num);
                    mkBody.setValue("MakeNum_", num);
                    mkBody.setValue("ToMK_", 1);
                    mkBody.setValue("Final_", false);
                    mkBody.post();
                } else {
                    String supCode = Utils.isEmpty(part.getString("SupCode_")) ? part.getString("LastSupCode_")
                            : part.getString("SupCode_");
                    if (Utils.isEmpty(supCode))
                        throw new WorkingException(
                                String.format(Lang.as("商品编号 %s 没有找到可下单的供应商，作业停止！"), partCode));
                    DaStore store = stores.get(supCode);
                    if (store == null) {
                        store = SpringBean.get(DaStore.class);
                        store.setSession(handle.getSession());
                        String daNo = BuildTBNo.CreateOfTB(handle, TBType.DA);
                        store.open(daNo);
                        pur.appendPurH(store.getQuery(0), daNo, supCode, ds.getString("mrp_no_"), whCode);
                        stores.put(supCode, store);
                        dataOut.append().setValue("TBNo_", daNo);
                    }
                    createNo = store.getQuery(0).getString("TBNo_");
                    pur.appendPurB(store.getQuery(1), um, createNo, partCode, num, part.getDouble("InUP_"), false,
                            new FastDate(), "", whCode, ds.getString("make_no_"), ds.getInt("make_it_"), true);
                }
                ds.edit();
                ds.setValue("create_no_", createNo);
                ds.setValue("status_", 1);
                ds.setValue("pur_status_", 1);
                ds.setValue("update_user_", handle.getUserCode());
                ds.setValue("update_date_", new Datetime());
                ds.post();
                updateProcess(handle, ds.getString("mrp_no_"), ds.getInt("level_"));
            }
            for (DaStore store : stores.values())
                store.save();
            um.execute();
            tx.commit();
        }
        return dataOut.setOk();
    }

    private MysqlQuery open(IHandle handle, String uid) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", SvrMrpBom.DETAIL);
        ds.addWhere().eq("corp_no_", handle.getCorpNo()).eq("UID_", Utils.isEmpty(uid) ? "0" : uid).build();
        ds.open();
        return ds;
    }

    private MysqlQuery query(IHandle handle, String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).build();
        ds.open();
        return ds;
    }

    /** The level of the plan is approved (process_) when none of its materials waits for approval. */
    private void updateProcess(IHandle handle, String mrpNo, int level) {
        MysqlQuery wait = new MysqlQuery(handle);
        wait.add("select count(*) as num_,sum(num_) as sum_num_,sum(case when pur_status_=0 then 1 else 0 end) as wait_");
        wait.add("from %s", SvrMrpBom.DETAIL);
        wait.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", mrpNo).eq("level_", level).build();
        wait.openReadonly();
        MysqlQuery total = new MysqlQuery(handle);
        total.add("select * from %s", SvrMrpBom.TOTAL);
        total.addWhere().eq("corp_no_", handle.getCorpNo()).eq("mrp_no_", mrpNo).eq("level_", level).build();
        total.open();
        if (total.eof())
            return;
        total.edit();
        total.setValue("record_num_", wait.getInt("num_"));
        total.setValue("sum_num_", wait.getDouble("sum_num_"));
        total.setValue("process_", wait.getInt("wait_") == 0);
        total.post();
    }
}
