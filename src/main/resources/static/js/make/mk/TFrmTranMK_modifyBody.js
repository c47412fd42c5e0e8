// Page script of TFrmTranMK.modifyBody (make order line): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}
