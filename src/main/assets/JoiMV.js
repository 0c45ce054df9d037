//=============================================================================
// JoiMV.js
//=============================================================================
/*:
 * @plugindesc Replace StorageManager functions with JoiPlayer functions
 */
// Saves go through the app's NWJSApi bridge (saveFile, getFile, isFileExists, removeFile) into
// the game's save folder; WebGL is used only when the app's setting allows it.
(function () {
    var api = window.NWJSApi;
    if (!api) return;
    var fileName = function (savefileId) {
        if (savefileId < 0) return 'config.rpgsave';
        if (savefileId === 0) return 'global.rpgsave';
        return 'file' + savefileId + '.rpgsave';
    };
    StorageManager.isLocalMode = function () { return true; };
    StorageManager.saveToLocalFile = function (savefileId, json) {
        api.saveFile(fileName(savefileId), LZString.compressToBase64(json));
    };
    StorageManager.loadFromLocalFile = function (savefileId) {
        var data = api.getFile(fileName(savefileId));
        return data ? LZString.decompressFromBase64(data) : null;
    };
    StorageManager.localFileExists = function (savefileId) {
        return api.isFileExists(fileName(savefileId));
    };
    StorageManager.removeLocalFile = function (savefileId) {
        api.removeFile(fileName(savefileId));
    };
    if (!api.isWebGL()) {
        SceneManager.preferableRendererType = function () { return 'canvas'; };
    }
})();
