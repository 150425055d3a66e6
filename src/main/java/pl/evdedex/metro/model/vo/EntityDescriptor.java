package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.Map;

/**
 * An entity as the delivery service describes it. selfHref is the entity's id: the href of this
 * version. entityId names the entity across its versions. A shell descriptor only references the
 * entity; the entity itself has not been downloaded yet.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EntityDescriptor {
    public String entityType;
    public String selfHref;
    public String entityId;
    @JsonAlias("entityName") public String name;
    public String publicationId;
    public String version;
    public Date published;
    public boolean isShell;
    public boolean isSideloaded;
    public Map<String, LinkDescriptor> links;
}
