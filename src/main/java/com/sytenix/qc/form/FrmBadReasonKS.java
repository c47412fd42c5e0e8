/*
 * Builds a report page that filters by a bad-reason code and a date range, sends those filters to
 * the local searchCause service, and lists the rows it returns. The search form is backed by a
 * MemoryBuffer keyed by the user code and the class name. The service's output DataSet drives a
 * scrolling block layout on phones and a paged grid on other clients. Both layouts link each row's
 * cause name to FrmQCCheckPlan.modifyBadReason using cause_, and link a detail action to
 * FrmTranKS.modify using tb_no_.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.FastDate;
import cn.cerc.db.core.Lang;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.OperaField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.block.SsrBlockStyleDefault;
import cn.cerc.ui.ssr.block.VuiBlock1101;
import cn.cerc.ui.ssr.block.VuiBlock2101;
import cn.cerc.ui.ssr.block.VuiBlock310101;
import cn.cerc.ui.ssr.block.VuiChunk;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.FlipMutiPage;
import site.diteng.common.my.forms.ui.ScrollMutiPage;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.style.SsrChunkStyleCommon;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.sign.CrmServices;

@Webform(module = "FrmQCManage", name = "客诉原因统计表", group = MenuGroupEnum.管理报表)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
public class FrmBadReasonKS extends CustomForm {

    /**
     * If the service call fails, the page returns with its message and no results; otherwise the
     * page holds both the search form and the result list.
     */
    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);

        // The try-with-resources closes the buffer when the method ends, after the form has read
        // and written its values through it.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                FrmBadReasonKS.class.getSimpleName())) {
            // search
            VuiForm search = new VuiForm(jspPage.getContent());
            // The form posts back to this same form, and it starts from an empty DataRow;
            // strict(false) lets that row take fields that were not declared ahead.
            search.buffer(buff).action(this.getClass().getSimpleName()).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_execute_search");
            // The picker's field list names both cause_ and cause_name_, so the chosen code and
            // its display name land in the row together.
            search.addBlock(new SsrFormStyleExtends()
                    .getCustomSearchButton(style.getCodeName(Lang.as("不良原因"), "cause_", DialogConfig.showQCBadReasonDialog()).field("cause_,cause_name_")));
            search.addBlock(style.getDateRange(Lang.as("日期范围"), "start_date_", "end_date_"));
            // Both dates default to today. They are set before loadConfig and readAll, so those
            // calls can replace them with stored or submitted values.
            search.dataRow().setValue("start_date_", new FastDate());
            search.dataRow().setValue("end_date_", new FastDate());
            search.loadConfig(this);
            search.readAll(getRequest(), "submit");
            // The service takes the form's DataRow as input, so it sees cause_, cause_name_,
            // start_date_, end_date_ and any other values readAll put there.
            ServiceSign svr = CrmServices.SvrTranKS.searchCause.callLocal(this, search.dataRow());
            if (svr.isFail()) {
                return jspPage.setMessage(svr.message());
            }

            DataSet dataOut = svr.dataOut();
            UIForm form = new UIForm(jspPage.getContent());
            // Phones get a chunk that loads more rows on scroll, 50 rows per page. Other clients
            // get a DataGrid with page flipping instead.
            if (getClient().isPhone()) {
                VuiChunk chunk = new VuiChunk(form);
                ScrollMutiPage muti = new ScrollMutiPage();
                muti.setPageSize(50);
                chunk.setPage(muti);
                chunk.dataSet(dataOut);
                chunk.strict(false);

                SsrBlockStyleDefault chunkStyle = chunk.defaultStyle();
                SsrChunkStyleCommon chunkCommonStyle = new SsrChunkStyleCommon();
                // block#1
                VuiBlock310101 block11 = new VuiBlock310101(chunk);
                block11.slot0(chunkStyle.getIt());
                block11.slot1(chunkStyle.getString(Lang.as("不良原因"), "cause_name_")
                        .hideTitle(true)
                        .url(() -> {
                            UrlRecord url = new UrlRecord();
                            url.setSite("FrmQCCheckPlan.modifyBadReason")
                                    .putParam("code", dataOut.getString("cause_"));
                            return url.getUrl();
                        }));
                // The detail link follows the same pattern, reading tb_no_ from the record dataOut
                // is on when the URL is built.
                block11.slot2(chunkStyle.getOpera(() -> {
                    UrlRecord url = new UrlRecord();
                    url.setSite("FrmTranKS.modify")
                            .putParam("tbNo", dataOut.getString("tb_no_"));
                    return url.getUrl();
                }).text(Lang.as("明细")));
                // block#2
                new VuiBlock1101(chunk).slot0(chunkCommonStyle.getDescSpecField(dataOut,Lang.as("商品名称："), "descSpec", "part_code_"));
                // block#3
                VuiBlock2101 block2 = new VuiBlock2101(chunk);
                block2.slot0(chunkStyle.getRowString(Lang.as("销售批号"), "lot_no_"));
                block2.slot1(chunkStyle.getRowNumber(Lang.as("数量"), "Num_"));
                // block#4
                new VuiBlock1101(chunk).slot0(chunkStyle.getNumber(Lang.as("金额"), "OriAmount_"));
            } else {
                DataGrid grid = new DataGrid(form).setDataSet(dataOut);
                grid.setPage(new FlipMutiPage());
                new ItField(grid);
                // The grid's URL builders get the row as ds, unlike the phone lambdas, which read
                // dataOut directly.
                new StringField(grid, Lang.as("不良原因"), "cause_name_", 10).createUrl((ds, url) -> url.setSite("FrmQCCheckPlan.modifyBadReason").putParam("code", ds.getString("cause_")));
                new DescSpecField(grid, Lang.as("商品名称"), "part_code_");
                new StringField(grid, Lang.as("销售批号"), "lot_no_", 5);
                new DoubleField(grid, Lang.as("数量"), "Num_");
                new DoubleField(grid, Lang.as("金额"), "OriAmount_");
                // The operation column shows the same detail label and target as the phone slot2,
                // taking tb_no_ from the grid row.
                new OperaField(grid).setValue(Lang.as("明细"))
                        .createUrl((ds,url) -> url.setSite("FrmTranKS.modify").putParam("tbNo", ds.getString("tb_no_")));
            }
        }
        return jspPage;
    }

    @Override
    public String _call(String funcCode) throws Exception {
        // funcCode is dispatched through CustomForm's default handling.
        return super.callDefault(funcCode);
    }
}
