// Page script of FrmMakePlan (make plan): plan cells are picked by a click; dispatching, levels and plan changes work on them.
/** The plan cells: a click picks (or drops) a cell and shows its plan in the details. */
function initGridEvent() {
    trCheck();
    document.querySelectorAll('table.dbgrid div.plan').forEach(function (cell) {
        cell.style.cursor = 'pointer';
        cell.addEventListener('click', function () {
            cell.classList.toggle('selected');
            cell.style.outline = cell.classList.contains('selected') ? '2px solid #c00' : '';
            showDetail(cell);
        });
    });
}

/** The 详情 panel (#detail) shows the plan of the cell (SvrMakePlan.download): order, quantity, the line's hours and staff, work order and reported quantity. */
function showDetail(cell) {
    callService('SvrMakePlan.download', { line_code_: cell.dataset.line_code_ }, [planOf(cell)], function (data) {
        if (data.state <= 0) return showMsg(data.message);
        var row = data.body[0] || {};
        document.querySelectorAll('#detail em[id]').forEach(function (em) {
            var value = row[em.id] === undefined ? '' : row[em.id];
            // the work order comes as a link to its progress
            if (em.id === 'work_no_') em.innerHTML = value;
            else em.textContent = value;
        });
    });
}

/** The plan keys of a cell, as the services read them. */
function planOf(cell) {
    return {
        dept_code_: cell.dataset.dept_code_, line_code_: cell.dataset.line_code_, proc_code_: cell.dataset.proc_code_,
        make_no_: cell.dataset.make_no_, make_it_: cell.dataset.make_it_, online_date_: cell.dataset.online_date_
    };
}

/** The picked plan cells as the plan keys the services read. */
function selectedPlans() {
    return Array.prototype.map.call(document.querySelectorAll('table.dbgrid div.plan.selected'), planOf);
}

/** Back to the plan table with the service's answer as its message. */
function planDone(data) {
    var msg = data.state > 0 ? (data.message || '操作成功') : data.message;
    location.href = 'FrmMakePlan.updatePage?msg=' + encodeURIComponent(msg || '');
}

/** 生成派工单: a work order for each picked plan cell. */
function createWK() {
    var plans = selectedPlans();
    if (!plans.length) return showMsg('请先点选计划');
    new Loading('正在生成派工单，请稍候...').show();
    callService('SvrMakePlan.createWK', {}, plans, planDone);
}

/** 标识为: the level chosen in the footer's box goes to the picked plan cells. */
function levelChange(level) {
    var plans = selectedPlans();
    if (level === '') return;
    if (!plans.length) return showMsg('请先点选计划');
    callService('SvrMakePlan.updateLevel', { level_: level }, plans, planDone);
}

/** 变更计划: one picked cell moves to another line or online date. */
function updatePlan() {
    var cells = document.querySelectorAll('table.dbgrid div.plan.selected');
    if (cells.length !== 1) return showMsg('请点选一个需要变更的计划');
    var cell = cells[0];
    var row = recordOf(cell);
    var form = document.getElementById('updateForm');
    form.elements.old_line_code_.value = cell.dataset.line_code_;
    form.elements.make_no_.value = cell.dataset.make_no_;
    form.elements.make_it_.value = cell.dataset.make_it_;
    form.elements.start_date_.value = rowRaw(row, 'start_date_') || '';
    form.elements.end_date_.value = rowRaw(row, 'end_date_') || '';
    form.elements.online_date_.value = cell.dataset.online_date_;
    form.elements.line_code_.value = cell.dataset.line_code_;
    showFormDialog('updateForm', '变更计划');
}

/** 重新计算: asks for the line whose plans are made again. */
function recalPlan() {
    showFormDialog('recalMakePlan', '重新计算');
}
