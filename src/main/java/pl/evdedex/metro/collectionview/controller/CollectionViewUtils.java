/*
 * Reads an Android intent's extras into a LoadAt, then resolves that LoadAt to the collection
 * element, publication or top-level element to show. Elements come from the database under
 * CollectionElement.DATABASE_LOCK, or, for sideloading, are built in memory. For sideloading, the
 * given directories are scanned for article folders, each folder becomes an Article in a fresh
 * Collection, and a shell Publication built from settings is made the application's current
 * publication. getCollectionElementFromLoadAt may write the resolved element id back into the
 * LoadAt it was given. Scanning sideloaded folders depends on the static ArticleViewUtils having
 * been injected first.
 */
package pl.evdedex.metro.collectionview.controller;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.collectionview.controller.ArticleViewUtils.DirectoryType;
import pl.evdedex.metro.collectionview.controller.LoadAt.Type;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.entitlement.EntitlementService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.Collection.OpenTo;
import pl.evdedex.metro.model.Publication;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.ArticleDescriptor;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.model.vo.LinkDescriptor;
import pl.evdedex.metro.model.vo.PublicationDescriptor;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * A single shared instance per object graph; the four instance services are assigned by members
 * injection right after the empty constructor runs.
 */
@Singleton
public class CollectionViewUtils {

    @Inject
    BackgroundExecutor _executor;

    @Inject
    EntityFactory _entityFactory;

	@Inject
	SettingsService _settingsService;

	@Inject
	EntitlementService _entitlementService;

    /**
     * Static, so it is set once by static injection for all instances rather than per object;
     * sideload scanning in getSideloadedArticlesFromFile dereferences it.
     */
    @Inject
	static
	ArticleViewUtils _articleViewUtils;

    @Inject
	public CollectionViewUtils()
    {
    }

    /**
     * The sideload_dir extra takes priority over load_at, so extras holding both keys yield
     * LOAD_VIA_SIDELOADING with that single directory. With no extras, neither key, or a null
     * load_at value, the result is LOAD_VIA_TOP_LEVEL_CONTENT with element id -1, so this method
     * never returns null.
     */
    public LoadAt getLoadAtFromIntent(final Intent intent) {
        LoadAt loadAt = null;

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            final Object sideloadedDirectoryTag = bundle.get("sideload_dir");
            if (sideloadedDirectoryTag != null) {
                final ArrayList<String> sideloadDirectories = new ArrayList<String>();
                // The extra is cast to String, so any other non-null value under sideload_dir
                // throws ClassCastException here.
                sideloadDirectories.add((String)sideloadedDirectoryTag);
                loadAt = new LoadAt(Type.LOAD_VIA_SIDELOADING, -1, null, null, null, null, null, null, sideloadDirectories);
            }
            else if (bundle.containsKey("load_at")) {
                loadAt = (LoadAt)bundle.getSerializable("load_at");
            }
        }

        if (loadAt == null) {
            loadAt = new LoadAt(Type.LOAD_VIA_TOP_LEVEL_CONTENT, -1, null, null, null, null, null, null, null);
        }

