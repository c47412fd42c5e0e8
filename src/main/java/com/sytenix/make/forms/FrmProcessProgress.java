/*
 * Builds the production progress page for unfinished production orders in one of two layouts,
 * chosen by the client type. On a kanban client it draws a header with the short company name, the
 * title, a clock span, a shortened device id and a link back to the pc view. It then mounts the
 * "CardMakeData" data card into the dataCardList div, and the injected scripts initKanbanFontSize
 * and initKanbanTime set the font size and the clock. Otherwise it calls SvrProcessProgress.search
 * and lays out Process1..ProcessN columns, as a grid on desktop or as paired chunk rows on a
 * phone. A pending "msg" kept in the per-user memory buffer is shown once and then cleared.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceExecuteException;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.other.VuiDataCardRuntime;
import cn.cerc.ui.vcl.UIA;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UISpan;

import com.sytenix.make.services.SvrProcessProgress;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.corp.CustomCorpNoShowName;
import site.diteng.common.my.forms.IKanban;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.utils.DataCardTemplateBuilder;

/**
 * 生产制程进度汇总表
 */
@Webform(module = "TMake", name = "生产进度看板", group = MenuGroupEnum.其它工具)
@Permission("make.plan.manage")
@Component
@Scope("prototype")
public class FrmProcessProgress extends CustomForm implements IKanban {

    /**
     * Supplies the dataset for the non-kanban layouts; the kanban branch never calls it, because
     * its cards load their own data.
     */
    @Autowired
    private SvrProcessProgress progress;

    @Override
    public IPage execute() throws ServiceExecuteException {
        var page = new UICustomPage(this);
        var toolbar = page.getToolBar(this);
        page.disableHelp();

        var section1 = new UISheetHelp(toolbar);
        section1.addLine(Lang.as("查看未结案的生产订单制程进度汇总"));
        // The kanban branch has no early return; both branches end at the single return at the
        // bottom of execute.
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
                    new UISpan(headerTitle) //
                            .setText(Lang.as("生产进度看板"));
                }
                var headerIcon = new UIDiv(headerContent);
                {
                    new UISpan(headerIcon) //
                            .setText("").setCssClass("currentTime");
                    String deviceId = getClient().getId();
                    // Only ids longer than six characters are cut to their last six and
                    // upper-cased, e.g. "ab12cd34ef" becomes "CD34EF"; shorter ids are shown
                    // unchanged, in their original case.
                    if (!Utils.isEmpty(deviceId) && deviceId.length() > 6) {
                        // 取后6位，转大写
                        deviceId = deviceId.substring(deviceId.length() - 6).toUpperCase();
                    }
                    new UISpan(headerIcon) //
                            .setText(deviceId);
                    var deviceToggle = new UIA(headerIcon);
                    {
                        // Points to this same form with device=pc, so the kanban screen can switch
                        // back to the desktop layout; both images are placed in the link,
                        // presumably as its normal and hover states.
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

            // One template id, derived from the class's simple name, is shared by every card
            // created in the loop below.
            var templateId = DataCardTemplateBuilder.buildTemplateId(getClass().getSimpleName());

            var dataCardList = new UIDiv(page.getContent()) //
                    .setId("dataCardList");
            {
                var cardArray = new String[] { "CardMakeData" };
                // Each code gets its own card runtime, whose canvas is moved under dataCardList;
                // adding a code to cardArray adds one more card with page code "<code>.execute".
                for (var code : cardArray) {
                    var cardEnv = new VuiDataCardRuntime(this, page);
                    cardEnv.templateId(templateId) //
                            .setPageCode(String.format("%s.execute", code));
                    cardEnv.getCanvas().setOwner(dataCardList);
                }
            }
        } else {
            page.addScriptFile("js/make/FrmProcessProgress.js");
            // The buffer is keyed by buffer type, user code and form name, and try-with-resources
            // closes it after the message is read and cleared below.
            try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, //
                    this.getUserCode(), "FrmProcessProgress")) {
                // A failed search is raised as an exception rather than rendered as a message.
                DataSet dataOut = progress.search(this).elseThrow();
                DataRow dataRow = dataOut.head();
                // The head field ProcessTotal_ tells how many ProcessN columns the service
                // produced; with 0, both loops below add no process columns.
                int num = dataRow.getInt("ProcessTotal_");

                if (!getClient().isPhone()) {
                    var grid = page.createGrid(page.getContent(), dataOut);
                    new ItField(grid);
                    // 管理编号、产品型号、排产量、计划交期
                    new StringField(grid, Lang.as("管理编号"), "ManageNo_", 6);
                    new StringField(grid, Lang.as("产品型号"), "ModelCode_", 6);
                    new StringField(grid, Lang.as("排产量"), "Num", 4);
                    new StringField(grid, Lang.as("计划交期"), "OutDate_", 4);
                    for (int i = 1; i <= num; i++) {
                        String field = String.format("Process%s", i);
                        // The column title is the display name that the service gave to the
                        // ProcessN field, not the field code.
                        new StringField(grid, dataOut.fields(field).name(), field, 4);
                    }
                    if (!getClient().isKanban()) {
                        var kanbanUrl = new UrlRecord() //
                                .setSite(this.getClass().getSimpleName()) //
                                .putParam("device", "kanban");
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

                    var block = new VuiBlock2101(chunk);
                    // Odd indexes open a new two-slot block and fill slot0, and even indexes fill
                    // slot1 of that block. With num=3, for example, Process1 and Process2 share
                    // one block and Process3 sits alone in the next.
                    for (int i = 1; i <= num; i++) {
                        String field = String.format("Process%s", i);
                        String name = dataOut.fields(field).name();
                        if (i % 2 != 0) {
                            block = new VuiBlock2101(chunk);
                            block.slot0(chunkStyle.getRowNumber(name, field));
                        } else {
                            block.slot1(chunkStyle.getRowNumber(name, field));
                        }
                    }
                }

                // The message is cleared right after it is shown, so a page reload does not
                // display it again.
                String msg = page.getValue(buff, "msg");
                if (!"".equals(msg)) {
                    page.setMessage(msg);
                    buff.setValue("msg", "");
                }
            }
        }

        return page;
    }

    /**
     * Hands every function id to the default dispatcher of the base form.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    @Override
    public String getKanbanName() {
        return Lang.as("制程进度看板");
    }
}
