package pl.evdedex.metro.collectionview.controller;

import android.net.Uri;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.articlemodel.HtmlAsset;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.ContentElement;
import pl.evdedex.metro.model.Tile;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;

/**
 * _executor is set by field injection after construction, so it is null inside the constructor.
 */
@Singleton
public class ArticleViewUtils {
    @Inject
    BackgroundExecutor _executor;

    @Inject
    public ArticleViewUtils() {
    }

    /**
     * Checks to see if an article is an HTML article.
     *
     * @param contentElement article to check
     * @return whether the article is an HTML article
     */
    public boolean isHtmlArticle(final ContentElement<?> contentElement) {
        return isJupiterHtmlArticle(contentElement) || isLegacyHtmlArticle(contentElement);
    }

    public boolean isJupiterHtmlArticle(final ContentElement<?> contentElement) {
        boolean isJupiterHtml = false;
        if (contentElement instanceof Article) {
            final Article article = (Article) contentElement;
            final ArticleManifestDescriptor manifest = article.getManifest();
            isJupiterHtml = manifest != null && manifest.isHtmlIndexType();
        }
        return isJupiterHtml;
    }

    public boolean isLegacyHtmlArticle(final ContentElement<?> contentElement) {
        boolean isLegacyHtml = false;
        if (contentElement instanceof Article) {
            final Article article = (Article) contentElement;
            final List<Tile> tiles = article.getTiles();
            // Legacy HTML means exactly one tile whose content is an HtmlAsset. Zero or several
            // tiles are never treated as HTML.
            isLegacyHtml = tiles.size() == 1
                    && tiles.get(0).getTileData().content instanceof HtmlAsset;
        }
        return isLegacyHtml;
    }

    /**
     * Gets the URL to the HTML article starting page.
     *
     * @param article article to get URL for
     * @return HTML article starting page URL, or <code>null</code> if the article is not an HTML
     * article
     */
    public Uri getHtmlArticleUri(final Article article) {
        Uri htmlArticleUri = null;
        final ArticleManifestDescriptor manifest = article.getManifest();
        // The manifest index takes priority over the single-tile form. Paths resolve relative to
        // the article root. Returns null when neither form matches.
        if (manifest != null && "text/html".equals(manifest.indexType)) {
            final File htmlArticleFile = new File(article.getRoot(), manifest.indexHRef);
            htmlArticleUri = Uri.fromFile(htmlArticleFile);
        } else {
            final List<Tile> tiles = article.getTiles();
            if (tiles.size() == 1 && tiles.get(0).getTileData().content instanceof HtmlAsset) {
                final File htmlArticleFile =
                        new File(article.getRoot(), tiles.get(0).getTileData().content.source);
                htmlArticleUri = Uri.fromFile(htmlArticleFile);
            }
        }
        return htmlArticleUri;
    }

