package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Map;

public class PublicationDescriptor extends EntityDescriptor {
    public String title;
    /**
     * The top-level collection under the key "topLevelContent", built from the link of that name.
     */
    @JsonIgnore public Map<String, CollectionDescriptor> topLevelContent;
}
