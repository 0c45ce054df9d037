// Player side of a TyranoScript game: keeps the page's storage in the app through appJsInterface
// and pauses and resumes the game's audio with the activity.
var _tyrano_player = {
    pausedAudio: [],
    pauseAllAudio: function () {
        this.pausedAudio = Array.prototype.filter.call(document.querySelectorAll('audio'), function (a) {
            if (a.paused) return false;
            a.pause();
            return true;
        });
    },
    resumeAllAudio: function () {
        this.pausedAudio.forEach(function (a) { a.play(); });
        this.pausedAudio = [];
    },
    setStorage: function (key, val) { appJsInterface.setStorage(key, val); },
    getStorage: function (key) { return appJsInterface.getStorage(key); },
    finishGame: function () { appJsInterface.finishGame(); },
    openUrl: function (url) { appJsInterface.openUrl(url); }
};
