// Page script of TFrmTranAA.securityCode / modify (security codes).
