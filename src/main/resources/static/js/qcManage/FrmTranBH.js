// Page script of FrmTranBH.modify (QC document BH): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** Lot of a line: typed in (no lot picker in this build); the line is saved with the next save. */
function selectLotNo(el, numField, partField) {
    var lotNo = prompt('批号', el.value);
    if (lotNo != null) fillTargets([el], [lotNo.trim()]);
}
