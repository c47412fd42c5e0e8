// Page script of TFrmTranAA.printPartBarCode (printing part barcodes).
/**
 * Sends the checked parts to the print (form printBarcode): the chosen list (inner or outer box), and for each
 * part "code,count,price" with the count of its column, joined by ";"; service and exportKey read the parts again.
 */
function printF(service, exportKey, device) {
    var form = document.getElementById('printBarcode');
    var chosen = document.querySelector('input[name=barcode]:checked');
    var type = chosen ? chosen.value : 'idCode';
    var items = checkedValues('checkCode').map(function (code) {
        var count = valueOf((type === 'idCode' ? 'num' : 'boxCodeNum') + code);
        return [code, count, valueOf('listUP' + code)].join(',');
    });
    if (!items.length) {
        showMsg('请先勾选要打印的商品');
        return;
    }
    form.elements.namedItem('type').value = type;
    form.elements.namedItem('code').value = items.join(';');
    form.elements.namedItem('class').value = device;
    form.elements.namedItem('service').value = service;
    form.elements.namedItem('exportKey').value = exportKey;
    form.submit();
}
