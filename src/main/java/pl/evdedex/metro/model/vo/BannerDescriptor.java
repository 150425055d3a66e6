/*
 * A banner content element, with the action that runs when it is tapped.
 */
package pl.evdedex.metro.model.vo;

public class BannerDescriptor extends ContentDescriptor {
    public String tapAction;
}
