// Page script of FrmMakeScan (scanning at the line): the scan input and heartbeat are the shared initScanEvent / initHeartbeat; nothing of its own.
