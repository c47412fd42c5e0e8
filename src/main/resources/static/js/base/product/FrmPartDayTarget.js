// Page script of FrmMrpBomDetail / TFrmBOMDayProduce.prodayDetail / TFrmTranAA.prodayDetail (day targets).
/** FrmMrpBomDetail 生成订单: the dialog #createDA asks for the department (into form2's deptCode). */
function createDA() {
    showDivDialog('createDA', '生成订单');
}

/** Orders (choose true: purchase or make orders; false: purchase orders) of the ticked lines of form2. */
function submitDA(choose) {
    if (!checkedValues('items').length) return showMsg('请先勾选记录');
    submitForm('form2', String(choose), 'FrmMrpBomDetail.createDAorMK');
}

/** Copies a field of every line into its requested number (reqNum_), to be saved with 保存. */
function copyToReqNum(field, text) {
    gridRows(false).forEach(function (row) {
        var input = row.querySelector('input[name=reqNum_]');
        if (!input || input.readOnly) return;
        input.value = rowRaw(row, field) || 0;
        markEdited(input);
    });
    showMsg(text);
}

/** 建议采购->请购数量 */
function copyReqNumToReqNum_() {
    copyToReqNum('ReqNum', '建议采购复制到请购数量,操作成功！');
}

/** 需求数量->请购数量 */
function copyNeedNumToReqNum_() {
    copyToReqNum('num_', '需求数量复制到请购数量,操作成功！');
}
