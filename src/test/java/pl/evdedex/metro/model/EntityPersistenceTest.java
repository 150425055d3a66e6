/*
 * Feeds delivery documents that MetroServer serves from src/test/resources/test-content through
 * EntityDeliveryServiceParser and EntityFactory into the database, then reads them back. The
 * factory is taken from MainApplication by reflection, and the parser, HTTP helper and settings
 * service from static fields of PagedChunk. Operations such as refresh and loadMoreElements are
 * awaited with run, which fails with the operation's throwable as message when it did not
 * complete. forgetLiveObjects clears the model object cache so that the next query builds new
 * objects from stored rows, which is how the tests tell persisted state from live state.
 */
package pl.evdedex.metro.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.AppDriver;
import pl.evdedex.metro.MainApplication;
import pl.evdedex.metro.ViewerExceptionCode;
import pl.evdedex.metro.collectionview.controller.LoadAt;
import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.model.factory.EntityFactory;
import pl.evdedex.metro.model.joins.CollectionElement;
import pl.evdedex.metro.model.joins.UnversionedReference;
import pl.evdedex.metro.model.vo.CollectionDescriptor;
import pl.evdedex.metro.operation.Operation;
import pl.evdedex.metro.operation.OperationState;
import pl.evdedex.metro.operation.exceptions.DistributionException;
import pl.evdedex.metro.persistence.ModelObjectCache;
import pl.evdedex.metro.signal.collection.ISignalingPagedChunk;
import pl.evdedex.metro.stubs.server.MetroServer;
import pl.evdedex.metro.utils.EntityDeliveryServiceParser;
import pl.evdedex.metro.utils.EntityDeliveryServiceParserException;
import pl.evdedex.metro.utils.HttpUtils;

/** Delivery documents from the stand-in server, through the parser and EntityFactory into SQLite and back. */
@RunWith(RobolectricTestRunner.class)
public class EntityPersistenceTest {
    private EntityFactory _factory;
    private EntityDeliveryServiceParser _parser;

    @Before
    public void services() {
        AppDriver.forgetDaos();
        _factory = ReflectionHelpers.getField(MainApplication.getApplication(), "_entityFactory");
        _parser = PagedChunk._entityParser;
    }

    @After
    public void stopServer() {
        MetroServer.stop();
        // stringPropertyNames returns a separate set, so clearing properties while streaming over
        // it is allowed; only properties with string keys and values are listed.
        System.getProperties().stringPropertyNames().stream().filter(key -> key.startsWith("metro.")).forEach(System::clearProperty);
    }

    private static InputStream fetch(String href) throws Exception {
        HttpUtils http = PagedChunk._httpUtils;
        SettingsService settings = PagedChunk._settingsService;
        // The href resolves against the configured delivery endpoint through createDeliveryUrl,
        // and the response body comes back as a stream for a parser to read.
        return http.getHttpClient().newCall(http.createRequestBuilder().url(settings.createDeliveryUrl(href)).build()).execute().body().byteStream();
    }

    private static void run(Operation<?> operation) throws Exception {
        // waitForCompletion blocks; the state check then turns any state but COMPLETED into a
        // failure naming the throwable.
        operation.waitForCompletion();
        assertEquals(String.valueOf(operation.getThrowable()), OperationState.COMPLETED, operation.getState());
    }

    /** Forgets the live objects, so that the next query reads the rows. */
    private static void forgetLiveObjects() {
        // The cache is reached through Collection's static persistence manager.
        ReflectionHelpers.<ModelObjectCache>getField(Collection._persistenceManager, "_modelObjectCache").clearAll();
    }

    private static List<String> elements(ISignalingPagedChunk chunk) {
        List<String> names = new ArrayList<String>();
        for (CollectionElement element : chunk.getElements())
            names.add(element.getContentElement().getName() + "/" + element.getCardTemplate().getName());
        return names;
    }

    /** The stand-in server on the small publication of src/test/resources/test-content. */
    private static void startServer() throws Exception {
        // Any server left running is stopped first; then one starts on the test content and its
        // settings are applied to the app.
        MetroServer.stop();
        MetroServer.start(new File("src/test/resources/test-content"));
        MetroServer.applySettings();
    }

