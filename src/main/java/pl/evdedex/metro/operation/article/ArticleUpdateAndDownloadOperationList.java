/*
 * Two steps. The first is an update list, run when ArticleViewUtils says the article needs an
 * update. The second is a download-and-parse bucket, run when the article may be read and is not
 * yet both parsed and installed. The read check is made here from the collection's and the
 * article's entitlement and access state, and reads that state at the time the check is made.
 */
package pl.evdedex.metro.operation.article;

import javax.inject.Inject;

import pl.evdedex.metro.collectionview.controller.ArticleViewUtils;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Collection;
import pl.evdedex.metro.model.enums.AccessState;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationFactory;
import pl.evdedex.metro.operation.OperationList;
import pl.evdedex.metro.operation.OperationProgress;

/**
 * Updates an article when it needs it, then downloads and parses it if it may be read (as the
 * article view decides: entitled, or free, or metered with a preview left).
 */
public class ArticleUpdateAndDownloadOperationList extends OperationList {
    @Inject OperationFactory _operationFactory;
    @Inject ArticleViewUtils _articleViewUtils;

    private final Collection _collection;
    private final CollectionElement _collectionElement;
    private final Article _article;

    public ArticleUpdateAndDownloadOperationList(Collection collection, CollectionElement collectionElement, Article article) {
        _collection = collection;
        _collectionElement = collectionElement;
        _article = article;
    }

    @Override
    protected OperationListItem[] getItems() {
        OperationListItem update = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Left wholly to ArticleViewUtils, given the article and its collection.
                return _articleViewUtils.needsUpdateOperation(_article, _collection);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = _operationFactory.createArticleUpdateOperationList(_article, _collection);
                op.start();
                return op;
            }
        };

        OperationListItem downloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                AccessState accessState = _article.getAccessState();
                // Readable if the collection or the article is entitled. Otherwise the access
                // state must not be PROTECTED, and a METERED article must still allow a preview.
                // For example, METERED with no preview and no entitlement gives false.
                boolean mayRead = _collection.isEntitled() || _article.isEntitled()
                        || (accessState != AccessState.PROTECTED && (accessState != AccessState.METERED || _article.canPreview()));
                // Even a readable article skips this step once it is parsed and isInstalled(true)
                // holds.
                return mayRead && (!_article.isParsed() || !_article.isInstalled(true));
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Exception {
                // Uses the bucket directly, because any update has already been handled by the
                // step above.
                Operation<OperationProgress> op = _operationFactory.createArticleDownloadAndParseOperationBucket(_article, _collectionElement);
                op.start();
                return op;
            }
        };

        return new OperationListItem[]{update, downloadAndParse};
    }

    @Override
    public String getThreadDescription() {
        return _article.getId();
    }
}
