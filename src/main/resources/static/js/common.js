// Shared page script of every form page (loaded by the stub UIPage): element helper $, grid rows, messages, dialogs and pickers.
(function (global) {
    // ---- $: the few element calls the pages' inline code makes ----
    function Q(items) {
        this.length = 0;
        for (var i = 0; i < items.length; i++) this[this.length++] = items[i];
    }
    function select(sel, root) {
        // jQuery-style endings the pages use: :gt(n), :last, :not(:last)
        var m = /^(.*?)(:gt\((\d+)\)|:not\(:last\)|:last)$/.exec(sel.trim());
        var base = m ? m[1] : sel;
        var found = Array.prototype.slice.call((root || document).querySelectorAll(base));
        if (!m) return found;
        if (m[3] !== undefined) return found.slice(Number(m[3]) + 1);
        return m[2] === ':last' ? found.slice(-1) : found.slice(0, -1);
    }
    function $(sel) {
        if (typeof sel === 'function') {
            if (document.readyState === 'loading') document.addEventListener('DOMContentLoaded', sel);
            else sel();
            return;
        }
        if (sel instanceof Q) return sel;
        if (typeof sel === 'string') {
            if (sel.trim().charAt(0) === '<') {
                var t = document.createElement('template');
                t.innerHTML = sel.trim();
                return new Q(t.content.children);
            }
            return new Q(select(sel));
        }
        if (sel == null) return new Q([]);
        if (sel.nodeType || sel === global) return new Q([sel]);
        return new Q(sel);
    }
    $.each = function (items, fn) {
        for (var i = 0; i < items.length; i++) fn.call(items[i], i, items[i]);
    };
    var P = Q.prototype;
    P.each = function (fn) { $.each(this, fn); return this; };
    P.attr = function (key, value) {
        if (value === undefined) return this[0] ? this[0].getAttribute(key) : undefined;
        return this.each(function () {
            if (value === false) this.removeAttribute(key);
            else this.setAttribute(key, value === true ? '' : value);
        });
    };
    P.prop = function (key, value) {
        if (value === undefined) return this[0] ? this[0][key] : undefined;
        return this.each(function () { this[key] = value; });
    };
    P.css = function (key, value) {
        var map = typeof key === 'object' ? key : {};
        if (typeof key !== 'object') map[key] = value;
        return this.each(function () { for (var k in map) this.style[k.replace(/-([a-z])/g, function (a, c) { return c.toUpperCase(); })] = map[k]; });
    };
    P.val = function (value) {
        if (value === undefined) return this[0] ? this[0].value : undefined;
        return this.each(function () { this.value = value; });
    };
    P.html = function (value) {
        if (value === undefined) return this[0] ? this[0].innerHTML : undefined;
        return this.each(function () { this.innerHTML = value; });
    };
    P.text = function (value) {
        if (value === undefined) return this[0] ? this[0].textContent : '';
        return this.each(function () { this.textContent = value; });
    };
    P.remove = function () { return this.each(function () { if (this.parentNode) this.parentNode.removeChild(this); }); };
    P.hide = function () { return this.each(function () { this.style.display = 'none'; }); };
    P.show = function () { return this.each(function () { this.style.display = ''; }); };
    P.find = function (sel) {
        var out = [];
        this.each(function () { out = out.concat(select(sel, this)); });
        return new Q(out);
    };
    P.closest = function (sel) {
        var out = [];
        this.each(function () { var el = this.closest(sel); if (el) out.push(el); });
        return new Q(out);
    };
    P.parents = function (sel) {
        var out = [];
        this.each(function () {
            for (var el = this.parentElement; el; el = el.parentElement)
                if ((!sel || el.matches(sel)) && out.indexOf(el) < 0) out.push(el);
        });
        return new Q(out);
    };
    P.on = function (event, fn) {
        // as jQuery: a handler that returns false cancels the default (a link is not followed) and stops the event
        function handler(e) {
            if (fn.apply(this, arguments) === false) {
                e.preventDefault();
                e.stopPropagation();
            }
        }
        return this.each(function () { var el = this; event.split(' ').forEach(function (e) { el.addEventListener(e, handler); }); });
    };
    P.trigger = function (event) {
        return this.each(function () { this.dispatchEvent(new Event(event, { bubbles: true })); });
    };
    ['click', 'keydown', 'focus', 'select', 'submit'].forEach(function (name) {
        P[name] = function (fn) {
            if (fn) return this.on(name, fn);
            return this.each(function () { if (this[name]) this[name](); });
        };
    });
    P.append = function () {
        var parent = this[0];
        Array.prototype.forEach.call(arguments, function (item) {
            if (!parent) return;
            if (typeof item === 'string') parent.insertAdjacentHTML('beforeend', item);
            else if (item instanceof Q) item.each(function () { parent.appendChild(this); });
            else parent.appendChild(item);
        });
        return this;
    };
    global.$ = $;
    // the pages set flags of the application on it (Application.overallRefresh = true)
    global.Application = global.Application || {};

    // ---- grid rows ----
    /** A record of a grid (tr<recNo> or a phone record): its values by field code. */
    function GridRow(element) {
        this.element = element.nodeType ? element : element[0];
    }
    GridRow.prototype.getCell = function (field) {
        var el = this.element.querySelector('[name="' + field + '"]');
        return $(el ? el.closest('td') || el : fieldCell(this.element, field));
    };
    GridRow.prototype.get = function (field) {
        return rowValue(this.element, field);
    };
    global.GridRow = GridRow;

    /** The record's elements: its own line and the lines tr<recNo>_n that follow it. */
    function recordLines(row) {
        var lines = [row];
        if (row.id) {
            var prefix = row.id + '_';
            for (var next = row.nextElementSibling; next && next.id && next.id.indexOf(prefix) === 0; next = next.nextElementSibling)
                lines.push(next);
        }
        return lines;
    }
    /** The cell of a line that shows the field (the line's data-fields name the field of each cell). */
    function fieldCell(line, field) {
        var cell = line.querySelector('[data-field="' + field + '"]');
        if (cell || !line.hasAttribute('data-fields') || !line.cells) return cell;
        var index = line.getAttribute('data-fields').split(',').indexOf(field);
        return index < 0 ? null : line.cells[index];
    }
    /** The values a line of a record holds (its data-values). */
    function lineValues(line) {
        try {
            return JSON.parse(line.getAttribute('data-values') || '{}');
        } catch (e) {
            return {};
        }
    }
    /** A field of a record as shown: its input's value, else the text of its cell (raw: the value the record holds). */
    function rowValue(row, field, raw) {
        var lines = recordLines(row);
        for (var i = 0; i < lines.length; i++) {
            var input = lines[i].querySelector('[name="' + field + '"]');
            if (input) return input.type === 'checkbox' ? String(input.checked) : input.value;
            var values = lineValues(lines[i]);
            if (raw && field in values) return values[field];
            var cell = fieldCell(lines[i], field);
            if (cell) return cell.textContent.trim();
            if (field in values) return values[field];
        }
        return undefined;
    }
    /** The values of a record: the values its lines hold, with every named input of them over those. */
    function rowData(row) {
        var data = {};
        recordLines(row).forEach(function (line) {
            var values = lineValues(line);
            Object.keys(values).forEach(function (key) { data[key] = values[key]; });
            line.querySelectorAll('input[name],select[name],textarea[name],.phone-record input[role]:not([name])').forEach(function (input) {
                var name = input.name || input.getAttribute('role');
                if (input.type === 'checkbox') data[name] = input.checked;
                else if (input.type !== 'radio' || input.checked) data[name] = input.value;
            });
        });
        return data;
    }
    /** The records of the grids of the page (rows tr<recNo> of tables, phone records). */
    function gridRows(onlyEdited) {
        var rows = document.querySelectorAll('table.dbgrid tr[id^=tr], .phone-record[id^=tr]');
        return Array.prototype.filter.call(rows, function (row) {
            return /^tr\d+$/.test(row.id) && (!onlyEdited || row.getAttribute('role') === 'edit');
        });
    }
    global.recordLines = recordLines;
    global.rowValue = rowValue;
    /** A field of a record as the record holds it (its data-values rather than the cell's text). */
    global.rowRaw = function (row, field) {
        return rowValue(row, field, true);
    };
    global.rowData = rowData;
    global.fieldCell = fieldCell;
    global.gridRows = gridRows;

    /** Marks the record of the element as changed (saved by the page's save). */
    global.markEdited = function (el) {
        var row = el && el.closest ? el.closest('tr[id^=tr], .phone-record') : null;
        if (!row) return;
        var m = /^(tr\d+)/.exec(row.id);
        var master = m ? document.getElementById(m[1]) || row : row;
        master.setAttribute('role', 'edit');
    };
    document.addEventListener('change', function (e) {
        if (e.target.closest && e.target.closest('table.dbgrid, .phone-grid')) global.markEdited(e.target);
    });

    /** Rows of grids: a click on a record marks it as current, and the current one is remembered for the page. */
    global.trCheck = function () {
        gridRows(false).forEach(function (row) {
            row.addEventListener('click', function () {
                gridRows(false).forEach(function (r) { r.classList.remove('current'); });
                row.classList.add('current');
                sessionStorage.setItem('tr:' + location.pathname, row.id);
            });
        });
    };
    /** Brings the last clicked record of the page back into view. */
    global.trPosition = function () {
        var id = sessionStorage.getItem('tr:' + location.pathname);
        var row = id ? document.getElementById(id) : null;
        if (row) {
            row.classList.add('current');
            row.scrollIntoView({ block: 'center' });
        }
    };
    /** Removes the blank text that stands beside hidden inputs. */
    global.clearNearHidden = function () {
        document.querySelectorAll('input[type=hidden]').forEach(function (input) {
            [input.previousSibling, input.nextSibling].forEach(function (node) {
                if (node && node.nodeType === 3 && !node.textContent.trim()) node.parentNode.removeChild(node);
            });
        });
    };

    // ---- requests ----
    /** Posts the name/value pairs (arrays repeat the name) to the url; gives the answer to done (JSON when it is JSON). */
    global.postData = function (url, params, done) {
        var body = new URLSearchParams();
        Object.keys(params || {}).forEach(function (key) {
            var value = params[key];
            (Array.isArray(value) ? value : [value]).forEach(function (v) { body.append(key, v == null ? '' : v); });
        });
        return fetch(url, { method: 'POST', body: body, credentials: 'same-origin' })
            .then(function (response) { return response.text(); })
            .then(function (text) {
                var data = text;
                try { data = JSON.parse(text); } catch (e) { /* plain text */ }
                if (done) done(data);
                return data;
            })
            .catch(function (e) { showMsg(String(e)); });
    };
    /** Shows an answer {result, message, data} or {msg}: the message, then reloads when told to. */
    global.showResult = function (data, reload) {
        if (typeof data !== 'object' || data === null) {
            showMsg(String(data));
            return false;
        }
        var msg = data.message !== undefined ? data.message : data.msg;
        showMsg(msg || '');
        var ok = data.result !== undefined ? data.result : data.num !== undefined;
        if (ok && (reload || data.data === 'reload')) setTimeout(function () { location.reload(); }, 600);
        return ok;
    };
    global.isPhone = function () {
        return /Mobile|Android|iPhone/i.test(navigator.userAgent) || new URLSearchParams(location.search).get('device') === 'phone';
    };
    /** The form of this page: FrmX of /forms/FrmX.method. */
    global.formId = function () {
        return location.pathname.split('/').pop().split('.')[0];
    };
    global.getStaticFile = function (file) {
        return file;
    };

    // ---- messages ----
    global.showMsg = function (msg) {
        var box = document.getElementById('msg');
        if (!box) {
            box = document.createElement('div');
            box.id = 'msg';
            box.className = 'page-message';
            var content = document.querySelector('.page-content') || document.body;
            content.insertBefore(box, content.firstChild);
        }
        box.innerHTML = msg == null ? '' : msg;
        box.style.display = msg ? '' : 'none';
    };
    global.showInfo = function (msg) {
        alert(msg);
    };
    global.showToast = function (title, msg) {
        showMsg(title + (msg || ''));
    };
    /** A layer over the page while a request runs: show() / close(). */
    global.Loading = function (text) {
        this.text = text;
    };
    Loading.prototype.show = function () {
        this.layer = overlay(document.createTextNode(this.text));
    };
    Loading.prototype.close = function () {
        if (this.layer) this.layer.close();
    };
    global.formAddLoading = function (formId) {
        var form = document.getElementById(formId);
        if (form) form.addEventListener('submit', function () { new Loading('正在处理，请稍候...').show(); });
    };
    /** A dialog of a title and HTML content (box.content), shown by show(). */
    global.MessageDialog = function (title) {
        this.title = title;
        this.content = '';
        this.showButton = true;
    };
    MessageDialog.prototype.show = function () {
        var div = document.createElement('div');
        div.innerHTML = this.content;
        this.layer = overlay(div, this.title, this.showButton);
    };
    MessageDialog.prototype.close = function () {
        if (this.layer) this.layer.close();
    };
    global.playWarnVoice = function () {
        beep(330, 0.4);
    };
    global.playSuccessVoice = function () {
        beep(880, 0.15);
    };
    function beep(freq, seconds) {
        try {
            var ctx = new (global.AudioContext || global.webkitAudioContext)();
            var osc = ctx.createOscillator();
            osc.frequency.value = freq;
            osc.connect(ctx.destination);
            osc.start();
            osc.stop(ctx.currentTime + seconds);
        } catch (e) { /* no sound here */ }
    }

    // ---- dialogs ----
    /** A centered layer holding the node, with a title bar and a close button; returns {close}. */
    function overlay(node, title, closable) {
        var mask = document.createElement('div');
        mask.className = 'dialog-mask';
        mask.style.cssText = 'position:fixed;left:0;top:0;right:0;bottom:0;background:rgba(0,0,0,.35);z-index:1000;display:flex;align-items:center;justify-content:center';
        var box = document.createElement('div');
        box.className = 'dialog';
        box.style.cssText = 'background:#fff;min-width:18em;max-width:94vw;max-height:90vh;overflow:auto;border-radius:4px;padding:0 0 8px 0';
        var bar = document.createElement('div');
        bar.style.cssText = 'background:#2b5797;color:#fff;padding:6px 10px;display:flex;justify-content:space-between';
        bar.appendChild(document.createTextNode(title || ''));
        var layer = { close: function () { if (mask.parentNode) mask.parentNode.removeChild(mask); } };
        if (closable !== false) {
            var x = document.createElement('a');
            x.href = 'javascript:void(0)';
            x.textContent = '×';
            x.style.cssText = 'color:#fff;margin-left:1em';
            x.onclick = layer.close;
            bar.appendChild(x);
        }
        box.appendChild(bar);
        var body = document.createElement('div');
        body.style.padding = '8px 10px';
        body.appendChild(node);
        box.appendChild(body);
        mask.appendChild(box);
        document.body.appendChild(mask);
        return layer;
    }
    global.overlay = overlay;
    /** Shows the page of the url (a form) in a dialog. */
    global.showIFrameDialog = function (title, url) {
        var frame = document.createElement('iframe');
        frame.src = url;
        frame.style.cssText = 'width:min(60em,90vw);height:70vh;border:0';
        var layer = overlay(frame, title);
        layer.frame = frame;
        return layer;
    };
    /**
     * Opens a picking form (SelectDeptInfo, SelectStaff, ...) in a dialog; a click on a link of its list gives
     * the texts of that line's cells to done, and closes the dialog.
     */
    function pickFrom(url, title, done) {
        var layer = showIFrameDialog(title, url);
        var frame = layer.frame;
        frame.addEventListener('load', function () {
            frame.contentDocument.addEventListener('click', function (e) {
                var link = e.target.closest('table a');
                if (!link) return;
                e.preventDefault();
                var cells = Array.prototype.map.call(link.closest('tr').cells, function (td) { return td.textContent.trim(); });
                var params = new URLSearchParams(link.getAttribute('href').split('?')[1] || '');
                layer.close();
                done(cells, params);
            });
        });
    }
    global.pickFrom = pickFrom;
    /** The element of a target: an element, else the one of that id, else the first of that name. */
    function target(key) {
        if (!key) return null;
        if (key.nodeType) return key;
        return document.getElementById(key) || document.getElementsByName(key)[0] || null;
    }
    /** Puts the values into the targets ("code,name,..." or elements); marks grid records as changed. */
    function fill(targets, values) {
        var keys = typeof targets === 'string' ? targets.split(',') : targets;
        keys.forEach(function (key, i) {
            var el = target(typeof key === 'string' ? key.trim() : key);
            if (el && values[i] !== undefined) {
                el.value = values[i];
                el.dispatchEvent(new Event('input', { bubbles: true }));
                el.dispatchEvent(new Event('change', { bubbles: true }));
            }
        });
    }
    global.fillTargets = fill;
    /** Asks for a code where no picking form exists. */
    function ask(title, targets) {
        var first = target(typeof targets === 'string' ? targets.split(',')[0].trim() : targets[0]);
        var value = prompt(title, first ? first.value : '');
        if (value != null) fill(targets, [value]);
    }
    global.showDepartmentDialog = function (targets) {
        pickFrom('SelectDeptInfo', '选择部门', function (cells) { fill(targets, cells); });
    };
    global.showWorker = function (targets) {
        pickFrom('SelectStaff', '选择人员', function (cells) { fill(targets, cells); });
    };
    global.showWorkers = global.showWorker;
    global.showstaffSupDialog = global.showWorker;
    global.showsalesmanDialog = global.showWorker;
    global.showUsersDialog = global.showWorker;
    /** Step picker: targets "stepCode,stepName[,procCode,procName]". */
    global.showStepDialog = function (targets) {
        pickFrom('SelectWorkStep', '选择工序', function (cells, params) { fill(targets, [cells[1], cells[2], params.get('procCode'), cells[0]]); });
    };
    global.showBOMProcessDialog = function (targets) {
        pickFrom('SelectProcess', '选择制程', function (cells) { fill(targets, cells); });
    };
    global.showBOMProcessDialogDialog = global.showBOMProcessDialog;
    /** Date picker: the input becomes a date input and opens its calendar. */
    global.showDateDialog = function (targets) {
        var el = target(typeof targets === 'string' ? targets.split(',')[0].trim() : targets);
        if (!el) return;
        el.readOnly = false;
        if (el.type !== 'date') {
            var value = el.value;
            el.type = 'date';
            el.value = value.substring(0, 10);
        }
        el.focus();
        if (el.showPicker) try { el.showPicker(); } catch (e) { /* needs a user gesture */ }
    };
    global.selectDate = function (el) {
        showDateDialog(el);
    };
    ['showSupDialog', 'showPartStockDialog', 'showWHCodeDialog', 'showProductDialog', 'showProductClassDialog',
        'showReceiveDispatchDialog', 'showQCCategoryCodeDialog', 'showQCBadReasonDialog', 'showQCDeviceDialog',
        'showObjDialog', 'showLogisticsDialog', 'showLotNoSelectDialog', 'showTempPrefererntialDialog',
        'showRepairCauseDialog', 'showRepairDefectDialog', 'showRepairSloveDialog', 'showCusDialog', 'showUserDialog',
        'showYMDialog', 'showBrandDialog'].forEach(function (name) {
        global[name] = function (targets) {
            ask('请输入代码', targets || []);
        };
    });
    /** Picks a worker for the grid cell: its name into the element, the code into the record's input of that field. */
    global.selectWorker = function (el, codeField) {
        pickFrom('SelectStaff', '选择人员', function (cells) {
            var row = el.closest('tr, .phone-record');
            fill([row ? row.querySelector('[name="' + codeField + '"]') : target(codeField), el], cells);
        });
    };
    global.selectStaff = global.selectWorker;
    /** Picks a step for the grid cell: its name into the element, the code (and process) into the fields named. */
    global.selectWorkStep = function (el, fields) {
        pickFrom('SelectWorkStep', '选择工序', function (cells, params) {
            var row = el.closest('tr, .phone-record');
            var names = (fields || '').split(',');
            var inputs = names.map(function (f) { return row ? row.querySelector('[name="' + f.trim() + '"]') : target(f.trim()); });
            fill([inputs[0], el, inputs[1], inputs[2]], [cells[1], cells[2], params.get('procCode'), cells[0]]);
        });
    };
    /** Department of a grid cell or of the targets: the name into the element, the code into the field named. */
    global.selectDept = function (el, codeField) {
        if (typeof el === 'string' || Array.isArray(el)) return showDepartmentDialog(el);
        pickFrom('SelectDeptInfo', '选择部门', function (cells) {
            var row = el.closest('tr, .phone-record');
            fill([row ? row.querySelector('[name="' + codeField + '"]') : target(codeField), el], cells);
        });
    };
    /** Storage bin of a line: typed in. */
    global.selectCWCode = function (el) {
        var value = prompt('储位', el.value);
        if (value != null) fill([el], [value]);
    };
    /** The approval form (hidden isAgree, flowRemark, flowTBNo, flowIt) posted to url with the remark typed in #checkRemark. */
    global.submitCheck = function (url) {
        var agree = document.querySelector('input[name=isAgree]');
        if (!agree) return;
        var form = agree.form;
        if (!agree.value) agree.value = '1';
        var remark = document.getElementById('checkRemark');
        if (form.elements.flowRemark && remark) form.elements.flowRemark.value = remark.value;
        form.action = url;
        form.submit();
    };
    /** The approval record of a document of this form. */
    global.showFlowRecord = function (tbNo) {
        showIFrameDialog('签核记录', formId() + '.showFlowRecord?TBNo=' + encodeURIComponent(tbNo));
    };
    /** Puts the input of that id in focus for a scanner. */
    global.focusScan = function (id) {
        var el = document.getElementById(id) || document.getElementsByName(id)[0];
        if (el) {
            el.focus();
            el.select();
        }
    };
    /** Clicks the element of that id (a link or button the page prepared). */
    global.triggerIdClick = function (id) {
        var el = document.getElementById(id);
        if (el) el.click();
    };
    /** Search forms answer the page itself: nothing to remove from the stub search. */
    global.removeSearchAsync = function () {
    };



    /** The changed records of the grid (table of that class) as a DataSet: getJSON() gives {head, body}. */
    global.tableGetData = function (cls) {
        var rows = Array.prototype.filter.call(document.querySelectorAll('table.' + cls + ' tr[id^=tr]'), function (row) {
            return /^tr\d+$/.test(row.id) && row.getAttribute('role') === 'edit';
        });
        var body = rows.map(rowData);
        return { getJSON: function () { return { head: {}, body: body }; } };
    };
    /** Sorts the grid of the header cell by that column (a second click turns the order). */
    global.gridSort = function (th, field) {
        var table = th.closest('table');
        var index = Array.prototype.indexOf.call(th.parentNode.children, th);
        var desc = th.getAttribute('data-sort') === 'asc';
        th.setAttribute('data-sort', desc ? 'desc' : 'asc');
        var rows = Array.prototype.filter.call(table.rows, function (row) { return /^tr\d+$/.test(row.id); });
        var groups = rows.map(function (row) { return recordLines(row); });
        groups.sort(function (a, b) {
            var x = a[0].cells[index] ? a[0].cells[index].textContent.trim() : '';
            var y = b[0].cells[index] ? b[0].cells[index].textContent.trim() : '';
            var r = isNaN(x) || isNaN(y) || x === '' || y === '' ? x.localeCompare(y) : x - y;
            return desc ? -r : r;
        });
        var parent = rows.length ? rows[0].parentNode : null;
        groups.forEach(function (lines) { lines.forEach(function (line) { parent.appendChild(line); }); });
    };
    /** Marks the records whose field (else any cell) holds the value: the one just scanned. */
    global.initTrBgColor = function (field, value) {
        if (value === undefined) {
            value = field;
            field = null;
        }
        if (!value) return;
        gridRows(false).forEach(function (row) {
            var text = field ? rowValue(row, field) : row.textContent;
            if (field ? text === value : text.indexOf(value) >= 0) {
                row.classList.add('current');
                row.scrollIntoView({ block: 'center' });
            }
        });
    };
    /** A scanning page: the first input of the form (selector) waits for the scanner; Enter posts it. */
    global.asyncSacn = function (selector) {
        var form = document.querySelector(selector.replace(/^content\s+/, '')) || document.querySelector('form');
        var input = form ? form.querySelector('input[type=text], input:not([type])') : null;
        if (input) {
            input.focus();
            input.select();
        }
    };
    /** Puts the first of the named inputs that exists in focus, its text selected. */
    global.setFocusSelect = function (names) {
        var names2 = names.split(',');
        for (var i = 0; i < names2.length; i++) {
            var el = document.getElementById(names2[i]) || document.getElementsByName(names2[i])[0];
            if (el) {
                el.focus();
                if (el.select) el.select();
                return;
            }
        }
    };


    /** Posts the pairs (arrays repeat the name) to url as a form of the page: the answer replaces the page. */
    global.submitPost = function (url, params) {
        var form = document.createElement('form');
        form.method = 'post';
        form.action = url;
        Object.keys(params).forEach(function (key) {
            (Array.isArray(params[key]) ? params[key] : [params[key]]).forEach(function (v) {
                var input = document.createElement('input');
                input.type = 'hidden';
                input.name = key;
                input.value = v == null ? '' : v;
                form.appendChild(input);
            });
        });
        document.body.appendChild(form);
        form.submit();
    };
    /** The checked values of the check boxes of that name. */
    global.checkedValues = function (name) {
        return Array.prototype.filter.call(document.getElementsByName(name), function (box) { return box.checked; })
            .map(function (box) { return box.value; });
    };
    /** Shows the hidden block of that id (the page's inputs of an action) in a dialog. */
    global.showDivDialog = function (id, title) {
        var div = document.getElementById(id);
        if (!div) return null;
        div.style.display = '';
        var layer = overlay(div, title);
        var close = layer.close;
        layer.close = function () {
            div.style.display = 'none';
            document.body.appendChild(div);
            close();
        };
        return layer;
    };
    /** The value of the element of that id (else of that name). */
    global.valueOf = function (id) {
        var el = document.getElementById(id) || document.getElementsByName(id)[0];
        return el ? el.value : '';
    };


    // ---- scanning pages (pads, scanners that type and end with Enter) ----
    /** The scan input (id or name) has the focus; Enter posts its form with the form's submit button. */
    global.initCodeEvent = function (id) {
        var el = document.getElementById(id) || document.getElementsByName(id)[0];
        if (!el) return;
        el.focus();
        el.select();
        el.addEventListener('keydown', function (e) {
            if (e.key !== 'Enter' || !el.value.trim() || !el.form) return;
            e.preventDefault();
            var button = el.form.querySelector('button[type=submit], button:not([type]), input[type=submit]');
            if (el.form.requestSubmit) el.form.requestSubmit(button || undefined);
            else el.form.submit();
        });
    };
    /** The hidden scan input of a pad keeps the focus, so that what the scanner types goes there. */
    global.initPadScanInput = function (name) {
        var el = document.getElementsByName(name)[0];
        if (!el) return;
        el.focus();
        document.addEventListener('click', function (e) {
            if (!e.target.closest('input, select, textarea, a, button')) el.focus();
        });
    };
    /** Keys typed outside any input go to the page's scan input (scanInput). */
    global.initScanEvent = function () {
        document.addEventListener('keydown', function (e) {
            var el = document.getElementsByName('scanInput')[0];
            if (el && !e.target.closest('input, select, textarea') && document.activeElement !== el) el.focus();
        });
    };
    /**
     * The 入库/退回 (扫描/退回) radios of a scanning form (num1: 1, num2: -1) post together as num; the one of the
     * last scan (num, else 1) is checked.
     */
    global.initNumRadios = function (num) {
        var radios = document.querySelectorAll('input[type=radio][name=num1], input[type=radio][name=num2]');
        radios.forEach(function (radio) {
            radio.name = 'num';
            radio.checked = radio.value === String(num || '1');
        });
        return radios.length > 0;
    };
    /** The pad's heartbeat: the stand-in session needs none, the page stays as it is. */
    global.initHeartbeat = function () {
    };

    // ---- editing documents and grids ----
    /** The posted form "data": a DataSet {head, body} as JSON. */
    global.dataSetJson = function (head, body) {
        return JSON.stringify({ head: head || {}, body: body || [] });
    };
    /** The named values of a form (buttons aside). */
    global.formData = function (form) {
        var data = {};
        if (!form) return data;
        Array.prototype.forEach.call(form.elements, function (el) {
            if (!el.name || el.type === 'button' || el.type === 'submit' || el.closest('table.dbgrid')) return;
            if (el.type === 'checkbox') data[el.name] = el.checked;
            else if (el.type !== 'radio' || el.checked) data[el.name] = el.value;
        });
        return data;
    };
    /** Locks the inputs of the page's forms (a document that is no longer a draft). */
    global.lockForms = function () {
        $('form input').attr('readonly', true);
        $('form select').attr('disabled', true);
        $('form textarea').attr('readonly', true);
        $("[type='checkbox']").attr('disabled', true);
        $('.dialog-button').hide();
    };
    /** Posts the changed records of the grids as data to url; then goes to nextUrl, else reloads. */
    global.updateData = function (url, nextUrl) {
        var body = gridRows(true).map(rowData);
        postData(url, { data: dataSetJson({}, body) }, function (data) {
            if (showResult(data) && nextUrl) location.href = nextUrl;
            else if (typeof data === 'object' && data.result) gridRows(true).forEach(function (row) { row.removeAttribute('role'); });
        });
    };
    global.updateData_phone = global.updateData;
    /** A changed cell of a grid: its record is saved with the next save. */
    global.onGridEdit = function (el) {
        markEdited(el || (global.event && global.event.target));
    };
    /** A changed input of a phone record (named by its role). */
    global.onGridEdit_phone = function (el) {
        markEdited(el || (global.event && global.event.target));
    };
    /** Saves the document by itself every seconds while something is changed (the user's setting; 0: never). */
    global.initTran = function (seconds) {
        var dirty = false;
        document.addEventListener('input', function () { dirty = true; });
        if (!(Number(seconds) > 0)) return;
        setInterval(function () {
            var save = document.querySelector('button[onclick^="saveTran"]');
            if (dirty && save) {
                dirty = false;
                save.click();
            }
        }, Number(seconds) * 1000);
    };
    /** Deletes line it of the document (url answers {result, message}); reloads the page. */
    global.deleteAlter = function (url, it, extra, callback) {
        if (!confirm('确定要删除吗？')) return;
        postData(url, { it: it }, function (data) {
            if (showResult(data, true) && callback) callback();
        });
    };
    /** The checked values of the check boxes of that name, with the kinds of the source and target documents. */
    global.getParams = function (source, target, checkboxName) {
        var products = Array.prototype.filter.call(document.getElementsByName(checkboxName), function (box) { return box.checked; })
            .map(function (box) { return box.value; });
        return { tb: source, target: target, products: products };
    };
    // the form method that takes the checked lines of a source document into the document being edited
    var shopTargets = {
        'FrmMrpBom OD MP': 'FrmMrpBom.odAppendBody',
        'FrmNewWorkPiece MK WP': 'FrmNewWorkPiece.appendBody',
        'TFrmBOMDayProduce WP OP': 'TFrmBOMDayProduce.importFromWP',
        'TFrmBOMDayProduce OP OP': 'TFrmBOMDayProduce.importSrcapData',
        'TFrmBOMDayProduce OD OP': 'TFrmBOMDayProduce.importLastDept',
        'TFrmTranAA DA AA': 'TFrmTranAA.copyDAToAA'
    };
    /** Adds the checked lines (getParams) to the document being edited; answers {msg[, num]}. */
    global.shop_addTBNo = function (params) {
        if (!params.products.length) {
            showMsg('请先选择要加入的项目');
            return;
        }
        var url = shopTargets[formId() + ' ' + params.tb + ' ' + params.target];
        postData(url, { products: params.products }, function (data) {
            if (showResult(data) && params.url) location.href = params.url;
        });
    };

    /** 加入 of a picker page: the ticked lines (chkPartCode) go to the document that this form edits. */
    global.addShopping = function (tb) {
        var products = checkedValues('chkPartCode');
        if (!products.length) {
            showMsg('请先选择要加入的项目');
            return;
        }
        postData('FrmShopping.appendBody', { form: formId(), products: products }, function (data) {
            showResult(data);
        });
    };

    /** Sets a field of a record: its input, else the text of its cell and the value its line holds. */
    global.setRowValue = function (row, field, value) {
        var lines = recordLines(row);
        for (var i = 0; i < lines.length; i++) {
            var input = lines[i].querySelector('[name="' + field + '"]');
            if (input) {
                input.value = value;
                return;
            }
            var values = lineValues(lines[i]);
            var cell = fieldCell(lines[i], field);
            if (cell || field in values) {
                if (cell) cell.textContent = value;
                values[field] = String(value);
                lines[i].setAttribute('data-values', JSON.stringify(values));
                return;
            }
        }
    };
    /** The record (tr<recNo> or phone record) that holds the element. */
    global.recordOf = function (el) {
        var row = el.closest('tr[id^=tr], .phone-record');
        var m = row ? /^(tr\d+)/.exec(row.id) : null;
        return m ? document.getElementById(m[1]) || row : row;
    };
    /** Shows the hidden form of that id in a dialog, with a button that posts it when it has none. */
    global.showFormDialog = function (id, title) {
        var form = document.getElementById(id);
        if (form && form.tagName === 'FORM' && !form.querySelector('button, input[type=submit]')) {
            var button = document.createElement('button');
            button.type = 'submit';
            button.textContent = '确定';
            form.appendChild(button);
        }
        return showDivDialog(id, title);
    };
    /** A parameter of the page's address. */
    global.getUrlParam = function (name) {
        return new URLSearchParams(location.search).get(name);
    };
    /** Ticks the check boxes of that name as the check-all box (#selectAll) is. */
    global.selectItems = function (name) {
        var all = document.getElementById('selectAll');
        document.getElementsByName(name).forEach(function (box) { box.checked = all ? all.checked : true; });
    };
    /** Calls a service (/services/Svr.method) with a DataSet {head, body}; done gets its answer {state, message, head, body}. */
    global.callService = function (service, head, body, done) {
        return fetch('../services/' + service, {
            method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
            body: dataSetJson(head, body)
        }).then(function (response) { return response.json(); }).then(done)
            .catch(function (e) { showMsg(String(e)); });
    };

    /** 生成报工单 of the piece work and task pages: the dialog #appendToOP asks for the date, departments, kind and warehouse. */
    global.appendToOP = function () {
        if (!checkedValues('checkBoxName').length) {
            showMsg('请先勾选需要生成报工单的明细');
            return;
        }
        showDivDialog('appendToOP', '生成报工单');
    };
    global.submitAppendToOP = function () {
        submitPost(formId() + '.appendToOP', {
            checkBoxName: checkedValues('checkBoxName'), tbDate: valueOf('TBDate'), deptCode: valueOf('DeptCode'),
            takeDept: valueOf('TakeDept'), workType: valueOf('WorkType'), whCode: valueOf('WHCode')
        });
    };
    /**
     * A quantity, price, rate or times of a piece work line changed: its amount is
     * quantity * price * finished rate * times (and hours * coefficient on the staff lines).
     */
    global.onTotal = function (el) {
        var row = recordOf(el);
        if (!row) return;
        markEdited(el);
        var num = function (field, def) {
            var v = rowRaw(row, field);
            return v === undefined || v === '' || isNaN(v) ? def : Number(v);
        };
        var round = function (v) { return Math.round(v * 100) / 100; };
        if (rowRaw(row, 'Coefficient_') !== undefined) {
            setRowValue(row, 'CoeffHour_', round(num('Coefficient_', 0) * num('WorkHour_', 0)));
            return;
        }
        var price = rowRaw(row, 'OriUP_') !== undefined ? num('OriUP_', 0) : num('StepWage_', 0);
        var amount = round(num('Num_', 0) * price * num('FinishPartRate_', 1) * (num('StepTimes_', 0) || 1));
        setRowValue(row, rowRaw(row, 'OriAmount_') !== undefined ? 'OriAmount_' : 'Amount_', amount);
    };
    /** Picks the step of a line: process code and name, step code and name into the fields named; the wage follows. */
    global.selectProcStep = function (el, procCode, procName, stepCode, stepName) {
        if (el.readOnly) return;
        pickFrom('SelectWorkStep', '选择工序', function (cells, params) {
            var row = recordOf(el);
            [[procCode, params.get('procCode')], [procName, cells[0]], [stepCode, params.get('stepCode') || cells[1]],
                [stepName, cells[2]]].forEach(function (item) { setRowValue(row, item[0], item[1]); });
            markEdited(el);
            var url = formId() + (rowRaw(row, 'OriUP_') !== undefined ? '.getOriUP' : '.getStepWage');
            postData(url, {
                partCode: rowRaw(row, 'PartCode_'), stepCode: rowRaw(row, stepCode), rate1: rowRaw(row, 'Rate1_'),
                num: rowRaw(row, 'Num_')
            }, function (wage) {
                if (typeof wage !== 'number') return;
                setRowValue(row, rowRaw(row, 'OriUP_') !== undefined ? 'OriUP_' : 'StepWage_', wage);
                onTotal(el);
            });
        });
    };

    /** Shows (or hides again) the detail page url under the line of path it (tr<it>). */
    global.showBillDetailed = function (it, url) {
        var row = document.getElementById('tr' + it.split('-').pop());
        var id = 'detail_' + it;
        var old = document.getElementById(id);
        if (old) {
            old.parentNode.removeChild(old);
            return;
        }
        if (!row) return showIFrameDialog('明细', url);
        var line = document.createElement('tr');
        line.id = id;
        line.innerHTML = '<td colspan="' + row.cells.length + '"><iframe style="width:100%;height:20em;border:0"></iframe></td>';
        line.querySelector('iframe').src = url;
        row.parentNode.insertBefore(line, row.nextSibling);
    };

    // dialog buttons of fields that name one (data-dialog="name[,param...]")
    document.addEventListener('DOMContentLoaded', function () {
        document.querySelectorAll('[data-dialog]').forEach(function (el) {
            var code = el.getAttribute('data-dialog');
            var parts = code.split(',');
            // a dialog given as a call (showDepartmentDialog('DeptCode_,DeptCode__name', ...)) runs that call
            var call = /^(javascript:)?[\w$]+\(/.test(code) ? code.replace(/^javascript:/, '') : null;
            var fn = call ? global[call.split('(')[0]] : global[parts[0]];
            var input = el.matches('input') ? el : el.parentNode.querySelector('input:not([type=hidden])');
            // a read-only input with a dialog is filled through the dialog alone; a disabled one not at all
            if (!fn || !input || input.disabled) return;
            var next = input.nextElementSibling;
            var name = next && next.matches('input[readonly]') ? next : null;
            var link = document.createElement('a');
            link.href = 'javascript:' + (call || 'void(0)');
            link.className = 'dialog-button';
            link.textContent = ' …';
            if (!call) link.onclick = function () {
                fn.apply(null, [name ? [input, name] : [input]].concat(parts.slice(1)));
            };
            (name || input).insertAdjacentElement('afterend', link);
        });
    });
    /** Picks one of the quality grades (options "A,B,...") for the line's field Quality_ (el: its input). */
    global.selectQualities = function (options, el) {
        if (!el.matches('input') || el.readOnly) return;
        var box = document.createElement('div');
        var layer;
        String(options).split(',').forEach(function (option) {
            var button = document.createElement('button');
            button.type = 'button';
            button.textContent = option;
            button.style.margin = '0 6px 6px 0';
            button.onclick = function () {
                el.value = option;
                markEdited(el);
                layer.close();
            };
            box.appendChild(button);
        });
        layer = overlay(box, '品质状况');
    };
    /** 复制此单到内存: the document (kind tb, number tbNo) becomes the user's ticket (option CredentialTicket "TB,TBNo"). */
    global.saveTicket = function (tb, tbNo) {
        callService('ApiUserOptionLocal.SaveUserOptions', {}, [{ Code_: 'CredentialTicket', Value_: tb + ',' + tbNo }],
            function (data) {
                if (data.state > 0) {
                    showMsg('单据 ' + tbNo + ' 已复制到内存');
                    setTimeout(function () { location.reload(); }, 600);
                } else
                    showMsg(data.message || '复制失败');
            });
    };
    /** The year's amounts by month (12 values) as bars in the element of that id; init() draws them. */
    global.chartCategoryYearAD = function (id, amounts, total) {
        this.id = id;
        this.amounts = amounts || [];
        this.total = total;
    };
    chartCategoryYearAD.prototype.init = function () {
        var box = document.getElementById(this.id);
        if (!box) return;
        var max = Math.max.apply(null, this.amounts.concat([1]));
        var html = '<div style="display:flex;align-items:flex-end;height:85%;gap:4px">';
        this.amounts.forEach(function (value, i) {
            var height = Math.max(0, Math.round(value / max * 100));
            html += '<div style="flex:1;height:100%;display:flex;flex-direction:column;justify-content:flex-end;text-align:center;font-size:11px" title="' + value + '">'
                + '<div style="background:#2b5797;height:' + height + '%;min-height:1px" data-month="' + (i + 1) + '"></div>'
                + (i + 1) + '月</div>';
        });
        box.innerHTML = html + '</div><div style="text-align:right;font-size:12px">合计：' + this.total + '</div>';
    };
})(window);
