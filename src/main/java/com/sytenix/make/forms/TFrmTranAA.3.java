package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FieldDefs;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.page.ResultMessage;
import com.sytenix.stock.forms.lotNo.LotNo_AB;

import java.io.IOException;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.UserPriceControlEnum;
import site.diteng.common.admin.other.ReportOptions;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.TbUtils;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableMultiUnitQuotePrice;
import site.diteng.common.admin.services.options.corp.EnablePackageNumInput;
import site.diteng.common.admin.services.options.corp.EnableTranDetailCW;
import site.diteng.common.cash.entity.CurrencyHeadEntity;
import site.diteng.common.cash.other.CurrencyRate;
import site.diteng.common.menus.utils.CusMenus;
import site.diteng.common.my.forms.ui.BuildModifyRecord;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.mvc.PageHelp;
import site.diteng.common.my.forms.ui.page.JspPageDialog;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.ord.utils.TradeTools;
import site.diteng.common.pdm.other.PartNotFindException;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.common.sign.StockServices;

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {
    @Autowired
    public CurrencyRate currencyRate;

    public Object saveData() throws IOException {
        ResultMessage rm = new ResultMessage();
        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = dataSet.head().getString("TBNo_");
            if ("".equals(tbNo)) {
                rm.setMessage(Lang.as("单号不能为空"));
                getResponse().getWriter().print(rm);
                return null;
            }
            LocalService svr1 = new LocalService(this, ManufactureServices.TAppTranAA.download.id());
            svr1.dataIn().head().setValue("TBNo_", tbNo);
            if (!svr1.exec()) {
                rm.setMessage(svr1.message());
                getResponse().getWriter().print(rm);
                return null;
            }

            DataSet dataOut = svr1.dataOut();
            boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
            String currency = dataOut.head().getString("Currency_");

            // dataSet的头档赋值给dataOut
            dataOut.head().copyValues(dataSet.head());

            boolean cwctrl = EnableTranDetailCW.isOn(this);

            boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);

            int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AA);

            FieldDefs defs = new FieldDefs();
            String[] fields = new String[]{
                    "It_", "Num_", "Num1_", "QCRetNum_", "Quality_",
                    "Discount_", "OriUP_", "OriAmount_", "Remark_",
                    "IsFree_", "BoxOriUP_", "ProductionDate_", "RDCode_",
                    "DefaultCW_","InvalidNum_"
            };
            for (String code : Arrays.asList(fields)) {
                defs.add(code);
            }

            dataSet.first();
            while (dataSet.fetch()) {
                if (Utils.isNotNumeric(dataSet.getString("Num_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("Num_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (Utils.isNotNumeric(dataSet.getString("OriUP_"))) {
                    rm.setMessage(String.format(Lang.as("%s传入错误,请检查并输入数字"), dataSet.getString("OriUP_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (!dataOut.locate("It_", dataSet.getInt("It_"))) {
                    rm.setMessage(String.format(Lang.as("找不到序号为 %s 的记录"), dataSet.getInt("It_")));
                    getResponse().getWriter().print(rm);
                    return null;
                }

                if (SpringBean.get(TradeTools.class).verifyScanAB(this, dataOut.getString("PurNo_"), dataOut.getString("PurIt_"), tbNo)) {
                    rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动修改，请通过扫描方式操作！"));
                    rm.setResult(false);
                    getResponse().getWriter().print(rm);
                    return null;
                }

                dataOut.copyRecord(dataSet.current(), defs);

                // 指定仓别
                if (cwctrl) {
                    if (dataSet.fields().exists("CWCode_")) {
                        dataOut.setValue("CWCode_", dataSet.getString("CWCode_"));
                    }
                }

                dataOut.setValue("OriUP_", Utils.roundTo(dataOut.getDouble("OriUP_"), -oriUPPoint));
                dataOut.setValue("BoxOriUP_", Utils.roundTo(dataOut.getDouble("BoxOriUP_"), -oriUPPoint));
                // 是否赠品
                if (dataOut.getBoolean("IsFree_")) {
                    dataOut.setValue("SpareNum_", dataOut.getDouble("Num_"));
                    dataOut.setValue("OriAmount_", 0);
                    dataOut.setValue("BoxOriAmount_", 0);
                } else {
                    dataOut.setValue("SpareNum_", 0);
                    if (isOrderMenu) {
                        if (!"224005".equals(getCorpNo()) &&
                                !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class))
                            dataOut.setValue("OriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("OriUP_") * dataOut.getDouble("Num_")));
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", currencyRate.formatAmount(this, currency, dataOut.getDouble("BoxOriUP_") * dataOut.getDouble("Num1_")));
                        }
                    } else {
                        if (!"224005".equals(getCorpNo()) &&
                                !PluginFactory.enabled(this, CustomerList.Customer_JiangShan.class)) {
                            dataOut.setValue("OriAmount_", Utils.roundTo(dataOut.getDouble("Num_") * dataOut.getDouble("OriUP_"), -2));
                        }
                        if (multiQuote) {
                            dataOut.setValue("BoxOriAmount_", Utils.roundTo(dataOut.getDouble("Num1_") * dataOut.getDouble("BoxOriUP_"), -2));
                        }
                    }
                }
            }

            ServiceSign svr = ManufactureServices.TAppTranAA.modify.callLocal(this, dataOut);
            if (svr.isOk()) {
                rm.setResult(true);
                rm.setMessage(Lang.as("保存成功！"));
            } else {
                rm.setMessage(svr.message());
            }
            buff.setValue("cwCode", dataOut.head().getString("WHCode_"));
            return new JsonPage(this).setData(rm);
        }
    }

    public IPage deleteBody() throws IOException, ServiceExecuteException {
        JspPageDialog jspPage = new JspPageDialog(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmTranAA.modify")) {
            String tbNo = jspPage.getValue(buff, "tbNo");
            ResultMessage rm = new ResultMessage();
            ServiceSign svr1 = ManufactureServices.TAppTranAA.download
                    .callLocal(this, DataRow.of("TBNo_", tbNo));
            if (svr1.isFail()) {
                rm.setMessage(svr1.message());
                rm.setResult(false);
                getResponse().getWriter().print(rm);
                return null;
            }
            DataSet dsAB = svr1.dataOut();
            String[] its = getRequest().getParameterValues("it");
            if (its != null) {
                for (String it : its) {
                    if (dsAB.locate("It_", it)) {
                        String purNo = dsAB.getString("PurNo_");
                        String purIt = dsAB.getString("PurIt_");

                        if (SpringBean.get(TradeTools.class).verifyScanAB(this, purNo, purIt, tbNo)) {
                            rm.setMessage(Lang.as("该项是通过扫描条码添加，不允许手动删除，请通过扫描方式删除！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (Utils.isEmpty(tbNo)) {
                            rm.setMessage(Lang.as("报工单号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (dsAB.isNull("PartCode_")) {
                            rm.setMessage(Lang.as("商品编号不能为空！"));
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }

                        DataRow headIn = DataRow.of("TBNo_", tbNo, "PartCode_", dsAB.getString("PartCode_"));
                        headIn.setValue("OrdNo_", dsAB.getString("PurNo_"));
                        ServiceSign delSvr = ManufactureServices.TAppTranAA.deleteProdayDetail.callLocal(this, headIn);
                        if (delSvr.isFail()) {
                            rm.setMessage(delSvr.message());
                            rm.setResult(false);
                            getResponse().getWriter().print(rm);
                            return null;
                        }
                        if (Utils.isNotEmpty(purNo) && Utils.isNotEmpty(purIt)) {
                            ServiceSign svr = StockServices.SvrTranRN.updateBodyByABDelete
                                    .callLocal(this, DataRow.of("TBNo_", tbNo, "PurNo_", purNo, "PurIt_", purIt));
                            if (svr.isFail()) {
                                rm.setMessage(svr.message());
                                rm.setResult(false);
                                getResponse().getWriter().print(rm);
                                return null;
                            }
                        }
                        dsAB.delete();
                    }
                }
            }
            ServiceSign svr2 = ManufactureServices.TAppTranAA.modify.callLocal(this, dsAB);
            if (svr2.isFail()) {
                rm.setMessage(svr2.message());
            } else
                rm.setMessage(Lang.as("删除成功！"));
            rm.setResult(true);
            getResponse().getWriter().print(rm);
        }
        return null;
    }

    public IPage modifyBody() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("TFrmTranAA", Lang.as("委外入库单"));
        header.addLeftMenu("TFrmTranAA.modify", Lang.as("修改委外入库单"));
        header.setPageTitle(Lang.as("修改委外入库单单身"));

        UISheetHelp section = new UISheetHelp(jspPage.getToolBar());
        section.addLine(Lang.as("修改委外入库单单身信息"));

        var report = new ReportOptions(this);
        var showInUP = report.getShowInUP();
        boolean showNum1 = EnablePackageNumInput.isOn(this);
        boolean isOrderMenu = CusMenus.isOrderMenu(this, "FrmCurrencyRate");
        boolean multiQuote = EnableMultiUnitQuotePrice.isOn(this);
        int oriUPPoint = TbUtils.getTBOriUPPoint(this, TBType.AA);
        LotNo_AB bean = Application.getBean(this, LotNo_AB.class);

        BuildModifyRecord build = new BuildModifyRecord() {

            @Override
            public void initScript(UIComponent document, UIFormVertical search) {
                // 当前记录
                var ds = search.current();
                jspPage.addScriptFile("js/pur/TFrmTranAB_modifyBody-3.js");
                jspPage.addScriptCode(html -> {
                    html.println("Application.Rate1_=%s;", ds.getString("Rate1_"));
                    html.println("Application.GoodUP_=%s;", ds.getString("GoodUP_"));
                    html.println("Application.oriUPPoint=%s;", oriUPPoint);
                    html.println("page_main(%s);", ds.getString("Status_"));
                });
            }

            @Override
            public void initFields(UIFormVertical search, DataRow record) throws WorkingException {
                if (isOrderMenu) {
                    new DoubleField(search, Lang.as("原币小数位"), "Point1_").setHidden(true);
                    int point1 = EntityQuery.findOne(jspPage.getForm(), CurrencyHeadEntity.class, record.getString("Currency_"))
                            .map(CurrencyHeadEntity::getPoint_).orElse(0);
                    search.current().setValue("Point1_", point1);
                }

                new StringField(search, Lang.as("料品编号"), "PartCode_").setReadonly(true);
                new StringField(search, Lang.as("包装量"), "Rate1_").setReadonly(true);
                new DoubleField(search, Lang.as("数量"), "Num_")
                        .setAutofocus(true).setOninput("Num_oninput()")
                        .setOnclick("this.select()");
                new DoubleField(search, Lang.as("不合格数量"), "InvalidNum_");
                new DoubleField(search, Lang.as("件数"), "Num1_").setOninput("Num1_oninput()")
                        .setOnclick("this.select()").setReadonly(!showNum1);
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("标准价"), "GoodUP_").setReadonly(true);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    var discount = new DoubleField(search, Lang.as("折数"), "Discount_").setFormat("0.##")
                            .setOninput("Discount_oninput()");
                    discount.setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("单价"), "OriUP_").setOninput("OriUP_oninput()")
                            .setOnclick("this.select()").setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                }
                if (showInUP != UserPriceControlEnum.upHide) {
                    new DoubleField(search, Lang.as("金额"), "OriAmount_").setReadonly(true);
                }
                if (multiQuote) {
                    var fdUnit1 = new StringField(search, Lang.as("包装单位"), "Unit1_");
                    fdUnit1.setReadonly(true);

                    var fdBoxOriUP = new DoubleField(search, Lang.as("包装单价"), "BoxOriUP_");
                    fdBoxOriUP.setOninput("BoxOriUP_oninput()").setOnclick("this.select()")
                            .setReadonly(showInUP != UserPriceControlEnum.upReadWrite);
                    var fdBoxOriAmount = new DoubleField(search, Lang.as("包装金额"), "BoxOriAmount_");
                    fdBoxOriAmount.setReadonly(true);
                    if (showInUP == UserPriceControlEnum.upHide) {
                        fdBoxOriUP.setHidden(true);
                        fdBoxOriAmount.setHidden(true);
                    }
                }
                new StringField(search, Lang.as("仓别"), "CWCode_").setReadonly(true)
                        .setDialog(DialogConfig.showPartStockDialog());

                new StringField(search, Lang.as("备注"), "Remark_");
                new BooleanField(search, Lang.as("赠品"), "IsFree_").setOnclick("IsFree_onclick()");
                new DoubleField(search, Lang.as("赠品数量"), "SpareNum_").setReadonly(true);
                new StringField(search, Lang.as("采购单号"), "PurNo_").setReadonly(true);
                new StringField(search, Lang.as("采序"), "PurIt_").setReadonly(true);
                new StringField(search, Lang.as("供应商销售单号"), "SupBCNo_").setReadonly(true).setId("");
                new StringField(search, Lang.as("供应商销售单序"), "SupBCIt_").setReadonly(true).setId("");
                //生产日期
                try {
                    if (bean.isUseLotNo(jspPage.getForm(), record.getString("PartCode_"))) {
                        new StringField(search, Lang.as("生产日期"), "ProductionDate_");
                    }
                } catch (PartNotFindException e) {
                    throw new WorkingException(e.getMessage());
                }
            }

            @Override
            public void beforePost(DataSet dataIn) {
                double TOriAmount = 0;
                for (dataIn.first(); dataIn.fetch(); ) {
                    TOriAmount = TOriAmount + dataIn.getDouble("OriAmount_");
                }
                dataIn.head().setValue("Amount_", TOriAmount);
            }

            @Override
            public void initRight(UIToolbar toolbar) {
                PageHelp.get(toolbar, "TFrmTranAA.modifyBody");
            }
        };

        return build.build(jspPage, this,
                "TFrmTranAA", "TAppTranAA.download", "TAppTranAA.modify");
    }
}
