/*
 * Builds operations by hand and checks how the operation framework runs lists of items and cancels
 * a download. wired fills each operation's injected fields by reflection and then calls
 * postConstruct, and every operation made here goes through it before start, including each list
 * step's operation. step makes list items whose operation sleeps, records its name in a shared
 * list and may then throw. list wraps such items in an OperationList. The first two tests read the
 * recorded names and the list's final state, while the third runs a real download against a local
 * HTTP server that streams slowly and cancels it mid-transfer.
 */
package pl.evdedex.metro.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import pl.evdedex.metro.configuration.SettingsService;
import pl.evdedex.metro.downloadmanager.DpsDownloadManager;
import pl.evdedex.metro.downloadmanager.DpsDownloadTask;
import pl.evdedex.metro.model.PagedChunk;
import pl.evdedex.metro.model.Purgeable;
import pl.evdedex.metro.utils.concurrent.BackgroundExecutor;
import pl.evdedex.metro.utils.concurrent.ThreadUtils;

/** The operation framework: lists run their items in order, fail with the failing item's exception, and cancel reaches a running download. */
@RunWith(RobolectricTestRunner.class)
public class OperationListTest {
    /**
     * One executor is shared by every wired operation in this class, the download included.
     */
    private static final BackgroundExecutor EXECUTOR = new BackgroundExecutor();

    /** Gives a test operation what the application graph gives the app's operations. */
    private static <T extends Operation<?>> T wired(T operation) {
        // Both fields are set before postConstruct is called, so the operation is already filled
        // in when it is called; the names must match the operation's fields exactly for
        // ReflectionHelpers to find them.
        ReflectionHelpers.setField(operation, "_signalFactory", ReflectionHelpers.getStaticField(PagedChunk.class, "_signalFactory"));
        ReflectionHelpers.setField(operation, "_defaultExecutor", EXECUTOR);
        operation.postConstruct();
        return operation;
    }

    /** A step that records its name when it runs and then throws the given failure, if any. */
    private static OperationList.OperationListItem step(List<String> ran, String name, boolean needed, Exception failure) {
        return new OperationList.OperationListItem() {
            // Returning false is how the "skipped" item in the first test is left out of the run.
            public boolean needsToPerformOperation() {
                return needed;
            }

            // Each call builds a fresh operation and starts it, so the list receives an operation
            // that is already running.
            public Operation<OperationProgress> submitOperation() throws Exception {
                Operation<OperationProgress> op = wired(new Operation<OperationProgress>(false) {
                    protected void doWork() throws Throwable {
                        Thread.sleep(20); // a later step must still wait for this one
                        // The name is recorded only after the sleep, so the order in ran shows
                        // whether each step finished before the next one began.
                        ran.add(name);
                        // A failing step still records its name first, which is why the failing
                        // step appears in ran.
                        if (failure != null)
                            throw failure;
                    }
                });
                op.start();
                return op;
            }
        };
    }

    /**
     * The varargs array is returned as it is by getItems, so the items run in the order they are
     * passed here.
     */
    private static OperationList list(OperationList.OperationListItem... items) {
        return wired(new OperationList() {
            protected OperationListItem[] getItems() {
                return items;
            }
        });
    }

    @Test
    public void listRunsItsNeededItemsInOrderAndReportsDone() throws Exception {
        // The list is synchronized because steps add to it from executor threads while the test
        // thread reads it afterwards.
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        // The item marked as not needed must never run, so the expected names are a, b and c.
        OperationList list = list(step(ran, "a", true, null), step(ran, "skipped", false, null), step(ran, "b", true, null), step(ran, "c", true, null));
        List<OperationState> states = Collections.synchronizedList(new ArrayList<>());
        // Every state the list passes through is recorded, but only the last one is checked.
        list.getStateChangeSignal().add(op -> states.add(op.getState()));
        list.start();
        list.waitForCompletion();
        assertEquals(List.of("a", "b", "c"), ran);
        assertEquals(OperationState.COMPLETED, list.getState());
        assertTrue(list.isDone());
        assertNull(list.getThrowable());
        // The state change reaches the listeners before the waiters return.
        assertEquals(OperationState.COMPLETED, states.get(states.size() - 1));
    }