        return loadAt;
    }

	/**
	 * Picks a branch by LoadAt type and returns null on every failure path after logging it.
	 * Element-id types read the database, LOAD_VIA_GET_ENTITY and LOAD_VIA_SIDELOADING build
	 * entities in memory, and top-level content tries the stored id before falling back to the
	 * current publication.
	 */
	public CollectionElement getCollectionElementFromLoadAt(final LoadAt loadAt) {
        CollectionElement collectionElement = null;
        final Type type = loadAt.getType();
        if (type != Type.LOAD_VIA_TOP_LEVEL_CONTENT) {
            final Integer elementId = loadAt.getElementId();
            final List<String> sideloadDirectories = loadAt.getSideloadDirs();
            // -1 is the no-element sentinel; both LOAD_VIA_ELEMENT_ID and LOAD_VIA_FIND_ELEMENT
            // resolve through the same primary-key lookup.
            if ((type == Type.LOAD_VIA_ELEMENT_ID || type == Type.LOAD_VIA_FIND_ELEMENT) && elementId != -1) {
                try {
                    // Queries take the class-wide DATABASE_LOCK so they do not run concurrently
                    // with other code that locks it around the same DAO.
                    synchronized (CollectionElement.DATABASE_LOCK) {
                        collectionElement = CollectionElement.getDao().queryForId(elementId);
                    }

                    if (collectionElement == null) {
                        DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get collectionElement %d", elementId);
                    }
                }
                catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e, "Invalid CollectionElementId requested: %s", elementId);
                }
            }
            else if (type == Type.LOAD_VIA_GET_ENTITY) {
		        // Builds an empty sideloaded collection whose id, href and name are all one random
		        // UUID, so each call creates a distinct collection instead of finding an existing
		        // one. The element returned wraps that collection with a null first argument, the
		        // same wrapper shape the sideloading branch returns.
		        final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
                collectionDescriptor.openTo = OpenTo.CONTENT_VIEW.parseValue;
                collectionDescriptor.entityId = UUID.randomUUID().toString();
                collectionDescriptor.selfHref = collectionDescriptor.entityId;
                collectionDescriptor.name = collectionDescriptor.entityId;
                collectionDescriptor.isSideloaded = true;
                final Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);

                final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                collection.setSideloadedCollectionElements(collectionElements);

                collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
            }
            else if (type == Type.LOAD_VIA_SIDELOADING && sideloadDirectories != null) {
                // The directory list is passed on as an Object; since it is an ArrayList here,
                // each entry is scanned separately.
                final List<SideloadedArticle> sideloadedArticles = getSideloadingArticlesFromExtras(loadAt.getSideloadDirs());
                // A null result means no directory list, and an empty one means no recognised
                // article folders; both end up in the error log below.
                if (sideloadedArticles != null && !sideloadedArticles.isEmpty()) {
                    // Create a Collection
                    final CollectionDescriptor collectionDescriptor = new CollectionDescriptor();
                    collectionDescriptor.openTo = OpenTo.CONTENT_VIEW.parseValue;
                    collectionDescriptor.entityId = UUID.randomUUID().toString();
                    collectionDescriptor.selfHref = collectionDescriptor.entityId;
                    collectionDescriptor.name = collectionDescriptor.entityId;
                    collectionDescriptor.isSideloaded = true;

                    // Create a Publication
                    final PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
                    // The shell publication takes its name, id and hrefs from settings; only the
                    // self link is stored in its links map.
                    shellPublicationDescriptor.links = new HashMap<>();
                    final LinkDescriptor self = new LinkDescriptor();
                    self.name = "self";
                    self.href = _settingsService.getPublicationHref();
                    final LinkDescriptor latestVersion = new LinkDescriptor();
                    latestVersion.name = "latestVersion";
                    latestVersion.href = _settingsService.getPublicationHref();

                    shellPublicationDescriptor.links.put(self.name, self);
                    shellPublicationDescriptor.isShell = false;
                    shellPublicationDescriptor.topLevelContent = new HashMap<>();
                    // The new collection is registered as the publication's top-level content
                    // before either entity is created.
                    shellPublicationDescriptor.topLevelContent.put("topLevelContent", collectionDescriptor);
                    shellPublicationDescriptor.name = _settingsService.getProjectId();
                    shellPublicationDescriptor.publicationId = _settingsService.getProjectId();
                    // The entity id is the project id prefixed with urn:, for example project abc
                    // gives urn:abc, and the same string keys the unversioned reference below.
                    shellPublicationDescriptor.entityId = "urn:" + _settingsService.getProjectId();
                    shellPublicationDescriptor.selfHref = _settingsService.getPublicationHref();
                    final Publication publication = _entityFactory.getOrCreatePublication(shellPublicationDescriptor);

                    // bind the references to the created shell publication
                    final UnversionedReference<Publication> ref = _entityFactory.getOrCreateUnversionedReference(shellPublicationDescriptor.entityId, publication);
                    // Replaces the application-wide current publication, which the
                    // top-level-content branch of this method reads on later calls.
                    MainApplication.setPublication(ref);

                    final Collection collection = _entityFactory.getOrCreateCollection(collectionDescriptor);

                    final ArrayList<CollectionElement> collectionElements = new ArrayList<CollectionElement>();
                    for (int i=0; i<sideloadedArticles.size(); i++) {
                        final SideloadedArticle sideloadedArticle = sideloadedArticles.get(i);

                        final ArticleDescriptor articleDescriptor = new ArticleDescriptor();
                        // Each article is rooted at its folder path and gets a fresh UUID id; its
                        // folio and content links are the fixed relative names manifest.xml and
                        // Article.xml.
                        articleDescriptor.root = new File(sideloadedArticle.uri.getPath());
                        articleDescriptor.entityId = UUID.randomUUID().toString();
                        articleDescriptor.selfHref = articleDescriptor.entityId;
                        articleDescriptor.isLegacyFolioFormat = sideloadedArticle.isLegacyFolioFormat;
                        articleDescriptor.isSideloaded = true;

                        articleDescriptor.links = new HashMap<>();

                        final LinkDescriptor article = new LinkDescriptor();
                        article.href = "manifest.xml";
                        articleDescriptor.links.put("articleFolio", article);

                        final LinkDescriptor contentUrl = new LinkDescriptor();
                        contentUrl.href = "Article.xml";
                        articleDescriptor.links.put("contentUrl", contentUrl);
                        final Article sideloadedArticleEntity = _entityFactory.getOrCreateArticle(articleDescriptor);

                        // The last argument is the loop index, so elements keep the URI order
                        // produced by the sort in getSideloadingArticlesFromExtras; the collection
                        // is the first argument, unlike the outer wrapper.
                        collectionElements.add(_entityFactory.createCollectionElementForSideloading(collection, sideloadedArticleEntity, 0, i));
                    }

                    // The list is attached only after every article element exists, then one
                    // wrapper element with a null first argument is returned for the collection.
                    collection.setSideloadedCollectionElements(collectionElements);
                    collectionElement = _entityFactory.createCollectionElementForSideloading(null, collection, 0, 0);
                }
                else {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "Failed to get article list from the activity extras or from the model.");
                }
            }
            else {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "CollectionFragment.getCollectionElementIntent: invalid LoadAt parameters");
            }
        }
        else {
            // A stored id is tried first; when it is -1, missing from the database, or the query
            // fails, the code falls through to the current publication's top-level content.
            if (loadAt.getElementId() != -1) {
                synchronized (CollectionElement.DATABASE_LOCK) {
                    try {
                        collectionElement = CollectionElement.getDao().queryForId(loadAt.getElementId());
                        if (collectionElement != null) {
                            DpsLog.d(DpsLogCategory.DATABASE, "topLevelContent loatAt.getElementId() == (%s) id(%s) ", loadAt.getElementId(), collectionElement.getId());
                        }
                    }
                    catch (final SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Invalid CollectionElementId requested: %s", loadAt.getElementId());
                    }
                }
            }
            if (collectionElement == null) {
                final Publication currentPublication = MainApplication.getPublication().getCurrent();
                collectionElement = currentPublication.getTopLevelContent();

                // Writing the id back lets a later call with this same LoadAt take the database
                // path above; if there is no top-level content the id is left unchanged and null
                // is returned.
                if (null != collectionElement)
                    loadAt.setElementId(collectionElement.getId());
            }
        }

        return collectionElement;
	}

    /**
     * Returns null when the LoadAt has no publication id, when the query throws SQLException, or
     * when no row matches; otherwise wraps the found publication in an unversioned reference keyed
     * by its entity id.
     */
    public UnversionedReference<Publication> getPublicationFromLoadAt(final LoadAt loadAt) {
        UnversionedReference<Publication> ref = null;
        final String publicationId = loadAt.getPublicationId();
        if (publicationId != null) {
            Publication publication = null;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    publication = Publication.getDao().queryForId(publicationId);
                }
                catch (final SQLException e) {
                    return ref;
                }
            }

            if (publication != null) {
                ref = _entityFactory.getOrCreateUnversionedReference(publication.getEntityId(), publication);
            }
        }
        return ref;
    }

    /**
     * Returns null when no top-level element id is set, when the query fails, or when no row has
     * that id.
     */
    public CollectionElement getTopLevelCollectionElementFromLoadAt(final LoadAt loadAt) {
        CollectionElement topLevelCollectionElement = null;
        final Integer topLevelCollectionElementId = loadAt.getTopLevelCollectionElementId();

        if (topLevelCollectionElementId != null) {
            synchronized (CollectionElement.DATABASE_LOCK) {
                try {
                    topLevelCollectionElement = CollectionElement.getDao().queryForId(topLevelCollectionElementId);
                }
                catch (final SQLException e) {
                    return topLevelCollectionElement;
                }
            }
        }

        return topLevelCollectionElement;
    }

    /**
     * A null argument is logged and gives null; any other argument gives a non-null list, possibly
     * empty. An ArrayList is treated as several paths and anything else as one path taken from
     * toString. The merged result is sorted by URI, so directories /b and /a come back as /a then
     * /b.
     */
    private List<SideloadedArticle> getSideloadingArticlesFromExtras(final Object sideloadDirectories)
    {
        List<SideloadedArticle> sideloadedArticles = null;

        if (sideloadDirectories == null) {
            DpsLog.e(DpsLogCategory.ARTICLE_CONTROLLER, "Sideload directory was null");
        }
        else {
            sideloadedArticles = new ArrayList<SideloadedArticle>();
            if (sideloadDirectories instanceof ArrayList<?>) {
                @SuppressWarnings("unchecked")
                final ArrayList<String> directoryPathList = (ArrayList<String>)sideloadDirectories;
                // Entries are read as Object and converted with toString, so the loop never casts
                // an element to String.
                for (final Object dirPath : directoryPathList) {
                    final File sideloadDirectory = new File(dirPath.toString());
                    sideloadedArticles.addAll(getSideloadedArticlesFromFile(sideloadDirectory));
                }
            }
            else {
                final File sideloadDirectory = new File(sideloadDirectories.toString());
                sideloadedArticles.addAll(getSideloadedArticlesFromFile(sideloadDirectory));
            }

            Collections.sort(sideloadedArticles);
        }

        return sideloadedArticles;
    }

    /**
     * Classifies the path once: a single article folder gives one entry, an article collection is
     * scanned one level deep for article folders, and any other type gives an empty list.
     * listFiles returns null for a non-directory or an I/O error, which also gives an empty list.
     */
    private List<SideloadedArticle> getSideloadedArticlesFromFile(final File file)
    {
        final List<SideloadedArticle> sideloadedArticles = new ArrayList<SideloadedArticle>();
        final DirectoryType directoryType = _articleViewUtils.getSideloadedDirectoryType(file);

        switch(directoryType) {
            case FOLIO_ARTICLE:
            case JUPITER_ARTICLE:
                final Uri articleRoot = Uri.fromFile(file);
                // FOLIO_ARTICLE sets the legacy-format flag and JUPITER_ARTICLE clears it, the
                // same mapping used for children of a collection below.
                sideloadedArticles.add(new SideloadedArticle(articleRoot, directoryType == DirectoryType.FOLIO_ARTICLE));
                break;

            case ARTICLE_COLLECTION:
                final File[] directoryFiles = file.listFiles();
                if (directoryFiles != null) {
                    for (final File directoryFile : directoryFiles) {
                        final DirectoryType articleType = _articleViewUtils.getSideloadedDirectoryType(directoryFile);
                        switch (articleType) {
                            case FOLIO_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(directoryFile), true));
                                break;
                            case JUPITER_ARTICLE:
                                sideloadedArticles.add(new SideloadedArticle(Uri.fromFile(directoryFile), false));
                                break;
                            // Nested collections and unrecognised entries are skipped, so the scan
                            // never goes deeper than one level.
                            default:
                                // Nothing to do
                                break;
                        }
                    }
                }
                break;

            default:
                // Nothing to do
                break;
        }

        return sideloadedArticles;
    }

    /**
     * Pairs an article folder's URI with its format flag; its natural order is the order of the
     * URIs, which Collections.sort uses to fix article positions.
     */
    private final class SideloadedArticle implements Comparable<SideloadedArticle>
    {
        public final Uri uri;
        public final boolean isLegacyFolioFormat;

        public SideloadedArticle(final Uri uri, final boolean isLegacyFolioFormat)
        {
            this.uri = uri;
            this.isLegacyFolioFormat = isLegacyFolioFormat;
        }

        @Override
        public int compareTo(final SideloadedArticle another)
        {
            return this.uri.compareTo(another.uri);
        }
    }
}
