/*
 * Merges several production plan orders, listed as TBNo_ rows in the request body, into one or
 * more new MK orders. It reads their OrdB lines, sums MakeNum_ per PartCode_, and cuts the result
 * into chunks of at most 500 rows. One transaction then voids the purchase and MK orders that
 * reference each source order, voids the sources themselves and deletes their MakeListB rows. Each
 * chunk is appended as a new MK, its status is updated without MRP, and an MRP message is queued
 * for it. The new numbers come back comma-joined in head TBNo_.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.FieldMeta;
import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.dao.BatchScript;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.db.queue.MessageGroup;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.DataValidateException;

import com.sytenix.make.queue.QueueMakePlanAutoMRP;

import java.util.ArrayList;
import java.util.List;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNotSupportException;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.make.service.TAppTranMK_append;
import site.diteng.common.make.service.TAppTranMK_updateStatus1;
import site.diteng.common.sign.AdminServices;

/**
 * 将多个MK单据合并成新的MK单进行生产（超过500项时拆分为多个MK） <br>
 * 参数放置在dataIn.head中，数据放置在dataIn.body <br>
 * 参数： <br>
 * ManageNo_ : 管理编号 <br>
 * CusCode_ : 客户编号 <br>
 * DeptCode_ : 部门编号，如果为空，则取MK的默认部门 <br>
 * dataIn.body： <br>
 * TBNo_ : 任务编号，多个单号就有多行 <br>
 *
 */
public class MakePlan_mergeMK extends Handle {

    public MakePlan_mergeMK(IHandle handle) {
        super(handle);
    }
    
    /**
     * Builds a result carrying only a message; String.format runs only when arguments are given,
     * so a message with a literal % and no arguments is kept as is.
     */
    public DataSet fail(String msg, Object... args) {
        DataSet result = new DataSet();
        if (args.length > 0) {
            result.setMessage(String.format(msg, args));
        } else {
            result.setMessage(msg);
        }
        return result;
    }

