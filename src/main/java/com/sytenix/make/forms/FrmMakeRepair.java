/*
 * Serves the production repair records form through four entry points that hand off to each other.
 * `execute` lists records from `svrMakeRepair.search`. `append` takes a scanned serial number or
 * customer code, creates a record through the service and redirects to `modify` with its repair
 * code. `modify` downloads one record into an edit form, lists the customer codes bound to its
 * serial number and saves through `svrMakeRepair.modify`. `deleteCode` removes one customer-code
 * binding after several checks and logs it. The entry points pass one-shot messages through
 * per-user `MemoryBuffer` instances keyed by form name: `deleteCode` writes into the same
 * "FrmMakeRepair.modify" buffer that `modify` reads its repair code from, then shows and clears
 * its message.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityMany;
import cn.cerc.mis.ado.EntityOne;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.AbstractField;
import cn.cerc.ui.fields.ButtonField;
import cn.cerc.ui.fields.CodeNameField;
import cn.cerc.ui.fields.DateField;
import cn.cerc.ui.fields.DateTimeField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.OptionField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.services.SvrMakeRepair;
import com.sytenix.make.utils.MakeLogs;
import com.sytenix.qc.entity.QCMakeSNBindEntity;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormHorizontal;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * Registered as a prototype-scoped Spring component, so each request gets its own form instance
 * and the autowired services are injected per instance; access requires the make.plan.manage
 * permission.
 */
