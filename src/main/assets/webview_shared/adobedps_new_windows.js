// Hands links that leave the page (new windows, navto:// and goto:// links) to the viewer through
// dpsBridge.openInNewWindow(href).
(function () {
    if (window.dpsNewWindows) { return; }
    window.dpsNewWindows = true;
    window.open = function (url) {
        dpsBridge.openInNewWindow(new URL(url, document.baseURI).href);
        return null;
    };
    document.addEventListener('click', function (e) {
        var a = e.target;
        while (a && a.tagName !== 'A') { a = a.parentElement; }
        if (a && a.href && (a.target === '_blank' || /^(navto|goto):/i.test(a.href))) {
            e.preventDefault();
            dpsBridge.openInNewWindow(a.href);
        }
    }, false);
})();
