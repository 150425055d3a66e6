package pl.evdedex.metro.model.vo;

import java.io.Serializable;
import java.util.HashMap;

/**
 * An article's manifest: its files by href, and its index file and that file's type.
 */
public class ArticleManifestDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public HashMap<String, Resource> resources = new HashMap<String, Resource>();
    public String indexType;
    public String indexHRef;

    public boolean isHtmlIndexType() {
        return "text/html".equals(indexType);
    }
}
