// Stand-in for the platform's manufacturing company settings: switches read from the company options (table corp_options, code = the switch's name), off unless the company turned them on.
package site.diteng.common.make.form;

import cn.cerc.db.core.Handle;
import cn.cerc.db.core.IHandle;
import site.diteng.common.admin.services.options.CorpOption;

public class CorpConfig {

    /** Marker of the customisation that copies the work order's management number to the pick list. */
    public static class WorkPlanToBA_ManageNo {
    }

    private static boolean isOn(IHandle handle, String code) {
        return CorpOption.isOnValue(CorpOption.read(handle, code, ""));
    }

    public static boolean enableOPFields(IHandle handle) {
        return isOn(handle, "EnableOPFields");
    }

    public static boolean effectOPValidateBA(IHandle handle) {
        return isOn(handle, "EffectOPValidateBA");
    }

    public static boolean showPartImage(IHandle handle) {
        return isOn(handle, "ShowPartImage");
    }

    public static boolean checkProcUPRepeat(IHandle handle) {
        return isOn(handle, "CheckProcUPRepeat");
    }

    public static boolean enableWHAccess(IHandle handle) {
        return isOn(handle, "EnableWHAccess");
    }

    public static boolean proProcessShowPrintTimes(IHandle handle) {
        return isOn(handle, "ProProcessShowPrintTimes");
    }

    public static boolean showOPCopyOpera(IHandle handle) {
        return isOn(handle, "ShowOPCopyOpera");
    }

    public static boolean showPartDefaultCW(IHandle handle) {
        return isOn(handle, "ShowPartDefaultCW");
    }

    public static boolean skipDeputeInventoryControl(IHandle handle) {
        return isOn(handle, "SkipDeputeInventoryControl");
    }

    public static boolean verifyWPNumMoreMakeNum(IHandle handle) {
        return isOn(handle, "VerifyWPNumMoreMakeNum");
    }

    public static boolean workPieceFnlDate(IHandle handle) {
        return isOn(handle, "WorkPieceFnlDate");
    }

    public static boolean workPieceShowNotFinishMK(IHandle handle) {
        return isOn(handle, "WorkPieceShowNotFinishMK");
    }

    public static boolean pdfRemarkShowRed(String corpNo) {
        IHandle handle = new Handle() {
            @Override
            public String getCorpNo() {
                return corpNo;
            }
        };
        return isOn(handle, "PdfRemarkShowRed");
    }
}
