// Page script of the pad pages FrmScanStepInfo and FrmWorkPlanInfo (QR scanning): scanning is initPadScanInput / initScanEvent of the shared script; nothing of its own.
