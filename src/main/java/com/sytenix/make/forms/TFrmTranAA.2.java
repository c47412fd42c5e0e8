package com.sytenix.make.forms;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.CustomField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.vcl.UIForm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableLotNoCanModify;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBLinkField;
import site.diteng.common.my.forms.ui.UICustomPage;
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

@Webform(module = "TOut", name = "委外入库单", group = MenuGroupEnum.日常操作)
@Permission("purchase.stock.in")
@Component
@Scope("prototype")
public class TFrmTranAA extends CustomForm implements ShoppingForm {

    /**
     * Lets plugins extend the box-detail page. The search hook adds fields to the query form. Each
     * field array returned by the grid hook becomes one line of the phone layout.
     */
    public interface Plugin_TFrmTranAA_prodayDetail extends Plugin {

        void prodayDetail_attachSearch(IForm frm, UIFormSearch search);

        List<AbstractField[]> prodayDetail_attachGrid(DataGrid grid, int status);
    }

    /**
     * Opens the column-customization page for the box-detail grid. The owner page key must stay
     * equal to the key prodayDetail passes to loadFromMongo, or saved layouts will not be picked
     * up there.
     */
    public IPage setExecuteProdayDetail() {
        CustomGridPage page = new CustomGridPage(this);
        page.addMenuPath("TFrmTranAA.prodayDetail", Lang.as("分箱数据维护"));
        page.setOwnerPage("TFrmTranAA.prodayDetail");
        page.setAction("TFrmTranAA.setExecuteProdayDetail");
        page.call();
        return page;
    }

