//=============================================================================
// Cheat_Menu.js
//=============================================================================
/*:
 * @plugindesc Cheat Menu: key 1 opens and closes it
 */
(function () {
    var link = document.createElement('link');
    link.rel = 'stylesheet';
    link.href = 'Cheat_Menu.css';
    document.head.appendChild(link);

    var entries = [
        ['Gold +1000', function () { $gameParty.gainGold(1000); }],
        ['Heal party', function () { $gameParty.members().forEach(function (a) { a.recoverAll(); }); }],
        ['Level +1', function () { $gameParty.members().forEach(function (a) { a.changeLevel(a.level + 1, false); }); }]
    ];
    var menu = null;
    function toggle() {
        if (menu) { menu.remove(); menu = null; return; }
        menu = document.createElement('div');
        menu.id = 'cheat_menu';
        entries.forEach(function (entry) {
            var button = document.createElement('button');
            button.textContent = entry[0];
            button.onclick = function () { if (window.$gameParty) entry[1](); };
            menu.appendChild(button);
        });
        document.body.appendChild(menu);
    }
    window.addEventListener('keydown', function (event) {
        if (event.keyCode === 49) toggle();
    });
})();
