/*
 * Serves production summaries from daily production headers (ProDayH) and lines (ProDayB), joined
 * to parts and departments and always limited to the current company and headers with Status_ 1.
 * search returns grouped totals, filtered by an optional date range, search text, department
 * prefix and department level. detail and dailyDetail return the individual lines behind one part,
 * the first over a date range and department, the second on a single date.
 */
package com.sytenix.make.services;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.mysql.BuildQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.CustomService;
import cn.cerc.mis.core.DataValidate;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.DataValidates;

import com.sytenix.make.forms.FrmProduceCount;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SvrProduceCount extends CustomService {

    public static void main(String[] args) {
        ServiceSign.buildSourceCode(SvrProduceCount.class);
    }

    /**
     * 按部门或日期查询生产汇总
     */
    public boolean search() {
        DataRow headIn = this.dataIn().head();
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        // 日期范围
        if (headIn.hasValue("TBDate_From")) {
            // The date filter applies only when TBDate_From is given, and it is then paired with
            // TBDate_To.
            f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        }
        // 模糊查询
        if (headIn.hasValue("SearchText_")) {
            // The search text is matched against each of the listed part fields.
            f.byLink(new String[] { "pi.Code_", "pi.Desc_", "pi.Spec_", "pi.Brand_", "pi.PYCode_" },
                    headIn.getString("SearchText_"));
        }
        // 部门
        if (headIn.hasValue("DeptCode_")) {
            // 转义引号与反斜杠，避免拼接进SQL
            String deptCode = headIn.getString("DeptCode_").replace("\\", "\\\\").replace("'", "''");
            // The %% leaves a literal %, so the department acts as a prefix and "01" matches both
            // 01 and 0102. Doubling quotes and backslashes keeps the value inside the literal, so
            // A'1 becomes 'A''1%'.
            f.byParam(String.format("h.DeptCode_ like '%s%%'", deptCode));
        }
        // 部门层级
        if (headIn.hasValue("DeptLevel_")) {
            // The level is compared with the length of the department code, so level 4 keeps
            // departments whose codes have four characters.
            int deptLevel = headIn.getInt("DeptLevel_");
            if (deptLevel == 8) {
                // 等级为8或者启用了调公司 将其他层级的也显示出来
                f.byParam(String.format("length(h.DeptCode_)=%s or d.Depute_=1", deptLevel));
            } else {
                f.byField("length(h.DeptCode_)", deptLevel);
            }
        }

        // Quantities are summed per group, and TotalWeight is Weight_ times the summed Num_, so
        // weight 2 with nums 3 and 5 gives 16.
        f.add("select h.TBDate_,h.DeptCode_,d.Name_,b.Num_,b.PartCode_,sum(b.OutNum_) as TotalOutNum,pi.Volume_,");
        f.add("pi.Desc_,pi.Spec_,pi.Weight_,sum(b.Num_) as TotalNum,(pi.Weight_ * sum(b.Num_)) as TotalWeight,");
        f.add("sum(b.SrcapNum_) as TotalSrcapNum from %s h", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s d on h.CorpNo_=d.CorpNo_ and h.DeptCode_=d.Code_", "dept");
        // Grouping follows searchTab: 部门 groups by department and part, while any other value, or
        // none, groups by date and part.
        if (headIn.getEnum("searchTab", FrmProduceCount.ProduceCountTypeEnum.class) == FrmProduceCount.ProduceCountTypeEnum.部门)
            f.setOrderText("group by h.DeptCode_,b.PartCode_ order by h.DeptCode_");
        else
            f.setOrderText("group by h.TBDate_,b.PartCode_ order by h.TBDate_,b.PartCode_");

        this.dataOut().appendDataSet(f.open());
        return true;
    }

    public boolean detail() throws DataValidateException {
        DataRow headIn = dataIn().head();
        // Each stopRun throws its message when its condition holds, so date, department and part
        // are all required before the query is built.
        DataValidateException.stopRun(Lang.as("日期范围不允许为空！"), !headIn.hasValue("TBDate_From"));
        DataValidateException.stopRun(Lang.as("部门代码不允许为空！"), !headIn.hasValue("DeptCode_"));
        DataValidateException.stopRun(Lang.as("商品编号不允许为空！"), !headIn.hasValue("PartCode_"));
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        f.byBetween("h.TBDate_", headIn.getFastDate("TBDate_From"), headIn.getFastDate("TBDate_To"));
        // Here the department is matched through byLink, not the prefix filter that search uses.
        f.byLink(new String[] { "h.DeptCode_" }, headIn.getString("DeptCode_"));
        f.add("select h.TBNo_,b.It_,h.TBDate_,h.DeptCode_,d.Name_,b.Num_,b.PartCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Weight_,b.OutNum_,b.Num_,b.SrcapNum_,(pi.Weight_*b.Num_) as TotalWeight");
        f.add("from %s h ", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s d on h.CorpNo_=d.CorpNo_ and h.DeptCode_=d.Code_", "dept");
        f.setOrderText("order by h.DeptCode_,b.PartCode_");
        // Unlike search, the rows are not grouped, so each daily production line comes back with
        // its own quantities.
        this.dataOut().appendDataSet(f.open());
        return true;
    }

    /**
     * The annotations declare TBDate_ and PartCode_ as required inputs, labelled 查询日期 and 商品编号.
     */
    @DataValidates({ @DataValidate(value = "TBDate_", name = "查询日期"),
            @DataValidate(value = "PartCode_", name = "商品编号") })
    public DataSet dailyDetail(IHandle handle, DataRow headIn) throws DataException {
        BuildQuery f = new BuildQuery(this);
        f.byField("h.CorpNo_", this.getCorpNo());
        f.byField("h.Status_", 1);
        f.byField("b.PartCode_", headIn.getString("PartCode_"));
        // Matches one exact date instead of a range, giving a single day's lines for the part.
        f.byField("h.TBDate_", headIn.getFastDate("TBDate_"));
        f.add("select h.TBNo_,b.It_,h.TBDate_,h.DeptCode_,d.Name_,b.Num_,b.PartCode_,");
        f.add("pi.Desc_,pi.Spec_,pi.Weight_,b.OutNum_,b.Num_,b.SrcapNum_,(pi.Weight_*b.Num_) as TotalWeight");
        f.add("from %s h ", "ProDayH");
        f.add("inner join %s b on h.CorpNo_=b.CorpNo_ and h.TBNo_=b.TBNo_", "ProDayB");
        f.add("inner join %s pi on h.CorpNo_=pi.CorpNo_ and b.PartCode_=pi.Code_", "PartInfo");
        f.add("inner join %s d on h.CorpNo_=d.CorpNo_ and h.DeptCode_=d.Code_", "dept");
        f.setOrderText("order by h.TBDate_,b.PartCode_");
        // Returns the query result directly, with storage disabled and marked ok, instead of
        // writing it to dataOut.
        return f.openReadonly().disableStorage().setOk();
    }
}
