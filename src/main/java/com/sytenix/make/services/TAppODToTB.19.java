package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mongo.MongoQuery;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.config.MongoTable;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.make.entity.ProdayDetailEntity;
import site.diteng.common.pdm.utils.PdmTools;

@Component
@Scope("prototype")
public class TAppODToTB extends CustomService {

    // 客户定制的报工单产品明细查询插件
    public interface Plugin_TAppODToTB_searchProdayDetail extends Plugin {
        DataSet prodayDetail_cusSearch(IHandle handle, DataRow headIn) throws DataException;
    }

    public boolean getPieceworkSummary() throws DataException, WorkingException {
        DataRow headIn = this.dataIn().head();
        // 准备输出
        DataSet dataOut = this.dataOut();
        // 准备查询对象
        BuildQuery headQuery = new BuildQuery(this);

        // 按起始时间与截至时间查询
        // 添加安全校验
        // 开始日期不能为空
        DataValidateException.stopRun(Lang.as("起始日期不允许为空！"), !headIn.hasValue("TBDate_From"));
        //  截至日期不能为空
        DataValidateException.stopRun(Lang.as("截止日期不允许为空！"), !headIn.hasValue("TBDate_To"));
        // 时间最大查询范围
        DataValidateException.stopRun(Lang.as("时间查询范围不允许超过1年"), headIn.getFastDate("TBDate_To").subtract(Datetime.DateType.Day, headIn.getFastDate("TBDate_From")) > 365);

        headQuery.byField("h.CorpNo_", this.getCorpNo());

        if (headIn.hasValue("TBDate_From")) {
            headQuery.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }

        // 根据管理编号查询
        if (headIn.hasValue("ManageNo_")) {
            // Filtering by management number also limits the results to MK orders.
            headQuery.byField("h.TB_", TBType.MK.name());
            headQuery.byField("h.ManageNo_", headIn.getString("ManageNo_"));
        }

        // 根据单号查询
        if (headIn.hasValue("TBNo_")) {
            headQuery.byField("h.TBNo_", headIn.getString("TBNo_"));
        }

        // 出货日期处理
        if (headIn.hasValue("OutDate_From")) {
            headQuery.byBetween("h.OutDate_", headIn.getFastDate("OutDate_From"), headIn.getFastDate("OutDate_To"));
        }

        // 客户代码
        if (headIn.hasValue("CusCode_")) {
            headQuery.byField("h.CusCode_", headIn.getString("CusCode_"));
        }

        // 部门代码
        if (headIn.hasValue("DeptCode_")) {
            headQuery.byField("h.DeptCode_", headIn.getString("DeptCode_"));
        }

        // 仅查询指定的商品编号
        if (headIn.hasValue("SearchText_")) {
            // Input that parses as a list of codes matches part codes exactly. Anything else falls
            // through to a text search.
            List<String> items = DitengCommon.stringAsList(headIn.getString("SearchText_"));
            if (items.size() > 0)
                headQuery.byRange("b.PartCode_", items.toArray(new String[]{}));
            else {
                // 提供查询框
                String searchText = headIn.getString("SearchText_");
                // When the text contains a space, each space becomes a % wildcard. The words must
                // then appear in order within name+spec or pinyin code+spec.
                if (Utils.pos(" ", searchText) > 0) {
                    String SQLCmd = String.format("(concat(%s,%s) like '%%%s%%') or ", "b.Desc_", "b.Spec_", Utils.replace(escapeSql(searchText), " ", "%"));
                    SQLCmd += String.format("(concat(%s,%s) like '%%%s%%')", "pi.PYCode_", "b.Spec_", Utils.replace(escapeSql(searchText), " ", "%"));
                    headQuery.byParam(String.format("%s", Utils.copy(SQLCmd, 1, SQLCmd.length())));
                } else {
                    headQuery.byLink(new String[]{"b.PartCode_", "b.Desc_", "b.Spec_", "h.Remark_", "b.Remark_"}, searchText);
                }
            }
        }

        // 根据商品的名称、规格模糊查询
        if (headIn.hasValue("Desc_"))
            headQuery.byParam(String.format("b.Desc_ like '%%%s%%'", escapeSql(headIn.getString("Desc_"))));
        if (headIn.hasValue("Spec_"))
            headQuery.byParam(String.format("b.Spec_ like '%%%s%%'", escapeSql(headIn.getString("Spec_"))));
        if (headIn.hasValue("ManageNo"))
            headQuery.byLink(new String[]{"h.ManageNo_"}, headIn.getString("ManageNo"));

        // 根据单据状态查询
        if (headIn.hasValue("Status_")) {
            // A status above -2 matches exactly. -2 or lower means every status above -1, which
            // leaves out voided orders.
            if (headIn.getInt("Status_") > -2)
                headQuery.byField("h.Status_", headIn.getInt("Status_"));
            else
                headQuery.byParam("h.Status_>-1");
        }
        if (headIn.hasValue("MaxRecord_"))
            headQuery.setMaximum(headIn.getInt("MaxRecord_"));

        if (headIn.hasValue("MKFinish_")) {
            int state = headIn.getInt("MKFinish_");
            // Value 3 means "either 0 or 1" rather than a stored finish state.
            if (state == 3)
                headQuery.byRange("b.MKFinish_", new int[]{0, 1});
            else
                headQuery.byField("b.MKFinish_", headIn.getInt("MKFinish_"));
        }

        // 查询一级产品类别
        if (headIn.hasValue("Class1_")) {
            headQuery.byField("pi.Class1_", headIn.getString("Class1_"));
        }
        // 查询二级产品类别
        if (headIn.hasValue("Class2_")) {
            headQuery.byField("pi.Class2_", headIn.getString("Class2_"));
        }
        // 查询三级产品类别
        if (headIn.hasValue("Class3_")) {
            headQuery.byField("pi.Class3_", headIn.getString("Class3_"));
        }
        if (headIn.hasValue("FinishDate_From")) {
            headQuery.byBetween("b.FinishDate_", headIn.getFastDate("FinishDate_From"), headIn.getFastDate("FinishDate_To"));
        }

        // With user authorization on, only customers whose ObjType_ starts with one of the user's
        // granted ObjCode_ prefixes are shown.
        if (PdmTools.enableUserAccredit(this)) {
            headQuery.byParam(String.format("exists(select * from %s where CorpNo_=N'%s' and UserCode_=N'%s' and left(ci.ObjType_,length(ObjCode_))=ObjCode_)", "UserAccredit", this.getCorpNo(), this.getUserCode()));
        }
        headQuery.byField("b.Final_", true);
        headQuery.byField("h.Final_", true);
        headQuery.byParam("b.MakeNum_<>0");
        headQuery.add("select b.TBNo_,b.It_,b.PartCode_,b.Desc_,b.Spec_,b.Unit_,sum(b.MakeNum_) as Num_,h.OutDate_,pi.EnDesc_");
        headQuery.add("from %s h", "OrdH");
        headQuery.add("inner join %s b on b.CorpNo_=h.CorpNo_ and b.TBNo_=h.TBNo_", "OrdB");
        headQuery.add("inner join %s ci on h.CorpNo_=ci.CorpNo_ and h.CusCode_=ci.Code_", "cusinfo");
        headQuery.add("inner join %s pi on b.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        // Grouping by part code gives one row per part with MakeNum_ summed. This lets the price
        // loop locate a part by PartCode_ alone.
        headQuery.setOrderText("group by b.PartCode_ order by h.OutDate_,h.TBNo_,b.It_");
        headQuery.openReadonly();
        MysqlQuery cdsTmp = headQuery.dataSet();
        dataOut.appendDataSet(cdsTmp);

        // 查找商品工序单价
        BuildQuery stepQuery = new BuildQuery(this);
        stepQuery.byField("b.CorpNo_", this.getCorpNo());
        stepQuery.byField("b.Final_", 1);
        stepQuery.byField("b.Disable_", false);
        stepQuery.add("select distinct b.PartCode_,b.OriUP_,h.StepCode_");
        stepQuery.add("from %s h", "stepdeputeh");
        stepQuery.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "stepdeputeb");
        // The subquery keeps only the highest UID_ per part and step, so each part/step pair
        // yields one current price.
        stepQuery.add("inner join (select max(c.UID_) as UID_ from %s a", "stepdeputeh");
        stepQuery.add("inner join %s c on a.CorpNo_=c.CorpNo_ and a.TBNo_=c.TBNo_", "stepdeputeb");
        stepQuery.add("where c.CorpNo_='%s' and c.Final_=1 and c.Disable_=0 group by c.Partcode_,a.StepCode_) s on s.UID_=b.UID_", this.getCorpNo());
        stepQuery.setOrderText("order by h.TBDate_ desc,b.PartCode_");
        DataSet stepDataSet = stepQuery.openReadonly();
        while (stepDataSet.fetch()) {
            String partCode = stepDataSet.getString("PartCode_");
            if (dataOut.locate("PartCode_", partCode)) {
                // Each step code becomes its own column on the part's row, holding OriUP_. Parts
                // with no price for a step have no value in that column.
                dataOut.setValue(stepDataSet.getString("StepCode_"), stepDataSet.getString("OriUP_"));
            }
        }

        // 获取所有的工序名称
        DataRow headOut = dataOut.head();
        List<String> list = new ArrayList<>();
        BuildQuery stepNameQuery = new BuildQuery(this);
        stepNameQuery.byField("CorpNo_", this.getCorpNo());
        stepNameQuery.byField("Disable_", false);
        stepNameQuery.add("select ProcCode_,StepCode_,StepName_,StepWage_,Remark_,Disable_");
        stepNameQuery.add("from %s", "WorkStep");
        stepNameQuery.setOrderText("order by Remark_");
        DataSet dataSet = stepNameQuery.openReadonly();
        dataSet.first();
        while (dataSet.fetch()) {
            // Entries are "StepCode`StepName", which pairs each step column in the data with its
            // display name.
            list.add(dataSet.getString("StepCode_") + "`" + dataSet.getString("StepName_"));
        }
        headOut.setValue("list", list);
        return true;
    }

