// Page script of FrmQCCheckPlan / FrmQCCheckStandard.modify (QC check items): process of a line, judge type of a line.
/** Process of a line: picked; the step chosen for the old process is cleared. */
function selectProcessAndClearStep(el, procCodeField, stepCodeField, stepNameField) {
    pickFrom('SelectProcess', '选择制程', function (cells) {
        var row = el.closest('tr, .phone-record');
        var find = function (name) { return row.querySelector('[name="' + name + '"]'); };
        fillTargets([find(procCodeField), el, find(stepCodeField), find(stepNameField)], [cells[0], cells[1], '', '']);
    });
}

/** The judge type of a line changed: the line is saved with the next save. */
function tableOnChanged(el) {
    markEdited(el);
}
