// Page script of the scanning pages TFrmBOMDayProduce.scanBarcode / importSrcapData and TFrmTranAA.scanBarcode: the scanned count kept in the num input (the 入库/退回 radios).
function page_main(num) {
    if (initNumRadios(num)) return;
    var el = document.getElementsByName('num')[0];
    if (el && num !== '' && !el.value) el.value = num;
}
