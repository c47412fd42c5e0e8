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
import cn.cerc.mis.core.IPage;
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
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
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
import site.diteng.common.scm.entity.SupInfoEntity;
import site.diteng.common.sign.TradeServices;

/**
 * Outsourced receipt form. Lines are imported from outsourced purchase orders into the receipt
 * currently open on the modify page.
 */
@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    /**
     * Search page listing outsourced order lines for the receipt's supplier. The ticked lines are
     * posted back to copyDAToAA through the footer button.
     */
    public IPage selectDB() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("从委外采购订单导入"));
        UIFooter footer = jspPage.getFooter();
        footer.setCheckAllTargetId("chkPartCode");
        footer.addButton(Lang.as("加入单据明细"), //
                String.format("javascript:shop_addTBNo(getParams('%s', '%s', 'chkPartCode'))", TBType.DA.name(), TBType.AA.name()));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("从委外采购订单导入"));

        // The supplier code comes from the modify page's buffer, so the search only lists orders
        // for the receipt's supplier.
        try (var buffModify = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.selectDB")) {
                jspPage.addScriptCode(html -> html.println("trCheck();"));
                VuiForm search = new VuiForm(jspPage.getContent());
                search.action("TFrmTranAA.selectDB") //
                        .buffer(buff) //
                        .dataRow(new DataRow()) //
                        .strict(false);
                search.templateId(this.getClass().getSimpleName() + "_selectDB_search");
                SsrFormStyleDefault formStyle = search.defaultStyle();
                // 搜索按钮部件
                search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                        formStyle.getString(Lang.as("商品搜索"), "SearchText_")
                                .autofocus(true), "MaxRecord_"));
                // Defaults set before readAll only act as initial values. Submitted values replace
                // them.
                search.dataRow().setValue("MaxRecord_", 500);
                ReportOptions app = new ReportOptions(this);
                // 判断权限
                boolean ShowInUP = app.getShowInUP() != UserPriceControlEnum.upHide;
                String supCode = jspPage.getValue(buffModify, "supCode");

                // 供应商简称
                BatchCache<SupInfoEntity> sl = EntityQuery.findBatch(this, SupInfoEntity.class);
                String supName = sl.getOrDefault(SupInfoEntity::getShortName_, supCode);
                search.addBlock(formStyle.getString(Lang.as("供应商简称"), "SupName").readonly(true));
                search.dataRow().setValue("SupName", supName);
                buff.setValue("SupName", supName);
                // 单号日期
                search.addBlock(formStyle.getDateRange(Lang.as("单号日期"), "TBDate_From", "TBDate_To") //
                        .placeholder("yyyy-MM-dd") //
                        .pattern("\\d{4}-\\d{2}-\\d{2}"));
                search.dataRow().setValue("TBDate_From", new Datetime().toMonthBof().getDate());
                search.dataRow().setValue("TBDate_To", new Datetime().toMonthEof().getDate());
                // 单号
                search.addBlock(formStyle.getString(Lang.as("委外单号"), "TBNo_"));
                search.dataRow().setValue("TBNo_", "DB*");
                // 管理编号
                search.addBlock(formStyle.getString(Lang.as("管理编号"), "ManageNo_"));
                if("224005".equals(getCorpNo())) {
                    search.addBlock(formStyle.getString(Lang.as("品名搜索"), "Desc_"));
                    search.addBlock(formStyle.getString(Lang.as("规格搜索"), "Spec_"));
                }
                
                search.loadConfig(this);
                search.readAll(getRequest(), "submit");
                // 取出查询条件
                DataRow head = new DataRow();
                // The search values are copied first. SupCode_ and TB_ are set after that, so they
                // always override anything submitted in the form.
                head.copyValues(search.dataRow());
                head.setValue("SupCode_", supCode); // 供应商代码
                head.setValue("TB_", TBType.DB.name()); // 委外单
                // 根据查询条件取得数据
                ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this, head);
                // On search failure the page shows the message and no grid.
                if (svr.isFail()) {
                    jspPage.setMessage(svr.message());
                    return jspPage;
                }
                DataSet dataOut = svr.dataOut();
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                // 选择
                AbstractField select = new CustomField(grid, Lang.as("选择"), 3).setAlign("center")
                        .setShortName("");
                select.setField("selectField");
                // The value is "TBNo`It`PartCode". copyDAToAA splits it on the backtick, so this
                // format and that parser must change together.
                select.createText((record, html) -> html.print(
                        "<input type=\"checkbox\" name=\"chkPartCode\" value=\"%s`%s`%s\"/>", //
                        record.getString("TBNo_"), //
                        record.getInt("It_"), //
                        record.getString("PartCode_") //
                ));
                // 委外单号
                TBLinkField col1 = new TBLinkField(grid, Lang.as("委外单号"), "TBNo_");
                // 单序
                AbstractField col2 = new StringField(grid, Lang.as("单序"), "It_", 3).setAlign("center");
                // 发货单位（显示信息为委外采购单中的收货单位）
                AbstractField col15 = null;
                // The delivery unit column exists only for this corp. Otherwise col15 stays null.
                if("184022".equals(getCorpNo())) {
                    col15 = new StringField(grid, Lang.as("发货单位"), "RecName_", 4);
                }
                // 商品代码
                AbstractField col4 = new StringField(grid, Lang.as("商品编号"), "PartCode_", 6);
                // 品名规格
                AbstractField col3 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_").setShortName("");
                // 委外交期
                AbstractField col5 = new DateField(grid, Lang.as("委外交期"), "ReceiveDate_");
                // 委外数量
                AbstractField col6 = new DoubleField(grid,
                        String.format(Lang.as("委外%s数量"), "<br/>"), //
                        "Num_").setShortName(Lang.as("委外数量"));

                // 赠品数量
                AbstractField col7 = new DoubleField(grid,
                        String.format(Lang.as("赠品%s数量"), "<br/>"), //
                        "SpareNum_").setShortName(Lang.as("赠品数量"));
                // 仓别
                AbstractField col13 = new StringField(grid, Lang.as("仓别"), "CWCode_", 4);
                // 已入库数
                AbstractField col8 = new DoubleField(grid,
                        String.format(Lang.as("已入%s库数"), "<br/>"), //
                        "InNum_").setShortName(Lang.as("已入库数"));
                // 未入库数
                AbstractField col9 = new DoubleField(grid,
                        String.format(Lang.as("未入%s库数"), "<br/>"), //
                        "NotFNum").setShortName(Lang.as("未入库数"));
                // 单价
                AbstractField col10 = new DoubleField(grid, Lang.as("单价"), "OriUP_");
                // 金额
                AbstractField col11 = new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                // 管理编号
                AbstractField col14 = new StringField(grid, 
                        String.format(Lang.as("管理%s编号"), "<br/>"), //
                        "ManageNo_", 4);
                // Price and amount columns stay in the grid but get zero width when the user's
                // price display setting is upHide.
                if (!ShowInUP) {
                    col10.setWidth(0);
                    col11.setWidth(0);
                }
                // 带出备注
                AbstractGridLine line1 = grid.getLine(1);
                new StringField(line1, "", "blank");
                AbstractField col12 = new StringField(line1, Lang.as("备注"), "Remark_", 12);
                col12.setReadonly(true);
                // The remark cell spans every master-line column so it fills the whole second
                // line.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
                if (this.getClient().isPhone()) {
                    grid.addLine().addItem(select, col3);
                    grid.addLine().addItem(col1, col2).setTable(true);
                    grid.addLine().addItem(col5, col13).setTable(true);
                    grid.addLine().addItem(col6, col7).setTable(true);
                    grid.addLine().addItem(col8, col9).setTable(true);
                    if (ShowInUP)
                        grid.addLine().addItem(col10, col11).setTable(true);
                    grid.addLine().addItem(col14).setTable(true);
                    grid.addLine().addItem(col15).setTable(true);
                } else {
                    // 自定义栏位
                    grid.setBeforeOutput(line -> line.setVisible(!"".equals(line.dataSet().getString("Remark_"))));

                    List<AbstractField> items = new ArrayList<>();
                    items.add(col4);
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.selectDB", items, true);
                }
                if (!this.getClient().isPhone()) {
                    UISheetUrl section2 = new UISheetUrl(toolbar);

                    section2.addUrl() //
                            .setName(Lang.as("表格自定义")) //
                            .setSite("TFrmTranAA.setCustomGridByDB");
                }
            }

            return jspPage;
        }
    }

    /**
     * Copies the posted order lines into the open receipt and saves it. It always answers with a
     * JSON object: "msg" holds the message, and on success "num" and "menu" are also set.
     */
    public void copyDAToAA() throws IOException {
        // 向购物车添加委外采购单
        Map<String, Object> map = new HashMap<>();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            try (TranAARecord obj = new TranAARecord(this)) {
                String tbNo = buff.getString("tbNo");

                // The receipt being edited is the one whose number the modify page left in the
                // buffer.
                DataSet dsAB = obj.open(tbNo);
                DataRow headAB = dsAB.head();
                String supCode = headAB.getString("SupCode_");
                String currency = headAB.getString("Currency_");// 委外单币别
                String[] products = getRequest().getParameterValues("products");
                boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");//判断应收应付是否开启多币别
                boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this); // 是否启用多单位报价
                // products is null when no checkbox was sent. The reply is JSON with only "msg".
                if (products == null) {
                    map.put("msg", Lang.as("提交的数据为空！"));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                StringBuilder msg = new StringBuilder();
                String oldTbNoDA = "";
                for (String item : products) {
                    // Each item has the form "TBNo`It`PartCode", as written by the checkbox in
                    // selectDB. An item with fewer than three backtick-separated parts throws
                    // here.
                    String tbNoDA = item.split("`")[0], tbNoDA_it = item.split("`")[1],
                            partCode = item.split("`")[2];

                    // 只允许一个委外采购单录入
                    if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())) {
                        // && binds tighter than ||, so this rejects an item when an earlier item
                        // in this request came from a different source order, or when the receipt
                        // already has rows and none of them has PurNo_ equal to this order. For
                        // these corps one receipt therefore only ever holds lines from a single
                        // source order.
                        if (
                            // 已录入过委外采购单
                            !"".equals(oldTbNoDA)
                                    // 录入的委外采购单与上一条记录不匹配
                                    && !oldTbNoDA.equals(tbNoDA)
                                    // 录入的委外采购单不在原有的明细中
                                    || !dsAB.eof() && !dsAB.locate("PurNo_", tbNoDA)) {
                            map.put("msg", String.format(Lang.as("只允许添加同一%s单内容！"), tbNoDA.startsWith(TBType.DA.name())?Lang.as("采购"):Lang.as("委外")));
                            getResponse().getWriter().print(JsonTool.toJson(map));
                            return;
                        }
                    }

                    // 根据委外单号再重新读取数据
                    ServiceSign svr = TradeServices.TAppTranDA.Search_DAToAA.callLocal(this,
                            DataRow.of("SupCode_", supCode, "TBNo_", tbNoDA, "It_", tbNoDA_it,
                                    "PartCode_", partCode));
                    if (svr.isFail()) {
                        map.put("msg", svr.message());
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    DataSet dataSource = svr.dataOut();
                    // An empty result means the search no longer returns this order line, so the
                    // whole request stops before saving.
                    if (dataSource.eof()) {
                        map.put("msg", String.format(Lang.as("采购单%s-%s不存在，复制失败！"), tbNoDA, tbNoDA_it));
                        getResponse().getWriter().print(JsonTool.toJson(map));
                        return;
                    }

                    // 原委外单字段名列表
                    String[] sourceFields = {"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum", "CWCode_", "Remark_",
                            "BoxOriUP_","OriAmount_"};

                    // 目标字段名
                    String[] targetFields = {"PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                            "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_", "CWCode_", "Remark_","BoxOriUP_",
                            "OriAmount_"};

                    // 先判断数据是否已经存在， 如已存在则覆盖原来的资料，反之直接新增
                    if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbNoDA, tbNoDA_it)) {
                            // If the same part, order and order line is already on the receipt,
                            // locate leaves the cursor on that row and its fields are overwritten
                            // below. Otherwise a new row is appended, so importing the same line
                            // twice does not duplicate it.
                            dsAB.append();
                    }

                    // 在开启了多币别的情况下，如果币别不一致，则不能进行导入
                    if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                        msg.append(String.format(Lang.as("%s订单 %s 序 %s 对应币别与当前委外入库单币别不一致，不允许导入！"),
                                tbNoDA.startsWith(TBType.DA.name()) ? Lang.as("采购") : Lang.as("委外"), tbNoDA, tbNoDA_it) + "<br/>");
                    } else {
                        // 复制字段内容
                        dsAB.copyRecord(dataSource.current(), sourceFields, targetFields);
                        // The row sequence is always rewritten to the row's current position in
                        // the dataset.
                        dsAB.setValue("It_", dsAB.recNo());            // 单序
                        dsAB.setValue("TBNo_", tbNo); // 委外入库单号
                        // A row with any spare quantity counts as free, and its amounts are forced
                        // to 0 below.
                        dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                        // Num1_ is the quantity in Unit1_, for example Num_ 24 with Rate1_ 12
                        // gives 2. A zero Rate1_ falls back to Num_ to avoid dividing by zero.
                        dsAB.setValue("Num1_",
                                dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));
                        if (dsAB.getBoolean("IsFree_")) {
                            dsAB.setValue("OriAmount_", 0);
                            dsAB.setValue("BoxOriAmount_", 0);
                        } else {
                            // 启用该客户插件且数量未变动时，不重算金额
                            var isCorpNo = !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)
                                    || dataSource.getDouble("Num_") != dsAB.getDouble("Num_");
                                    
                            // With multiple currencies on, amounts are rounded by currencyRate in
                            // the receipt's currency, e.g. OriUP_ 2.5 × Num_ 4 = 10 before
                            // formatting. Without it the raw product is stored.
                            if (isOrderMenu) {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", currencyRate
                                        .formatAmount(this, currency, dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", currencyRate
                                            .formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                                }
                            } else {
                                if (isCorpNo) {
                                    dsAB.setValue("OriAmount_", dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                                }
                                if (multiQuote) {
                                    dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                                }
                            }
                        }
                        dsAB.setValue("Final_", false);// 终端机入库否

                        // 委外采购单的管理编号字段 复制到 委外入库单的备注字段
                        if ("184006".equals(getCorpNo()) || "204015".equals(getCorpNo())
                                || "212017".equals(getCorpNo())) {
                            dsAB.setValue("Remark_", dataSource.getString("ManageNo_"));
                            dsAB.head().setValue("ManageNo_", dataSource.getString("ManageNo_"));
                        }
                        if ("184022".equals(getCorpNo())) {
                            dsAB.head() // 收货单位
                                    .setValue("RecCode_", dataSource.getString("RecCode_"));
                        }

                        // This only advances after a successful copy, so a currency mismatch does
                        // not count as "an earlier order" for the single-order check.
                        oldTbNoDA = tbNoDA;
                    }
                }

                // Currency mismatches are collected across all items and reported together.
                // Nothing is saved when any occurred.
                if (!"".equals(msg.toString())) {
                    map.put("msg", msg.toString());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 存档
                if (!obj.modify()) {
                    map.put("msg", obj.getMessage());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // 更新购物车内容
                ShoppingImpl sl = (ShoppingImpl) Application.getBean(this, ShoppingImpl.class);
                // The cart count is the total number of detail rows on the receipt, not the number
                // added in this request.
                sl.write(TBType.AA, tbNo, dsAB.size());

                map.put("msg", Lang.as("添加成功！"));
                map.put("num", dsAB.size());
                IMenuBar menuBar = (IMenuBar) Application.getBean(IMenuBar.class);
                map.put("menu", menuBar.buildMenusBar(this));
                getResponse().getWriter().print(JsonTool.toJson(map));
            }
        }
    }
}
