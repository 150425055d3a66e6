package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * A link of a descriptor: its name (the key in the links map), its href and any other data the
 * link carries (for example "entityName").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LinkDescriptor {
    @JsonIgnore public String name;
    public String href;
    @JsonIgnore public Map<String, Object> otherData = new HashMap<String, Object>();

    @JsonAnySetter
    public void setOtherData(String key, Object value) {
        otherData.put(key, value);
    }
}
