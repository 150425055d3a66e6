/*
 * Parses the manifest.json under a shared resource's root directory and stores the result on that
 * shared resource, unless it already holds a parsed manifest. The path is built from the
 * resource's root, the stream factory opens the file and the manifest reader parses it, after
 * which the number of listed resources is logged.
 */
package pl.evdedex.metro.operation.article;

import java.io.File;

import pl.evdedex.metro.articlemodel.parser.ManifestJsonReader;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.model.SharedResource;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationProgress;
import pl.evdedex.metro.utils.FileUtils;
import pl.evdedex.metro.utils.factories.StreamFactory;

/**
 * Reads a shared resource's downloaded manifest.json: the files the shared resource consists of.
 */
public class SharedResourceJsonParseOperation extends Operation<OperationProgress> {
    private final SharedResource _sharedResource;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final ManifestJsonReader _manifestJsonReader;

    public SharedResourceJsonParseOperation(SharedResource sharedResource, FileUtils fileUtils,
                                            StreamFactory streamFactory, ManifestJsonReader manifestJsonReader) {
        super(false);
        _sharedResource = sharedResource;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _manifestJsonReader = manifestJsonReader;
    }

    @Override
    protected void doWork() throws Throwable {
        // The null check turns a repeat run into a no-op, so a manifest already parsed is not read
        // from disk again.
        if (_sharedResource.getManifestJson() == null) {
            File file = _fileUtils.createFile(_sharedResource.getRoot().getAbsolutePath() + File.separatorChar + "manifest.json");
            _sharedResource.setManifestJson(_manifestJsonReader.readManifestJson(_streamFactory.createFileInputStream(file)));
            // The resources list is read from the manifest that was just set, so the reader must
            // return a manifest with a non-null resources list for this line to run.
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Shared resource %s lists %d files", _sharedResource.getId(),
                    _sharedResource.getManifestJson().resources.size());
        }
    }

    @Override
    public String getThreadDescription() {
        // The shared resource's id labels the thread that runs this operation.
        return _sharedResource.getId();
    }
}
