package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import pl.evdedex.metro.model.DistilledCardTemplate;

/**
 * A card template: its place among the layout's templates (index), its size in matrix cells (a
 * width of -1 spans the whole row), the texts it shows and its sizes distilled for given rows and
 * orientations.
 */
public class CardTemplateDescriptor extends EntityDescriptor {
    public Integer index;
    public Integer width;
    public Integer height;
    public MetadataGroup metadataGroup;
    public List<DistilledCardTemplate> distilled;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetadataGroup implements Serializable {
        private static final long serialVersionUID = 1L;

        public MetadataField field1;
        public MetadataField field2;
        public MetadataField field3;
    }

    /**
     * A text with replacement tokens for the card's content.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MetadataField implements Serializable {
        private static final long serialVersionUID = 1L;

        public String text;
    }
}
