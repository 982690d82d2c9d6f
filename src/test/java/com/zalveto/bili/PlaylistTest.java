/*
 * Checks Playlist navigation and shuffling on a three-track list, Playlist matching and index
 * bounds, and AudioItem parceling and comparison. It also checks PlaylistExpander, which replaces
 * items of playlist type with the entries fetched from their M3U or PLS URL. Expansion runs
 * against a LocalServer, and cancellation against a raw ServerSocket that holds the request open.
 */
package com.zalveto.bili;

import static com.zalveto.bili.Playlist.Advance.*;
import static org.junit.Assert.*;

import android.os.Parcel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.*;
import java.util.*;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three tracks a, b and c; any order given turns shuffle on with that order.
     */
    private static Playlist playlist(Integer... order) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "p";
        Playlist playlist = builder.setTracks(new String[]{"a", "b", "c"}, null, null, null).build();
        if (order.length > 0) {
            playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            playlist.shuffleOrder = Arrays.asList(order);
        }
        return playlist;
    }

    private static Playlist.PlaylistExpander expander(String... files) {
        // The first file stays a plain item and the other two are fetched as playlists; the titles
        // Local, M and P go with them in order.
        String[] types = {"audio", "playlist", "playlist"};
        return new Playlist.PlaylistExpander("id", "Name").setTracks(files, new String[]{"Local", "M", "P"}, null, types);
    }

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        Playlist p = playlist();
        // A new playlist's automatic next gives 0, and each call moves the cursor to the index it
        // returns.
        assertEquals(0, p.next(AUTOMATIC));
        p.setCurrentIndex(1);
        assertEquals(2, p.next(AUTOMATIC));
        // With repeat off, automatic next at the end gives -1, while manual next wraps to 0.
        assertEquals(-1, p.next(AUTOMATIC));
        assertEquals(0, p.next(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats only for automatic advance; manual next still moves on.
        assertEquals(0, p.next(AUTOMATIC));
        assertEquals(1, p.next(MANUAL));
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.setCurrentIndex(2);
        assertEquals(0, p.next(AUTOMATIC));
        // Under ALL_TRACKS, previous wraps from 0 to the last index, 2.
        assertEquals(2, p.previous());
        assertEquals(1, p.previous());
        p.items.clear();
        // An empty list gives -1 in both directions.
        assertEquals(-1, p.next(MANUAL));
        assertEquals(-1, p.previous());
    }

    @Test
    public void shuffleWalksShuffleOrder() {
        Playlist p = playlist(2, 0, 1);
        p.setCurrentIndex(2);
        // Next follows shuffleOrder 2, 0, 1 rather than the item order. Automatic next ends with
        // -1, and manual next wraps to the order's first entry.
        assertEquals(0, p.next(AUTOMATIC));
        assertEquals(1, p.next(AUTOMATIC));
        assertEquals(-1, p.next(AUTOMATIC));
        assertEquals(2, p.next(MANUAL));
        // Previous from 2, the first entry in the order, wraps to its last entry, 1.
        assertEquals(1, p.previous());
        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
    }

    @Test
    public void matchesAndValidIndex() {
        Playlist p = playlist(), q = playlist(1, 0, 2);
        // A different shuffle order still matches; a different playlistId does not.
        assertTrue(p.matches(q));
        assertFalse(p.matches(null));
        q.playlistId = "other";
        assertFalse(p.matches(q));
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3));
        assertNull(p.getItem(3));
    }

    @Test
    public void audioItemParcelEqualsAndSame() {
        AudioItem a = new AudioItem("HTTP://Example.COM/a.mp3", "T", null, AudioItem.Type.LIVE_STREAM);
        a.artist = "Ar";
        a.year = "1999";
        Parcel parcel = Parcel.obtain();
        a.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem b = AudioItem.CREATOR.createFromParcel(parcel);
        assertEquals(a, b);
        b.album = "Al";
        assertNotEquals(a, b);
        // A leading space and the letter case of scheme and host don't keep the URIs apart, while
        // a different path does.
        assertTrue(AudioItem.isSame(a, new AudioItem(" http://example.com/a.mp3", null, null, null)));
        assertFalse(AudioItem.isSame(a, new AudioItem("http://example.com/b.mp3", null, null, null)));
        assertFalse(AudioItem.isSame(a, null));
    }

    @Test
    public void expanderReplacesRemotePlaylistsByTheirEntries() throws Exception {
        try (LocalServer s = new LocalServer()) {
            s.serve("/a.m3u", "text/plain", "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n#EXTINF:-1,Radio\nhttp://r/live\n")
                    .serve("/b.pls", "text/plain", "[playlist]\nFile2=two.mp3\nTitle2=Two\nLength2=60\nFile1=one\n")
                    .serve("/gone.m3u", 404, "text/plain", new byte[0]);
            Playlist.PlaylistExpander e = expander("t.wav", s.url("/a.m3u"), s.url("/b.pls"));
            List<String> got = new ArrayList<>();
            for (AudioItem item : e.build().items) {
                got.add(item.type + " " + item.title + " " + item.uri);
            }
            // Relative M3U and PLS entries resolve against the playlist URL. The -1 duration and
            // the PLS entry without a Length come out as live streams. PLS entries follow their
            // numbers, and File1, which has no title, takes its playlist's title P.
            assertEquals(Arrays.asList("AUDIO Local t.wav", "AUDIO Song " + s.url("/song.mp3"),
                    "LIVE_STREAM Radio http://r/live", "LIVE_STREAM P " + s.url("/one"),
                    "AUDIO Two " + s.url("/two.mp3")), got);
            assertEquals(Playlist.PlaylistExpander.ExpandState.DONE, e.state);
            // A playlist URL answering 404 makes the whole build return null.
            assertNull(expander("t.wav", s.url("/gone.m3u")).build());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Playlist.PlaylistExpander e = expander("t.wav", "http://127.0.0.1:" + server.getLocalPort() + "/a.m3u");
            FutureTask<Playlist> task = new FutureTask<>(e::build);
            new Thread(task).start();
            try (Socket fetch = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
                // Reads the request headers up to the blank line, so the cancel lands while the
                // fetch waits for its answer.
                while (!request.readLine().isEmpty()) {
                }
                e.cancel();
                fetch.getOutputStream().write("HTTP/1.0 500 Failed\r\n\r\n".getBytes());
            }
            // Even though a response is sent, the cancelled build returns null.
            assertNull(task.get());
            assertTrue(e.isCancelled());
        }
    }
}
