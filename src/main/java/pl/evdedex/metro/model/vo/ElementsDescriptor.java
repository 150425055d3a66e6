package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;
import java.util.Map;

/**
 * One page of a collection's elements, with the "next" and "prev" page links. Each element is
 * typed by its entityType; an unknown type stays a plain ContentDescriptor.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ElementsDescriptor {
    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "entityType",
            visible = true, defaultImpl = ContentDescriptor.class)
    @JsonSubTypes({
            @JsonSubTypes.Type(value = ArticleDescriptor.class, name = "article"),
            @JsonSubTypes.Type(value = CollectionDescriptor.class, name = "view"),
            @JsonSubTypes.Type(value = BannerDescriptor.class, name = "banner")})
    public List<ContentDescriptor> elements;
    public Map<String, LinkDescriptor> links;
    public Integer totalNumberOfItems;
}
