// Page script of FrmWorkPlanDetail.searchAllNotWork.
/** The number to dispatch of a line changed: its check box (OrdIt_`number`OrdNo_) carries it and is ticked. */
function newUpdateCheckBox(input, ordIt, ordNo) {
    var box = document.getElementById(ordNo + ordIt);
    if (!box) return;
    box.value = ordIt + '`' + input.value + '`' + ordNo;
    box.checked = Number(input.value) > 0;
}

/** 生成派工单 / 派工并返回: the ticked lines with the department and date of the footer (form1). */
function appendAllNotWork(cusName, isBack) {
    var form = document.getElementById('form1');
    var outside = function (name) {
        var items = Array.prototype.filter.call(document.getElementsByName(name), function (el) { return !form.contains(el); });
        return items.length ? items[0].value : '';
    };
    form.elements.deptCode.value = outside('deptCode');
    form.elements.tbDate.value = outside('date');
    form.elements.isBack.value = isBack || '';
    submitForm('form1', cusName);
}