    /**
     * ManageNo_ and CusCode_ must be non-empty or stopRun aborts before any reading or writing; an
     * empty DeptCode_ falls back to the MK default department in createMKH.
     */
    public DataSet execute(DataSet dataIn) throws DataException {
        // 管理编号
        DataRow headIn = dataIn.head();
        String manageNo = headIn.getString("ManageNo_");
        DataValidateException.stopRun(Lang.as("管理编号不允许为空！"), Utils.isEmpty(manageNo));
        // 客户代码
        String cusCode = headIn.getString("CusCode_");
        DataValidateException.stopRun(Lang.as("客户代码不允许为空！"), Utils.isEmpty(cusCode));
        String deptCode = headIn.getString("DeptCode_");

        //1.1 将生产计划单从表转到临时数据集里，然后合并PartCode_相同的
        DataSet dataSet = new DataSet();
        // Keeps every body TBNo_ in order, duplicates included; the same list filters both the
        // OrdB read and the later MakeListB deletion.
        List<String> tbNos = new ArrayList<>();
        dataIn.first();
        while (dataIn.fetch()) {
            String tbNo = dataIn.getString("TBNo_");
            tbNos.add(tbNo);
        }
        BuildQuery f = new BuildQuery(this);
        f.byField("CorpNo_", this.getCorpNo());
        f.byRange("TBNo_", tbNos.toArray(new String[] {}));
        f.add("select * from %s", "OrdB");
        // Ordering by TBNo_ and It_ means the first line seen for a part supplies every field
        // except the summed MakeNum_.
        f.setOrderText("order by TBNo_,It_");
        MysqlQuery ds = f.openReadonly();
        while(ds.fetch()) {
            // Lines are merged by part: two lines of one part with MakeNum_ 10 and 5 become a
            // single row with MakeNum_ 15.
            if (dataSet.locate("PartCode_", ds.getString("PartCode_"))) {
                dataSet.edit();
                dataSet.setValue("MakeNum_", dataSet.getDouble("MakeNum_") + ds.getDouble("MakeNum_"));
            }else {
                dataSet.append();
                dataSet.copyRecord(ds.current(), new String[] {});
                dataSet.setValue("It_", ds.recNo());
                dataSet.setValue("Final_", false);
            }
        }

        //1.2 不能超过500条，否则会自动分成多个MK执行
        List<DataSet> mks = new ArrayList<>();
        // With 1,200 merged rows the loop moves two chunks of 500 into new datasets (each given
        // the same field codes), and the remaining 200 stay in dataSet as the last chunk; exactly
        // 500 rows give a single chunk.
        if(dataSet.size() > 500) {
            while (dataSet.size() > 500) {
                DataSet ds1 = new DataSet();
                ds1.records().addAll(dataSet.records().subList(0, 500));
                for (FieldMeta meta : dataSet.fields()) {
                    ds1.fields().add(meta.code());
                }
                mks.add(ds1);
                dataSet.records().removeAll(ds1.records());
            }
            // Rewinds the cursor of the trimmed dataset before it is handed to the append service.
            dataSet.first();
            mks.add(dataSet);
        }else {
            mks.add(dataSet);
        }

        //2. 新增MK单
        DataSet dataOut = new DataSet();
        // Voiding, deleting, appending and status changes all run before tx.commit, so an
        // exception in any step skips the commit.
        try (Transaction tx = new Transaction(this)) {
            //4. 将原来相关的采购单作废、生产单作废
            BatchScript bs = new BatchScript(this);
            // One query and one batch script are shared across all processOne calls; processOne
            // clears both before each statement.
            MysqlQuery cdsTmp = new MysqlQuery(this);
            dataIn.first();
            while (dataIn.fetch()) {
                processOne(cdsTmp, bs, dataIn.getString("TBNo_"));
            }
            //4.2 删除MRP运算结果
            BuildQuery f2 = new BuildQuery(this);
            f2.byField("CorpNo_", this.getCorpNo());
            f2.byRange("OrdNo_", tbNos.toArray(new String[] {}));
            f2.add("select * from %s", "MakeListB");
            f2.setOrderText("order by OrdNo_");
            // Opened with open rather than openReadonly because every fetched row is deleted
            // through this query.
            MysqlQuery ds2 = f2.open();
            while(ds2.fetch()) {
                ds2.delete();
            }
            
            // 3. 重新运行MRP运算
            QueueMakePlanAutoMRP queue = SpringBean.get(QueueMakePlanAutoMRP.class);
            // One message group gathers the MRP requests of all new MKs; the items are added in
            // chunk order and the group is started once after the loop.
            MessageGroup group = new MessageGroup(this, String.format("%s(%s)", Lang.as("MRP自动计算"), getCorpNo()));
            StringBuilder mkNos = new StringBuilder();
            for(DataSet mkData : mks) {
                DataSet dataSetOut = new DataSet();
                //2.1 先拼凑表头表体数据
                createMKH(cusCode, mkData, manageNo, deptCode);

                //2.2 再执行MK.append
                TAppTranMK_append mk1 = new TAppTranMK_append();
                mk1.setSession(this.getSession());
                dataSetOut = mk1.execute(this, mkData);
                // Each number is followed by a comma, so two new orders come back as "A,B," with a
                // trailing comma.
                String mkNo = dataSetOut.head().getString("TBNo_");
                mkNos.append(mkNo).append(",");

                //2.4 再执行MK.updateStatus，并且不自动计算MRP
                DataSet dataSet1 = new DataSet();
                dataSet1.head().setValue("TBNo_", mkNo);
                // NoMRP stops the status update from calculating MRP; the calculation is instead
                // queued below with CalMRP true.
                dataSet1.head().setValue("NoMRP", true);
                TAppTranMK_updateStatus1 mk2 = new TAppTranMK_updateStatus1();
                mk2.setSession(this.getSession());
                mk2.execute(this, dataSet1);
                
                //2.5 再执行MRP运算
                group.addItem(queue.getToLocal(this, DataRow.of("TBNo_", mkNo, "CalMRP", true)));
                group.next();
            }
            group.start();
            // 5. 返回主要数据以及对应的MK新单号
            dataOut.head().setValue("TBNo_", mkNos);
            tx.commit();
        }
        // State 1 marks success; failures leave this method as exceptions rather than as a result.
        return dataOut.setState(1);
    }

