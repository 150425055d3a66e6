package pl.evdedex.metro.model.vo;

import java.io.Serializable;

/**
 * A file of an article or shared resource, as a manifest lists it.
 */
public class Resource implements Serializable {
    private static final long serialVersionUID = 1L;

    public String href;
    public String md5;
    public long length;
}
