/*
 * Turns an Article.xml or Folio.xml stream into ArticleData in one forward pass of a pull parser.
 * readArticleXml walks the root's children, readTile each tile's, and readOverlay each overlay's,
 * calling itself again for overlays inside a multistate state. Every file met goes through
 * addAsset, which picks the Asset subclass and appends it to the current tile's assets, so that
 * list fills as a side effect of reading. Each reader is entered on its element's start tag and
 * returns on its end tag, which lets the callers' loops stop at their own parent's end.
 */
package pl.evdedex.metro.articlemodel.parser;

import android.graphics.Rect;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.evdedex.metro.articlemodel.Asset;
import pl.evdedex.metro.articlemodel.AudioOverlay;
import pl.evdedex.metro.articlemodel.ButtonOverlay;
import pl.evdedex.metro.articlemodel.Dimension;
import pl.evdedex.metro.articlemodel.HtmlAsset;
import pl.evdedex.metro.articlemodel.HyperlinkOverlay;
import pl.evdedex.metro.articlemodel.ImageOverlay;
import pl.evdedex.metro.articlemodel.ImagePanOverlay;
import pl.evdedex.metro.articlemodel.ImageSequenceOverlay;
import pl.evdedex.metro.articlemodel.LayoutType;
import pl.evdedex.metro.articlemodel.MultiStateOverlay;
import pl.evdedex.metro.articlemodel.OnEventOverlayBinding;
import pl.evdedex.metro.articlemodel.OpenLinkAction;
import pl.evdedex.metro.articlemodel.Overlay;
import pl.evdedex.metro.articlemodel.PdfAsset;
import pl.evdedex.metro.articlemodel.RasterAsset;
import pl.evdedex.metro.articlemodel.ScrollableFrameOverlay;
import pl.evdedex.metro.articlemodel.TileData;
import pl.evdedex.metro.articlemodel.VideoOverlay;
import pl.evdedex.metro.articlemodel.WebviewOverlay;
import pl.evdedex.metro.debug.log.DpsLog;
import pl.evdedex.metro.debug.log.DpsLogCategory;
import pl.evdedex.metro.utils.BaseXmlParser;

/**
 * Reads an article's Article.xml: the layout of a fixed-layout article, its tiles (pages) in order,
 * each with its page content and its overlays. Sizes are pixels; sources are file paths relative
 * to the article root (as its manifest lists them). The tiles follow each other along the layout,
 * so a tile's place comes from the sizes of the tiles before it; overlay x/y are within the tile.
 * An asset's kind comes from its extension: .pdf is a PDF page (page="n", from 0), .htm(l) an
 * HTML page, .png/.jpg/.jpeg/.gif/.webp/.bmp an image, anything else a media file. An asset's
 * width/height default to its tile's or overlay's size.
 * <pre>
 * &lt;article layout="horizontal|vertical" smoothScrolling="false"&gt;
 *   &lt;tile width="1024" height="768"&gt;
 *     &lt;content source="pages/1.pdf" page="0"/&gt;       (the page itself; optional)
 *     &lt;file source="css/page.css"/&gt;                  (another file the tile needs)
 *     &lt;overlay type="image" id="o1" x="10" y="20" width="300" height="200"
 *              description="..." autoStart="false" autoStartDelay="0"&gt;   (delay in ms)
 *       &lt;asset source="img/a.png"/&gt; &lt;thumbnail source="img/a_small.png"/&gt;
 *     &lt;/overlay&gt;
 *     &lt;overlay type="button" ...&gt; &lt;normal source=".."/&gt; &lt;down source=".."/&gt;
 *       &lt;click uri="navto://article2#1" confirm="false" inApp="false"/&gt; &lt;/overlay&gt;
 *     &lt;overlay type="hyperlink" ... uri="http://..." confirm="false" inApp="true" up="a.png" down="b.png"/&gt;
 *     &lt;overlay type="webview|video|audio" ... source="web/page.html"/&gt;   (or url="http://..."; video: loop="true")
 *     &lt;overlay type="imagepan|scrollableframe" ...&gt; &lt;asset source="img/big.jpg" width=".." height=".."/&gt; &lt;/overlay&gt;
 *     &lt;overlay type="imagesequence" ... fps="12" loop="true"&gt; &lt;image source="seq/1.png"/&gt;... &lt;/overlay&gt;
 *     &lt;overlay type="multistate" ... interval="2000" loop="true"&gt;   (interval: ms a state shows in a slideshow)
 *       &lt;state name="s1"&gt; &lt;overlay .../&gt;... &lt;/state&gt;... &lt;/overlay&gt;
 *   &lt;/tile&gt;
 * &lt;/article&gt;
 * </pre>
 */
