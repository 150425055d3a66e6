package pl.evdedex.metro.model;

/**
 * The position within an article: the pixel offset along the article, the first and last tile
 * loaded and the tile with the focus. A pixel offset of -1 is unknown and is worked out from the
 * tiles; the options tell the view how to apply the position.
 */
public class ArticleScrollPosition extends ScrollPosition {
    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions {
        NONE,
        FORCE_RECALCULATE_PIXELOFFSET,
        FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    private final int _pixelOffset;
    private final int _leftIndex;
    private final int _rightIndex;
    private final int _focusIndex;
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ArticleScrollPosition(int pixelOffset, int leftIndex, int rightIndex, int focusIndex) {
        _pixelOffset = pixelOffset;
        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ArticleScrollPosition)) return false;
        ArticleScrollPosition position = (ArticleScrollPosition) other;
        return equalsIntervalIndexWindow(position) && position._pixelOffset == _pixelOffset && position._focusIndex == _focusIndex && position._options == _options;
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition scrollPosition) {
        return scrollPosition instanceof ArticleScrollPosition
                && ((ArticleScrollPosition) scrollPosition)._leftIndex == _leftIndex
                && ((ArticleScrollPosition) scrollPosition)._rightIndex == _rightIndex;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * _leftIndex + _rightIndex) + _focusIndex;
    }
}
