/*
 * Turns content delivery JSON into descriptor objects in two steps. First, read binds the document
 * with Jackson, ignoring unknown keys. Then a complete step fills in what binding leaves open:
 * complete names each link after its map key, takes selfHref from the self link and marks shells.
 * completeElements, completeLayout and completeCardTemplates apply the same step to nested
 * entities. Descriptors made from a bare link by linkToDescriptor carry only the link's href and
 * its optional entityId and entityName. Each public parse method returns a completed descriptor or
 * throws.
 */
package pl.evdedex.metro.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.BannerDescriptor;
import pl.evdedex.metro.model.vo.CardTemplateDescriptor;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.ContentDescriptor;
import pl.evdedex.metro.model.vo.ElementsDescriptor;
import pl.evdedex.metro.model.vo.EntityDescriptor;
import pl.evdedex.metro.model.vo.LayoutDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.model.vo.PublicationDescriptor;

/**
 * Parses the JSON documents of the content delivery service into descriptors. The JSON keys are
 * the descriptors' field names; links are objects {"href": ..., other data} keyed by link name, and
 * an entity's selfHref defaults to its "self" link. Entities that a document only references (the
 * elements of a collection, the top-level content of a publication, a layout link) become shell
 * descriptors. A document that is not JSON, or an entity without a selfHref, is an
 * EntityDeliveryServiceParserException.
 */
@Singleton
public class EntityDeliveryServiceParser {
    private final ObjectMapper _mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    @Inject
    public EntityDeliveryServiceParser() {
    }

    private <T> T read(InputStream json, Class<T> type) throws EntityDeliveryServiceParserException {
        try {
            T result = _mapper.readValue(json, type);
            // readValue gives null when the document is the JSON literal null, and that is
            // reported as a parse error rather than passed on.
            if (result == null)
                throw new EntityDeliveryServiceParserException("Empty " + type.getSimpleName() + " document");
            return result;
        } catch (IOException e) {
            throw new EntityDeliveryServiceParserException(e);
        }
    }

    /**
     * Names the links, fills selfHref from the self link and checks that there is one.
     */
    private <T extends EntityDescriptor> T complete(T desc, boolean isShell) throws EntityDeliveryServiceParserException {
        // links is replaced before the self check, so later code can call desc.links.get without a
        // null check even when the document had no links.
        desc.links = completeLinks(desc.links);
        // A selfHref given explicitly in the document wins; the self link is used only as a
        // fallback.
        if (desc.selfHref == null && desc.links.containsKey("self"))
            desc.selfHref = desc.links.get("self").href;
        if (desc.selfHref == null)
            throw new EntityDeliveryServiceParserException("No selfHref in " + desc.getClass().getSimpleName() + " " + desc.name);
        // isShell is only ever set here, never cleared, so a descriptor the JSON already marked as
        // a shell stays one.
        if (isShell)
            desc.isShell = true;
        return desc;
    }

    private static Map<String, LinkDescriptor> completeLinks(Map<String, LinkDescriptor> links) {
        if (links == null)
            return new HashMap<String, LinkDescriptor>();
        for (Map.Entry<String, LinkDescriptor> link : links.entrySet())
            link.getValue().name = link.getKey();
        return links;
    }

    private ElementsDescriptor completeElements(ElementsDescriptor desc) throws EntityDeliveryServiceParserException {
        // Unlike other missing parts, a missing elements list fails the whole document.
        if (desc.elements == null)
            throw new EntityDeliveryServiceParserException("No elements in the elements document");
        for (ContentDescriptor element : desc.elements)
            complete(element, true);
        desc.links = completeLinks(desc.links);
        return desc;
    }

    /**
     * A template without an index gets its position in the list.
     */
    private List<CardTemplateDescriptor> completeCardTemplates(List<CardTemplateDescriptor> templates) throws EntityDeliveryServiceParserException {
        // Each template is completed before its index is checked, so a template without a selfHref
        // fails the list. The fallback index is the list position: templates with indexes null, 5,
        // null end up with 0, 5, 2.
        for (int i = 0; i < templates.size(); i++) {
            complete(templates.get(i), false);
            if (templates.get(i).index == null)
                templates.get(i).index = i;
        }
        return templates;
    }

