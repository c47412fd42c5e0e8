// Page script of TFrmWorkPlan (work plans).
/** 确认 of the dialog #selectDept: its line, date, warehouse and process go with the ticked orders to batchMake (form2). */
function batchSubmit() {
    var box = document.getElementById('selectDept');
    var form = document.getElementById('form2');
    // the pickers fill the dialog's inputs, else the form's hidden ones of the same name
    var value = function (name) {
        var el = box.querySelector('[name="' + name + '"]') || form.elements[name];
        return el ? el.value : '';
    };
    if (!checkedValues('items').length) return showMsg('请先勾选记录');
    form.elements.makeDeptCode.value = value('makeDeptCode');
    form.elements.tbDate.value = value('date');
    form.elements.cwCode.value = value('newCWCode');
    form.elements.procCode.value = value('procCode');
    form.elements.procName.value = value('newProcName');
    submitForm('form2');
}
