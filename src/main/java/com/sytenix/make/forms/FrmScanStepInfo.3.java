package com.sytenix.make.forms;

import cn.cerc.db.core.DataRow;
import cn.cerc.db.core.DataSet;
import cn.cerc.db.core.Lang;
import cn.cerc.db.core.SpringBean;
import cn.cerc.db.core.Utils;
import cn.cerc.mis.ado.BatchCache;
import cn.cerc.mis.ado.EntityQuery;
import cn.cerc.mis.core.IPage;
import cn.cerc.mis.core.RedirectPage;
import cn.cerc.mis.other.MemoryBuffer;
import cn.cerc.mis.security.MenuGroupEnum;
import cn.cerc.mis.security.Permission;
import cn.cerc.mis.security.Webform;
import com.sytenix.make.services.SvrWorkPiece;
import java.util.Optional;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import site.diteng.common.admin.services.cache.BufferType;
import site.diteng.common.admin.services.options.user.BomStaffCode;
import site.diteng.common.admin.services.options.user.PieceDefaultStepCode;
import site.diteng.common.my.forms.ui.CustomForm;
import site.diteng.common.pdm.entity.WorkStepEntity;
import site.diteng.common.sign.ManufactureServices;
import site.diteng.csp.api.ApiUserOption;
import site.diteng.csp.api.CspServer;

@Component
@Webform(module = "TMake", name = "扫描产品序号信息", group = MenuGroupEnum.日常操作)
@Permission("make.plan.manage")
@Scope("prototype")
public class FrmScanStepInfo extends CustomForm {

    /**
     * Result of the serial-number check; message is shown only when pass is false.
     */
    record Template(boolean pass, String message) {

    }

    public IPage workPieceRecord() {
        // The buffer is keyed by user code and form name, so wkNo comes from what this user's form
        // stored earlier, not from the request.
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmScanStepInfo")) {
            String wkNo = buff.getString("wkNo");
            String stepCode = getRequest().getParameter("stepCode");
            String serialNo = getRequest().getParameter("serialNo");
            String staffCode = getRequest().getParameter("staffCode");
            // 检测是否刷入的正确的产品序号
            if (Utils.isNotEmpty(stepCode)) {
                Template template = verifySerail(wkNo, serialNo);
                if (!template.pass()) {
                    // msg and warn stay in the buffer for the redirected page to show.
                    buff.setValue("msg", template.message);
                    buff.setValue("warn", true);
                    // Redirects keep the scanned serial number as tbNo so the page reopens on the
                    // same piece.
                    return new RedirectPage(this,
                            String.format("FrmScanStepInfo?tbNo=%s", serialNo));
                }
            }

            BatchCache<WorkStepEntity> ws = EntityQuery.findBatch(this, WorkStepEntity.class);
            Optional<WorkStepEntity> optional = ws.get(stepCode);
            if (optional.isEmpty()) {
                buff.setValue("msg", "工序代码不存在！");
                buff.setValue("warn", true);
                return new RedirectPage(this,
                        String.format("FrmScanStepInfo?tbNo=%s", serialNo));
            }
            WorkStepEntity step = optional.get();
            // 判断 当前工序是否启用数据更新
            boolean isUpdate = step.getDataUpdate_() != WorkStepEntity.DataUpdateEnum.否;
            if (isUpdate) {
                DataSet dataOut = updateWorkPiece(wkNo, stepCode, serialNo, staffCode);
                if (dataOut.isFail()) {
                    buff.setValue("warn", true);
                    buff.setValue("msg", dataOut.message());
                } else {
                    buff.setValue("msg", Lang.as("生产工序登记成功"));
                }
            } else {
                buff.setValue("warn", true);
                buff.setValue("msg", " 当前工序未启用 数据更新");
            }
            return new RedirectPage(this,
                    String.format("FrmScanStepInfo?tbNo=%s", serialNo));
        }
    }

    /**
     * Records the piece against the step. Failure comes back in the returned DataSet, and the
     * caller turns it into msg.
     */
    private DataSet updateWorkPiece(String wkNo, String stepCode, String serialNo,
                                    String staffCode) {
        SvrWorkPiece svrWorkPiece = SpringBean.get(SvrWorkPiece.class);
        svrWorkPiece.setSession(getSession());
        DataSet dataOut = svrWorkPiece.appendSerialNo(this, DataRow.of( //
                "step_code_", stepCode, //
                "serial_no_", serialNo, //
                "staff_code_", staffCode, //
                "wk_no_", wkNo));
        return dataOut;
    }

    public IPage updateStaffAndStep() {
        try (MemoryBuffer buff = new MemoryBuffer(BufferType.getUserForm,
                this.getUserCode(), "FrmScanStepInfo")) {
            String wkNo = buff.getString("wkNo");
            // Both the step check and the saved options depend on the buffered work order.
            if (Utils.isEmpty(wkNo)) {
                buff.setValue("msg", "派工单号不允许为空");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            DataSet dataWK = ManufactureServices.TAppMakePlan.download.callLocal(this,
                    DataRow.of("TBNo_", wkNo, "isWorkPlanInfo", true)).elseThrow();
            if (dataWK.eof()) {
                buff.setValue("msg", "未找到派工单相关记录");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            String procCode = dataWK.getString("ProcCode_");
            String stepCode = getRequest().getParameter("stepCode");
            // 判断工序是否与派工单 制程不一致
            BatchCache<WorkStepEntity> ws = EntityQuery.findBatch(this, WorkStepEntity.class);
            // Compares the step's process code with the work order's, so a step from another
            // process is rejected.
            String stepProc = ws.getOrDefault(WorkStepEntity::getProcCode_, stepCode);
            if (!procCode.equals(stepProc)) {
                buff.setValue("msg", "录入工序与派工单制程不一致");
                buff.setValue("warn", true);
                return new RedirectPage(this, "FrmScanStepInfo");
            }
            String staffCode = getRequest().getParameter("staffCode");
            // 修改用户自定义参数
            DataSet dataIn = new DataSet();
            // Saves the step and staff code as this user's defaults.
            dataIn.head().setValue("UserCode", this.getUserCode());
            // Option codes are the simple class names, so renaming PieceDefaultStepCode or
            // BomStaffCode changes the saved key.
            dataIn.append().setValue("Code_", PieceDefaultStepCode.class.getSimpleName()).setValue("Value_", stepCode);
            dataIn.append().setValue("Code_", BomStaffCode.class.getSimpleName()).setValue("Value_", staffCode);

            DataSet dataOut = CspServer.target(ApiUserOption.class).SaveUserOptions(this, dataIn);
            if (dataOut.isFail()) {
                buff.setValue("warn", true);
                buff.setValue("msg", dataOut.message());
            } else {
                buff.setValue("msg", Lang.as("更改成功！"));
            }
            return new RedirectPage(this, "FrmScanStepInfo");
        }
    }

}
