// Page script of TFrmSubscribeDetail.replacePart / TFrmPurPlan.replacePart (material replacement): each line's check box
// carries "part`quantity" of its replacement quantity, as replace reads it.
/** A replacement quantity changed: the line is kept and its check box carries the quantity, ticked when above 0. */
function onGridEdit(el) {
    el = el || window.event.target;
    markEdited(el);
    var row = recordOf(el);
    var box = row && row.querySelector('input[name=checkBoxName]');
    if (!box) return;
    box.value = box.value.split('`')[0] + '`' + el.value;
    box.checked = Number(el.value) > 0;
}

// the check boxes start with the quantity their lines show
document.addEventListener('DOMContentLoaded', function () {
    document.querySelectorAll('input[name=checkBoxName]').forEach(function (box) {
        var row = recordOf(box);
        var num = row && row.querySelector('input[name=num_], input[name=ReplaceNum_]');
        if (num) box.value = box.value.split('`')[0] + '`' + num.value;
    });
});
