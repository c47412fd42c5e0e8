/*
 * Reports quality-check bad reasons on two pages. execute shows totals per reason for one category
 * type and date range, and detail lists the records behind a single reason. execute defaults to
 * the current month and to IQC's ordinal, calls badReasonStatistics, and gives each row a link to
 * detail. That link carries start_date_, end_date_, type_, reasonCode and reasonName as
 * parameters. detail reads those values with jspPage.getValue and its own buffer, calls
 * badReasonStatisticsDetail, and links each record through QCCheckRegisterType.buildUrl. Both
 * pages show any msg waiting in their buffer once, then clear it.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataException;
import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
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
import site.diteng.common.sign.QCManageServices;

/**
 * 不良原因统计表
 */
@Webform(module = "FrmQCManage", name = "不良原因统计表", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(name = "王明", date = "2023-11-1")
public class FrmBadReasonStatistics extends CustomForm {

    /**
     * If the service fails, the page returns with the service message; otherwise it holds the tab
     * and date search form and one summary row per reason.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("不良原因统计表"));
        //帮助
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("不良原因统计"));

        // This buffer is keyed by user code and simple class name. detail appends .detail to that
        // key, so the two pages keep their stored values apart.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            DataRow dataRow = new DataRow();
            // The default range runs from the first day of the current month (toMonthBof) to its
            // last day (toMonthEof).
            dataRow.setValue("start_date_", new FastDate().toMonthBof());
            dataRow.setValue("end_date_", new FastDate().toMonthEof().toFastDate());
            // type_ holds the enum ordinal, not its name; the tab keys and detail's strToIntDef
            // lookup both rely on that numeric form.
            dataRow.setValue("type_", QCCategoryCodeEntity.QCCategoryCodeType.IQC.ordinal());
            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form is bound to this same dataRow object, so values read from the buffer and
            // request land in it. The service call and the detail-link lambdas below then see
            // them.
            search.buffer(buff).dataRow(dataRow).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "execute_search");

            // tab type control QCCategoryCodeEntity.QCCategoryCodeType
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            // Each tab key is an ordinal written as a string, and each label is the enum name;
            // LinkedHashMap keeps the tabs in declaration order.
            for (QCCategoryCodeEntity.QCCategoryCodeType item : QCCategoryCodeEntity.QCCategoryCodeType.values()) {
                map.put(item.ordinal() + "", item.name());
            }
            search.addBlock(new SsrFormStyleExtends().getTabs("type_")).toMap(map);
            // 日期范围
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_")
                    .pattern("\\d{4}-\\d{2}-\\d{2}")
                    .readonly(true)); //设置只读，期数固定下查询
            // 不良原因
            search.addBlock(style.getCodeName(Lang.as("不良原因"), "code_", DialogConfig.showQCBadReasonDialog()));
            // loadConfig and readAll run after every block and default is in place, so stored or
            // submitted values can override the defaults. readAll is given both submit and search
            // as names.
            search.loadConfig(this);
            search.readAll(getRequest(),"submit","search");

            // 搜索数据
            ServiceSign svr = QCManageServices.SvrTranQC.badReasonStatistics.callLocal(this, dataRow);
            // The service receives dataRow with start_date_, end_date_, type_ and code_. If the
            // call fails, only its message is shown.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 结果显示
            DataSet dataOut = svr.dataOut();
            // The phone layout is a chunk over the whole result. The other branch builds its grid
            // through jspPage.createGrid.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                // block#1
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getString("", "reason_name_"));
                // The operation slot is added only when the result has rows, so an empty result
                // renders the chunk without a detail link.
                if (dataOut.size() > 0) {
                    line1.slot2(chunkStyle.getOpera(Lang.as("内容")).text(Lang.as("内容")).url(() -> {
                        UIUrl url = new UIUrl();
                        url.setSite("FrmBadReasonStatistics.detail");
                        // Filter values come from dataRow, the submitted search. The reason code
                        // and name come from dataOut's current record, so each row links to its
                        // own reason.
                        url.putParam("start_date_", dataRow.getString("start_date_"));
                        url.putParam("end_date_", dataRow.getString("end_date_"));
                        url.putParam("type_", dataRow.getString("type_"));
                        url.putParam("reasonCode", dataOut.getString("reason_code_"));
                        url.putParam("reasonName", dataOut.getString("reason_name_"));
                        return url.getHref();
                    }));
                }
                // block#2
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("检测数量"), "check_num_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("不合格数量"), "fail_num_"));

                // block#3
                VuiBlock2101 block3 = new VuiBlock2101(chunk);
                block3.slot0(chunkStyle.getRowString(Lang.as("合格数量"), "pass_num_"));
            } else {
                // The grid's detail link passes the same five parameters as the phone link. It
                // reads the reason fields from the grid row ds.
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                new StringField(grid, Lang.as("不良原因"), "reason_name_", 6);
                new DoubleField(grid, Lang.as("检测数量"), "check_num_");
                new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
                new DoubleField(grid, Lang.as("合格数量"), "pass_num_");

                new OperaField(grid)
                        .createUrl((ds, url) -> {
                            url.setSite("FrmBadReasonStatistics.detail");
                            url.putParam("start_date_", dataRow.getString("start_date_"));
                            url.putParam("end_date_", dataRow.getString("end_date_"));
                            url.putParam("type_", dataRow.getString("type_"));
                            url.putParam("reasonCode", ds.getString("reason_code_"));
                            url.putParam("reasonName", ds.getString("reason_name_"));
                        });
            }

            // A message left in the buffer under msg is shown once, then blanked so the next load
            // does not show it again.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // funcCode is dispatched through CustomForm's default handling.
        return super.callDefault(funcCode);
    }

    /**
     * 进入明细界面，展示所有对应的明细数据
     */
    public IPage detail() throws DataException {
        //返回：不良原因统计
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        // The left menu entry leads back to the summary page from which detail is opened.
        header.addLeftMenu("FrmBadReasonStatistics", Lang.as("不良原因统计表"));
        header.setPageTitle(Lang.as("内容"));

        //帮助
        UIToolbar toolBar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolBar);
        section.addLine(Lang.as("不良原因明细查询"));


        // The buffer key appends .detail, so this page's stored parameters do not mix with
        // execute's search values.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName() + ".detail")) {

            // Read through jspPage.getValue with this page's buffer; when the page is opened from
            // execute's link, they are that link's parameters.
            String type = jspPage.getValue(buff, "type_");
            //前一页传来的原因code和name
            String reasonCode = jspPage.getValue(buff, "reasonCode");
            String reasonName = jspPage.getValue(buff, "reasonName");
            // reasonName is also stored under reason_code_name, the key that the read-only reason
            // field below displays.
            buff.setValue("reason_code_name", reasonName);

            DataRow dataRow = new DataRow();
            dataRow.setValue("start_date_", jspPage.getValue(buff, "start_date_"));
            dataRow.setValue("end_date_", jspPage.getValue(buff, "end_date_"));
            dataRow.setValue("type_", type);
            dataRow.setValue("reason_code_", reasonCode);
            dataRow.setValue("reason_code_name", reasonName);
            // datetime joins both dates with " / ", so a range a to b reads "a / b" in the
            // read-only date field.
            dataRow.setValue("datetime", String.format("%s / %s", jspPage.getValue(buff, "start_date_"), jspPage.getValue(buff, "end_date_")));

            // 搜索条件
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(dataRow).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            // Uses the same template id string as execute's search form.
            search.templateId(this.getClass().getSimpleName() + "execute_search");

            //商品
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getCodeName(Lang.as("商品名称"), "part_code_", DialogConfig.showProductDialog())));
            // 日期范围
            search.addBlock(style.getString(Lang.as("日期范围"), "datetime").readonly(true));
            // 不良原因
            search.addBlock(style.getString(Lang.as("不良原因"), "reason_code_name").readonly(true));
            // The read-only date and reason fields cannot be edited, so part_code_ is the only
            // filter the user changes here. readAll again accepts submit or search.
            search.loadConfig(this);
            search.readAll(getRequest(),"submit","search");

            // 搜索数据
            ServiceSign svr = QCManageServices.SvrTranQC.badReasonStatisticsDetail.callLocal(this, dataRow);
            // If the detail service fails, the page keeps only the header, toolbar and message.
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            // 结果显示
            QCCheckRegisterHEntity.QCCheckRegisterType category = QCCheckRegisterHEntity.QCCheckRegisterType.getTypeByCategory(QCCategoryCodeEntity.QCCategoryCodeType.values()[Utils.strToIntDef(type, 0)]);
            // category, computed above, turns type_ into an index into QCCategoryCodeType.values()
            // with strToIntDef. A missing or non-numeric type_ falls back to 0. getTypeByCategory
            // then maps that category to the register type whose ordinal the document links carry.
            DataSet dataOut = svr.dataOut();
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(jspPage.getContent());
                chunk.dataSet(dataOut);
                chunk.strict(false);
                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // block#1
                VuiBlock3101 line1 = new VuiBlock3101(chunk);
                line1.slot0(chunkStyle.getIt());
                line1.slot1(chunkStyle.getString("", "reason_name_"));
                line1.slot2(chunkStyle.getString("", "tb_date_"));
                // The three slots of the first line (index, reason, date) take widths in the
                // proportion 1:5:2.
                line1.ratio(1, 5, 2);
                // block#2
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("单据编号"), "tb_no_").url(() -> {
                    UIUrl url = new UIUrl();
                    // buildUrl gets a new row holding only tb_no_ and the category ordinal, so
                    // dataOut itself is not written to here.
                    QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(DataRow.of("tb_no_", dataOut.getString("tb_no_"), "type_", category.ordinal()), url);
                    return url.getHref();
                }));
                // block#3
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getDescSpecField(svr.dataOut(), "part_code_").descField("Desc_").specField("Spec_").row());
                // block#4
                VuiBlock2101 block11 = new VuiBlock2101(chunk);
                block11.slot0(chunkStyle.getRowString(Lang.as("检测数量"), "check_num_"));
                block11.slot1(chunkStyle.getRowString(Lang.as("批号"), "lot_no_"));
                // block#5
                VuiBlock2101 block21 = new VuiBlock2101(chunk);
                block21.slot0(chunkStyle.getRowString(Lang.as("合格数量"), "pass_num_"));
                block21.slot1(chunkStyle.getRowString(Lang.as("不合格数量"), "fail_num_"));
                // block#6
                new VuiBlock1101(chunk).slot0(chunkStyle.getRowString(Lang.as("备注"), "remark_"));
            } else {
                DataGrid grid = jspPage.createGrid(jspPage.getContent(), svr.dataOut());
                new ItField(grid);
                new StringField(grid, Lang.as("日期"), "tb_date_", 6);
                new StringField(grid, Lang.as("单据编号"), "tb_no_", 6)
                        .createUrl((ds, url) -> {
                            // The category ordinal is written into the result row's type_ before
                            // buildUrl runs. The phone branch supplies the same two fields through
                            // a separate DataRow.
                            ds.setValue("type_", category.ordinal());
                            QCCheckRegisterHEntity.QCCheckRegisterType.buildUrl(ds, url);
                        });
                new StringField(grid, Lang.as("不良原因"), "reason_name_", 6);
                // As on phones, the product column reads its description from Desc_ and its spec
                // from Spec_.
                DescSpecField col3 = new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                col3.setDescField("Desc_");
                col3.setSpecField("Spec_");
                new StringField(grid, Lang.as("批号"), "lot_no_", 4);
                new DoubleField(grid, Lang.as("检测数量"), "check_num_");
                new DoubleField(grid, Lang.as("不合格数量"), "fail_num_");
                new DoubleField(grid, Lang.as("合格数量"), "pass_num_");
                new StringField(grid, Lang.as("备注"), "remark_", 8);
            }

            // As in execute, a pending msg from this page's buffer is shown once and then cleared.
            String msg = jspPage.getValue(buff, "msg");
            if (!Utils.isEmpty(msg)) {
                jspPage.setMessage(msg);
                buff.setValue("msg", "");
            }
        }
        return jspPage;
    }
}
