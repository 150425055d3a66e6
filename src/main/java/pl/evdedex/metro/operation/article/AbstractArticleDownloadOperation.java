/*
 * Base for operations that download an article's files listed in its manifest, passing the
 * article's temp root and root to the superclass. The constructor takes the manifest's resources
 * map and builds the delivery URL for the manifest once. The prepareAndStartDownload overloads
 * reduce assets, resources or source strings to a source plus MD5 and pass them with that URL to
 * the superclass. shouldDownload and getMD5 use the same map to filter sources and look up
 * checksums. getOperationProgress sums manifest byte lengths of pending tasks, except for legacy
 * folio articles.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.logging.LoggingService;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.operation.FileListDownloadOperation;
import pl.evdedex.metro.operation.FileListDownloadProgress;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

public abstract class AbstractArticleDownloadOperation extends FileListDownloadOperation 
{
    //---------------------------------------------------------------------
    // Protected Properties
    //---------------------------------------------------------------------

    @Inject
    LoggingService _loggingService;
    /**
     * Subclasses read this article directly for its manifest, roots and id.
     */
    protected final Article _article;
    
    //---------------------------------------------------------------------
    // Private Properties
    //---------------------------------------------------------------------
    
    private final Map<String, Resource> _validResources;
    /**
     * Built from the manifest href at construction and passed, together with each source, by the
     * string overload of prepareAndStartDownload.
     */
    private final String _manifestDownloadUrl;
    
    //---------------------------------------------------------------------
    // Life cycle
    //---------------------------------------------------------------------
    
    public AbstractArticleDownloadOperation(final Article article,
            final DownloadTaskProgressListener downloadTaskProgressListener,
            final DpsDownloadManager downloadManager,
            final ThreadUtils threadUtils,
            final BackgroundExecutor backgroundExecutor,
            final SettingsService settingsService,
            final boolean changesState)
            throws IOException
    {
        // _settingsService is read after this call, so the superclass must have it available once
        // its constructor returns.
        super(changesState, article.getTempRoot(), article.getRoot(), downloadTaskProgressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _article = article;
        final ArticleManifestDescriptor model = _article.getManifest();
        // A missing manifest leaves this map null, so shouldDownload accepts every source and
        // getMD5 returns null for all of them.
        _validResources = (model != null ? model.resources : null);
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }

    /**
     * Same as the other constructor, with changesState fixed to true.
     */
    public AbstractArticleDownloadOperation(final Article article,
            final DownloadTaskProgressListener downloadTaskProgressListener,
            final DpsDownloadManager downloadManager,
            final ThreadUtils threadUtils,
            final BackgroundExecutor backgroundExecutor,
            final SettingsService settingsService)
            throws IOException
    {
        super(true, article.getTempRoot(), article.getRoot(), downloadTaskProgressListener, downloadManager, threadUtils, backgroundExecutor, settingsService);
        _article = article;
        final ArticleManifestDescriptor model = _article.getManifest();
        _validResources = (model != null ? model.resources : null);
        _manifestDownloadUrl = _settingsService.createDeliveryUrl(_article.getManifestHref());
    }
    
    //---------------------------------------------------------------------
    // Overridden Methods
    //---------------------------------------------------------------------
    
    @Override
    protected Purgeable getPurgeable()
    {
        return _article;
    }

    @Override
    protected OperationProgress getOperationProgress(final HashMap<File, DpsDownloadTask> pendingDownloads) 
    {
        // if we have a legacy format, we only know the number of files
        // until downloads complete and return null to indicate that we don't know
        // the progress amount
        OperationProgress operationProgress = null;
        
        // Non-legacy articles are assumed to have a manifest, because its resources map is
        // dereferenced without a null check.
        if (!_article.isLegacyFolioFormat())
        {
            // For example, two pending tasks with manifest lengths 1200 and 800 give 2000. Tasks
            // with no recorded source, or no manifest entry, add nothing.
            int totalResourceBytes = 0;
            final HashMap<String, Resource> resourceHrefToResourceMap = _article.getManifest().resources;
            for (final DpsDownloadTask task : pendingDownloads.values())
            {
                // Tasks missing from the inherited task-to-source map were not started by source
                // and are skipped.
                final String source = _taskToSourceMap.get(task);
                if (source == null)
                {
                    continue;
                }

                final Resource resource = resourceHrefToResourceMap.get(source);
                if(resource == null)
                {
                    DpsLog.w(DpsLogCategory.ARTICLE_DOWNLOAD, "Failed to find a matching resource in the manifest resource list. This resource will not contribute to maximum download progress. %s", source);
                    continue;
                }

                // get the number of bytes for this resource and
                // update our total resource byte count
                totalResourceBytes += resource.length;
            }
            
            // create our progress holder
            operationProgress = new FileListDownloadProgress(totalResourceBytes);
        }
        
        return operationProgress;
    }

    /**
     * Does nothing at this level.
     */
    @Override
    protected void prepareDownloads() throws Exception 
    {
    }
    
    /**
     * A null resource returns null without starting anything. Otherwise the resource's own href
     * and MD5 are used, bypassing the getMD5 lookup.
     */
    protected final DpsDownloadTask prepareAndStartDownload(final Resource resource, final boolean saveExtractDirectory) throws IOException
    {
        return (resource == null ? null : prepareAndStartDownload(resource.href, resource.md5, saveExtractDirectory));
    }

    /**
     * A null list is ignored. Each asset goes through the single-asset overload, so the tasks it
     * starts are not returned to the caller.
     */
    protected final void prepareAndStartDownload(final List<Asset> assets, final boolean saveExtractDirectory) throws IOException
    {
        if (assets != null)
        {
            for (final Asset asset : assets)
            {
                prepareAndStartDownload(asset, saveExtractDirectory);
            }
        }
    }
    
    protected final void prepareAndStartDownload(final Asset asset, boolean saveExtractDirectory) throws IOException
    {
        if (asset != null)
        {
            // The checksum comes from the manifest via getMD5, so an asset whose source is not
            // listed gets a null MD5.
            prepareAndStartDownload(asset.source, getMD5(asset.source), saveExtractDirectory);
        }
    }
    
    /**
     * A null source returns null. Otherwise this delegates to the inherited four-argument overload
     * with the manifest delivery URL.
     */
    protected final DpsDownloadTask prepareAndStartDownload(final String source, final String md5, final boolean saveExtractDirectory) throws IOException
    {
        return (source == null ? null : prepareAndStartDownload(_manifestDownloadUrl, source, md5, saveExtractDirectory));
    }

    @Override
    protected boolean shouldDownload(final String source) 
    {
        // With a manifest, only sources present as keys in its resources map pass; for example, an
        // unlisted source returns false.
        return (_validResources == null || _validResources.containsKey(source));
    }

    /**
     * Returns null when there is no manifest or the source is not listed in it.
     */
    protected String getMD5(final String source) 
    {
        if (_validResources != null)
        {
            final Resource resource = _validResources.get(source);
            if (resource != null) {
                return resource.md5;
            }
        }
        
        return null;
    }
    
    @Override
    public String getThreadDescription()
    {
        return _article.getId();
    }
}
