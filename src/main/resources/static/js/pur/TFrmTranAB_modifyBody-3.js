// Page script of TFrmTranAA.modifyBody (receipt line): read-only view of a document that is no longer a draft; quantities, prices and amounts of the line.
function page_main(status) {
    if (status != 0) lockForms();
}

/** A number of the line's form (0 when empty). */
function lineNum(name) {
    var value = Number(valueOf(name));
    return isNaN(value) ? 0 : value;
}

/** Sets the input of that name (when the page shows it), rounded to the decimals given (4 by default). */
function setLineNum(name, value, point) {
    var el = document.getElementsByName(name)[0];
    var scale = Math.pow(10, point === undefined ? 4 : point);
    if (el) el.value = Math.round(value * scale) / scale;
}

/** The packing quantity of the line (Application.Rate1_, else the form's), 1 when none. */
function lineRate() {
    return Number(Application.Rate1_) || lineNum('Rate1_') || 1;
}

/** The decimals of the amounts: the currency's (Point1_, 0 when the page found no currency) when set, else 2. */
function amountPoint() {
    return lineNum('Point1_') || 2;
}

/** A free line's gift quantity is its whole quantity; amount = (quantity - gift) * price; box amount = pieces * box price. */
function lineTotal() {
    var free = document.getElementsByName('IsFree_')[0];
    setLineNum('SpareNum_', free && free.checked ? lineNum('Num_') : 0);
    setLineNum('OriAmount_', (lineNum('Num_') - lineNum('SpareNum_')) * lineNum('OriUP_'), amountPoint());
    setLineNum('BoxOriAmount_', lineNum('Num1_') * lineNum('BoxOriUP_'), amountPoint());
}

/** The unit price changed: the discount against the standard price and the box price follow. */
function priceChanged() {
    var goodUP = Number(Application.GoodUP_) || lineNum('GoodUP_');
    if (goodUP) setLineNum('Discount_', lineNum('OriUP_') / goodUP, 2);
    setLineNum('BoxOriUP_', lineNum('OriUP_') * lineRate(), Application.oriUPPoint);
    lineTotal();
}

/** The quantity changed: the pieces are quantity / packing. */
function Num_oninput() {
    setLineNum('Num1_', lineNum('Num_') / lineRate());
    lineTotal();
}

/** The pieces changed: the quantity is pieces * packing. */
function Num1_oninput() {
    setLineNum('Num_', lineNum('Num1_') * lineRate());
    lineTotal();
}

/** The discount changed: the price is the standard price * discount. */
function Discount_oninput() {
    var goodUP = Number(Application.GoodUP_) || lineNum('GoodUP_');
    setLineNum('OriUP_', goodUP * lineNum('Discount_'), Application.oriUPPoint);
    setLineNum('BoxOriUP_', lineNum('OriUP_') * lineRate(), Application.oriUPPoint);
    lineTotal();
}

function OriUP_oninput() {
    priceChanged();
}

/** The box price changed: the unit price is box price / packing. */
function BoxOriUP_oninput() {
    setLineNum('OriUP_', lineNum('BoxOriUP_') / lineRate(), Application.oriUPPoint);
    var goodUP = Number(Application.GoodUP_) || lineNum('GoodUP_');
    if (goodUP) setLineNum('Discount_', lineNum('OriUP_') / goodUP, 2);
    lineTotal();
}

/** 赠品 ticked or not: the gift quantity and the amount follow. */
function IsFree_onclick() {
    lineTotal();
}
