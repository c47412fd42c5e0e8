// Page script of FrmMakeRepair.append (repair registration by scanning): a scan ended by Enter posts the form as 保存 does.
/** The scan field (id or name) has the focus; Enter posts its form with opera=append. */
function initCodeEvent(id) {
    var el = document.getElementById(id) || document.getElementsByName(id)[0];
    if (!el) return;
    el.focus();
    el.select();
    el.addEventListener('keydown', function (e) {
        if (e.key !== 'Enter' || !el.value.trim() || !el.form) return;
        e.preventDefault();
        submitForm(el.form.id, 'append');
    });
}
