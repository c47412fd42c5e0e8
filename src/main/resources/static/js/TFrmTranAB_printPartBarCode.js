// Page script of TFrmTranAA.printPartBarCode (printing part barcodes).
/** Prints the page. */
function printF() {
    window.print();
}
