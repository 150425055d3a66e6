/*
 * Holds a link to open and two flags for how to open it, and serializes itself: the flags go
 * through default serialization and the transient Uri through Asset's helpers.
 */
package pl.evdedex.metro.articlemodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Opens a link (navto://, goto://, http, ...).
 */
public class OpenLinkAction implements Serializable {
    private static final long serialVersionUID = 1L;

    public transient Uri uri;
    public final boolean requestNavigationConfirmation;
    public final boolean openInApplication;

    public OpenLinkAction(Uri uri, boolean requestNavigationConfirmation, boolean openInApplication) {
        this.uri = uri;
        this.requestNavigationConfirmation = requestNavigationConfirmation;
        this.openInApplication = openInApplication;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Asset.writeUri(out, uri);
    }

    /**
     * Must read in writeObject's order, default fields then the Uri, or the stream falls out of
     * step.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        uri = Asset.readUri(in);
    }
}