    /**
     * The card templates of the "cardTemplates" link become CardTemplateDescriptors. A layout
     * inlined in a collection gets its selfHref from the collection's layout link later.
     */
    private LayoutDescriptor completeLayout(LayoutDescriptor desc, boolean isInlined) throws EntityDeliveryServiceParserException {
        // An inlined layout skips complete because it may not yet have a selfHref of its own; only
        // its links are named here.
        if (isInlined)
            desc.links = completeLinks(desc.links);
        else
            complete(desc, false);
        if (desc.cardTemplates != null)
            completeCardTemplates(desc.cardTemplates);
        LinkDescriptor link = desc.links.get("cardTemplates");
        // These templates arrive as raw JSON values stored in the link's otherData; a value that
        // is not a list is left untouched.
        if (link != null && link.otherData.get("cardTemplates") instanceof List) {
            List<CardTemplateDescriptor> templates = new ArrayList<CardTemplateDescriptor>();
            try {
                for (Object template : (List<?>) link.otherData.get("cardTemplates"))
                    templates.add(_mapper.convertValue(template, CardTemplateDescriptor.class));
            } catch (IllegalArgumentException e) {
                throw new EntityDeliveryServiceParserException(e);
            }
            // The raw list in otherData is replaced by the completed descriptors, so after
            // parsing, readers of the link see CardTemplateDescriptors.
            link.otherData.put("cardTemplates", completeCardTemplates(templates));
        }
        return desc;
    }

    private static <T extends EntityDescriptor> T linkToDescriptor(LinkDescriptor link, T desc) {
        desc.selfHref = link.href;
        // Without an entityId in the link, the href doubles as the entity id. entityName has no
        // fallback, so its absence leaves the name null.
        desc.entityId = link.otherData.get("entityId") instanceof String ? (String) link.otherData.get("entityId") : link.href;
        desc.name = link.otherData.get("entityName") instanceof String ? (String) link.otherData.get("entityName") : null;
        // The shell gets a fresh links map holding only a self link to the href, the same as
        // complete would have produced for it.
        desc.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor self = new LinkDescriptor();
        self.name = "self";
        self.href = link.href;
        desc.links.put(self.name, self);
        desc.isShell = true;
        return desc;
    }

    /**
     * A shell layout for the layout a link references.
     */
    public LayoutDescriptor linkToLayoutDescriptor(LinkDescriptor link) {
        return linkToDescriptor(link, new LayoutDescriptor());
    }

    /**
     * The "topLevelContent" link becomes the shell top-level collection.
     */
    public PublicationDescriptor parsePublication(InputStream json) throws EntityDeliveryServiceParserException {
        PublicationDescriptor desc = complete(read(json, PublicationDescriptor.class), false);
        LinkDescriptor topLevelContent = desc.links.get("topLevelContent");
        if (topLevelContent != null) {
            desc.topLevelContent = new HashMap<String, CollectionDescriptor>();
            // The shell collection is stored under the key "topLevelContent". A publication
            // without that link keeps whatever topLevelContent was bound from the JSON.
            desc.topLevelContent.put("topLevelContent", linkToDescriptor(topLevelContent, new CollectionDescriptor()));
        }
        return desc;
    }

    public CollectionDescriptor parseCollection(InputStream json) throws EntityDeliveryServiceParserException {
        CollectionDescriptor desc = complete(read(json, CollectionDescriptor.class), false);
        // Each part is completed only when the document holds it. The layout is treated as
        // inlined, so its missing selfHref does not fail the collection.
        if (desc.elements != null)
            completeElements(desc.elements);
        if (desc.layout != null)
            desc.layout = completeLayout(desc.layout, true);
        if (desc.cardTemplates != null)
            completeCardTemplates(desc.cardTemplates);
        return desc;
    }

    public ElementsDescriptor parseElements(InputStream json) throws EntityDeliveryServiceParserException {
        // A standalone elements page goes through the same completion as a collection's embedded
        // elements, so its elements are marked as shells too.
        return completeElements(read(json, ElementsDescriptor.class));
    }

    public ArticleDescriptor parseArticle(InputStream json) throws EntityDeliveryServiceParserException {
        return complete(read(json, ArticleDescriptor.class), false);
    }

    public BannerDescriptor parseBanner(InputStream json) throws EntityDeliveryServiceParserException {
        return complete(read(json, BannerDescriptor.class), false);
    }

    public LayoutDescriptor parseLayout(InputStream json) throws EntityDeliveryServiceParserException {
        return completeLayout(read(json, LayoutDescriptor.class), false);
    }

    public CardTemplateDescriptor parseCardTemplate(InputStream json) throws EntityDeliveryServiceParserException {
        // A standalone template is not given the index fallback, which applies only to templates
        // inside a list.
        return complete(read(json, CardTemplateDescriptor.class), false);
    }
}
