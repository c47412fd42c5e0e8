/*
 * Shows dispatch progress for the orders of one manufacturing process, picked by the procCode
 * request parameter or, failing that, by the user's saved MyWorkStepNo option. The list of enabled
 * processes is loaded first; on a kanban client it only supplies the header title, after which
 * four data cards are mounted and the method returns. Otherwise a search form with a process
 * dropdown fills headIn, and SvrWorkStepProgress returns one row per order with one field per work
 * step. The code turns those step fields into group columns whose values never rise from an
 * earlier step to a later one, and it saves the chosen process back as the user's option. The rows
 * are then rendered as a desktop grid or as phone chunks.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.other.VuiDataCardRuntime;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.qc.service.SvrWorkStepProgress;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.options.corp.CustomCorpNoShowName;
import site.diteng.common.admin.services.options.user.MyWorkStepNo;
import site.diteng.common.my.forms.IKanban;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.my.utils.DataCardTemplateBuilder;
import site.diteng.common.sign.PdmServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

/**
 * 车间工序进度看板
 */
@Webform(module = "TMake", name = "车间进度看板", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmProcessTechnologyReport extends CustomForm implements IKanban {
    /**
     * Returns the per-order, per-step progress rows for the process held in headIn.
     */
    @Autowired
    private SvrWorkStepProgress svrWorkStepProcess;

    @Override
    public IPage execute() throws Exception {
        var page = new UICustomPage(this);
        var toolbar = page.getToolBar(this);

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查询制程未完成订单的派工情况。"));
        // The request parameter takes priority; the stored user option is only the fallback, and
        // the same option is written back further down.
        var procCode = getRequest().getParameter("procCode");
        if (Utils.isEmpty(procCode)) {
            procCode = MyWorkStepNo.value(this);
        }
        DataRow headIn = new DataRow();
        {
            // Only processes with Disable_=false are listed, and a failure ends the page with the
            // service message before any layout is built.
            ServiceSign svr = PdmServices.TAppBOM.SearchBOMProcess.callLocal(this, DataRow.of("Disable_", "false"));
            if (svr.isFail())
                return page.setMessage(svr.message());
            var processData = svr.dataOut();
            headIn.setValue("ProcCode_", procCode);

            if (getClient().isKanban()) {
                page.addScriptCode(html -> {
                    html.print("initKanbanFontSize();");
                    html.print("initKanbanTime();");
                });

                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                new UIImage(page.getContent()) //
                        .setSrc(imageConfig.Kanban_Bg()) //
                        .setCssClass("kanbanBg");
                var corpName = CustomCorpNoShowName.getShortName(this);

                var header = new UIDiv(page.getContent()) //
                        .setCssClass("kanbanHeader");
                var headerBg = new UIDiv(header);
                {
                    new UIDiv(headerBg);
                    new UIImage(headerBg).setSrc(imageConfig.Kanban_Header_Bg());
                    new UIDiv(headerBg);
                }

                var headerContent = new UIDiv(header);
                {
                    new UIDiv(headerContent) //
                            .setText(corpName);
                    var headerTitle = new UIDiv(headerContent);
                    {
                        // Moves the cursor to the row whose Code_ matches, so the title below uses
                        // that process's Name_.
                        processData.locate("Code_", procCode);
                        new UISpan(headerTitle) //
                                .setText(processData.getString("Name_") + Lang.as("车间看板"));
                    }
                    var headerIcon = new UIDiv(headerContent);
                    {
                        new UISpan(headerIcon) //
                                .setText("").setCssClass("currentTime");
                        String deviceId = getClient().getId();
                        if (!Utils.isEmpty(deviceId) && deviceId.length() > 6) {
                            // 取后6位，转大写
                            deviceId = deviceId.substring(deviceId.length() - 6).toUpperCase();
                        }
                        new UISpan(headerIcon) //
                                .setText(deviceId);

                        var deviceToggle = new UIA(headerIcon);
                        {
                            var urlRecord = new UrlRecord();
                            urlRecord.setSite(getClass().getSimpleName());
                            urlRecord.putParam("device", "pc");
                            deviceToggle.setHref(urlRecord.getUrl());

                            new UIImage(deviceToggle) //
                                    .setSrc(imageConfig.Kanban_Icon_Pc());
                            new UIImage(deviceToggle) //
                                    .setSrc(imageConfig.Kanban_Icon_Pc_Hover());
                        }
                    }
                }

                var templateId = DataCardTemplateBuilder.buildTemplateId(getClass().getSimpleName());

                var dataCardList = new UIDiv(page.getContent()) //
                        .setId("dataCardList");
                {
                    // All four cards share the template id built above and are mounted into
                    // dataCardList in array order.
                    var cardArray = new String[] { "CardWorkShopSchedule", "CardShopLoad", "CardShopEfficiency",
                            "CardShopNotification" };
                    for (var code : cardArray) {
                        var cardEnv = new VuiDataCardRuntime(this, page);
                        cardEnv.templateId(templateId) //
                                .setPageCode(String.format("%s.execute", code));
                        cardEnv.getCanvas().setOwner(dataCardList);
                    }
                }
                // The kanban path returns here, so it skips the search form, the progress query
                // and the saving of the user option.
                return page;
            }
            page.addScriptFile("js/make/FrmProcessTechnologyReport.js");
            // 查询条件制程选择列表
            LinkedHashMap<String, String> processMap = new LinkedHashMap<>();
            // Fetch order is kept, so the dropdown lists processes in the order the service
            // returned them; when headIn has no ProcCode_ yet, the first process fetched becomes
            // the default.
            while (processData.fetch()) {
                if (!headIn.hasValue("ProcCode_"))
                    headIn.setValue("ProcCode_", processData.getString("Code_"));
                processMap.put(processData.getString("Code_"), processData.getString("Name_"));
            }
            var search = new VuiForm(page.getContent());
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            search.dataRow(headIn);
            // 制程
            var formStyle = search.defaultStyle();
            var formStyleExtends = new SsrFormStyleExtends();
            search.addBlock(formStyleExtends.getCustomSearchButton(
                    formStyle.getString(Lang.as("制程"), "ProcCode_").toMap(processMap)));
            // 搜索
            search.loadConfig(this);
            // The request's submitted search values are read into the bound headIn, so a process
            // picked in the form replaces the default before the query runs.
            search.readAll(getRequest(), "submit", "search");

            // 查询详细内容
            DataSet dataOut = svrWorkStepProcess.getProcStepProcess(this, headIn);
            // 重组
            String str = dataOut.head().getString("set") //
                    .replace("[", "") //
                    .replace("]", "");
            // The head field "set" holds items of the form code`name. For example, "[A`Cut,
            // B`Weld]" loses its brackets, splits into "A`Cut" and " B`Weld", and after trimming
            // maps A to Cut and B to Weld; empty items and items without a name are skipped.
            String[] set = str.split(",");
            LinkedHashMap<String, String> fields = new LinkedHashMap<>();
            for (String item : set) {
                if (Utils.isEmpty(item))
                    continue;
                String[] arr = item.trim().split("`");
                String stepCode = arr[0];
                if (arr.length <= 1 || Utils.isEmpty(arr[1]))
                    continue;
                String stepName = arr[1];
                fields.put(stepCode, stepName);
            }

            // Copies the step codes in map order into a list, so the loop below can walk them by
            // index from last to first.
            ArrayList<String> list = new ArrayList<>();
            fields.keySet().forEach(key -> {
                list.add(key);
            });
            // 通过车间重新组织一下字段顺序, 用于界面展示的字段顺序
            ArrayList<String> outFields = new ArrayList<>();
            // For each row the steps are walked from last to first, and every step is raised to
            // the largest value of itself and all later steps. With steps A, B and C holding 5, 8
            // and 3, C stays 3, B becomes 8 and A becomes 8. Each step's group column takes the
            // largest adjusted value of its steps, and outFields gathers the group names in
            // reverse step order.
            dataOut.forEach(row -> {
                // 不允许后面的数值大于前面的
                double num = 0D;
                for (int i = list.size(); i > 0; i--) {
                    String stepCode = list.get(i - 1);
                    num = Math.max(num, row.getDouble(stepCode));
                    row.setValue(stepCode, num);

                    String groupName = fields.get(stepCode);
                    if (!outFields.contains(groupName))
                        outFields.add(groupName);
                    row.setValue(groupName, Math.max(row.getDouble(groupName), num));
                }
            });
            // Reversing restores the forward step order of the groups, and that order is used for
            // the display columns.
            var reversed = outFields.reversed();
            // Puts the dataset cursor back on the first row before the grid or chunk reads it.
            dataOut.first();

            {
                // Stores the selected process as the user's MyWorkStepNo option, which the
                // fallback at the top reads on the next visit without procCode; a failed save ends
                // the page with its message.
                DataSet optionData = new DataSet();
                optionData.head().setValue("UserCode", getUserCode());
                optionData.append() //
                        .setValue("Code_", MyWorkStepNo.class.getSimpleName()) //
                        .setValue("Value_", headIn.getString("ProcCode_"));
                var optionSvr = CspServer.target(ApiUserOption.class).SaveUserOptions(this, optionData);
                if (optionSvr.isFail())
                    return page.setMessage(optionSvr.message());
            }
            if (!getClient().isPhone()) {
                var grid = page.createGrid(page.getContent(), dataOut);
                // 管理编号、产品型号、订单交期、上线时间、排产量、各工序数、入库数、报废数、合格率
                new ItField(grid);
                new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                new StringField(grid, Lang.as("产品型号"), "ModelCode_", 6);
                new StringField(grid, Lang.as("订单交期"), "OutDate_", 6);
                new StringField(grid, Lang.as("上线时间"), "TBDate_", 6);
                new DoubleField(grid, Lang.as("排产量"), "Num", 4);
                reversed.forEach(outField -> {
                    new DoubleField(grid, outField, outField, 4);
                });
                new DoubleField(grid, Lang.as("入库数"), "InNum_", 4);
                new DoubleField(grid, Lang.as("报废数"), "SrcapNum_", 4);
                // 合格率=入库数/(入库数+报废数)
                new StringField(grid, Lang.as("合格率"), "Rate_", 4).createText((record, html) -> {
                    double inNum = record.getDouble("InNum_");
                    double srcapNum = record.getDouble("SrcapNum_");
                    double total = inNum + srcapNum;
                    if (total > 0)
                        html.println("%s%%", Utils.roundTo(inNum * 100 / total, -2));
                });

                if (!getClient().isKanban()) {
                    var kanbanUrl = new UrlRecord() //
                            .setSite(this.getClass().getSimpleName()) //
                            .putParam("device", "kanban") //
                            .putParam("procCode", headIn.getString("ProcCode_"));
                    page.getFooter().addButton(Lang.as("切换到看板模式"), kanbanUrl.getUrl());
                }
            } else {
                var chunk = new VuiChunk(page.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                var chunkStyle = chunk.defaultStyle();

                var block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("产品型号"), "ModelCode_"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("排产量"), "Num"));

                // On a phone, each group column gets its own one-slot block, in the same order as
                // the grid columns.
                reversed.forEach(outField -> {
                    new VuiBlock1101(chunk).slot0(chunkStyle.getRowNumber(outField, outField));
                });
            }
        }

        return page;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public String getKanbanName() {
        return Lang.as("工序进度看板");
    }

}
