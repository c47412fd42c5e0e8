// Page script of FrmNewWorkPiece.hrList (piece work staff): read-only view of a document that is no longer a draft.
function page_main(status) {
    if (status != 0) lockForms();
}

/** 删除: the staff line it is deleted (url answers {result, message}) and the page is loaded again. */
function deleteBody(url, it) {
    if (!confirm('确定要删除吗？')) return;
    postData(url, { it: it }, function (data) {
        showResult(data, true);
    });
}
