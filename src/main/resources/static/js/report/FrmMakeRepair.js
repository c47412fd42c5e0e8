// Page script of FrmMakeRepair.append (repair registration by scanning): the scan field is initCodeEvent of the shared script; nothing of its own.
