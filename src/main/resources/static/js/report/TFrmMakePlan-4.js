// Page script of TFrmMakePlan / FrmWorkPlanDetail / TFrmWorkPlan / TFrmTranMK.searchMKToDB (make plans): the dialogs of the pages and what they post.
/** The value of the input of that name that lies outside the form (the footer's, not the form's hidden one). */
function outsideValue(name, form) {
    var items = Array.prototype.filter.call(document.getElementsByName(name), function (el) { return !form || !form.contains(el); });
    return items.length ? items[0].value : '';
}

/** Shows the dialog of that id when some check boxes of that name are ticked. */
function checkedDialog(id, title, name) {
    if (!checkedValues(name || 'items').length) return showMsg('请先勾选记录');
    showDivDialog(id, title);
}

/** Posts the form with opera and action when some boxes of that name are ticked; a trailing num= gets their count. */
function submitFormCheck(formId, name, opera, action) {
    var count = checkedValues(name).length;
    if (!count) return showMsg('请先勾选记录');
    if (action && /[?&]num=$/.test(action)) action += count;
    submitForm(formId, opera, action);
}

// ---- TFrmMakePlan ----
/** 合并 (mergeMK page) and the batch of the list: the management number (and department) of the dialog #updateMK. */
function mergeMK() {
    checkedDialog('updateMK', '生产合单');
}

function submitMK() {
    var items = checkedValues('items');
    if (!items.length) return showMsg('请先勾选记录');
    if (document.getElementById('newDeptCode'))
        submitPost('TFrmMakePlan.merge', { items: items, manageNo: valueOf('NewManageNo_'), deptCode: valueOf('newDeptCode') });
    else
        submitPost('TFrmMakePlan.batchMake', { items: items, manageNo: valueOf('NewManageNo_') });
}

/** 变更部门 (TFrmMakePlan, FrmWorkPlanDetail): the department of the dialog #updateDept goes to the ticked lines. */
function updateDept() {
    checkedDialog('updateDept', '变更部门');
}

function submitWorkDept() {
    submitPost(valueOf('actionDept'), { items: checkedValues('items'), workDeptCode: valueOf('workDept') });
}

/** 保存 with a department: the dialog #saveData asks for it, then the edited lines are saved. */
function saveData() {
    var box = document.getElementById('saveData');
    if (!document.getElementById('deptCode')) {
        var input = document.createElement('input');
        input.type = 'hidden';
        input.id = 'deptCode';
        box.appendChild(input);
    }
    showDivDialog('saveData', '保存');
}

function submitData() {
    var body = gridRows(true).map(rowData);
    postData('TFrmMakePlan.updateMakeNum', { data: dataSetJson({}, body), deptCode: valueOf('deptCode') }, function (data) {
        showResult(data, true);
    });
}

/** The phone page of one line: its form is saved with the department of the dialog. */
function submitData_phone() {
    var form = document.getElementById('search');
    var input = form.elements.deptCode;
    if (!input) {
        input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'deptCode';
        form.appendChild(input);
    }
    input.value = valueOf('deptCode');
    submitForm('search', 'modify');
}

/** 建议生产->制令数量: every line takes its proposed number as the number to make. */
function copyReqNumToMakeNum() {
    gridRows(false).forEach(function (row) {
        var input = row.querySelector('input[name=MakeNum_]');
        if (!input || input.readOnly) return;
        input.value = rowRaw(row, 'ReqNum_') || 0;
        markEdited(input);
    });
}

/** 设置交期: the dialog form #udpateMakeDate posts the date. */
function udpateMakeDate() {
    showFormDialog('udpateMakeDate', '设置交期');
}

/** 转委外单 / 生成委外订单: the supplier of the dialog #createDB takes the ticked lines. */
function createDB() {
    checkedDialog('createDB', '选择供应商');
}

function submitCreateDB(url) {
    submitPost(url, { items: checkedValues('items'), opera: valueOf('newSupCode'), tbNo: getUrlParam('tbNo') || '' });
}

/** 转批次申购单: after the warning (when there is one) the purchase request of the order is made. */
function createNA(url, tbNo, msg) {
    if (msg && !confirm(msg)) return;
    submitPost(url, { tbNo: tbNo });
}

/** 标识为: the ticked lines of the order (form2) are marked with the state chosen (opera ToMK0, ToMK1 or ToMK2). */
function comboBox1Change(value) {
    if (value === '') return;
    if (!checkedValues('items').length) {
        document.getElementById('comboBox1').value = '';
        return showMsg('请选择要标识的记录！');
    }
    submitForm('form2', 'ToMK' + value);
}

