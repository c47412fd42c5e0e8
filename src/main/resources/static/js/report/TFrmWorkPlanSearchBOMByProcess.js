// Page script of TFrmWorkPlan.searchBOMByProcess (materials of a process): the lines are edited through the shared onGridEdit.
function page_main() {
    trCheck();
}
