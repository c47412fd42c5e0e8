// Page script of TFrmBOMDayProduce.setLotNoShowInfo (columns shown on lot scanning): the grid is read with the shared tableGetData; nothing of its own.
