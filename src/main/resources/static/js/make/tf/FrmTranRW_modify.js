// Page script of FrmTranRW.modify (rework document): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** 生成报工单: asks for the process of the new work report of the rework document tbNo. */
function appendOP(tbNo) {
    var rwNo = document.getElementById('rwNo');
    if (rwNo) rwNo.value = tbNo;
    showDivDialog('appendOP', '生成报工单');
}

function submitOP() {
    submitPost('FrmTranRW.createOP', { tbNo: valueOf('rwNo'), procCode: valueOf('newProcCode') });
}