    /** The publication's top-level collection, from a shell to its first page. */
    private Collection top() throws Exception {
        startServer();
        // The publication lists its top-level content under the key topLevelContent, which the
        // factory first turns into a shell collection.
        CollectionDescriptor shell = _parser.parsePublication(fetch("publication/news")).topLevelContent.get("topLevelContent");
        Collection top = _factory.getOrCreateCollection(shell);
        assertTrue(top.isShell());
        // refresh loads the first page and makes the shell a full collection.
        run(top.refresh());
        assertFalse(top.isShell());
        return top;
    }

    @Test
    public void collectionIsParsedStoredPagedAndReadBack() throws Exception {
        Collection top = top();
        ISignalingPagedChunk chunk = top.getLeadingChunk();
        assertEquals(List.of("a1/wide", "a2/tile", "a3/tile", "a4/tile"), elements(chunk));
        // The first page holds four of six elements, so the chunk reports 6 in total but is
        // complete only after the next page loads.
        assertEquals(6, chunk.totalSize());
        run(top.loadMoreElements(chunk, ISignalingPagedChunk.LoadMoreOption.NEXT));
        assertTrue(chunk.isComplete());

        forgetLiveObjects();
        Collection stored = Collection.getDao().queryForId(top.getId());
        // Once the cache is cleared the query builds a new object, so the values checked below
        // come from the stored row.
        assertNotSame(top, stored);
        assertEquals("front", stored.getName());
        assertFalse(stored.isShell());
        assertEquals(Collection.ReadingPosition.RESET, stored.getReadingPosition());
        assertEquals(3, stored.getLayout().getCardTemplates().size());
        ISignalingPagedChunk storedChunk = stored.getLeadingChunk();
        assertEquals(List.of("a1/wide", "a2/tile", "a3/tile", "a4/tile", "more/tile", "ad/banner"),
                elements(storedChunk));
        // The fifth element, more, is itself a collection and is stored as a shell.
        assertTrue(storedChunk.getElements().get(4).getContentElement() instanceof Collection);
        assertTrue(storedChunk.getElements().get(4).getContentElement().isShell());
        // A second query returns the same object, since the first query put it into the cache.
        assertSame(stored, Collection.getDao().queryForId(top.getId()));
    }

    @Test
    public void aNewVersionOfACollectionListensToItsPagesOnce() throws Exception {
        Collection top = top();
        UnversionedReference<Collection> reference = _factory.getOrCreateUnversionedReference(top.getEntityId(), top);
        Thread.sleep(5);
        // Publishing front makes a new version of the top collection for checkForUpdate to find.
        MetroServer.publish("front");
        run(reference.checkForUpdate());
        Collection latest = reference.getLatest();
        assertNotSame(top, latest);
        // The new version's page-added signal has exactly one handler; two would mean its pages
        // were listened to twice.
        assertEquals(1, ReflectionHelpers.<List<?>>getField(latest.getLeadingChunk().getPageAddedSignal(), "_handlers").size());
    }

    @Test
    public void pagesFoundByElementOrRefreshedMergeWithTheLoadedPages() throws Throwable {
        Collection top = top();
        ISignalingPagedChunk first = top.getLeadingChunk();
        List<Object> merges = new ArrayList<Object>();
        top.getChunks().getChunkMergedSignal().add(merges::add);
        // The lookup names the ad element and its banner template, and loads the page holding them
        // without the pages before it.
        LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_FIND_ELEMENT, -1, "banner", "ad", null, null, null, null, null);
        ISignalingPagedChunk found = top.getChunks().loadAt(loadAt);
        assertEquals(List.of("more/tile", "ad/banner"), elements(found));
        // The found page is the second one, kept as a chunk of its own after the first.
        assertEquals(List.of(first, found), top.getChunks().getChunks());
        // Asking again returns the chunk already loaded instead of a new one.
        assertSame(found, top.getChunks().loadAt(loadAt));

