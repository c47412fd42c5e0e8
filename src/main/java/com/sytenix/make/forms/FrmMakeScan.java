/*
 * Renders a start-of-work scan page for one device, built from the line, step, workstation and
 * machine code that the production equipment API returns for the session token on every request.
 * With opera=scan, the scanned text is read as a URI and its last path segment is resolved through
 * the QR code API to a user code. That user's department, role and name are then shown in an
 * escaped confirmation toast, and the user code is kept as a hidden form field. With opera=online,
 * that user code and the device data are sent to switch the process account to a staff account,
 * and the browser is redirected to FrmQRDedecode with the returned token.
 */
package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.AppClient;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import cn.cerc.ui.vcl.UIDiv;
import cn.cerc.ui.vcl.UIForm;
import cn.cerc.ui.vcl.UIImage;
import cn.cerc.ui.vcl.UIInput;
import cn.cerc.ui.vcl.UISpan;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import site.diteng.common.admin.entity.DeptEntity;
import site.diteng.common.admin.entity.UserInfoEntity;
import site.diteng.common.admin.entity.UserRolesInfoEntity;
import site.diteng.common.admin.services.cache.RolesList;
import site.diteng.common.admin.services.cache.UserList;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.my.forms.ui.config.ImageConfig;
import site.diteng.common.my.forms.ui.page.UIPageWelcome;
import site.diteng.csp.api.ApiCurrentUser;
import site.diteng.csp.api.ApiProductionEquipment;
import site.diteng.csp.api.ApiQRCode;
import site.diteng.csp.api.CspServer;

/**
 * 生产扫码
 */