// ---- FrmWorkPlanDetail ----
/** The total number of the ticked work orders (#totalNum), kept while boxes are ticked. */
function setTotal() {
    var show = function () {
        var total = 0;
        document.getElementsByName('items').forEach(function (box) {
            if (box.checked) total += Number(rowRaw(recordOf(box), 'Num_')) || 0;
        });
        var el = document.getElementById('totalNum');
        if (el) el.textContent = Math.round(total * 10000) / 10000;
    };
    document.addEventListener('change', function (e) {
        if (e.target.name === 'items' || e.target.type === 'checkbox') show();
    });
    show();
}

/** The work order numbers of the ticked lines (their box values start with it). */
function checkedWorkNos() {
    return checkedValues('items').map(function (v) { return v.split('`')[0]; }).join(',');
}

/** Prints the ticked work orders with the print class (a report of the print page). */
function batchPrint(url, printClassName) {
    var tbNos = checkedWorkNos();
    if (!tbNos) return showMsg('请选择再进行打印');
    submitPost(url, { tbNos: tbNos, printClassName: printClassName || '', url: location.pathname.split('/').pop() });
}

/** 打印: the ticked work orders as a PDF. */
function batchPrintWP() {
    var tbNos = checkedWorkNos();
    if (!tbNos) return showMsg('请选择再进行打印');
    window.open('FrmWorkPlanDetail.batchPrint?tbNos=' + encodeURIComponent(tbNos));
}

/** 变更日期 of the ticked lines, or of one work order (updateWKDate): the dialog #updateWKDate. */
function batchUpdateWKDate() {
    if (!checkedValues('items').length) return showMsg('请先勾选记录');
    document.getElementById('workNo').value = '';
    document.getElementById('action').value = 'FrmWorkPlanDetail.batchUpdateWKDate';
    showDivDialog('updateWKDate', '变更日期');
}

function updateWKDate(date, wkNo) {
    document.getElementById('workNo').value = wkNo;
    document.getElementById('newWKDate').value = date;
    document.getElementById('action').value = 'FrmWorkPlanDetail.updateWKDate';
    showDivDialog('updateWKDate', '变更日期');
}

function submitWKDate() {
    var wkNo = valueOf('workNo');
    var params = wkNo ? { wkNo: wkNo } : { items: checkedValues('items') };
    params.wkDate = valueOf('newWKDate');
    submitPost(valueOf('action'), params);
}

/** 拆单: the work order is split by the number of the dialog #splitWorkNo. */
function splitWKNo(wkNo, num) {
    document.getElementById('splitWKNo').value = wkNo;
    document.getElementById('workNum').value = num;
    showDivDialog('splitWorkNo', '拆单');
}

function submitSplitWorkNo() {
    submitPost(valueOf('actionSplitWork'), { wkNo: valueOf('splitWKNo'), wkNum: valueOf('workNum') });
}

// ---- TFrmWorkPlan ----
/** 生成领料单: the warehouse and process of the dialog #createBA take the ticked lines. */
function submitBA(url) {
    submitPost(url, {
        items: checkedValues('items'), cwCode: valueOf('newCWCode'), procCode: valueOf('procCode'), procName: valueOf('newProcName')
    });
}

/** A work order that QC records use: deleting it needs a confirmation (then posted again with pass). */
function isDeleteWork(formId) {
    if (!confirm('此派工单已被巡检单等单据使用，确定要删除吗？')) return;
    if (formId) {
        var form = document.getElementById(formId);
        var input = document.createElement('input');
        input.type = 'hidden';
        input.name = 'pass';
        input.value = 'true';
        form.appendChild(input);
        submitForm(formId, 'delete');
    } else
        submitPost('TFrmWorkPlan.deleteWork', { pass: 'true' });
}

/** 加入: the ticked work orders go to the requisition being filled (the shopping record of kind tb). */
function addWKToMR(tb) {
    var items = checkedValues('items');
    if (!items.length) return showMsg('请先勾选记录');
    postData('FrmShopping.appendBody', { form: formId(), tb: tb, products: items }, function (data) {
        showResult(data);
    });
}

/** 导入 (searchMake): the ticked lines go to the work plan with the department and date of the footer. */
function appendWorkPlan() {
    var form = document.getElementById('form1');
    form.elements.deptCode.value = outsideValue('deptCode', form);
    form.elements.tbDate.value = outsideValue('date', form);
    submitForm('form1');
}

/** 本次派工 of a line changed: its check box (id OrdIt_) takes the quantity (OrdIt_`quantity). */
function updateCheckBox(el, ordIt) {
    var box = document.getElementById(ordIt);
    if (!box) return;
    box.value = ordIt + '`' + el.value;
}
