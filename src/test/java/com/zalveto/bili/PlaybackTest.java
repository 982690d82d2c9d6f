/*
 * Drives the player screen of a launched Audio465196 and checks both its views and the
 * AudioService state that playing() reports. Before each test, ShadowMediaPlayer is set up so that
 * every data source opens as a 5000 ms track that prepares in delay ms, or fails when fail is set.
 * The field opened counts those opens. Each interaction helper (tap, click, menu, idle) ends with
 * host.deliver(), so the assertions run after the resulting work. Fake time moves only through
 * idle, and that is how track progress, the blinking time and track ends are reached.
 */
package com.zalveto.bili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through the player screen and AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    private Audio465196 activity;
    /** Data sources opened, whether they fail to open, how long they take to prepare, the last player. */
    private int opened;
    private boolean fail;
    private int delay;
    private ShadowMediaPlayer last;

    @Before
    public void setUp() {
        // The condition reads as (++opened > 0 && fail), so every call counts one open and only
        // fail selects the null answer. Otherwise each track reports 5000 ms, which is why the
        // seek bar max is 5000 and the total time shows 0:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> ++opened > 0 && fail ? null : new ShadowMediaPlayer.MediaInfo(5000, delay));
        // Keeps the shadow of the newest player so that failedTrackIsRetriedThenReported can fire
        // the error listener on the one still preparing.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> last = shadow);
        host = new Host();
        activity = host.launch();
    }

    private void tap(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performClick();
        host.deliver();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void menu(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.deliver();
    }

    /**
     * Advances the main looper by ms of fake time; positions and scheduled UI updates move only
     * through this.
     */
    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.deliver();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String row(int row) {
        return ((TextView) ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row)
                .findViewById(R.id.track_name)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Joins state and title with one space, e.g. "Playing Middle tone". The stopped checks compare
     * only the first 8 characters, "Stopped ", whatever follows them.
     */
    private String playing() {
        return host.audioService.getState() + " " + host.audioService.getNowPlayingText();
    }

    @Test
    public void tapPlaysTheTrack() {
        tap(1);
        assertEquals("Playing Middle tone", playing());
        assertEquals("Middle tone", text(R.id.track_title));
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        // The playing row's title gains the marker prefix, while the other rows keep their plain
        // titles.
        assertEquals("\u25B6 Middle tone", row(1));
        assertEquals("Low tone", row(0));
        // 2100 ms into the track shows as 0:02, so only whole seconds are shown.
        idle(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksPlayResumesStopResets() {
        tap(0);
        idle(1000);
        click(R.id.pause);
        int at = host.audioService.getCurrentPosition();
        assertEquals("Paused Low tone", playing());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        // While paused the current time blinks: it is invisible after 500 ms and visible again
        // after another 500 ms, and the position stays where it paused.
        idle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        idle(500);
        assertTrue(shown(R.id.time_current));
        assertEquals(at, host.audioService.getCurrentPosition());
        click(R.id.play);
        assertEquals("Playing Low tone", playing());
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));
        int now = host.audioService.getCurrentPosition();
        // Resuming starts from the paused position, within a 500 ms margin.
        assertTrue(now >= at && now < at + 500);
        idle(1000);
        // About 1000 ms before the pause plus 1000 ms after resuming give 0:02.
        assertEquals("0:02", text(R.id.time_current));
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Both the stop button and the stop menu item must reset the bar and the time to zero.
        // Each pass restarts row 0 so that the next stop has something to stop.
        for (Runnable stop : new Runnable[] {() -> click(R.id.stop), () -> menu(R.id.stop)}) {
            stop.run();
            assertEquals("Stopped ", playing().substring(0, 8));
            assertEquals(0, bar.getProgress());
            assertEquals("0:00", text(R.id.time_current));
            assertTrue(shown(R.id.play) && !shown(R.id.pause));
            tap(0);
            idle(2000);
        }
        // A pause while the track prepares keeps it paused once prepared.
        delay = 300;
        // With a 300 ms prepare, the pause lands before the track is prepared; idling 400 ms lets
        // preparing finish while the state stays Paused.
        tap(2);
        click(R.id.pause);
        idle(400);
        assertEquals("Paused High tone", playing());
        assertTrue(host.audioService.isPrepared());
        click(R.id.play);
        assertEquals("Playing High tone", playing());
    }

    @Test
    public void previousAndNext() {
        tap(1);
        click(R.id.next);
        assertEquals("Playing High tone", playing());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("\u25B6 High tone", row(2));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Playing Low tone", playing());
        // Another playlist plays: the buttons only move this list's cursor.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "other";
        Playlist other = builder.setTracks(new String[] {"http://127.0.0.1:9/a.mp3"}, new String[] {"Other"},
                null, null).build();
        // The service is given a separate one-track playlist and told to play it, so the screen's
        // list no longer matches what plays.
        host.audioService.setPlaylist(other);
        activity.startService(new Intent(host.audioService.getPlayAction(), null, activity, AudioService.class)
                .putExtra("com.zalveto.bili.extra.TRACK_INDEX", 0));
        host.deliver();
        assertEquals("Playing Other", playing());
        click(R.id.next);
        assertEquals("\u25B6 Middle tone", row(1));
        // Next from row 0 marks row 1. Two previous steps then wrap from row 1 through row 0 to
        // row 3, the last of four rows, while the service keeps playing Other.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("\u25B6 Local live stream", row(3));
        assertEquals("Playing Other", playing());
        assertEquals(other, host.audioService.getPlaylist());
    }

    @Test
    public void dragSeeks() {
        tap(1);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the listener with fromUser true, as a drag does, so the service seeks to 2500 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        host.deliver();
        assertEquals(2500, host.audioService.getCurrentPosition());
        assertEquals(2500, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
        idle(1000);
        // 2500 + 1000 ms = 3500 ms, shown as 0:03.
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatAndShuffle() {
        menu(R.id.repeat_mode_single);
        tap(2);
        // 5100 ms passes the 5000 ms end; with single repeat the same track starts over near zero.
        idle(5100);
        assertEquals("Playing High tone", playing());
        assertTrue(host.audioService.getCurrentPosition() < 1000);
        menu(R.id.repeat_mode_all);
        // Repeat all moves from row 2 to row 3 after one track length, then wraps to row 0 after
        // the next.
        idle(5000);
        assertEquals("Playing Local live stream", playing());
        idle(5000);
        assertEquals("Playing Low tone", playing());
        assertEquals("Low tone", text(R.id.track_title));
        menu(R.id.repeat_mode_off);
        idle(5000);
        assertEquals("Playing Middle tone", playing());
        // With repeat off, the end of the last row (3) stops playback instead of wrapping.
        tap(3);
        idle(5000);
        assertEquals("Stopped ", playing().substring(0, 8));
        assertTrue(shown(R.id.play));
        menu(R.id.shuffle_mode_on);
        java.util.List<Integer> order = host.audioService.getPlaylist().shuffleOrder;
        // Starts at the first shuffled index. Each 5000 ms end moves to the next entry of
        // shuffleOrder, and the end of the fourth entry stops playback.
        tap(order.get(0));
        for (int i = 1; i < 4; i++) {
            idle(5000);
            assertEquals(order.get(i).intValue(), host.audioService.getPlaylist().getCurrentIndex());
        }
        idle(5000);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void failedTrackIsRetriedThenReported() {
        fail = true;
        opened = 0;
        tap(1);
        // One first open plus three retries give 4 opens before the failure appears in the track
        // title.
        assertEquals(4, opened);
        assertEquals("Stopped ", playing().substring(0, 8));
        assertTrue(text(R.id.track_title).startsWith("Unable to play Middle tone"));
        assertTrue(shown(R.id.play));
        // A player that reports an error while preparing is replaced, and the retry plays.
        fail = false;
        delay = 500;
        tap(0);
        // Fires an error on the player while it is still within its 500 ms prepare. After 600 ms
        // the replacement player has prepared and plays, with the retry count back to 0.
        last.invokeErrorListener(1, -1004);
        idle(600);
        assertEquals("Playing Low tone", playing());
        assertEquals(0, host.audioService.retryCount);
        assertEquals("Low tone", text(R.id.track_title));
    }

    @Test
    public void playForAnUnheldPlaylistLoadsIt() throws Exception {
        // The service is switched to a different playlist, so the PLAY intent names one it does
        // not hold and carries a PendingIntent that loads the saved file.
        Playlist mine = host.audioService.getPlaylist();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.path = "other";
        host.audioService.setPlaylist(builder.build());
        Intent play = new Intent("com.zalveto.bili.audio.action.PLAY", null, activity, AudioService.class)
                .putExtra("com.zalveto.bili.extra.TRACK_INDEX", 2)
                .putExtra("com.zalveto.bili.extra.PLAYLIST_ID", mine.playlistId)
                .putExtra("com.zalveto.bili.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(activity, 1,
                        Audio465196_PlaylistManager.createLoadIntent(activity, "Audio465196_playlist.json"), 0));
        activity.startService(play);
        // Waits for loading and playback, since they finish later. The loaded copy is then a new
        // object that matches the original and plays index 2.
        host.waitFor(() -> host.audioService.isPlaying());
        assertEquals("Playing High tone", playing());
        assertTrue(mine.matches(host.audioService.getPlaylist()));
        assertTrue(mine != host.audioService.getPlaylist());
        assertEquals("High tone", text(R.id.track_title));
        assertEquals("\u25B6 High tone", row(2));
    }
}
