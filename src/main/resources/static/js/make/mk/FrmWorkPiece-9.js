// Page script of FrmWorkPiece (piece work): saving the edited lines, copying, dates, scanning a work order.
/** Saves the edited lines to url every seconds while something changed (the user's setting; 0: never). */
function updateDataAutoSave(url, seconds) {
    var dirty = false;
    document.addEventListener('change', function (e) {
        if (e.target.closest('table.dbgrid, .phone-grid')) dirty = true;
    });
    if (!(Number(seconds) > 0)) return;
    setInterval(function () {
        if (!dirty) return;
        dirty = false;
        updateData(url);
    }, Number(seconds) * 1000);
}

/** A worker picked in the copy dialog joins the list of workers (codes joined by `). */
function workerList() {
    var code = valueOf('NewHCode');
    if (!code) return;
    var codes = valueOf('HCode') ? valueOf('HCode').split('`') : [];
    var names = valueOf('HName') ? valueOf('HName').split(',') : [];
    if (codes.indexOf(code) < 0) {
        codes.push(code);
        names.push(valueOf('NewHName'));
    }
    document.getElementById('HCode').value = codes.join('`');
    document.getElementById('HName').value = names.join(',');
}

/** 复制: the checked records are copied to the workers, process and step of the dialog. */
function copyWorkPiece() {
    if (!checkedValues('checkBoxName').length) return showMsg('请先勾选记录');
    showDivDialog('copyWorkPiece', '复制计件');
}

function submitWorkPiece() {
    submitPost('FrmWorkPiece.copyWorkPiece', {
        checkBoxName: checkedValues('checkBoxName'), workerCode: valueOf('HCode'), procCode: valueOf('ProcCode'),
        stepCode: valueOf('StepCode')
    });
}

/** 更新日期: the checked records get the date of the dialog. */
function modifyDateList() {
    if (!checkedValues('checkBoxName').length) return showMsg('请先勾选记录');
    showDivDialog('modifyDateList', '更新日期');
}

function submitWorkDate() {
    submitPost('FrmWorkPiece.modifyDateList', { checkBoxName: checkedValues('checkBoxName'), workDate: valueOf('WorkDate') });
}

/** 扫一扫: the scanned work order is recorded with the user's default workers and process. */
function scanQrcode() {
    var tbNo = prompt('请扫描派工二维码', '');
    if (!tbNo) return;
    postData('FrmWorkPiece.getDefaultInfo', { tbno: tbNo.trim() }, function (data) {
        var head = (data && data.head) || {};
        var num = prompt('数量', head.Num || 0);
        if (num == null) return;
        var step = prompt('工序代码', '');
        if (step == null) return;
        submitPost('FrmWorkPiece.scanQrcodeAppend', {
            tbno: tbNo.trim(), hCode: head.staffCode || '', procCode: head.procCode || '', stepCode: step.trim(), num: num
        });
    });
}
