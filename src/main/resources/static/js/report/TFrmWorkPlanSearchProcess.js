// Page script of TFrmWorkPlan.searchProcess.
function page_main() {
    trCheck();
}

/** The number or date of the footer changed: every line takes it and is posted with 生成派工单. */
function onFormEdit(el) {
    gridRows(false).forEach(function (row) {
        var input = row.querySelector('input[name="' + el.name + '"]');
        if (!input) return;
        input.value = el.value;
        markEdited(input);
    });
}
