/*
 * A collection's layout: cells per matrix row, background settings and the card templates it
 * offers.
 */
package pl.evdedex.metro.model.vo;

import java.util.List;

public class LayoutDescriptor extends EntityDescriptor {
    public Integer cellsPerRow;
    public String backgroundColor;
    public Boolean useBackgroundImage;
    public List<CardTemplateDescriptor> cardTemplates;
}
