/*
 * Builds a customer-complaint progress page with a bulk close action. execute reads search values
 * (handle status, date range) into a form bound to a per-user memory buffer. It passes that row to
 * the CRM complaint search service and lists the results as cards on phones or as a grid
 * otherwise; each row carries a checkbox named checkBoxName holding its tb_no_. The footer's close
 * button submits form2 to finish, which sends the checked numbers to the close service, writes a
 * result message into the same buffer and redirects back. execute then shows that message once and
 * clears it.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.RadioField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.crm.entity.CustomerComplaintHEntity;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.TBNoField;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIFooter;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Component
@Scope("prototype")
@Permission("qc.base.manage")
@Webform(module = "FrmQCManage", name = "客诉进度查询", group = MenuGroupEnum.日常操作)
@LastModified(name = "李明", date = "2023-11-21")
public class FrmKSProcess extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        jspPage.addScriptFile("js/crm/FrmKSProcess.js");
        jspPage.addScriptCode((html) -> html.print("trCheck();"));
        UIFooter footer = jspPage.getFooter();
        // The check-all target must match the checkBoxName used by each row's checkbox below,
        // which is also the request parameter finish reads.
        footer.setCheckAllTargetId("checkBoxName");
        // The buffer key, the user code plus "FrmKSProcess", is the same one finish opens, so the
        // "msg" hand-off only works while both keys match.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmKSProcess")) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");

            // 處理狀態
            LinkedHashMap<String, String> statusMap = new LinkedHashMap<>();
            // The empty key comes first so that choosing 全部 sends an empty handle_status_.
            // LinkedHashMap keeps it at the top, followed by the enum constants in declaration
            // order.
            statusMap.put("", Lang.as("全部"));
            for (var item : CustomerComplaintHEntity.HandleStatusEnum.values()) {
                // Keys are enum ordinals as strings, so the first constant is sent as "0", the
                // second as "1", and so on. Reordering the enum changes the values sent to the
                // search service.
                statusMap.put(String.valueOf(item.ordinal()), item.name());
            }
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getString(Lang.as("处理状态"), "handle_status_").toMap(statusMap)));
            // 日期選擇
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            // Both dates default to today and are set before readAll, so values in the submitted
            // request can replace them.
            search.dataRow().setValue("start_date_", new FastDate());
            search.dataRow().setValue("end_date_", new FastDate());

            // 提取数据
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 查询数据
            ServiceSign svr = CrmServices.SvrTranKS.search.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                // On failure only the message is returned, so no result list and no close button
                // are built.
                return jspPage.setMessage(svr.message());
            }
            var dataOut = svr.dataOut();
            var form = new UIForm(jspPage.getContent());
            // The id "form2" is what the close button passes to confirmFinishKS, and the action
            // routes the submit to finish.
            form.setId("form2");
            form.setAction("FrmKSProcess.finish");

            if(getClient().isPhone()){
                VuiChunk chunk = new VuiChunk(form);
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock2101 block = new VuiBlock2101(chunk);
                // These suppliers read dataOut's current record, so each card's checkbox value and
                // link come from whatever row the chunk is rendering.
                block.slot0(chunkStyle.getCheckboxIt("checkBoxName", () -> dataOut.getString("tb_no_")));
                block.slot1(chunkCommonStyle.getTBNo(dataOut, "", "tb_no_", "status_", () -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranKS.modify").putParam("tbNo",dataOut.getString("tb_no_"));
                    return url.getUrl();
                }));

                // Both layouts use the same dataOut field names, so a field renamed in the search
                // service output must be changed in both branches.
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getDescSpecField(dataOut, Lang.as("商品名称："), "descSpec", "part_code_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("销售批号"), "lot_no_"));
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("不良原因"), "cause_name_").url(() ->{
                    UrlRecord url = new UrlRecord();
                    // The link opens the bad-reason editor by the cause_ code, while the visible
                    // text is cause_name_.
                    url.setSite("FrmQCCheckPlan.modifyBadReason").putParam("code",dataOut.getString("cause_"));
                    return url.getUrl();
                }));

                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                // plan_ and handle_status_ are numeric values shown through the enum lists,
                // matching the ordinal keys used in the status filter above.
                block2.slot0(chunkStyle.getRowNumber(Lang.as("处理方案"), "plan_").toList(CustomerComplaintHEntity.CustomerComplaintPlanEnum.values()));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("处理状态"), "handle_status_").toList(CustomerComplaintHEntity.HandleStatusEnum.values()));
            }else {
                var grid = jspPage.createGrid(form, dataOut);
                StringField select = new StringField(grid, Lang.as("选择"), "checkBox", 2);
                select.setAlign("center");
                // The raw checkbox markup uses name checkBoxName and value tb_no_, which is
                // exactly what finish collects from the request.
                select.createText((ds, html) ->
                        html.print("<input type='checkbox' id='checkBoxName' name='checkBoxName' value='%s'/>", ds.getString("tb_no_")));
                new ItField(grid).setWidth(1);
                new TBNoField(grid, Lang.as("单据编号"), "tb_no_", "status_").createUrl((ds, url) -> {
                    url.setSite("FrmTranKS.modify").putParam("tbNo",ds.getString("tb_no_"));
                });
                new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                new StringField(grid, Lang.as("销售批号"), "lot_no_", 6);
                new StringField(grid, Lang.as("不良原因"), "cause_name_", 10).createUrl((ds, url) ->{
                    url.setSite("FrmQCCheckPlan.modifyBadReason").putParam("code",ds.getString("cause_"));
                });
                RadioField plan = new RadioField(grid, Lang.as("处理方案"), "plan_", 6).add(CustomerComplaintHEntity.CustomerComplaintPlanEnum.values());
                plan.setAlign("center");
                RadioField status = new RadioField(grid, Lang.as("处理状态"), "handle_status_", 5).add(CustomerComplaintHEntity.HandleStatusEnum.values());
                status.setAlign("center");
            }
            footer.addButton(Lang.as("结案"), String.format("javascript:confirmFinishKS('%s')", form.getId()));

            // The message written by finish is shown once and reset to empty, so reloading the
            // list does not repeat it.
            String msg = buff.getString("msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    public IPage finish() {
        // getParameterValues returns null when no checkbox was ticked, which the null check below
        // covers.
        String[] items = getRequest().getParameterValues("checkBoxName");
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmKSProcess")) {
            // With nothing selected, the close service is never called; the prompt is stored for
            // execute to show after the redirect.
            if (items == null || items.length == 0) {
                buff.setValue("msg", Lang.as("请先选择记录"));
                return new RedirectPage(this, "FrmKSProcess");
            }
            var dataIn = new DataSet();
            // Each checked number becomes one row with a tb_no_ field. Ticking three rows sends a
            // three-row DataSet.
            for (var item : items) {
                dataIn.append().setValue("tb_no_", item);
            }
            // 结案
            ServiceSign svr = CrmServices.SvrTranKS.finish.callLocal(this, dataIn);
            // Either the service's failure message or the success text is stored, and both reach
            // the user through execute after the redirect.
            buff.setValue("msg", svr.isFail() ? svr.message(): Lang.as("结案成功"));
            return new RedirectPage(this, "FrmKSProcess");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
