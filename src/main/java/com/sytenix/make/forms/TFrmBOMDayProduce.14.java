package com.sytenix.make.forms;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.IHandle;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.Application;
import cn.cerc.mis.core.DataValidateException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.plugins.Plugin;
import cn.cerc.mis.plugins.PluginFactory;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UILabel;
import cn.cerc.ui.vcl.UIUrl;
import java.util.List;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.config.CustomerList;
import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.other.exception.WorkingException;
import site.diteng.common.admin.other.mall.ShoppingImpl;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.DefaultCWCode;
import site.diteng.common.admin.services.options.user.BAOPDefaultProcCode;
import site.diteng.common.admin.services.options.user.OPDefaultTakeDept;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.IFilesUpload;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.ord.other.ShoppingForm;
import site.diteng.common.pdm.entity.BomProcessEntity;
import site.diteng.common.sign.ManufactureServices;

@Webform(module = "TMake", name = "生产报工单", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Component
@Scope("prototype")
public class TFrmBOMDayProduce extends CustomForm implements ShoppingForm, IFilesUpload {

    /**
     * Extension point for the QR scan flow. Both defaults leave the input unchanged, so a plugin
     * overrides only the hook it needs.
     */
    public interface Plugin_TFrmBOMDayProduce_scanQrcode extends Plugin {
        /**
         * Plugins are chained: each one receives the work order number returned by the previous
         * one. An exception thrown here makes the scan show its message on the modify page.
         */
        default String scanQrcode_checkWPNo(IHandle handle, String wpNo) throws DataException {
            return wpNo;
        }

        /**
         * Called after all computed fields are set and before saving, so a plugin can overwrite
         * any value on the current line.
         */
        default void scanQrcode_attachField(IHandle handle, DataSet dsOP) {
        }
    }

    /**
     * Scans a work order QR code into a report sheet, creating the sheet first when no tbNo is
     * given. Messages go to buff when redirecting to the list page and to buffM when redirecting
     * to the modify page. The try block closes both buffers and the record on every return.
     */
    public IPage scanQrcode() {
        try (MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");
             MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             BOMDayProduceRecord obj = new BOMDayProduceRecord(this);) {
            String tbNo = this.getRequest().getParameter("tbNo");
            String wpNo = this.getRequest().getParameter("wpNo");
            String deptCode = this.getRequest().getParameter("deptCode");
            String takeDept = this.getRequest().getParameter("takeDept");
            String procCode = this.getRequest().getParameter("procCode");
            String barcode = this.getRequest().getParameter("barcode");
            String onlyWpNo = this.getRequest().getParameter("onlyWpNo");

            if (!Utils.isEmpty(barcode)) {
                String[] split = barcode.split("_");
                // A barcode of "WP001_D01" gives wpNo "WP001" and department "D01". When onlyWpNo
                // is set, a barcode with no "_" is taken whole as the work order number.
                if (split.length > 1 || !Utils.isEmpty(onlyWpNo)) {
                    wpNo = split[0];
                    //如果是MK或OD单号，跳转到导入派工单界面
                    if (wpNo.startsWith(TBType.MK.name()) || wpNo.startsWith(TBType.OD.name())) {
                        FastDate endDate = new FastDate();
                        Datetime startDate = endDate.inc(Datetime.DateType.Month, -6);
                        procCode = BAOPDefaultProcCode.value(this);
                        UIUrl url = new UIUrl().setSite("TFrmBOMDayProduce.importWP")
                                .putParam("TBDate_From", startDate.toString()).putParam("TBDate_To", endDate.toString())
                                .putParam("TBNo_", wpNo).putParam("redirectPage", "TFrmBOMDayProduce.modify");
                        // The default process is passed only when it exists as a BOM process,
                        // which keeps an unknown code off the import page.
                        Optional<BomProcessEntity> optional = EntityQuery.findOne(this, BomProcessEntity.class, procCode);
                        if (optional.isPresent()) {
                            url.putParam("ProcCode_", procCode).putParam("ProcName_", optional.get().getName_());
                        }
                        return new RedirectPage(this, url.getHref());
                    }
                    if (Utils.isEmpty(wpNo)) {
                        buff.setValue("msg", Lang.as("派工单号为空，请核查！"));
                        return new RedirectPage(this, "TFrmBOMDayProduce");
                    }

                    //派工单二维码：制程取默认值，部门取自二维码或默认接收部门
                    takeDept = OPDefaultTakeDept.value(this);
                    procCode = BAOPDefaultProcCode.value(this);
                    if (!Utils.isEmpty(onlyWpNo)) {
                        deptCode = takeDept;
                    } else {
                        // The department from the barcode must exist before a new sheet is created
                        // with it.
                        deptCode = split[1];
                        EntityOne<DeptEntity> open = EntityOne.open(this, DeptEntity.class, deptCode);
                        if (open.isEmpty()) {
                            buff.setValue("msg", Lang.as("报工部门不存在，请核查！"));
                            return new RedirectPage(this, "TFrmBOMDayProduce");
                        }
                    }
                }
            }

            // 如果没有报工单号，则依据部门代码自动生成单据
            if (Utils.isEmpty(tbNo)) {
                // A new sheet needs a department. Once a sheet exists, deptCode is read back from
                // its header further down.
                if (Utils.isEmpty(deptCode)) {
                    buff.setValue("msg", Lang.as("报工部门不允许为空！"));
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                DataRow headIn = obj.dataSet.head();
                headIn.setValue("TB_", TBType.OP.name());
                headIn.setValue("CorpNo_", getCorpNo());
                headIn.setValue("TBDate_", new FastDate());
                headIn.setValue("Status_", 0);
                headIn.setValue("Final_", false);
                headIn.setValue("PlanNum_", 0);
                headIn.setValue("WorkNum_", 0);
                headIn.setValue("PrintTimes_", 0);
                headIn.setValue("WorkTime_", 0);
                headIn.setValue("TAmount_", 0);
                headIn.setValue("WHCode_", DefaultCWCode.getString(this));
                headIn.setValue("DeptCode_", deptCode);
                // WorkType_ is 2 by default and becomes 1 only when a take department is known.
                headIn.setValue("WorkType_", 2);
                if (!Utils.isEmpty(takeDept)) {
                    headIn.setValue("TakeDept_", takeDept);
                    headIn.setValue("WorkType_", 1);
                }
                //自动生成单据
                if (!obj.append()) {
                    buff.setValue("msg", obj.getMessage());
                    return new RedirectPage(this, "TFrmBOMDayProduce");
                }
                // The number assigned by append() is used for every later step and redirect.
                tbNo = obj.dataSet.head().getString("TBNo_");
            }

            // 获取计划信息
            List<Plugin_TFrmBOMDayProduce_scanQrcode> pluginsList = PluginFactory.getPlugins(this, Plugin_TFrmBOMDayProduce_scanQrcode.class);
            DataSet dataWP;
            try {
                for (Plugin_TFrmBOMDayProduce_scanQrcode item : pluginsList)
                    wpNo = item.scanQrcode_checkWPNo(this, wpNo);
                // Any failure here, from a plugin or from the download, returns to the modify page
                // with the error instead of propagating.
                dataWP = ManufactureServices.TAppMakePlan.download
                        .callLocal(this, DataRow.of("TBNo_", wpNo))
                        .elseThrow();
            } catch (Exception e) {
                buffM.setValue("msg", e.getMessage());
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            if (dataWP.eof()) {
                buffM.setValue("msg", String.format(Lang.as("没有找到派工单 %s 对应的记录，请检查此派工单是否已被删除"), wpNo));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }
            DataSet dsOP = obj.open(tbNo);

            // The header's department wins over the request or barcode value, so an existing sheet
            // keeps its own department.
            deptCode = dsOP.head().getString("DeptCode_");
            String ordNo = dataWP.getString("OrdNo_");
            int ordIt = dataWP.getInt("OrdIt_");
            DataRow record1 = new DataRow();
            record1.setValue("TBNo_", ordNo);
            record1.setValue("It_", ordIt);
            record1.setValue("ProcCode_", procCode);
            record1.setValue("DeptCode_", deptCode);
            record1.setValue("SearchWK", true);
            DataSet data = ManufactureServices.TAppODToTB.SearchODToOP.callLocal(this, record1).elseThrow();
            if (data.eof()) {
                buffM.setValue("msg", Lang.as("派工单BOM制程清单中不存在当前制程"));
                return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
            }

            final String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            final String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};

            // One line is kept per order, order item, process and work order number. A repeat scan
            // is rejected unless OEM_214021 is enabled; in that case it adds 1 to Num_.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_;WPNo_", ordNo, ordIt, procCode, wpNo)) {
                if (!PluginFactory.enabled(this, CustomerList.OEM_214021.class)) {
                    buffM.setValue("msg", String.format(Lang.as("%s 单序 %s 制程 %s 派工单号 %s 已经存在，请扫描其它二维码！"), ordNo, ordIt, procCode, wpNo));
                    return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
                }
                dsOP.setValue("Num_", dsOP.getDouble("Num_") + 1);
            } else {
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", tbNo);
                dsOP.setValue("TB_", TBType.OP.name());
                // It_ is the new line's 1-based position in the dataset.
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                // A line created by this path starts at 0. scanWKNo starts it at 1.
                dsOP.setValue("Num_", 0);
                dsOP.setValue("SrcapNum_", 0);
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);
                dsOP.setValue("WPNo_", wpNo);
                dsOP.setValue("Remark_", wpNo);
                dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                dsOP.setValue("Technician_", data.getString("Technician_"));
            }

            // OutNum_ normally mirrors Num_. For the two listed account sets it is replaced by the
            // dispatched quantity, and the header is flagged with CheckToBA.
            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            if ("204017".equals(this.getCorpNo()) || "204020".equals(this.getCorpNo())) {// 指定帐套以派工数量作为产出数量
                dsOP.setValue("OutNum_", data.getDouble("WKNum_"));
                dsOP.head().setValue("CheckToBA", true);
            }

            // Amount_ is computed after OutNum_ is final: OriUP_ 2.5 × OutNum_ 4 = 10.
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            // A zero rate is replaced with 1 so the division below cannot divide by zero. Num_ 12
            // with Rate1_ 4 gives Num1_ 3.
            if (dsOP.getDouble("Rate1_") == 0)
                dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));

            dsOP.setValue("Num2_", data.getDouble("Num2_"));

            // 处理插件字段数据
            pluginsList.forEach(plugin -> plugin.scanQrcode_attachField(this, dsOP));

            // 保存数据
            if (!obj.modify()) {
                buffM.setValue("msg", obj.getMessage());
            } else {
                buffM.setValue("msg", Lang.as("扫描添加完成！"));
            }
            return new RedirectPage(this, "TFrmBOMDayProduce.modify").put("tbNo", tbNo);
        }
    }

    /* 扫描派工单二维码添加到报工单 */
    public IPage scanWKNo() {
        // The page is built first so the same form is shown again after each scan, together with
        // any message.
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TWebScanBarcode.css");
        jspPage.addScriptFile("js/make/op/TFrmBOMDayProduce-4.js");
        jspPage.addScriptCode(html -> html.println("asyncSacn('content #form1');"));
        UIToolbar toolBar = jspPage.getToolBar();
        UISheetHelp help = new UISheetHelp(toolBar);
        help.addLine(Lang.as("扫描派工二维码添加产品"));

        String tbNo = this.getRequest().getParameter("tbNo");
        String procCode = this.getRequest().getParameter("procCode");

        UIDiv scanBox = new UIDiv(jspPage.getContent());
        scanBox.setCssClass("scanBox");
        UIForm form = new UIForm(scanBox);
        form.setId("form1");
        form.setAction("TFrmBOMDayProduce.scanWKNo");
        form.addHidden("tbNo", tbNo);
        form.addHidden("procCode", procCode);

        UIDiv barcodeDiv = new UIDiv(form);
        new UILabel(barcodeDiv).setFor("wpNo").setText(Lang.as("派工单："));
        UIInput barcodeInput = new UIInput(barcodeDiv);
        barcodeInput.setInputType("search");
        barcodeInput.setName("barcode");
        barcodeInput.setCssClass("barcode").setId("wpNo").setCssProperty("autocomplete", "off")
                .setCssProperty("onclick", "select()").setCssProperty("autofocus", "autofoucus");
        UIDiv free = new UIDiv(form);
        free.setCssClass("free");
        new UIButton(form).setName("submit").setText(Lang.as("确定")).setValue("submit").setCssClass("submit");

        // Without the submit parameter, only the empty scan form is shown.
        if (this.getRequest().getParameter("submit") == null) {
            return jspPage;
        }

        try (BOMDayProduceRecord obj = new BOMDayProduceRecord(this)) {
            String result = this.getRequest().getParameter("barcode");
            // The code must contain "wpInfo". The work order number is everything after the first
            // '=': "wpInfo=WP001" gives "WP001". With no '=', the whole text is used.
            if (result.indexOf("wpInfo") == -1)
                throw new DataValidateException(Lang.as("您扫描的二维码不是派工单二维码，请重新扫描"));
            String wpNo = result.substring(result.indexOf('=') + 1, result.length());
            if (Utils.isEmpty(wpNo))
                throw new DataValidateException(Lang.as("派工单号为空，请检查二维码是否正确，或重新扫描"));
            DataSet dataWP = ManufactureServices.TAppMakePlan.download
                    .callLocal(this, DataRow.of("TBNo_", wpNo))
                    .elseThrow();
            if (dataWP.eof())
                throw new WorkingException(Lang.as("派工单号不存在！"));
            // tbNo comes from the hidden field, so this path always adds to an existing sheet and
            // never creates one.
            DataSet dsOP = obj.open(tbNo);

            String deptCode = dsOP.head().getString("DeptCode_");
            String ordNo = dataWP.getString("OrdNo_");
            int ordIt = dataWP.getInt("OrdIt_");
            DataRow record = new DataRow();
            record.setValue("TBNo_", ordNo);
            record.setValue("It_", ordIt);
            record.setValue("ProcCode_", procCode);
            record.setValue("DeptCode_", deptCode);
            record.setValue("SearchWK", true);
            // 从派工单中查找出工序信息
            DataSet data = ManufactureServices.TAppODToTB.SearchODToOP
                    .callLocal(this, record)
                    .elseThrow();
            if (data.eof()) {
                // 若派工单中无此工序信息，退出
                jspPage.setMessage(Lang.as("派工单BOM制程清单中不存在当前制程"));
                return jspPage;
            }
            final String[] sourceFields = new String[]{"TBNo_", "It_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            final String[] targetFields = new String[]{"OrdNo_", "OrdIt_", "PartCode_", "Desc_", "Spec_", "Unit_",
                    "ProcCode_", "OriUP_", "Rate1_", "Remark_"};
            // Unlike scanQrcode, a repeat scan here always adds 1 to the existing line.
            if (dsOP.locate("OrdNo_;OrdIt_;ProcCode_;WPNo_", ordNo, ordIt, procCode, wpNo)) {
                dsOP.setValue("Num_", dsOP.getDouble("Num_") + 1);
            } else {
                dsOP.append();
                dsOP.copyRecord(data.current(), sourceFields, targetFields);
                dsOP.setValue("CorpNo_", this.getCorpNo());
                dsOP.setValue("TBNo_", tbNo);
                dsOP.setValue("TB_", TBType.OP.name());
                dsOP.setValue("It_", dsOP.recNo());
                dsOP.setValue("Final_", false);
                dsOP.setValue("Num_", 1);
                dsOP.setValue("SrcapNum_", 0);
                if (dsOP.isNull("OriUP_"))
                    dsOP.setValue("OriUP_", 0);
                dsOP.setValue("MachineNo_", data.getString("MachineNo_"));
                dsOP.setValue("WatchStaff_", data.getString("WatchStaff_"));
                dsOP.setValue("Technician_", data.getString("Technician_"));
                dsOP.setValue("WPNo_", wpNo);
            }

            dsOP.setValue("OutNum_", dsOP.getDouble("Num_"));
            dsOP.setValue("Amount_", dsOP.getDouble("OriUP_") * dsOP.getDouble("OutNum_"));
            if (dsOP.getDouble("Rate1_") == 0)
                dsOP.setValue("Rate1_", 1);
            dsOP.setValue("Num1_", dsOP.getDouble("Num_") / dsOP.getDouble("Rate1_"));

            dsOP.setValue("Num2_", data.getDouble("Num2_"));

            // 避免创建超出的报工单
            double k = dsOP.getDouble("Num_") - data.getDouble("NoPay_");
            if (k > 0) {
                throw new DataValidateException(String.format(Lang.as("派工单 %s 投产数量+已投数量已大于生产数量，不允许添加！"), wpNo));
            }

            if (!obj.modify())
                throw new WorkingException(obj.getMessage());
            jspPage.setMessage(Lang.as("扫描添加完成！"));

            // 更新购物车数量
            ShoppingImpl shopping = Application.getBean(this, ShoppingImpl.class);
            // The cart count is the number of lines on the sheet, not the summed quantities.
            shopping.write(TBType.OP, tbNo, dsOP.size());
        } catch (Exception e) {
            jspPage.setMessage(e.getMessage());
            jspPage.addScriptCode(html -> html.println("playWarnVoice();"));
        }
        return jspPage;
    }

    // 根据批号查询报工单明细
    public IPage selectProdayDetail() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce");
             MemoryBuffer buffM = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "TFrmBOMDayProduce.modify");) {
            String barcode = this.getRequest().getParameter("barcode");
            if (Utils.isEmpty(barcode)) {
                buff.setValue("msg", Lang.as("批号为空，请检查二维码是否正确，或重新扫描"));
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            ServiceSign svr = ManufactureServices.TAppODToTB.selectProdayDetail.callLocal(this, DataRow.of("LotNo_", barcode));
            // A failed lookup returns to the list page with the service's message.
            if (svr.isFail()) {
                buff.setValue("msg", svr.dataOut().message());
                return new RedirectPage(this, "TFrmBOMDayProduce");
            }
            buffM.setValue("tbNo", svr.dataOut().getString("TBNo_"));
            buffM.setValue("status", svr.dataOut().getString("Status_"));
            return new RedirectPage(this, "TFrmBOMDayProduce.prodayDetail");
        }
    }
}
