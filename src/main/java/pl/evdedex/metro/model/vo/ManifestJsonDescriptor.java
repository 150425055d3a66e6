package pl.evdedex.metro.model.vo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.evdedex.metro.model.joins.ArticleSharedResource;

/**
 * An article's manifest.json: the shared resources it uses, and the join made for each of them.
 */
public class ManifestJsonDescriptor {
    public List<Resource> sharedResources = new ArrayList<Resource>();
    /** The files a shared resource's manifest.json lists. */
    public List<Resource> resources = new ArrayList<Resource>();
    public Map<Resource, ArticleSharedResource> articleSharedResources = new HashMap<Resource, ArticleSharedResource>();
}
