// Page script of FrmMakeLineCapacity (line capacity).
/** The capacity cells: a change marks the line, saved with the page's save. */
function initGridEvent() {
    trCheck();
}
