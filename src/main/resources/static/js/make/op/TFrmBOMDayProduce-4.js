// Page script of TFrmBOMDayProduce (work report).

/** The code a scanner (or the user) gives: typed in, since the page runs in a plain browser. */
function askScanCode(title) {
    var code = prompt(title, '');
    return code == null ? '' : code.trim();
}

/**
 * 扫一扫 of the list (tbNo empty: a new report of the department) and of the report tbNo: the scanned
 * work order code (WPNo, or WPNo_DeptCode) goes to scanQrcode with the default process and departments.
 */
function scanQrcode(tbNo, procCode, procName, deptCode, deptName, takeDept, takeDeptName) {
    var code = askScanCode('请扫描派工单二维码' + (procName ? '（' + procName + '）' : ''));
    if (!code) return;
    var params = new URLSearchParams({
        tbNo: tbNo || '', wpNo: code, barcode: code, procCode: procCode || '', deptCode: deptCode || '',
        takeDept: takeDept || ''
    });
    location.href = 'TFrmBOMDayProduce.scanQrcode?' + params.toString();
}

/** 质检扫描: the scanned work order opens its quality check record. */
function scanQrcodeToCheck() {
    var code = askScanCode('请扫描派工单二维码');
    if (code) location.href = 'TFrmBOMDayProduce.scanQrcodeToCheck?wpNo=' + encodeURIComponent(code);
}

/** 入库核对: the scanned work report is opened to check its lines. */
function checkScan() {
    var code = askScanCode('请扫描报工单号');
    if (code) location.href = 'TFrmBOMDayProduce.modify?tbNo=' + encodeURIComponent(code);
}
