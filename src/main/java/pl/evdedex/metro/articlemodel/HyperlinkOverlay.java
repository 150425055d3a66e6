/*
 * A link's target and its optional state images. The three Uri fields are transient and are
 * serialized as strings after the default fields, using Asset's helpers.
 */
package pl.evdedex.metro.articlemodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A legacy (Folio.xml) link area, with optional images for its up and down states.
 */
public class HyperlinkOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public transient Uri uri;
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;
    public transient Uri upStateAssetUri;
    public String upStateAssetSource;
    public transient Uri downStateAssetUri;
    public String downStateAssetSource;

    public HyperlinkOverlay(String id) {
        super(id);
    }

    /**
     * The Uris are written in a fixed order: target, up state, down state. readObject must read
     * them back in that order, or each string lands in the wrong field.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Asset.writeUri(out, uri);
        Asset.writeUri(out, upStateAssetUri);
        Asset.writeUri(out, downStateAssetUri);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A null Uri was written as a null string, and readUri turns it back into null.
        uri = Asset.readUri(in);
        upStateAssetUri = Asset.readUri(in);
        downStateAssetUri = Asset.readUri(in);
    }
}
