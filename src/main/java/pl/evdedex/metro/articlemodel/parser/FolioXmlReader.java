package pl.evdedex.metro.articlemodel.parser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Reads the Folio.xml of a legacy folio article. It has the grammar of Article.xml (see
 * ArticleXmlReader) with pages in place of tiles; a legacy folio has no manifest, so its page and
 * file elements are the whole list of the article's files:
 * <pre>
 * &lt;folio layout="vertical" smoothScrolling="true"&gt;
 *   &lt;page width="768" height="1024"&gt;
 *     &lt;content source="page1.png"/&gt;
 *     &lt;overlay type="hyperlink" id="l1" x="0" y="0" width="200" height="80" uri="navto://article2"/&gt;
 *   &lt;/page&gt;
 * &lt;/folio&gt;
 * </pre>
 */
@Singleton
public class FolioXmlReader extends ArticleXmlReader {
    @Inject
    public FolioXmlReader() {
        super("page");
    }

    /** Reads and closes the stream; sources are relative to root. */
    public ArticleData readFolioXml(InputStream inputStream, File root) throws IOException {
        return readArticleXml(inputStream, root);
    }
}
