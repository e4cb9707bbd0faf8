/*
 * Drives AudioCacheService end to end against a local HTTP server. Each test starts the service
 * with a START intent and gets the instance back through its binder. Every local broadcast it
 * sends is recorded as an "ACTION subject extra" string, and the assertions compare those strings.
 * Downloads finish asynchronously, so tests wait on events with await, or deliver queued service
 * starts with runServices. Each test gets its own temp folder as java.io.tmpdir and a reset
 * TestSupport, whose hits counters show how often a path was fetched. The map file chosen with
 * selectFile decides where saved entries land.
 */
package com.obneno.app;

import static com.obneno.app.TestSupport.await;
import static com.obneno.app.TestSupport.hits;
import static com.obneno.app.TestSupport.runServices;
import static com.obneno.app.TestSupport.serve;
import static com.obneno.app.TestSupport.service;
import static com.obneno.app.TestSupport.startServices;
import static com.obneno.app.TestSupport.url;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.obneno.app.AudioCache.action.";
    private static final String BROADCAST = "com.obneno.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.obneno.app.extra.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two byte patterns of different lengths, so a swapped or truncated file fails the
     * byte-for-byte comparisons.
     */
    private final byte[] one = bytes(150000, 7);
    private final byte[] two = bytes(3000, 11);
    private final List<String> events = new ArrayList<>();
    private Application app;
    private HttpServer server;
    private String tmpdir;
    private Notification progress;
    private String accept;

    /**
     * Each byte is i*seed cut to a byte; for example, seed 7 at i=37 gives 259, stored as 3.
     */
    private static byte[] bytes(int length, int seed) {
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++)
            data[i] = (byte) (i * seed);
        return data;
    }

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache folder; here a fresh one per test.
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        TestSupport.reset();
        // Arguments come in fours: path, status, content type, body. The type with a parameter
        // must still be accepted, while text/html and the 404 are the two refusals tested last.
        server = serve("/one.mp3", 200, "audio/mpeg", one, "/two.mp3", 200, "audio/mpeg; x=1", two,
                "/page.mp3", 200, "text/html; charset=utf-8", two, "/gone.mp3", 404, "text/plain", two);
        // Sends one byte every 20 ms, so a download of it stays running until cancelled.
        server.createContext("/slow.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // 500 bytes at 20 ms each take about 10 seconds, far longer than the test needs to
            // cancel the download.
            exchange.sendResponseHeaders(200, 500);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 500; i++) {
                    out.write(i);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
        // setProperty in setUp returned the previous tmpdir, which is put back here.
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Starts AudioCacheService with START, as a client does, and binds it through ServiceBinder. */
    @SuppressWarnings("unchecked")
    private AudioCacheService start() {
        // runServices delivers the START so the service exists before it is looked up.
        app.startService(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        runServices();
        AudioCacheService cache = service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter("com.obneno.app.FileDownloader.broadcast.PROGRESS");
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"})
            filter.addAction(BROADCAST + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the service's own receivers, so it sees the notification they left.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, so a full action name becomes for
                // example DOWNLOADED.
                String action = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                if (action.equals("PROGRESS")) {
                    // A progress tick snapshots the download notification instead of logging an
                    // event, and the last snapshot is what the first test checks.
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                    return;
                }
                // The subject is FROM_URI when present, else FILENAME for map events such as
                // SAVED, else FILE for status and error events. The extra is STATUS if present,
                // else ERROR_MESSAGE.
                String subject = intent.getStringExtra(EXTRA + "FROM_URI");
                if (subject == null)
                    subject = intent.hasExtra(EXTRA + "FILENAME") ? intent.getStringExtra(EXTRA + "FILENAME") : intent.getStringExtra(EXTRA + "FILE");
                String extra = intent.hasExtra(EXTRA + "STATUS") ? intent.getStringExtra(EXTRA + "STATUS") : intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                // Gives strings such as "STATUS_CHANGE <link> QUEUED" or "SAVED c1".
                events.add(action + " " + subject + (extra != null ? " " + extra : ""));
            }
        }, filter);
        // Calls onBind directly rather than binding, and casts the result to reach the same
        // service instance.
        return ((ServiceBinder<AudioCacheService>) cache.onBind(null)).getService();
    }

    /** As in a new process: the running service stops, the registry forgets the file. */
    private AudioCacheService restart(String filename) {
        // Without the registerMap reset the static registry would still hold the map, and
        // isDownloaded would not show that a fresh process starts empty.
        service(AudioCacheService.class).stopSelf();
        events.clear();
        AudioCacheService cache = start();
        AudioCacheService.registerMap(filename, null);
        return cache;
    }

    private void awaitEvent(String event) {
        // Matches whole event strings, so an event with an extra, such as a status, must be
        // spelled out in full.
        await(() -> events.contains(event));
    }

    private String link(String path) {
        return url(server, path);
    }

    private static void saveMap(Context context, String filename, String... downloaded) throws IOException {
        // A map with room for 8 entries, each given link marked saved, written under the given
        // name so that a later selectFile or mergeAndDelete can read it.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (String link : downloaded)
            map.setSaved(link, true);
        map.write(context, filename);
    }

    @Test
    public void downloadsLinksAndSavesTheMapWhenTheLastEnds() throws IOException {
        AudioCacheService cache = start();
        cache.selectFile("c1");
        assertTrue(cache.download(link("/one.mp3")));
        assertTrue(cache.download(link("/two.mp3")));
        // SAVED c1 arrives only after both downloads end, because the map is saved when the last
        // one finishes.
        awaitEvent("SAVED c1");
        String one = link("/one.mp3");
        // The full sequence for one link, in order: queued, downloading, done, each plain
        // broadcast following its status change.
        assertEquals(List.of("STATUS_CHANGE " + one + " QUEUED", "STATUS_CHANGE " + one + " DOWNLOADING",
                "DOWNLOADING " + one, "STATUS_CHANGE " + one + " DOWNLOADED", "DOWNLOADED " + one),
                events.stream().filter(e -> e.contains(one)).toList());
        assertTrue(events.contains("DOWNLOADED " + link("/two.mp3")));
        assertArrayEquals(this.one, Files.readAllBytes(new File(cache.getFilePath(one)).toPath()));
        assertArrayEquals(two, Files.readAllBytes(new File(cache.getFilePath(link("/two.mp3"))).toPath()));
        // The in-progress file is gone once the download completes.
        assertFalse(new File(cache.getPartialPath(one)).exists());
        assertTrue(AudioCacheMap.read(app, "c1").isDownloaded(one));
        // The last progress notification belongs to two, the later download, and shows it complete
        // at its 3000 bytes.
        assertEquals(two.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(two.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    }

    @Test
    public void aLinkInTheCacheIsNotFetchedAgainUntilItsFileIsGone() {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        cache.download(one);
        awaitEvent("DOWNLOADED " + one);
        events.clear();
        // A second request for a cached file answers at once with READY and ALREADY_IN_CACHE,
        // makes no fetch, and takes the service out of the foreground.
        assertTrue(cache.download(one));
        runServices();
        assertEquals(List.of("STATUS_CHANGE " + one + " READY", "ALREADY_IN_CACHE " + one), events);
        assertTrue(shadowOf(cache).isForegroundStopped());
        // One server hit so far; after the file is deleted the same link is fetched again, making
        // two.
        assertEquals(1, hits.get("/one.mp3").get());

        assertTrue(new File(cache.getFilePath(one)).delete());
        cache.download(one);
        awaitEvent("DOWNLOADED " + one);
        assertEquals(2, hits.get("/one.mp3").get());
        assertTrue(new File(cache.getFilePath(one)).exists());
    }

    @Test
    public void cancelsAQueuedAndARunningDownload() {
        AudioCacheService cache = start();
        String slow = link("/slow.mp3");
        String one = link("/one.mp3");
        cache.download(slow);
        cache.download(one);
        startServices(false);
        // Waits until slow is actually transferring, so that one is still QUEUED behind it and
        // both cancel paths are covered.
        await(() -> cache.getCacheItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        assertEquals(CacheItem.CacheStatus.QUEUED, cache.getCacheItem(one).status);
        cache.cancelDownload(one);
        cache.cancelDownload(slow);
        startServices(false);
        await(() -> events.contains("STATUS_CHANGE " + slow + " CANCELLED")
                &&  events.contains("STATUS_CHANGE " + one + " CANCELLED"));
        runServices();
        assertEquals("audio/*", accept);
        assertFalse(new File(cache.getFilePath(slow)).exists());
        assertFalse(new File(cache.getPartialPath(slow)).exists());
        assertFalse(new File(cache.getFilePath(one)).exists());
        // No hit is recorded for one: a download cancelled while queued never reaches the server.
        assertNull(hits.get("/one.mp3"));
    }

    @Test
    public void deletesACachedFile() {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        cache.download(one);
        awaitEvent("DOWNLOADED " + one);
        // The first half deletes a cached file through the method. The second sends a DELETE
        // intent for a link whose file is already gone, which only resets the item to READY.
        assertTrue(cache.deleteCachedFile(one));
        awaitEvent("DELETED " + one);
        assertFalse(new File(cache.getFilePath(one)).exists());
        assertFalse(cache.isDownloaded(one));

        cache.download(one);
        awaitEvent("STATUS_CHANGE " + one + " DOWNLOADED");
        assertTrue(new File(cache.getFilePath(one)).delete());
        app.startService(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", one));
        runServices();
        assertEquals(CacheItem.CacheStatus.READY, cache.getCacheItem(one).status);
        assertFalse(cache.isDownloaded(one));
    }

    @Test
    public void savesTheMapAndLoadsItInANewProcess() throws InterruptedException {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        cache.selectFile("c5");
        // Marks one as saved and downloaded by hand, so the save has an entry to write without any
        // download.
        cache.setItemSaved(one, true);
        cache.setItemStatus(one, CacheItem.CacheStatus.DOWNLOADED);
        app.startService(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class));
        awaitEvent("SAVED c5");
        events.clear();
        // ONLY_IF_CHANGED skips the save when nothing changed since the last one; the status
        // change below makes it save again.
        Intent onlyIfChanged = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        app.startService(onlyIfChanged);
        runServices();
        assertFalse(events.contains("SAVED c5"));
        Thread.sleep(2); // the change must come a millisecond after the save
        cache.setItemStatus(one, CacheItem.CacheStatus.READY);
        app.startService(onlyIfChanged);
        awaitEvent("SAVED c5");

        // In the new process one is unknown until selectFile loads c5 from disk; a LOAD_CACHE for
        // a file that does not exist then reports an error.
        cache = restart("c5");
        assertFalse(cache.isDownloaded(one));
        cache.selectFile("c5");
        awaitEvent("LOADED c5");
        assertTrue(cache.isDownloaded(one));
        app.startService(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "none"));
        awaitEvent("ERROR ");
    }

    @Test
    public void theFirstFileKeepsTheEntriesAndASwitchSavesTheOldAndLoadsTheNew() throws IOException {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        String two = link("/two.mp3");
        // c6b exists on disk holding two, while c6a does not, so selecting c6a first keeps the
        // in-memory entry for one rather than replacing it.
        saveMap(app, "c6b", two);
        cache.setItemSaved(one, true);
        cache.selectFile("c6a");
        runServices();
        assertTrue(cache.isDownloaded(one));

        // The switch saves c6a with one, then loads c6b, which holds only two.
        cache.selectFile("c6b");
        awaitEvent("LOADED c6b");
        assertTrue(events.contains("SAVED c6a"));
        assertTrue(cache.isDownloaded(two));
        assertFalse(cache.isDownloaded(one));
        assertTrue(AudioCacheMap.read(app, "c6a").isDownloaded(one));
    }

    @Test
    public void mergesAnotherFileAndDeletesIt() throws IOException {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        String two = link("/two.mp3");
        saveMap(app, "c7", two);
        cache.setItemSaved(one, true);
        // Merges c7's entries into the current map, keeping one, then deletes the c7 file.
        cache.mergeAndDelete("c7");
        awaitEvent("LOADED c7");
        assertTrue(cache.isDownloaded(one));
        assertTrue(cache.isDownloaded(two));
        await(() -> !app.getFileStreamPath("c7").exists());

        // Merging the deleted c7 or a file that never existed does no service work; assertNull
        // after the final call shows that this call queued no start.
        cache.mergeAndDelete("c7");
        cache.mergeAndDelete("none");
        runServices();
        cache.mergeAndDelete("none");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnFile() throws IOException {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        cache.selectFile("c8a");
        runServices();
        // The download starts under c8a and ends after the switch to c8b, so its entry goes into
        // c8a's file and not into the current map.
        cache.download(one);
        cache.selectFile("c8b");
        awaitEvent("DOWNLOADED " + one);
        assertFalse(cache.isInCache(one));
        assertTrue(AudioCacheMap.read(app, "c8a").isDownloaded(one));
    }

    @Test
    public void autoplaySendsThePendingIntentWhenDownloaded() {
        start();
        String one = link("/one.mp3");
        // The service sends this PendingIntent once the file is downloaded, and it shows up as the
        // first broadcast the app sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        app.startService(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", one).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
        awaitEvent("DOWNLOADED " + one);
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void aFullMapDropsTheEldestAndDeletesItsFile() {
        AudioCacheService cache = start();
        String one = link("/one.mp3");
        String two = link("/two.mp3");
        // Registers a map with room for one entry as c10, so the second download must evict the
        // first and delete its file.
        AudioCacheService.registerMap("c10", new AudioCacheMap(1, null));
        cache.selectFile("c10");
        cache.download(one);
        awaitEvent("DOWNLOADED " + one);
        String path = cache.getFilePath(one);
        cache.download(two);
        awaitEvent("DELETED " + one);
        assertFalse(new File(path).exists());
        assertFalse(cache.isInCache(one));
        awaitEvent("DOWNLOADED " + two);
    }

    @Test
    public void refusesAnUnacceptableTypeAndAnHttpError() {
        AudioCacheService cache = start();
        String page = link("/page.mp3");
        String gone = link("/gone.mp3");
        cache.download(page);
        cache.download(gone);
        // The messages name the reason and the link. text/html is refused by type despite the 200,
        // the 404 by its status, and neither leaves a file or a partial file.
        awaitEvent("ERROR " + page + " Unacceptable MIME type text/html: " + page);
        awaitEvent("ERROR " + gone + " HTTP 404 Not Found: " + gone);
        assertEquals(CacheItem.CacheStatus.ERROR, cache.getCacheItem(page).status);
        assertFalse(new File(cache.getFilePath(page)).exists());
        assertFalse(new File(cache.getPartialPath(gone)).exists());
    }
}