    public DataSet searchProdayDetail(IHandle handle, DataRow headIn) throws DataException, TBNoNotFindException {
        String tbNo = headIn.getString("TBNo_");
        DataValidateException.stopRun(Lang.as("报工单号不允许为空！"), "".equals(tbNo));

        // A registered plugin replaces the whole lookup, so none of the default box generation
        // below runs.
        Optional<Plugin_TAppODToTB_searchProdayDetail> cusSearch = PluginFactory.getPlugin(handle, Plugin_TAppODToTB_searchProdayDetail.class);
        if (cusSearch.isPresent()) {
            return cusSearch.get().prodayDetail_cusSearch(handle, headIn);
        }

        // 获取报工单状态
        MysqlQuery dsH = new MysqlQuery(handle);
        dsH.add("select DeptCode_,Status_ from %s", "ProDayH");
        dsH.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        dsH.openReadonly();

        MysqlQuery cdsTmp = new MysqlQuery(handle);
        cdsTmp.add("select * from %s", "t_proday_detail");
        cdsTmp.add("where CorpNo_='%s' and TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        cdsTmp.open();
        // 已作废且没有产品明细时返回空数据
        if (cdsTmp.eof() && dsH.getInt("Status_") == -1) {
            return new DataSet().setState(1);
        }

        MysqlQuery dsB = new MysqlQuery(handle);
        dsB.add("select b.PartCode_,b.OrdNo_,b.OrdIt_,b.OutNum_,p.BoxNum_,p.EnDesc_,oh.CusCode_");
        dsB.add("from %s b", "ProDayB");
        dsB.add("inner join %s p on b.CorpNo_=p.CorpNo_ and b.PartCode_=p.Code_", "PartInfo");
        dsB.add("inner join %s oh on b.CorpNo_=oh.CorpNo_ and b.OrdNo_=oh.TBNo_", "OrdH");
        // Only parts with UseLotNumber_=1 are split into boxes. Other parts get no detail rows
        // here.
        dsB.add("where b.CorpNo_='%s' and b.TBNo_='%s' and p.UseLotNumber_=1", handle.getCorpNo(), escapeSql(tbNo));
        dsB.openReadonly();

        String remark = "";
        if (!Utils.isEmpty(dsH.getString("DeptCode_"))) {
            DeptEntity entity = EntityQuery.findOne(handle, DeptEntity.class, dsH.getString("DeptCode_")).orElseThrow(() -> new DataQueryException(Lang.as("部门代码不存在！")));
            remark = entity.getRemark_();
            // Only the part of the department remark before the first "~" is used as the lot
            // prefix.
            int index = remark.indexOf("~");
            if (index != -1) {
                remark = remark.substring(0, index);
            }
        }
        MysqlQuery max = new MysqlQuery(handle);
        max.add("select BoxNo_ from %s", "t_proday_detail");
        max.add("where CorpNo_='%s' and AppDate_ like '%s%%' and LotNo_ like '%s%%'", handle.getCorpNo(), new FastDate(), escapeSql(remark));
        max.add("order by BoxNo_ desc");
        max.setMaximum(1);
        max.open();
        // Box numbering continues from the highest BoxNo_ already issued today for lots starting
        // with the department prefix. A second report on the same day therefore goes on from there
        // instead of starting again at 001.
        int lastNo = max.eof() ? 0 : Integer.parseInt(max.getString("BoxNo_"));
        String BoxNo_Pre = "000";
        String dateStr = new Datetime().format("yyMMdd");
        MongoQuery mongoQuery = new MongoQuery(handle);
        mongoQuery.add("select * from %s where corpNo_='%s'", MongoTable.getCusPart(), handle.getCorpNo());
        mongoQuery.open();
        while (dsB.fetch()) {
            // Order lines that already have detail rows are skipped. Re-running this for the same
            // report only adds boxes for new lines and never duplicates existing ones.
            if (cdsTmp.locate("OrdNo_;OrdIt_", dsB.getString("OrdNo_"), dsB.getString("OrdIt_"))) {
                // 已存在则不生成
                continue;
            }
            // Box count is OutNum_ divided by BoxNum_, truncated. For example, 250 with 100 per
            // box gives 2 full boxes and a remainder of 50, which adds a third box.
            int size = (int) (dsB.getDouble("OutNum_") / dsB.getDouble("BoxNum_"));
            double remainder = Utils.roundTo(dsB.getDouble("OutNum_") % dsB.getDouble("BoxNum_"), -2);
            if (remainder > 0) {
                // 有零头时总包装箱数加一
                size++;
            }
            // At 100 or more boxes for one line the run stops. Past 999, the three-digit BoxNo_
            // and the LotNo_ built from it would wrap and repeat.
            if (size >= 100) {
                throw new DataValidateException(String.format(Lang.as("商品编号 %s 生成的分箱数据超过100笔明细，请检查包装量是否有误！"), dsB.getString("PartCode_")));
            }
            for (int i = 1; i <= size; i++) {
                cdsTmp.append();
                cdsTmp.setValue("CorpNo_", handle.getCorpNo());
                cdsTmp.setValue("TBNo_", tbNo);
                cdsTmp.setValue("PartCode_", dsB.getString("PartCode_"));
                cdsTmp.setValue("EnDesc_", dsB.getString("EnDesc_"));
                // When the customer has its own part record, its model and remark replace the
                // part's English description.
                if (mongoQuery.locate("cusCode_;partCode_", dsB.getString("CusCode_"), dsB.getString("PartCode_"))) {
                    cdsTmp.setValue("EnDesc_", mongoQuery.getString("cusModel_"));
                    cdsTmp.setValue("Remark_", mongoQuery.getString("remark_"));
                }
                cdsTmp.setValue("OrdNo_", dsB.getString("OrdNo_"));
                cdsTmp.setValue("OrdIt_", dsB.getString("OrdIt_"));
                lastNo++;
                // BoxNo_ keeps only the last three characters of "000" plus the counter. For
                // example, lastNo 7 gives "0007" and then "007". Because box numbers are always
                // three digits, the descending string sort in the box-number query also matches
                // numeric order.
                String newBoxNo = BoxNo_Pre + lastNo;
                cdsTmp.setValue("BoxNo_", newBoxNo.substring(newBoxNo.length() - 3));
                // LotNo_ is the department prefix, then the six-digit yyMMdd date, then the
                // three-digit box number. The box-number query matches lots on this same prefix.
                cdsTmp.setValue("LotNo_", remark + dateStr + cdsTmp.getString("BoxNo_"));
                // Only the last box takes the remainder. With 250 and 100 per box, the rows get
                // 100, 100 and 50, so the rows add back up to OutNum_.
                if (i == size && remainder > 0) {
                    // 当商品不能被包装箱数量整除时保证最后一笔明细的包装数数值正确
                    cdsTmp.setValue("Num_", remainder);
                } else {
                    cdsTmp.setValue("Num_", dsB.getDouble("BoxNum_"));
                }
                cdsTmp.setValue("CompensateNum_", 0);
                cdsTmp.setValue("Reject_", 1);
                cdsTmp.setValue("AppDate_", new Datetime());
                cdsTmp.setValue("AppUser_", handle.getUserCode());
                cdsTmp.setValue("UpdateDate_", new Datetime());
                cdsTmp.setValue("UpdateUser_", handle.getUserCode());
                cdsTmp.post();
            }
        }
        // 产品的名称、规格查出来赋值到描述上
        MysqlQuery detailQuery = new MysqlQuery(handle);
        detailQuery.add("select d.UID_,d.PartCode_,d.TBNo_,d.OrdNo_,d.OrdIt_,d.BoxNo_,d.LotNo_,d.Num_,d.RC_,d.FK_,");
        detailQuery.add("d.FAW_,d.JTS_,p.Desc_,p.Spec_,d.EnDesc_,d.GrossWeight_,d.NetWeight_,d.Reject_,d.Remark_,");
        detailQuery.add("d.CompensateNum_,d.RealityPartCode_,p1.Desc_ as PDesc_,p1.Spec_ as PSpec_,d.QCNo_,d.Cause_,");
        detailQuery.add("d.Balance_,d.Worker_");
        detailQuery.add("from %s d", "t_proday_detail");
        detailQuery.add("inner join %s p on d.CorpNo_=p.CorpNo_ and d.PartCode_=p.Code_", "PartInfo");
        detailQuery.add("left join %s p1 on d.CorpNo_=p1.CorpNo_ and d.RealityPartCode_=p1.Code_", "PartInfo");
        detailQuery.add("where d.CorpNo_='%s' and d.TBNo_='%s'", handle.getCorpNo(), escapeSql(tbNo));
        detailQuery.add("order by d.PartCode_,d.BoxNo_");
        detailQuery.open();
        while (detailQuery.fetch()) {
            detailQuery.setValue("RealityPartCode_Name_", detailQuery.getString("PDesc_"));
            // The display name is the description alone, or "description,spec" when a spec exists.
            if (!Utils.isEmpty(detailQuery.getString("PSpec_"))){
                detailQuery.setValue("RealityPartCode_Name_", detailQuery.getString("PDesc_") + "," + detailQuery.getString("PSpec_"));
            }
            if(detailQuery.current().hasValue("Reject_")){
                //在dataset中添加reject_name_字段
                ProdayDetailEntity.RejectEnum reject = detailQuery.getEnum("Reject_", ProdayDetailEntity.RejectEnum.class);
                // The catch-all value gets no Reject_name_. Only specific reject states are given
                // a label.
                if(reject != ProdayDetailEntity.RejectEnum.全部)
                    detailQuery.setValue("Reject_name_", reject.name());
            }
        }
        return detailQuery.setState(1).disableStorage();
    }

    /**
     * 批号查询
     */
    public DataSet selectProdayDetail(IHandle handle, DataRow headIn) throws DataValidateException {
        String lotNo = headIn.getString("LotNo_");
        DataValidateException.stopRun(Lang.as("批号不允许为空！"), Utils.isEmpty(lotNo));

        MysqlQuery ds = new MysqlQuery(handle);
        ds.add("select d.TBNo_,h.Status_ from %s d", "t_proday_detail");
        ds.add("inner join %s h on d.CorpNo_=h.CorpNo_ and d.TBNo_=h.TBNo_", "ProDayH");
        ds.add("where d.CorpNo_='%s' and d.LotNo_='%s'", handle.getCorpNo(), escapeSql(lotNo));
        ds.openReadonly();
        DataValidateException.stopRun(Lang.as("批号不存在！"), ds.eof());
        // A lot number is accepted only if its report is neither effective (1) nor voided (-1).
        // Only the first matching row is checked.
        DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已生效！"), ds.getString("TBNo_")), ds.getInt("Status_") == 1);
        DataValidateException.stopRun(String.format(Lang.as("报工单 %s 已作废！"), ds.getString("TBNo_")), ds.getInt("Status_") == -1);
        return ds.setState(1);
    }

    /**
     * Backslashes and single quotes are doubled so values stay inside the quoted SQL literals
     * built here. Null becomes an empty string.
     */
    private static String escapeSql(String value) {
        if (value == null)
            return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }
}
