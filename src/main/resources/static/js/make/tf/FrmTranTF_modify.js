// Page script of FrmTranTF.modify / FrmTranTF (hand-over document): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** 接收: the scanned (or typed) work order number is received into a hand-over document of the department and process. */
function scanQrcode(deptCode, deptName, procCode, procName) {
    var wpNo = prompt('扫描派工单号（' + deptName + ' / ' + procName + '）', '');
    if (wpNo) submitPost('FrmTranTF.scanQrcode', { deptCode: deptCode, procCode: procCode, wpNo: wpNo.trim() });
}
