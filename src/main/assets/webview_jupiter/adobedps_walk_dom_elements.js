// dpsCanScrollElement(el, dx, dy): whether el or one of its ancestors can scroll its own content
// for a finger moved by (dx, dy).
window.dpsCanScrollElement = function (el, dx, dy) {
    for (; el && el !== document.body && el !== document.documentElement; el = el.parentElement) {
        var style = window.getComputedStyle(el);
        if (dx && /(auto|scroll)/.test(style.overflowX) && el.scrollWidth > el.clientWidth
                && (dx > 0 ? el.scrollLeft > 0 : el.scrollLeft + el.clientWidth < el.scrollWidth)) { return true; }
        if (dy && /(auto|scroll)/.test(style.overflowY) && el.scrollHeight > el.clientHeight
                && (dy > 0 ? el.scrollTop > 0 : el.scrollTop + el.clientHeight < el.scrollHeight)) { return true; }
    }
    return false;
};
