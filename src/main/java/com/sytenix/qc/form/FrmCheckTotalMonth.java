/*
 * Builds a monthly inspection pass-rate report with a recount action. execute fills a search row
 * with a start and end year-month, both defaulting to the current month, and a "tested quantity
 * above 0" flag defaulting to true. It sends the row to SvrCheckTotalMonth.search and lists
 * totals, good and defect quantities, and rates per month and product. The toolbar links to
 * recount, which reads the range from the same "FrmCheckTotalMonth" buffer and calls
 * SvrTranQC.recount. recount stores a result message under "msg" and redirects back, where execute
 * shows it once.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Datetime;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.DatetimeKindEnum;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UISheetUrl;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.QCManageServices;

@Webform(module = "FrmQCManage", name = "每月验收合格率统计表", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmCheckTotalMonth extends CustomForm {

    public IPage execute() {
        UICustomPage jspPage = new UICustomPage(this);

        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                "FrmCheckTotalMonth")) {

            // 起止年月
            String ym = new FastDate().getYearMonth();
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            // This sets the default for a blank form; the user can untick the box.
            search.dataRow().setValue("gtZero", true); // 默认设置为大于0
            // 自定义标题
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search"); // 给每个模板设置唯一id

            // 公共控件
            search.addBlock(
                    new SsrFormStyleExtends().getCustomSearchButton(style.getDate(Lang.as("起始年月"), "start_ym_").setKind(DatetimeKindEnum.YearMonth).required(true)));
            search.addBlock(style.getDate(Lang.as("截止年月"), "end_ym_").setKind(DatetimeKindEnum.YearMonth).required(true));
            search.addBlock(style.getBoolean(Lang.as("检测数量大于0"), "gtZero"));
            // These values are set before the form reads the request and buffer, so they act only
            // as current-month defaults.
            search.dataRow().setValue("start_ym_", ym);
            search.dataRow().setValue("end_ym_", ym);

            search.loadConfig(this);
            search.readAll(getRequest(), "submit");

            // 检索数据
            ServiceSign svr = QCManageServices.SvrCheckTotalMonth.search.callLocal(this, search.dataRow());
            // On failure the page returns an error right away, so neither the recount link nor any
            // list is built.
            if (svr.isFail()) {
                return jspPage.showError(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            // 功能按钮区
            UIToolbar toolBar = jspPage.getToolBar();
            // The recount link is added only after a successful search.
            new UISheetUrl(toolBar).addUrl().setSite("FrmCheckTotalMonth.recount")
                    .setName(Lang.as("重新计算"));

            // 提示查询结果
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                // 清理本次查询产生的 msg
                buff.setValue("msg", "");
            }

            // 呈现数据
            if (this.isPhone()) {
                // 手机
                ScrollMutiPage muti = new ScrollMutiPage();
                // Phones load results 50 rows at a time in a scrolling list.
                muti.setPageSize(50);

                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.setPage(muti);
                chunk.dataSet(dataOut).strict(false);
                SsrBlockStyleDefault blockStyle = chunk.defaultStyle();

                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(blockStyle.getIt());
                block3.slot1(new SsrChunkStyleCommon().getDescSpecField(dataOut, "part_code_").hideTitle());

                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(blockStyle.getRowString(Lang.as("年月"), "ym_"));
                block11.slot1(blockStyle.getRowNumber(Lang.as("检测数量"), "total"));

                VuiBlock2101 block31 = new VuiBlock2101(chunk);
                block31.slot0(blockStyle.getRowNumber(Lang.as("合格数量"), "good_num_"));
                block31.slot1(blockStyle.getRowNumber(Lang.as("不良数量"), "defect_num_"));

                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(blockStyle.getRowNumber(Lang.as("良品率（%）"), "good_rate_"));
                block21.slot1(blockStyle.getRowNumber(Lang.as("不良品率（%）"), "defect_rate_"));
            } else {
                // PC
                DataGrid grid = new DataGrid(jspPage.getContent()).setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());

                new ItField(grid);
                new StringField(grid, Lang.as("年月"), "ym_", 3);
                new DescSpecField(grid, Lang.as("品名规格"), "part_code_");
                new DoubleField(grid, Lang.as("检测数量"), "total");
                new DoubleField(grid, Lang.as("合格数量"), "good_num_");
                new DoubleField(grid, Lang.as("不良数量"), "defect_num_");
                new DoubleField(grid, Lang.as("良品率（%）"), "good_rate_");
                new DoubleField(grid, Lang.as("不良品率（%）"), "defect_rate_");
            }
        }

        return jspPage;
    }

    /**
     * Uses the same buffer name as execute, so it picks up the range last used in the search form.
     */
    public IPage recount() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmCheckTotalMonth")) {

            String startYm = buff.getString("start_ym_");
            String endYm = buff.getString("end_ym_");
            // If either bound is empty, both are reset to the current month. For example, a stored
            // start with an empty end still recounts only this month.
            if (Utils.isEmpty(startYm) || Utils.isEmpty(endYm)) {
                startYm = new Datetime().getYearMonth();
                endYm = startYm;
            }

            ServiceSign svr = QCManageServices.SvrTranQC.recount.callLocal(this,
                    DataRow.of("start_ym_", startYm, "end_ym_", endYm));
            // The outcome only goes into the buffer. execute shows it after the redirect, and
            // neither branch throws.
            if (svr.isFail()) {
                // 计算后失败，写入提示消息
                buff.setValue("msg", svr.message());
            } else {
                buff.setValue("msg", String.format((Lang.as("重新计算(%s - %s)成功！")), startYm, endYm));
            }

            return new RedirectPage(this, "FrmCheckTotalMonth");
        }
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }
}
