// Page script of TFrmBOMDayProduce (work report).
