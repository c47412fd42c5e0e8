// Stand-in for the platform's report messages screen: shows the latest result of each report service of the company (table ReportMsg, data as DataSet JSON), each written by its stencil bean (Class_ + "Format").
package site.diteng.common.admin.forms;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.mysql.MysqlQuery;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import site.diteng.common.admin.report.AbstractStencil;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;

@Component
@Scope("prototype")
public class FrmReportMsg extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage page = new UICustomPage(this);
        page.getHeader().setPageTitle("报表消息");
        MysqlQuery ds = new MysqlQuery(this);
        ds.add("select Class_,Data_,AppDate_ from %s", "ReportMsg");
        ds.addWhere().eq("CorpNo_", getCorpNo()).build();
        ds.add("order by Sort_,Class_");
        ds.openReadonly();
        HtmlWriter html = new HtmlWriter();
        for (var row : ds) {
            AbstractStencil stencil = Application.getBean(this, row.getString("Class_") + "Format");
            if (stencil == null)
                continue;
            stencil.setDataSet(new DataSet().setJson(row.getString("Data_")));
            stencil.output(html);
        }
        page.appendContent(out -> out.print(html.toString()));
        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
