package pl.evdedex.metro.articlemodel;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A file of an article: its source (the path relative to the article root, as the manifest lists
 * it), the local file Uri and its declared size. Plain assets are other media (audio, video).
 */
public class Asset implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Not serializable itself; written as its string. */
    public transient Uri uri;
    public final String source;
    public final Dimension size;

    public Asset(Uri uri, String source, Dimension size) {
        this.uri = uri;
        this.source = source;
        this.size = size;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        writeUri(out, uri);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        uri = readUri(in);
    }

    static void writeUri(ObjectOutputStream out, Uri uri) throws IOException {
        out.writeObject(uri != null ? uri.toString() : null);
    }

    static Uri readUri(ObjectInputStream in) throws IOException, ClassNotFoundException {
        String s = (String) in.readObject();
        return s != null ? Uri.parse(s) : null;
    }
}