@Webform(module = "TMake", name = "开工扫码", group = MenuGroupEnum.其它工具)
@Permission("users")
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class FrmMakeScan extends CustomForm {

    /**
     * 扫码界面背景配置
     */
    @Autowired
    private ImageConfig imageConfig;
    /**
     * Resolves a user code to its index entity, and later to the display name used in the
     * confirmation text.
     */
    @Autowired
    private UserList userList;
    /**
     * Maps role codes to role entities. It is queried twice: first for the user's standard role
     * code, then for that standard role's name.
     */
    @Autowired
    private RolesList rolesList;

    @Override
    public IPage execute() throws Exception {
        UIPageWelcome page = new UIPageWelcome(this);
        page.addCssFile("css/make/FrmMakeScan.css");
        page.addScriptFile("js/make/FrmMakeScan.js");
        // Added before any early return, so pages that show only an error message still run the
        // scan and heartbeat initializers from the script file.
        page.addScriptCode(html -> {
            html.print("initScanEvent();");
            html.print("initHeartbeat(0);");
        });
        DataSet dataSet;
        try {
            // If this download throws, the page is returned with just the message and scripts,
            // before any layout is built. Neither the scan branch nor the online branch runs in
            // that case.
            dataSet = CspServer.target(ApiProductionEquipment.class)
                    .download(this, DataRow.of("Token_", this.getSession().getToken()));
        } catch (Exception e) {
            page.setMessage(e.getMessage());
            return page;
        }

        //最外层容器
        UIDiv main = new UIDiv(page.getContent()).setCssClass("main");
        //最外层背景图片
        new UIImage(main).setSrc(imageConfig.Advert_BG());
        //白板容器
        UIDiv container = new UIDiv(main).setCssClass("container");
        UIDiv scanTop = new UIDiv(container).setCssClass("scanTop");
        //白板界面宣传图片
        new UIImage(scanTop).setSrc(imageConfig.Advert_DES());
        //生产线产品信息
        UIDiv jobText = new UIDiv(scanTop).setCssClass("jobText");
        new UISpan(jobText).setText(dataSet.getString("LineName_"));
        new UISpan(jobText).setText(dataSet.getString("StepName_"));
        //扫码内容的容器
        UIDiv scanBottom = new UIDiv(container).setCssClass("scanBottom");
        UIDiv mainHead = new UIDiv(scanBottom);
        //二维码容器
        UIDiv codeBox = new UIDiv(scanBottom);
        //二维码表单（扫码触发）
        UIForm form = new UIForm(codeBox);
        // Submitting this form posts opera=scan together with the scanInput value, which selects
        // the scan branch below.
        form.setId("scanForm");
        form.addHidden("opera", "scan");
        UIInput scanInput = new UIInput(form);
        scanInput.setName("scanInput");
        //二维码内容展示
        UIDiv qrBox = new UIDiv(codeBox).setCssClass("qrBox");
        UIDiv qrcode = new UIDiv(qrBox);
        UIDiv scanCode = new UIDiv(qrBox);
        new UIDiv(scanCode);
        //生产线产品信息补充
        UIDiv jobTextWorkSpace = new UIDiv(codeBox).setText(Lang.as("工位：") + dataSet.getString("Workstation_"));

        // 设备号过长时只显示前2位与后6位
        String deviceId = dataSet.getString("MachineCode_");
        String displayDeviceId = deviceId;
        // Only values longer than 10 characters are masked. For example, "ab12345678xyz" (13
        // characters) becomes "AB**678XYZ". Shorter codes are shown as they are, without
        // upper-casing.
        if (!Utils.isEmpty(displayDeviceId) && displayDeviceId.length() > 10) {
            displayDeviceId = deviceId.substring(0, 2).toUpperCase() + "**" + deviceId.substring(deviceId.length() - 6).toUpperCase();
        }
        new UIDiv(codeBox).setText(Lang.as("设备号：") + displayDeviceId);

        // A request without opera is a plain page load, and the layout is returned unchanged.
        String submit = this.getRequest().getParameter("opera");

        if (Utils.isNotEmpty(submit)) {
            //PC端用户扫码快速模拟登陆
            if ("scan".equals(submit)) {
                String scanVal = this.getRequest().getParameter("scanInput");
                //给到二维码的字符串，直接util解析就能获取指定字符
                URI uri;
                try {
                    // Empty input is turned into an empty URI, whose path is empty, so it is
                    // rejected by the empty-code check rather than here.
                    uri = new URI(Utils.isEmpty(scanVal) ? "" : scanVal);
                } catch (URISyntaxException e) {
                    return page.setMessage(Lang.as("二维码识别错误，未识别到二维码信息"));
                }
                String path = uri.getPath();
                // A path of "/q/i.AB12" yields "AB12": the text after the last slash, with every
                // "i." occurrence in it removed.
                String code = path == null ? "" : path.substring(path.lastIndexOf('/') + 1).replace("i.", "");
                if (Utils.isEmpty(code)) {
                    return page.setMessage(Lang.as("二维码识别错误，未识别到二维码信息"));
                }
                DataSet dataOut = CspServer.target(ApiQRCode.class).
                        download(this, DataRow.of("code_", code));
                // A service failure shows the service's own message. An empty result falls through
                // to a separate not-recognised message.
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
                if (dataOut.eof()) {
                    return page.setMessage(Lang.as("二维码识别失败，未识别到二维码信息"));
                }
                DataRow qrRow = dataOut.current();
                // The QR record's data_ column holds JSON, and the user code is read from its
                // user_code_ key. A blank code gives an empty Optional and stops at the
                // user-not-found message.
                DataRow data = new DataRow().setJson(qrRow.getString("data_"));
                String userCode = data.getString("user_code_");
                // The online branch later reads this hidden userCode back from the request.
                form.addHidden("userCode", userCode);

                // 获取用户信息
                Optional<UserInfoEntity.Index_UserCode> user = Utils.isEmpty(userCode) ? Optional.empty() : userList.get(userCode);
                if (user.isEmpty()) {
                    return page.setMessage(Lang.as("二维码识别失败，未找到对应的用户信息"));
                }
                UserInfoEntity.Index_UserCode entity = user.get();

                // 获取用户岗位信息
                String stdRole = Utils.isEmpty(entity.getRoleCode_()) ? null
                        : rolesList.get(entity.getRoleCode_()).map(UserRolesInfoEntity::getStandardRole_).orElse(null);
                String roleName = Optional.ofNullable(stdRole)
                        .filter(roleCode -> !Utils.isEmpty(roleCode))
                        .flatMap(rolesList::get)
                        .map(UserRolesInfoEntity::getName_)
                        .orElseGet(() -> Utils.isEmpty(entity.getRoleCode_())?"": entity.getRoleCode_());

                // 获取用户部门信息
                String deptName = Optional.ofNullable(entity.getDeptCode_())
                        .filter(deptCode -> !Utils.isEmpty(deptCode))
                        .map(deptCode -> {
                            BatchCache<DeptEntity> dept = EntityQuery.findBatch(this, DeptEntity.class);
                            return dept.getOrDefault(DeptEntity::getName_, deptCode);
                        })
                        .orElse("");

                // The result reads like "D1-Name(U01)-R1，请确定！". The department prefix and the role
                // suffix are each dropped when empty.
                String message = String.format("%s(%s)", this.userList.getName(userCode), userCode);
                if(!Utils.isEmpty(deptName)){
                    message = deptName + "-" + message;
                }
                if(!Utils.isEmpty(roleName)){
                    message += String.format("-%s", roleName);
                }
                message += "，请确定！";
                // The text is inserted inside a single-quoted JavaScript string literal, so
                // quotes, angle brackets and line separators have to be escaped first.
                String finalMessage = escapeJs(message);
                page.addScriptCode(html -> html.print("showToast('%s', '%s')", Lang.as("用户信息："), finalMessage));

            } else if ("online".equals(submit)) {
                // ProductCode_ carries the logged-in session user code, meaning the device's
                // process account. UserCode_ is the staff code that an earlier scan placed in the
                // hidden field.
                DataRow headIn = new DataRow();
                headIn.setValue("ProductCode_", getUserCode());
                headIn.setValue("UserCode_", getRequest().getParameter("userCode"));
                headIn.setValue("MachineCode_", dataSet.getString("MachineCode_"));
                headIn.setValue("StepCode_", dataSet.getString("StepCode_"));
                headIn.setValue("ClientIP_", AppClient.getClientIP(getRequest()));
                headIn.setValue("Language_", Lang.id());
                headIn.setValue("LineCode_", dataSet.getString("LineCode_"));
                DataSet dataOut = CspServer.target(ApiCurrentUser.class)
                        .switchProcAccountToStaffAccount(this, headIn);
                if (dataOut.isFail()) {
                    return page.setMessage(dataOut.message());
                }
                String token = dataOut.head().getString("Token_");
                // Only a successful switch reaches this redirect, which passes the new token as
                // sid and marks the device as a pad.
                return new RedirectPage(this, "FrmQRDedecode")
                        .put("sid", token)
                        .put("device", "pad");
            }
        }
        return page;
    }

    /**
     * Dispatches named functions through the base form's default handling.
     */
    public String _call(String funcId) throws Exception {
        return super.callDefault(funcId);
    }

    private static String escapeJs(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '\\' || ch == '\'' || ch == '"' || ch == '<' || ch == '>' || ch == '&' || ch < 0x20
                    || ch == 0x2028 || ch == 0x2029)
                sb.append(String.format("\\u%04x", (int) ch));
            else
                sb.append(ch);
        }
        return sb.toString();
    }

}
