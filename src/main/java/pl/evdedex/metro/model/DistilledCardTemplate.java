package pl.evdedex.metro.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * A card template worked out for one matrix width (cells per row) and one orientation: the pixel
 * size of the card's image.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DistilledCardTemplate implements Serializable {
    private static final long serialVersionUID = 1L;

    public int cellsPerRow;
    public String orientation;
    public Image image;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Image implements Serializable {
        private static final long serialVersionUID = 1L;

        public int width;
        public int height;
    }
}
