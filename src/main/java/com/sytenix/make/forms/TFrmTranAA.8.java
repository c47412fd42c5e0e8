package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.db.other.SumRecord;
import cn.cerc.mis.client.ServiceSign;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.vcl.UIForm;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.AllowBCCouponInput;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.PdmServices;
import site.diteng.trade.api.ApiPartInfo;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    /**
     * Sends the chosen part codes with the supplier code to import supplier part data, then
     * redirects to the detail page. The outcome text is stored in this user's buffer under msg.
     */
    private IPage pushToCW(String[] partCodes) {
        // 导入上游商品资料，并返回明细页面
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.searchBCToAB"})) {
            DataSet dataIn = new DataSet();
            String supCode = getSupCode();
            // The import needs a supplier. Without one it redirects without calling the service.
            if (Utils.isEmpty(supCode)) {
                buff.setValue("msg", Lang.as("供应商代码为空，请重新进入此页面！"));
                return new RedirectPage(this, "TFrmTranAA.getBCDetail");
            }
            dataIn.head().setValue("SupCode_", supCode);
            for (String supPart : partCodes) {
                // Only the text before the first backtick is sent as the part code. An entry
                // without a backtick is sent whole.
                String[] arr = supPart.split("`");
                dataIn.append();
                dataIn.setValue("Code_", arr[0]);
            }

            // With no part codes the request carries only the head.
            DataSet svr = SpringBean.get(ApiPartInfo.class).AppendFromSup(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
            } else {
                // 导入成功，提示信息
                buff.setValue("msg", Lang.as("上游商品资料已成功导入！"));
            }
            return new RedirectPage(this, "TFrmTranAA.getBCDetail");
        }
    }

    // 打印商品及外箱条码
    public IPage printPartBarCode() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("打印商品及外箱条码"));// 网页标题

        UIFooter footer = jspPage.getFooter();

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.print"})) {
            jspPage.addScriptFile("js/TFrmTranAB_printPartBarCode.js");
            jspPage.addScriptCode(html -> {
                html.println("trCheck();");
                html.println("$('.dbgrid td input').css('border','1px solid #eeeeee');");
            });

            // 获取当前打印的单号
            String tbNo = jspPage.getValue(buff, "tbNo");
            // An empty document number stops the page with a DataValidateException.
            DataValidateException.stopRun(Lang.as("找不到您要的单号，请确认是否存在！"), "".equals(tbNo));

            // On failure the page returns with only the message and no grid.
            ServiceSign svr = ManufactureServices.TAppTranAA.PrintPartBarCode.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dataSet = svr.dataOut();

            // 打印服务 start
            UIForm form2 = new UIForm(jspPage.getContent());
            form2.setId("printBarcode");
            form2.setAction("TFrmTranAA.sendPrintBarcode");
            form2.addHidden("type", "");
            form2.addHidden("code", "");
            form2.addHidden("class", "");
            form2.addHidden("service", "");
            form2.addHidden("exportKey", "");

            // 数据显示 start
            DataGrid grid = jspPage.createGrid(form2, dataSet);
            // 选择
            CustomField select = new CustomField(grid, Lang.as("选择"), 2);
            // The checkbox value is the part code, and the footer's select-all targets these boxes
            // by id.
            select.createText(((record, html) -> html.print("<input type=\"checkbox\" id=\"checkCode\" name=\"checkCode\" value=\"%s\">", record.getString("PartCode_"))));
            // 品名规格
            new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            // 数量
            new DoubleField(grid, Lang.as("数量"), "Num_", 2);
            // 内部条码
            StringField col3 = new StringField(grid, Lang.as("内部条码"), "IDCode_", 4);
            col3.setAlign("center");
            // 条码数量
            StringField col4 = new StringField(grid, Lang.as("条码数量"), "Num_", 4);
            // For this customer plugin, the label count defaults to 1 per part instead of the
            // received quantity.
            if (PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                col4.createText((record, html) -> {
                    html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                            record.getString("PartCode_"), 1);
                });
            } else {
                col4.createText((record, html) -> {
                    html.print("<input type=\"text\" id=\"num%s\" value=\"%s\" onclick=\"this.select()\"/>",
                            record.getString("PartCode_"), record.getString("Num_"));
                });
            }
            // 外箱条码
            StringField col5 = new StringField(grid, Lang.as("外箱条码"), "BoxCode_", 4);
            col5.setAlign("center");
            // 外箱数量
            StringField col6 = new StringField(grid, Lang.as("外箱数量"), "Num_", 4);
            col6.createText((record, html) -> {
                // Rounds up, so a partial box still needs its own label. For example, Num_ 25 with
                // BoxNum_ 10 gives 3 boxes. With BoxNum_ 0 the double division yields Infinity, or
                // NaN when Num_ is also 0.
                double boxCodeNum = Math.ceil(record.getDouble("Num_") / record.getDouble("BoxNum_"));
                html.print("<input type=\"text\" id=\"boxCodeNum%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), Utils.formatFloat("#", boxCodeNum));
            });
            // 包装量
            new DoubleField(grid, Lang.as("包装量"), "BoxNum_", 2);

            // 统一售价
            StringField col8 = new StringField(grid, Lang.as("统一售价"), "ListUP_", 4);
            col8.createText((record, html) -> {
                html.print("<input type=\"text\" id=\"listUP%s\" value=\"%s\" onclick=\"this.select()\"/>",
                        record.getString("PartCode_"), record.getString("ListUP_"));
            });
            // 数据显示 end
            footer.addButton(Lang.as("打印"),
                    String.format("javascript:printF('%s', '%s', '%s');", svr.id(), svr.getExportKey(), getClient().getDevice()));
            footer.addButton(Lang.as("重置"), "javascript:location.reload();");
            // 是否全选
            footer.setCheckAllTargetId("checkCode");
            // 打印服务 end
            double totalNum = 0; // 合计数量
            double totalBoxCodeNum = 0;
            while (dataSet.fetch()) {
                totalNum = totalNum + dataSet.getDouble("Num_");
                // Uses the same rounding as the box column, so this total equals the sum of the
                // per-row default box counts.
                totalBoxCodeNum = totalBoxCodeNum
                        + Math.ceil(dataSet.getDouble("Num_") / dataSet.getDouble("BoxNum_"));
            }
            UIToolbar toolbar = jspPage.getToolBar(this);
            UISheetHelp section1 = new UISheetHelp(toolbar);
            section1.addLine(Lang.as("请选择要打印的条码："));
            section1.addLine(
                    String.format("<input id=\"idCode\" type=\"radio\" name=\"barcode\" value=\"idCode\" checked=\"checked\"/><label for=\"idCode\">%s</label>%s：%s",
                            Lang.as("内盒条码清单"), Lang.as("合计数量"), totalNum));
            section1.addLine(
                    String.format("<input id=\"boxCode\" type=\"radio\" name=\"barcode\" value=\"boxCode\"/><label for=\"boxCode\">%s</label>%s：%s",
                            Lang.as("外箱条码清单"), Lang.as("合计数量"), totalBoxCodeNum));
        }

        return jspPage;
    }

    // 查询当前进货单的价格表
    public IPage searchABOutUP() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题菜单部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("查询进货价格表"));
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("查询委外入库单商品价格表"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.searchABOutUP"})) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("找不到您要的单据编号，请确认是否存在！"), "".equals(tbNo));
            ReportOptions report = new ReportOptions(this);
            boolean showInUP = report.getShowInUP() != UserPriceControlEnum.upHide;
            boolean showWholesaleUP = report.getShowWholesaleUP() != UserPriceControlEnum.upHide;
            boolean showOutUP = report.getShowOutUP() != UserPriceControlEnum.upHide;
            boolean showBottomUP = report.getShowBottomUP() != UserPriceControlEnum.upHide;

            ServiceSign svr = ManufactureServices.TAppTranAA.Search_ABOutUP.callLocal(this, DataRow.of("TBNo_", tbNo));
            // On failure the message is shown, but the grid is still built from whatever dataOut
            // holds.
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            // 数据显示 start
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
            // 序号
            StringField it = new StringField(grid, Lang.as("序号"), "It_", 2);
            it.setAlign("center");
            it.setShortName("");
            // 品名规格
            DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
            col1.setWidth(8);
            col1.setShortName("");
            // 单位
            StringField col2 = new StringField(grid, Lang.as("单位 "), "Unit_", 2);
            col2.setAlign("center");
            // 进货价
            DoubleField col3 = new DoubleField(grid, Lang.as("进货价 "), "InUP_", 2);
            // 本次进价
            DoubleField col4 = new DoubleField(grid, Lang.as("本次进价 "), "OriUP_", 2);
            // 出厂价
            DoubleField col6 = new DoubleField(grid, Lang.as("出厂价 "), "OutUP_", 2);
            // 批发价
            DoubleField col7 = new DoubleField(grid, Lang.as("批发价 "), "OutUP2_", 2);
            // 零售价
            DoubleField col8 = new DoubleField(grid, Lang.as("零售价 "), "ListUP_", 2);
            // 备注
            StringField col9 = new StringField(grid, Lang.as("备注 "), "Remark_", 8);
            // 数据显示 end
            if (!showInUP) {// 隐藏进货价
                // A width of 0 hides a column. Hiding the purchase price also hides this receipt's
                // price, OriUP_.
                col3.setWidth(0);
                col4.setWidth(0);
            }
            // The showBottomUP option governs the OutUP_ column, and showOutUP governs ListUP_
            // below.
            if (!showBottomUP) {// 隐藏出厂价
                col6.setWidth(0);
            }
            if (!showWholesaleUP) {
                col7.setWidth(0);
            }
            if (!showOutUP) {// 隐藏零售价
                col8.setWidth(0);
            }

            // The phone layout groups columns in pairs. Hidden columns are still placed here and
            // keep their zero width.
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col1);
                grid.addLine().addItem(col3, col8).setTable(true);
                grid.addLine().addItem(col7, col6).setTable(true);
                grid.addLine().addItem(col4, col2).setTable(true);
                grid.addLine().addItem(col9).setTable(true);
            }
        }
        return jspPage;
    }

    // 临时优惠
    public IPage tempPreferential() throws DataValidateException {
        UICustomPage jspPage = new UICustomPage(this);
        // 标题菜单部份
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("临时优惠"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("此项用于整体优惠，常用于去除零头。"));

        // The buffer is keyed to TFrmTranAA.modify, the page this method redirects to, so a msg
        // written here goes under that key.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                new String[]{getUserCode(), "TFrmTranAA.modify"})) {

            // Without the coupon-input option the user is sent back before the document is loaded.
            if (!AllowBCCouponInput.isOn(this)) {
                buff.setValue("msg", Lang.as("对不起，您没有开通此功能的操作权限，请在【系统管理与设置->用户权限设置】勾选上此项权限即可使用！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            UIFormVertical search = new UIFormVertical(jspPage.getContent());
            search.setAction("TFrmTranAA.tempPreferential");
            search.setId("append");

            String tbNo = jspPage.getValue(buff, "tbNo");
            DataValidateException.stopRun(Lang.as("单据编号未找到，请确认是否存在！"), "".equals(tbNo));

            ServiceSign svr = ManufactureServices.TAppTranAA.download.callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr.isFail()) {
                jspPage.setMessage(svr.message());
                return jspPage;
            }
            DataSet dsAB = svr.dataOut();
            // The document head becomes the form record, so TOriAmount_ shows the current total.
            DataRow record = svr.dataOut().head();
            search.setRecord(record);

            // Called with the same part code, {03}, that the discount line uses below. Any failure
            // ends the request before the form is built.
            ServiceSign svr2 = PdmServices.TAppCoupon.InputCoupon.callLocal(this, DataRow.of("ProductCode", "{03}"));
            if (svr2.isFail()) {
                jspPage.setMessage(svr2.message());
                return jspPage;
            }
            // 当前金额
            new DoubleField(search, Lang.as("当前金额"), "TOriAmount_").setReadonly(true);
            // 优惠减扣金额
            StringField fdPreferential = new StringField(search, Lang.as("优惠减扣"), "preferentialAmount");
            // 优惠原因
            StringField fdSubject = new StringField(search, Lang.as("优惠原因"), "subject");
            fdSubject.setDialog("showTempPrefererntialDialog");
            // Must follow the field definitions and come before any getString, which reads the
            // submitted values.
            search.readAll();

            UIFooter footer = jspPage.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", search.getId()));

            String subject = fdSubject.getString();
            // Blank or non-numeric input becomes 0 and is rejected below.
            double amount = Utils.strToDoubleDef(fdPreferential.getString(), 0);
            String submit = getRequest().getParameter("opera");
            // Only a save carries opera=append. Any other request just renders the form.
            if ("append".equals(submit)) {
                // Zero is rejected, but a negative amount passes and produces a positive line.
                if (amount == 0) {
                    jspPage.setMessage(Lang.as("请输入正确的金额！"));
                    return jspPage;
                } else if ("".equals(subject)) {
                    jspPage.setMessage(Lang.as("请填写优惠原因！"));
                    return jspPage;
                }
                // 记录临时优惠原因
                ServiceSign svr3 = PdmServices.TAppCoupon.append.callLocal(this, DataRow.of("Subject_", subject));
                if (svr3.isFail()) {
                    jspPage.setMessage(svr3.message());
                    return jspPage;
                }

                // 创建减扣优惠虚拟物品
                dsAB.append();
                // After append the cursor is on the new row, so its line number is the last record
                // number.
                dsAB.setValue("It_", dsAB.recNo());
                dsAB.setValue("PartCode_", "{03}");
                dsAB.setValue("Desc_", Lang.as("减：优惠金额"));
                dsAB.setValue("Spec_", "");
                dsAB.setValue("Unit_", Lang.as("元"));
                dsAB.setValue("Num_", 1);
                dsAB.setValue("SpareNum_", 0);
                dsAB.setValue("LastUP_", 0);
                // The sign is flipped so a positive entry reduces the total. Entering 5.5 adds a
                // line worth -5.5.
                dsAB.setValue("GoodUP_", -amount); // 优惠值
                dsAB.setValue("Discount_", 1);
                dsAB.setValue("OriUP_", -amount);
                dsAB.setValue("OriAmount_", -amount);
                dsAB.setValue("UPControl_", -3);
                dsAB.setValue("Remark_", subject);
                // The discount line takes its warehouse from the head's WHCode_.
                dsAB.setValue("CWCode_", dsAB.head().getString("WHCode_"));
                dsAB.setValue("Rate1_", 1);
                dsAB.setValue("Num1_", 1);
                dsAB.setValue("Final_", false);
                // 重新计算总费用
                SumRecord sum = new SumRecord(dsAB);
                sum.addField("OriAmount_").run();
                dsAB.head().setValue("OriAmount_", sum.getDouble("OriAmount_"));
                // 重新保存单据
                ServiceSign svr4 = ManufactureServices.TAppTranAA.modify.callLocal(this, dsAB);
                if (svr4.isFail()) {
                    jspPage.setMessage(svr4.message());
                    return jspPage;
                }
                return new RedirectPage(this, "TFrmTranAA.modify");
            }

            // A pending message is shown once and then cleared so it does not repeat.
            String msg = jspPage.getValue(buff, "msg");
            if (!"".equals(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

}
