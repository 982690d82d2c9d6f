/*
 * Tests the download cache by driving Audio465196 through Host against a local HTTP server. setUp
 * serves four tracks: a fixed 200000-byte body, an HTML page, a server error, and a track that
 * stalls halfway until hold is counted down. It also records the suffix of every cache broadcast
 * in seen. Each test launches the activity, sends cache intents or picks context menu items, and
 * lets Host.deliver run each service intent they queue. It then checks the broadcast order, the
 * CacheItem state, the files on disk and the saved cache maps.
 */
package com.zalveto.bili;

import static com.zalveto.bili.AudioService.State.*;
import static com.zalveto.bili.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.*;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

/** The download cache: AudioCacheService with its intents and helper services, and the activity's cache menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CacheTest.Online.class)
public class CacheTest {
    /** The device is online, whatever network the machine running the tests has. */
    @Implements(NetworkUtil.class)
    public static class Online {
        @Implementation
        public static boolean isAvailable() {
            return true;
        }
    }

    /**
     * Broadcast actions start with B and extras with X. The receiver cuts B off, so assertions
     * compare short names such as DOWNLOADED.
     */
    private static final String B = "com.zalveto.bili.AudioCache.broadcast.", X = "com.zalveto.bili.extra.";
    private final List<String> seen = new ArrayList<>();
    /**
     * Filled from Random(1), so every run serves the same bytes. /slow.mp3 sends it as two halves
     * of 100000.
     */
    private final byte[] body = new byte[200000];
    /**
     * The /slow.mp3 handler blocks on this after the first half. A single countDown releases it,
     * and tearDown does that too, so a failed test leaves no handler thread waiting.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    private final Host host = new Host();
    private LocalServer server;
    /**
     * b is a with a query string added, so it is a second cache entry that the tests also expect
     * to download.
     */
    private String a, b;

    @Before
    public void setUp() throws IOException {
        // Registers null under each cache file name the tests use, so no map from an earlier test
        // stays in place.
        for (String f : "audio_cache.dat Audio465196_cache.dat other.dat".split(" ")) {
            AudioCacheService.registerCacheMap(f, null);
        }
        // Every track reports 60000 ms, which is why the time labels show "/ 1:00".
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        new Random(1).nextBytes(body);
        server = new LocalServer().serve("/a.mp3", 200, "audio/mpeg", body)
                .serve("/page.mp3", "text/html", "<html/>").serve("/gone.mp3", 500, "audio/mpeg", new byte[0])
                .serve("/slow.mp3", ex -> {
                    // Announces the full length, then flushes the first half so the client sees
                    // progress before the wait.
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body, 0, 100000);
                        out.flush();
                        hold.await();
                        out.write(body, 100000, 100000);
                    } catch (InterruptedException e) {
                        // The interrupted wait is rethrown as an IOException.
                        throw new IOException(e);
                    }
                });
        a = server.url("/a.mp3");
        b = a + "?b";
        IntentFilter filter = new IntentFilter();
        // The filter lists every action the assertions name. DEFAULT is added so that intents
        // carrying that category still match.
        for (String action : "DOWNLOADING DOWNLOADED ALREADY_IN_CACHE ERROR DELETED SAVED LOADED".split(" ")) {
            filter.addAction(B + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the suffix, e.g. "DOWNLOADED".
                seen.add(intent.getAction().substring(B.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases the slow handler in case the test ended before doing so.
        hold.countDown();
        server.close();
    }

    /**
     * Clears the broadcasts sent during startup. The merge test calls host.launch itself to keep
     * them.
     */
    private void launch() {
        host.launch();
        seen.clear();
    }

    /**
     * Starts the service, then deliver runs that intent and any further intents it queues.
     */
    private void run(Intent intent) {
        host.app.startService(intent);
        host.deliver();
    }

    private Intent cache(String action, String uri) {
        return new Intent("com.zalveto.bili.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri);
    }

    /**
     * Compares with List.toString, e.g. "[DOWNLOADING, DOWNLOADED, SAVED]".
     */
    private void seen(String expected) {
        assertEquals(expected, seen.toString());
    }

    /** Hands the activity a playlist of these URLs, as the playlist manager would. */
    private void playlist(String... urls) {
        String[] types = new String[urls.length];
        Arrays.fill(types, "audio");
        Playlist.Builder builder = new Playlist.Builder(host.activity);
        builder.path = "Audio465196/remote";
        Audio465196_PlaylistManager.setCurrentPlaylist(builder.setTracks(urls, urls, urls, types).build());
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(
                "com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.deliver();
    }

    private void menu(int group, int row) {
        // The item id is the playlist row and the group picks the action. For example, menu(11, 1)
        // downloads and plays the second track.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
    }

    private static Bundle progress(ShadowNotificationManager shown) {
        return shown.getNotification(R.id.audio_download_notification).extras;
    }

    /**
     * Writes a map with one downloaded entry pointing at /x.mp3 under the given file name. No
     * audio file is created.
     */
    private void write(String file, String uri) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setDownloaded(uri, true);
        map.setFilePath(uri, "/x.mp3");
        AudioCacheMap.write(host.app, file, map);
    }

    private CacheItem item(String uri) {
        return host.cacheService.getItem(uri);
    }

    @Test
    public void downloadFetchesTheFileMarksItAndSavesTheMap() throws Exception {
        launch();
        run(cache("DOWNLOAD", a));
        seen("[DOWNLOADING, DOWNLOADED, SAVED]");
        assertTrue(item(a).downloaded);
        assertEquals(DOWNLOADED, item(a).status);
        // The saved file must hold exactly the served bytes and sit in the cache map's directory.
        assertArrayEquals(body, Files.readAllBytes(new File(item(a).path).toPath()));
        assertEquals(host.cacheService.cacheMap.getDirectory(), new File(item(a).path).getParent());
        assertTrue(AudioCacheMap.read(host.app, "audio_cache.dat", null).isCached(a));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
    }

    @Test
    public void aCachedFileAnswersAlreadyInCacheUnlessItsFileIsGone() throws Exception {
        launch();
        run(cache("DOWNLOAD", a));
        seen.clear();
        run(cache("DOWNLOAD", a));
        seen("[ALREADY_IN_CACHE]");
        assertEquals(READY, item(a).status);
        // Calls onStartCommand directly so the intent it forwards stays queued, and its OVERWRITE
        // extra can be checked before run delivers it.
        host.cacheService.onStartCommand(cache("DOWNLOAD", a).putExtra(X + "OVERWRITE", true), 0, 1);
        Intent fetch = shadowOf(host.app).getNextStartedService();
        assertTrue(fetch.getBooleanExtra(X + "OVERWRITE", false));
        run(fetch);
        run(cache("DOWNLOAD", b));
        assertTrue(shadowOf(host.cacheService).isForegroundStopped());
        // With the file gone, the same request must fetch again, so the second broadcast becomes
        // DOWNLOADED.
        assertTrue(new File(item(a).path).delete());
        seen.clear();
        run(cache("DOWNLOAD", a));
        assertEquals("DOWNLOADED", seen.get(1));
        assertTrue(new File(item(a).path).exists());
    }

    @Test
    public void anHtmlAnswerOrAServerErrorGivesError() {
        launch();
        for (String uri : new String[] {server.url("/page.mp3"), server.url("/gone.mp3")}) {
            seen.clear();
            run(cache("DOWNLOAD", uri));
            // Only the first two broadcasts are compared, since more may follow the error.
            assertEquals("[DOWNLOADING, ERROR]", seen.subList(0, 2).toString());
            assertEquals(ERROR, item(uri).status);
            assertFalse(item(uri).downloaded || new File(item(uri).path).exists());
        }
    }

    @Test
    public void cancelFromTheMenuStopsARunningDownload() throws Exception {
        launch();
        String slow = server.url("/slow.mp3");
        playlist(slow);
        menu(12, 0);
        assertEquals(QUEUED, item(slow).status);
        // FileDownloader runs as on Android: one instance, each intent through onStartCommand.
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        ShadowNotificationManager shown = shadowOf(host.app.getSystemService(NotificationManager.class));
        // Waits for a reported progress of at least 65536. The first 100000-byte half can reach
        // that while the rest is held.
        host.waitFor(() -> progress(shown).getInt(Notification.EXTRA_PROGRESS) >= 65536);
        assertEquals(DOWNLOADING, item(slow).status);
        assertEquals(new File(item(slow).path).getName(), progress(shown).getString(Notification.EXTRA_TEXT));
        // Group 13 queues a cancel for row 0, which goes to the same downloader as start id 2
        // before the held half is released.
        menu(13, 0);
        downloader.withIntent(shadowOf(host.app).getNextStartedService()).startCommand(0, 2);
        hold.countDown();
        host.waitFor(() -> item(slow).status == CANCELLED);
        // Neither the finished file nor its ".part" file may remain after a cancel.
        assertFalse(new File(item(slow).path).exists() || new File(item(slow).path + ".part").exists());
        downloader.destroy();
    }

    @Test
    public void aDownloadForAnotherCacheFileIsMarkedThereAndAutoplays() throws Exception {
        launch();
        String path = host.cacheService.cacheMap.createFilePath(a);
        // The download targets another map file. Only DOWNLOADED is expected, the service's own
        // map never gains the entry, and the autoplay PendingIntent is the last broadcast sent.
        run(new Intent(host.app, FileDownloader.class).putExtra(X + "FROM_URI", a).putExtra(X + "TO_PATH", path)
                .putExtra(X + "AUDIO_CACHE_FILENAME", "other.dat").putExtra(X + "AUTOPLAY", true)
                .putExtra(X + "AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), 0)));
        seen("[DOWNLOADED]");
        AudioCacheMap other = AudioCacheMap.read(host.app, "other.dat", null);
        assertTrue(other.isCached(a));
        assertEquals(path, other.getFilePath(a));
        assertFalse(host.cacheService.hasItem(a));
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        assertEquals("test.PLAY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void deleteFromTheMenuOrByIntentRemovesTheFileAndResetsTheItem() throws Exception {
        launch();
        playlist(a, b);
        menu(12, 0);
        menu(12, 1);
        host.deliver();
        // Two downloads end in a single SAVED of the map.
        seen("[DOWNLOADING, DOWNLOADED, DOWNLOADING, DOWNLOADED, SAVED]");
        File fileA = new File(item(a).path), fileB = new File(item(b).path);
        seen.clear();
        // Group 19 deletes row 0 by menu and b is deleted by intent. waitFor is used because
        // deliver alone may return before both DELETED broadcasts arrive.
        menu(19, 0);
        run(cache("DELETE", b));
        host.waitFor(() -> seen.size() == 2);
        seen("[DELETED, DELETED]");
        assertFalse(fileA.exists() || fileB.exists() || item(a).downloaded || item(b).downloaded);
        assertEquals(READY, item(a).status);
    }

    @Test
    public void saveCacheWritesTheMapAndOnlyIfChangedSkipsACleanOne() throws Exception {
        launch();
        Intent save = cache("SAVE_CACHE", null).putExtra(X + "ONLY_IF_CHANGED", true);
        // On an unchanged map, ONLY_IF_CHANGED sends nothing. After a status change the first save
        // writes and the second is skipped, while a plain SAVE_CACHE always writes.
        run(save);
        seen("[]");
        host.cacheService.setItemStatus(a, QUEUED);
        run(save);
        run(save);
        seen("[SAVED]");
        assertEquals(QUEUED, AudioCacheMap.read(host.app, "audio_cache.dat", null).getStatus(a));
        run(cache("SAVE_CACHE", null));
        seen("[SAVED, SAVED]");
    }

    @Test
    public void loadCacheReadsTheMapBack() throws Exception {
        launch();
        // With no map file yet, loading answers ERROR.
        run(cache("LOAD_CACHE", null));
        seen("[ERROR]");
        write("audio_cache.dat", a);
        run(cache("LOAD_CACHE", null));
        seen("[ERROR, LOADED]");
        assertTrue(host.cacheService.isCached(a));
        assertEquals("/x.mp3", host.cacheService.getFilePath(a));
    }

    @Test
    public void aMergeAndDeleteLoadTakesInTheOtherFileAndDeletesIt() throws Exception {
        write("Audio465196_cache.dat", a);
        write("audio_cache.dat", b);
        // Both files exist before launch, so startup loads both. The merged file is deleted, then
        // reported as not found.
        host.launch();
        File file = host.app.getFileStreamPath("Audio465196_cache.dat");
        host.waitFor(() -> !file.exists());
        seen("[LOADED, LOADED]");
        assertTrue(host.cacheService.isCached(a) && host.cacheService.isCached(b));
        assertNull(AudioCacheService.getCacheMap("Audio465196_cache.dat"));
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio465196_cache.dat"));
    }

    @Test
    public void downloadAndPlayFromTheMenuPlaysTheTrackOnceTheFileIsIn() {
        launch();
        playlist(b, a);
        menu(11, 1);
        // Right after the menu pick the player is still stopped. It plays only once deliver has
        // fetched the file.
        assertEquals(Stopped, host.audioService.getState());
        host.audioService.setPlaylist(null);
        host.deliver();
        assertTrue(new File(item(a).path).exists());
        assertEquals(a, host.audioService.getCurrentItem().uri);
        assertEquals(Playing, host.audioService.getState());
    }

    @Test
    public void playPauseStopAndRewindFromTheMenu() {
        launch();
        playlist(a, b);
        host.cacheService.setPosition(b, 5000);
        menu(14, 0);
        host.deliver();
        host.audioService.seekTo(3000);
        // Pause and stop on row 1 leave the playing row 0 alone, so the time stays 0:03 and pause
        // stays shown.
        menu(16, 1);
        menu(17, 1);
        shows("time: 0:03 / 1:00\nplay: hidden, pause: shown");
        menu(18, 0);
        // Rewinding row 0 resets the shown time. Rewinding row 1 resets b's stored position from
        // 5000 to 0.
        menu(18, 1);
        shows("time: 0:00 / 1:00\nplay: hidden, pause: shown");
        assertEquals(0, item(b).position);
        menu(16, 0);
        shows("play: shown, pause: hidden");
        assertEquals(Paused, host.audioService.getState());
        menu(15, 0);
        shows("play: hidden, pause: shown");
        menu(17, 0);
        shows("play: shown, pause: hidden");
        assertEquals(Stopped, host.audioService.getState());
    }

    private void shows(String text) {
        host.deliver();
        // The full screen description is the failure message, so a mismatch shows what was on
        // screen.
        assertTrue(host.describe(), host.describe().contains(text));
    }
}
