// Page script of FrmTechnologicalProcess.modify (technological process).
/** 复制工艺: the steps of another part (its code asked for) are copied to this part. */
function copyOtherPart(url) {
    var partCode = prompt('请输入要复制工艺的商品编号', '');
    if (partCode && partCode.trim()) submitPost(url, { partCode: partCode.trim() });
}

/** 删除: the step of that UID is deleted after a confirmation. */
function deleteTechnologicalProcess(url, uid) {
    if (confirm('确定要删除此工序吗？')) submitPost(url, { uid: uid });
}
