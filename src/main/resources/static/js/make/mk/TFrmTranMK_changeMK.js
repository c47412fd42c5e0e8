// Page script of TFrmTranMK.changeODToMK (orders to make orders): the number to make travels in the line's check box (order`line`number).
/** The number to make of a line changed: its check box carries it and is ticked. */
function onGridEdit(el) {
    el = el || window.event.target;
    var row = recordOf(el);
    var box = row && row.querySelector('input[name=chkPartCode]');
    if (!box) return;
    var parts = box.value.split('`');
    parts[2] = el.value;
    box.value = parts.join('`');
    box.checked = Number(el.value) > 0;
}

/** 建议生产->转单数量: every line takes its proposed number as the number to make. */
function copyReqNum() {
    gridRows(false).forEach(function (row) {
        var input = row.querySelector('input[name=RemainNum]');
        if (!input) return;
        input.value = rowRaw(row, 'ReqNum_') || 0;
        onGridEdit(input);
    });
}
