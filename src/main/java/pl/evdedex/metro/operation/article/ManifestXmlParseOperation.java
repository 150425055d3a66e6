/*
 * Parses the manifest.xml in the article root into a manifest descriptor. For each other stored
 * version of the same entity, it then copies over files whose md5 matches, so those files are
 * already present before the asset download. Only after that is the manifest set on the article
 * and persisted. A failed copy is logged and skipped, so reuse is best effort. A parse failure
 * propagates, and the article's manifest is left unset.
 */
package pl.evdedex.metro.operation.article;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import pl.evdedex.metro.articlemodel.parser.ArticleManifestXmlReader;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.Article;
import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.DatabaseUtils;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * Reads the downloaded manifest.xml into the article's manifest. Files that a downloaded earlier
 * version of the article has with the same checksum are copied over, so they are not downloaded
 * again.
 */
public class ManifestXmlParseOperation extends Operation<OperationProgress> {
    private final Article _article;
    private final FileUtils _fileUtils;
    private final DatabaseUtils _databaseUtils;
    private final StreamFactory _streamFactory;
    private final ArticleManifestXmlReader _manifestXmlReader;

    public ManifestXmlParseOperation(Article article, FileUtils fileUtils, DatabaseUtils databaseUtils,
                                     StreamFactory streamFactory, ArticleManifestXmlReader manifestXmlReader) {
        super(true);
        _article = article;
        _fileUtils = fileUtils;
        _databaseUtils = databaseUtils;
        _streamFactory = streamFactory;
        _manifestXmlReader = manifestXmlReader;
    }

    @Override
    protected void doWork() throws Throwable {
        String basePath = _article.getRoot().getAbsolutePath();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Beginning manifest xml parse for article %s at path %s", _article.getId(), basePath);
        File manifestFile = _fileUtils.createFile(basePath + File.separatorChar + "manifest.xml");
        ArticleManifestDescriptor manifest = _manifestXmlReader.readManifestXml(_streamFactory.createFileInputStream(manifestFile));

        // Checked after parsing and again before each candidate file, so a cancel stops the work
        // between files.
        checkForInterruption();
        // Other versions are looked up by entity id, excluding this article's own id; a null
        // result counts as no versions.
        List<Article> otherVersions = _databaseUtils.getOtherVersionArticles(_article.getEntityId(), _article.getId());
        if (otherVersions != null) {
            for (Article other : otherVersions) {
                // Versions are tried in the order returned. Once a file is copied from one
                // version, its destination exists, so later versions skip it.
                copyUnchangedFiles(manifest, other);
            }
        }

        _article.setManifest(_key, this, manifest);
        _article.persist();
        DpsLog.d(DpsLogCategory.ARTICLE_PROCESSING, "Completed manifest xml parse for article %s", _article.getId());
    }

    private void copyUnchangedFiles(ArticleManifestDescriptor manifest, Article other) throws InterruptedException {
        ArticleManifestDescriptor otherManifest = other.getManifest();
        // A version that has no parsed manifest offers no checksums to compare, so nothing is
        // taken from it.
        if (otherManifest == null) {
            return;
        }
        for (Resource resource : manifest.resources.values()) {
            checkForInterruption();
            Resource otherResource = otherManifest.resources.get(resource.href);
            File source = new File(other.getRoot(), resource.href);
            File dest = new File(_article.getRoot(), resource.href);
            // A file is reused only when this manifest gives an md5, the other manifest lists the
            // same href with an md5 equal ignoring case ("AB12" matches "ab12"), the source is a
            // regular file and the destination does not exist yet. A resource without an md5 is
            // never reused, because a match cannot be confirmed.
            if (resource.md5 == null || otherResource == null || !resource.md5.equalsIgnoreCase(otherResource.md5)
                    || !source.isFile() || dest.exists()) {
                continue;
            }
            // Copied beside the destination first, so a partly copied file never counts as present.
            File temp = new File(_article.getTempRoot(), resource.href);
            try {
                // Parent folders are created for nested hrefs such as images/a.png. The mkdirs
                // results are ignored; a missing folder then surfaces as an IOException from the
                // copy.
                temp.getParentFile().mkdirs();
                dest.getParentFile().mkdirs();
                Files.copy(source, temp);
                // renameTo can return false, for example across file systems. Files.move is the
                // fallback in that case.
                if (!temp.renameTo(dest)) {
                    Files.move(temp, dest);
                }
            } catch (IOException e) {
                // The file is then simply not reused and is left for the normal asset download.
                DpsLog.w(DpsLogCategory.ARTICLE_PROCESSING, e, "Could not reuse %s of article %s", resource.href, other.getId());
            }
        }
    }

    @Override
    public String getThreadDescription() {
        // The article id names the thread that runs this operation.
        return _article.getId();
    }
}
