package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.db.tool.JsonTool;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.JsonPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.core.UrlRecord;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.UICustomPage;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Outcome of a check. When pass is true, message carries the value the caller needs (the
     * inspection ID in scanCollect), not display text.
     */
    record Template(boolean pass, String message) {}

    /**
     * Validates a scanned QR code and redirects to updateTranQC. Each failure stores its text
     * under "msg" in the updateTranQC buffer and redirects back there.
     */
    public IPage nextTranQC() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.updateTranQC")) {
            String qrcode = this.getRequest().getParameter("qrcode");
            if (Utils.isEmpty(qrcode)) {
                buff.setValue("msg", Lang.as("二维码信息不允许为空"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            // The lookup code is everything after the first "i.", so "x/i.AB12" yields "AB12".
            // Codes without "i." are rejected.
            int index = qrcode.indexOf("i.");
            if (index == -1) {
                buff.setValue("msg", Lang.as("请扫描系统生成的二维码"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            String code = qrcode.substring(index + 2, qrcode.length());
            DataSet dataSet = CspServer.target(ApiQRCode.class).download(this, DataRow.of("code_", code));
            if (dataSet.isFail()) {
                buff.setValue("msg", dataSet.message());
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            var dataRow = new DataRow().setJson(dataSet.getString("data_"));
            String corpNo = dataRow.getString("corp_no_");
            String serialNo = dataRow.getString("tb_no_");
            // Rejects codes owned by another company before the serial number is used.
            if (!corpNo.equals(this.getCorpNo())) {
                buff.setValue("msg", Lang.as("单据绑定的公司与当前用户公司不一致"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            // A production serial number needs at least one dot. The part before the first dot is
            // the work order, so "WK001.3" gives wkNo "WK001".
            var split = serialNo.split("\\.");
            if (split.length < 2) {
                buff.setValue("msg", Lang.as("当前页面仅允许扫码生产序列号"));
                return new RedirectPage(this, "FrmScanStepInfo.updateTranQC");
            }
            String wkNo = split[0];
            String updateTranQC = UrlRecord.builder("FrmScanStepInfo.updateTranQC").put("wkNo", wkNo).put("serialNo", serialNo).build().getUrl();
            return new RedirectPage(this, updateTranQC);
        }
    }


    /**
     * JSON endpoint for collected inspection data. It needs wkNo and serialNo, read through the
     * updateTranQC buffer, plus code_, type_ and value_ from the "json" parameter.
     */
    public IPage scanCollect() {
        JsonPage jsonPage = new JsonPage(this);
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm, getUserCode(), "FrmScanStepInfo.updateTranQC")) {
            UICustomPage page = new UICustomPage(this);
            String wkNo = page.getValue(buff, "wkNo");
            if (Utils.isEmpty(wkNo)) {
                return jsonPage.setResultMessage(false, Lang.as("wkNo 不允许为空"));
            }
            String serialNo = page.getValue(buff, "serialNo");
            if (Utils.isEmpty(serialNo)) {
                return jsonPage.setResultMessage(false, Lang.as("serialNo 不允许为空"));
            }
            {
                String mqtt = this.getRequest().getParameter("json");
                String code = JsonTool.getNode(mqtt, "code_").asText();
                String type = JsonTool.getNode(mqtt, "type_").asText();
                String value = JsonTool.getNode(mqtt, "value_").asText();
                if (Utils.isEmpty(code)) {
                    return jsonPage.setResultMessage(false, Lang.as("code 不允许为空"));
                }
                if (Utils.isEmpty(type)) {
                    return jsonPage.setResultMessage(false, Lang.as("type 不允许为空"));
                }
                if (Utils.isEmpty(value)) {
                    return jsonPage.setResultMessage(false, Lang.as("value 不允许为空"));
                }
                //获取检验ID
                var template = getCheckBid(jsonPage, wkNo, code, type);
                if (!template.pass()) {
                    return jsonPage.setResultMessage(false, template.message());
                }
                {
                    String bid = template.message();
                    // Holds a single entry, keyed by inspection ID, with the converted value.
                    Map<String, String> items = new LinkedHashMap<>();
                    String convert = convert(type, value);
                    items.put(bid, convert);
                    jsonPage.put("items",items);
                }
            }
        }
        // Reached only when every check above has passed.
        return jsonPage.setResultMessage(true, Lang.as("检验数据采集成功"));
    }

}
