// Stand-in for the platform's dialog names: the script function a field's dialog button calls to pick a value.
package site.diteng.common.my.forms.ui.config;

/**
 * Each static method gives back a fixed script function name, mostly its own method name, except
 * showBOMProcessDialogDialog, which gives showBOMProcessDialog.
 */
public class DialogConfig {

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showStepDialog() {
        return "showStepDialog";
    }

    public static String showstaffSupDialog() {
        return "showstaffSupDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialog";
    }

    public static String showQCCategoryCodeDialog() {
        return "showQCCategoryCodeDialog";
    }

    public static String showQCBadReasonDialog() {
        return "showQCBadReasonDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }
}
