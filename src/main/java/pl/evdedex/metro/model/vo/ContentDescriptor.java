/*
 * Descriptive fields that every content element shares: titles, abstracts, category, authorship,
 * ad flag, product ids and a sort value.
 */
package pl.evdedex.metro.model.vo;

import com.fasterxml.jackson.annotation.JsonAlias;

import java.util.List;

/**
 * Common fields of the content elements: articles, collections and banners.
 */
public class ContentDescriptor extends EntityDescriptor {
    public String title;
    public String shortTitle;
    /**
     * "abstract" is a Java keyword, so JsonAlias reads the JSON field of that name into
     * longAbstract.
     */
    @JsonAlias("abstract") public String longAbstract;
    public String shortAbstract;
    public String category;
    public String department;
    public String author;
    public String authorUrl;
    public Boolean isAd;
    public List<String> productIds;
    public String sortValue;
}
