// Document editing of the modify pages (FrmRepairInformation, FrmTranML, FrmTranTF, FrmTranRW, FrmTranNA, FrmMrpBom, FrmTranKS, FrmTranBH, FrmTranQC, ...): save, void, delete a line.

/**
 * Saves the document: the head (the values of the button's form, else of #search) and the changed lines of the
 * grids are posted as data (a DataSet as JSON) to url, which answers {result, message, data}; "reload" reloads.
 */
function saveTran(url, btn) {
    var form = (btn && btn.form) || document.getElementById('search') || document.querySelector('form');
    var body = gridRows(true).map(rowData);
    if (btn) btn.disabled = true;
    postData(url, { data: dataSetJson(formData(form), body) }, function (data) {
        if (btn) btn.disabled = false;
        if (showResult(data))
            gridRows(true).forEach(function (row) { row.removeAttribute('role'); });
    });
}

/** The same save for the phone page (its records are phone records). */
function saveTran_phone(url, btn) {
    saveTran(url, btn);
}

/** The confirm and revoke buttons post the head form with their status value. */
function updateStatus() {
    return true;
}

/** Voids the document: after a confirmation the form is posted with the button's status value. */
function cancelAlter(btn) {
    if (!confirm('确定要作废此单据吗？')) return;
    var form = btn.form;
    var input = document.createElement('input');
    input.type = 'hidden';
    input.name = btn.name;
    input.value = btn.value;
    form.appendChild(input);
    form.submit();
}

/** Deletes line it of the document: url answers {result, message}; the page is loaded again. */
function deleteRowAlter(url, it) {
    if (!confirm('确定要删除此行吗？')) return;
    postData(url, { it: it }, function (data) {
        showResult(data, true);
    });
}
