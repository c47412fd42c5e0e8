// Page script of TFrmBOMDayProduce.modify (work report): read-only view of a document that is no longer a draft, pickers of its lines.
function page_main(status) {
    if (status != 0) lockForms();
}

/** Sets a field of the record that holds el (its input, else its cell and values) and marks the record as changed. */
function setLineField(el, field, value) {
    var row = recordOf(el);
    if (!row) return;
    var input = row.querySelector('[name="' + field + '"], input[role="' + field + '"]');
    if (input) input.value = value;
    else setRowValue(row, field, value);
    markEdited(el);
}

/** Puts the name into el and the code into the record's field codeField. */
function fillCodeName(el, codeField, code, name) {
    el.value = name;
    setLineField(el, codeField, code);
}

/** A line's picker opens only on its input of a draft (a locked line shows text). */
function editable(el) {
    return el.matches('input') && !el.readOnly && !el.disabled;
}

/** The department (technician of the line, ...) of a line: the name into el, the code into codeField. */
function selectDepartment(el, codeField, kind) {
    if (!editable(el)) return;
    pickFrom('SelectDeptInfo', '选择部门', function (cells) {
        fillCodeName(el, codeField, cells[0], cells[1]);
    });
}

/** The same picker on the phone page: the code goes into the record's input of role codeField. */
function selectDepartment_phone(el, codeField, codeRole) {
    selectDepartment(el, codeRole || codeField);
}

/**
 * The staff of a line (StaffCodes_): a picked person is added to the list of codes and names, or taken
 * out when already in it; single ("1") replaces the one person of the field (machine head).
 */
function selectStaffCode(el, codeField, listField, single) {
    if (!editable(el)) return;
    pickFrom('SelectStaff', '选择人员', function (cells) {
        if (single == '1') {
            fillCodeName(el, codeField, cells[0], cells[1]);
            return;
        }
        var row = recordOf(el);
        var split = function (text) { return text ? String(text).split(',').filter(function (s) { return s.trim(); }) : []; };
        var input = row ? row.querySelector('[name="' + codeField + '"], input[role="' + codeField + '"]') : null;
        var codes = split(input ? input.value : row ? rowRaw(row, codeField) : '');
        var names = split(el.value);
        var at = codes.indexOf(cells[0]);
        if (at < 0) {
            codes.push(cells[0]);
            names.push(cells[1]);
        } else {
            codes.splice(at, 1);
            names.splice(at, 1);
        }
        fillCodeName(el, codeField, codes.join(','), names.join(','));
    });
}

/** The same picker on the phone page (single: "1" for one person). */
function selectStaffCode_phone(el, codeField, listField, single) {
    selectStaffCode(el, codeField, listField, single);
}

/** 确认 of the dialog #appendBA: a requisition of the report for the department and process chosen. */
function submitBA() {
    if (!valueOf('newDeptCode')) return showMsg('请先选择领料部门');
    submitPost('TFrmBOMDayProduce.createBA', { deptCode: valueOf('newDeptCode'), procCode: valueOf('procCode') });
}
