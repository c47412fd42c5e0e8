// Page script of FrmDeptNeedProduce (department needs).
