// Page script of the pad pages FrmScanStepInfo and FrmWorkPlanInfo (QR scanning): what the scanner types into the
// page's scan box (#scanForm, kept in focus by initPadScanInput / initScanEvent) is posted to the scan page
// FrmQRDedecode, which opens the form that the code was made for.
document.addEventListener('DOMContentLoaded', function () {
    var form = document.getElementById('scanForm');
    if (form) form.action = 'FrmQRDedecode';
});
