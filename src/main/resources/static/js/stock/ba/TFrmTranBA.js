// Page script of TFrmBOMDayProduce.transferOrder / scanLotNo (transfers).