    // 转义SQL字符串中的反斜杠与单引号
    private static String escapeSql(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    // 转义LIKE匹配中的通配符，使单号按字面匹配
    private static String escapeLike(String value) {
        if (value == null)
            return null;
        return value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Voids everything hanging off one source order. A purchase or MK order matches when its
     * MakeNo_ contains the number anywhere, so a MakeNo_ that lists several orders also matches.
     * After escapeLike and then escapeSql, MK_01 is written in SQL as MK\\_01; MySQL reads that as
     * MK\_01, which LIKE matches as a literal underscore.
     */
    private void processOne(MysqlQuery ds, BatchScript bs, String tbNo) {
        String safeTBNo = escapeSql(tbNo);
        String likeTBNo = escapeSql(escapeLike(tbNo));
        // 作废所有采购单
        ds.clear();
        ds.add("select * from %s", "PurH");
        // The doubled %% leave literal % wildcards on both sides; only purchase orders with
        // Status_ 0 or 2 are voided.
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and Status_ in (0,2)", this.getCorpNo(), likeTBNo);
        ds.open();
        while (ds.fetch()) {
            // Each matching header gets Status_ -1, Final_ false, a remark suffix and the current
            // user and time; its body lines are then set unfinal by a separate batch.
            String daNo = ds.getString("TBNo_");
            ds.edit();
            ds.setValue("Status_", -1);
            ds.setValue("Final_", false);
            ds.setValue("Remark_", ds.getString("Remark_") + Lang.as("，合并MK单后自动作废"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            bs.clean();
            bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "PurB", this.getCorpNo(), daNo);
            bs.exec();
        }

        // 作废所有生产单
        ds.clear();
        ds.add("select * from %s", "OrdH");
        // Only MK-type headers that are not yet voided (Status_ above -1) are picked up.
        ds.add("where CorpNo_='%s' and MakeNo_ like '%%%s%%' and TB_='%s' and Status_>-1", this.getCorpNo(), likeTBNo, TBType.MK.name());
        ds.open();
        while (ds.fetch()) {
            String mkNo = ds.getString("TBNo_");
            ds.edit();
            ds.setValue("Status_", -1);
            ds.setValue("Final_", false);
            ds.setValue("Remark_", ds.getString("Remark_") + Lang.as("，合并MK单后自动作废"));
            ds.setValue("UpdateUser_", this.getUserCode());
            ds.setValue("UpdateDate_", new Datetime());
            ds.post();

            bs.clean();
            bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "OrdB", this.getCorpNo(), mkNo);
            bs.exec();
        }

        // 作废自身单据
        bs.clean();
        bs.add("update %s set Final_=0 where CorpNo_='%s' and TBNo_='%s'", "OrdB", this.getCorpNo(), safeTBNo);
        bs.addSemicolon();
        bs.add("update %s set Status_=-1,Final_=0,Remark_=concat(Remark_,'，合并MK单后自动作废'),", "OrdH");
        bs.add("UpdateUser_='%s',UpdateDate_=now() where CorpNo_='%s' and TBNo_='%s'", this.getUserCode(), this.getCorpNo(), safeTBNo);
        bs.exec();
    }

    /**
     * Fills the header fields that TAppTranMK_append reads from the chunk.
     */
    private void createMKH(String cusCode, DataSet dataSet, String manageNo, String deptCode)
       throws TBNotSupportException, ServiceExecuteException {
       DataRow head = dataSet.head();
       // 客户代码
       head.setValue("CusCode_", cusCode);
       head.setValue("RecCode_", cusCode);

       // Run on day D, OutDate_ is the date part of D plus three days.
       head.setValue("OutDate_", new Datetime().inc(Datetime.DateType.Day, 3).getDate());
       if (!Utils.isEmpty(deptCode)) {
           head.setValue("DeptCode_", deptCode);
       } else {
           // With no department given, the default department configured for MK orders is looked
           // up through the admin service.
           DataRow headOut = AdminServices.TAppTBOptions.DeptDefault
                   .callLocal(this, DataRow.of("TB_", TBType.MK.name(), "TBName_", Lang.as("生产订单")))
                   .getHeadOutElseThrow();
           head.setValue("DeptCode_", headOut.getString("DeptCode_"));
       }

       head.setValue("SalesCode_", this.getUserCode());
       head.setValue("ID_", Utils.newGuid());
       head.setValue("TB_", TBType.MK.name());
       // The warehouse is the corporation's default; pay type 1, rate 1, tax 0 and CNY are fixed,
       // and AutoMRP_ is set to true.
       head.setValue("WHCode_", DefaultCWCode.getString(this));
       head.setValue("PayType_", 1);
       head.setValue("ExRate_", 1);
       head.setValue("Tax_", 0);
       head.setValue("Status_", 0);
       head.setValue("TBDate_", new FastDate());
       head.setValue("Currency_", "CNY");
       head.setValue("Final_", false);
       head.setValue("MakeToMK_", false);
       head.setValue("AutoMRP_", true);
       head.setValue("Remark_", Lang.as("合并MK单生成"));
       head.setValue("ManageNo_", manageNo);

    }

}
