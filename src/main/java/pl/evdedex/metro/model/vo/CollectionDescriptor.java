package pl.evdedex.metro.model.vo;

import java.util.List;

/**
 * A collection ("view"). Its elements, layout and card templates may come inlined.
 */
public class CollectionDescriptor extends ContentDescriptor {
    public String openTo;
    public String readingPosition;
    public Boolean allowDownload;
    public Boolean horizontalNavigation;
    public ElementsDescriptor elements;
    public LayoutDescriptor layout;
    public List<CardTemplateDescriptor> cardTemplates;
}
