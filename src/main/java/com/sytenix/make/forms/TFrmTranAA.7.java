package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.AbstractPage;
import cn.cerc.ui.other.StrongItem;
import cn.cerc.ui.vcl.UIForm;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.other.PartNotFindException;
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

    // 上游销售单明细
    public IPage getBCDetail() throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);

        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.addLeftMenu("TFrmTranAA.searchBCToAB", Lang.as("上游销售单"));
        header.setPageTitle(Lang.as("上游销售明细"));

        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("添加"), "javascript:submitForm('form2','appendBC')");
        footer.addButton(Lang.as("整单导入"), "javascript:submitForm('form2','importBC')");
        footer.addButton(Lang.as("加入库存"), "javascript:submitForm('form2','pushToCW')");
        footer.setCheckAllTargetId("supPart");

        // This buffer is shared with the search page. It supplies tbNo and IsReturn_, and it
        // carries the "msg" shown after every redirect back here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAA.searchBCToAB")) {
            var tbNo = jspPage.getValue(buff, "tbNo");
            if ("".equals(tbNo)) {
                buff.setValue("msg", Lang.as("上游销售单号不允许为空！"));
                return new RedirectPage(this, "TFrmTranAA.searchBCToAB");
            }

            jspPage.addScriptCode(html -> html.print("trCheck();"));
            var supCode = this.getSupCode();
            if (Utils.isEmpty(supCode)) {
                jspPage.setMessage(Lang.as("供应商代码为空，请重新进入此页面！"));
                return jspPage;
            }

            DataRow headIn = DataRow.of("TBNo_", tbNo, "SupCode_", supCode);
            // Only the exact value "1" counts as a return; it sends UnChecked_ = true to the
            // search service.
            boolean isReturn = "1".equals(jspPage.getValue(buff, "IsReturn_"));
            if (isReturn) {
                headIn.setValue("UnChecked_", true);
            }
            var svr = TradeServices.TAppTranBC.Search_BC_Details.callLocal(this, headIn);
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            var bcData = svr.dataOut();

            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("上游销售单明细"));

            // Totals cover every returned line, not only the ticked ones.
            SumRecord sum = new SumRecord(bcData);
            sum.addField("Num_", "OriAmount_");
            sum.run();

            var section2 = new UISheetLine(toolbar);
            section2.setCaption(Lang.as("数据合计"));
            new StrongItem(section2).setName(Lang.as("数量")).setValue(sum.getDouble("Num_"));
            new StrongItem(section2).setName(Lang.as("金额")).setValue(sum.getDouble("OriAmount_"));

            var form2 = new UIForm(jspPage.getContent());
            form2.setId("form2");

            DataGrid grid = jspPage.createGrid(form2, bcData);

            AbstractField select = new CustomField(grid, Lang.as("选择"), 2)
                    .setAlign("center").setShortName("");
            select.createText((dateSet, html) -> {
                // The value joins SupPart_, PartCode_, TBNo_ and It_ with backticks. appendBC
                // splits on the backtick and reads the parts in this order, so both places must
                // change together.
                html.print("<input type=\"checkbox\" id=\"supPart\" name=\"supPart\" value=\"%s`%s`%s`%s\"/>",
                        dateSet.getString("SupPart_"),
                        dateSet.getString("PartCode_"),
                        dateSet.getString("TBNo_"), dateSet.getInt("It_"));
            });

            StringField it = new StringField(grid, Lang.as("序"), "It_", 2);
            it.setAlign("center");
            it.setReadonly(true);
            it.setShortName("");

            StringField col1 = new StringField(grid, Lang.as("品名规格"), "descSpec", 12);
            col1.setShortName("").createText((dateSet, html) -> {
                if (!"".equals(dateSet.getString("Spec_"))) {
                    html.println(dateSet.getString("Desc_") + "," + dateSet.getString("Spec_"));
                } else {
                    html.println(dateSet.getString("Desc_"));
                }
            });

            StringField col2 = new StringField(grid, Lang.as("对照关系"), "", 5);
            col2.setAlign("center");
            col2.createText((dataSet, html) -> {
                var supPart = dataSet.getString("SupPart_");
                var partCode = dataSet.getString("PartCode_");
                String name;
                // A line counts as mapped only when both the supplier part and our part code are
                // non-empty.
                if (!"".equals(supPart) && !"".equals(partCode)) {
                    name = Lang.as("已对照");
                } else {
                    name = String.format("<font color=\"red\">%s</font>", Lang.as("未对照"));
                }

                UrlRecord url = new UrlRecord();
                url.setName(name);
                url.setSite("TFrmCollateSup");
                url.putParam("supCode", supCode);
                url.putParam("supPart", supPart);
                html.print(String.format("<a href='%s'>%s</a>", url.getUrl(), url.getName()));
            });

            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
            DoubleField col4 = new DoubleField(grid, Lang.as("赠数"), "SpareNum_", 3);
            DoubleField col5 = new DoubleField(grid, Lang.as("单价"), "OriUP_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("金额"), "OriAmount_", 3);
            StringField col7 = new StringField(grid, Lang.as("备注"), "Remark_", 8);

            // Phone layout regroups the same columns into four rows. Other clients keep the
            // default layout.
            if (getClient().isPhone()) {
                grid.addLine().addItem(select, it, col1);
                grid.addLine().addItem(col2, col3).setTable(true);
                grid.addLine().addItem(col4, col5).setTable(true);
                grid.addLine().addItem(col6, col7).setTable(true);
            }

            String opera_ = getRequest().getParameter("opera");
            if (opera_ != null) {
                // Whole-order import is handled before the selection check, so it works with
                // nothing ticked. It builds the same four-part strings from every line.
                if ("importBC".equals(opera_)) {
                    bcData.first();
                    List<String> items = new ArrayList<>();
                    while (bcData.fetch()) {
                        String partCode = bcData.getString("PartCode_");
                        String supPart = bcData.getString("SupPart_");
                        String supBCNo = bcData.getString("TBNo_");
                        String supBCIt = bcData.getString("It_");
                        items.add(supPart + "`" + partCode + "`" + supBCNo + "`" + supBCIt);
                    }
                    return appendBC(jspPage, items.toArray(new String[0]));
                }
                // 每项格式：SupPart_`PartCode_`TBNo_`It_
                String[] partCodes = getRequest().getParameterValues("supPart");
                // Add and stock push need at least one ticked line. The message goes through the
                // search buffer so it survives the redirect.
                if (partCodes == null || partCodes.length == 0) {
                    buff.setValue("msg", Lang.as("请选择要处理的上游商品！"));
                    return new RedirectPage(this, "TFrmTranAA.getBCDetail");
                }
                if ("appendBC".equals(opera_)) {
                    return appendBC(jspPage, partCodes);
                } else if ("pushToCW".equals(opera_)) {
                    return pushToCW(partCodes);
                }
            }
            // The message is cleared after it is shown so it does not reappear on the next load.
            var msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Copies the chosen upstream lines into the outsourcing receipt cached for the modify page,
     * then saves. Any failure returns to the detail page before the save, so nothing is written.
     */
    private IPage appendBC(AbstractPage jspPage, String[] partCodes)
            throws WorkingException, SupNotFindException, PartNotFindException, DataValidateException {
        // buff1 holds the receipt number and receives the success message. buff2 holds the
        // upstream order number and receives every error, because errors redirect to the page that
        // reads it.
        try (MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "TFrmTranAA.modify"); MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "TFrmTranAA.searchBCToAB"); TranAARecord obj = new TranAARecord(this)) {

            String tbNo_BC = jspPage.getValue(buff2, "tbNo");
            if (tbNo_BC.trim().isEmpty()) {
                buff2.setValue("msg", Lang.as("找不到上游销售单号，无法导入上游销售单！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 缓存记录数据为空，则中断处理
            String tbNo_AB = buff1.getString("tbNo")
                    .replace("{}", "");
            if ("".equals(tbNo_AB)) {
                buff2.setValue("msg", Lang.as("缓存出错，委外入库单号为空！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 以缓存单号取得委外入库单数据
            DataSet dsAB = obj.open(tbNo_AB);
            DataRow headAB = dsAB.head();
            String supCode = headAB.getString("SupCode_");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean cwctrl = EnableTranDetailCW.isOn(this);

            var currency = headAB.getString("Currency_");
            var defCurrency = currencyRate.getDefaultCurrency(this);
            var msg = new StringBuilder();

            var supCorpNo = getSupCorpNo(supCode);
            var svr = ManufactureServices.TAppTranAA.Search_ImportFromSupBC.callLocal(this, DataRow.of("SupCode_",
                    supCode, "CorpNo_", supCorpNo, "TBNo_", tbNo_BC));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            DataSet dsBC = svr.dataOut();
            String partError = dsBC.head().getString("PartError");
            // One part error aborts the whole import. CRLF is turned into <br/> so each error
            // shows on its own line.
            if (!partError.trim().isEmpty()) {
                buff2.setValue("msg", partError.replaceAll("\r\n", "<br/>"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            dsBC.first();
            // 开始获取上游销售明细，并添加至委外入库单中
            DataSet cdsTmp = new DataSet();
            // Each item must have at least four backtick-separated parts; otherwise arr[3] throws.
            for (var item : partCodes) {
                String[] arr = item.split("`");
                String supPart = arr[0];
                String partCode = arr[1];
                String supBCNo = arr[2];
                String supBCIt = arr[3];
                boolean bln = dsBC.locate("SupBCPartCode_;SupBCNo_;SupBCIt_",
                        supPart, supBCNo, supBCIt);
                // A single unfound or unmapped line rejects the whole selection before the receipt
                // is touched.
                if (!bln || "".equals(partCode)) {
                    buff2.setValue("msg", Lang.as("存在未对照商品，不允许直接添加"));
                    return new RedirectPage(this, "TFrmTranAA.getBCDetail");
                }
                // 复制配对记录到临时表
                cdsTmp.append();
                cdsTmp.copyRecord(dsBC.current());
            }
            // The two arrays pair up by index, so SupBCPartCode_ lands in SupPart_. Adding a field
            // means adding it at the same position in both.
            String[] sourceFiles = new String[]{"PartCode_", "SupBCPartCode_",
                    "Desc_", "Spec_", "Unit_", "Num_", "SpareNum_", "Rate1_",
                    "Num1_", "Unit1_", "GoodUP_", "Discount_", "OriUP_",
                    "UPControl_", "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            String[] targetFiles = new String[]{"PartCode_", "SupPart_", "Desc_",
                    "Spec_", "Unit_", "Num_", "SpareNum_", "Rate1_", "Num1_",
                    "Unit1_", "GoodUP_", "Discount_", "OriUP_", "UPControl_",
                    "Remark_", "SupBCNo_", "SupBCIt_", "PurNo_", "PurIt_"};
            GetSupProductPrice price = new GetSupProductPrice(this, supCode);
            // Every part code is prepared before the first price.of lookup in the loop below.
            cdsTmp.forEach((record) -> price.prepare(record.getString("PartCode_")));
            cdsTmp.first();
            while (cdsTmp.fetch()) {
                // A receipt line with the same part and upstream order line is overwritten rather
                // than duplicated, so importing twice updates the line.
                if (!dsAB.locate("PartCode_;SupBCNo_;SupBCIt_",
                        cdsTmp.getString("PartCode_"), cdsTmp.getString("SupBCNo_"),
                        cdsTmp.getInt("SupBCIt_"))) {
                    dsAB.append();
                }
                dsAB.copyRecord(cdsTmp.current(), sourceFiles, targetFiles);

                // 当前单据为非本币，需要取外币单价
                if (isOrderMenu && !currency.equals(defCurrency)) {
                    double oriUP = price.of(dsAB.getString("PartCode_")).
                            orGetCDPrice(currency, dsAB.getDouble("Num_")).get();
                    if (oriUP == 0) {
                        msg.append(String.format(Lang.as("商品 %s(%s) 没有当前供应商对应币别 %s 的报价单，无法添加！"), dsAB.getString("Desc_") + "," + dsAB.getString("Spec_"), dsAB.getString("PartCode_"), currency) + "<br/>");
                        // The appended row stays in dsAB. Because msg is now non-empty, the method
                        // returns before modify() and nothing is saved.
                        continue;
                    }

                    dsAB.setValue("GoodUP_", oriUP);    // 将本币的原币单价，转为外币单价
                    dsAB.setValue("OriUP_", oriUP); // 将本币的原币单价，转为外币单价
                    dsAB.setValue("Discount_", 1);  // 折扣归为 1
                    /* 
					 * 取得大包装产品的原币单价，若无则以原币单价，乘以转换率
					 */
                    dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(currency, dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                            .orElse(oriUP * dsAB.getDouble("Rate1_")));
                } else {
                    dsAB.setValue("BoxOriUP_", price.of(dsAB.getString("PartCode_"))
                            .orGetCDPrice(dsAB.getDouble("Num_"), dsAB.getString("Unit1_"))
                            .orElse(dsAB.getDouble("OriUP_") * dsAB.getDouble("Rate1_")));
                }

                dsAB.setValue("TBNo_", tbNo_AB);
                // The line number follows the row position, so an overwritten line takes its
                // current position.
                dsAB.setValue("It_", dsAB.recNo());
                // Any spare quantity marks the whole line free, and its amount is forced to 0.
                dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                if (dsAB.getBoolean("IsFree_")) {
                    dsAB.setValue("OriAmount_", 0);
                } else {
                    // On the order menu the amount is formatted for the receipt currency.
                    // Otherwise the raw product is stored, e.g. 2.5 × 4 = 10.
                    if (isOrderMenu) {
                        dsAB.setValue("OriAmount_", currencyRate.formatAmount(this, currency,
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_")));
                    } else {
                        dsAB.setValue("OriAmount_",
                                dsAB.getDouble("OriUP_") * dsAB.getDouble("Num_"));
                    }
                }
                // With per-line warehouses on, each line keeps the upstream line's warehouse.
                // Otherwise every line uses the header warehouse WHCode_.
                if (cwctrl) {
                    dsAB.setValue("CWCode_", cdsTmp.getString("CWCode_"));
                } else {
                    dsAB.setValue("CWCode_", headAB.getString("WHCode_"));
                }

                dsAB.setValue("Final_", false);
            }

            // All missing-quote messages are collected first, so the user sees every failing part
            // in one pass.
            if (!"".equals(msg.toString())) {
                buff2.setValue("msg", msg.toString());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 将上游销售单号回写到单头
            // 引入上游销售单头的信息
            svr = TradeServices.TAppTranBC.Search_BCToAB.callLocal(this,
                    DataRow.of("SupCode_", supCode, "TBNo_", tbNo_BC));
            if (svr.isFail()) {
                buff2.setValue("msg", svr.message());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            var dsBCofHead = svr.dataOut();
            // The header fields change only when the upstream header is found. An empty result
            // leaves the header as it was.
            if (!dsBCofHead.eof()) {
                headAB.setValue("SupBCNo_", tbNo_BC);
                headAB.setValue("FastMail_", dsBCofHead.getString("FastMail_"));
                headAB.setValue("Logistics_", dsBCofHead.getString("Logistics_"));
            }
            // 将修改的内容回写数据库
            if (!obj.modify()) {
                buff2.setValue("msg", obj.getMessage());
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }

            // 返回修改页面
            buff1.setValue("msg", Lang.as("添加成功！"));
            return new RedirectPage(this, "TFrmTranAA.modify");
        }
    }

}
