/*
 * Drives the player screen under Robolectric through a Host, which launches the activity,
 * describes what it shows and has a deliver step that tests call after each action. Each test
 * launches first. It then acts through clicks, long presses, menu items or the seek bar. It
 * asserts on views, toasts, stored preferences, started intents and the audio service's modes. The
 * helpers read the activity field, so after a recreation both it and host.activity must point at
 * the new instance before further calls. Media lengths come from the provider installed in setUp,
 * and the time assertions depend on it.
 */
package com.zalveto.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.ColorFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The player screen's jobs, driven as a user and the host drive them. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * The live stream row's address. The share text after playing row 3 ends with it, and one test
     * makes preparing it fail.
     */
    private static final String STREAM = "http://localhost:8000/live";
    /**
     * One Host per test instance. Tests that need a fresh screen after destroying this one build a
     * second Host.
     */
    private final Host host = new Host();
    /**
     * The screen now showing. It is reassigned by launch, by recreate and by tests that start a
     * new Host, so helpers always query the current instance.
     */
    private Audio465196 activity;

    /**
     * 3725000 ms is 3725 s, or 62 min 5 s, which is where the 1:02:05 in the time tests comes
     * from; every data source, the stream included, reports it.
     */
    @Before
    public void setUp() {
        // Every track is 1:02:05 long and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3725000, 0));
    }

    private void launch() {
        activity = host.launch();
    }

    /**
     * Returns the laid-out child at that index of the recycler, which the tests use as the
     * playlist position. Rows are TextViews, so callers cast them to read their text.
     */
    private View row(int position) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The click is followed by the host's deliver step, and the assertions that come after rely on
     * it.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    /**
     * Starts row 3, the live stream, and checks that its row gains the ▶ prefix marking the
     * playing track.
     */
    private void playStream() {
        row(3).performClick();
        host.deliver();
        assertEquals("\u25B6 Local live stream", ((TextView) row(3)).getText().toString());
    }

    /**
     * Takes the next activity the screen started, requires a send intent and returns its text.
     * Each call consumes one started intent, so every share is read once, in order.
     */
    private String shared() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Long-presses a row and returns the context menu's dialog and its entries ("group:title"). */
    private AlertDialog contextMenu(int position, StringBuilder entries) {
        assertTrue(row(position).performLongClick());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            MenuItem item = (MenuItem) items.getItem(i);
            // Each entry's item id is the row position, which is how a chosen item tells the
            // screen its track. Entries end with ';' so whole strings such as "6:Track info;"
            // compare exactly.
            assertEquals(position, item.getItemId());
            entries.append(item.getGroupId()).append(':').append(item.getTitle()).append(';');
        }
        return dialog;
    }

    /**
     * Calls onPrepareOptionsMenu first, so checked and visible states reflect the current modes.
     * findItem gives null when the menu lacks the item.
     */
    private MenuItem menuItem(int id) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    /**
     * Reads the screen's private preferences file, returning null for a key never written.
     */
    private String pref(String key) {
        return activity.getSharedPreferences("com.zalveto.bili.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    /**
     * recreate replaces the activity, so both this field and the host's are pointed at the new
     * instance before delivering.
     */
    private void recreate() {
        host.controller.recreate();
        activity = host.activity = host.controller.get();
        host.deliver();
    }

    /**
     * Reads a text view of the latest dialog, which is the track info dialog wherever this is
     * used.
     */
    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithPlaylistAndIdleControls() {
        launch();
        // describe gives title, rows, track, time and button state one per line. Before any play,
        // the track reads No track and both times read 0:00.
        assertEquals("title: Audio\nrow 0: Low tone\nrow 1: Middle tone\nrow 2: High tone\n"
                + "row 3: Local live stream\ntrack: No track\ntime: 0:00 / 0:00\nplay: shown, pause: hidden\n",
                host.describe());
    }

    @Test
    public void shuffleIndicatorAndMenuKeepTheChoice() {
        launch();
        ImageButton indicator = activity.findViewById(R.id.indicator_shuffle);
        ColorFilter off = indicator.getColorFilter();
        // The first click turns shuffle on, and the toast, stored PLAYLIST_MODE, service mode and
        // changed tint all agree. The second click brings back the original color filter.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertNotEquals(off, indicator.getColorFilter());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", pref("PLAYLIST_MODE"));
        assertEquals(off, indicator.getColorFilter());
        assertTrue(menuItem(R.id.shuffle_mode_off).isChecked());

        // The options menu sets the same preference. After destroying this screen, a second Host's
        // menu, service and indicator tint all come back in shuffle.
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", pref("PLAYLIST_MODE"));
        host.controller.pause().stop().destroy();
        Host second = new Host();
        activity = second.launch();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, second.audioService.getShuffleMode());
        assertNotEquals(off, ((ImageButton) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void repeatIndicatorCyclesAndMenuChecksIt() {
        launch();
        ImageButton indicator = activity.findViewById(R.id.indicator_repeat);
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
        // modes[0] is the mode at launch, and click i moves to modes[(i + 1) % 3]. Three clicks
        // thus give modes[1], modes[2] and back to modes[0], matching the three toasts. The last
        // two icons are the same resource, so for those steps only the toast, service and
        // preference tell them apart.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            Playlist.RepeatMode mode = modes[(i + 1) % 3];
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(mode, host.audioService.getRepeatMode());
            assertEquals(mode.name(), pref("REPEAT_MODE"));
            assertEquals(icons[i], shadowOf(indicator.getDrawable()).getCreatedFromResId());
        }

        // Menu items, in this order, set the same cycle of modes directly, each checked afterward.
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(items[i]));
            assertEquals(modes[(i + 1) % 3], host.audioService.getRepeatMode());
            assertTrue(menuItem(items[i]).isChecked());
        }
    }

    @Test
    public void shareSendsListeningToText() {
        launch();
        // Nothing played yet: the screen's title.
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", shared());
        playStream();
        shadowOf(activity).clickMenuItem(R.id.share);
        // With the stream playing, the text names the track and appends its URL.
        assertEquals("Listening to Local live stream " + STREAM, shared());

        StringBuilder entries = new StringBuilder();
        // Item 4 is Share, as the entry list in rowContextMenuOffersTrackActions shows. Sharing
        // from row 1 names that row's track, not the playing stream, and adds no URL.
        shadowOf(contextMenu(1, entries)).clickOnItem(4);
        assertEquals("Listening to Middle tone", shared());
    }

    @Test
    public void gotoCurrentTrackToastAndStopMenu() {
        launch();
        playStream();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // The stream is playing, yet this menu item reports no current track.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.stop);
        // Stop starts AudioService with the STOP action. peekNextStartedService leaves the intent
        // queued, and the stopped service and shown play button are checked after deliver.
        Intent stop = shadowOf(host.app).peekNextStartedService();
        assertEquals("com.zalveto.bili.audio.action.STOP", stop.getAction());
        assertEquals(AudioService.class.getName(), stop.getComponent().getClassName());
        host.deliver();
        assertTrue(host.audioService.isStopped());
        assertTrue(host.describe().endsWith("play: shown, pause: hidden\n"));
    }

    @Test
    public void rowContextMenuOffersTrackActions() {
        launch();
        StringBuilder entries = new StringBuilder();
        AlertDialog menu = contextMenu(2, entries);
        assertEquals("High tone", shadowOf(menu).getTitle());
        // The title is the row's track. Groups are 6 for info, then 1 to 4 for ringtone,
        // notification, alarm and share.
        assertEquals("6:Track info;1:Set as ringtone;2:Set as notification sound;3:Set as alarm sound;4:Share;",
                entries.toString());
        menu.dismiss();

        // Without a phone radio the ringtone entry (group 1) is left out, while the other entries
        // keep their groups.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        entries.setLength(0);
        contextMenu(2, entries);
        assertEquals("6:Track info;2:Set as notification sound;3:Set as alarm sound;4:Share;", entries.toString());
    }

    @Test
    public void recreationKeepsStatusTextAndTrackInfo() throws Exception {
        launch();
        // Preparing the stream now throws an IOException, whose message ends the status line.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        row(3).performClick();
        host.deliver();
        assertEquals("Unable to play Local live stream: refused", text(R.id.track_title));
        // After recreation, the error line is restored rather than reset to No track.
        recreate();
        assertEquals("Unable to play Local live stream: refused", text(R.id.track_title));

        // Item 0 of row 0's menu is Track info. The wait ends once the support AlertDialog, the
        // info dialog, is the latest.
        shadowOf(contextMenu(0, new StringBuilder())).clickOnItem(0);
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog info = ShadowDialog.getLatestDialog();
        recreate();
        // Android shows a managed dialog again after a recreation; Robolectric leaves that to us.
        activity.showDialog(2);
        // A new dialog instance shows the same track's title and description.
        assertNotEquals(info, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Low tone", infoText(R.id.title_text));
        assertEquals("Half a second of a 440 Hz tone.", infoText(R.id.description_text));
    }

    @Test
    public void stopBeforeTheServicesConnectUnbindsThemAndRestartBindsAgain() {
        // Uses its own controller rather than the host's and stops right after start. Stop leaves
        // no bound connections, and restart binds two.
        ActivityController<Audio465196> controller = Robolectric.buildActivity(Audio465196.class).create().start().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        controller.restart();
        assertEquals(2, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void refreshItemOnlyForExpandablePlaylist() {
        launch();
        assertTrue(menuItem(R.id.refresh).isVisible());
        host.controller.pause().stop().destroy();

        // With no active network, the menu has no refresh item (findItem gives null), yet the
        // built-in rows still show.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        activity = new Host().launch();
        assertNull(menuItem(R.id.refresh));
        assertEquals("Low tone", ((TextView) row(0)).getText().toString());
    }

    @Test
    public void timesShowPositionAndLengthAndBlinkWhilePaused() {
        launch();
        playStream();
        assertEquals("0:00", text(R.id.time_current));
        // The stream's 3725000 ms prints with hours as 1:02:05, and the position starts at 0:00.
        assertEquals("1:02:05", text(R.id.time_total));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // A user seek to 65000 ms prints as 1:05, with minutes and no leading zero.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 65000, true);
        host.deliver();
        assertEquals("1:05", text(R.id.time_current));

        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        // After pausing, the current time blinks. From 100 ms in, each 500 ms step finds it
        // invisible, visible, then invisible, so it toggles every 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int visibility : new int[]{View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(visibility, time.getVisibility());
        }
        click(R.id.play);
        // Playing again ends the blink with the view visible and keeps the seek position.
        assertEquals(View.VISIBLE, time.getVisibility());
        assertEquals("1:05", text(R.id.time_current));
    }
}