@Webform(module = "TMake", name = "生产维修管理", group = MenuGroupEnum.基本设置)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmMakeRepair extends CustomForm {

    /**
     * Service that performs search, append, download and modify for repair records; every result
     * is checked with `isFail` before use.
     */
    @Autowired
    private SvrMakeRepair svrMakeRepair;
    /**
     * Resolves user codes to display names, both for the bind-record grid and for the text written
     * to the operation log.
     */
    @Autowired
    private UserList userList;

    /**
     * Builds the search panel and the result list; the search runs on every request, so the first
     * visit already shows the last 30 days.
     */
    @Override
    public IPage execute() {
        UICustomPage page = new UICustomPage(this);

        UIFooter footer = page.getFooter();
        // The footer button leads to the `append` entry point, which creates a record from a
        // scanned code.
        footer.addButton(Lang.as("增加"), "FrmMakeRepair.append");

        // 帮助
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、不良原因、不良现象、解决方案单独维护");

        UISheetUrl section2 = new UISheetUrl(toolbar);
        section2.addItem("FrmMakeRepairDefect", "不良现象");
        section2.addItem("FrmMakeRepairCause", "不良原因");
        section2.addItem("FrmMakeRepairSolve", "解决方案");

        // This buffer is keyed by user code and "FrmMakeRepair", so search conditions and the
        // pending message are kept per user between requests; try-with-resources closes it before
        // the page is returned.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepair")) {
            UIFormHorizontal search = page.createSearch(buff);
            search.setCssClass("search");
            search.setId("search");
            search.setSearchTitle(Lang.as("查询条件"));
            page.setSearchWaitingId(search.getId());

            new StringField(search, Lang.as("查询条件"), "search_text_").setAutofocus(true);
            // 开始日期
            AbstractField dateFrom = new DateField(search, Lang.as("起始日期"), "date_from_")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setRequired(true);
            // Default start date is today minus 30 days, e.g. a visit on the 31st of a month
            // defaults to the 1st of that month.
            search.current().setValue(dateFrom.getField(), new FastDate().inc(Datetime.DateType.Day, -30));

            AbstractField dateTo = new DateField(search, Lang.as("截止日期"), "date_to_")
                    .setPattern("\\d{4}-\\d{2}-\\d{2}").setDialog(DialogConfig.showDateDialog())
                    .setPlaceholder("yyyy-MM-dd").setRequired(true);
            search.current().setValue(dateTo.getField(), new FastDate());

            // The empty key labelled as all statuses is the default, so no status filter is
            // applied unless one is chosen.
            new OptionField(search, "维修状态", "repair_status_").put("", "全部")
                    .copyValues(MakeRepairEntity.RepairStatusEnum.values()).setDefaultValue("");

            // 来源线别(search)
            new CodeNameField(search, Lang.as("来源线别"), "line_code_").setDialog(DialogConfig.showDepartmentDialog());
            // 发现工序(search)
            new CodeNameField(search, Lang.as("发现工序"), "from_step_").setDialog(DialogConfig.showStepDialog());
            // 流转工序(search)
            new CodeNameField(search, Lang.as("流转工序"), "back_step_").setDialog(DialogConfig.showStepDialog());

            new ButtonField(search.getButtons(), Lang.as("查询"), "submit", "search");
            // `readAll` is called only after every search field exists, so each field's value
            // lands in `search.current()`, which is then passed as the service input.
            search.readAll();

            DataRow headIn = search.current();
            DataSet dataSet = svrMakeRepair.search(this, headIn);
            // A failed search replaces the whole list with the service message; no grid is built.
            if (dataSet.isFail()) {
                return page.setMessage(dataSet.message());
            }

            // Phones get a card layout built from VUI blocks; other clients get a tabular grid
            // over the same dataSet.
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock3101 block1 = new VuiBlock3101(chunk);
                block1.slot0(blockStyle.getIt());
                block1.slot1(blockStyle.getRowString(Lang.as("维修单号"), "repair_code_").hideTitle(true));
                // The supplier runs while each row is rendered, so `dataSet.getString` reads the
                // row currently being drawn and each card links to its own record.
                block1.slot2(blockStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmMakeRepair.modify");
                    url.putParam("repairCode", dataSet.getString("repair_code_"));
                    return url.getUrl();
                }));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("产品名称"), "desc_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("不良现象"), "defect_name_"));
                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("不良原因"), "cause_name_"));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(blockStyle.getRowString(Lang.as("发现工序"), "from_name_"));
                block2.slot1(blockStyle.getRowString(Lang.as("不良位置"), "location_"));

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getRowString(Lang.as("流转工序"), "back_name_"));
                // The numeric status is displayed through the enum's value list rather than as a
                // raw number.
                block3.slot1(blockStyle.getRowNumber(Lang.as("维修状态"), "repair_status_")
                        .toList(MakeRepairEntity.RepairStatusEnum.values()));

                new VuiBlock1101(chunk).slot0(blockStyle.getRowString(Lang.as("解决方案"), "slove_name_"));
            } else {
                // Grid columns bind to dataSet field names; `desc_`/`part_code_` and the `*_name_`
                // fields must be supplied by the service search result.
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                // 序
                new ItField(grid).setName(Lang.as("序"));
                // 生产序列号
                new StringField(grid, Lang.as("生产序列号"), "make_sn_", 6).setAlign("center").createUrl((dataRow, url) -> {
                    // The serial number links to the scan step page in a new window, passing the
                    // serial as `tbNo`.
                    url.setSite("FrmScanStepInfo");
                    url.putParam("tbNo", dataRow.getString("make_sn_"));
                    url.setTarget("_blank");
                });
                // 产品名称
                new DescSpecField(grid, Lang.as("产品名称"), "part_code_");
                // 发现工序
                new StringField(grid, Lang.as("发现工序"), "from_name_", 6);
                // 流转工序
                new StringField(grid, Lang.as("流转工序"), "back_name_", 6);
                // 不良现象
                new StringField(grid, Lang.as("不良现象"), "defect_name_", 6);
                // 不良原因
                new StringField(grid, Lang.as("不良原因"), "cause_name_", 6);
                // 解决方案
                new StringField(grid, Lang.as("解决方案"), "slove_name_", 6);
                // 维修时间
                new DateField(grid, Lang.as("维修时间"), "repair_time_");
                // 维修状态
                new RadioField(grid, Lang.as("维修状态"), "repair_status_", 4)
                        .add(MakeRepairEntity.RepairStatusEnum.values())
                        .setAlign("center");

                // 操作
                new OperaField(grid).createUrl((record, url) -> {
                    // The edit link passes the record's repair code, which `modify` then reads as
                    // "repairCode".
                    url.setSite("FrmMakeRepair.modify");
                    url.putParam("repairCode", record.getString("repair_code_"));
                });
            }
            // The message is a one-shot value: it is shown once and then cleared in the buffer so
            // a refresh does not repeat it.
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Shows the scan form; when posted with `opera=append`, it resolves the scanned text to a
     * serial number, creates the repair record and redirects to its edit page.
     */
    public IPage append() {
        UICustomPage page = new UICustomPage(this);
        // The script supplies `initCodeEvent` and `submitForm` used below.
        page.addScriptFile("js/report/FrmMakeRepair.js");
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("增加维修记录"));
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、支持扫描生产序列号、以及客户码");
        // Uses its own buffer name, so messages set here appear only on the append page.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmMakeRepair.appendStep01")) {
            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepair.append");
            // 客户码
            new StringField(form, Lang.as("生产序号"), "qrcode_").setAutofocus(true).setRequired(true);
            page.addScriptCode(html -> html.print("initCodeEvent('qrcode_');"));
            form.readAll();

            UIFooter footer = page.getFooter();
            // The second argument of `submitForm` matches the "append" value checked in `opera`
            // below, which separates a save from a plain page load.
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','append')", form.getId()));
            String submit = getRequest().getParameter("opera");
            if ("append".equals(submit)) {
                String qrcode = getRequest().getParameter("qrcode_");
                // Text containing "i." is treated as a customer code: the part after it is looked
                // up through ApiQRCode, e.g. "abci.XYZ" gives index 3 and code "XYZ"; text without
                // "i." is used directly as the serial number.
                int index = qrcode.indexOf("i.");
                if (index > -1) {
                    String code = qrcode.substring(index + 2, qrcode.length());
                    DataSet dataSet = CspServer.target(ApiQRCode.class)
                            .download(this, DataRow.of("code_", code));
                    // On a successful lookup the JSON in `data_` replaces the scanned text with
                    // its `tb_no_`; if the lookup fails, the original scanned text is passed on
                    // unchanged.
                    if (dataSet.isOk()) {
                        DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));
                        String corpNo = dataRow.getString("corp_no_");
                        qrcode = dataRow.getString("tb_no_");
                        // 若单据绑定的公司与当前用户公司不一至，视为无效
                        if (!corpNo.equals(getCorpNo())) {
                            buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                            return new RedirectPage(this, "FrmMakeRepair.append");
                        }
                    }
                }
                DataRow headIn = new DataRow();
                headIn.setValue("qrcode_", qrcode);
                // The service decides whether the serial number is valid and creates the record;
                // its failure message is shown on the redirected append page.
                DataSet dataOut = svrMakeRepair.append(this, headIn);
                if (dataOut.isFail()) {
                    buff.setValue("msg", dataOut.message());
                    return new RedirectPage(this, "FrmMakeRepair.append");
                }
                String repairCode = dataOut.head().getString("repair_code_");
                // Success goes straight to the edit page, passing the new repair code as the
                // `repairCode` parameter.
                return new RedirectPage(this, String.format("FrmMakeRepair.modify?repairCode=%s", repairCode));
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Edits one repair record and lists the customer codes bound to its serial number, each with a
     * delete link.
     */
    public IPage modify() {
        UICustomPage page = new UICustomPage(this);
        UIHeader header = page.header();
        header.setPageTitle(Lang.as("修改维修记录"));
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section1 = toolbar.getSheetHelp();
        section1.addLine("1、不良原因、不良现象、解决方案请单独维护");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepair.modify")) {
            // Read through the modify buffer, so the redirects from a save or from `deleteCode`,
            // which carry no parameter, still reopen the same record.
            String repairCode = page.getValue(buff, "repairCode");
            DataSet dataOut = svrMakeRepair.download(this, DataRow.of("repair_code_", repairCode));
            if (dataOut.isFail()) {
                return page.setMessage(dataOut.message());
            }

            // The serial number from the downloaded record drives the bind-record query and every
            // delete and log link on this page.
            String serialNo = dataOut.getString("make_sn_");

            UIFormVertical form = page.createForm();
            form.setAction("FrmMakeRepair.modify");

            // 填充数据
            form.current().copyValues(dataOut.current());

            // 维修单号
            new StringField(form, Lang.as("维修单号"), "repair_code_").setReadonly(true);
            // 生产序号
            new StringField(form, Lang.as("生产序号"), "make_sn_").setReadonly(true);
            // 产品名称
            new StringField(form, Lang.as("产品名称"), "part_code_").setReadonly(true);
            // 来源线别
            new StringField(form, Lang.as("来源线别"), "line_name_").setReadonly(true);
            // 发现工序
            new CodeNameField(form, Lang.as("发现工序"), "from_step_").setNameField("from_name_").setRequired(true)
                    .setShowStar(true).setDialog(DialogConfig.showStepDialog());
            // 流转工序
            new CodeNameField(form, Lang.as("流转工序"), "back_step_").setNameField("back_name_").setRequired(true)
                    .setShowStar(true).setDialog(DialogConfig.showStepDialog());
            // 不良现象
            new CodeNameField(form, Lang.as("不良现象"), "defect_code_").setNameField("defect_name_").setRequired(true)
                    .setShowStar(true).setDialog("showRepairDefectDialog");
            // 不良原因
            new CodeNameField(form, Lang.as("不良原因"), "cause_code_").setNameField("cause_name_").setRequired(true)
                    .setShowStar(true).setDialog("showRepairCauseDialog");
            // 不良位置
            new StringField(form, Lang.as("不良位置"), "location_");
            // 解决方案
            new CodeNameField(form, Lang.as("解决方案"), "slove_code_").setNameField("slove_name_").setRequired(true)
                    .setShowStar(true).setDialog("showRepairSloveDialog");
            // 维修内容
            new StringField(form, Lang.as("维修内容"), "content_");
            // 维修备注
            new StringField(form, Lang.as("维修备注"), "remark_");
            // 维修人员
            new CodeNameField(form, Lang.as("维修人员"), "repair_user_").setNameField("repair_name_")
                    .setDialog(DialogConfig.showsalesmanDialog());
            // 维修时间
            new DateTimeField(form, Lang.as("维修时间"), "repair_time_");
            // 维修状态
            new OptionField(form, Lang.as("维修状态"), "repair_status_")
                    .copyValues(MakeRepairEntity.RepairStatusEnum.values());
            // 来源订单
            new StringField(form, Lang.as("原始订单"), "origin_order_").setReadonly(true);

            // 绑定工序缓存
            BatchCache<WorkStepEntity> workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
            // 工序记录明细查询
            DataSet dataSet = EntityMany.open(this, QCMakeSNBindEntity.class, where -> {
                where.eq("make_sn_", serialNo);
            }).dataSet();
            // The dataSet is made writable because the loop below adds `step_name_` and
            // `create_name_` values that are not stored in the bind entity.
            dataSet.setReadonly(false);
            // Bind records are shown in `UID_` order.
            dataSet.setSort(new String[] { "UID_" });
            while (dataSet.fetch()) {
                // Each row's step code is resolved to a step name through the batch cache, and its
                // creator code to a user name.
                String stepBind = dataSet.getString("step_code_");
                String createUser = dataSet.getString("create_user_");
                dataSet.setValue("step_name_", workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind));
                dataSet.setValue("create_name_", userList.getName(createUser));
            }
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                // Used only for the custom delete-link slot, which the default block style does
                // not provide.
                SsrChunkStyleCommon chunkStyle = new SsrChunkStyleCommon();

                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("客户码"), "qrcode_").hideTitle(true));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getRowNumber(Lang.as("复扫次数"), "repeat_"));
                // The delete link sends both the serial number and the row's customer code, and
                // `deleteCode` checks that the two belong together.
                line2.slot1(chunkStyle.getCustomString("", "opera1", () -> {
                    UIUrl url = new UIUrl().setText(Lang.as("删除"));
                    url.setSite("FrmMakeRepair.deleteCode").putParam("serialNo", serialNo)
                            .putParam("qrcode", dataSet.getString("qrcode_"));
                    return url.toString();
                }));
            } else {
                // The highlight value from the modify buffer is passed to the page script
                // `initTrBgColor`.
                String highlight = buff.getString("highlight");
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                // 序号
                new ItField(grid);
                // 客户码
                new StringField(grid, Lang.as("客户码"), "qrcode_", 12).createUrl((row, url) -> {
                    url.setSite("FrmScanStepInfo.logs");
                    url.putParam("serialNo", serialNo);
                    url.putParam("qrcode", row.getString("qrcode_"));
                    url.setTarget("_blank");
                });
                // 来源工序
                new StringField(grid, Lang.as("来源工序"), "step_name_", 6);
                // 绑码人员
                new StringField(grid, Lang.as("绑码人员"), "create_name_", 6);
                // 操作
                new OperaField(grid).createUrl((row, url) -> {
                    url.setSite("FrmMakeRepair.deleteCode");
                    url.putParam("serialNo", serialNo);
                    url.putParam("qrcode", row.getString("qrcode_"));
                }).setValue("删除");

                page.addScriptCode(html -> {
                    html.print("initTrBgColor('%s');", highlight);
                });
            }

            // Read after all fields and the grid are set up, so a posted form replaces the
            // downloaded values in `form.current()` before saving.
            form.readAll();

            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("保存"), String.format("javascript:submitForm('%s','modify')", form.getId()));
            String submit = getRequest().getParameter("opera");
            // Only a post from the save button, which sends opera=modify, calls the service; a
            // failure is shown on this page without redirecting.
            if ("modify".equals(submit)) {
                DataRow headIn = form.current();
                DataSet modify = svrMakeRepair.modify(this, headIn);
                if (modify.isFail()) {
                    return page.setMessage(modify.message());
                }
                // After a successful save the page redirects to itself, so a browser refresh
                // reloads the record instead of posting again.
                buff.setValue("msg", "保存成功");
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            String msg = page.getValue(buff, "msg");
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return page;
    }

    /**
     * Removes the binding between one customer code and a serial number; every outcome writes a
     * message to the modify buffer and redirects back to `modify`.
     */
    public IPage deleteCode() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmMakeRepair.modify")) {
            String qrcode = getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", Lang.as("客户码不允许为空"));
                // Both empty-parameter failures also set a `warn` flag in the buffer, which the
                // other failures do not.
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            String serialNo = getRequest().getParameter("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", "序列号不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }

            // The bind entity is opened by the customer code as its key.
            EntityOne<QCMakeSNBindEntity> entity = EntityOne.open(this, QCMakeSNBindEntity.class, qrcode);
            if (entity.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 客户码信息不存在"), qrcode));
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }

            // 客户码绑定记录
            QCMakeSNBindEntity bind = entity.get();
            // The code must be bound to the serial number from the link; otherwise nothing is
            // deleted.
            if (!serialNo.equals(bind.getMake_sn_())) {
                buff.setValue("msg", String.format(Lang.as("%s 客户码未绑定生产序列号 %s"), qrcode, serialNo));
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            // 维修状态是否为【待维修】或【维修中】
            Optional<MakeRepairEntity> repair = EntityMany
                    .open(this, MakeRepairEntity.class, where -> where.eq("make_sn_", serialNo))
                    .stream()
                    .filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修)
                            || item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            // Deletion requires at least one repair record for this serial number that is in the
            // 待维修 or 维修中 state.
            if (repair.isEmpty()) {
                buff.setValue("msg", Lang.as("只有【待维修】或【维修中】才允许删除客户码"));
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            // 工序
            BatchCache<WorkStepEntity> workStep = EntityQuery.findBatch(this, WorkStepEntity.class);
            // The step the code was bound at must exist in the work-step cache.
            Optional<WorkStepEntity> optional = workStep.get(bind.getStep_code_());
            if (optional.isEmpty()) {
                buff.setValue("msg", String.format(Lang.as("%s 工序不存在"), bind.getStep_code_()));
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            // 贴码生产模式不允许删除
            if (optional.get().getMakeType_() == WorkStepEntity.MakeTypeEnum.贴码) {
                buff.setValue("msg", String.format(Lang.as("%s 贴码生产模式不支持删除客户码"), qrcode));
                return new RedirectPage(this, "FrmMakeRepair.modify");
            }
            // 删除绑定信息
            entity.delete();
            // 记录操作日志
            String content;
            MakeLogs logs;
            // The log text names the acting user, the customer code and the serial number.
            content = String.format("%s 使用生产维修菜单删除了客户码 %s 与生产序列号 %s 的绑定", userList.getName(getUserCode()),
                    qrcode, serialNo);
            // The deletion is recorded under the 解码 log type, keyed by serial number and customer
            // code.
            logs = MakeLogs.解码;
            logs.append(this, serialNo, qrcode, content);

            // The success message reaches the user through the buffer that `modify` displays after
            // the redirect.
            buff.setValue("msg", String.format(Lang.as("%s 客户码删除成功"), qrcode));
        }
        return new RedirectPage(this, "FrmMakeRepair.modify");
    }

    /**
     * Dispatches entry-point calls through the base class's default handling.
     */
    @Override
    public String _call(String funcCode) throws Exception {
        return super.callDefault(funcCode);
    }
}
