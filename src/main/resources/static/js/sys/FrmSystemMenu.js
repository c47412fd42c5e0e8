// Page script of FrmQCEquipment (QC equipment list): the page calls nothing of its own.