@Singleton
public class ArticleXmlReader extends BaseXmlParser {

    /** What the file describes. */
    public static class ArticleData {
        /**
         * Overwritten by readArticleXml, which keeps horizontal for any layout value other than
         * "vertical", a missing one included.
         */
        public LayoutType layout = LayoutType.HORIZONTAL;
        public boolean smoothScrolling;
        /**
         * In document order; each tile's index is its position here, since readArticleXml takes it
         * from the list size before adding.
         */
        public final List<TileData> tiles = new ArrayList<TileData>();
    }

    /**
     * The element name read as a tile: "tile" here, "page" for FolioXmlReader; other children of
     * the root are skipped whole.
     */
    private final String _tileTag;

    @Inject
    public ArticleXmlReader() {
        this("tile");
    }

    ArticleXmlReader(String tileTag) {
        _tileTag = tileTag;
    }

    /**
     * Reads and closes the stream.
     *
     * @param root the article's folder, which asset sources are relative to
     */
    public ArticleData readArticleXml(InputStream inputStream, File root) throws IOException {
        ArticleData article = new ArticleData();
        try {
            XmlPullParser parser = createParser(inputStream);
            article.layout = "vertical".equalsIgnoreCase(parser.getAttributeValue(null, "layout")) ? LayoutType.VERTICAL : LayoutType.HORIZONTAL;
            article.smoothScrolling = getBoolean(parser, "smoothScrolling");
            // Running total of earlier tiles' widths (horizontal) or heights (vertical), so each
            // tile starts where the last ended: two 1024x768 horizontal tiles get
            // Rect(0,0,1024,768) and Rect(1024,0,2048,768).
            int offset = 0;
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                // Anything but a tile element is skipped with all its children, so the loop stays
                // at the root's level.
                if (!parser.getName().equals(_tileTag)) {
                    skipTag(parser);
                    continue;
                }
                // A missing width or height reads as 0, giving a tile that takes no room along the
                // layout.
                int width = getInt(parser, "width", 0);
                int height = getInt(parser, "height", 0);
                boolean horizontal = article.layout == LayoutType.HORIZONTAL;
                TileData tile = new TileData(article.tiles.size(), horizontal
                        ? new Rect(offset, 0, offset + width, height) : new Rect(0, offset, width, offset + height));
                // Only the layout's axis advances; the other coordinate starts at 0 for every
                // tile.
                offset += horizontal ? width : height;
                readTile(parser, root, tile);
                article.tiles.add(tile);
            }
        } catch (XmlPullParserException | RuntimeException e) {
            throw new IOException("Invalid article description", e);
        } finally {
            inputStream.close();
        }
        return article;
    }

    private void readTile(XmlPullParser parser, File root, TileData tile) throws XmlPullParserException, IOException {
        // The tile's size is the default for its content element; other files get no size.
        Dimension size = new Dimension(tile.bounds.width(), tile.bounds.height());
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("content")) {
                // A second content element replaces the first here, though both stay in
                // tile.assets.
                tile.content = readAsset(parser, root, tile, size);
            } else if (parser.getName().equals("file")) {
                // Only recorded in tile.assets; the returned asset is not kept.
                readAsset(parser, root, tile, null);
            } else if (parser.getName().equals("overlay")) {
                Overlay overlay = readOverlay(parser, root, tile);
                // Null means an unknown type, already logged and skipped.
                if (overlay != null) {
                    tile.overlays.add(overlay);
                }
            } else {
                skipTag(parser);
            }
        }
    }

    /**
     * Entered on the overlay's start tag; attributes are read first because a pull parser only
     * gives them there, before the child loop moves on. Returns with the parser on the overlay's
     * end tag, or null after skipping an unknown type.
     */
    private Overlay readOverlay(XmlPullParser parser, File root, TileData tile) throws XmlPullParserException, IOException {
        String id = parser.getAttributeValue(null, "id");
        OverlayType type = OverlayType.parse(parser.getAttributeValue(null, "type"));
        // A null type comes from a missing or unknown name; APPLICATION parses but has no case in
        // createOverlay, so it also ends here as null.
        Overlay overlay = type == null ? null : createOverlay(type, id);
        if (overlay == null) {
            // Skipping the whole element, children included, lets the caller's loop resume after
            // it.
            DpsLog.w(DpsLogCategory.PARSING, "Skipping overlay %s of unknown type %s", id, parser.getAttributeValue(null, "type"));
            skipTag(parser);
            return null;
        }
        int x = getInt(parser, "x", 0);
        int y = getInt(parser, "y", 0);
        // Within the tile: x="10" y="20" width="300" height="200" gives Rect(10,20,310,220); a
        // missing size gives an empty rect at x, y.
        overlay.bounds = new Rect(x, y, x + getInt(parser, "width", 0), y + getInt(parser, "height", 0));
        overlay.contentDescriptionForAutomation = parser.getAttributeValue(null, "description");
        overlay.autoStart = getBoolean(parser, "autoStart");
        overlay.autoStartDelay = getInt(parser, "autoStartDelay", 0);
        Dimension size = new Dimension(overlay.bounds.width(), overlay.bounds.height());

        if (overlay instanceof HyperlinkOverlay) {
            HyperlinkOverlay link = (HyperlinkOverlay) overlay;
            String uri = parser.getAttributeValue(null, "uri");
            link.uri = uri != null ? Uri.parse(uri) : null;
            link.requestNavigationConfirmation = getBoolean(parser, "confirm");
            link.openInApplication = getBoolean(parser, "inApp");
            link.upStateAssetSource = parser.getAttributeValue(null, "up");
            // Up and down images join tile.assets at the overlay's size; the overlay keeps the raw
            // source and the file Uri, not the Asset.
            link.upStateAssetUri = link.upStateAssetSource != null ? addAsset(root, tile, link.upStateAssetSource, size, 0).uri : null;
            link.downStateAssetSource = parser.getAttributeValue(null, "down");
            link.downStateAssetUri = link.downStateAssetSource != null ? addAsset(root, tile, link.downStateAssetSource, size, 0).uri : null;
        } else if (overlay instanceof WebviewOverlay) {
            ((WebviewOverlay) overlay).uri = readLink(parser, root, tile);
        } else if (overlay instanceof VideoOverlay) {
            // readLink prefers url over source; a source also adds the file to tile.assets.
            Uri uri = readLink(parser, root, tile);
            ((VideoOverlay) overlay).source = uri != null ? uri.toString() : null;
            ((VideoOverlay) overlay).loop = getBoolean(parser, "loop");
        } else if (overlay instanceof AudioOverlay) {
            Uri uri = readLink(parser, root, tile);
            ((AudioOverlay) overlay).source = uri != null ? uri.toString() : null;
        } else if (overlay instanceof ImageSequenceOverlay) {
            ((ImageSequenceOverlay) overlay).framesPerSecond = getInt(parser, "fps", 0);
            ((ImageSequenceOverlay) overlay).loop = getBoolean(parser, "loop");
        } else if (overlay instanceof MultiStateOverlay) {
            ((MultiStateOverlay) overlay).slideshowInterval = getInt(parser, "interval", 0);
            ((MultiStateOverlay) overlay).loop = getBoolean(parser, "loop");
        }

        // Children are read the same way for every type; which of them count depends on the
        // overlay's class.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            switch (name) {
                // These five names are all read as assets and added to tile.assets whatever the
                // overlay; only the field they land in varies. An image overlay puts thumbnail in
                // thumbnail and the other four in asset, a button puts down in downAsset and the
                // rest in normalAsset; later elements overwrite earlier ones, except in a
                // sequence, which appends in order.
                case "asset": case "thumbnail": case "normal": case "down": case "image":
                    // readAsset leaves the parser on the element's end tag, so no skip follows.
                    Asset asset = readAsset(parser, root, tile, size);
                    if (overlay instanceof ImageOverlay) {
                        if (name.equals("thumbnail")) ((ImageOverlay) overlay).thumbnail = asset;
                        else ((ImageOverlay) overlay).asset = asset;
                    } else if (overlay instanceof ButtonOverlay) {
                        if (name.equals("down")) ((ButtonOverlay) overlay).downAsset = asset;
                        else ((ButtonOverlay) overlay).normalAsset = asset;
                    } else if (overlay instanceof ImagePanOverlay) {
                        ((ImagePanOverlay) overlay).asset = asset;
                    } else if (overlay instanceof ScrollableFrameOverlay) {
                        ((ScrollableFrameOverlay) overlay).content = asset;
                    } else if (overlay instanceof ImageSequenceOverlay) {
                        ((ImageSequenceOverlay) overlay).images.add(asset);
                    }
                    break;
                case "click":
                    // Only a button with a uri gets a click binding; the element is ignored
                    // otherwise.
                    if (overlay instanceof ButtonOverlay && parser.getAttributeValue(null, "uri") != null) {
                        OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                        binding.action = new OpenLinkAction(Uri.parse(parser.getAttributeValue(null, "uri")),
                                getBoolean(parser, "confirm"), getBoolean(parser, "inApp"));
                        ((ButtonOverlay) overlay).bindings.add(binding);
                    }
                    skipTag(parser);
                    break;
                case "state":
                    // A state outside a multistate overlay is skipped whole.
                    if (!(overlay instanceof MultiStateOverlay)) {
                        skipTag(parser);
                        break;
                    }
                    MultiStateOverlay.State state = new MultiStateOverlay.State(parser.getAttributeValue(null, "name"));
                    // Reads the state's children up to the state's end tag; nested overlays share
                    // the enclosing tile, so their bounds are computed within it and their files
                    // go to its assets.
                    while (parser.next() != XmlPullParser.END_TAG) {
                        if (parser.getEventType() != XmlPullParser.START_TAG) {
                            continue;
                        }
                        Overlay child = parser.getName().equals("overlay") ? readOverlay(parser, root, tile) : null;
                        if (child != null) {
                            state.overlays.add(child);
                        } else if (parser.getEventType() == XmlPullParser.START_TAG) {
                            skipTag(parser);
                        }
                    }
                    ((MultiStateOverlay) overlay).states.add(state);
                    break;
                default:
                    skipTag(parser);
            }
        }
        return overlay;
    }

    /**
     * Maps each parsed type to a new overlay of its class; APPLICATION falls to the default and
     * yields null.
     */
    private static Overlay createOverlay(OverlayType type, String id) {
        switch (type) {
            case IMAGE: return new ImageOverlay(id);
            case BUTTON: return new ButtonOverlay(id);
            case HYPERLINK: return new HyperlinkOverlay(id);
            case MULTI_STATE: return new MultiStateOverlay(id);
            case WEBVIEW: return new WebviewOverlay(id);
            case VIDEO: return new VideoOverlay(id);
            case AUDIO: return new AudioOverlay(id);
            case IMAGE_PAN: return new ImagePanOverlay(id);
            case IMAGE_SEQUENCE: return new ImageSequenceOverlay(id);
            case SCROLLABLE_FRAME: return new ScrollableFrameOverlay(id);
            default: return null;
        }
    }

    /** A url attribute as is, or a source attribute as the Uri of that article file. */
    private Uri readLink(XmlPullParser parser, File root, TileData tile) {
        String url = parser.getAttributeValue(null, "url");
        String source = parser.getAttributeValue(null, "source");
        // url wins when both are present; a source becomes a file Uri under root and is added to
        // tile.assets with no size; neither gives null.
        return url != null ? Uri.parse(url) : source != null ? addAsset(root, tile, source, null, 0).uri : null;
    }

    /** Reads an asset element, leaving the parser on its end tag. */
    private Asset readAsset(XmlPullParser parser, File root, TileData tile, Dimension defaultSize) throws XmlPullParserException, IOException {
        // A missing source throws, and readArticleXml turns that into an IOException for the whole
        // file.
        String source = parser.getAttributeValue(null, "source");
        if (source == null) {
            throw new XmlPullParserException("Missing source", parser, null);
        }
        // Width alone decides: with width but no height the size is (width, 0); without width it
        // is defaultSize, which is null for file elements.
        Dimension size = parser.getAttributeValue(null, "width") != null
                ? new Dimension(getInt(parser, "width", 0), getInt(parser, "height", 0)) : defaultSize;
        // page matters only for a PDF; it defaults to 0 and other kinds never receive it.
        Asset asset = addAsset(root, tile, source, size, getInt(parser, "page", 0));
        skipTag(parser);
        return asset;
    }

    /** Makes the asset of a file and adds it to the tile's files. */
    private static Asset addAsset(File root, TileData tile, String source, Dimension size, int page) {
        Uri uri = Uri.fromFile(new File(root, source));
        // Locale.US keeps the lowercasing free of locale rules such as the Turkish dotted and
        // dotless i, so "IMG.PNG" still ends in ".png".
        String name = source.toLowerCase(Locale.US);
        Asset asset;
        // Checked in order; matches needs the whole name, so "a.png.bak" falls through to a plain
        // Asset while "Img/A.JPG" is a RasterAsset.
        if (name.endsWith(".pdf")) {
            asset = new PdfAsset(uri, source, size, page);
        } else if (name.endsWith(".html") || name.endsWith(".htm")) {
            asset = new HtmlAsset(uri, source, size);
        } else if (name.matches(".*\\.(png|jpe?g|gif|webp|bmp)")) {
            asset = new RasterAsset(uri, source, size);
        } else {
            asset = new Asset(uri, source, size);
        }
        // Appended every time, so a file named twice appears twice in the list.
        tile.assets.add(asset);
        return asset;
    }

    private static int getInt(XmlPullParser parser, String name, int defaultValue) {
        String value = parser.getAttributeValue(null, name);
        // Surrounding spaces are trimmed; a non-number throws NumberFormatException.
        return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    }

    private static boolean getBoolean(XmlPullParser parser, String name) {
        // Only "true" in any case is true; missing, "1" or "yes" are false.
        return "true".equalsIgnoreCase(parser.getAttributeValue(null, name));
    }
}
