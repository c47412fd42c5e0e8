// Page script of TFrmBOMDayProduce.transferOrder / scanLotNo (transfers, lot scanning).

/** 生成调拨单: the dialog #appendToAH asks for the warehouses of the ticked lines. */
function appendToAH(phone) {
    if (!checkedValues('checkBoxName').length) return showMsg('请先勾选需要生成的商品明细');
    window.appendToAHLayer = showDivDialog('appendToAH', '生成调拨单');
}

/** 确认 of #appendToAH: form2 (the ticked lines) goes to createTransferOrder with both warehouses. */
function submitAppendToAH() {
    var form = document.getElementById('form2');
    if (!valueOf('SrcWHCode')) return alert('请选择调出仓别！');
    if (!valueOf('TarWHCode')) return alert('请选择调入仓别！');
    form.elements.srcWHCode.value = valueOf('SrcWHCode');
    form.elements.tarWHCode.value = valueOf('TarWHCode');
    form.submit();
}

/** 扫一扫 of the lot page: the scanned lot code (or its address) goes to url with the process chosen. */
function scanAppendLotNo(url) {
    var code = prompt('请扫描批号二维码', '');
    if (code == null || !code.trim()) return;
    submitPost(url, { barcode: code.trim(), ProcCode_: valueOf('ProcCode_') });
}
