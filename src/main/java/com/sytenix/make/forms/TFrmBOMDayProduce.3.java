package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.PhoneLine;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import com.sytenix.make.entity.LotNoInfoManager;
import com.sytenix.stock.forms.IqcCreateTB;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.other.UIComboBox;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.forms.BarcodeScan;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.CustomGridPage;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    // 分箱维护页面的插件扩展点
    public interface Plugin_TFrmBOMDayProduce_prodayDetail extends Plugin {
        /**
         * Called after the read-only TBNo_ search field has been added.
         */
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);

        /**
         * Receives the document status so that returned fields can be read-only when the status is
         * not 0. The returned fields are also used for the phone layout.
         */
        List<AbstractField> prodayDetail_attachGrid(DataGrid grid, int status);

        /**
         * Called only on phone when status is 0, with all plugin columns.
         */
        void prodayDetail_cusPhoneField(List<AbstractField> colList);
    }

    // 提交审核
    public IPage submission() throws DataException {
        // tbNo is passed through unchecked. The service decides what happens when it is null.
        String tbNo = this.getRequest().getParameter("tbNo");
        IqcCreateTB svr = SpringBean.get(IqcCreateTB.class);
        return svr.frmSubmission(this, TFrmBOMDayProduce.class.getSimpleName(), tbNo);
    }

    public IPage setExecuteProdayDetail() {
        // Column setup page. Its owner key is the one prodayDetail loads its desktop layout from.
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmBOMDayProduce.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("TFrmBOMDayProduce.prodayDetail");
        page.setAction("TFrmBOMDayProduce.setExecuteProdayDetail");
        page.call();
        return page;
    }

    // 分箱维护
    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        // 菜单帮助
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("维护批号产品分箱数据信息"));

        // This buffer key is shared with the modify page, which supplies tbNo and status. Messages
        // written here by updateReject or by a failed submit are shown once further below.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String tbNo = page.getValue(buff, "tbNo");
            String value = page.getValue(buff, "status");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存异常，单号为空，请重新进入此页面！"));
                return page;
            }

            if (Utils.isEmpty(value)) {
                page.setMessage(Lang.as("缓存异常，单据状态为空，请重新进入此页面！"));
                return page;
            }
            int status = Integer.valueOf(value);

            // 分箱维护页面审核按钮与保存按钮
            UIFooter footer = page.getFooter();
            // Status 0 is the only editable state. Any other value leaves the grid read-only, with
            // no save, submit, grade change, copy or delete.
            if (status == 0) {
                // Must match the checkbox name used in the grid and read back by updateReject.
                footer.setCheckAllTargetId("checkBoxName");
                UIComboBox box = new UIComboBox(footer);
                // Options 1 to 4 match the Reject_ codes that the grade column renders below. The
                // empty option is only a caption.
                box.add("", Lang.as("修改为:"));
                box.add("1", "&nbsp;&nbsp;" + Lang.as("合格"));
                box.add("2", "&nbsp;&nbsp;" + Lang.as("让步接收"));
                box.add("3", "&nbsp;&nbsp;" + Lang.as("不合格"));
                box.add("4", "&nbsp;&nbsp;" + Lang.as("废品"));
                box.setId("comboBox1");
                box.setChangeScript(true);

                if (getClient().isPhone()) {
                    footer.addButton(Lang.as("保存"),
                            "javascript:saveTran_phone('TFrmBOMDayProduce.saveProdayDetail',this)");
                } else {
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmBOMDayProduce.saveProdayDetail')");
                }

                // Re-enters this same method. The submit1 branch further below handles it before
                // any detail rows are loaded.
                footer.addButton(Lang.as("生效"), "TFrmBOMDayProduce.prodayDetail?submit1=true");

                // 初始化手持枪扫描
                BarcodeScan bs = new BarcodeScan();
                // The scanner input is attached to the footer only on desktop.
                if (!getClient().isPhone())
                    bs.setOwner(footer);

                // 扫描框自动选中，并启用自动保存
                page.addScriptCode(h -> {
                    h.print("$('#%s').select();", bs.getId());
                    h.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                    h.println("initAutoSave('TFrmBOMDayProduce.saveProdayDetail');");
                });

                // 输入异常原因
                page.appendContent(h -> {
                    h.println("<div id='causeRemarkHtml' style='display: none;'>");
                    h.println("<div style='margin-top: 2em;'>");
                    h.println("%s<input id='causeRemark' name='causeRemark'", Lang.as("异常原因："));
                    h.println("placeholder='%s' />", Lang.as("在此输入异常原因"));
                    h.println("</div>");
                    h.println("<div style='margin: 1.5em;'>");
                    h.println("<p style='color:red;' id='causeMsg'></p>");
                    h.println("<button onclick='causeRemark(\"TFrmBOMDayProduce.updateReject\")'>%s</button>",
                            Lang.as("确认"));
                    h.println("</div>");
                    h.println("</div>");
                });
            }

            // 菜单上的信息
            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmBOMDayProduce.modify?tbNo=" + tbNo, Lang.as("修改报工单"));
            header.setPageTitle(Lang.as("分箱数据维护"));

            // 功能选单中的信息
            UISheetUrl section2 = new UISheetUrl(toolbar);
            UrlRecord url1 = section2.addUrl();
            url1.setName(Lang.as("打印标签"));
            url1.setSite("javascript:submitForm('form2')");

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode(h -> {
                h.println("trCheck();");
            });

            // 自定义功能对接
            List<Plugin_TFrmBOMDayProduce_prodayDetail> pluginsList = PluginFactory.getPlugins(this,
                    Plugin_TFrmBOMDayProduce_prodayDetail.class);

            // 查询条件
            UIFormHorizontal search = page.createSearch(buff);
            StringField fdTBNo = new StringField(search, Lang.as("报工单号"), "TBNo_");
            fdTBNo.setReadonly(true);
            search.current().setValue("TBNo_", tbNo);
            pluginsList.forEach(item -> item.prodayDetail_attachSearch(this, search));

            // 生效逻辑
            String submit = this.getRequest().getParameter("submit1");
            // Only the exact value "true" triggers the submit. On failure, the service message is
            // kept in the buffer and the page redirects back here. On success, it redirects to the
            // modify page for the same tbNo.
            if ((submit != null) && "true".equals(submit)) {
                DataRow headIn = new DataRow();
                headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                ServiceSign svr = ManufactureServices.TAppODToTB.update_status.callLocal(this, headIn);
                if (svr.isFail()) {
                    buff.setValue("msg", svr.dataOut().message());
                    return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
                }
                buff.setValue("msg", Lang.as("单据生效成功！"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            // Detail rows are loaded only when not submitting. A failed load shows its message on
            // an otherwise empty page.
            ServiceSign svr = ManufactureServices.TAppODToTB.searchProdayDetail.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                page.setMessage(svr.dataOut().message());
                return page;
            }
            DataSet dataOut = svr.dataOut();

            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmBOMDayProduce.sendPrint");
            // These hidden fields are posted to sendPrint by the "print label" link through
            // submitForm('form2').
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            form2.addHidden("cause", "");
            form2.addHidden("lastUrl", "TFrmBOMDayProduce.prodayDetail");
            form2.addHidden("lastName", Lang.as("分箱数据维护"));

            DataGrid grid = page.createGrid(form2, dataOut);

            // 选择
            AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center")
                    .setShortName("");
            select.createText((ds, h) -> {
                h.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s`%s\"/>", ds.getString("UID_"),
                        ds.getString("Reject_"));
            });
            // 产品编号
            new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
            // UID_
            new StringField(grid, "UID_", "UID_", 0);
            // 序号
            ItField it = new ItField(grid);
            // 品名、规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setShortName("").setWidth(10);
            // 简述
            StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
            col2.setReadonly(status != 0);
            // 批号
            StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
            // 数量
            DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            col4.setReadonly(status != 0);

            // 考虑到桌面要求其他自定义列排在数量后，手机排在备注前，所以做此处理
            List<AbstractField> colList = new ArrayList<AbstractField>();
            // Plugin columns are created right after the quantity column so that the desktop order
            // puts them after Num_. The phone layout below rearranges them again using colList.
            pluginsList.forEach(item -> colList.addAll(item.prodayDetail_attachGrid(grid, status)));

            // 说明
            StringField col12 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
            col12.setReadonly(status != 0);

            // 实际产品
            StringField col15 = new StringField(grid, "", "RealityPartCode_");
            col15.setReadonly(status != 0);
            StringField col14 = new StringField(grid, Lang.as("实际产品"), "RealityPartCode_Name_", 8);
            col14.setOnclick(String.format("selectPartCode1(this,'%s')", col14.getField()));
            col14.setReadonly(status != 0);

            AbstractField col11 = null;
            col11 = new OptionField(grid, Lang.as("等级"), "Reject_", 3);
            col11.setAlign("center");
            col11.createText((ds, h) -> {
                int reject = ds.getInt("Reject_");
                switch (reject) {
                // 1   合格     2   让步接收     3   不合格    4  废品
                case 1:
                    h.print(Lang.as("合格"));
                    break;
                case 2:
                    h.print(Lang.as("让步接收"));
                    break;
                case 3:
                    h.print(Lang.as("不合格"));
                    break;
                case 4:
                    h.print(Lang.as("废品"));
                    break;
                default:
                    h.print("");
                }
            });

            // 复制删除
            OperaField opera1 = null;
            OperaField opera2 = null;
            if (status == 0) {
                opera1 = new OperaField(grid);
                opera1.setValue(Lang.as("复制")).setShortName("");
                opera1.createUrl((ds, h) -> {
                    h.setSite("TFrmBOMDayProduce.copyDetailItem");
                    h.putParam("uid", ds.getString("UID_"));
                });

                opera2 = new OperaField(grid);
                opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                opera2.createUrl((ds, h) -> {
                    h.setSite("TFrmBOMDayProduce.deleteDetailItem");
                    h.putParam("uid", ds.getString("UID_"));
                });
            }

            if (getClient().isPhone()) {
                // 手机端可编辑时使用输入框
                if (status == 0) {
                    //设置输入框
                    col2.createText((ds, h) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)')/>";
                        // The value attribute is single-quoted, so escapeAttr has to turn
                        // apostrophes into &#39; or the input markup breaks.
                        h.println(input, col2.getField(), escapeAttr(ds.getString(col2.getField())));
                    });
                    col4.createText((ds, h) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 5em' onclick='this.select()' data-num_='%s' oninput='onGridEdit_phone(this)')/>";
                        Map<String, String> map = new HashMap<>();
                        map.put("UID_", ds.getString("UID_"));
                        // The JSON text contains double quotes and sits in a single-quoted data
                        // attribute, so it must be escaped. For example, {"UID_":"x"} becomes
                        // {&quot;UID_&quot;:&quot;x&quot;}.
                        h.println(input, col4.getField(), escapeAttr(ds.getString(col4.getField())),
                                escapeAttr(JsonTool.toJson(map)));
                    });
                    col12.createText((ds, h) -> {
                        String input = "　<input type='text' role='%s' value='%s' style='width: 17em' onclick='this.select()' oninput='onGridEdit_phone(this)'/>";
                        h.println(input, col12.getField(), escapeAttr(ds.getString(col12.getField())));
                    });

                    // 设置插件自定义列编辑框
                    pluginsList.forEach(item -> item.prodayDetail_cusPhoneField(colList));

                    // 加入选择框、商品编码和操作选项
                    grid.addLine().addItem(new AbstractField[] { select, it, col1, opera1, opera2 });
                } else {
                    grid.addLine().addItem(new AbstractField[] { select, it, col1 });
                }
                grid.addLine().addItem(new AbstractField[] { col3, col11 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col2 }).setTable(true);
                if (colList.isEmpty()) {
                    grid.addLine().addItem(new AbstractField[] { col4 }).setTable(true);
                } else {
                    // 第一个自定义列与数量放在同一行
                    grid.addLine().addItem(new AbstractField[] { col4, colList.remove(0) }).setTable(true);
                    // 剩下的列，两列一行
                    for (int i = 0; i < colList.size(); i += 2) {
                        PhoneLine addLine = grid.addLine().setTable(true);
                        addLine.addItem(new AbstractField[] { colList.get(i) });
                        // Guards an odd count of remaining columns, so the last row may hold a
                        // single column.
                        if (i + 1 < colList.size())
                            addLine.addItem(new AbstractField[] { colList.get(i + 1) });
                    }
                }
                grid.addLine().addItem(new AbstractField[] { col12 }).setTable(true);
            } else {
                // 桌面版表格字段自定义
                GridColumnsManager gcm = new GridColumnsManager(this, grid);
                // The page key must match the owner page set in setExecuteProdayDetail, so that
                // saved column settings apply here.
                gcm.loadFromMongo("TFrmBOMDayProduce.prodayDetail", null, true);
            }

            // 表格自定义
            UISheetUrl section3 = new UISheetUrl(toolbar);
            section3.addUrl().setName(Lang.as("表格自定义"))
                    .setSite("TFrmBOMDayProduce.setExecuteProdayDetail");

            // 信息提示
            String msg = page.getValue(buff, "msg");// 生效时可能出现问题，把错误信息添加在buff里让他显示即可
            // The message is cleared after it is read, so it appears only once.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
            return page;
        }
    }

    public IPage setLotNoShowInfo() {
        UICustomPage jspPage = new UICustomPage(this);

        jspPage.addScriptFile("js/ord/od/CustomGridPage.js");
        jspPage.addCssFile("css/CustomGridPage.css");
        UIHeader header = jspPage.getHeader();

        header.addLeftMenu("TFrmBOMDayProduce.modify", Lang.as("修改报工单"));
        header.setPageTitle(Lang.as("设置批号扫描显示信息"));

        jspPage.addScriptFunction(html -> {
            html.println("function lotPost(opera) {");
            // Marks every row after the header as edited before the grid is read, so the full,
            // possibly reordered, list is posted.
            html.println("  $('tr:gt(0)').each(function(){$(this).attr('role','edit')});");
            html.println("    var dataSet = tableGetData('dbgrid');");
            html.println("    $(\"input[name=opera]\").val(opera);");
            html.println("    $(\"input[name=showColumns]\").val(JSON.stringify(dataSet.getJSON()));");
            html.println("    $(\"form\").submit();");
            html.println("}");
        });

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:lotPost('modify')");
        footer.addButton(Lang.as("恢复默认"),
                String.format("javascript:lotPost('restoreDefault')"));

        LotNoInfoManager lm = new LotNoInfoManager(this);
        String opera = this.getRequest().getParameter("opera");
        // Saving replaces all stored entries. The defines are cleared and the stored copy deleted,
        // then the rows are re-added in the order they were submitted. An empty or missing
        // showColumns changes nothing and shows no message.
        if ("modify".equals(opera)) {
            String data = this.getRequest().getParameter("showColumns");
            if (data != null && !"".equals(data)) {
                lm.getDefines().clear();
                lm.delete();

                DataSet dataSet = new DataSet();
                dataSet.setJson(data);
                while (dataSet.fetch()) {
                    lm.addItem(dataSet.getString("field_"), dataSet.getString("title_"), dataSet.getBoolean("show_"));
                }

                lm.saveToMongo();
                jspPage.setMessage(Lang.as("保存成功！"));
            }
        } else if ("restoreDefault".equals(opera)) {
            lm.saveToMongo();
            jspPage.setMessage(Lang.as("重置成功！"));
        }

        UIForm form = new UIForm(jspPage.getContent());
        new UIInput(form).setName("showColumns").setHidden(true);
        new UIInput(form).setName("opera").setHidden(true);

        DataSet dataOut = new DataSet();
        // The grid is built after any save, so it shows the state just stored.
        lm.loadLotNoInfo().forEach(i -> {
            dataOut.append();
            dataOut.setValue("it_", i.getIt_());
            dataOut.setValue("field_", i.getField_());
            dataOut.setValue("title_", i.getTitle_());
            dataOut.setValue("show_", i.isShow_());
        });

        DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

        // 显示项
        new StringField(grid, Lang.as("序号"), "it_", 2);
        new StringField(grid, Lang.as("字段"), "field_", 4);
        new StringField(grid, Lang.as("列名"), "title_", 4).setReadonly(false);
        new BooleanField(grid, Lang.as("显示"), "show_", 4).setReadonly(false);

        // 移动
        new OperaField(grid).createText((ds, h) -> {
            UIButton upper = new UIButton(null).setText(Lang.as("向上↑")).setOnclick("upper(this)");
            UIButton lower = new UIButton(null).setText(Lang.as("向下↓")).setOnclick("lower(this)");
            h.print("%s %s", upper.toString(), lower.toString());
        });
        return jspPage;
    }

    // 修改异常状态等级
    public IPage updateReject() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify")) {
            String[] items = this.getRequest().getParameterValues("checkBoxName");
            String reject = this.getRequest().getParameter("opera");
            String cause = this.getRequest().getParameter("cause");
            // With nothing selected, no service call is made. The message is shown after the
            // redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先勾选需要修改等级的明细"));
                return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
            }

            DataSet dataSet = new DataSet();
            dataSet.head().setValue("Reject_", reject);
            dataSet.head().setValue("Cause_", cause);
            for (String item : items) {
                dataSet.append();
                // Each checkbox value is "UID`Reject", as built in the checkbox renderer. Only the
                // part before the backtick is sent. The new grade and cause in the head apply to
                // every selected row.
                dataSet.setValue("UID_", item.split("`")[0]);
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.updateReject.callLocal(this, dataSet);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("修改成功"));
            }

            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }

    /**
     * Escapes the five characters that can end or alter a quoted HTML attribute, so a value is
     * safe inside either single or double quotes. A null input returns null. Each character is
     * replaced exactly once, so text that already contains "&amp;" becomes "&amp;amp;". For
     * example, a'b<c becomes a&#39;b&lt;c.
     */
    private static String escapeAttr(String text) {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&' -> sb.append("&amp;");
            case '<' -> sb.append("&lt;");
            case '>' -> sb.append("&gt;");
            case '"' -> sb.append("&quot;");
            case '\'' -> sb.append("&#39;");
            default -> sb.append(c);
            }
        }
        return sb.toString();
    }
}
