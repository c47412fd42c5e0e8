// Page script of the scanning pages TFrmBOMDayProduce.scanBarcode / importSrcapData and TFrmTranAA.scanBarcode: the scanned count kept in the num input.
function page_main(num) {
    var el = document.getElementsByName('num')[0];
    if (el && num !== '' && !el.value) el.value = num;
}
