// Page script of TFrmWorkPlan.searchProcess.
function page_main() {
    trCheck();
}

/** A value of the head form changed: nothing is kept apart, the form posts it. */
function onFormEdit(el) {
}
