// Page script of FrmWorkPlanInfo (work plan information): the figures of the page kept fresh, step files, receiving.
/** Every ms the page is read again and its boxes (.leftBox, .rightBox) take the new figures (not while a dialog is open). */
function initGetData(tbNo, partCode, ms) {
    setInterval(function () {
        if (document.querySelector('.dialog-mask')) return;
        fetch(location.href, { credentials: 'same-origin' }).then(function (r) { return r.text(); }).then(function (text) {
            var fresh = new DOMParser().parseFromString(text, 'text/html');
            ['.leftBox', '.rightBox'].forEach(function (sel) {
                var now = document.querySelector(sel);
                var next = fresh.querySelector(sel);
                if (now && next && now.innerHTML !== next.innerHTML) now.innerHTML = next.innerHTML;
            });
        }).catch(function () { /* tried again next time */ });
    }, Number(ms) || 3000);
}

/** The files of a step of the part, in a dialog. */
function showStepPopup(partCode, stepCode) {
    showIFrameDialog('工序附件', 'TFrmPartImage.uploadFile?partCode=' + encodeURIComponent(partCode) + '&stepCode='
        + encodeURIComponent(stepCode));
}

/** 签收: the ticked lines are received; an outsourcing user first names the department and line (#receivePart). */
function createReceive(askDept) {
    if (!checkedValues('checkBoxName').length) return showMsg('请先选择要签收的记录');
    if (askDept) showDivDialog('receivePart', '签收');
    else submitReceive('form2');
}

/** The pickers of #receivePart fill the form's hidden takeDept and lineDept: the form is posted. */
function submitReceive(formId) {
    submitForm(formId);
}
