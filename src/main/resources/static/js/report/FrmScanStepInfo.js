// Page script of FrmScanStepInfo / FrmOuterBoxCode / FrmPalletCode (step scanning).
/** 保存 / 打印 of the check values: the form is posted with that operation. */
function submitCustomForm(formId, opera) {
    submitForm(formId, opera);
}

/**
 * Device values for the user's check pages would come from the broker's topics; the broker here
 * listens on TCP only (no browser connection), so the values are typed or scanned into the page.
 */
function initClientMqttEvent(userCode) {
}

function initStepMakeMqttEvent(userCode) {
}
