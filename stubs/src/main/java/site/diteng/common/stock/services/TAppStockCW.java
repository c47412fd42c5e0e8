// Stand-in for the platform's warehouse document print service: GetReportData5 gives the print data of a production order (OrdH / OrdB): head with company, customer, sales and maker names; lines with their quantity (Num_ = MakeNum_) and stock; GetPartCWList lists the company's warehouses (StockCWList).
package site.diteng.common.stock.services;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Utils;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.CustomService;

@Component
@Scope("prototype")
public class TAppStockCW extends CustomService {

    public boolean GetReportData5() {
        String tbNo = dataIn().head().getString("TBNo_");
        if (Utils.isEmpty(tbNo))
            return fail("单号不允许为空");
        MysqlQuery head = new MysqlQuery(this);
        head.add("select h.*,c.ShortName_ as CusName_,c.Name_ as RecName_,o.Name_ as CorpName_,o.Address_,");
        head.add("o.Tel_ as Tel1_,s.Name_ as SalesName,a.Name_ as AppName_ from %s h", "OrdH");
        head.add("left join %s c on c.CorpNo_=h.CorpNo_ and c.Code_=h.CusCode_", "cusinfo");
        head.add("left join %s o on o.CorpNo_=h.CorpNo_", "ourinfo");
        head.add("left join %s s on s.CorpNo_=h.CorpNo_ and s.Code_=h.SalesCode_", "userinfo");
        head.add("left join %s a on a.CorpNo_=h.CorpNo_ and a.Code_=h.AppUser_", "userinfo");
        head.addWhere().eq("h.CorpNo_", getCorpNo()).eq("h.TBNo_", tbNo).build();
        head.openReadonly();
        if (head.eof())
            return fail(String.format("找不到单号 %s", tbNo));
        DataRow out = dataOut().head();
        out.copyValues(head.current());
        out.setValue("PrintUser_", getUserCode());
        MysqlQuery body = new MysqlQuery(this);
        body.add("select b.*,ps.Stock_ from %s b", "OrdB");
        body.add("left join %s ps on ps.CorpNo_=b.CorpNo_ and ps.Code_=b.PartCode_", "PartStock");
        body.addWhere().eq("b.CorpNo_", getCorpNo()).eq("b.TBNo_", tbNo).build();
        body.add("order by b.It_");
        body.openReadonly();
        for (DataRow row : body) {
            dataOut().append().current().copyValues(row);
            dataOut().setValue("Num_", row.getDouble("MakeNum_"));
            dataOut().setValue("CurStock_", row.getDouble("Stock_"));
        }
        dataOut().first();
        dataOut().setOk();
        return true;
    }

    /** The company's warehouses (CWCode_, Name_ of StockCWList) that are in use. */
    public boolean GetPartCWList() {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select CWCode_,Name_ from %s", "StockCWList");
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("Disable_", false).build();
        ds.add("order by CWCode_");
        ds.openReadonly();
        for (DataRow row : ds)
            dataOut().append().current().copyValues(row);
        dataOut().first();
        dataOut().setOk();
        return true;
    }
}
