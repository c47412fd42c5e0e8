package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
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
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import com.sytenix.make.entity.MakePartItemBindEntity;
import com.sytenix.make.entity.MakePartItemInfoEntity;
import com.sytenix.make.entity.MakeRepairEntity;
import com.sytenix.make.entity.MakeSerialScanEntity;
import com.sytenix.stock.entity.WPProcDetailEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.parts.UIFormVertical;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.person.entity.PhrEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Permission("make.plan.manage")
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    @Autowired
    private UserList userList;

    // 校验单号是否合格，并获取失败原因或成功提示信息
    record Template(boolean pass, String message) {
    }

    // 查询派工单、生产序号、产品部件绑定表、是否合格等信息
    public IPage queryItem() {
        UICustomPage page = new UICustomPage(this);
        page.addScriptFile("js/report/FrmScanStepInfo.js");
        page.addScriptCode(html -> html.print("initHeartbeat(0);"));

        UIHeader header = page.getHeader();
        header.setPageTitle("校验商品部件");
        UIToolbar toolbar = page.getToolBar();
        UISheetHelp section = toolbar.getSheetHelp();
        section.addLine("1、适用于生产部件扫码确认");

        // This buffer key is shared with checkItem, which leaves msg, warn and highlight here for
        // the next render of this page; the redirects below use the separate "FrmScanStepInfo"
        // buffer instead.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo.queryItem")) {
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return page.setMessage(Lang.as("生产序列号不允许为空"));
            }

            // The work order number is the text before the first dot, e.g. "WK001.3" gives
            // "WK001"; a serial with no dot is used whole.
            String wkNo = serialNo.split("\\.")[0];
            String stepInfo = UrlRecord.builder("FrmScanStepInfo")
                    .put("tbNo", serialNo).build().getUrl();
            header.addLeftMenu(stepInfo, this.getName());

            // 获取默认的扫码工序与代码
            String stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    // The redirect goes to the FrmScanStepInfo page, so the message is written to
                    // that page's buffer, not to this one.
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }
            var step = stepOption.get();
            String stepName = step.getStepName_();

            // 校验员工号是否存在
            String staffCode = BomStaffCode.value(this);
            var staffOption = EntityQuery.findOne(this, PhrEntity.class, staffCode);
            if (staffOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置用户员工工号"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            UIFormVertical form = page.createForm();
            form.setAction("FrmScanStepInfo.queryItem");
            // 下载派工单信息
            DataSet dataOut = ManufactureServices.TAppMakePlan.download.callLocal(this, DataRow.of(
                    "TBNo_", wkNo,
                    "isWorkPlanInfo", true)).elseThrow();
            // With no work order row the page returns before any form fields, grid or scan box are
            // built.
            if (dataOut.eof()) {
                page.setMessage(Lang.as("未找到派工单相关记录"));
                return page;
            }
            new StringField(form, "生产序列号", "SerialNo").setValue(serialNo).setReadonly(true);
            new StringField(form, "派工单号", "WKNo_").setValue(wkNo).setReadonly(true);
            new StringField(form, "派工日期", "TBDate_").setValue(dataOut.getFastDate("TBDate_").getDate()).setReadonly(true);
            new StringField(form, Lang.as("派工部门"), "DeptName").setValue(dataOut.getString("DeptName")).setReadonly(true);
            WPProcDetailEntity.WorkPlanStatusEnum status = dataOut.getEnum("WKStatus", WPProcDetailEntity.WorkPlanStatusEnum.class);
            new StringField(form, Lang.as("生产状态"), "WKStatus").setValue(status.name()).setReadonly(true);
            new StringField(form, Lang.as("订单号"), "OrdNo_").setValue(dataOut.getString("OrdNo_") + "-" + dataOut.getString("OrdIt_")).setReadonly(true);
            new StringField(form, Lang.as("品名规格"), "DescSpec").setValue(dataOut.getString("Desc_") + "，" + dataOut.getString("Spec_")).setReadonly(true);
            new StringField(form, Lang.as("派工数量"), "Num_").setValue(Utils.formatFloat("#.##", dataOut.getDouble("Num_"))).setReadonly(true);

            // 判断序列号是否存在绑定记录，如果没有创建绑定记录
            String partCode = dataOut.getString("PartCode_");

            // 获取工序
            var workStep = EntityQuery.findBatch(this, WorkStepEntity.class);

            // 如果部件绑定信息为空，则创建绑定记录
            var bindList = EntityMany.open(this, MakePartItemBindEntity.class, sql -> sql.eq("make_sn_", serialNo).eq("step_code_", stepCode));
            // Bind rows are created only on the first visit for a serial and step; later changes
            // to the part item list are not picked up once rows exist.
            if (bindList.isEmpty()) {
                var items = EntityMany.open(this, MakePartItemInfoEntity.class, sql -> sql.eq("part_code_", partCode).eq("step_code_", stepCode));
                // With no part items for this step only a warning is set; the empty list is still
                // inserted and the page renders an empty grid.
                if (items.isEmpty()) {
                    buff.setValue("warn", true);
                    buff.setValue("msg", Lang.as(String.format(Lang.as("%s 工序不需要检验商品部件"), stepName)));
                }
                List<MakePartItemBindEntity> list = new ArrayList<>();
                items.forEach(info -> {
                    MakePartItemBindEntity item = new MakePartItemBindEntity();
                    item.setWk_no_(wkNo);
                    item.setMake_sn_(serialNo);
                    item.setStep_code_(stepCode);
                    item.setPart_code_(partCode);
                    item.setItem_code_(info.getItem_code_());
                    // New bind rows start with inspect_ at 0 and no inspector, which checkItem
                    // treats as not yet scanned.
                    item.setInspect_(0);
                    item.setInspector_("");
                    list.add(item);
                });
                bindList.insert(list);
            }

            // 查询部件绑定信息
            DataSet dataSet = EntityMany.open(this, MakePartItemBindEntity.class, sql -> {
                sql.eq("make_sn_", serialNo).eq("step_code_", stepCode);
            }).dataSet();
            // The loop below writes step_name_ and replaces the inspector code with a display
            // name, so the set must be writable; nothing here posts these values back.
            dataSet.setReadonly(false);
            dataSet.setSort("item_code_");
            while (dataSet.fetch()) {
                String stepBind = dataSet.getString("step_code_");
                String stepNoName = workStep.getOrDefault(WorkStepEntity::getStepName_, stepBind);
                dataSet.setValue("step_name_", stepNoName);
                String inputUser = dataSet.getString("inspector_");
                dataSet.setValue("inspector_", userList.getName(inputUser));
            }
            if (isPhone()) {
                VuiChunk chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataSet).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();
                VuiBlock2101 line1 = new VuiBlock2101(chunk);
                line1.slot0(blockStyle.getIt());
                line1.slot1(blockStyle.getRowString(Lang.as("部件码"), "item_code_").hideTitle(true));

                VuiBlock2101 line2 = new VuiBlock2101(chunk);
                line2.slot0(blockStyle.getBoolean(Lang.as("已扫描"), "inspect_").trueText("✔").falseText(""));
                line2.slot1(blockStyle.getRowString(Lang.as("检验员"), "inspector_"));
            } else {
                // 表格
                String highlight = buff.getString("highlight");
                DataGrid grid = page.createGrid(page.getContent(), dataSet);
                new ItField(grid);
                new StringField(grid, Lang.as("部件码"), "item_code_", 12);
                new StringField(grid, Lang.as("已扫描"), "inspect_", 4).createText((dataRow, html) -> {
                    int inspect = dataRow.getInt("inspect_");
                    if (inspect > 0) {
                        html.print("<font class='emoji'>✔</font>");
                    }
                }).setAlign("center");
                new StringField(grid, Lang.as("使用工序"), "step_name_", 6);
                new StringField(grid, Lang.as("检验员"), "inspector_", 6);
                // highlight is set by checkItem after a good scan and cleared at the end of this
                // method, so the row is marked on one render only.
                page.addScriptCode(html -> html.print("initTrBgColor('item_code_', '%s');", highlight));
                // 扫码提交
                new UIDiv(page.getContent()).setText(Lang.as("扫部件码"));
                UIForm form3 = new UIForm(page.getContent());
                form3.setId("form3");
                form3.setAction("FrmScanStepInfo.checkItem");
                new StringField(form3, Lang.as("扫码"), "item_code");
                page.addScriptCode(html -> html.print("initCodeEvent('item_code');"));
            }

            // 校验合格的序列号
            if (Utils.isNotEmpty(stepCode)) {
                // 判断是否可以继续扫码
                Template template = this.verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                        buff2.setValue("msg", template.message);
                        buff2.setValue("warn", true);
                        return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                    }
                }
            }
            UIFooter footer = page.getFooter();
            footer.addButton(Lang.as("准备扫码"), "javascript:focusScan('item_code')");

            String msg = page.getValue(buff, "msg");
            // The message is shown once and then cleared from the buffer, so a plain refresh does
            // not repeat it.
            if (!"".equals(msg)) {
                page.setMessage(msg);
                buff.setValue("msg", "");
            }

            boolean warn = buff.getBoolean("warn");
            // The warning sound plays once per flag; the flag is reset right after.
            if (warn) {
                page.addScriptCode(html -> {
                    html.print("playWarnVoice();");
                });
                buff.setValue("warn", "");
            }
            buff.setValue("highlight", "");
        }
        return page;
    }

    // 检验扫描的部件码
    public IPage checkItem() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo.queryItem")) {
            // 扫码的部件码
            String itemCode = this.getRequest().getParameter("item_code");
            if (Utils.isEmpty(itemCode)) {
                buff.setValue("msg", "部件码不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // The serial comes from the buffer that queryItem fills, not from this request, so
            // this action only works after queryItem has run.
            String serialNo = buff.getString("serialNo");
            if (Utils.isEmpty(serialNo)) {
                buff.setValue("msg", Lang.as("序列号不允许为空"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }
            String wkNo = serialNo.split("\\.")[0];

            // 检查是否是扫描的单据二维码，如果是进行页面切换
            int index = itemCode.indexOf("i.");
            if (index > -1) {
                String code = itemCode.substring(index + 2, itemCode.length());
                var dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
                if (dataSet.isOk()) {
                    DataRow dataRow = new DataRow().setJson(dataSet.getString("data_"));
                    String corpNo = dataRow.getString("corp_no_");
                    String makeSN = dataRow.getString("tb_no_");
                    if (!corpNo.equals(this.getCorpNo())) {
                        buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                        buff.setValue("warn", true);
                        return new RedirectPage(this, "FrmScanStepInfo.queryItem");
                    }
                    String[] split = makeSN.split("\\.");
                    // The page switches only when the QR serial has a dot and belongs to the same
                    // work order. Any other case falls through and the scan is checked as a part
                    // code.
                    if (split.length > 1) {
                        String tbNo = split[0];
                        if (tbNo.equals(wkNo)) {
                            String searchCode = UrlRecord.builder("FrmScanStepInfo.queryItem")
                                    .put("wkNo", tbNo)
                                    .put("serialNo", makeSN)
                                    .build().getUrl();
                            return new RedirectPage(this, searchCode);
                        }
                    }
                }
            }
            // 检查序列号是否在维修状态
            var repair = EntityMany.open(this, MakeRepairEntity.class, sql -> {
                sql.eq("make_sn_", serialNo);
            }).stream().filter(item -> item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.待维修) ||
                            item.getRepair_status_().equals(MakeRepairEntity.RepairStatusEnum.维修中))
                    .findFirst();
            if (repair.isPresent()) {
                buff.setValue("msg", Lang.as("生产序列号处于维修状态"));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 检查序列号的生产节点是否存在有工序是 FAIL
            var defectOpt = EntityMany.open(this, MakeSerialScanEntity.class, sql -> {
                sql.eq("serial_no_", serialNo);
            }).stream().filter(MakeSerialScanEntity::getDefect_).findFirst();
            if (defectOpt.isPresent()) {
                buff.setValue("msg", String.format(Lang.as("%s 生产工序标记为 FAIL"), serialNo));
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 获取默认的扫码工序与代码
            String stepCode = PieceDefaultStepCode.value(this);
            var stepOption = EntityQuery.findOne(this, WorkStepEntity.class, stepCode);
            if (stepOption.isEmpty()) {
                try (MemoryBuffer buff2 = new MemoryBuffer(BufferType.getUserForm, this.getUserCode(), "FrmScanStepInfo")) {
                    buff2.setValue("msg", Lang.as("请先设置录入工序代码"));
                    buff2.setValue("warn", true);
                    return new RedirectPage(this, String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            // 检查部件是否存在
            var entityOne = EntityOne.open(this, MakePartItemBindEntity.class, serialNo, stepCode, itemCode);
            if (entityOne.isEmpty()) {
                buff.setValue("msg", "无效的产品部件码");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }
            var entity = entityOne.get();
            // 检查部件重复验证
            Integer inspect = entity.getInspect_();
            // A part already counted is rejected instead of being counted again; a null count is
            // treated as not scanned.
            if (inspect != null && inspect >= 1) {
                buff.setValue("msg", "请扫描下一个序列号");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo.queryItem");
            }

            // 更新部件
            entityOne.update(item -> {
                // After one good scan the count goes from 0 to 1, and the line above then blocks
                // any rescan.
                item.setInspect_(item.getInspect_() + 1); // 已扫描
                item.setInspector_(this.getUserCode());   // 检验员
            });

            // queryItem reads this value to colour the matching row.
            buff.setValue("highlight", itemCode);
            buff.setValue("msg", Lang.as("部件码与生产工序一致"));
        }
        return new RedirectPage(this, "FrmScanStepInfo.queryItem");
    }

    /**
     * Calls are routed through the default dispatcher of the base form.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    /**
     * Finds the first step before stepCode that is not done. With the data below it prints
     * "T240002": T240001 is done, T240002 is not, and the loop stops before reaching T240005.
     */
    public static void main(String[] args) {
        // 模拟数据：步骤列表 + 检验状态（true=已完成，false=未完成）
        Map<String, Boolean> items = new LinkedHashMap<>();
        items.put("T240001", true);
        items.put("T240002", false);
        items.put("T240003", false);
        items.put("T240004", false);
        items.put("T240005", false);

        String stepCode = "T240005";

        // 查找当前工序之前第一条未完成的工序
        String illegalStep = "";
        for (Map.Entry<String, Boolean> entry : items.entrySet()) {
            // Reaching the current step ends the search, so steps after it are never checked, and
            // an empty result means every earlier step is done.
            if (stepCode.equals(entry.getKey())) {
                // 只判断当前工序代码之前的工序
                break;
            }
            if (!entry.getValue()) {
                illegalStep = entry.getKey();
                break;
            }
        }
        System.out.println(illegalStep);
    }

}
