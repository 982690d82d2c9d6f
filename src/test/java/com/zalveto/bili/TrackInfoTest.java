/*
 * Exercises the Track info lookup by selecting its context item directly and reading the dialog
 * that follows. Tests either use the launched playlist's assets or hand the activity a playlist of
 * LocalServer URLs. They stub tags through ShadowMediaMetadataRetriever and status pages through
 * the server. info and seen close any earlier info dialog, wait for the new one, prepare it again
 * and flatten its fields into one "|" string, so each assertion compares a whole dialog. Some
 * tests hold AsyncTask work with an overriding executor to see states partway through a lookup.
 */
package com.zalveto.bili;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The "Track info" context menu item: asset, remote and live stream lookups and their dialog. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A status page body, read as liveStreamShowsSongAndStatus expects: 3 listeners, online (1),
     * peak 10, maximum 100, 2 unique, 128 kbps, and the song.
     */
    private static final String PAGE = "<html><body>3,1,10,100,2,128,Song</body></html>";
    /**
     * The launched playlist's asset folder. Handed playlists keep it as their path, and the asset
     * test opens track1.wav inside it.
     */
    private static final String FOLDER = "Audio465196/playlist_892559_367906_465196";
    private final Host host = new Host();
    /**
     * Made for each test instance and closed in stop.
     */
    private final LocalServer server;
    private Audio465196 a;

    public TrackInfoTest() throws Exception {
        server = new LocalServer();
    }

    @Before
    public void launch() {
        a = host.launch();
    }

    @After
    public void stop() {
        server.close();
    }

    /** Hands the activity a playlist of "uri|title|description|type" items, as a load would. */
    private void hand(String... items) {
        String[][] arrays = new String[4][items.length];
        for (int i = 0; i < items.length; i++) {
            // Limit -1 keeps empty fields, so "url||x|audio" still has four parts with an empty
            // title. Each item fills one slot of the four parallel arrays.
            String[] part = items[i].split("\\|", -1);
            for (int j = 0; j < 4; j++) {
                arrays[j][i] = part[j];
            }
        }
        Playlist.Builder builder = new Playlist.Builder(a);
        builder.path = FOLDER;
        // The screen takes up the installed playlist through the PLAYLIST_LOADED broadcast sent
        // next.
        Audio465196_PlaylistManager.setCurrentPlaylist(builder.setTracks(arrays[0], arrays[1], arrays[2], arrays[3]).build());
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent(
                "com.zalveto.bili.Audio465196.PlaylistManager.broadcast.PLAYLIST_LOADED").addCategory(Intent.CATEGORY_DEFAULT));
        host.deliver();
    }

    private void select(int row) {
        // The item id is the row and group 6 is Track info's group, matching the items the context
        // menu builds.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        a.onContextItemSelected(item);
    }

    /** Asks for row's info, waits for the info dialog and tells title|artist|album|year|stream|description. */
    private String info(int row) throws InterruptedException {
        Dialog shown = ShadowDialog.getLatestDialog();
        // A still-shown info dialog from an earlier lookup is closed first. Otherwise the wait in
        // seen could match it before the new lookup ends.
        if (shown instanceof AlertDialog && shown.isShowing()) {
            ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        select(row);
        return seen();
    }

    private String seen() throws InterruptedException {
        // The progress dialog is a framework ProgressDialog, not a support AlertDialog, so it
        // never ends this wait.
        host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog on every showDialog; Robolectric only on its first.
        a.onPrepareDialog(2, d);
        StringBuilder out = new StringBuilder(((TextView) d.findViewById(R.id.title_text)).getText());
        // For each field the text, heading and separator line must share visibility. A hidden
        // field prints as "-", so "Bad|-|-|-|-|x" means only the title and description showed.
        for (String name : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            View text = d.findViewById(id(name + "_text"));
            assertEquals(name, text.getVisibility(), d.findViewById(id(name + "_heading")).getVisibility());
            assertEquals(name, text.getVisibility(), d.findViewById(id(name + "_line")).getVisibility());
            out.append('|').append(text.getVisibility() == View.VISIBLE ? ((TextView) text).getText() : "-");
        }
        // Line separators become "/", so a live stream's title block reads "Radio//Song" and the
        // status lines join.
        return out.toString().replace(System.getProperty("line.separator"), "/");
    }

    /**
     * Looks ids up by name, because the field names are built as strings.
     */
    private int id(String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    private static void tags(DataSource source, String artist, String album, String genre) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_GENRE, genre);
    }

    @Test
    public void assetTrackShowsItsTagsAfterProgress() throws Exception {
        // The transform names every descriptor's source "asset@" plus its start offset, so tags
        // stored under the asset's offset reach the retriever.
        long offset = a.getAssets().openFd(FOLDER + "/track1.wav").getStartOffset();
        DataSource.setFileDescriptorTransform((fd, start) -> "asset@" + start);
        tags(DataSource.toDataSource("asset@" + offset), "Ann", "Tones", "Test");
        select(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals("Low tone|Ann|Tones|Test|-|Half a second of a 440 Hz tone.", seen());
        // For an asset the year slot holds the genre, under the heading Genre.
        assertEquals("Genre", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.year_heading)).getText().toString());
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String url = server.serve("/a.mp3", "audio/mpeg", "ID3").url("/a.mp3");
        tags(DataSource.toDataSource(url), "Bo", "Live", "Rock");
        hand(url + "|Remote|On the server|audio");
        // A served remote file shows its own tags beside the handed title and description.
        assertEquals("Remote|Bo|Live|Rock|-|On the server", info(0));
    }

    @Test
    public void liveStreamShowsSongAndStatus() throws Exception {
        server.serve("/7.html", "text/html", PAGE);
        hand(server.url("/live") + "|Radio|Live now|live_stream");
        assertEquals("Radio//Song|-|-|-|The stream is online/Listeners: 3 (2 unique)/Peak listeners: 10"
                + "/Maximum listeners: 100/Bitrate: 128 kbps|Live now", info(0));
        // A successful status lookup leaves no remembered error URL.
        assertNull(a.lastErrorUrl);
    }

    @Test
    public void badStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        try (LocalServer bad = new LocalServer()) {
            // "ten" is not a number, so this page yields no status.
            bad.serve("/7.html", "text/html", "<html><body>3,1,ten,100,2,128,Song</body></html>");
            // server serves no /7.html yet, so this stream's lookup fails as well.
            String missing = server.url("/live");
            hand(bad.url("/live") + "|Bad|x|live_stream", missing + "|Gone|y|live_stream",
                    server.url("/other") + "|Other|z|live_stream");
            assertEquals("Bad|-|-|-|-|x", info(0));
            // Each failure records its stream's URL in lastErrorUrl, replacing the previous one.
            assertEquals(bad.url("/live"), a.lastErrorUrl);
            assertEquals("Gone|-|-|-|-|y", info(1));
            assertEquals(missing, a.lastErrorUrl);
            // Even once the page exists, the remembered URL shows the same empty fields. Another
            // URL on that server gets the page, and its song keeps the comma in "A, B".
            server.serve("/7.html", "text/html", "<html><body>0,0,1,32,1,64,A, B</body></html>");
            assertEquals("Gone|-|-|-|-|y", info(1));
            assertEquals("Other//A, B|-|-|-|The stream is offline/Listeners: 0 (1 unique)/Peak listeners: 1"
                    + "/Maximum listeners: 32/Bitrate: 64 kbps|z", info(2));
        }
    }

    @Test
    public void missingAssetShowsItemAndNothingPendingToasts() throws Exception {
        hand("none.wav|Lost|Its own words|audio");
        // An asset missing from the folder still shows the item's own title and description.
        assertEquals("Lost|-|-|-|-|Its own words", info(0));
        // As after a recreation that lost the pending item: the progress dialog with nothing to ask.
        a.showDialog(3);
        host.deliver();
        // The progress dialog with no pending item ends in this toast.
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lookupRestoredWhileThePlaylistStillLoadsShowsTheItem() throws Exception {
        // The executor drops every task, so neither the lookup nor the new screen's load runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        select(0);
        // The LOAD that the new screen starts is not run yet; Android shows the progress dialog again.
        a = host.controller.recreate().get();
        a.showDialog(3);
        // The restored progress dialog leads to the info dialog with the item's own fields and no
        // tags.
        assertEquals("Low tone|-|-|-|-|Half a second of a 440 Hz tone.", seen());
    }

    @Test
    public void cancellingProgressCancelsLookup() throws Exception {
        String url = server.url("/a.mp3");
        tags(DataSource.toDataSource(url), "Bo", "Live", "Rock");
        hand(url + "|Remote|On the server|audio");
        List<Runnable> queued = new ArrayList<>();
        // Queued tasks let the cancel come before the lookup runs. Running them afterward shows no
        // info dialog and clears both the task and the pending item.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        select(0);
        ShadowDialog.getLatestDialog().cancel();
        host.deliver();
        queued.forEach(Runnable::run);
        host.deliver();
        assertNull(a.trackInfoTask);
        assertNull(a.pendingTrackItem);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void emptyFieldsAreHiddenAndMissingTitleIsNamed() throws Exception {
        String url = server.url("/b.mp3");
        String broken = server.url("/c.mp3");
        // Tags are keyed by the URL string here, with only an album. The blank title shows as
        // "This track has no title".
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Only album");
        // The retriever throws for this source, so no tags show, and the empty description is
        // hidden too.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        hand(url + "||x|audio", broken + "|Broken||audio");
        assertEquals("This track has no title|-|Only album|-|-|x", info(0));
        assertEquals("Broken|-|-|-|-|-", info(1));
    }
}
