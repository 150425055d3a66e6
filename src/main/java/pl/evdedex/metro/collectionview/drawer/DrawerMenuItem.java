package pl.evdedex.metro.collectionview.drawer;

/**
 * One row of the side drawer. extra holds the CollectionElement of a COLLECTION_ELEMENT row.
 */
public class DrawerMenuItem {

    public enum Type {
        COLLECTION_ELEMENT,
        SIGN_IN,
        SETTINGS,
        TEST_ACTIVITY
    }

    public final Type type;
    public final String label;
    public final Object extra;

    public DrawerMenuItem(Type type, String label, Object extra) {
        this.type = type;
        this.label = label;
        this.extra = extra;
    }
}
