// Page script of FrmTranQC.modify / modifyValue (QC document): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** The value page: the average of the values (table inputs "value") is kept in avg_value_. */
function page_main2(maxIndex) {
    var avg = document.querySelector("form [name='avg_value_']");
    if (!avg) return;
    avg.addEventListener('input', function () {
        var values = Array.prototype.map.call(document.querySelectorAll('table [name="value"]'), function (el) { return el.value; })
            .filter(function (v) { return v !== '' && !isNaN(v); }).map(Number);
        if (values.length)
            avg.value = Math.round(values.reduce(function (a, b) { return a + b; }, 0) / values.length * 10000) / 10000;
    });
}

/** Adds the typed value (#value) to the line. */
function appendValue(pageCode) {
    var value = valueOf('value');
    if (value.trim() !== '') submitPost(pageCode + '.appendValue', { value: value });
}

/** Passed and failed make up the checked number: the other of the two follows. */
function autoCalculateNum(el) {
    var check = Number(valueOf('check_num_'));
    var other = document.getElementById(el.name === 'pass_num_' ? 'fail_num_' : 'pass_num_');
    if (other && !isNaN(check) && el.value !== '') other.value = check - Number(el.value);
}

/** 调拨: asks for the warehouses and the number of the transfer. */
function appendAH(cwCode) {
    var src = document.getElementById('SrcWHCode');
    if (src && !src.value) src.value = cwCode;
    showDivDialog('appendAH', '调拨');
}

function submitAH(url) {
    submitPost(url, { srcWHCode: valueOf('SrcWHCode'), tarWHCode: valueOf('TarWHCode'), num: valueOf('Num') });
}
