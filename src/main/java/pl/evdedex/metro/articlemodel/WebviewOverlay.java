package pl.evdedex.metro.articlemodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A web page (a file of the article or a web URL) shown in the overlay bounds.
 */
public class WebviewOverlay extends Overlay {
    private static final long serialVersionUID = 1L;

    public transient Uri uri;

    public WebviewOverlay(String id) {
        super(id);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        Asset.writeUri(out, uri);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        uri = Asset.readUri(in);
    }
}
