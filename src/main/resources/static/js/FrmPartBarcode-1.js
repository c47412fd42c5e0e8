// Page script of FrmPartBarcode (part serial numbers / barcodes): create for the checked lines, delete after a confirmation.
/** 生成序列号 / 生成条码: posts form2 (checked checkBoxName and its hidden tb) to url. */
function updateStatus(url) {
    var form = document.getElementById('form2') || document.querySelector('input[name=checkBoxName]').form;
    if (!checkedValues('checkBoxName').length) {
        showMsg('请先勾选要生成的单据');
        return;
    }
    form.action = url;
    form.submit();
}

/** 删除序列号: goes to url after a confirmation. */
function confirmDelete(url) {
    if (confirm('确定要删除序列号吗？')) location.href = url;
}
