/*
 * Describes the steps that bring one article up to date, as four conditional items handed to the
 * OperationList base: refresh the article metadata, refresh the collection's entitlements
 * synchronously, refresh the article's product ids, then refresh the article's entitlements. Each
 * item asks the injected ArticleViewUtils whether its step is needed. If it is, the item returns
 * the Operation started by the Article or Collection model. The items read the outer fields when
 * they are called, not when they are built, so injection must be complete before the base
 * evaluates them.
 */
package pl.evdedex.metro.operation.article;

import java.io.FileNotFoundException;

import javax.inject.Inject;

import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

public class ArticleUpdateOperationList extends OperationList {
    /**
     * Set by ArticleUpdateOperationList$$InjectAdapter and null until then. Every
     * needsToPerformOperation below dereferences it.
     */
    @Inject ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final Article _article;

    /**
     * Neither argument is checked for null. The items and getThreadDescription dereference both.
     */
    public ArticleUpdateOperationList(Article article, Collection collection) {
        _collection = collection;
        _article = article;
    }

    @Override
    protected OperationListItem[] getItems() {
        // A new array of anonymous items is built on every call. Each item captures the outer
        // fields rather than copies of them.
        OperationListItem articleRefresh = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Updating article metadata for %s", _article.getId());
                return _article.refresh();
            }
        };

        OperationListItem refreshCollectionEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                return _articleViewUtils.needsSynchronousEntitlementRefresh(_collection, _article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating collection entitlements for %s", _collection.getId());
                return _collection.refreshEntitlements();
            }
        };

        OperationListItem refreshArticleProductIds = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Both the collection and the article must need an entitlement refresh. Because &&
                // short-circuits, the article is not consulted when the collection check returns
                // false.
                return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                        _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article product ids for %s", _article.getId());
                return _article.refreshProductIds();
            }

            // Only this item overrides isFailureTerminal, returning false. The three other items
            // keep the inherited behaviour for a failed operation.
            @Override
            public boolean isFailureTerminal() { return false; }
        };

        OperationListItem refreshArticleEntitlements = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Same test as the product-id item, but evaluated separately. A product-id refresh
                // that runs first can therefore change the outcome here.
                return _articleViewUtils.needsEntitlementRefresh(_collection) &&
                        _articleViewUtils.needsEntitlementRefresh(_article);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException, FileNotFoundException {
                DpsLog.d(DpsLogCategory.ARTICLE_UPDATE, "Synchronously updating article entitlements for %s", _article.getId());
                return _article.refreshEntitlements();
            }
        };

        // The array fixes the order in which the base receives the steps: metadata first,
        // entitlement and product-id refreshes after. Reordering it changes which refresh sees the
        // others' results.
        return new OperationListItem[]{
                articleRefresh,
                refreshCollectionEntitlements,
                refreshArticleProductIds,
                refreshArticleEntitlements
        };
    }

    @Override
    public String getThreadDescription() {
        // Identifies the work by article id alone.
        return _article.getId();
    }
}
