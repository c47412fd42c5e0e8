// Page script of TFrmSubscribeDetail.replacePart / TFrmPurPlan.replacePart: the grid edits use the shared onGridEdit; nothing of its own.
