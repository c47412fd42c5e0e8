/*
 * Builds a search page for the logged-in user that lists inspection items not yet checked. A
 * search form is filled in order: defaults, saved config, then the submitted request. Its row is
 * sent to the `searchUnchecked` service, and the returned rows are shown in a grid. Each document
 * number links to the edit page that matches the row's register type. The inspection value column
 * unpacks a JSON field, showing measured values as they are and turning other entries into user
 * names.
 */
package com.sytenix.qc.form;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.LastModified;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.fields.DoubleField;
import cn.cerc.ui.fields.ItField;
import cn.cerc.ui.fields.StringField;
import cn.cerc.ui.grid.DataGrid;
import cn.cerc.ui.ssr.form.FormCodeNameField;
import cn.cerc.ui.ssr.form.SsrFormStyleDefault;
import cn.cerc.ui.ssr.form.VuiForm;
import cn.cerc.ui.vcl.UIForm;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.config.DialogConfig;
import site.diteng.common.my.forms.ui.style.SsrFormStyleExtends;
import site.diteng.common.pdm.forms.ui.DescSpecField;
import site.diteng.common.qc.entity.QCCheckRegisterHEntity;
import site.diteng.common.sign.QCManageServices;

@Webform(module = "FrmQCManage", name = "待检验明细查询", group = MenuGroupEnum.日常操作)
@Component
@Scope("prototype")
@Permission("qc.base.manage")
@LastModified(main = "张三", name = "张三", date = "2024-02-19")
public class FrmQCUncheckedDetail extends CustomForm {

    /**
     * Used only when rendering the inspection value column, to map user codes stored in the
     * `value_` JSON to display names.
     */
    @Autowired
    private UserList userList;

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        // The buffer is keyed by user code and this class's simple name, so each user's search
        // state for this page is kept apart; it is closed when the try block ends.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(),
                this.getClass().getSimpleName())) {
            VuiForm search = new VuiForm(jspPage.getContent());
            search.buffer(buff).dataRow(new DataRow()).strict(false);
            SsrFormStyleDefault style = search.defaultStyle();
            search.templateId(this.getClass().getSimpleName() + "_" + "execute_search");
            // One code/name field fills both `check_user_` and `check_name_` and opens the user
            // selection dialog.
            FormCodeNameField checkUser = style.getCodeName(Lang.as("检验人员"), "check_user_",
                    new String[]{DialogConfig.showUserDialog()}).field("check_user_,check_name_");
            // Super users get the inspector field wrapped in the custom search button block; every
            // other user gets the bare field.
            if (isSuperUser()) {
                search.addBlock(new SsrFormStyleExtends()
                        .getCustomSearchButton(checkUser));
            } else {
                search.addBlock(checkUser);
            }
            // Pre-fills the inspector with the current user; `loadConfig` and `readAll` run
            // afterwards on the same row.
            search.dataRow().setValue("check_user_", this.getUserCode());
            search.dataRow().setValue("check_name_", this.getSession().getUserName());
            search.loadConfig(this);
            search.readAll(this.getRequest(), "submit");//添加条件
            // The whole search row is the service input; a failed call ends the page early and
            // shows only the service message, with no grid.
            ServiceSign svr = QCManageServices.SvrTranQC.searchUnchecked.callLocal(this, search.dataRow());
            if (svr.isFail())
                return jspPage.setMessage(svr.message());

            UIForm form = new UIForm(jspPage.getContent());
            DataGrid gird = jspPage.createGrid(form, svr.dataOut());
            new ItField(gird);
            // The link target depends on `type_`: 入库检验 goes to FrmInStockTranQC, 出库检验 to
            // FrmOutStockTranQC and 派工检验 to FrmWorkTranQC. Any other type falls through to
            // FrmStockTranQC. Each link passes `tb_no_` as `tbNo`.
            new StringField(gird, Lang.as("单据编号"), "tb_it_", 8).setAlign("center")
                    .createUrl((ds,url) -> {
                        if(ds.getEnum("type_", QCCheckRegisterHEntity.QCCheckRegisterType.class) == QCCheckRegisterHEntity.QCCheckRegisterType.入库检验)
                        {
                            url.setSite("FrmInStockTranQC.modify").putParam("tbNo", ds.getString("tb_no_"));
                        }
                        else if(ds.getEnum("type_", QCCheckRegisterHEntity.QCCheckRegisterType.class) == QCCheckRegisterHEntity.QCCheckRegisterType.出库检验)
                        {
                            url.setSite("FrmOutStockTranQC.modify").putParam("tbNo", ds.getString("tb_no_"));
                        }
                        else if(ds.getEnum("type_", QCCheckRegisterHEntity.QCCheckRegisterType.class) == QCCheckRegisterHEntity.QCCheckRegisterType.派工检验)
                        {
                            url.setSite("FrmWorkTranQC.modify").putParam("tbNo", ds.getString("tb_no_"));
                        }
                        else
                        {
                            url.setSite("FrmStockTranQC.modify").putParam("tbNo", ds.getString("tb_no_"));
                        }
                    });
            new DescSpecField(gird, Lang.as("商品名称"), "part_code_");
            new StringField(gird, Lang.as("品管类别"), "category_name_", 6);
            new StringField(gird, Lang.as("检验人员"), "check_name_", 6);
            new StringField(gird, Lang.as("检验项目"), "name_", 4);
            new StringField(gird, Lang.as("单位"), "unit_", 3);
            new StringField(gird, Lang.as("标准值"), "standard_value_", 6);
            // Adds the raw `value_` JSON as a column with an empty title; the column below renders
            // the same data in readable form.
            new StringField(gird, "", "value_");
            // Parses `value_` into a row and joins its fields with commas in field order. Codes
            // starting with "value" print their value unchanged, and any other code is treated as
            // a user code and replaced by a name. For example,
            // {"value1":"5.2","value2":"5.3","user":"U01"} prints "5.2,5.3," followed by the name
            // found for U01.
            new StringField(gird, Lang.as("检验值"), "val", 10).createText((ds, html) -> {
                String json = ds.getString("value_");
                DataRow row = new DataRow().setJson(json);
                String value = row.fields().getItems().stream()
                        .map(item -> {
                            String val = row.getString(item.code());
                            if(item.code().startsWith("value"))
                                return val;
                            else
                                return userList.getName(val);
                        })
                        .collect(Collectors.joining(","));
                html.print(value);
            });
            new DoubleField(gird, Lang.as("平均值"), "avg_value_");
        }
        return jspPage;
    }

    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

}
