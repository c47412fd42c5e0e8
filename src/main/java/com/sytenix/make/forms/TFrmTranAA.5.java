package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.Lang;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.GridColumnsManager;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.scm.other.SupNotFindException;
import site.diteng.common.scm.utils.GetSupProductPrice;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    public void AADetailAppendBody() throws IOException, WorkingException, SupNotFindException, PartNotFindException,
            DataValidateException {

        // Merges the lines of a purchase order into the outsourced receipt being edited and
        // answers with JSON: "msg" always, plus "num" (line count) and "menu" only on success.
        try (TranAARecord obj = new TranAARecord(this)) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
                Map<String, Object> map = new HashMap<>();

                String tbNo_SupAB = getRequest().getParameter("tbNo");
                // The request parameter names the source order. The buffer holds the receipt
                // opened in the modify page. Swapping them would copy lines into the wrong
                // document.
                String tbNo_AB = buff.getString("tbNo");

                DataSet dsAB = obj.open(tbNo_AB);
                // 供应商编号
                String supCode = dsAB.head().getString("SupCode_");
                // 是否启用财务报价
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
                boolean cwctrl = EnableTranDetailCW.isOn(this);
                // 货币代码
                String currency = dsAB.head().getString("Currency_");
                // 获取默认账套货币
                String defCurrency = currencyRate.getDefaultCurrency(this);
                // 收集没有对应币别报价的商品提示
                StringBuilder msg = new StringBuilder();

                ServiceSign svr = ManufactureServices.TAppTranAA.CopyFromHistoryAB.callLocal(this, DataRow.of("TBNo_", tbNo_SupAB));
                if (svr.isFail()) {
                    map.put("msg", svr.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dsSupAB = svr.dataOut();

                GetSupProductPrice price = new GetSupProductPrice(this, supCode);
                // Registers every part code first so that price.of() below can answer from one
                // prepared set. The cursor is then rewound so the fetch loop starts from the first
                // line.
                dsSupAB.forEach(row -> price.prepare(row.getString("PartCode_")));
                dsSupAB.first();

                // Lines whose part code is already on the receipt are merged rather than appended.
                // A merged line keeps its existing price and warehouse; only its quantity grows.
                while (dsSupAB.fetch()) {
                    if (dsAB.locate("PartCode_", dsSupAB.getString("PartCode_"))) {
                        dsAB.setValue("Num_", dsAB.getDouble("Num_") + dsSupAB.getDouble("Num_"));
                    } else {
                        dsAB.append();
                        dsAB.copyRecord(dsSupAB.current());
                        // Only new lines in a non-default currency are repriced from the
                        // supplier's quote in that currency. Default-currency lines keep the price
                        // copied from the order.
                        if (isOrderMenu && !currency.equals(defCurrency)) {
                            double oriUP = price.of(dsAB.getString("PartCode_"))
                                    .orGetCDPrice(currency, dsAB.getDouble("Num_"))
                                    .get();
                            // A missing quote is only collected here. The check at the end then
                            // aborts the whole import before anything is saved, so one unquoted
                            // part blocks every other part in the batch.
                            if (oriUP == 0) {
                                msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"),
                                        dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"),
                                        dsAB.getString("PartCode_"), currency) + "<br/>");
                                // Skips the amount and Num1_ steps for this line. Nothing is
                                // written, because the non-empty message returns before modify().
                                continue;
                            } else {
                                dsAB.setValue("GoodUP_", oriUP);
                                dsAB.setValue("OriUP_", oriUP);
                                // With the quote price taken as is, Discount_ 1 keeps GoodUP_ and
                                // OriUP_ equal.
                                dsAB.setValue("Discount_", 1);
                            }
                        }
                        // The new line's sequence number is its position, e.g. the 5th row gets
                        // It_ 5.
                        dsAB.setValue("It_", dsAB.recNo());
                        dsAB.setValue("TBNo_", tbNo_AB);
                        // With detail warehouses enabled, the order line's warehouse is kept.
                        // Otherwise every new line uses the receipt header's warehouse.
                        if (cwctrl) {
                            dsAB.setValue("CWCode_", dsSupAB.getString("CWCode_"));
                        } else {
                            dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                        }
                        dsAB.setValue("Final_", false);
                    }
                    // 启用该客户插件时不重新计算原币金额
                    if (!PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                        // When the rate menu is available, the amount is formatted for the
                        // receipt's currency. Otherwise the raw product is stored.
                        if (isOrderMenu) {
                            dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                        } else {
                            dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                        }
                    }
                    // Num1_ = Num_ / Rate1_, e.g. 12 / 6 = 2. A zero rate stores 0 instead of
                    // dividing.
                    if (dsAB.getDouble("Rate1_") != 0) {
                        dsAB.setValue("Num1_", dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_"));
                    } else {
                        dsAB.setValue("Num1_", 0);
                    }
                }
                // Any collected quote message replaces the normal result, and obj.modify() is
                // never reached.
                if (!"".equals(msg.toString())) {
                    //覆盖报错
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                } else {
                    ShoppingImpl impl = Application.getBean(this, ShoppingImpl.class);
                    // The cart count is set to the receipt's total line count, not to the number
                    // of lines just added.
                    impl.write(TBType.AA, tbNo_AB, dsAB.size()); //更新购物车信息
                    map.put("msg", Lang.as("添加成功！"));
                    map.put("num", dsAB.size());
                    map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
                }
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
        }
    }

    /**
     * Without a supplier code, sends the user to supplier selection, which returns here with
     * "code". With a code, hands it to appendHead through the user buffer.
     */
    public IPage append() {
        /** 接收进来的供应商代码 */
        String supCode = getRequest().getParameter("code");
        // Only an absent parameter triggers selection. An empty value is passed on as the supplier
        // code.
        if (supCode == null) {
            // 请求选择供应商
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "SelectSupInfo")) {
                buff.setValue("selectTarget", "TFrmTranAA.append");
                buff.setValue("proirPage", "TFrmTranAA");
                buff.setValue("selectTitle", Lang.as("选择供应商"));
            }
            return new RedirectPage(this, "SelectSupInfo");
        }
        /** 请求修改 */
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.appendHead")) {
            buff.setValue("ownerPage", "TFrmTranAA");
            buff.setValue("priorPage", "TFrmTranAA.append");
            buff.setValue("supCode", supCode);
        }
        return new RedirectPage(this, "TFrmTranAA.appendHead");
    }

    /**
     * Lists purchase order lines for the supplier of the receipt in the modify buffer. Checked
     * lines are sent to shop_addTBNo as DA-to-AA items.
     */
    public IPage selectDA() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("从采购订单导入"));

        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(
                Lang.as("加入单据明细"),
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AA.name())
        );

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从采购订单导入"));

        // supCode is read from the modify page's buffer, so this page relies on a receipt having
        // been opened there first.
        try (MemoryBuffer buffModify = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.selectDA")) {
                // 处理浏览器脚本事件
                jspPage.addScriptCode(html -> {
                    html.println("trCheck();");
                    html.println("trPosition();");
                });
                // 创建表单查询条件
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAA.selectDA").buffer(buff).dataRow(new DataRow()).strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDA_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();// 默认单行样式
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(formStyle.getString(Lang.as("商品搜索"), "SearchText_").autofocus(true), "MaxRecord_"));
                // Defaults are set before loadConfig and readAll so that saved settings or
                // submitted values can replace them.
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                String supCode = jspPage.getValue(buffModify, "supCode");

                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);

                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);

                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To")
                        .placeholder("yyyy-MM-dd").pattern("\\d{4}-\\d{2}-\\d{2}"));
                // The default date range is the current month, from its first to its last day.
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                search.addBlock(formStyle.getString(Lang.as("采购单号"), "TBNo_"));
                // The default order number filter is "DA*".
                search.dataRow().setValue("TBNo_", "DA*");
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                if ("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 根据查询参数获取数据源
                DataRow head = new DataRow();

                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode);
                head.setValue("TB_", TBType.DA.name());// 采购单号

                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();

                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center").setShortName("");
                select.setField("selectField");
                select.createText((record, html) -> {
                    // Checkbox value is order number, sequence and part code joined by backticks.
                    // The receiving script must split it in that order.
                    html.print("<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>",
                            record.getString("TBNo_"),
                            record.getInt("It_"),
                            record.getString("PartCode_"));
                });
                TBLinkField col1 = new TBLinkField(grid, Lang.as("采购单号"), "TBNo_");
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                AbstractField col15 = null;
                if ("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                AbstractField col5 = new DateField(grid, Lang.as("采购交期"), "ReceiveDate_");
                AbstractField col6 = new DoubleField(grid, String.format(Lang.as("采购%s数量"), "<br/>"), "Num_").setShortName(Lang.as("采购数量"));
                AbstractField col7 = new DoubleField(grid, String.format(Lang.as("赠品%s数量"), "<br/>"), "SpareNum_").setShortName(Lang.as("赠品数量"));
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                AbstractField col8 = new DoubleField(grid, String.format(Lang.as("已入%s库数"), "<br/>"), "InNum_").setShortName(Lang.as("已入库数"));
                AbstractField col9 = new DoubleField(grid, String.format(Lang.as("未入%s库数"), "<br/>"), "NotFNum").setShortName(Lang.as("未入库数"));
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                AbstractField col14 = new StringField(grid, String.format(Lang.as("管理%s编号"), "<br/>"), "ManageNo_", 4);
                StringField col16 = new StringField(grid, Lang.as("订单管理编号"), "ODManageNo_", 4);
                // Prices are hidden by zero width rather than left out, so the master line keeps
                // the same field count used for the remark colspan below.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }

                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // The remark cell spans every master field. It must stay after all master columns
                // are created, or the span will be too short.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());

                if (getClient().isPhone()) {
                    // 手机版
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP) {
                        grid.addLine().addItem(col10, col11).setTable(true);
                    }
                    grid.addLine().addItem(col14, col4).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 电脑版
                    grid.setBeforeOutput((line) -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));
                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    items.add(col16);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.selectDA", items, true);
                }
                // Grid customisation is offered only on the desktop layout, which is the only one
                // loaded through GridColumnsManager.
                if (!getClient().isPhone()) {
                    // 设置自定义表格
                    UISheetUrl section2 = new UISheetUrl(toolbar);
                    section2.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAA.setCustomGridByDA");
                }
                return jspPage;
            }
        }
    }

}
