// Page script of FrmMakeEstimate (make estimate, a tree of parts): the detail of a line opens under it (showBillDetailed of common.js).
