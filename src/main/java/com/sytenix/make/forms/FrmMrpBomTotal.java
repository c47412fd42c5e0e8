/*
 * Builds a search page that lists MRP plan totals per level. A search form collects a plan number,
 * a level and a review status, and is bound to a per-user memory buffer named after this form.
 * `loadConfig` and `readAll` fill the form's data row from the request before that row is passed
 * as the query to the local search service. The returned rows go into a grid, where each row links
 * to the plan edit page and to a detail page. Rows flagged `final_` also get a review link. If the
 * service fails, only its message is shown.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.HtmlWriter;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import org.springframework.context.annotation.Description;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UISearchPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TPur", name = "MRP制令阶次汇总表", group = MenuGroupEnum.日常操作)
@Description("MRP制令阶次汇总表")
@Permission("make.purchase.manage")
@Component
@Scope("prototype")
public class FrmMrpBomTotal extends CustomForm {

    @Override
    public IPage execute() {

        // 标题及说明
        UISearchPage jspPage = new UISearchPage(this);
        // The help section is attached to the toolbar, so the title line appears there rather than
        // in the content area.
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("MRP制令阶次汇总表"));

        // Try-with-resources closes the buffer on every exit from this block, including the early
        // return when the service fails.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMrpBomTotal")) {

            // 构建查询字段
            VuiForm search = new VuiForm(jspPage.getContent());
            // A new `DataRow` is created on each request, so the query holds only defaults, loaded
            // config and request values.
            search.action("FrmMrpBomTotal").buffer(buff).dataRow(new DataRow()).strict(false);
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            SsrFormStyleDefault formStyle = search.defaultStyle();

            // The plan number field is combined with the search button and tied to `MaxRecord_`,
            // whose default is set just below.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    formStyle.getString(Lang.as("计划单号"), "mrp_no_"), "MaxRecord_"));

            // 500 is placed in the row before `loadConfig` and `readAll` run, so those steps see
            // it as the starting value.
            search.dataRow().setValue("MaxRecord_", 500);
            search.addBlock(formStyle.getString(Lang.as("阶次"), "level_"));
            // The empty key means no status filter, and "0" and "1" are the two review states sent
            // as `process_`.
            search.addBlock(formStyle.getString(Lang.as("审核状态"), "process_")
                    .toMap("", Lang.as("所有状态"))
                    .toMap("0", Lang.as("待审核"))
                    .toMap("1", Lang.as("已审核")));


            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 开始查询并显示数据
            ServiceSign svr = TradeServices.SvrMrpBomTotal.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                jspPage.setMessage(svr.dataOut().message());
                return jspPage;
            }

            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField it = new ItField(grid);
            StringField col1 = new StringField(grid, Lang.as("MRP单号"), "mrp_no_", 5);
            col1.setShortName("");
            // The plan number cell links to the plan edit form, passing the number as `tbNo`.
            col1.createUrl((DataRow record, UIUrl url) -> {
                url.setSite("FrmMrpBom.modify");
                url.putParam("tbNo", record.getString("mrp_no_"));
            });
            StringField col3 = new StringField(grid, Lang.as("阶次"), "level_", 5);
            StringField col4 = new StringField(grid, Lang.as("数量合计"), "sum_num_", 5);
            StringField col5 = new StringField(grid, Lang.as("笔数合计"), "record_num_", 5);

            AbstractField opera = new OperaField(grid, Lang.as("审核"), 3).setShortName("");
            // Only final rows get a review link, and its label depends on `process_`; for example,
            // a final row with `process_` true shows the approved text. The link opens the detail
            // page with `choose=true`, while the view column below uses `choose=false`. Non-final
            // rows print a single space.
            opera.createText((DataRow record, HtmlWriter html) -> {
                if (record.getBoolean("final_")) {
                    String process = "";
                    if (record.getBoolean("process_")) {
                        process = Lang.as("已审核");
                    } else {
                        process = Lang.as("待审核");
                    }
                    html.print("<a href=\"FrmMrpBomDetail.execute?mrpNo=%s&level=%s&choose=true\">%s</a>",
                            record.getString("mrp_no_"), record.getString("level_"), process);
                } else {
                    html.print(" ");
                }
            });

            AbstractField opera2 = new OperaField(grid, Lang.as("查看"), 3).setShortName("");
            opera2.setValue(Lang.as("查看"));
            opera2.createUrl((DataRow record, UIUrl url) -> {
                url.setSite("FrmMrpBomDetail.execute");
                url.putParam("mrpNo", record.getString("mrp_no_"));
                url.putParam("level", record.getString("level_"));
                url.putParam("choose", "false");
            });

            // The multi-line row layout is defined only for phone clients: the first line holds
            // the `it` field, the plan number and both action links, the next two hold level with
            // quantity total, then record count.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1, opera2, opera);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5).setTable(true);
            }
        }
        return jspPage;
    }

    /**
     * Function calls other than `execute` fall through to the base form's default dispatch.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }

}
