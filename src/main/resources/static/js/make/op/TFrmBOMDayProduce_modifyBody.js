// Page script of TFrmBOMDayProduce.modifyBody (work report line): read-only view of a document that is no longer a draft; quantities and amount of the line.
function page_main(status) {
    if (status != 0) lockForms();
}

/** A number of the line's form (0 when empty). */
function lineNum(name) {
    var value = Number(valueOf(name));
    return isNaN(value) ? 0 : value;
}

function setLineNum(name, value) {
    var el = document.getElementsByName(name)[0];
    if (el) el.value = Math.round(value * 10000) / 10000;
}

/** Input = qualified + scrap; amount = unit price * input. */
function lineTotal() {
    setLineNum('Num_', lineNum('OutNum_') + lineNum('SrcapNum_'));
    setLineNum('Amount_', Math.round(lineNum('OriUP_') * lineNum('Num_') * 100) / 100);
}

/** The qualified quantity changed: the pieces (qualified / packing) and the totals follow. */
function OutNum_oninput() {
    if (lineNum('Rate1_')) setLineNum('Num1_', lineNum('OutNum_') / lineNum('Rate1_'));
    lineTotal();
}

function SrcapNum_oninput() {
    lineTotal();
}

function OriUP_oninput() {
    lineTotal();
}

/** The pieces changed: the qualified quantity is pieces * packing. */
function Num1_oninput() {
    if (lineNum('Rate1_')) setLineNum('OutNum_', lineNum('Num1_') * lineNum('Rate1_'));
    lineTotal();
}
