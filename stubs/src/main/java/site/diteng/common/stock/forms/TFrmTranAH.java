// Stand-in for the stock module's transfer order form: modify shows a transfer order (TranC2H, its lines in TranC2B) with both warehouses and its lines.
package site.diteng.common.stock.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.ui.core.UIComponent;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

@Component
@Scope("prototype")
public class TFrmTranAH extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        return modify();
    }

    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        String tbNo = getRequest().getParameter("tbNo");
        page.getHeader().setPageTitle("调拨单 " + UIComponent.escape(tbNo));
        MysqlQuery head = open("TranC2H", tbNo);
        if (head.eof())
            return page.setMessage(String.format("调拨单 %s 不存在", UIComponent.escape(tbNo)));
        MysqlQuery lines = open("TranC2B", tbNo);
        page.appendContent(html -> {
            html.print("<div>调出仓别：%s　调入仓别：%s　状态：%s　备注：%s</div>", UIComponent.escape(head.getString("SrcWHCode_")),
                    UIComponent.escape(head.getString("TarWHCode_")), head.getInt("Status_"),
                    UIComponent.escape(head.getString("Remark_")));
            html.print("<table class='dbgrid'><tr><th>序</th><th>商品编号</th><th>品名规格</th><th>单位</th><th>数量</th><th>备注</th></tr>");
            for (var row : lines)
                html.print("<tr><td>%s</td><td>%s</td><td>%s %s</td><td>%s</td><td>%s</td><td>%s</td></tr>", row.getInt("It_"),
                        UIComponent.escape(row.getString("PartCode_")), UIComponent.escape(row.getString("Desc_")),
                        UIComponent.escape(row.getString("Spec_")), UIComponent.escape(row.getString("Unit_")),
                        row.getDouble("Num_"), UIComponent.escape(row.getString("Remark_")));
            html.print("</table>");
        });
        return page;
    }

    private MysqlQuery open(String table, String tbNo) {
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select * from %s", table);
        ds.addWhere().eq("CorpNo_", getCorpNo()).eq("TBNo_", tbNo).build();
        ds.add("order by %s", "TranC2B".equals(table) ? "It_" : "TBNo_");
        ds.openReadonly();
        return ds;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
