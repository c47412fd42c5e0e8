// Page script of FrmMrpBomDetail / TFrmBOMDayProduce.prodayDetail / TFrmTranAA.prodayDetail (day targets).
/** FrmMrpBomDetail 生成订单: the dialog #createDA asks for the department (into form2's deptCode). */
function createDA() {
    showDivDialog('createDA', '生成订单');
}

/** Orders (choose true: purchase or make orders; false: purchase orders) of the ticked lines of form2. */
function submitDA(choose) {
    if (!checkedValues('items').length) return showMsg('请先勾选记录');
    submitForm('form2', String(choose), 'FrmMrpBomDetail.createDAorMK');
}

/** Copies a field of every line into its requested number (reqNum_), to be saved with 保存. */
function copyToReqNum(field, text) {
    gridRows(false).forEach(function (row) {
        var input = row.querySelector('input[name=reqNum_]');
        if (!input || input.readOnly) return;
        input.value = rowRaw(row, field) || 0;
        markEdited(input);
    });
    showMsg(text);
}

/** 建议采购->请购数量 */
function copyReqNumToReqNum_() {
    copyToReqNum('ReqNum', '建议采购复制到请购数量,操作成功！');
}

/** 需求数量->请购数量 */
function copyNeedNumToReqNum_() {
    copyToReqNum('num_', '需求数量复制到请购数量,操作成功！');
}

/**
 * The lines of the box data (prodayDetail) are saved by themselves: a changed line is posted to url
 * (data: the changed lines) a moment after the last change, and when the page is left.
 */
function initAutoSave(url) {
    var timer = null;
    var save = function () {
        timer = null;
        var rows = gridRows(true);
        if (!rows.length) return;
        var body = rows.map(rowData);
        rows.forEach(function (row) { row.removeAttribute('role'); });
        postData(url, { data: dataSetJson({}, body) }, function (data) {
            if (typeof data === 'object' && data.result) return;
            rows.forEach(function (row) { row.setAttribute('role', 'edit'); });
            showResult(data);
        });
    };
    document.addEventListener('change', function (e) {
        if (!e.target.closest('table.dbgrid, .phone-grid')) return;
        if (timer) clearTimeout(timer);
        timer = setTimeout(save, 2000);
    });
    window.addEventListener('pagehide', function () {
        var rows = gridRows(true);
        if (!rows.length || !navigator.sendBeacon) return;
        var body = new URLSearchParams();
        body.append('data', dataSetJson({}, rows.map(rowData)));
        navigator.sendBeacon(url, body);
    });
}

/** The grade chosen in the footer's box (修改为:) for the ticked lines; a grade other than 合格 asks for the cause. */
function comboBox1Change(value) {
    if (value === '') return;
    if (!checkedValues('checkBoxName').length) {
        document.getElementById('comboBox1').value = '';
        return showMsg('请先勾选需要修改等级的明细');
    }
    if (value == '1') return postReject(value, '');
    var msg = document.getElementById('causeMsg');
    if (msg) msg.textContent = '';
    window.causeLayer = showDivDialog('causeRemarkHtml', '异常原因');
}

/** 确认 of the cause dialog: the ticked lines get the chosen grade with the cause typed in. */
function causeRemark(url) {
    var cause = valueOf('causeRemark').trim();
    if (!cause) {
        document.getElementById('causeMsg').textContent = '请输入异常原因';
        return;
    }
    postReject(valueOf('comboBox1'), cause, url);
}

function postReject(value, cause, url) {
    submitPost(url || 'TFrmBOMDayProduce.updateReject', { checkBoxName: checkedValues('checkBoxName'), opera: value, cause: cause });
}

/** The real product of a box line: the code into RealityPartCode_, its name and spec into el. */
function selectPartCode1(el, field) {
    if (!el.matches('input') || el.readOnly) return;
    pickFrom('SelectProduct_byPage', '选择商品', function (cells) {
        var row = recordOf(el);
        var code = row ? row.querySelector('[name="RealityPartCode_"]') : null;
        if (code) code.value = cells[0];
        else if (row) setRowValue(row, 'RealityPartCode_', cells[0]);
        el.value = cells[1] + (cells[2] ? '，' + cells[2] : '');
        markEdited(el);
    });
}
