// Page script of TSchProcCost.staffDetail (piece costs): changes the unit price of the checked lines through the #changeOriUP block.
/** Copies the block's inputs into form2's hidden newOriUP and oriUPRemark and posts form2 (changeOriUP). */
function submitOriUP() {
    var form = document.getElementById('form2');
    if (!form) return;
    form.elements.newOriUP.value = valueOf('NewOriUP_');
    form.elements.oriUPRemark.value = valueOf('Remark_');
    form.submit();
}
