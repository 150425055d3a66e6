package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;

public class ArticleDescriptor extends ContentDescriptor {
    public String accessState;
    public Boolean hideFromBrowsePage;
    public boolean isLegacyFolioFormat;
    /**
     * The folder of a sideloaded article; never delivered.
     */
    @JsonIgnore public File root;
}
