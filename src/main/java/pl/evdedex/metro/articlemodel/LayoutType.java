package pl.evdedex.metro.articlemodel;

/**
 * How an article's tiles follow each other: side by side or one below the other.
 */
public enum LayoutType {
    HORIZONTAL, VERTICAL
}
