// Page script of FrmTranKS.modify / showCauseImprove (customer complaint): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** 新增问题: the typed question becomes a new line of the complaint. */
function showQuestion() {
    var question = prompt('问题描述', '');
    if (question) submitPost('FrmTranKS.appendBody', { question: question });
}
