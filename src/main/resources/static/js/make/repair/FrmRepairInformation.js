// Page script of FrmRepairInformation.modify (rework hand-over): read-only view for non-drafts, amount of a line from quantity and price.
function page_main(status) {
    if (status != 0) lockForms();
}

/** Quantity or price of a line changed: amount_ = num_ * ori_up_, and the line is saved with the next save. */
function onGridEdit(el) {
    el = el || window.event.target;
    markEdited(el);
    var row = el.closest('tr');
    var num = row.querySelector('[name=num_]');
    var up = row.querySelector('[name=ori_up_]');
    var amount = row.querySelector('[name=amount_]');
    if (num && up && amount) amount.value = Math.round(Number(num.value) * Number(up.value) * 100) / 100;
}
