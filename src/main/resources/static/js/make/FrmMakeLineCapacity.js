// Page script of FrmMakeLineCapacity (line capacity).
/** The capacity cells: a click on a day shows its capacity in the details. */
function initGridEvent() {
    trCheck();
    document.querySelectorAll('table.dbgrid div[data-date_]').forEach(function (div) {
        var cell = div.closest('td') || div;
        cell.style.cursor = 'pointer';
        cell.addEventListener('click', function () {
            showDetail(div.dataset.line_code_, div.dataset.date_);
        });
    });
}

/** The 详情 panel (#detail) shows the capacity of the line on the day (SvrMakeLineCapacity.download). */
function showDetail(lineCode, date) {
    callService('SvrMakeLineCapacity.download', { line_code_: lineCode, date_: date }, [], function (data) {
        if (data.state <= 0) return showMsg(data.message);
        var row = data.body[0] || {};
        ['date_', 'work_times_', 'used_times_', 'left_times_'].forEach(function (field) {
            document.getElementById(field).textContent = field === 'date_' ? date : row[field];
        });
    });
}
