/*
 * Builds a per-production-line capacity-load report up to a chosen cutoff date. A search form
 * fills a row with the cutoff date and passes it to SvrCapacityLoadSummary.searchWP. The returned
 * rows are shown as stacked chunks on phones or as a grid on other clients. If the service fails,
 * only its message is shown.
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

/**
 * Prototype scope makes Spring create a new form instance each time one is requested, so
 * per-request state is not shared between users.
 */
@Component
@Scope("prototype")
@Webform(module = "TMake", name = "线别产能负荷分析", group = MenuGroupEnum.管理报表)
@Permission("make.plan.manage")
public class FrmCapacityLoadSummaryWP extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section1 = new UISheetHelp(toolbar);
        // These help lines only describe the figures; for example, 5 people over 3 days gives
        // 10*5*3 = 150 H of standard capacity, computed by the service, not here.
        section1.addLine(Lang.as("查看截止时间之前按线别汇总派工的产能负荷分析统计"));
        section1.addLine(Lang.as("标准产能(H) = 10H(考勤时间)*人(机)数*天数"));
        section1.addLine(Lang.as("已排产能(H) = 产品的标准工时*未完成数量/3600"));
        // The buffer is keyed by user code and a fixed form key and is handed to the search form;
        // try-with-resources closes it on every exit, including the early failure return.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCapacityLoadSummryWP")) {
            DataRow current = new DataRow();
            // Today is the default cutoff; readAll below may replace it with the submitted value.
            current.setValue("TBDate_To", new FastDate());
            // 定义数据查询过滤条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff);
            search.action(getClass().getSimpleName());
            search.dataRow(current);
            // The phone template is set first and replaced below for non-phone clients, so the
            // last templateId call wins.
            search.templateId(getClass().getSimpleName() + "_execute_search");
            // 非手机端使用电脑版模板
            if (!isPhone())
                search.templateId(getClass().getSimpleName() + "_execute_search_pc");

            SsrFormStyleDefault style = search.defaultStyle();
            SsrFormStyleExtends fseExtends = new SsrFormStyleExtends();
            search.addBlock(fseExtends.getCustomSearchButton(
                    // 截止日期
                    style.getDate(Lang.as("截止日期"), "TBDate_To").pattern("\\d{4}-\\d{2}-\\d{2}").required(true)));
            search.loadConfig(this);
            search.strict(false);
            // This copies the request's field values into current, so it must run before searchWP,
            // which reads the cutoff from that same row.
            search.readAll(getRequest(), "submit");

            // 查询线别产能负荷数据
            SvrCapacityLoadSummary svr = SpringBean.get(SvrCapacityLoadSummary.class);
            DataSet dataOut = svr.searchWP(this, current);
            // On failure the page carries only the service message and no result list.
            if (dataOut.isFail()) {
                jspPage.setMessage(dataOut.message());
                return jspPage;
            }
            // 手机版
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                //线别名称
                VuiBlock2101 block1 = new VuiBlock2101(chunk);
                // Slot 0 of the first block holds the row's serial number, shown beside the line
                // name.
                block1.slot0(chunkStyle.getIt());
                block1.slot1(chunkStyle.getRowString(Lang.as("线别名称"), "DeptName_"));

                //人/机数;标准产能
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowNumber(Lang.as("人/机数"), "PersonMachineryNum_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("标准产能"), "StandardCapacity_"));

                //派工笔数;已排产能
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowNumber(Lang.as("派工笔数"), "WPNum_"));
                block3.slot1(chunkStyle.getRowNumber(Lang.as("已排产能"), "SumTime_"));

                //负荷率
                VuiBlock1101 block4 = new VuiBlock1101(chunk);
                // The supplier reads LoadRate_ from whichever dataOut record is current when it
                // runs and formats it to two decimals, so 85.5 becomes "85.50%".
                block4.slot0(chunkCommonStyle.getCustomRowString(Lang.as("负荷率"), "LoadRate_",
                        () -> Utils.formatFloat("0.00", dataOut.getDouble("LoadRate_")) + "%"));
            } else {
                // 网页版
                VuiGrid grid = new VuiGrid(jspPage.getContent());
                grid.templateId(getClass().getSimpleName() + "execute_grid");
                grid.dataSet(dataOut);
                SsrGridStyleDefault gridStyle = grid.defaultStyle();
                // The common style is used only for the load-rate column, which appends "%" to the
                // raw double, so 85.5 shows as "85.5%", without the phone view's two-decimal
                // formatting.
                SsrGridStyleCommon gridCommonStyle = new SsrGridStyleCommon();
                // 序号
                grid.addBlock(gridStyle.getIt());
                //线别名称
                grid.addBlock(gridStyle.getString(Lang.as("线别名称"), "DeptName_", 6));
                //人/机数
                grid.addBlock(gridStyle.getNumber(Lang.as("人/机数"), "PersonMachineryNum_", 4).align(AlginEnum.right));
                //标准产能
                grid.addBlock(gridStyle.getNumber(Lang.as("标准产能"), "StandardCapacity_", 4).align(AlginEnum.right));
                //派工笔数
                grid.addBlock(gridStyle.getNumber(Lang.as("派工笔数"), "WPNum_", 4).align(AlginEnum.right));
                //已排产能
                grid.addBlock(gridStyle.getNumber(Lang.as("已排产能"), "SumTime_", 4).align(AlginEnum.right));
                //负荷率
                grid.addBlock(gridCommonStyle.getCustomString(Lang.as("负荷率"), "LoadRate_", () -> dataOut.getDouble("LoadRate_") + "%",
                        4, AlginEnum.right.name()));
                // 模板配置图标
                ImageConfig imageConfig = SpringBean.get(ImageConfig.class);
                // Each grid template gets the template-configuration icon under the key
                // templateConfigImg.
                grid.template().forEach(t -> {
                    t.toMap("templateConfigImg", imageConfig.Icon_TemplateConfig());
                });
                // Config is loaded after all columns are added, so it applies to the full column
                // set.
                grid.loadConfig(this);
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        // Other function ids go to the base class's default dispatch.
        return super.callDefault(funcId);
    }
}
