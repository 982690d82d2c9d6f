/*
 * Runs Audio465196_PlaylistManager actions (LOAD, SAVE, EXPAND, CANCEL) on FILE and checks the
 * local broadcasts they send. The receiver records each broadcast in heard as its name after the
 * prefix, plus any STATUS extra. It is registered before each test and unregistered after, when a
 * launched activity is also paused and stopped. The helper save stores a playlist, cancelled runs
 * an action that has already been cancelled, and restart collects the manager actions that an
 * activity restart starts. Tests read the outcome through heard, the current playlist, the saved
 * file, the screen rows and the AudioService playlist.
 */
package com.zalveto.bili;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import java.io.FileOutputStream;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.zalveto.bili.Audio465196.PlaylistManager.";
    private static final String X = "com.zalveto.bili.PlaylistManager.extra.";
    private static final String FILE = "Audio465196_playlist.json";
    private final Host host = new Host();
    private final List<String> heard = new ArrayList<>();
    /**
     * Records e.g. "PLAYLIST_NOT_LOADED NOT_FOUND", or just the name when no STATUS extra is
     * present.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra(X + "STATUS");
            heard.add(intent.getAction().replace(P + "broadcast.", "") + (status != null ? " " + status : ""));
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String b : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + b);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so this lets
        // broadcasts sent with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Only tests that launched the activity have a controller to stop.
        if (host.activity != null) {
            host.controller.pause().stop();
        }
    }

    private Intent intent(String action) {
        return new Intent(P + "action." + action, null, host.app, Audio465196_PlaylistManager.class)
                .putExtra(X + "FILENAME", FILE);
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.deliver();
    }

    /**
     * Compares the whole list in order, then clears it so the next call sees only later
     * broadcasts; with no arguments it asserts that nothing was heard.
     */
    private void assertHeard(String... broadcasts) {
        assertEquals(Arrays.asList(broadcasts), heard);
        heard.clear();
    }

    /**
     * Two tracks: a local wav as audio and an http URL as a live stream, and titles may hold null.
     * The playlist becomes current and is saved, which adds one PLAYLIST_SAVED to heard.
     */
    private Playlist save(String path, String... titles) {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.path = path;
        Playlist playlist = builder.setTracks(new String[]{"track1.wav", "http://h/b"}, titles, null,
                new String[]{"audio", "live_stream"}).build();
        Audio465196_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE"));
        return playlist;
    }

    /** Runs action on a manager that got CANCEL meanwhile. */
    private void cancelled(String action) {
        // The CANCEL reaches the service through onStartCommand before handleIntent runs the first
        // action, so that action starts already cancelled.
        IntentServiceController<Audio465196_PlaylistManager> c =
                Robolectric.buildIntentService(Audio465196_PlaylistManager.class, intent(action)).create();
        c.get().onStartCommand(intent("CANCEL"), 0, 1);
        c.handleIntent().destroy();
        host.deliver();
    }

    private MenuItem refreshItem() {
        return ((Toolbar) host.activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private boolean shows(String row) {
        return host.describe().contains(row);
    }

    @Test
    public void withoutNetworkRowsComeFromTheArraysAtOnce() {
        // With no active network, the screen fills from the resource arrays, no manager broadcasts
        // arrive, and there is no refresh item.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.launch();
        assertTrue(shows("row 3: Local live stream"));
        assertHeard();
        assertNull(refreshItem());
    }

    @Test
    public void startWithoutSavedPlaylistExpandsAndSaves() {
        host.launch();
        assertHeard("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(shows("row 3: Local live stream"));
        assertTrue(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void startLoadsFreshPlaylistAndExpandsStaleOne() {
        save("Audio465196/playlist_892559_367906_465196", "Saved A", "Saved B");
        host.launch();
        // Index 1, because heard[0] is the PLAYLIST_SAVED from save.
        assertEquals("PLAYLIST_LOADED", heard.get(1));
        assertTrue(shows("row 1: Saved B"));
        heard.clear();
        // A file dated two days back against a one-day limit is reported STALE, and the expansion
        // replaces the saved titles with the template's.
        host.app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        run(intent("LOAD").putExtra(X + "MAX_AGE_MILLISECS", 86400000L));
        assertHeard("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
        assertTrue(shows("row 1: Middle tone"));
    }

    @Test
    public void unreadableOrCancelledLoadIsReported() throws Exception {
        try (FileOutputStream out = host.app.openFileOutput(FILE, 0)) {
            // The JSON is truncated, so the load reports ERROR_LOADING.
            out.write("{\"items\": 3".getBytes());
        }
        run(intent("LOAD"));
        Playlist saved = save("p", "A", "B");
        cancelled("LOAD");
        assertHeard("PLAYLIST_NOT_LOADED ERROR_LOADING", "PLAYLIST_SAVED", "ERROR CANCELLED_LOADING");
        // A cancelled load leaves the current playlist as it was.
        assertSame(saved, Audio465196_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void saveThenLoadGivesBackItemsIdsAndModes() {
        Playlist saved = save("p", "A", null);
        saved.items.get(0).artist = "Artist";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.shuffleOrder = Arrays.asList(1, 0);
        saved.setCurrentIndex(1);
        saved.playerState = AudioService.State.Paused;
        run(intent("SAVE"));
        Audio465196_PlaylistManager.setCurrentPlaylist(null);
        run(intent("LOAD"));
        Playlist loaded = Audio465196_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.items, loaded.items);
        // Both playlistId and folder come from the builder's path "p".
        assertEquals(Arrays.asList("p", "p", saved.repeatMode, saved.shuffleMode, saved.shuffleOrder, 1, saved.playerState),
                Arrays.asList(loaded.playlistId, loaded.folder, loaded.repeatMode, loaded.shuffleMode,
                        loaded.shuffleOrder, loaded.getCurrentIndex(), loaded.playerState));
        // Saving with no current playlist reports ERROR_SAVING.
        Audio465196_PlaylistManager.setCurrentPlaylist(null);
        run(intent("SAVE"));
        assertHeard("PLAYLIST_SAVED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR ERROR_SAVING");
    }

    @Test
    public void expandFailsWithoutTemplateAndStopsWhenCancelled() {
        // Without the resource id extras that expand() adds, there is no template to expand from.
        run(intent("EXPAND"));
        save("p", "A", "B");
        cancelled("EXPAND");
        assertHeard("ERROR ERROR_EXPANDING", "PLAYLIST_SAVED", "ERROR CANCELLED_EXPANDING");
    }

    @Test
    public void refreshExpandsAgainShowingProgressUntilDone() {
        host.launch();
        heard.clear();
        MenuItem refresh = refreshItem();
        shadowOf(host.activity).clickMenuItem(R.id.refresh);
        // During the refresh the menu item shows an action view, which is removed once the
        // expansion is delivered.
        assertNotNull(MenuItemCompat.getActionView(refresh));
        host.deliver();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertHeard("PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    /** The manager actions that a restart starts (then run). */
    private List<String> restart() {
        host.controller.pause().stop().restart().resume();
        List<String> actions = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getAllStartedServices()) {
            if (i.getAction() != null && i.getAction().startsWith(P)) {
                // The offset strips P and the 7 characters of "action.".
                actions.add(i.getAction().substring(P.length() + 7));
            }
        }
        host.deliver();
        return actions;
    }

    private Intent expand() {
        return intent("EXPAND").putExtra(X + "FILES_RES_ID", R.array.Audio465196_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio465196_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio465196_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio465196_track_types);
    }

    @Test
    public void restartReloadsSavedAndExpandsExpanded() {
        host.launch();
        // After the launch, a restart starts SAVE then LOAD; once an EXPAND has run, a restart
        // starts SAVE then EXPAND.
        assertEquals(Arrays.asList("SAVE", "LOAD"), restart());
        run(expand());
        assertEquals(Arrays.asList("SAVE", "EXPAND"), restart());
    }

    @Test
    public void expandHandsTheServiceTheExpandedPlaylist() {
        save("p", "A", "B");
        run(expand());
        // The expansion reaches AudioService: its first item now carries the template's title.
        assertEquals("Low tone", host.audioService.getPlaylist().getItem(0).title);
    }
}
