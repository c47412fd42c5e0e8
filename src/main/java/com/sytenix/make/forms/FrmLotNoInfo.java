/*
 * Shows the details of one lot number passed as the lotNo request parameter. execute stops with a
 * message when the parameter is empty, when the TAppODToTB lotNoInfo call fails, or when no record
 * comes back. Otherwise it renders the first record into a sheet card. LotNoInfoManager supplies
 * the field titles and names, only entries flagged to show are printed, and each value goes
 * through escapeHtml first. A left-menu link opens the related production report for editing.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.client.ServiceSign;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIText;

import com.sytenix.make.entity.LotNoInfoManager;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.common.my.forms.ui.parts.UIHeader;
import site.diteng.common.my.forms.ui.parts.UISheetCard;
import site.diteng.common.my.forms.ui.parts.UISheetHelp;
import site.diteng.common.my.forms.ui.parts.UIToolbar;
import site.diteng.common.sign.ManufactureServices;

@Component("lotNoInfo")
@Webform(module = "TMake", name = "批号信息", group = MenuGroupEnum.日常操作)
@Permission("make.process.record")
@Scope("prototype")
public class FrmLotNoInfo extends CustomForm {

    @Override
    public IPage execute() throws Exception {
        UICustomPage jspPage = new UICustomPage(this);
        UIHeader header = jspPage.getHeader();
        header.setPageTitle(Lang.as("批号信息"));

        UIToolbar toolbar = jspPage.getToolBar(this);
        UISheetHelp section = new UISheetHelp(toolbar);
        section.addLine(Lang.as("批号详情"));

        jspPage.addCssFile("css/sheetCard.css");

        String lotNo = this.getRequest().getParameter("lotNo");
        if (Utils.isEmpty(lotNo)) {
            jspPage.setMessage(Lang.as("批号不允许为空！"));
            return jspPage;
        }

        ServiceSign svr = ManufactureServices.TAppODToTB.lotNoInfo
                .callLocal(this, DataRow.of("LotNo_", lotNo));
        // The failure is handed to showError, and the page is returned without a card.
        if (svr.isFail(jspPage::showError)) {
            return jspPage;
        }

        DataSet dataOut = svr.dataOut();

        if (dataOut.eof()) {
            jspPage.setMessage(Lang.as("未找到批号的相关记录！"));
            return jspPage;
        }

        // The edit link uses TBNo_ of the current record, which is the first one returned.
        header.addLeftMenu(String.format("TFrmBOMDayProduce.modify?tbNo=%s", dataOut.getString("TBNo_")), Lang.as("修改报工单"));

        UISheetCard card = new UISheetCard(jspPage.getDocument().getContent());
        card.setCaption(Lang.as("批号信息"));

        LotNoInfoManager lm = new LotNoInfoManager(this);
        // The lot number comes straight from the request, so it is escaped before being placed
        // inside the HTML paragraph.
        new UIText(card).setText(String.format("<p style='font-size:20px;'>%s</p>", escapeHtml(lotNo)));
        // Lines follow the order returned by loadLotNoInfo. Titles are inserted as they are, and
        // only field values are escaped.
        lm.loadLotNoInfo().forEach(item -> {
            if (item.isShow_()) {
                new UIText(card).setText(String.format("%s：%s", item.getTitle_(), escapeHtml(dataOut.getString(item.getField_()))));
            }
        });

        return jspPage;
    }

    /**
     * Escapes the five HTML-special characters one at a time, so "a<b&c" becomes "a&lt;b&amp;c".
     * It requires non-null text, which the empty check in execute guarantees.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Hands every function id to the base class's default dispatch.
     */
    @Override
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }


}