    /**
     * Identifies a sideloaded directory by looking for Article.xml and Folio.xml manifests in it
     * and in its subdirectories.
     *
     * @param dir directory to check
     * @return type of the directory
     */
    public DirectoryType getSideloadedDirectoryType(final File dir) {
        boolean hasFolio = false;
        boolean hasRootFolio = false;
        boolean hasArticle = false;
        boolean hasRootArticle = false;
        // listFiles gives null for a missing, unreadable or non-directory path, and the result is
        // then NONE. Names are compared ignoring case, and only one level of subdirectories is
        // searched.
        final File[] files = dir.listFiles();
        if (files != null) {
            for (final File file : files) {
                if (file != null) {
                    if ("Article.xml".compareToIgnoreCase(file.getName()) == 0) {
                        hasArticle = true;
                        continue;
                    }
                    if ("Folio.xml".compareToIgnoreCase(file.getName()) == 0) {
                        hasFolio = true;
                        continue;
                    }
                    if (file.isDirectory()) {
                        final File[] subfiles = file.listFiles();
                        if (subfiles != null) {
                            for (final File subfile : subfiles) {
                                if (subfile != null) {
                                    // Flags from subdirectories stay set once found. A subfile
                                    // matched as Folio.xml skips the Article.xml check for that
                                    // file only.
                                    if (!hasRootFolio && "Folio.xml".compareToIgnoreCase(subfile.getName())
                                            == 0) {
                                        hasRootFolio = true;
                                        continue;
                                    }
                                    if (!hasRootArticle && "Article.xml".compareToIgnoreCase(subfile.getName())
                                            == 0) {
                                        hasRootArticle = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Article.xml at the top level wins (JUPITER_ARTICLE). Next, Folio.xml at the top with
        // none below gives FOLIO_ARTICLE. Next, Article.xml below, or Folio.xml both at the top
        // and below, gives ARTICLE_COLLECTION. For example, only sub/Folio.xml gives NONE.
        return hasArticle
                ? DirectoryType.JUPITER_ARTICLE
                : !hasRootFolio && hasFolio
                        ? DirectoryType.FOLIO_ARTICLE
                        : hasRootArticle || (hasFolio && hasRootFolio) ? DirectoryType.ARTICLE_COLLECTION
                                : DirectoryType.NONE;
    }

    /**
     * Identifies whether an article needs an article update operation to proceed.
     *
     * @param article    article to check
     * @param collection top level collection the article belongs to
     * @return whether the article requires an update operation to proceed
     */
    public boolean needsUpdateOperation(final Article article, final Collection collection) {
        // A shell always needs an update. Otherwise an update is needed only if the collection
        // refresh must be awaited and the article itself lacks entitlement. When needsRefresh is
        // true, the short-circuit skips the background collection refresh that a FREE article
        // would start.
        return needsRefresh(article)
                || (needsSynchronousEntitlementRefresh(collection, article)
                        && needsEntitlementRefresh(article));
    }

    /**
     * Checks if a {@link ContentElement} requires refresh.
     *
     * @param pendingNode content element to check
     * @return whether the content element is a shell that is not sideloaded
     */
    public boolean needsRefresh(final ContentElement pendingNode) {
        return pendingNode.isShell() && !pendingNode.isSideloaded();
    }

    /**
     * Identifies whether a {@link ContentElement} needs entitlement refresh to proceed.
     *
     * @param contentElement {@link ContentElement} to check
     * @return whether the element requires entitlement refresh to proceed
     */
    public boolean needsEntitlementRefresh(final ContentElement contentElement) {
        boolean needsEntitlementRefresh;
        // Only Collection and Article are accepted. Any other type throws
        // IllegalArgumentException.
        if (contentElement instanceof Collection) {
            needsEntitlementRefresh = !contentElement.hasEntitlement();
        } else if (contentElement instanceof Article) {
            // Only check the article itself if it is not a sideload
            needsEntitlementRefresh = !contentElement.isSideloaded()
                    && ((Article) contentElement).getAccessState() != AccessState.FREE
                    && !contentElement.hasEntitlement();
        } else {
            throw new IllegalArgumentException("Unexpected ContentElement " + contentElement);
        }
        return needsEntitlementRefresh;
    }

    /**
     * Determines whether an article requires its top level collection to have entitlements
     * refreshed before the article can proceed.
     *
     * @param collection top level collection for the article
     * @param article    article to check
     * @return whether the article needs to have entitlements refreshed
     */
    public boolean needsSynchronousEntitlementRefresh(final Collection collection,
                                                      final Article article) {
        boolean needsSynchronousCollectionEntitlementRefresh = false;
        // Returns true only when the collection lacks entitlement and the article is not FREE. For
        // a FREE article the collection refresh is queued on the executor, and the method returns
        // false without waiting.
        if (needsEntitlementRefresh(collection)) {
            // Free articles don't wait for the collection entitlements to be refreshed
            if (article.getAccessState() == AccessState.FREE) {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                         "Asynchronously updating collection entitlements for %s",
                         collection.getId());
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        collection.refreshEntitlements();
                    }
                });
            } else {
                needsSynchronousCollectionEntitlementRefresh = true;
            }
        }
        return needsSynchronousCollectionEntitlementRefresh;
    }

    public enum DirectoryType {
        ARTICLE_COLLECTION,
        FOLIO_ARTICLE,
        JUPITER_ARTICLE,
        NONE
    }
}
