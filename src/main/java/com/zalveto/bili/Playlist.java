package com.zalveto.bili;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one player screen, with the current track, the shuffle order and the repeat and
 * shuffle modes. Made from the screen's resource arrays ({@link Builder}), expanded from them with
 * remote M3U/PLS playlists fetched ({@link PlaylistExpander}), and saved to and loaded from a JSON
 * file in the app's private files ({@link PlaylistLoader}).
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum UpdateMode {AUTOMATIC}

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: a track ended.
     */
    public enum Advance {MANUAL, AUTOMATIC}

    private static final int TIMEOUT_MS = 15000;

    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices; next and previous walk it in SHUFFLE mode. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public String playlistId;
    public String name;
    public String path;
    /** The assets folder that asset tracks live in. */
    public String folder;
    public String prefix;
    public String category;
    /** The class name of the activity that owns the playlist. */
    public String ownerName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public UpdateMode updateMode = UpdateMode.AUTOMATIC;
    public AudioService.State playerState = AudioService.State.Stopped;

    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * The playlist that the loader read. The context is not needed: the loader holds all of it.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        Playlist read = loader.playlist;
        items = read.items;
        shuffleOrder = read.shuffleOrder;
        playlistId = read.playlistId;
        name = read.name;
        path = read.path;
        folder = read.folder;
        prefix = read.prefix;
        category = read.category;
        ownerName = read.ownerName;
        shuffleMode = read.shuffleMode;
        repeatMode = read.repeatMode;
        updateMode = read.updateMode;
        playerState = read.playerState;
        currentIndex = read.currentIndex;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The item at index, or null when there is none.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    /**
     * The current track's index, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Makes index the current track; an index with no item means none.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Moves to the next track and returns its index, or -1 when playback should end. A track's end
     * (AUTOMATIC) repeats it with ONE_TRACK, ends after the last track with OFF and wraps to the
     * start with ALL_TRACKS; a MANUAL next always wraps. In SHUFFLE mode the order is shuffleOrder.
     */
    public int next(Advance advance) {
        int size = size();
        if (size == 0)
            return -1;
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        int position = positionOf(currentIndex) + 1;
        if (position >= size) {
            if (advance == Advance.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Moves to the previous track (from the first, to the last) and returns its index; -1 when
     * the playlist is empty.
     */
    public int previous() {
        int size = size();
        if (size == 0)
            return -1;
        int position = positionOf(currentIndex) - 1;
        if (position < 0)
            position = size - 1;
        currentIndex = indexAt(position);
        return currentIndex;
    }

    /**
     * Makes a new random shuffleOrder.
     */
    public void shuffle() {
        List<Integer> order = identityOrder(size());
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    /**
     * Whether other is the same playlist (the same id), perhaps in another version.
     */
    public boolean matches(Playlist other) {
        return other != null && playlistId != null && playlistId.equals(other.playlistId);
    }

    /**
     * Whether the playlist can be refreshed now: that needs a connected network.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /** Whether next and previous follow shuffleOrder (only when it covers every item). */
    private boolean isShuffled() {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The place of a track in playing order, -1 for none. */
    private int positionOf(int index) {
        if (isShuffled())
            return shuffleOrder.indexOf(index);
        return isValidIndex(index) ? index : -1;
    }

    private int indexAt(int position) {
        return isShuffled() ? shuffleOrder.get(position) : position;
    }

    private static List<Integer> identityOrder(int size) {
        List<Integer> order = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * A playlist of the given items in their own order, nothing current; shared by the builder
     * and the expander.
     */
    private static Playlist create(String playlistId, String name, String path, String folder, List<AudioItem> items) {
        Playlist playlist = new Playlist();
        playlist.playlistId = playlistId;
        playlist.name = name;
        playlist.path = path;
        playlist.folder = folder;
        playlist.items = items;
        playlist.shuffleOrder = identityOrder(items.size());
        return playlist;
    }

    /**
     * Track i of the parallel arrays; a missing title, description or type is null (AUDIO).
     */
    private static AudioItem entry(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        return new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.fromName(at(types, i)));
    }

    private static String at(String[] array, int i) {
        return (array != null && i < array.length) ? array[i] : null;
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Makes a playlist from the resource arrays, as they are (no network).
     */
    public static class Builder {

        /** Where the tracks come from: the arrays handed to setTracks. */
        public enum Source {RESOURCE_ARRAYS}

        /** The playlist's id and its assets folder. */
        public String path;
        public UpdateMode updateMode = UpdateMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public Source source = Source.RESOURCE_ARRAYS;

        private final Context context;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * Parallel arrays: entry i of each describes track i; types are names of AudioItem.Type.
         */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /**
         * The playlist, named and identified by path; empty when no tracks were set. The owner is
         * activityClassName, or the context's class when that is not set.
         */
        public Playlist build() {
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; files != null && i < files.length; i++) {
                items.add(entry(files, titles, descriptions, types, i));
            }
            Playlist playlist = create(path, path, path, path, items);
            playlist.ownerName = (activityClassName != null) ? activityClassName : context.getClass().getName();
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /** Set from other threads to CANCELLED. */
        public volatile LoadState state;
        /** When the loaded file was last written (ms since 1970). */
        public long lastModified;

        /** The playlist read by load, or the one to write. */
        private Playlist playlist;

        /** A loader for load. */
        public PlaylistLoader() {
            state = LoadState.LOADING;
        }

        /** A saver of the playlist, for write. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            state = LoadState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the app file; FileNotFoundException when it is not there, IOException when it
         * cannot be read or is not a playlist. Ends DONE or FAILED, unless cancelled meanwhile.
         */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            try {
                String text;
                try (InputStream in = context.openFileInput(filename)) {
                    text = readText(in);
                }
                lastModified = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(text));
            } catch (JSONException | IllegalArgumentException e) {
                finish(LoadState.FAILED);
                throw new IOException("Not a playlist file: " + filename, e);
            } catch (IOException e) {
                finish(LoadState.FAILED);
                throw e;
            }
            finish(LoadState.DONE);
        }

        /**
         * Writes the playlist as JSON (UTF-8).
         */
        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        private void finish(LoadState end) {
            if (state != LoadState.CANCELLED)
                state = end;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject json = new JSONObject();
                json.put("uri", item.uri);
                json.put("title", item.title);
                json.put("description", item.description);
                json.put("album", item.album);
                json.put("artist", item.artist);
                json.put("year", item.year);
                json.put("type", item.type.name());
                items.put(json);
            }
            JSONArray order = new JSONArray();
            for (Integer index : playlist.shuffleOrder) {
                order.put(index.intValue());
            }
            // A null value leaves its key out, and reads back as null
            JSONObject json = new JSONObject();
            json.put("playlistId", playlist.playlistId);
            json.put("name", playlist.name);
            json.put("path", playlist.path);
            json.put("folder", playlist.folder);
            json.put("prefix", playlist.prefix);
            json.put("category", playlist.category);
            json.put("ownerName", playlist.ownerName);
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("updateMode", playlist.updateMode.name());
            json.put("playerState", playlist.playerState.name());
            json.put("currentIndex", playlist.currentIndex);
            json.put("shuffleOrder", order);
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            List<AudioItem> items = new ArrayList<>();
            JSONArray itemArray = json.getJSONArray("items");
            for (int i = 0; i < itemArray.length(); i++) {
                JSONObject itemJson = itemArray.getJSONObject(i);
                AudioItem item = new AudioItem(string(itemJson, "uri"), string(itemJson, "title"),
                        string(itemJson, "description"), AudioItem.Type.valueOf(itemJson.getString("type")));
                item.album = string(itemJson, "album");
                item.artist = string(itemJson, "artist");
                item.year = string(itemJson, "year");
                items.add(item);
            }
            Playlist playlist = create(string(json, "playlistId"), string(json, "name"), string(json, "path"),
                    string(json, "folder"), items);
            playlist.prefix = string(json, "prefix");
            playlist.category = string(json, "category");
            playlist.ownerName = string(json, "ownerName");
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
            playlist.playerState = AudioService.State.valueOf(json.getString("playerState"));
            playlist.setCurrentIndex(json.getInt("currentIndex"));
            JSONArray order = json.getJSONArray("shuffleOrder");
            playlist.shuffleOrder = new ArrayList<>(order.length());
            for (int i = 0; i < order.length(); i++) {
                playlist.shuffleOrder.add(order.getInt(i));
            }
            return playlist;
        }

        private static String string(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Makes a fresh playlist from the resource arrays, as the builder does, but with each entry of
     * type "playlist" (an http(s) URL of an M3U or PLS file) fetched and replaced by the tracks it
     * lists. Runs on a worker thread; cancel() may come from another.
     */
    public static class PlaylistExpander {

        public enum ExpandState {PENDING, RUNNING, DONE, CANCELLED}

        private static final Pattern PLS_KEY = Pattern.compile("(file|title|length)(\\d+)");

        public String prefix;
        public String path;
        public String folder;
        public String category;
        public volatile ExpandState state = ExpandState.PENDING;

        private final String playlistId;
        private final String name;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(String playlistId, String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Parallel arrays, as for {@link Builder#setTracks}.
         */
        public PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * The expanded playlist; null when cancelled or when a remote playlist could not be read.
         */
        public Playlist build() {
            if (isCancelled())
                return null;
            state = ExpandState.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; files != null && i < files.length; i++) {
                if (isCancelled())
                    return null;
                AudioItem item = entry(files, titles, descriptions, types, i);
                if (item.type == AudioItem.Type.PLAYLIST && item.isRemote()) {
                    try {
                        items.addAll(fetch(item));
                    } catch (IOException e) {
                        // A cancel during the fetch stays CANCELLED
                        if (!isCancelled())
                            state = ExpandState.DONE;
                        return null;
                    }
                } else {
                    items.add(item);
                }
            }
            if (isCancelled())
                return null;
            Playlist playlist = create(playlistId, name, path, folder, items);
            playlist.prefix = prefix;
            playlist.category = category;
            state = ExpandState.DONE;
            return playlist;
        }

        /**
         * The tracks of the M3U or PLS file at the entry's URL.
         */
        private static List<AudioItem> fetch(AudioItem entry) throws IOException {
            URL url = new URL(entry.uri.trim());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + code + " for " + url);
                String text;
                try (InputStream in = connection.getInputStream()) {
                    text = readText(in);
                }
                return parse(url, text, entry);
            } finally {
                connection.disconnect();
            }
        }

        /**
         * PLS when the first line is "[playlist]": FileN, TitleN and LengthN, in N order.
         * Otherwise M3U: each line that is not a comment is a track, titled by the #EXTINF line
         * before it. A track with an unknown or negative length is a live stream. Relative
         * locations are resolved against the playlist's URL; a missing title is the entry's.
         */
        private static List<AudioItem> parse(URL base, String text, AudioItem entry) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            String[] lines = text.split("\r\n|\r|\n");
            int first = 0;
            while (first < lines.length && lines[first].trim().isEmpty()) {
                first++;
            }
            if (first < lines.length && lines[first].trim().equalsIgnoreCase("[playlist]")) {
                // Number -> {file, title, length}
                Map<Integer, String[]> numbered = new TreeMap<>();
                for (String line : lines) {
                    int equals = line.indexOf('=');
                    if (equals < 0)
                        continue;
                    Matcher matcher = PLS_KEY.matcher(line.substring(0, equals).trim().toLowerCase(Locale.US));
                    if (!matcher.matches())
                        continue;
                    int number = Integer.parseInt(matcher.group(2));
                    String[] fields = numbered.get(number);
                    if (fields == null) {
                        fields = new String[3];
                        numbered.put(number, fields);
                    }
                    int field = "file".equals(matcher.group(1)) ? 0 : "title".equals(matcher.group(1)) ? 1 : 2;
                    fields[field] = line.substring(equals + 1).trim();
                }
                for (String[] fields : numbered.values()) {
                    if (fields[0] != null && !fields[0].isEmpty())
                        tracks.add(track(base, fields[0], fields[1], fields[2], entry));
                }
            } else {
                String title = null;
                String length = null;
                for (String line : lines) {
                    String trimmed = line.trim();
                    if (trimmed.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
                        // #EXTINF:<length> [attributes],<title>
                        String info = trimmed.substring(8);
                        int comma = info.indexOf(',');
                        length = ((comma >= 0) ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                        title = (comma >= 0) ? info.substring(comma + 1).trim() : null;
                    } else if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                        tracks.add(track(base, trimmed, title, length, entry));
                        title = null;
                        length = null;
                    }
                }
            }
            return tracks;
        }

        private static AudioItem track(URL base, String location, String title, String length, AudioItem entry)
                throws IOException {
            boolean live = true;
            try {
                live = length == null || Double.parseDouble(length) < 0;
            } catch (NumberFormatException e) {
                // An unreadable length counts as unknown
            }
            return new AudioItem(new URL(base, location).toString(),
                    (title != null && !title.isEmpty()) ? title : entry.title,
                    entry.description, live ? AudioItem.Type.LIVE_STREAM : AudioItem.Type.AUDIO);
        }
    }
}
