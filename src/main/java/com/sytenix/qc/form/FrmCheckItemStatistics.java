/*
 * Builds a two-level inspection-item report: execute totals failed quantity per check item, and
 * detail lists the individual documents behind one item. execute starts the filter row at the
 * current month and the IQC type, lets the search form fill it from the request and a per-user
 * buffer, and splits the product class path into class fields. It then passes the row to
 * SvrTranQC.checkItemStatistics. Each result row links to detail with the date range, type, check
 * code and check name, and detail reads them back into its own filter row before calling
 * checkItemStatisticsDetail. Both pages draw chunks on phones and a grid otherwise, and show a
 * buffered "msg" value once before clearing it.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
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
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock3101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIUrl;

import com.sytenix.qc.service.SvrTranQC;

import java.util.LinkedHashMap;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCategoryCodeEntity;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;

/**
 * Prototype scope gives each request its own form instance, and the page needs the qc.base.manage
 * permission.
 */
@Webform(module = "FrmQCManage", name = "检验项目统计", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmCheckItemStatistics extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        // 初始化模板页面
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("检验项目统计"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("检验项目统计"));

        // The buffer is keyed by user code and class name, so each user keeps their own filter
        // values. try-with-resources also closes it on the early return after a failed service
        // call.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), this.getClass().getSimpleName())) {

            // 筛选查询
            DataRow dataRow = new DataRow();
            // These values are only the first-visit defaults: the first day to the last day of the
            // current month, and type_ as the IQC ordinal integer. The form may replace them when
            // it reads the request and buffer.
            dataRow.setValue("start_date_", new FastDate().toMonthBof());
            dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            dataRow.setValue("type_", QCCategoryCodeEntity.QCCategoryCodeType.IQC.ordinal());

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).strict(false);
            // 自定义标题
            SsrFormStyleDefault style = search.defaultStyle();
            // detail sets this same id on its own search form.
            search.templateId(this.getClass().getSimpleName() + "execute_search"); // 给每个模板设置唯一id

            // 字典类型转换
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Keys are ordinal strings so they match the integer stored in type_; the first
            // constant gets key "0". The constant name is the visible tab label.
            for (QCCategoryCodeEntity.QCCategoryCodeType item : QCCategoryCodeEntity.QCCategoryCodeType.values()) {
                map.put(item.ordinal() + "", item.name());
            }
            search.addBlock(new SsrFormStyleExtends().getTabs("type_")).toMap(map);

            // 公共控件
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}").readonly(true));

            // 个性化控件使用
            search.addBlock(style.getString(Lang.as("商品类别"), "part_class_").dialog(new String[] { "showProductClassDialog" })
                    .readonly(true));

            // Config and request values are read only after every block exists, so all the fields
            // above can take their values.
            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // The class path is split on "->". In the switch, case 3 falls through to 2 and 1, so
            // "A->B->C" sets class3_=C, class2_=B and class1_=A, while "A->B" sets only class2_
            // and class1_. An empty value splits into one empty element, so class1_ is set to an
            // empty string. More than three levels hits default, and no class field is set.
            String[] partClass = dataRow.getString("part_class_").split("->");
            switch (partClass.length) {
                case 3:
                    dataRow.setValue("class3_", partClass[2]);
                case 2:
                    dataRow.setValue("class2_", partClass[1]);
                case 1:
                    dataRow.setValue("class1_", partClass[0]);
                    break;
                default:
                    break;
            }

            // 查询列表
            DataSet dataOut = SpringBean.get(SvrTranQC.class).checkItemStatistics(this, dataRow);
            // On failure the page shows only the service message and no list.
            if (dataOut.isFail())
                return jspPage.setMessage(dataOut.message());

            if (this.getClient().isPhone()) {
                // 移动端块状结构
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 公共块样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);

                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getString("", "checkName"));
                // 二级明细跳转
                if (dataOut.size() > 0) {
                    line1.slot2(chunkStyle.getOpera(Lang.as("内容")).text(Lang.as("内容")).url(() -> {
                        UIUrl url = new UIUrl();
                        url.setSite("FrmCheckItemStatistics.detail");
                        // Dates and type come from the filter row, shared by every link. check
                        // code and name come from the result row, so each link opens one item's
                        // details.
                        url.putParam("start_date_", dataRow.getString("start_date_"));
                        url.putParam("end_date_", dataRow.getString("end_date_"));
                        url.putParam("type_", dataRow.getString("type_"));
                        url.putParam("checkCode", dataOut.getString("check_code_"));
                        url.putParam("checkName", dataOut.getString("checkName"));
                        return url.getHref();
                    }));
                }

                VuiBlock2101 block3 = new VuiBlock2101(chunk);

                block3.slot0(chunkStyle.getRowString(Lang.as("不合格数量"), "fail_num_"));
            } else {
                // PC端网格结构
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("检验项目"), "checkName", 6);
                new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
                // 二级明细跳转
                new OperaField(grid).createUrl((ds, opUrl) -> {
                    opUrl.setSite("FrmCheckItemStatistics.detail");
                    opUrl.putParam("start_date_", dataRow.getString("start_date_"));
                    opUrl.putParam("end_date_", dataRow.getString("end_date_"));
                    opUrl.putParam("type_", dataRow.getString("type_"));
                    opUrl.putParam("checkCode", ds.getString("check_code_"));
                    opUrl.putParam("checkName", ds.getString("checkName"));
                });
            }

            // The message is cleared after it is shown, so it appears only on this page view.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    /**
     * Drill-down target of the links built in execute. The left menu entry leads back to the
     * summary page.
     */
    public IPage detail() throws DataException {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.addLeftMenu("FrmCheckItemStatistics", Lang.as("检验项目统计"));
        header.setPageTitle(Lang.as("内容"));
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("检验项目明细查询"));

        // The ".detail" suffix keeps this buffer apart from execute's, so the two pages' filters
        // do not overwrite each other.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName() + ".detail")) {
            String type = jspPage.getValue(buff, "type_");
            String checkCode = jspPage.getValue(buff, "checkCode");
            String checkName = jspPage.getValue(buff, "checkName");
            // Stored in the buffer under reason_code_name as well as the check name key.
            buff.setValue("reason_code_name", checkName); // 原因代码

            // 筛选查询
            DataRow dataRow = new DataRow();
            dataRow.setValue("start_date_", jspPage.getValue(buff, "start_date_"));
            dataRow.setValue("end_date_", jspPage.getValue(buff, "end_date_"));
            dataRow.setValue("type_", type);
            dataRow.setValue("checkCode", checkCode);
            dataRow.setValue("checkCode_name", checkName);
            // Display-only text of the form "start / end", shown in the read-only date range box.
            // The real filter still uses start_date_ and end_date_.
            dataRow.setValue("datetime",
                    String.format("%s / %s", jspPage.getValue(buff, "start_date_"), jspPage.getValue(buff, "end_date_")));

            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).strict(false);
            // 自定义标题
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "execute_search"); // 给每个模板设置唯一id

            // 公共控件
            search.addBlock(new SsrFormStyleExtends().getCustomSearchButton(
                    style.getCodeName(Lang.as("商品名称"), "part_code_", new String[] { DialogConfig.showProductDialog() })));
            // Date range and check item are fixed by the link from the summary, so they are shown
            // read-only.
            search.addBlock(style.getString(Lang.as("日期范围"), "datetime").readonly(true));
            search.addBlock(style.getString(Lang.as("检验项目"), "checkCode_name").readonly(true));

            search.loadConfig(this);
            search.readAll(getRequest(), "submit", "search");

            // 查询列表
            DataSet dataOut = SpringBean.get(SvrTranQC.class).checkItemStatisticsDetail(this, dataRow);
            if (dataOut.isFail())
                return jspPage.setMessage(dataOut.message());

            // type_ is parsed to an int and falls back to 0 when empty or not numeric. It then
            // indexes QCCategoryCodeType.values(), and a number outside that range makes the array
            // index throw. getTypeByCategory maps the category to the register type used to build
            // document links.
            QCCheckRegisterHEntity.QCCheckRegisterType category = QCCheckRegisterHEntity.QCCheckRegisterType
                    .getTypeByCategory(QCCategoryCodeEntity.QCCategoryCodeType.values()[Utils.strToIntDef(type, 0)]);

            if (this.getClient().isPhone()) {
                // 移动端块状结构
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                // 公共块样式
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // 公共样式扩展
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();

                VuiBlock3101 line1 = new VuiBlock3101(chunk);

                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getString("", "checkName"));
                line1.slot2(chunkStyle.getString("", "tb_date_"));
                // Column widths 1:5:2 for index, check name and date.
                line1.ratio(1, 5, 2);

                // The link is built from a fresh row holding this row's tb_no_ and the register
                // type ordinal, the two values buildUrl receives.
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("单据编号"), "tb_no_")
                        .url(() -> {
                            UIUrl url = new UIUrl();
                            QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(
                                    DataRow.of("tb_no_", dataOut.getString("tb_no_"), "type_", category.ordinal()), url);
                            return url.getHref();
                        }));

                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getDescSpecField(dataOut, "part_code_")
                        .descField("Desc_").specField("Spec_").row());

                VuiBlock1101 block11 = new VuiBlock1101(chunk);

                block11.slot0(chunkStyle.getRowString(Lang.as("不合格数量"), "fail_num_"));

                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                // PC端网格结构
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), dataOut);
                new ItField(grid);
                new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                // type_ is written into the current result row before buildUrl, so that row
                // carries both tb_no_ and the register type.
                new StringField(grid, Lang.as("单据编号"), "tb_no_", 6).createUrl((ds, url) -> {
                    ds.setValue("type_", category.ordinal());
                    QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(ds, url);
                });
                new StringField(grid, Lang.as("检验项目"), "checkName", 6);
                DescSpecField col3 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col3.setDescField("Desc_");
                col3.setSpecField("Spec_");
                new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
                new StringField(grid, Lang.as("备注"), "remark_", 8);
            }

            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }

        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
