// Page script of TFrmTranAA.securityCode / modify (security codes).

/** The security code page: the 扫描/退回 radios post as num, the one of the last scan checked. */
function page_init(num) {
    initNumRadios(num);
}

/** 导出到Excel: the export address (queued export) is opened. */
function exportExcel(url) {
    location.href = url;
}

/** 扫描 of a receipt line: the security code page of document tbNo, line it, part partCode (status 1: read only). */
function scanSecurityCode(url, tbNo, it, status, cwCode, partCode, lotNo) {
    location.href = url + '?' + new URLSearchParams({ tbNo: tbNo, it: it, status: status, partCode: partCode }).toString();
}
