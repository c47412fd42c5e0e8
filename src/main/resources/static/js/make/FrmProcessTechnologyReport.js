// Page script of FrmProcessTechnologyReport (process technology board): a board that fits its text to the screen and shows the time.
/** The font of the board follows the width of the screen. */
function initKanbanFontSize() {
    document.body.style.fontSize = Math.max(14, Math.round(window.innerWidth / 80)) + 'px';
    window.addEventListener('resize', function () {
        document.body.style.fontSize = Math.max(14, Math.round(window.innerWidth / 80)) + 'px';
    });
}

/** The current time in the header, each second. */
function initKanbanTime() {
    var header = document.querySelector('.page-header') || document.body;
    var clock = document.createElement('span');
    clock.className = 'kanban-time';
    clock.style.float = 'right';
    header.insertBefore(clock, header.firstChild);
    var tick = function () { clock.textContent = new Date().toLocaleString(); };
    tick();
    setInterval(tick, 1000);
}
