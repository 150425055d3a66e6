package pl.evdedex.metro.articlemodel.parser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.metro.model.vo.ArticleManifestDescriptor;
import pl.evdedex.metro.model.vo.Resource;
import pl.evdedex.metro.utils.BaseXmlParser;

/**
 * Reads an article's manifest.xml: the article's index file and every file of the article, with
 * its MD5 checksum (hex) and length in bytes. Hrefs are relative to the manifest's own URL.
 * <pre>
 * &lt;manifest&gt;
 *   &lt;index type="application/xml" href="Article.xml"/&gt;   (type "text/html" for an HTML article)
 *   &lt;resource href="Article.xml" md5="..." length="2048"/&gt;
 *   &lt;resource href="pages/1.pdf" md5="..." length="120000"/&gt;
 * &lt;/manifest&gt;
 * </pre>
 */
@Singleton
public class ArticleManifestXmlReader extends BaseXmlParser {
    @Inject
    public ArticleManifestXmlReader() {
    }

    /** Reads and closes the stream. */
    public ArticleManifestDescriptor readManifestXml(InputStream inputStream) throws IOException {
        ArticleManifestDescriptor manifest = new ArticleManifestDescriptor();
        try {
            XmlPullParser parser = createParser(inputStream);
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                if (parser.getName().equals("index")) {
                    manifest.indexType = parser.getAttributeValue(null, "type");
                    manifest.indexHRef = parser.getAttributeValue(null, "href");
                } else if (parser.getName().equals("resource")) {
                    Resource resource = new Resource();
                    resource.href = parser.getAttributeValue(null, "href");
                    resource.md5 = parser.getAttributeValue(null, "md5");
                    String length = parser.getAttributeValue(null, "length");
                    resource.length = length != null ? Long.parseLong(length) : 0;
                    if (resource.href != null) {
                        manifest.resources.put(resource.href, resource);
                    }
                }
                skipTag(parser);
            }
        } catch (XmlPullParserException | NumberFormatException e) {
            throw new IOException("Invalid manifest.xml", e);
        } finally {
            inputStream.close();
        }
        return manifest;
    }
}
