// Reports the page's touches to the viewer: dpsBridge.jsEvent(type, x, y, dx, dy, consumed), where
// consumed tells whether the page handled the touch (or can scroll by it) itself.
(function () {
    if (window.dpsEventBridge) { return; }
    window.dpsEventBridge = true;
    var lastX = 0, lastY = 0;
    ['touchstart', 'touchmove', 'touchend'].forEach(function (type) {
        window.addEventListener(type, function (e) {
            var t = e.changedTouches[0], x = Math.round(t.clientX), y = Math.round(t.clientY);
            var dx = type === 'touchstart' ? 0 : x - lastX, dy = type === 'touchstart' ? 0 : y - lastY;
            lastX = x; lastY = y;
            var consumed = e.defaultPrevented || (type === 'touchmove'
                && ((window.dpsCanScrollElement && window.dpsCanScrollElement(e.target, dx, dy))
                    || dpsBridge.api15CanScroll(x, y, dx, dy)));
            dpsBridge.jsEvent(type, x, y, dx, dy, consumed);
        }, false);
    });
})();
