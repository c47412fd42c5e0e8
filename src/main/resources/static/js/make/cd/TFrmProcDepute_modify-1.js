// Page script of TFrmProcDepute.modify (process outsourcing): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** 产能系数: typed as "start-end：factor", kept in FlowStart_, FlowEnd_ and FlowCapacity_ of the line. */
function setFlowCapacity(el) {
    if (el.readOnly) return;
    var text = prompt('产能系数（起始-结束：系数）', el.value);
    if (text == null) return;
    var m = /^\s*(\d+(?:\.\d+)?)\s*-\s*(\d+(?:\.\d+)?)\s*[:：]\s*(\d+(?:\.\d+)?)\s*$/.exec(text);
    if (!m) return showMsg('格式应为 起始-结束：系数，例如 0-100：1.2');
    var row = recordOf(el);
    el.value = m[1] + '-' + m[2] + '：' + m[3];
    setRowValue(row, 'FlowStart_', m[1]);
    setRowValue(row, 'FlowEnd_', m[2]);
    setRowValue(row, 'FlowCapacity_', m[3]);
    markEdited(el);
}

/** 复制: the line is copied as a new line (the next It_), saved with the next save. */
function copyBody(link, status) {
    if (status != 0) return;
    var row = recordOf(link);
    var rows = gridRows(false);
    var it = 0;
    rows.forEach(function (r) { it = Math.max(it, Number(rowRaw(r, 'It_')) || 0); });
    var recNo = rows.length + 1;
    var last = recordLines(rows[rows.length - 1]);
    var after = last[last.length - 1];
    recordLines(row).forEach(function (line) {
        var copy = line.cloneNode(true);
        copy.id = line.id.replace(/^tr\d+/, 'tr' + recNo);
        after.insertAdjacentElement('afterend', copy);
        after = copy;
    });
    var copy = document.getElementById('tr' + recNo);
    setRowValue(copy, 'It_', it + 1);
    copy.setAttribute('role', 'edit');
}
