package pl.evdedex.metro.articlemodel.parser;

/**
 * The kinds of overlay, by the name the type attribute of an Article.xml or Folio.xml overlay
 * gives (see ArticleXmlReader). The name is also the overlay type analytics report, where
 * APPLICATION stands for links opened outside any overlay.
 */
public enum OverlayType {
    IMAGE("image"), BUTTON("button"), HYPERLINK("hyperlink"), MULTI_STATE("multistate"), WEBVIEW("webview"),
    VIDEO("video"), AUDIO("audio"), IMAGE_PAN("imagepan"), IMAGE_SEQUENCE("imagesequence"),
    SCROLLABLE_FRAME("scrollableframe"), APPLICATION("application");

    private final String _value;

    OverlayType(String value) {
        _value = value;
    }

    /** The type with the given name (any case), or null when there is none. */
    public static OverlayType parse(String value) {
        for (OverlayType type : values()) {
            if (type._value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return _value;
    }
}
