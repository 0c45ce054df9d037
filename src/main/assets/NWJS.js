// The parts of NW.js that games call (require('fs'), require('path'), process), backed by the
// app's NWJSApi bridge, which keeps every file inside the game folder; require('nw.gui').Window.get()
// gives a plain window object, enough for an RPG Maker MV game's boot.
(function () {
    var api = window.NWJSApi;
    var fs = {
        existsSync: function (p) { return api.existsSync(String(p)); },
        mkdirSync: function (p) { api.mkdirSync(String(p)); },
        writeFileSync: function (p, data) { api.writeFileSync(String(p), String(data)); },
        unlinkSync: function (p) { api.unlinkSync(String(p)); },
        readFileSync: function (p) { return api.readFileSync(String(p)); }
    };
    var path = {
        sep: '/',
        join: function () {
            return Array.prototype.slice.call(arguments).join('/').replace(/\/+/g, '/');
        },
        dirname: function (p) {
            var i = String(p).replace(/\/+$/, '').lastIndexOf('/');
            return i > 0 ? String(p).slice(0, i) : (i === 0 ? '/' : '.');
        },
        basename: function (p) { return String(p).replace(/\/+$/, '').split('/').pop(); }
    };
    var gui = { Window: { get: function () { return {}; } } };
    var modules = { fs: fs, path: path, 'nw.gui': gui };
    window.require = function (name) { return modules[name]; };
    window.process = { platform: 'android', env: {}, mainModule: { filename: api.execDir() + '/index.html' } };
})();