        // Loading the page after the first reaches the found chunk, so the two merge: one merge
        // signal, and one chunk holding all six elements.
        run(top.loadMoreElements(first, ISignalingPagedChunk.LoadMoreOption.NEXT));
        assertEquals(1, merges.size());
        List<String> all = List.of("a1/wide", "a2/tile", "a3/tile", "a4/tile", "more/tile", "ad/banner");
        assertEquals(all, elements(first));
        assertEquals(List.of(first), top.getChunks().getChunks());

        // A refresh brings the first page again, which adds no elements twice.
        run(top.refresh());
        assertEquals(1, top.getChunks().getChunks().size());
        assertEquals(all, elements(top.getLeadingChunk()));

        forgetLiveObjects();
        Collection stored = Collection.getDao().queryForId(top.getId());
        // The merged single page is also what the database holds.
        assertEquals(1, stored.getChunks().getChunks().size());
        assertEquals(all, elements(stored.getLeadingChunk()));
    }

    @Test
    public void newerVersionReplacesOlderAndOlderNeverReplacesNewer() throws Exception {
        startServer();
        // The article is persisted before the reference to it is made.
        Article first = _factory.getOrCreateArticle(_parser.parseArticle(fetch("article/a1")));
        first.persist();
        UnversionedReference<Article> reference = _factory.getOrCreateUnversionedReference(first.getEntityId(), first);
        Thread.sleep(5);
        String newHref = MetroServer.publish("a1");

        run(reference.checkForUpdate());
        // checkForUpdate only records the newer version as latest; current stays the first until
        // update is called.
        assertSame(first, reference.getCurrent());
        assertEquals(newHref, reference.getLatest().getId());
        reference.update(true);
        assertEquals(newHref, reference.getCurrent().getId());
        // With current and latest the same, nothing is left to update.
        assertFalse(reference.canUpdate());

        // Setting the older version as latest is ignored, and a further check keeps the newer one
        // current.
        reference.setLatest(first);
        assertEquals(newHref, reference.getLatest().getId());
        run(reference.checkForUpdate());
        assertEquals(newHref, reference.getCurrent().getId());

        // update() stores the reference in the background.
        String stored = null;
        // Polls up to 100 times at 20 ms, about two seconds, clearing the cache each round so the
        // row comes from the database, until the stored current id is the new href.
        for (int i = 0; i < 100 && !newHref.equals(stored); i++) {
            Thread.sleep(20);
            forgetLiveObjects();
            synchronized (UnversionedReference.DATABASE_LOCK) {
                UnversionedReference<?> row = UnversionedReference.getDao().queryForId(first.getEntityId());
                // The row is a new object, so its current id was read from the database and not
                // from the live reference.
                assertNotSame(reference, row);
                stored = row.getCurrent().getId();
            }
        }
        assertEquals(newHref, stored);
    }

    @Test
    public void malformedDocumentsAreParserErrors() throws Throwable {
        // As a page of elements, an article's document is malformed.
        startServer();
        try {
            // An article's href loaded as a page fails with a DistributionException whose code is
            // PARSE_ERROR and whose cause is the parser's exception.
            PagedChunk.loadAt("article/a1");
            fail("An article is no page");
        } catch (DistributionException e) {
            assertEquals(ViewerExceptionCode.PARSE_ERROR, e.getErrorCode());
            assertTrue(e.getCause() instanceof EntityDeliveryServiceParserException);
        }
        // Three documents the article parser must reject: one that ends inside a value, one with
        // only a name and empty links, and an empty stream.
        for (String document : new String[]{"{\"entityName\": \"map\", \"version\": ", "{\"entityName\": \"map\", \"links\": {}}", ""}) {
            try {
                _parser.parseArticle(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
                fail("Parsed " + document);
            } catch (EntityDeliveryServiceParserException expected) {
            }
        }
        try {
            // A document with links but no elements is rejected as a page of elements.
            _parser.parseElements(new ByteArrayInputStream("{\"links\": {}}".getBytes(StandardCharsets.UTF_8)));
            fail("Elements without elements");
        } catch (EntityDeliveryServiceParserException expected) {
        }
    }
}