    @Test
    public void failingItemFailsTheListWithItsExceptionAndStopsIt() throws Exception {
        List<String> ran = Collections.synchronizedList(new ArrayList<>());
        IOException failure = new IOException("no space");
        // Step b throws, so c must never start.
        OperationList list = list(step(ran, "a", true, null), step(ran, "b", true, failure), step(ran, "c", true, null));
        list.start();
        list.waitForCompletion();
        // Only a and b ran, which shows the failure stopped the list before c was submitted.
        assertEquals(List.of("a", "b"), ran);
        assertEquals(OperationState.FAILED, list.getState());
        // assertSame requires the list's throwable to be the exact exception object b threw, not a
        // wrapper around it.
        assertSame(failure, list.getThrowable());
    }

    /** Downloads one file that the server sends slowly. */
    static class SlowFileDownload extends FileListDownloadOperation {
        /**
         * This base address goes to prepareAndStartDownload together with the name big.bin, the
         * only path the server answers.
         */
        final String _url;
        DpsDownloadTask _task;

        SlowFileDownload(File dir, String url) throws IOException {
            // Both the temporary folder and the destination folder sit inside the test's own temp
            // directory; the test later checks root/big.bin to see what reached the destination.
            super(false, new File(dir, "tmp"), new File(dir, "root"), null, new DpsDownloadManager(), new ThreadUtils(),
                    EXECUTOR, ReflectionHelpers.<SettingsService>getStaticField(PagedChunk.class, "_settingsService"));
            _url = url;
        }

        protected Purgeable getPurgeable() { return null; }
        protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pending) { return null; }
        protected void prepareDownloads() { }
        /**
         * Every source is accepted, so the single download started in startDownloads goes ahead.
         */
        protected boolean shouldDownload(String source) { return true; }
        protected void startDownloads() throws Exception {
            _task = prepareAndStartDownload(_url, "big.bin", null, true);
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<Integer> sent = Collections.synchronizedList(new ArrayList<>());
        server.createContext("/big.bin", exchange -> {
            // The declared length is 1000 chunks of 1024 bytes, or 1,024,000 bytes, so the client
            // expects the whole body.
            exchange.sendResponseHeaders(200, 1000 * 1024);
            try (OutputStream out = exchange.getResponseBody()) {
                // At 10 ms per chunk, the full body takes about 10 seconds, which leaves time to
                // cancel while data is still arriving.
                for (int i = 0; i < 1000; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // Each flushed chunk is counted, and the test thread polls this count to know
                    // that the transfer has begun.
                    sent.add(i);
                    Thread.sleep(10);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        try {
            File dir = Files.createTempDirectory("download").toFile();
            SlowFileDownload download = wired(new SlowFileDownload(dir, "http://127.0.0.1:" + server.getAddress().getPort() + "/"));
            download.start();
            // This waits at most 500 × 10 ms, or 5 seconds, for at least 5 chunks, so the cancel
            // hits a transfer in progress.
            for (int i = 0; i < 500 && sent.size() < 5; i++)
                Thread.sleep(10);
            assertEquals(OperationState.ACTIVE, download.getState());
            assertTrue(download.cancel());
            download.waitForCompletion();
            assertEquals(OperationState.CANCELLED, download.getState());
            // Fewer than 1000 chunks sent shows the server's loop ended early because the client
            // dropped the connection.
            assertTrue(sent.size() < 1000);
            assertFalse(new File(dir, "root/big.bin").exists());
        } finally {
            // The server is stopped at once even if an assertion above failed.
            server.stop(0);
        }
    }
}
