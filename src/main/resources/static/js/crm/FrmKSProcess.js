// Page script of FrmKSProcess (complaint handling): closes the checked complaints.
/** 结案: posts the form of the checked complaints (to FrmKSProcess.finish) after a confirmation. */
function confirmFinishKS(formId) {
    if (!checkedValues('checkBoxName').length) {
        showMsg('请先勾选要结案的客诉单');
        return;
    }
    if (confirm('确定要结案吗？')) document.getElementById(formId).submit();
}
