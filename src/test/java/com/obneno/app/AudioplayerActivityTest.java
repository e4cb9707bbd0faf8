/*
 * Runs AudioplayerActivity under Robolectric, with a local HTTP server behind the playlist's links
 * and shadowed media classes. setUp counts every MediaPlayer created as a play and gives each a
 * 1000 ms duration. launch starts and binds the cache service before building the activity, then
 * waits until the grid shows the expected number of cells. A test either writes its own playlist
 * of server paths or lets a first start build one from resources. The tests then tap, long press
 * and change the autoplay setting, and check playback, errors and dialogs.
 */
package com.obneno.app;

import static com.obneno.app.TestSupport.await;
import static com.obneno.app.TestSupport.hits;
import static com.obneno.app.TestSupport.runServices;
import static com.obneno.app.TestSupport.serve;
import static com.obneno.app.TestSupport.service;
import static com.obneno.app.TestSupport.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A one-element array, so the create-listener lambda can increment it.
     */
    private final int[] plays = {0};
    private HttpServer server;
    private String tmpdir;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache folder; here a fresh one per test.
        tmpdir = System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        TestSupport.reset();
        // A static registry that outlives a test: earlier tests' cache maps.
        AudioCacheService.registerMap(AudioplayerActivity.CACHE_FILENAME, null);
        // one.wav is 100000 zero bytes served as audio/wav; gone.wav always answers 404.
        server = serve("/one.wav", 200, "audio/wav", new byte[100000], "/gone.wav", 404, "text/plain", new byte[1]);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> plays[0]++);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /** Writes a playlist of the server's paths, as a former start would have left it. */
    private void writePlaylist(String... paths) throws IOException {
        // Each track's file is the full server URL and its title is the bare path, which the grid
        // assertions read back.
        Playlist playlist = new Playlist("test", "Test");
        for (String path : paths) {
            Playlist.Track track = new Playlist.Track();
            track.file = url(server, path);
            track.title = path;
            playlist.tracks.add(track);
        }
        // Written under the activity's playlist filename, so launch loads it instead of building a
        // playlist.
        new Playlist.PlaylistLoader(playlist).write(app, AudioplayerActivity.PLAYLIST_FILENAME);
    }

    /** Launches the player, with bindService handing over the running AudioCacheService. */
    private AudioplayerActivity launch(int tracks) {
        app.startService(new Intent("com.obneno.app.AudioCache.action.START", null, app, AudioCacheService.class));
        runServices();
        // Set up before the activity is built, so that its binding finds the running service.
        TestSupport.bindTo(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // The grid fills asynchronously after the playlist loads, so launch waits for the cell
        // count instead of checking at once.
        await(() -> grid(activity).getChildCount() == tracks);
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        return activity.findViewById(R.id.tracks);
    }

    private static View cell(AudioplayerActivity activity, int position) {
        return grid(activity).getChildAt(position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int columns(AudioplayerActivity activity) {
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void showsThePlaylistInAGrid() throws IOException {
        writePlaylist("/one.wav", "/gone.wav", "/three.wav");
        AudioplayerActivity activity = launch(3);
        assertEquals("/gone.wav", text(cell(activity, 1), R.id.title));
        // The default screen gives 2 columns.
        assertEquals(2, columns(activity));
    }

    @Test
    public void columnGrid_aLargeScreenOnItsSideHasMoreColumnsThanUpright() throws IOException {
        writePlaylist("/one.wav");
        // setQualifiers affects activities built afterwards, so each launch sees its own size and
        // orientation: 2 columns upright, 3 on its side.
        RuntimeEnvironment.setQualifiers("xlarge-port");
        assertEquals(2, columns(launch(1)));
        RuntimeEnvironment.setQualifiers("xlarge-land");
        AudioplayerActivity activity = launch(1);
        assertEquals(3, columns(activity));
        // Shown again (detached and attached), the grid keeps its count.
        RecyclerView grid = grid(activity);
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, columns(activity));
    }

    @Test
    public void theFirstStartBuildsAndSavesThePlaylistALaterOneLoadsIt() {
        // With no playlist file, the first start builds the playlist from the app's resource
        // arrays and saves it; the second launch loads that file and reports FRESH.
        AudioplayerActivity first = launch(3);
        assertEquals("Track two", text(cell(first, 1), R.id.title));
        await(() -> AudioplayerPlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertTrue(app.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());

        AudioplayerActivity second = launch(3);
        assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(app));
        assertEquals("A longer tone", text(cell(second, 2), R.id.description));
    }

    @Test
    public void aTapDownloadsAndPlaysATrackAgainPlaysAtOnceA404ShowsItsError() throws IOException {
        writePlaylist("/one.wav", "/gone.wav");
        AudioplayerActivity activity = launch(2);
        AudioCacheService cache = service(AudioCacheService.class);
        // The first tap downloads one.wav with the cache service in the foreground under the
        // download notification, then plays it.
        cell(activity, 0).performClick();
        await(() -> plays[0] == 1);
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        String path = cache.getFilePath(url(server, "/one.wav"));
        assertTrue(new File(path).exists());
        assertTrue(service(AudioService.class).player.isPlaying());

        // A second tap plays from the cache: a new player is created, but the server hit count
        // stays 1.
        cell(activity, 0).performClick();
        await(() -> plays[0] == 2);
        assertTrue(service(AudioService.class).player.isPlaying());
        assertEquals(1, hits.get("/one.wav").get());

        // The 404 track sets lastErrorText, shows it in error_text, and creates no player.
        cell(activity, 1).performClick();
        await(() -> activity.lastErrorText != null);
        assertTrue(activity.lastErrorText.contains("404"));
        assertEquals(activity.lastErrorText, text(activity.getWindow().getDecorView(), R.id.error_text));
        assertEquals(2, plays[0]);
    }

    @Test
    public void aLongPressShowsTheTagsOfADownloadedTrackOrTheItemsOwnInfo() throws IOException {
        writePlaylist("/one.wav", "/gone.wav");
        AudioplayerActivity activity = launch(2);
        AudioCacheService cache = service(AudioCacheService.class);
        String link = url(server, "/one.wav");
        cell(activity, 0).performClick();
        await(() -> cache.isDownloaded(link));
        // Metadata is keyed by the cached file's path, so it can only be added after the download
        // finished and before the long press reads it.
        DataSource source = DataSource.toDataSource(cache.getFilePath(link));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Sine");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        cell(activity, 0).performLongClick();
        // A long press on a downloaded track first shows a progress dialog while the tags are
        // read, then a message dialog with them.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        await(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        String info = text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.R.id.message);
        assertTrue(info, info.contains("Sine") && info.contains("Sox") && info.contains("Tones"));

        // A track that was not downloaded shows a dialog at once with its playlist title and link.
        cell(activity, 1).performLongClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("/gone.wav", text(dialog, R.id.alertTitle));
        assertTrue(text(dialog, android.R.id.message).contains(url(server, "/gone.wav")));
    }

    @Test
    public void withTheSettingOffADownloadOnlyLandsInTheCache() throws IOException {
        writePlaylist("/one.wav");
        AudioplayerActivity activity = launch(1);
        // Opens settings through the menu and builds the started SettingsActivity from the
        // captured intent.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        RecyclerView list = ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(android.R.id.content)).getListView();
        TextView title = list.getChildAt(0).findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.autoplay), title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
        // Clicking the first preference, autoplay, turns it off.
        list.getChildAt(0).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(AudioplayerActivity.PREF_AUTOPLAY, true));

        AudioCacheService cache = service(AudioCacheService.class);
        cell(activity, 0).performClick();
        // With autoplay off the download ends with no player created; the next tap finds the file
        // cached and plays it.
        await(() -> cache.isDownloaded(url(server, "/one.wav")));
        runServices();
        assertEquals(0, plays[0]);
        cell(activity, 0).performClick();
        await(() -> plays[0] == 1);
    }

    @Test
    public void errorCodes_onlyACacheErrorOrADownloadNotStartedReplaceTheErrorText() {
        // Built without going through its lifecycle, which is enough for the listener to set
        // lastErrorText.
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).get();
        AudioItem item = new AudioItem("t", "l", "d");
        // CANCELLED leaves the cache error's text in place, and the unknown code 0 likewise leaves
        // the not-started text.
        new AudioplayerTrackLoadListener(activity, item).onError("cache", ResultLoader.ERROR_CACHE);
        new AudioplayerTrackLoadListener(activity, item).onError("cancelled", ResultLoader.CANCELLED);
        assertEquals("cache", activity.lastErrorText);
        new AudioplayerTrackLoadListener(activity, item).onError("not started", ResultLoader.ERROR_NOT_START);
        new AudioplayerTrackLoadListener(activity, item).onError("other", 0);
        assertEquals("not started", activity.lastErrorText);
    }
}
