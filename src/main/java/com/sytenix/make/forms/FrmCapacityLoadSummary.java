/*
 * Builds the page for a department capacity-load report. It shows a search form with one required
 * cut-off date, then the rows from SvrCapacityLoadSummary.search, as cards on phones or as a
 * configurable grid elsewhere. The search form and the service share one DataRow: it starts with
 * today's date in TBDate_To, readAll overwrites it from the request, and the service then receives
 * that same row. A MemoryBuffer keyed by user code and class name backs the form and is closed
 * once the page is built. A failed search returns the page with the service message and no result
 * list.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.core.AlginEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.ssr.grid.SsrGridStyleDefault;
import cn.cerc.ui.ssr.grid.VuiGrid;

import com.sytenix.make.services.SvrCapacityLoadSummary;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.forms.ui.SsrGridStyleCommon;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;

@Permission("make.plan.manage")
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "部门产能负荷分析", group = MenuGroupEnum.管理报表)
public class FrmCapacityLoadSummary extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // 初始化工具栏
        UIToolbar toolbar = jspPage.getToolBar(this);
        // 描述
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // These lines only describe the figures, and this form computes none of them; it shows
        // what the service returns.
        section1.addLine(Lang.as("查看截止时间之前按部门汇总制令的产能负荷分析统计"));
        // For example, 5 people over 3 days give 10 * 5 * 3 = 150 H.
        section1.addLine(Lang.as("标准产能(H) = 10H(考勤时间)*人(机)数*天数"));
        // For example, a standard time of 1800 seconds with 40 unfinished units gives 1800 * 40 /
        // 3600 = 20 H.
        section1.addLine(Lang.as("已排产能(H) = 产品的标准工时*未完成数量/3600"));
        // try-with-resources closes the buffer before the page is returned, on the failure path as
        // well.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmCapacityLoadSummary.class.getSimpleName())) {
            // This row is the only input the service gets, so any filter added to the form must be
            // stored here to reach the search.
            DataRow current = new DataRow();
            current.setValue("TBDate_To", new FastDate());
            // 搜索页
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            search.dataRow(current);
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // templateId is set twice: non-phone clients end with the _pc id, and phones keep the
            // plain one.
            if (!isPhone()) {
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");
            }
            SsrFormStyleDefault style = search.defaultStyle();
            // The date must match four digits, two digits and two digits joined by hyphens, and it
            // is required.
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.loadConfig(this);
            search.strict(false);
            // readAll must run before the service call, because the service reads current and
            // would otherwise see only the default date.
            search.readAll(getRequest(), "submit");
            // 取数并构建界面
            DataSet dataOut = SpringBean.get(SvrCapacityLoadSummary.class).search(this, current);
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                VuiBlock2101 block0 = new VuiBlock2101(chunk);
                block0.slot0(chunkStyle.getIt());
                block0.slot1(chunkStyle.getRowString(Lang.as("部门名称"), "DeptName_"));
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                block1.slot0(chunkStyle.getRowNumber(Lang.as("人/机数"), "PersonMachineryNum_"));
                block1.slot1(chunkStyle.getRowNumber(Lang.as("标准产能"), "StandardCapacity_"));
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber(Lang.as("制令笔数"), "MKNum_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("已排产能"), "SumTime_"));
                VuiBlock1101 block3 = new VuiBlock1101(chunk);
                // The supplier reads LoadRate_ from dataOut when it is called, not when the block
                // is built. The value is rounded to two places, so 85.5 shows as 85.50%.
                block3.slot0(chunkCommonStyle.getCustomRowString(Lang.as("负荷率"), "LoadRate_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("LoadRate_")) + "%"));
            } else {
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault style2 = grid.defaultStyle();
                SsrGridStyleCommon style3 = new SsrGridStyleCommon();
                grid.addBlock(style2.getIt());
                grid.addBlock(style2.getString(Lang.as("部门名称"), "DeptName_", 6));
                grid.addBlock(style2.getNumber(Lang.as("人/机数"), "PersonMachineryNum_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("标准产能"), "StandardCapacity_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("制令笔数"), "MKNum_", 4).align(AlginEnum.right));
                grid.addBlock(style2.getNumber(Lang.as("已排产能"), "SumTime_", 4).align(AlginEnum.right));
                // Unlike the phone card, the grid appends % to the unformatted double, so 85.5
                // shows as 85.5% and longer fractions are not rounded.
                grid.addBlock(style3.getCustomString(Lang.as("负荷率"), "LoadRate_",
                        () -> dataOut.getDouble("LoadRate_") + "%", 4, AlginEnum.right.name()));
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                // Every grid template gets the template-config icon under the key
                // templateConfigImg.
                grid.template().forEach(t -> t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig()));
                // Called after every column block has been added.
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    /**
     * Passes every function id to callDefault with no special cases.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
