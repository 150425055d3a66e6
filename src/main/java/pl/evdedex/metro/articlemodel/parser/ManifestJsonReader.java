package pl.evdedex.metro.articlemodel.parser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import pl.evdedex.metro.model.vo.ManifestJsonDescriptor;
import pl.evdedex.metro.model.vo.Resource;

/**
 * Reads a manifest.json. An article's one (at its content href) lists the shared resources the
 * article uses; the href of each gives a document whose own "href" is the shared resource's id
 * and URL. That document is the shared resource's manifest.json: it lists the shared resource's
 * files, with hrefs relative to its URL. md5 is the hex MD5 checksum, length the size in bytes.
 * <pre>
 * {"sharedResources": [{"href": "/sharedResources/fonts", "md5": "...", "length": 52000}]}
 * {"href": "/sharedResources/fonts/2/manifest.json", "resources": [{"href": "a.ttf", "md5": "...", "length": 52000}]}
 * </pre>
 */
@Singleton
public class ManifestJsonReader {
    private final ObjectMapper _mapper = new ObjectMapper();

    @Inject
    public ManifestJsonReader() {
    }

    /** Reads and closes the stream. */
    public ManifestJsonDescriptor readManifestJson(InputStream inputStream) throws IOException {
        ManifestJsonDescriptor descriptor = new ManifestJsonDescriptor();
        try {
            JsonNode root = _mapper.readTree(inputStream);
            readResources(root.path("sharedResources"), descriptor.sharedResources);
            readResources(root.path("resources"), descriptor.resources);
        } finally {
            inputStream.close();
        }
        return descriptor;
    }

    private static void readResources(JsonNode array, List<Resource> resources) {
        for (JsonNode node : array) {
            Resource resource = new Resource();
            resource.href = node.path("href").textValue();
            resource.md5 = node.path("md5").textValue();
            resource.length = node.path("length").asLong();
            if (resource.href != null) {
                resources.add(resource);
            }
        }
    }
}
