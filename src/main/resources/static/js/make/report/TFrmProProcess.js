// Page script of TFrmProProcess / FrmWPProcess (process progress).
/** Shows the dialog of that id when some lines (tbNos) are ticked. */
function tickedDialog(id, title) {
    if (!checkedValues('tbNos').length) return showMsg('请先勾选订单明细');
    return showDivDialog(id, title);
}

/** 结案 (2) / 反结案 (0): the ticked lines with the remark and date of the dialog #finishRemark go to update. */
function switchAction(status) {
    var div = document.getElementById('finishRemark');
    var form = div.querySelector('form');
    form.elements.tbNo.value = checkedValues('tbNos').join(',');
    form.elements.checkboxName.value = 'tbNos';
    form.elements.newStatus.value = status;
    var layer = tickedDialog('finishRemark', status == 2 ? '结案' : '反结案');
    var cancel = form.querySelector('#cancel');
    if (layer && cancel) cancel.onclick = layer.close;
}

/** 拆分订单: the ticked lines get the delivery date and remark of the dialog #splitMK. */
function splitMK() {
    tickedDialog('splitMK', '拆分订单');
}

function submitMK() {
    submitPost(formId() + '.splitMK', {
        tbNos: checkedValues('tbNos'), receiveDate: valueOf('ReceiveDate_'), splitRemark: valueOf('SplitRemark')
    });
}

/** 合并订单: after the confirmation of #mergeMK the ticked lines are merged. */
function mergeMK() {
    tickedDialog('mergeMK', '合并订单');
}

function submitMerge() {
    submitPost('TFrmProProcess.mergeDetail', { tbNos: checkedValues('tbNos') });
}

/** 修改结案日期: the ticked lines get the date of #updateFinishDate. */
function updateFinishDate() {
    tickedDialog('updateFinishDate', '修改结案日期');
}

function submitFinishDate() {
    submitPost('TFrmProProcess.updateFinishDate', { tbNos: checkedValues('tbNos'), finishDate1: valueOf('newFinishDate1') });
}

/** The detail page (url) of the line recNo, in a dialog. */
function showDetailed(recNo, url) {
    showIFrameDialog('详情', url);
}

/** The total of the chosen process's column (#totalNum). */
function setTotal(procCode) {
    var total = 0;
    gridRows(false).forEach(function (row) { total += Number(rowRaw(row, procCode)) || 0; });
    var el = document.getElementById('totalNum');
    if (el) el.textContent = Math.round(total * 10000) / 10000;
}

