// Page script of TFrmTranAA.modify (outsourced receipt): read-only view of a document that is no longer a draft, its tax, quick entry and requisition.
function page_main(status) {
    if (status != 0) lockForms();
}

/** Opens a screen of the document (临时优惠 ...). */
function callForm(url) {
    location.href = url;
}

/** The tax rate changed: the tax of the total (tax included) is total / (1 + rate) * rate. */
function onThEdit(el) {
    var form = el.form || document;
    var total = Number((form.querySelector('[name=TOriAmount_]') || {}).value) || 0;
    var rate = Number(el.value) || 0;
    var tax = form.querySelector('[name=Tax_]');
    if (tax) tax.value = Math.round(total / (1 + rate) * rate * 100) / 100;
}

/**
 * 快录: part codes typed (or scanned) one a line, a quantity after a space, are added to the receipt of
 * supplier supCode through the shopping address of the document form (kind tb).
 */
function showRapidInput(supCode, tb) {
    var box = document.createElement('div');
    box.innerHTML = '<div>每行一个商品编号，可在空格后输入数量</div>'
        + '<textarea id="rapidInput" rows="10" style="width:24em"></textarea>'
        + '<div><button type="button" id="rapidInputOk">确定</button></div>';
    var layer = overlay(box, '快录（' + supCode + '）');
    var text = box.querySelector('#rapidInput');
    text.focus();
    box.querySelector('#rapidInputOk').onclick = function () {
        var products = [];
        text.value.split('\n').forEach(function (line) {
            var items = line.trim().split(/\s+/);
            if (!items[0]) return;
            var num = Math.max(1, Math.min(999, parseInt(items[1], 10) || 1));
            for (var i = 0; i < num; i++) products.push(items[0]);
        });
        if (!products.length) return showMsg('请输入商品编号');
        postData('FrmShopping.appendBody', { form: formId(), tb: tb, products: products }, function (data) {
            layer.close();
            showResult(data, true);
        });
    };
}

/** 生成领料单: the dialog #createBA asks for the department (and kind of issue). */
function createBA() {
    showDivDialog('createBA', '生成领料单');
}

/** 确认 of #createBA: a requisition of the receipt for the department chosen. */
function submitBA() {
    if (!valueOf('newDeptCode')) return alert('选择的领料部门不能为空！');
    submitPost('TFrmTranAA.createBA', { deptCode: valueOf('newDeptCode'), RDCode: valueOf('newRDCode') });
}
