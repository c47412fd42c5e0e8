/*
 * Serves prototype inspection report documents: a searchable list, an add page, an edit and status
 * page, the sign-off step, a sign-off record popup, a JSON save endpoint and a hand-off to
 * printing. Each action calls a local service in QCManageServices or TradeServices and shows the
 * head row or the message it returns. The actions pass state through per-user MemoryBuffer
 * entries. Entries under "FrmPrototypeInspectionReport.modify" carry "msg" and "tbNo" between
 * append, modify, check and sendPrint. check also writes a "msg" entry under
 * "FrmPrototypeInspectionReport", the same key execute uses for its list buffer. pageShow builds
 * the field set shared by append and modify, so both pages show the same columns in the same
 * groups.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.LocalService;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UIComponent;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.BooleanField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.fields.TextAreaField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.grid.lines.AbstractGridLine;
import cn.cerc.ui.page.ResultMessage;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIButton;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIText;

import java.io.IOException;
import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.other.TBType;
import site.diteng.common.admin.services.TAppTBOptions;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.EnableReportSecurity;
import site.diteng.common.admin.services.options.corp.EnableWorkFlowSign;
import site.diteng.common.admin.services.options.user.TranAutoSave;
import site.diteng.common.admin.utils.DitengCommon;
import site.diteng.common.my.config.WorkflowConfig;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetLine;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.QCManageServices;
import site.diteng.common.sign.TradeServices;

@Webform(module = "FrmQCManage", name = "样机检测单", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(name = "王五", date = "2024-04-16")
public class FrmPrototypeInspectionReport extends CustomForm {

    /**
     * Builds the list page. The search filters come from a VuiForm bound to a per-user buffer
     * named after this class. The rows come from the search service. Each grid row has a second
     * line for sign-off progress, which is hidden when empty on desktop.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("增加"), "FrmPrototypeInspectionReport.append");

        jspPage.addCssFile("css/FrmMyWorkFlow.css");

        // This buffer key is the class simple name. check() writes its "msg" entry to the same
        // key, so an error from the sign-off step shows up here.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmPrototypeInspectionReport.class.getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();

            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // The block field names (search_text_, start_date_, end_date_, status_) are the keys
            // the search service receives in search.dataRow().
            search.addBlock(style.getSearchTextButton().field("search_text_"));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            // The defaults are today up to the last day of this month. They are written before
            // loadConfig and readAll, so those later calls start from these values.
            search.dataRow().setValue("start_date_", new FastDate());
            search.dataRow().setValue("end_date_", new FastDate().toMonthEof().getDate());
            // A LinkedHashMap keeps insertion order, so the dropdown lists the options as added.
            // Key "" means all documents and "-2" means valid documents. The other keys are the
            // status codes 0, 1, -1 and, when added, 2.
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            statusMap.put("", Lang.as("所有单据"));
            statusMap.put("-2", Lang.as("有效单据"));
            statusMap.put("0", Lang.as("草稿状态"));
            statusMap.put("1", Lang.as("生效状态"));
            statusMap.put("-1", Lang.as("作废状态"));

            // The sign-off option "2" is offered only when TAppTBOptions reports WorkFlowEnabled_
            // for TBType.PIR. Otherwise the dropdown has only the five options above.
            DataSet tbData = SpringBean.get(TAppTBOptions.class).workflowEnabled(this,
                    DataRow.of("tb", TBType.PIR.name()));
            boolean workFlowEnabled = tbData.head().getBoolean("WorkFlowEnabled_");
            if (workFlowEnabled) {
                statusMap.put("2", Lang.as("签核状态"));
            }

            search.addBlock(style.getString(Lang.as("单据状态"), "status_").toMap(statusMap));
            // The default filter is -2 (valid documents). It is set as an int even though the map
            // keys are strings.
            search.dataRow().setValue("status_", -2);
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // The whole search row is sent as the query. On failure the page shows the service
            // message and no grid is built.
            var svr = QCManageServices.SvrPrototypeInspectionReport.search.callLocal(this,
                    search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);

            ItField itField = new ItField(grid);
            // TBNoField also gets the status_ column. Each number links to the modify action with
            // tbNo as its parameter, which modify then reads.
            AbstractField col1 = new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_").createUrl((ds, url) -> {
                url.setSite("FrmPrototypeInspectionReport.modify").putParam("tbNo", ds.getString("tb_no_"));
            });
            StringField col2 = new StringField(grid, Lang.as("单据日期"), "tb_date_", 4);
            StringField col3 = new StringField(grid, Lang.as("工单号"), "manage_no_", 4);
            StringField col4 = new StringField(grid, Lang.as("套件型号"), "kit_model_", 4);
            StringField col5 = new StringField(grid, Lang.as("检验部门"), "inspection_dept_", 4);
            StringField col6 = new StringField(grid, Lang.as("工程送检时间"), "engineering_time_", 4);
            StringField col7 = new StringField(grid, Lang.as("产品型号"), "product_model_", 4);
            StringField col8 = new StringField(grid, Lang.as("出货地"), "shipment_place_", 4);

            AbstractGridLine line1 = grid.getLine(1);
            new StringField(line1, "", "blank");
            new StringField(line1, Lang.as("签核进度"), "check_record");
            
            // This is a one-shot message: it is read and then cleared, so it shows on one page
            // load only.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

            // On phones the columns are stacked two per line, and each later line is laid out as a
            // table. The check_record line is not hidden or widened in this branch.
            if (isPhone()) {
                grid.addLine().addItem(new AbstractField[] { itField, col1 });
                grid.addLine().addItem(new AbstractField[] { col2, col3 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col4, col5 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col6, col7 }).setTable(true);
                grid.addLine().addItem(new AbstractField[] { col8 }).setTable(true);
            } else {
                // The line holding check_record is found by looking for that name in its field
                // list's text. The line is hidden for rows whose check_record is empty, so
                // documents not under sign-off show no extra line.
                grid.setBeforeOutput((line) -> {
                    if (line.getFields().toString().contains("check_record")) {
                        line.setVisible(!"".equals(line.dataSet().getString("check_record")));
                    }
                });
                // The progress cell spans as many columns as the master line has fields. If the
                // master line holds the nine fields created above, the cell spans nine columns.
                line1.getCell(1).setColSpan(grid.getMasterLine().getFields().size());
            }

        }

        return jspPage;
    }

    /**
     * Add page. On first display the form is empty and is returned as is. On submit, the append
     * service creates the document and the user is redirected to modify with the new number. The
     * success text is left in the modify buffer for modify to show.
     */
    public IPage append() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("增加样机检测单"));
        header.addLeftMenu("FrmPrototypeInspectionReport", Lang.as("样机检测单"));
        UIFooter footer = jspPage.getFooter();
        footer.addButton(Lang.as("保存"), "javascript:submitForm('form1')");
        // Puts the two text areas and their list items at full row width. modify runs the same
        // four statements.
        jspPage.addScriptCode(html -> {
            html.print("$('#internal_and_external_').css('width','100%');");
            html.print("$('#internal_and_external_').parents('li').css('width','100%');");
            html.print("$('#other_issues_').css('width','100%');");
            html.print("$('#other_issues_').parents('li').css('width','100%');");
        });
        // This uses the modify buffer rather than the list buffer, because the message must
        // survive the redirect to modify.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPrototypeInspectionReport.modify")) {
            UIFormVertical form = jspPage.createForm();

            form.setId("form1");

            form.addGroup(Lang.as("基本信息"));

            // The "基本信息" group is opened before pageShow, since pageShow's first fields belong to
            // that group.
            pageShow(form);

            // readAll returns the submit value. When it is empty the request is a first visit, so
            // nothing is saved.
            String submit = form.readAll();
            if (Utils.isEmpty(submit)) {
                return jspPage;
            }
            var svr = QCManageServices.SvrPrototypeInspectionReport.append.callLocal(this,
                    form.current());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            buff.setValue("msg", Lang.as("添加成功"));
            // The new document number is taken from the head row of the append result. modify
            // needs it to find the document.
            return new RedirectPage(this, "FrmPrototypeInspectionReport.modify").put("tbNo",
                    svr.dataOut().head().getString("tb_no_"));
        }
    }

    /**
     * Adds every editable field in a fixed order of groups. The first fields fall into whatever
     * group the caller opened last. The field codes are the column names sent to the append and
     * modify services, so adding a field here shows it on both pages.
     */
    private void pageShow(UIFormVertical form) {
        new StringField(form, Lang.as("工单号"), "manage_no_");
        new StringField(form, Lang.as("销售订单号"), "ord_no_");
        new StringField(form, Lang.as("套件型号"), "kit_model_");
        new StringField(form, Lang.as("检验部门"), "inspection_dept_");
        new DateField(form, Lang.as("工程送检时间"), "engineering_time_");
        new StringField(form, Lang.as("产品型号"), "product_model_");
        new StringField(form, Lang.as("出货地"), "shipment_place_");
        new BooleanField(form, Lang.as("是否生产有送样"), "is_submission_");
        new DateField(form, Lang.as("首件确认时间"), "confirm_time_");
        new DateField(form, Lang.as("生产首样送检时间"), "product_time_");
        new BooleanField(form, Lang.as("检验类别：开发样机"), "ic_checkbox1_");
        new BooleanField(form, Lang.as("检验类别：生产样机"), "ic_checkbox2_");
        new BooleanField(form, Lang.as("检验类别：软件检测"), "ic_checkbox3_");
        new BooleanField(form, Lang.as("检验类别：软件确认"), "ic_checkbox4_");
        new BooleanField(form, Lang.as("有无更改通知"), "is_change_notice_");

        form.addGroup(Lang.as("显示屏、主板、参数测试"));
        new StringField(form, Lang.as("型号规格"), "ds_spec_");
        // Each option's key and value are the same, so the stored value is the text shown.
        new OptionField(form, Lang.as("分辨率"), "ds_resolving_power_").put("2K", "2K").put("4K", "4K");
        new StringField(form, Lang.as("逻辑板"), "ds_logic_board_");
        new StringField(form, Lang.as("订单屏等级要求"), "ds_level_require_");

        new StringField(form, Lang.as("安卓版本"), "m_android_version_");
        new StringField(form, "DDR+EMMC", "m_ddr_");
        new StringField(form, Lang.as("软件版本"), "m_software_version_");
        new StringField(form, Lang.as("主板型号"), "m_model_");
        new StringField(form, Lang.as("默认语言"), "m_default_language_");

        new StringField(form, Lang.as("DC反测"), "pt_dc_backtesting_");
        new DoubleField(form, Lang.as("灯条电压V"), "pt_lamp_voltage_");
        new DoubleField(form, Lang.as("功率W"), "pt_power_");
        new DoubleField(form, Lang.as("亮度cd/m²"), "pt_brightness_");
        new DoubleField(form, Lang.as("电流MA"), "pt_current_");
        new StringField(form, Lang.as("AC90-240电压测试"), "pt_voltage_test_");

        form.addGroup(Lang.as("遥控器、电源线、制式、特性"));

        new BooleanField(form, Lang.as("遥控器按键功能确认"), "rc_button_confirm_");
        new BooleanField(form, Lang.as("遥控6-12M距离确认"), "rc_distance_confirm_");
        new StringField(form, Lang.as("型号"), "rc_model_");
        new StringField(form, Lang.as("码值"), "rc_code_value_");
        new BooleanField(form, Lang.as("是否丝印"), "rc_is_screen_printing_");
        new StringField(form, Lang.as("AC电源线插头样式"), "pc_style_");
        new StringField(form, Lang.as("电源线：横截面积"), "pc_s_area_");
        new StringField(form, Lang.as("电源线长度"), "pc_length_");
        new BooleanField(form, Lang.as("鱼夹线"), "pc_fish_clip_");

        new BooleanField(form, Lang.as("制式：PAL"), "s_checkbox1_");
        new BooleanField(form, Lang.as("制式：SECAM"), "s_checkbox2_");
        new BooleanField(form, Lang.as("制式：NTSC"), "s_checkbox3_");
        new BooleanField(form, Lang.as("制式：DVB-T2"), "s_checkbox4_");
        new BooleanField(form, Lang.as("制式：DVB-S2"), "s_checkbox5_");
        new BooleanField(form, Lang.as("制式：ATSC"), "s_checkbox6_");
        new BooleanField(form, Lang.as("制式：ISDB-T"), "s_checkbox7_");
        new StringField(form, Lang.as("制式：默认"), "s_default_");

        new BooleanField(form, Lang.as("特性：上电待机"), "c_checkbox1_");
        new BooleanField(form, Lang.as("特性：上电开机"), "c_checkbox2_");
        new BooleanField(form, Lang.as("特性：有客户指定开机LOGO"), "c_checkbox3_");
        new StringField(form, Lang.as("特性：开机LOGO内容"), "c_content_");
        new BooleanField(form, Lang.as("特性：无客户指定开机LOGO"), "c_checkbox4_");

        form.addGroup(Lang.as("功能检查"));
        new BooleanField(form, Lang.as("ATV/DTV-T2-S2-C图像声音确认"), "fi_atv_dtv_confirm_");
        new BooleanField(form, Lang.as("HDMI确认"), "fi_hdmi_confirm_");
        new BooleanField(form, Lang.as("ARC确认"), "fi_arc_confirm_");
        new BooleanField(form, Lang.as("YPBPR图像声音确认"), "fi_ypbpr_confirm_");
        new BooleanField(form, Lang.as("PCAUDIOIN VGA图像声音确认"), "fi_vga_confirm_");
        new BooleanField(form, Lang.as("USB确认"), "fi_usb_confirm_");
        new BooleanField(form, Lang.as("语音确认"), "fi_voice_confirm_");
        new BooleanField(form, Lang.as("COAXIAL确认"), "fi_coaxial_confirm_");
        new BooleanField(form, Lang.as("CI确认"), "fi_ci_confirm_");
        new BooleanField(form, Lang.as("杜比确认"), "fi_dolby_confirm_");
        new BooleanField(form, Lang.as("AV图像声音确认"), "fi_av_confirm_");
        new BooleanField(form, Lang.as("EARPHONE确认"), "fi_earphone_confirm_");
        new BooleanField(form, Lang.as("蓝牙确认"), "fi_bluetooth_confirm_");
        new BooleanField(form, Lang.as("按键功能确认"), "fi_key_confirm_");
        new BooleanField(form, Lang.as("内置LOGO确认"), "fi_in_logo_confirm_");
        new BooleanField(form, Lang.as("APP确认"), "fi_app_confirm_");
        new BooleanField(form, Lang.as("网络有线 无线WIFI确认"), "fi_network_confirm_");
        new BooleanField(form, Lang.as("安卓投屏确认"), "fi_android_confirm_");
        new BooleanField(form, Lang.as("苹果投屏确认"), "fi_iphone_confirm_");
        new BooleanField(form, Lang.as("重现率：AV HDMA TV VGA"), "fi_reproducibility_confirm_");

        new BooleanField(form, Lang.as("网络遥控鼠标键"), "fi_m_checkbox1_");
        new StringField(form, Lang.as("其它："), "fi_mouse_button_");

        form.addGroup(Lang.as("包装方式"));
        new BooleanField(form, Lang.as("整机：底座"), "pm_cm_checkbox1_");
        new BooleanField(form, Lang.as("整机：挂架"), "pm_cm_checkbox2_");
        new BooleanField(form, Lang.as("整机：CKD"), "pm_cm_checkbox3_");
        new StringField(form, Lang.as("整机：其它"), "pm_cm_other_");
        // The battery options use the translated text as both key and value, so the stored value
        // is the text in the user's language.
        new OptionField(form, Lang.as("电池"), "pm_battery_").put(Lang.as("不需要"), Lang.as("不需要"))
                .put(Lang.as("5号碱性电池"), Lang.as("5号碱性电池")).put(Lang.as("7号碱性电池"), Lang.as("7号碱性电池"));
        new StringField(form, Lang.as("电池：其它"), "pm_b_other_");

        new BooleanField(form, Lang.as("内箱：品牌"), "pm_ib_checkbox1_");
        new BooleanField(form, Lang.as("内箱：中性"), "pm_ib_checkbox2_");
        new BooleanField(form, Lang.as("内箱：OEM客户专用"), "pm_ib_checkbox3_");
        new StringField(form, Lang.as("内箱：其它"), "pm_ib_other_");

        new BooleanField(form, Lang.as("包装袋：PE袋"), "pm_pb_checkbox1_");
        new BooleanField(form, Lang.as("包装袋：EPE袋"), "pm_pb_checkbox2_");
        new BooleanField(form, Lang.as("包装袋：PO袋"), "pm_pb_checkbox3_");
        new BooleanField(form, Lang.as("包装袋：加外PE袋"), "pm_pb_checkbox4_");
        new BooleanField(form, Lang.as("整机：打带"), "pm_pb_checkbox5_");
        new StringField(form, Lang.as("包装袋：其它"), "pm_pb_ohter_");

        new BooleanField(form, Lang.as("说明书"), "pm_instructions_");
        new BooleanField(form, Lang.as("保修卡"), "pm_warranty_card_");
        new BooleanField(form, Lang.as("底座螺丝"), "pm_base_screw_");
        new BooleanField(form, Lang.as("壁挂螺丝"), "pm_wall_mounted_screws_");
        new BooleanField(form, Lang.as("适配器+线"), "pm_adapter_cable_");
        new BooleanField(form, Lang.as("贴纸"), "pm_stickers_");
        new StringField(form, Lang.as("其它"), "pm_other_");

        form.addGroup(Lang.as("其它"));
        new BooleanField(form, Lang.as("后铭牌"), "o_checkbox1_");
        new BooleanField(form, Lang.as("功能贴"), "o_checkbox2_");
        new BooleanField(form, Lang.as("电源线贴纸"), "o_checkbox3_");
        new BooleanField(form, Lang.as("PASS纸"), "o_checkbox4_");
        new BooleanField(form, Lang.as("ROHS纸"), "o_checkbox5_");
        new BooleanField(form, "2024", "o_checkbox6_");
        new BooleanField(form, Lang.as("前框贴"), "o_checkbox7_");
        new BooleanField(form, Lang.as("警告贴"), "o_checkbox8_");
        new StringField(form, Lang.as("其它"), "o_other_");

        form.addGroup(Lang.as("水平、PQ画、前框、内外观、其它问题点"));

        new BooleanField(form, Lang.as("水平：整机前倾"), "l_checkbox1_");
        new BooleanField(form, Lang.as("水平：整机后倾"), "l_checkbox2_");
        new BooleanField(form, Lang.as("水平：左右不平"), "l_checkbox3_");
        new BooleanField(form, Lang.as("水平：垂直"), "l_checkbox4_");

        new BooleanField(form, Lang.as("PQ画：业务确定"), "pd_checkbox1_");
        new BooleanField(form, Lang.as("PQ画：工程确认"), "pd_checkbox2_");
        new BooleanField(form, Lang.as("PQ画：品质确认"), "pd_checkbox3_");
        new StringField(form, Lang.as("PQ画：其它"), "pd_ohter_");

        new BooleanField(form, Lang.as("前框：无LOGO"), "ff_has_logo_");
        new StringField(form, Lang.as("前框：LOGO"), "ff_logo_");
        new BooleanField(form, Lang.as("前框：黑"), "ff_black_");
        new StringField(form, Lang.as("前框：其它颜色"), "ff_other_color_");

        // These two ids are the ones the page scripts in append and modify widen to full width.
        new TextAreaField(form, Lang.as("内外观"), "internal_and_external_");
        new TextAreaField(form, Lang.as("其它问题点"), "other_issues_");
    }

    /**
     * Edit and status page. It loads one document, shows its fields, and handles the status
     * buttons that post back to this action. It also adds sign-off controls and a print link. The
     * page becomes read-only unless the document is a draft (status 0).
     */
    public IPage modify() {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmPrototypeInspectionReport", Lang.as("样机检测单"));

        UIToolbar toolBar = jspPage.getToolBar();
        UIFooter footer = jspPage.getFooter();

        UISheetHelp section2 = new UISheetHelp(toolBar);
        section2.addLine(Lang.as("样机检测单，用于登记客户对产品的生产及工艺要求"));

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmPrototypeInspectionReport.modify")) {

            // The document number comes through the modify buffer. append, check and sendPrint all
            // send the user back here with tbNo.
            String tbNo = jspPage.getValue(buff, "tbNo");
            if (Utils.isEmpty(tbNo)) {
                return jspPage.setMessage(Lang.as("缓存出错，找不到单据编号"));
            }

            var svr = QCManageServices.SvrPrototypeInspectionReport.download
                    .callLocal(this, DataRow.of("tb_no_", tbNo));
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }
            DataSet dataOut = svr.dataOut();
            UIFormVertical form = jspPage.createForm();

            // The record is set before any field is added, so every field created below, including
            // those from pageShow, shows the loaded values.
            form.setRecord(dataOut.head());
            form.addGroup(Lang.as("基本信息"));
            new StringField(form, Lang.as("单据状态"), "Status_").setHidden(true);
            new StringField(form, Lang.as("单据编号"), "tb_no_").setReadonly(true);
            new DateField(form, Lang.as("下单日期"), "tb_date_");

            pageShow(form);

            // All four buttons share the parameter name "status". Save is a plain button that
            // sends the form by script to saveData. Make effective posts 1. Void goes through
            // cancelAlter with -1.
            UIButton bt0 = form.getButton(Lang.as("保存"), "status").setValue("save");
            bt0.setType("button").setOnclick("saveTran('FrmPrototypeInspectionReport.saveData',this)");
            UIButton bt1 = form.getButton(Lang.as("生效"), "status").setValue("1");
            bt1.setOnclick("updateStatus()");
            UIButton bt2 = form.getButton(Lang.as("作废"), "status").setValue("-1");
            bt2.setType("button").setOnclick("cancelAlter(this)");

            UIButton bt3 = form.getButton(Lang.as("撤销"), "status");
            // For a document under sign-off (2), undo posts 2, which takes the updateFlowHB path
            // below. In any other state it posts 0, which resets the document to draft through
            // updateStatus.
            if (dataOut.head().getInt("Status_") == 2) {
                bt3.setValue("2");
            } else {
                bt3.setValue("0");
            }
            bt3.setOnclick("updateStatus()");
            bt3.setCssClass("revoke");
            form.readAll();

            // The status value is parsed as an int. getOpera throws IllegalArgumentException for
            // anything other than 0, 2, 1 or -1, so an unknown code stops the request before any
            // service is called.
            String submit = this.getRequest().getParameter("status");
            if (submit != null) {
                int updateStatus = Integer.parseInt(submit);
                String operaName = getOpera(updateStatus);
                // Code 2 withdraws the document from sign-off. On success the local Status_ is set
                // to 0, so the rest of this page renders it as an editable draft without
                // reloading.
                if (updateStatus == 2) {
                    svr = QCManageServices.SvrPrototypeInspectionReport.updateFlowHB.callLocal(this,
                            DataRow.of("tb_no_", tbNo));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), operaName, svr.message()));
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), operaName));
                        dataOut.head().setValue("Status_", 0);
                    }
                } else {
                    svr = QCManageServices.SvrPrototypeInspectionReport.updateStatus.callLocal(this,
                            DataRow.of("tb_no_", tbNo, "status_", updateStatus));
                    if (svr.isFail()) {
                        jspPage.setMessage(String.format(Lang.as("单据%s失败，原因：%s"), operaName, svr.message()));
                    } else if (svr.dataOut().head().hasValue("work_flow_")) {
                        buff.setValue("msg", Lang.as("单据送签成功！"));
                        return new RedirectPage(this, "FrmPrototypeInspectionReport.modify").put("tbNo", tbNo);
                    } else {
                        jspPage.setMessage(String.format(Lang.as("单据%s成功！"), operaName));
                        // The new status is copied into the loaded row, so the buttons, title and
                        // read-only script below match the change.
                        dataOut.head().setValue("Status_", updateStatus);
                    }
                }
            }

            // The status is read after any update so it reflects this request's change. It is also
            // captured by the script lambda below.
            int status = dataOut.head().getInt("Status_");

            jspPage.addScriptFile("js/modifyDocument-7.js");
            // initTran gets the user's autosave interval in seconds. For any status other than 0,
            // inputs and text areas are made read-only, selects are disabled and the images in the
            // first form's spans are removed.
            jspPage.addScriptCode(html -> {
                html.print("initTran('%s');", TranAutoSave.getSecond(this));
                if (status != 0) {
                    html.print("$('form input').attr('readonly', true);");
                    html.print("$('form select').attr('disabled', true);");
                    html.print("$('content form:first-of-type span img').remove();");
                    html.print("$('form textarea').attr('readonly',true);");
                }
                html.print("$('#internal_and_external_').css('width','100%');");
                html.print("$('#internal_and_external_').parents('li').css('width','100%');");
                html.print("$('#other_issues_').css('width','100%');");
                html.print("$('#other_issues_').parents('li').css('width','100%');");
            });

            // A hidden dialog for a sign-off remark. Its confirm button submits to the check
            // action through submitCheck.
            jspPage.appendContent((html) -> {
                html.println("<div id='checkRemarkHtml' style='display: none;'>");
                html.println("<div style='margin-top: 2em;'>");
                html.println("%s<input id='checkRemark' name='checkRemark'", Lang.as("签核备注："));
                html.println("placeholder='%s' />", Lang.as("在此输入签核备注"));
                html.println("</div>");
                html.println("<div style='margin: 1.5em;'>");
                html.println("<p style='color:red;' id='checkMsg'></p>");
                html.println("<button onclick='submitCheck(\"FrmPrototypeInspectionReport.check\")'>%s</button>", Lang.as("确认"));
                html.println("</div>");
                html.println("</div>");
            });

            // 工作流操作弹框
            UICustomPage workFlowPage = DitengCommon.workFlowAltert(jspPage, buff);
            // When the helper returns a page, that page is shown instead of the edit page, and the
            // steps below are skipped.
            if (workFlowPage != null) {
                return workFlowPage;
            }

            // 根据单据状态切换标题
            if (status == 0) {
                // Draft keeps save, make effective and void. Effective (1) and under sign-off (2)
                // keep only undo. Voided (-1) keeps no status button.
                header.setPageTitle(Lang.as("修改样机检测单"));
                form.getButtons().remove(bt3);
            } else {
                header.setPageTitle(Lang.as("查看样机检测单"));
                form.getButtons().remove(bt0);
                form.getButtons().remove(bt1);
                form.getButtons().remove(bt2);
                if (status == -1) {
                    form.getButtons().remove(bt3);
                }
            }
            // The hidden field names match the parameters check() reads (isAgree, flowRemark,
            // flowIt, flowTBNo). The form is passed to the workflow button helper below.
            UIForm acform = new UIForm(jspPage.getContent());
            acform.setId("deleteBody");
            acform.setAction("FrmPrototypeInspectionReport.deleteBody");
            acform.addHidden("isAgree", "");
            acform.addHidden("flowRemark", "");
            acform.addHidden("flowIt", "");
            acform.addHidden("flowTBNo", "");

            // flowIt arrives when check() redirects back after an error, so the sign-off buttons
            // can be built again for the same step.
            String flowIt = this.getRequest().getParameter("flowIt");

            UISheetUrl section = new UISheetUrl(toolBar);
            // The sign-off scripts, buttons and record link are added only while the document is
            // under sign-off. The record link opens showFlowRecord in an iframe dialog.
            if (status == 2) {
                jspPage.addCssFile("css/FrmMyWorkFlow.css");
                jspPage.addScriptFile("js/jSignature/jSignature.min.js");

                WorkflowConfig.addWorkflowButton(this, tbNo, flowIt, footer, acform,
                        "FrmPrototypeInspectionReport.check");
                section.addUrl().setName(Lang.as("查看签核记录"))
                        .setSite(String.format(
                                "javascript:showIFrameDialog('%s','FrmPrototypeInspectionReport.showFlowRecord?TBNo=%s')",
                                Lang.as("样机检测单签核记录"), tbNo));
            }

            // The print link carries the current status, so sendPrint can apply the draft print
            // rules without loading the document again.
            UISheetUrl section1 = new UISheetUrl(jspPage.getToolBar());
            UrlRecord url = section1.addUrl();
            url.setName(Lang.as("打印样机检测单"));
            url.setSite("FrmPrototypeInspectionReport.sendPrint");
            url.putParam("printClassName", "TRptTranPIR");
            url.putParam("tbNo", tbNo);
            url.putParam("status", String.valueOf(status));
            
            // The buffered message is consumed here, after any status messages have been set. It
            // is cleared so it appears only once.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }

        }
        return jspPage;
    }

    /**
     * Turns a status code into the verb used in messages. Both 0 and 2 map to undo, because each
     * is a way of withdrawing the document.
     */
    private String getOpera(int opera) {
        String operaName = switch (opera) {
            case 0 -> Lang.as("撤销");
            case 2 -> Lang.as("撤销");
            case 1 -> Lang.as("生效");
            case -1 -> Lang.as("作废");
            default -> throw new IllegalArgumentException("Unexpected value: " + opera);
        };
        return operaName;
    }

    /**
     * JSON endpoint used by the save button. It reads the whole form as a JSON DataSet from the
     * "data" parameter and sends the head row to the modify service.
     */
    public IPage saveData() throws IOException {
        ResultMessage rm = new ResultMessage();

        String val = this.getRequest().getParameter("data");
        DataSet dataSet = new DataSet();
        dataSet.setJson(val);

        String tbNo = dataSet.head().getString("tb_no_");
        // Without a document number, the ResultMessage is written straight to the response and
        // null is returned, so no page is rendered.
        if (Utils.isEmpty(tbNo)) {
            rm.setMessage(Lang.as("单号不能为空"));
            this.getResponse().getWriter().print(rm);
            return null;
        }
        var svr = QCManageServices.SvrPrototypeInspectionReport.modify.callLocal(this, dataSet.head());
        if (svr.isFail()) {
            rm.setMessage(svr.message());
        } else {
            rm.setResult(true);
            rm.setMessage(Lang.as("保存成功！"));
        }
        return new JsonPage(this).setData(rm);
    }

    /**
     * @return 签核流程
     */
    public IPage check() {
        // Two buffers are opened. Errors that can be shown on the document go to the modify
        // buffer. A missing number goes to the list buffer, because modify cannot open without it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmPrototypeInspectionReport.modify");
                MemoryBuffer buffS = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                        "FrmPrototypeInspectionReport")) {
            // 拒签备注，拒签时必填
            String remark = this.getRequest().getParameter("flowRemark");
            String isAgree = this.getRequest().getParameter("isAgree");
            String tbNo = this.getRequest().getParameter("flowTBNo");
            String it = this.getRequest().getParameter("flowIt");

            // A rejection ("0") needs a remark. This check comes before the number check, so the
            // redirect may carry an empty tbNo.
            if ("0".equals(isAgree) && (remark == null || "".equals(remark))) {
                buff.setValue("msg", Lang.as("请输入拒签备注！"));
                return new RedirectPage(this,
                        String.format("FrmPrototypeInspectionReport.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }

            if (Utils.isEmpty(tbNo)) {
                buffS.setValue("msg", Lang.as("单据编号为空，无法执行此操作，请重新点击单号进入"));
                return new RedirectPage(this, "FrmPrototypeInspectionReport");
            }

            // The item (It_) and the document number go in one body row. The head row carries the
            // decision, the remark and TB_. IsAgree_ is true for any value other than "0",
            // including a missing one.
            DataSet dataIn = new DataSet();
            dataIn.append();
            dataIn.setValue("TBNo_", tbNo).setValue("It_", it);
            // TB_ is the first three characters of the number; for example "ABC123" gives "ABC". A
            // number shorter than three characters throws StringIndexOutOfBoundsException.
            DataRow headIn = dataIn.head().setValue("IsAgree_", !"0".equals(isAgree))
                    .setValue("CheckRemark_", remark).setValue("TB_", tbNo.substring(0, 3));

            // 有签名功能，需要验证签名
            if (EnableWorkFlowSign.isOn(this)) {
                // With signatures on, reusing a signature needs a number of days, and approving
                // ("1") needs a signature. The four values are then passed to the service in the
                // head row.
                String expirationTime = this.getRequest().getParameter("expirationTime");
                String isReuse = this.getRequest().getParameter("isReuse");
                String sign = this.getRequest().getParameter("Signature_");
                String choose = this.getRequest().getParameter("choose");

                if ("true".equals(isReuse) && Utils.isEmpty(expirationTime)) {
                    buff.setValue("msg", Lang.as("勾选重复使用签名，使用天数不能为空！"));
                    return new RedirectPage(this,
                            String.format("FrmPrototypeInspectionReport.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }
                if ("1".equals(isAgree) && Utils.isEmpty(sign)) {
                    buff.setValue("msg", Lang.as("签名不允许为空！"));
                    return new RedirectPage(this,
                            String.format("FrmPrototypeInspectionReport.modify?tbNo=%s&flowIt=%s", tbNo, it));
                }

                headIn.setValue("expiration_time_", expirationTime);
                headIn.setValue("isReuse", isReuse);
                headIn.setValue("sign_", sign);
                headIn.setValue("choose", choose);
            }

            // On failure the user goes back to modify with flowIt, so the same sign-off step is
            // offered again along with the message.
            var svr = TradeServices.SvrMyWorkFlow.check.callLocal(this, dataIn);
            if (svr.isFail()) {
                buff.setValue("msg", svr.message());
                return new RedirectPage(this,
                        String.format("FrmPrototypeInspectionReport.modify?tbNo=%s&flowIt=%s", tbNo, it));
            }
            // On success the buffer gets a work_flow_ flag, and the redirect drops flowIt.
            buff.setValue("work_flow_", true);
            return new RedirectPage(this, "FrmPrototypeInspectionReport.modify" + "?tbNo=" + tbNo);
        }
    }

    /**
     * Popup page listing a document's sign-off record. The header is hidden because the page opens
     * inside an iframe dialog from modify.
     */
    public IPage showFlowRecord() {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addCssFile("css/TFrmTranBC_updateFinish.css");

        jspPage.addScriptCode((html) -> {
            html.print("$('header').hide();");
        });

        String tbNo = this.getRequest().getParameter("TBNo");
        if (tbNo == null || "".equals(tbNo)) {
            jspPage.setMessage(Lang.as("调用错误，必须传入单据编号！"));
            return jspPage;
        }
        // This service is called through LocalService by its id. exec() returns false on failure,
        // and message() then holds the reason.
        LocalService svr = new LocalService(this, TradeServices.SvrMyWorkFlow.download.id());
        svr.dataIn().head().setValue("TBNo_", tbNo);
        if (!svr.exec()) {
            jspPage.setMessage(svr.message());
            return jspPage;
        }
        DataRow cdsTranH = svr.dataOut().head();
        // An empty head row means no sign-off record exists for this number.
        if (cdsTranH.size() == 0) {
            jspPage.setMessage(Lang.as("暂无签核记录"));
            return jspPage;
        }

        UISheetLine section = new UISheetLine(jspPage.getContent());
        section.setCaption(Lang.as("签核信息"));
        UIComponent line1 = new UIComponent(section);
        // The number, subject and remark are escaped because UIText content goes out as markup, as
        // the literal <hr> tags below show.
        new UIText(line1).setText(String.format(Lang.as("单据编号：%s"), escapeHtml(tbNo)));
        UIComponent line2 = new UIComponent(section);
        new UIText(line2).setText(String.format("%s", escapeHtml(cdsTranH.getString("Subject_"))));
        UIComponent line3 = new UIComponent(section);
        new UIText(line3).setText(String.format(Lang.as("备注：%s"), escapeHtml(cdsTranH.getString("Remark_"))));
        UIComponent line4 = new UIComponent(section);
        new UIText(line4).setText("<hr>" + Lang.as("签核记录："));
        new UIText(line4).setText(cdsTranH.getString("Remark"));
        new UIText(line4).setText("<hr>");
        return jspPage;
    }

    /**
     * Replaces &, <, >, double quote and single quote with HTML entities and copies every other
     * character as is; for example a<b becomes a&lt;b. text must not be null, because its length
     * is read first.
     */
    private static String escapeHtml(String text) {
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

    /**
     * Checks print rules and then hands over to FrmSendPrint. A draft ("0") is refused when report
     * security is on. Otherwise a draft prints only if the AllowDraftPrint_ option for TBType.PIR
     * allows it. Any other status skips these checks.
     */
    public IPage sendPrint() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmSendPrint");
            MemoryBuffer buff1 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(),
                "FrmPrototypeInspectionReport.modify")) {
            String tbNo = getRequest().getParameter("tbNo");
            String printClassName = getRequest().getParameter("printClassName");
            String status = this.getRequest().getParameter("status");
            // This URL is used both for the error redirects and as lastUrl, so the print page can
            // return to this document.
            String url = String.format("FrmPrototypeInspectionReport.modify?tbNo=%s", tbNo);
            if ("0".equals(status)) {
                if (EnableReportSecurity.isOn(this)) {
                    buff1.setValue("msg", Lang.as("当前单据未确认生效，不允许打印"));
                    return new RedirectPage(this, url);
                } else {
                    DataSet dataOut = SpringBean.get(TAppTBOptions.class).GetAllowDraftPrint(
                            this, DataRow.of("TB_", TBType.PIR.name()));
                    if (dataOut.isFail()) {
                        buff1.setValue("msg", dataOut.message());
                        return new RedirectPage(this, url);
                    }

                    if (!dataOut.head().getBoolean("AllowDraftPrint_")) {
                        buff1.setValue("msg",
                                Lang.as("当前单据未确认生效，不允许打印"));
                        return new RedirectPage(this, url);
                    }
                }
            }
            // These buffer entries are how FrmSendPrint learns the print class, the document and
            // the page to go back to.
            buff.setValue("printClassName", printClassName);
            buff.setValue("lastUrl", url);
            buff.setValue("tbNo", tbNo);
        }
        return new RedirectPage(this, "FrmSendPrint");
    }

    /**
     * Action dispatch is handed to the default handler in the parent class.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
