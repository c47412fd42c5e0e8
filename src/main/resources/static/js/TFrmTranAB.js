// Page script of TFrmTranAA.accounts (payment of a receipt): the paid amount of the line.
/** The paid amount changed: its line is saved with the next save. */
function payAmount(el) {
    markEdited(el);
}
