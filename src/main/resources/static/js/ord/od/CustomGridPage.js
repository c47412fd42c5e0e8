// Page script of TFrmBOMDayProduce.setLotNoShowInfo (columns shown on lot scanning): the grid is read with the shared
// tableGetData in the order of its rows; 向上 / 向下 move a row.
/** Moves the record of the element above the record before it. */
function upper(el) {
    var row = recordOf(el);
    var prev = row && row.previousElementSibling;
    while (prev && !/^tr\d+$/.test(prev.id)) prev = prev.previousElementSibling;
    if (prev) recordLines(row).forEach(function (line) { prev.parentNode.insertBefore(line, prev); });
}

/** Moves the record of the element below the record after it. */
function lower(el) {
    var lines = recordLines(recordOf(el));
    var next = lines[lines.length - 1].nextElementSibling;
    if (next && /^tr\d+$/.test(next.id)) upper(next);
}
