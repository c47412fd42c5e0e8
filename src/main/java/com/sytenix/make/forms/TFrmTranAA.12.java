package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IForm;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.mvc.IMenuBar;
import cn.cerc.ui.vcl.UIForm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.entity.CsmAccessEntity;
import site.diteng.common.admin.other.RemoteToken;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormSearch;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CsmServices;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

/**
 * Outsourced inbound form page; it also takes part in the shopping flow.
 */
@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    @Autowired
    public CurrencyRate currencyRate;

    // 查看云仓中对应本委外入库单的入库申请单
    public IPage searchIW() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.getHeader();
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("查看委外入库单"));
        header.setPageTitle(Lang.as("入库申请单"));

        String function = "TFrmTranAA.modify";
        // The form number is taken from the modify page's buffer, so this page only works after
        // that page has been opened.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), function)) {
            String tbNo = page.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                page.setMessage(Lang.as("缓存出错，未找到委外入库单号！"));
                return page;
            }
            ServiceSign sign = ManufactureServices.TAppTranAA.download.callLocal(this,
                    DataRow.of("TBNo_", tbNo));
            if (sign.isFail(page::setMessage)) {
                return page;
            }

            // Only a cloud warehouse access with status 2 for this form's warehouse is used. Its
            // corp number is the target of the remote call.
            EntityOne<CsmAccessEntity> csmEntity = EntityOne.open(this, CsmAccessEntity.class, where -> where
                    .eq("status_", Integer.valueOf(2))
                    .eq("wh_code_", sign.dataOut().head().getString("WHCode_")));
            if (csmEntity.isEmpty()) {
                page.setMessage(Lang.as("请先接入云仓"));
                return page;
            }

            // The inbound application is found by using this form's number as its source number,
            // together with this corp.
            ServiceSign svrSign = CsmServices.SvrTranIW.searchIwByAb.callRemote(
                    new RemoteToken(this, csmEntity.get().getCsm_corp_no_()),
                    DataRow.of("src_no_", tbNo, "netCorpNo", this.getCorpNo()));
            if (svrSign.isFail(page::setMessage)) {
                return page;
            }

            // 创建工具栏
            UIToolbar toolbar = page.getToolBar();
            DataSet ds = svrSign.dataOut();

            // 创建搜索栏
            UIFormHorizontal search = page.createSearch();
            search.setId("search");
            new StringField(search, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new StringField(search, Lang.as("单据状态"), "status_").setHidden(true);
            CodeNameField entrustCode = new CodeNameField(search, Lang.as("托管企业"), "entrust_code_");
            entrustCode.setNameField("entrustName");
            entrustCode.setReadonly(true);
            CodeNameField supCode = new CodeNameField(search, Lang.as("供应商"), "sup_code_");
            supCode.setNameField("supName");
            supCode.setReadonly(true);
            new StringField(search, Lang.as("单据日期"), "tb_date_").setReadonly(true);
            new StringField(search, Lang.as("数量"), "num_", 3).setReadonly(true);
            new StringField(search, Lang.as("理货费用"), "amount_", 3).setReadonly(true);
            new StringField(search, Lang.as("备注"), "remark_").setReadonly(true);
            search.setRecord(ds.head());

            page.addScriptFile("js/modifyDocument-7.js");
            page.addScriptCode((html) -> {
                html.println("trPosition();");
            });

            UIForm acform = new UIForm(page.getDocument().getContent());
            // 创建入库申请单栏位
            DataGrid grid = new DataGrid(acform);
            grid.setDataSet(ds);
            grid.setId("grid");
            // A large page size keeps all lines on one page.
            grid.getPages().setPageSize(10000);
            AbstractField it = new StringField(grid, Lang.as("序"), "it_", 2).setReadonly(true);
            it.setShortName("");
            DescSpecField col2 = new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
            col2.createText((record, html) -> {
                String spec = Utils.isEmpty(record.getString("spec_")) ? "" : new StringBuffer("-").append(record.getString("spec_")).toString();
                html.print(record.getString("desc_") + spec);
            });
            DoubleField col3 = new DoubleField(grid, Lang.as("数量"), "num_", 3);
            StringField col4 = new StringField(grid, Lang.as("单位"), "unit_", 3);
            AbstractField col5 = new DoubleField(grid, Lang.as("理货价"), "price_", 3);
            DoubleField col6 = new DoubleField(grid, Lang.as("理货费用"), "amount_", 3);

            // 创建打印的部件
            UISheetUrl section = new UISheetUrl(toolbar);
            section.setCaption(Lang.as("打印报表"));
            UrlRecord url = section.addUrl();
            url.setName(Lang.as("入库申请单"));
            url.setSite("TFrmTranAA.sendIWPrint");
            url.putParam("service", csmEntity.get().getCsm_corp_no_());

            // The export key comes from the local download call, not from the remote search.
            url.putParam("key", sign.getExportKey());
            url.putParam("tbNo", ds.head().getString("tb_no_"));
            url.putParam("status", ds.head().getString("status_"));
            url.putParam("type", "TranIW");
            url.putParam("class", "TExportTranIW");
            url.putParam("printClassName", "TRptTranIW");
            url.setTarget("_blank");

            // 兼容手机版
            if (getClient().isPhone()) {
                grid.addLine().addItem(it, col2);
                grid.addLine().addItem(col3, col4).setTable(true);
                grid.addLine().addItem(col5, col6).setTable(true);
            }
        }
        return page;
    }

    // 保存打印参数后跳转到打印页面
    public IPage sendIWPrint() {
        // Print settings are handed over through the FrmSendPrint buffer that the redirect target
        // reads.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmSendPrint")) {
            String status = getRequest().getParameter("status");
            String tbNo = getRequest().getParameter("tbNo");
            // Where the print page returns to afterwards.
            String url = String.format("FrmTranIW.modify?tbNo=%s", tbNo);
            buff.setValue("command", "printFile");
            buff.setValue("tbNo", tbNo);
            buff.setValue("printClassName", this.getRequest().getParameter("printClassName"));
            buff.setValue("tb", TBType.IW.name());
            buff.setValue("tableName", "inbound_apply_h");
            buff.setValue("lastUrl", url);
            buff.setValue("service", this.getRequest().getParameter("service"));

            ObjectMapper mapper = new ObjectMapper();
            ObjectNode params = mapper.createObjectNode();
            params.put("service", getRequest().getParameter("service"));
            params.put("exportKey", getRequest().getParameter("key"));
            // The key is the print class name and the value the type, as "TRptTranIW" with
            // "TranIW" from searchIW.
            params.put(getRequest().getParameter("printClassName"), this.getRequest().getParameter("type"));
            params.put("tbno", tbNo);
            params.put("status", status);
            params.put("className", getRequest().getParameter("class"));

            buff.setValue("params", params.toString());
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Creates a pick list from the current form. Every outcome is left as "msg" in the modify
     * page's buffer before redirecting back there.
     */
    public IPage createBA() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            //获取单号和部门
            String tbNo = buff.getString("tbNo");
            String RDCode = this.getRequest().getParameter("RDCode");
            String deptCode = this.getRequest().getParameter("deptCode");
            //判断单号和部门
            if (Utils.isEmpty(tbNo)) {
                buff.setValue("msg", Lang.as("缓存出错，找不到委外入库单单号！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            // Only the department is required; RDCode may be empty.
            if (Utils.isEmpty(deptCode)) {
                buff.setValue("msg", Lang.as("选择的领料部门不能为空！"));
                return new RedirectPage(this, "TFrmTranAA.modify");
            }
            ServiceSign sign = ManufactureServices.TAppTranAA.createBA.callLocal(this,
                    DataRow.of("TBNo_", tbNo, "RDCode_", RDCode, "DeptCode_", deptCode));
            if (sign.isFail()) {
                buff.setValue("msg", sign.dataOut().message());
            } else {
                String BANo = sign.dataOut().getString("TBNo_");
                StringBuilder msg = new StringBuilder(Lang.as("领料单生成成功，单号为："));
                // The message links to the new pick list and opens it in a new window.
                msg.append(String.format("<a href=\"TFrmTranBA.modify?tbNo=%s\" target=\"_blank\">%s</a> ",
                        BANo, BANo));
                buff.setValue("msg", msg.toString());
            }
            return new RedirectPage(this, "TFrmTranAA.modify");
        }
    }

    /**
     * Copies purchase receipt lines into the current outsourced inbound form. Every outcome is
     * written straight to the response as JSON with a "msg" key; on success it also carries "num"
     * and "menu".
     */
    public void copyRNToAA() throws IOException {
        Map<String, Object> map = new HashMap<>();
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify");
             TranAARecord obj = new TranAARecord(this)) {
            String tbNo = buff.getString("tbNo");
            DataSet dsAB = obj.open(tbNo);
            DataRow headAB = dsAB.head();
            String currency = headAB.getString("Currency_");

            final String[] products = this.getRequest().getParameterValues("products");
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            if (products == null) {
                map.put("msg", Lang.as("提交的数据为空！"));
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // 开始导入每张采购暂收单
            StringBuilder msg = new StringBuilder();
            // The head carries this form's number, with one row per submitted receipt line for the
            // follow-up service call.
            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            for (String item : products) {
                // Each products entry must be "receiptNo,item"; an entry without a comma throws
                // here.
                String tbNoRN = item.split(",")[0];
                String tbNoRN_it = item.split(",")[1];
                dataIn.append();
                dataIn.setValue("tb_no_", tbNoRN);
                dataIn.setValue("it_", tbNoRN_it);
                ServiceSign signIn = StockServices.SvrTranRN.searchRNToAB.callLocal(this,
                        DataRow.of("tb_no_", tbNoRN, "it_", tbNoRN_it));
                if (signIn.isFail()) {
                    map.put("msg", signIn.message());
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                DataSet dataSource = signIn.dataOut();
                String partCode = dataSource.getString("PartCode_");
                String tbDANo = dataSource.getString("TBNo_");
                String tbDANo_it = dataSource.getString("It_");

                // An empty result means the receipt line was not found, and the whole copy stops.
                if (dataSource.eof()) {
                    map.put("msg", String.format(Lang.as("采购暂收单%s-%s不存在，复制失败！"), tbNoRN, tbNoRN_it));
                    getResponse().getWriter().print(JsonTool.toJson(map));
                    return;
                }

                // This array and dataKeysAB are matched by position, so the order must stay
                // aligned. TBNo_/It_ become PurNo_/PurIt_, and NotFNum is copied into Num_.
                final String[] dataKeys = {
                        "TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "NotFNum",
                        "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"
                };
                final String[] dataKeysAB = {
                        "PurNo_", "PurIt_", "PartCode_", "Desc_", "Spec_", "Unit_", "Rate1_", "Unit1_",
                        "GoodUP_", "Discount_", "OriUP_", "UPControl_", "SpareNum_", "Num_",
                        "CWCode_", "Remark_", "BoxOriUP_", "OriAmount_"
                };
                // A line with the same part, source number and item is overwritten rather than
                // duplicated. Otherwise a new line is appended.
                if (!dsAB.locate("PartCode_;PurNo_;PurIt_", partCode, tbDANo, tbDANo_it))
                    dsAB.append();

                // The currency check applies only when the FrmCurrencyRate menu is ordered.
                // Mismatches are collected so that every offending line is reported together.
                if (isOrderMenu && !currency.equals(dataSource.getString("Currency_"))) {
                    msg.append(String.format(Lang.as("采购暂收单 %s 序 %s 对应币别与当前委外入库单币别不一致，不允许导入！"), tbNoRN, tbNoRN_it)).append("<br/>");
                } else {
                    dsAB.copyRecord(dataSource.current(), dataKeys, dataKeysAB);
                    // Lines are renumbered by position, so It_ follows the record number in dsAB.
                    dsAB.setValue("It_", dsAB.recNo());
                    dsAB.setValue("TBNo_", tbNo);
                    // Any spare quantity marks the line as free, and a free line has its amounts
                    // forced to zero.
                    dsAB.setValue("IsFree_", dsAB.getDouble("SpareNum_") > 0);
                    // Num1_ is the quantity in Unit1_, Num_ divided by Rate1_: Num_ 120 with
                    // Rate1_ 12 gives 10. A Rate1_ of 0 keeps Num_ as is, so the division never
                    // yields Infinity or NaN.
                    dsAB.setValue("Num1_", dsAB.getDouble("Rate1_") != 0 ? dsAB.getDouble("Num_") / dsAB.getDouble("Rate1_") : dsAB.getDouble("Num_"));

                    if (dsAB.getBoolean("IsFree_")) {
                        dsAB.setValue("OriAmount_", 0);
                        dsAB.setValue("BoxOriAmount_", 0);
                    } else if (multiQuote) {
                        // BoxOriAmount_ is BoxOriUP_ times Num1_: 2.5 times 10 gives 25. It is
                        // rounded by the currency only when the rate menu is ordered.
                        if (isOrderMenu)
                            dsAB.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_")));
                        else
                            dsAB.setValue("BoxOriAmount_", dsAB.getDouble("BoxOriUP_") * dsAB.getDouble("Num1_"));
                    }
                    dsAB.setValue("Final_", false);
                }
            }

            // Any currency mismatch aborts before saving, even though matching lines were already
            // copied into dsAB in memory.
            if (!"".equals(msg.toString())) {
                map.put("msg", msg.toString());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }
            if (!obj.modify()) {
                map.put("msg", obj.getMessage());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // This runs only after the receipt rows are saved, and it gets every submitted line
            // from dataIn. If it fails, the message is returned but the saved rows stay.
            ServiceSign signIn = StockServices.SvrTranRN.appendProdayDetail.callLocal(this, dataIn);
            if (signIn.isFail()) {
                map.put("msg", signIn.message());
                getResponse().getWriter().print(JsonTool.toJson(map));
                return;
            }

            // Records the line count of this form for the shopping bar.
            Application.getBean(this, ShoppingImpl.class).write(TBType.AA, tbNo, dsAB.size());
            map.put("msg", Lang.as("添加成功！"));
            map.put("num", dsAB.size());
            map.put("menu", Application.getBean(IMenuBar.class).buildMenusBar(this));
            getResponse().getWriter().print(JsonTool.toJson(map));
        }
    }

    // 默认方法
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Plugin hook for adding search fields and grid columns to the detail view.
     */
    public interface Plugin_TFrmTranAA_prodayDetail extends Plugin {
        void prodayDetail_attachSearch(IForm form, UIFormSearch search);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int index);
    }

    /**
     * Plugin hook for adding columns to the receipt selection grid.
     */
    public interface Plugin_TFrmTranAA_selectRN extends Plugin {
        Collection<? extends AbstractField> selectRN(DataGrid grid);
    }
}
