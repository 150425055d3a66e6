/*
 * Maps a model entity to the versioned JSON media type string for its kind. Types are checked in a
 * fixed order, and when none match it logs an error and returns null. The class holds no instance
 * state. PRODUCT_IDS and VIEW_ELEMENTS are defined but never returned by getMimeType.
 */
package pl.evdedex.metro.operation;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Banner;
import pl.evdedex.metro.model.CardTemplate;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Entity;
import pl.evdedex.metro.model.Layout;
import pl.evdedex.metro.model.Publication;

@Singleton
public class VersionedEntityMimeTypes
{
    //------------------------------------------------------------------------------------------------------------------
    // Constants
    //------------------------------------------------------------------------------------------------------------------

    public static String PUBLICATION = "application/vnd.adobe.publication+json; version=1";
    /**
     * Collections map to this view type; there is no separate collection type.
     */
    public static String VIEW = "application/vnd.adobe.view+json; version=1";
    public static String VIEW_ELEMENTS = "application/vnd.adobe.viewelements+json; version=1";
    public static String LAYOUT = "application/vnd.adobe.layout+json; version=1";
    public static String ARTICLE = "application/vnd.adobe.article+json; version=1";
    public static String PRODUCT_IDS = "application/vnd.adobe.productids+json; version=1";
    public static String BANNER = "application/vnd.adobe.banner+json; version=1";
    public static String CARD_TEMPLATE = "application/vnd.adobe.cardtemplate+json; version=1";

    //------------------------------------------------------------------------------------------------------------------
    // Life cycle
    //------------------------------------------------------------------------------------------------------------------

    @Inject
    public VersionedEntityMimeTypes()
    {
    }

    //------------------------------------------------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------------------------------------------------

    public String getMimeType(final Entity e)
    {
        // Stays null for any unmatched entity, including a null argument, because instanceof is
        // false for null, so callers must handle a null return.
        String mimeType = null;

        // The first matching branch wins, so for an object that is an instance of more than one
        // listed type, the order of these checks decides the result.
        if (e instanceof Publication)
        {
            mimeType = PUBLICATION;
        }
        else if (e instanceof Collection)
        {
            mimeType = VIEW;
        }
        else if(e instanceof Layout)
        {
            mimeType = LAYOUT;
        }
        else if(e instanceof Article)
        {
            mimeType = ARTICLE;
        }
        else if (e instanceof Banner)
        {
            mimeType = BANNER;
        }
        else if (e instanceof CardTemplate)
        {
            mimeType = CARD_TEMPLATE;
        }
        else
        {
            DpsLog.e(DpsLogCategory.MODEL, "Entity mimetype not found");
        }

        // For example, an Article yields the article type string, while an Entity of any unlisted
        // kind yields null after the error log.
        return mimeType;
    }

}