    public IPage prodayDetail() {
        UICustomPage page = new UICustomPage(this);
        UIToolbar toolbar = page.getToolBar(this);
        {// 帮助信息
            UISheetHelp section = new UISheetHelp(toolbar);
            section.addLine(Lang.as("维护批号产品分箱数据信息"));
        }

        // Reads the buffer owned by the modify page, so tbNo and status only exist after the order
        // has been opened there. Messages for the next render are also parked here under "msg".
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "TFrmTranAA.modify")) {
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
            // A non-numeric cached status throws NumberFormatException here. 0 is the draft state,
            // the only one that gets save, confirm, scan, editable columns and copy/delete.
            int status = Integer.parseInt(value);

            {// 底部功能
                UIFooter footer = page.getFooter();
                if (status == 0) {
                    // Must match the checkbox name rendered in the select column, so check-all
                    // toggles those boxes.
                    footer.setCheckAllTargetId("checkBoxName");
                    footer.addButton(Lang.as("保存"), "javascript:updateData('TFrmTranAA.saveProdayDetail')");
                    footer.addButton(Lang.as("生效"), "TFrmTranAA.prodayDetail?submit1=true");

                    BarcodeScan bs = new BarcodeScan();
                    bs.setOwner(footer);
                    page.addScriptCode(html -> {
                        html.print("$('#%s').select();", bs.getId());
                        html.print("$('#%s').click(function(){$(this).select();});", bs.getId());
                        html.println("initAutoSave('TFrmTranAA.saveProdayDetail');");
                    });
                }
            }

            UIHeader header = page.getHeader();
            header.addLeftMenu("TFrmTranAA.modify?tbNo=" + tbNo, Lang.as("修改委外入库单"));
            final var title = page.getValue(buff,"title");
            header.setPageTitle(Utils.isEmpty(title) ? Lang.as("分箱数据维护") : title);

            {// 打印标签 + 送检
                UISheetUrl section = new UISheetUrl(toolbar);
                UrlRecord url1 = section.addUrl();
                url1.setName(Lang.as("打印标签"));
                url1.setSite("javascript:" + "submitForm('form2')");
                section.addUrl().setSite("TFrmTranAA.submission").setName(Lang.as("送检")).putParam("tbNo", tbNo);
            }

            page.addScriptFile("js/base/product/FrmPartDayTarget.js");
            page.addScriptCode(html -> html.print("trCheck();"));

            List<Plugin_TFrmTranAA_prodayDetail> plugins = PluginFactory.getPlugins(this,
                    Plugin_TFrmTranAA_prodayDetail.class);

            UIFormHorizontal search = page.createSearch(buff);
            {// 顶部查询
                StringField fdTBNo = new StringField(search, Lang.as("委外入库单号"), "TBNo_");
                fdTBNo.setReadonly(true);
                // The order number is set on the search row before plugins attach, and that row is
                // then sent as the query input.
                search.current().setValue("TBNo_", tbNo);
                plugins.forEach(item -> item.prodayDetail_attachSearch(this, search));
            }

            // The confirm request is handled before the search query runs, so it never renders the
            // grid. Success or failure is reported through the buffer "msg" after the redirect.
            String submit = this.getRequest().getParameter("submit1");
            if (submit != null && "true".equals(submit)) {
                // 单据生效操作，status_ = 1
                {
                    DataRow headIn = new DataRow();
                    headIn.setValue("TBNo_", tbNo).setValue("Status_", 1);
                    ServiceSign svr = ManufactureServices.TAppTranAA.update_status.callLocal(this, headIn);
                    if (svr.isFail()) {
                        buff.setValue("msg", (svr.dataOut().message()));
                        // Failure stays on this page so the service message shows on the next
                        // load.
                        return new RedirectPage(this, "TFrmTranAA.prodayDetail");
                    }
                    buff.setValue("msg", Lang.as("单据生效成功！"));
                    return new RedirectPage(this, "TFrmTranAA.modify").put("tbNo", tbNo);
                }
            }

            // 查询
            DataRow headIn = search.current();
            ServiceSign svr = ManufactureServices.TAppTranAA.searchProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                page.setMessage((svr.dataOut().message()));
                return page;
            }
            DataSet dataOut = svr.dataOut();

            // "Print labels" submits this form, so the checked row UIDs are posted to sendPrint
            // together with these hidden fields.
            UIForm form2 = new UIForm(page.getContent());
            form2.setId("form2");
            form2.addHidden("tbNo", tbNo);
            form2.setAction("TFrmTranAA.sendPrint");
            form2.addHidden("status", "0");
            form2.addHidden("class", "TExportTranOP");
            form2.addHidden("printClassName", "TRptTranOPDetail");
            DataGrid grid = page.createGrid(form2, dataOut);
            {// 表格栏位
                // 选择
                AbstractField select = new CustomField(grid, Lang.as("选择"), 2).setAlign("center").setShortName("");
                select.createText((record, html) -> {
                    html.print("<input type=\"checkbox\" name=\"checkBoxName\" value=\"%s\"/>", record.getString("UID_"));
                });
                // 产品编码
                new StringField(grid, Lang.as("商品编号"), "PartCode_", 0);
                new StringField(grid, "UID_", "UID_", 0);
                // 序
                ItField it = new ItField(grid);
                // 品名规格
                DescSpecField col1 = new DescSpecField(grid, Lang.as("品名规格"), "PartCode_");
                col1.setShortName("").setWidth(10);
                // 说明
                StringField col2 = new StringField(grid, Lang.as("描述"), "EnDesc_", 8);
                col2.setReadonly(status != 0);
                // 批号
                StringField col3 = new StringField(grid, Lang.as("批号"), "LotNo_", 5);
                col3.setReadonly(!EnableLotNoCanModify.isOn(this));
                // 数量
                DoubleField col4 = new DoubleField(grid, Lang.as("数量"), "Num_", 3);
                col4.setReadonly(status != 0);
                // 采购单号
                TBLinkField col5 = new TBLinkField(grid, Lang.as("采购单号"), "OrdNo_", "OrdIt_");

                List<AbstractField[]> colList = new ArrayList<>();
                // Plugin columns are created after the purchase-order column and before the
                // remark, which fixes their default position.
                plugins.forEach(item -> colList.addAll(item.prodayDetail_attachGrid(grid, status)));

                // 备注
                StringField col11 = new StringField(grid, Lang.as("备注"), "Remark_", 9);
                col11.setReadonly(status != 0);

                // 操作栏，仅草稿状态可用
                OperaField opera1 = null;
                OperaField opera2 = null;
                if (status == 0) {
                    // 复制
                    opera1 = new OperaField(grid);
                    opera1.setValue(Lang.as("复制")).setShortName("");
                    opera1.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.copyDetailItem");
                        url.putParam("uid", record.getString("UID_"));
                    });

                    // 删除
                    opera2 = new OperaField(grid);
                    opera2.setField("fdDelete").setValue(Lang.as("删除")).setShortName("");
                    opera2.createUrl((record, url) -> {
                        url.setSite("TFrmTranAA.deleteDetailItem");
                        url.putParam("uid", record.getString("UID_"));
                    });
                }

                // Phones get a fixed line layout. Other clients use the layout saved under this
                // page's key.
                if (getClient().isPhone()) {
                    grid.addLine().addItem(select, it, col1, opera1, opera2);
                    grid.addLine().addItem(col2, col3).setTable(true);
                    grid.addLine().addItem(col4, col5).setTable(true);
                    colList.forEach(item -> grid.addLine().addItem(item));
                    grid.addLine().addItem(col11).setTable(true);
                } else {
                    GridColumnsManager gcm = new GridColumnsManager(this, grid);
                    gcm.loadFromMongo("TFrmTranAA.prodayDetail", null, true);
                }
            }

            {// 表格自定义
                UISheetUrl section = new UISheetUrl(toolbar);
                section.addUrl().setName(Lang.as("表格自定义")).setSite("TFrmTranAA.setExecuteProdayDetail");
            }

            // 提示信息
            String msg = page.getValue(buff, "msg");
            // The message is cleared after it is shown, so it appears only once.
            if (!Utils.isEmpty(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * AJAX endpoint for manual save and auto-save. The ResultMessage is written as the response
     * body instead of returning a page.
     */
    public void saveProdayDetail() throws IOException {
        ResultMessage result = new ResultMessage();
        String val = this.getRequest().getParameter("data");

        DataSet dataSet = new DataSet();
        dataSet.setJson(val);
        // An empty or absent payload is rejected before the buffer is opened, and no service call
        // is made.
        if (dataSet.eof()) {
            result.setMessage(Lang.as("未做任何改动，拒绝处理"));
            this.getResponse().getWriter().print(result);
            return;
        }

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            // The order number comes from the buffer, not the request, so saving only works while
            // the modify page's buffer still holds it.
            String tbNo = buff.getString("tbNo");

            DataSet dataIn = new DataSet();
            dataIn.head().setValue("TBNo_", tbNo);
            dataSet.first();
            while (dataSet.fetch()) {
                dataIn.append();
                dataIn.copyRecord(dataSet.current());
            }

            ServiceSign svr = ManufactureServices.TAppODToTB.saveProdayDetail.callLocal(this, dataIn);
            if (svr.isOk()) {
                result.setResult(true);
                result.setMessage(Lang.as("保存成功"));
            } else {
                result.setMessage(svr.dataOut().message());
            }
        }
        this.getResponse().getWriter().print(result);
    }

    // 复制
    public IPage copyDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.copyProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("复制成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.prodayDetail");
        }
    }

    // 删除
    public IPage deleteDetailItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "TFrmTranAA.modify")) {
            String uid = getRequest().getParameter("uid");
            DataRow headIn = new DataRow();
            headIn.setValue("UID_", uid);
            ServiceSign svr = ManufactureServices.TAppODToTB.deleteProdayDetail.callLocal(this, headIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
            } else {
                buff.setValue("msg", Lang.as("删除成功！"));
            }
            return new RedirectPage(this, "TFrmTranAA.prodayDetail");
        }
    }
}
