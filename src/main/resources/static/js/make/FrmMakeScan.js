// Page script of FrmMakeScan (scanning at the line): the scan input and heartbeat are the shared initScanEvent /
// initHeartbeat; a scanned staff card is shown for confirmation, and 确定 signs the staff in (opera=online).
/** The staff of the scanned card (the form's userCode) is shown; 确定 posts opera=online with it. */
function showToast(title, msg) {
    showMsg(title + msg);
    var user = document.querySelector('#scanForm input[name=userCode]');
    if (!user) return;
    var box = document.createElement('div');
    box.textContent = msg;
    var ok = document.createElement('button');
    ok.type = 'button';
    ok.textContent = '确定';
    ok.style.cssText = 'display:block;margin-top:8px';
    ok.onclick = function () {
        submitPost('FrmMakeScan', { opera: 'online', userCode: user.value });
    };
    box.appendChild(ok);
    overlay(box, title);
    ok.focus();
}
