/*
 * Serves process-step quotation documents, stored as a header row in stepdeputeh and detail lines
 * in stepdeputeb, both keyed by corp number plus document number. The query methods build filtered
 * SQL and then add department and step names from batch entity caches; download and getReportData
 * return one document with its lines. Save writes the header and lines in one transaction, and
 * update_status sends the request to a helper that confirms, revokes or voids the document. These
 * write paths load data through openTranDetail into two caller-owned queries, then call flush on
 * ProcDeputeWithNum and ProcDeputeWithOrder after the change.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;

import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.db.mysql.Transaction;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.security.PassportRecord;
import cn.cerc.mis.security.SecurityPolice;

import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.HistoryLevel;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.services.cache.OurInfoList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.corp.UpdateTBDateToEffectiveDate;
import site.diteng.common.admin.services.options.user.ShowAllCus;
import site.diteng.common.admin.utils.BuildTBNo;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.stock.services.TAppPartStock;

@Description("工序报价单服务")
@Component
@Scope("prototype")
public class SvrStepDepute extends CustomService {
    /**
     * Turns user codes into display names for the applicant, the last editor and the report
     * printer.
     */
    @Autowired
    private UserList userList;
    /**
     * Gives the company name shown on the report header in getReportData.
     */
    @Autowired
    private OurInfoList ourInfoList;

    /**
     * Lists header rows only, with no lines. The corp filter is always applied and every other
     * filter applies only when its input field is present.
     */
    public boolean search() {
    	DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // A Status_ above -2 filters on that exact value. A value of -2 or lower becomes
        // "Status_>-1", so for -2 the result holds statuses 0 and 1 and leaves out voided (-1)
        // documents.
        if (headIn.hasValue("Status_")) {
        	if (headIn.getInt("Status_") > -2)
        		f.byField("h.Status_", headIn.getInt("Status_"));
        	else
        		f.byParam("Status_>-1");
        }
        if (headIn.hasValue("StepCode_"))
        	f.byField("h.StepCode_", headIn.getString("StepCode_"));
        // With ShowAllCus on, the applicant filter comes from the input AppUser_. Otherwise a user
        // only sees documents they applied for.
        if (ShowAllCus.isOn(this))
        	f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
        	f.byField("h.AppUser_", this.getUserCode());
        // Only TBDate_From is checked, but TBDate_To is also read to form the upper bound of the
        // range.
        if (headIn.hasValue("TBDate_From"))
        	f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));	
        f.add("select h.CorpNo_,h.TB_,h.TBNo_,h.TBDate_,h.DeptCode_,h.StepCode_,");
        f.add("h.ManageNo_,h.Remark_,h.Status_,h.Final_,h.UpdateUser_,h.UpdateDate_,");
        f.add("h.AppUser_,h.AppDate_ from %s h", "stepdeputeh");
        MysqlQuery cdsTmp = f.open();
        DataSet dataOut = this.dataOut().appendDataSet(cdsTmp);
        // One batch cache per entity type serves the lookups for every row in the loop below, so
        // each name is not fetched with its own call.
        BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut.first();
        // first() then fetch() visits each output row once and adds the DeptName_ and StepName_
        // columns to it.
        while (dataOut.fetch()) {
        	String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
        	dataOut.setValue("DeptName_", deptName);
        	dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));	
        }
        return true;
    }

    public boolean download() throws TBNoNotFindException, SupNotFindException {
        MysqlQuery cdsTranH = new MysqlQuery(this);
        MysqlQuery cdsTranB = new MysqlQuery(this);
        String tbNo = this.dataIn().head().getString("TBNo_");
        // allowEof is true, so an unknown number does not throw here and the header simply copies
        // from an empty query.
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        //主资料
        this.dataOut().head().copyValues(cdsTranH.current());
		BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
		String deptName = findBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));
        dataOut().head().setValue("DeptName_", deptName);
        
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut().head().setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, cdsTranH.getString("StepCode_")));
        
        //申请人与制单人
        String appUser = cdsTranH.getString("AppUser_");
        dataOut().head().setValue("AppName", userList.getName(appUser));
        String updateUser = cdsTranH.getString("UpdateUser_");
        dataOut().head().setValue("UpdateName", userList.getName(updateUser));
        //明细
        dataOut().appendDataSet(cdsTranB);
        return true;
    }

    /**
     * append and modify differ only in the permission action they check. Save itself decides
     * between insert and update by whether the header row already exists.
     */
    public boolean append() throws TBNoNotFindException, DataValidateException{
    	if (!SecurityPolice.check(this, "make.stdcost.other", "insert"))
    		return this.fail(Lang.as("权限不足，您没有工序报价单新增权限"));
    	return this.Save();
    }
    
    public boolean modify() throws TBNoNotFindException, DataValidateException{
    	if (!SecurityPolice.check(this, "make.stdcost.other", "update"))
    		return this.fail(Lang.as("权限不足，您没有工序报价单修改权限"));
    	return this.Save();
    }
    
    public boolean Save() throws TBNoNotFindException, DataValidateException {
        // The commit runs only after the header, the lines and the output have all been written.
        // An exception thrown earlier leaves the block without reaching tx.commit().
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            DataRow headIn = this.dataIn().head();
            // Input already flagged Final_ is refused before any database write.
            if (headIn.getBoolean("Final_")) {
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            }
            //部门名称检查
			EntityQuery.findOne(this, DeptEntity.class, headIn.getString("DeptCode_"))
			.orElseThrow(() -> new DataValidateException(Lang.as("部门名称不存在，请检查您的输入或退出系统再试一次！")));
            //操作处理
            String tbNo = headIn.getString("TBNo_");
            // An empty number means a new document. A number of type SD is generated,
            // openTranDetail then finds no header, and the append branch below runs.
            if ("".equals(tbNo))
                tbNo = BuildTBNo.CreateOfTB(this, TBType.SD);
            this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
            // This checks the stored row, so a document that was confirmed in the database cannot
            // be overwritten even when the input says Final_ is false.
            if (!cdsTranH.eof() && cdsTranH.getBoolean("Final_"))
                throw new DataValidateException(Lang.as("调用错误，不能保存已生效的数据！"));
            if (cdsTranH.eof()) {
                //新增
                cdsTranH.append();
                cdsTranH.setValue("AppUser_", this.getUserCode());
                cdsTranH.setValue("AppDate_", new Datetime());
            } else {
                cdsTranH.edit();
            }
            cdsTranH.setValue("CorpNo_", this.getCorpNo());
            // Only these header fields come from the input. Corp, type, number and the update
            // stamp are set by the service.
            cdsTranH.copyRecord(headIn, new String[]{"TBDate_", "ManageNo_", "DeptCode_",
                    "StepCode_", "Remark_", "Status_", "Final_"});
            cdsTranH.setValue("TB_", TBType.SD.name());
            cdsTranH.setValue("TBNo_", tbNo);
            cdsTranH.setValue("UpdateUser_", this.getUserCode());
            cdsTranH.setValue("UpdateDate_", new Datetime());
            cdsTranH.post();
            // dataIn().size() counts detail rows. For example, 999 lines are accepted and 1000 are
            // rejected.
            if (dataIn().size() >= 1000)
            	throw new DataValidateException(Lang.as("单身记录超过1000笔，不允许保存，请您分多张单据保存！"));
            DataSet dataIn = this.dataIn();
            // First pass: delete each stored line whose It_ no longer appears in the input.
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                if (!dataIn.locate("It_", cdsTranB.getInt("It_"))) {
                	cdsTranB.delete();
                }
            }
            
            dataIn.first();
            // Second pass: an input line whose It_ matches a stored line edits that line, and any
            // other input line is appended. PartCode_ is written only on append, so an existing
            // line keeps its part.
            while (dataIn.fetch()) {
                if (!cdsTranB.locate("It_", dataIn.getInt("It_"))) {
                    cdsTranB.append();
                    cdsTranB.setValue("CorpNo_", this.getCorpNo());
                    cdsTranB.setValue("TBNo_", tbNo);
                    cdsTranB.setValue("PartCode_", dataIn.getString("PartCode_"));
                    // This It_ is temporary. The renumbering pass below replaces it.
                    cdsTranB.setValue("It_", cdsTranB.recNo());
                } else
                    cdsTranB.edit();
                cdsTranB.copyRecord(dataIn.current(), new String[]{ "OriUP_", "Remark_", "Final_"});
                // MinNum_ and MaxNum_ are overwritten only when supplied, so a missing value keeps
                // what is stored.
                if (dataIn.current().hasValue("MinNum_")) {
                	cdsTranB.setValue("MinNum_", dataIn.getDouble("MinNum_"));
                }
                if (dataIn.current().hasValue("MaxNum_")) {
                	cdsTranB.setValue("MaxNum_", dataIn.getDouble("MaxNum_"));
                }
                cdsTranB.post();
            }
            cdsTranB.first();
            while (cdsTranB.fetch()) {
                cdsTranB.edit();
                cdsTranB.setValue("It_", cdsTranB.recNo());
                cdsTranB.post();
            }
            // Reopened so the output reflects the stored rows together with the part columns
            // joined in by openTranDetail.
            this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
            this.dataOut().head().copyValues(cdsTranH.current());
            
            //设置部门名称
    		BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
            BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
            String deptName = findBatch.getOrDefault(DeptEntity::getName_, cdsTranH.getString("DeptCode_"));	
            dataOut().head().setValue("DeptName_", deptName);
            dataOut().head().setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, cdsTranH.getString("StepCode_")));
            this.dataOut().appendDataSet(cdsTranB);
            tx.commit();
        }
        // These flushes run after the transaction block has closed and committed.
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDeputeWithOrder.class).flush(this);
        return true;
    }

    /**
     * 更新单头状态
     */
    public boolean update_status() throws TBNoNotFindException, DataValidateException {
        // The helper called below and the commit share this one transaction. Status_ -1 voids, 0
        // revokes and 1 confirms; any other value, such as 2, throws.
        try (Transaction tx = new Transaction(this)) {
            MysqlQuery cdsTranH = new MysqlQuery(this);
            MysqlQuery cdsTranB = new MysqlQuery(this);
            int status = this.dataIn().head().getInt("Status_");
            String tbNo = this.dataIn().head().getString("TBNo_");
            switch (status) {
                case -1: //作废
                    this.updateStatus3(cdsTranH, cdsTranB, tbNo);
                    break;
                case 0: //撤销
                	this.updateStatus0(cdsTranH, cdsTranB, tbNo);                    
                    break;
                case 1: //确认
                	this.updateStatus1(cdsTranH, cdsTranB, tbNo);
                    break;
                default:
                    throw new DataValidateException(
                            Lang.as("错误的调用方式，NewStatus = ") + Utils.intToStr(status)
                    );
            }
            //提交事务
            tx.commit();
        }
        return true;
    }
    
    /**
     * 查询工序报价单身明细，并附上部门名称与工序名称
     */
    public boolean searchStepDeputeBDetail() {
        // Returns detail lines joined with their header and part data, filtered on both header and
        // line fields.
        BuildQuery f = new BuildQuery(this);
        DataRow headIn = this.dataIn().head();
        f.byField("h.CorpNo_", this.getCorpNo());
        if (headIn.hasValue("DeptCode_"))
            f.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        if (headIn.hasValue("TBNo_"))
            f.byField("h.TBNo_", headIn.getString("TBNo_"));
        // Unlike search, only exactly -2 is widened to "above -1" here. A value such as -3 filters
        // on h.Status_ = -3.
        if (headIn.hasValue("Status_")) {
        	if (headIn.getInt("Status_")==-2)
        		f.byParam("h.Status_>-1");
        	else
        		f.byField("h.Status_", headIn.getInt("Status_"));
        }
        if (ShowAllCus.isOn(this))
        	f.byField("h.AppUser_", headIn.getString("AppUser_"));
        else
        	f.byField("h.AppUser_", this.getUserCode());
        if (headIn.hasValue("TBDate_From"))
        	f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("StepCode_"))
        	f.byField("h.StepCode_", headIn.getString("StepCode_"));
        // Asterisks are removed from the search text before TAppPartStock.AddSearch builds a
        // condition on the pi alias, and the copied text is added as a raw condition.
        if (headIn.hasValue("SearchText_") && headIn.getString("SearchText_")!=null && !"".equals(headIn.getString("SearchText_"))) {
            String sqlCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f.byParam(Utils.copy(sqlCmd, 1, sqlCmd.length()));
        }
        // Disable_ filters on the line's own usage flag, not on the header.
        if (headIn.hasValue("Disable_"))
        	f.byField("b.Disable_", headIn.getBoolean("Disable_"));
        if (headIn.hasValue("MaxRecord_"))
            f.setMaximum(headIn.getInt("MaxRecord_"));
        f.add("select h.TBDate_,b.TBNo_,b.It_,b.PartCode_,b.OriUP_,b.Remark_,b.Final_,");
        f.add("pi.Desc_,pi.Spec_,pi.Unit_,h.DeptCode_,h.StepCode_,b.MinNum_,b.MaxNum_,b.Disable_");
        f.add("from %s h", "stepdeputeh");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        // Inner joins mean that a line without a matching header or PartInfo row is left out of
        // the result.
        f.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f.open();
        DataSet dataOut = this.dataOut().appendDataSet(f.dataSet());
    	BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(this, DeptEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        dataOut.first();
        while (dataOut.fetch()) {
        	String deptName = findBatch.getOrDefault(DeptEntity::getName_, dataOut.getString("DeptCode_"));
        	dataOut.setValue("DeptName_", deptName);
        	dataOut.setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, dataOut.getString("StepCode_")));	
        }
        return true;
    }
    
    /**
     * Revokes a document. It needs cancel permission and refuses documents already at 0 or voided
     * (-1), then sets the status to 0 and clears Final_ on the header and on every line.
     */
    private boolean updateStatus0(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有工序报价单撤销权限，不允许撤销！"),
                !ps.isCancel());
        if (cdsTranH.getInt("Status_")==0)
        	throw new DataValidateException(Lang.as("不可以重复撤消单据！"));
        if (cdsTranH.getInt("Status_")==-1)
        	throw new DataValidateException(String.format(Lang.as("此单据已于 %s 被 %s 作废，不允许再次撤销！"), cdsTranH.getDatetime("UpdateDate_"), cdsTranH.getString("UpdateUser_")));
        cdsTranH.edit();
        cdsTranH.setValue("Status_",0); //0表示失效
        cdsTranH.setValue("Final_", false);
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        // Every line loses Final_, so the whole document can be edited and saved again.
        cdsTranB.first();
        while (cdsTranB.fetch()) {
            cdsTranB.edit();
            cdsTranB.setValue("Final_", false);
            cdsTranB.post();
        }
        
        // The flushes run inside update_status's transaction, before its commit.
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDeputeWithOrder.class).flush(this);
        
        String tempStr = String.format(Lang.as("%s 撤销了生效状态的工序报价单 %s"), 
                this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        // The log entry is written at the Year1 history level with the user's name and the
        // document number.
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }
    
    /**
     * Confirms a document. The checks run in order: finish permission, not already 1, not voided,
     * and at least one line. The header is then set to 1 with Final_ true, and every line is
     * marked Final_.
     */
    private boolean updateStatus1(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有工序报价单生效权限，不允许生效！"), !ps.isFinish());
        DataValidateException.stopRun(Lang.as("不可以重复确认单据！"), cdsTranH.getInt("Status_") == 1);
        DataValidateException.stopRun(Lang.as("已作废的单据不允许确认！"), cdsTranH.getInt("Status_") == -1);
        DataValidateException.stopRun(Lang.as("单身记录为空，不允许确认单据！"), cdsTranB.eof());
        cdsTranH.edit();
        cdsTranH.setValue("Status_",1);
        cdsTranH.setValue("Final_", true);
        // With UpdateTBDateToEffectiveDate on, the document date becomes the day of confirmation.
        if (UpdateTBDateToEffectiveDate.isOn(this))
        	cdsTranH.setValue("TBDate_", new FastDate());
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        cdsTranB.first();
        while (cdsTranB.fetch()) {
        	if (cdsTranB.getDouble("OriUP_") == 0.0)
        		throw new DataValidateException(String.format(Lang.as("序 %d 单身价格为0，不允许生效！"), cdsTranB.getInt("It_")));
            cdsTranB.edit();
            cdsTranB.setValue("Final_", true);
            cdsTranB.post();
        }
        
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDeputeWithOrder.class).flush(this);
        
        String tempStr = String.format(Lang.as("%s 确认了草稿状态的工序报价单 %s"), 
            this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }
    
    /**
     * Voids a document. It needs recycle permission, and already-voided or Final_ documents are
     * refused, so a confirmed document must first be revoked (which clears Final_). Only the
     * header changes; the lines are not touched.
     */
    private boolean updateStatus3(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo) throws TBNoNotFindException, DataValidateException {
        this.openTranDetail(cdsTranH, cdsTranB, tbNo, true);
        PassportRecord ps = new PassportRecord(this, "make.stdcost.other");
        DataValidateException.stopRun(Lang.as("您没有工序报价单作废，不允许作废！"),
                !ps.isRecycle());
        if (cdsTranH.getInt("Status_")==-1)
        	throw new DataValidateException(Lang.as("不可以重复作废单据！"));
        if (cdsTranH.getBoolean("Final_"))
        	throw new DataValidateException(Lang.as("您不可以直接作废已生效的单据！"));
        cdsTranH.edit();
        cdsTranH.setValue("Status_",-1); //-1表示作废
        cdsTranH.setValue("UpdateUser_", this.getUserCode());
        cdsTranH.setValue("UpdateDate_", new Datetime());
        cdsTranH.post();
        
        Application.getBean(ProcDeputeWithNum.class).flush(this);
        Application.getBean(ProcDeputeWithOrder.class).flush(this);
        
        String tempStr = String.format(Lang.as("%s 作废了草稿状态的工序报价单 %s"), 
            this.getSession().getUserName(), cdsTranH.getString("TBNo_"));
        HistoryLevel.Year1.append(this, tempStr);
        return true;
    }
    
    /**
     * Clears and reloads both caller-owned queries for one document. When allowEof is false, a
     * missing header throws TBNoNotFindException; every call in this class passes true.
     */
    private void openTranDetail(MysqlQuery cdsTranH, MysqlQuery cdsTranB, String tbNo, boolean allowEof) throws TBNoNotFindException {
        cdsTranH.clear();
        cdsTranH.add("select * from %s", "stepdeputeh");
        cdsTranH.addWhere().eq("CorpNo_", this.getCorpNo()).eq("TBNo_", tbNo).build();
        cdsTranH.open();
        if (!allowEof && cdsTranH.eof())
            throw new TBNoNotFindException(tbNo);
        cdsTranB.clear();
        cdsTranB.add("select pi.Desc_,pi.Spec_,pi.Unit_,b.*");
        // Only when the corp number equals this literal does the line query add CusPart_ and a
        // left join to part_cus, filtered on the fixed customer corp literal. The left join keeps
        // lines that have no match.
        if ("184016".equals(this.getCorpNo()))
        	cdsTranB.add(",pc.CusPart_");
        cdsTranB.add("from %s b", "stepdeputeb");
        cdsTranB.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        if ("184016".equals(this.getCorpNo()))
        	cdsTranB.add("left join %s pc on b.CorpNo_=pc.CorpNo_ and pc.CusCorpNo_='%s' and b.PartCode_=pc.PartCode_", "part_cus", "184019");
        cdsTranB.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        cdsTranB.open();
    }
    
    /**
     * Builds one output row per part with one column per step holding that step's price. The first
     * query picks the parts and the second supplies the prices. The head field "set" holds
     * "stepCode`stepName" strings with no duplicates, in the order they were first met.
     */
    public boolean searchWagesDetail() {
    	DataRow headIn = this.dataIn().head();
    	DataSet dataOut = this.dataOut();
    	//先查零件信息
        BuildQuery f1 = new BuildQuery(this);
        f1.byField("h.CorpNo_", getCorpNo());
        if (headIn.hasValue("TBDate_From"))
        	f1.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        if (headIn.hasValue("SearchText_") && !Utils.isEmpty(headIn.getString("SearchText_"))) {
            String sqlCmd = TAppPartStock.AddSearch("pi", Utils.replace(headIn.getString("SearchText_"), "*", ""));
            f1.byParam(Utils.copy(sqlCmd, 1, sqlCmd.length()));
        }
        if (headIn.hasValue("MaxRecord_"))
            f1.setMaximum(headIn.getInt("MaxRecord_"));
        // Only lines that are both final and not disabled count, in this query and in the price
        // query below.
        f1.byField("b.Final_", 1);
        f1.byField("b.Disable_", false);
        f1.add("select distinct b.PartCode_,pi.Desc_,pi.Spec_,pi.Unit_");
        f1.add("from %s h", "stepdeputeh");
        f1.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        f1.add("inner join %s pi on pi.CorpNo_=b.CorpNo_ and pi.Code_=b.PartCode_", "PartInfo");
        f1.openReadonly();
        dataOut.appendDataSet(f1.dataSet());
        
        //查所有零件最新单身价格信息
        BuildQuery f2 = new BuildQuery(this);
        f2.byField("h.CorpNo_", getCorpNo());
        f2.byField("b.Final_", 1);
        f2.byField("b.Disable_", false);
        f2.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        f2.add("from %s h", "stepdeputeh");
        f2.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        // The subquery takes the highest line UID_ for each part and step pair within the date
        // range, and the join on UID_ keeps just that line. For example, UID_ 10 at price 5 and
        // UID_ 12 at price 6 give 6.
        f2.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        f2.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        // TBDate_From and TBDate_To are used here whether or not they were supplied, unlike the
        // first query, which checks for TBDate_From.
        f2.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 and a.TBDate_ between '%s' and '%s'", getCorpNo(), headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        f2.add("group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_");
        DataSet stepDataSet = f2.openReadonly();
        Set<String> stepSet = new LinkedHashSet<String>();

      //设置工序名称
      BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(this, WorkStepEntity.class);
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            // Price rows for parts not in the first result, for example parts left out by
            // SearchText_ or MaxRecord_, are skipped.
            if (dataOut.locate("PartCode_", partCode)) {
            	// The column name is the step code, so each distinct step becomes its own column
            	// on the part's row, holding OriUP_ as text.
            	dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
            	//查出筛选的该零件的所有生效的工序列表，然后，最终生成一个工序set列表供需要时使用
            	stepSet.add(stepDataSet.getString("StepCode_") + "`" + workBatch.getOrDefault(WorkStepEntity::getStepName_,
            			stepDataSet.getString("StepCode_")));
            }
        }
    	DataRow headOut = dataOut.head();
    	headOut.setValue("set", stepSet);
        return true;
    }
    
	/**
	 * The head's Disable_ value applies to every input row. Each row names one line by TBNo_ and
	 * It_, and each matching line under the caller's corp gets that flag.
	 */
	@DataValidate(value="Disable_", message="使用状态不允许为空！")
	public DataSet updateDisable(IHandle handle, DataSet dataIn) {
		boolean disable = dataIn.head().getBoolean("Disable_");
		while (dataIn.fetch()) {
			String tbNo = dataIn.getString("TBNo_");
			int it = dataIn.getInt("It_");
			MysqlQuery query = new MysqlQuery(handle);
			query.add("select * from %s", "stepdeputeb");
			query.addWhere().eq("CorpNo_", handle.getCorpNo()).eq("TBNo_", tbNo).eq("It_", it).build();
			query.open();
			query.first();
			while (query.fetch()) {
				query.edit();
				query.setValue("Disable_", disable);
				query.post();
			}
			// One Month3 history entry is written per input row, even when no stored line matched
			// it.
			HistoryLevel.Month3.append(handle, 
					String.format(Lang.as("%s %s 了 %s-%s 的工序报价！"), 
							handle.getSession().getUserName(), disable?Lang.as("停用"):Lang.as("启用"), tbNo, it));
		}
		// The result carries only state 1 and no rows.
		return new DataSet().setState(1);
	}
	
	/**
	 * Builds a printable document: the line query becomes the result, and its head receives the
	 * header fields plus department, step, company, applicant and printing-user names.
	 */
	public DataSet getReportData(IHandle handle, DataRow headIn) throws DataValidateException, TBNoNotFindException {
		String tbNo = headIn.getString("TBNo_");
		// An empty number is refused before any query. An unknown number throws
		// TBNoNotFindException once the header query comes back empty.
		DataValidateException.stopRun(Lang.as("传入的单号不允许为空！"), "".equals(tbNo));
		String corpNo = handle.getCorpNo();
        MysqlQuery dataHead = new MysqlQuery(handle);
		dataHead.add("select * from %s", "stepdeputeh");
        dataHead.addWhere().eq("CorpNo_", corpNo).eq("TBNo_", tbNo).build();
        dataHead.openReadonly();
        if (dataHead.eof())
            throw new TBNoNotFindException(tbNo);
        // The line query is read-only and serves directly as the returned dataset, so no copy is
        // made.
        MysqlQuery dataOut = new MysqlQuery(handle);
        dataOut.add("select pi.Desc_,pi.Spec_,pi.Unit_,b.* from %s b", "stepdeputeb");
        dataOut.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        dataOut.addWhere().eq("b.CorpNo_", corpNo).eq("b.TBNo_", tbNo).build();
        dataOut.openReadonly();
        //主资料
        DataRow headOut = dataOut.head();
        headOut.copyValues(dataHead.current());
		BatchCache<DeptEntity> findBatch = EntityQuery.findBatch(handle, DeptEntity.class);
        BatchCache<WorkStepEntity> workBatch = EntityQuery.findBatch(handle, WorkStepEntity.class);
        headOut.setValue("DeptName_", findBatch.getOrDefault(DeptEntity::getName_, headOut.getString("DeptCode_"))) 
        	   .setValue("StepName_", workBatch.getOrDefault(WorkStepEntity::getStepName_, headOut.getString("StepCode_")))
        	   .setValue("CorpName_", ourInfoList.getName(corpNo))
        	   .setValue("AppName_", userList.getName(headOut.getString("AppUser_")))
        	   .setValue("PrintName_", userList.getName(handle.getUserCode()));
		return dataOut.setOk();
	}

}
