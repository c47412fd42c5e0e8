// Page script of TFrmPurPlan (purchase plan): orders, transfers and replacement quantities.
/** The plan page: nothing to prepare, a changed line is kept by the grid and saved with 保存. */
function page_main() {
}

/** 生成采购&生产订单 of the ticked lines (form2), with the department of #createDA when it asked for one. */
function submitDA() {
    if (!checkedValues('items').length) return showMsg('请先勾选记录');
    var form = document.getElementById('form2');
    var input = form.elements.deptCode;
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'deptCode';
        form.appendChild(input);
    }
    var picked = Array.prototype.filter.call(document.getElementsByName('deptCode'), function (el) { return el !== input; });
    input.value = picked.length ? picked[0].value : '';
    submitForm('form2', '', 'TFrmPurPlan.createPur');
}

/** The dialog #createDA asks for the department first. */
function createDA() {
    var box = document.getElementById('createDA');
    if (!document.getElementById('deptCode')) {
        var code = document.createElement('input');
        code.type = 'hidden';
        code.id = 'deptCode';
        code.name = 'deptCode';
        box.appendChild(code);
    }
    showDivDialog('createDA', '生成采购&生产订单');
}

/** 生成调拨单: the dialog #createAH asks for the kind of receipt; the ticked lines of form2 go with it. */
function createAH() {
    showDivDialog('createAH', '生成调拨单');
}

function submitAH() {
    var form = document.getElementById('form2');
    var input = form.elements.RDCode;
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'RDCode';
        form.appendChild(input);
    }
    input.value = valueOf('newRDCode');
    submitForm('form2', '', 'TFrmPurPlan.createAH');
}

/** A replacement quantity changed: the line's check box (part`quantity) carries it and is ticked. */
function changeReplaceNum(el) {
    el = el || window.event.target;
    var row = recordOf(el);
    var box = row && row.querySelector('input[name=checkBoxName]');
    if (!box) return;
    box.value = box.value.split('`')[0] + '`' + el.value;
    box.checked = Number(el.value) > 0;
}

function changeReplaceNum_phone(el) {
    changeReplaceNum(el);
}
