package com.zalveto.bili;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache's entries, keyed by track uri, and their JSON file in the app's private files
 * (read and written by {@link AudioCacheLoader}, {@link AudioCacheSaver} and
 * {@link AudioCacheUpdater}). Downloaded files live in {@link #getDirectory()}.
 */
public class AudioCacheMap {

    /**
     * Tells that a cached file was deleted, or could not be.
     */
    public interface DeleteListener {
        void onDeleted(String uri, String filename, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Null for a null or missing key; ConcurrentHashMap does not take null keys.
     */
    private CacheItem find(String uri) {
        return uri != null ? items.get(uri) : null;
    }

    /**
     * The entry for a key, created when missing; null for a null or empty key.
     */
    private CacheItem obtain(String uri) {
        if (uri == null || uri.length() == 0)
            return null;
        CacheItem item = items.get(uri);
        if (item == null) {
            CacheItem created = new CacheItem(uri);
            item = items.putIfAbsent(uri, created);
            if (item == null)
                item = created;
        }
        return item;
    }

    /**
     * Folds the entries of another map into this one. The other map's entry wins, except that an
     * entry downloaded here is not replaced by one that is not. When a winning entry points to
     * another file, the file it replaces is deleted and the delete listener is told.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this)
            return;
        for (CacheItem item : other.items.values()) {
            CacheItem mine = items.get(item.filename);
            if (mine != null && mine.downloaded && !item.downloaded)
                continue;
            items.put(item.filename, new CacheItem(item));
            if (mine != null && mine.downloaded && mine.path.length() > 0 && !mine.path.equals(item.path))
                deleteFile(mine.filename, mine.path);
        }
    }

    private void deleteFile(final String uri, final String path) {
        if (!new File(path).exists())
            return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                DeleteListener listener = deleteListener;
                if (listener != null)
                    listener.onDeleted(uri, path, success);
            }
        }).execute(path);
    }

    /**
     * Creates the entry when missing. The status listener is told only of a real change.
     */
    public void setStatus(String uri, CacheItem.Status status) {
        CacheItem item = obtain(uri);
        if (item != null && item.status != status) {
            item.status = status;
            AudioCacheManager.StatusListener listener = statusListener;
            if (listener != null)
                listener.onStatusChanged(uri, status);
        }
    }

    /**
     * NONE when there is no entry.
     */
    public CacheItem.Status getStatus(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    public void setProgress(String uri, int progress) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.downloaded = downloaded;
    }

    /**
     * Saves a playback position in milliseconds.
     */
    public void setPosition(String uri, long position) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.position = position;
    }

    /**
     * The live entry, or an empty item when there is none; never null.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = find(uri);
        return item != null ? item : CacheItem.empty();
    }

    public boolean hasItem(String uri) {
        return find(uri) != null;
    }

    /**
     * True when the entry is marked downloaded; whether its file still exists is not checked.
     */
    public boolean isCached(String uri) {
        CacheItem item = find(uri);
        return item != null && item.downloaded;
    }

    /**
     * "" when there is no entry or no path.
     */
    public String getFilePath(String uri) {
        CacheItem item = find(uri);
        return item != null ? item.path : "";
    }

    public void setFilePath(String uri, String path) {
        CacheItem item = obtain(uri);
        if (item != null)
            item.path = path != null ? path : "";
    }

    /**
     * A path in the cache directory, the same for the same uri: the SHA-1 of the uri in hex plus
     * the extension of the uri's last path segment, if it has a short one.
     */
    public String createFilePath(String uri) {
        String name = sha1(uri);
        String segment = uri;
        int end = segment.length();
        int query = segment.indexOf('?');
        if (query >= 0)
            end = query;
        int fragment = segment.indexOf('#');
        if (fragment >= 0 && fragment < end)
            end = fragment;
        segment = segment.substring(0, end);
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0) {
            String extension = segment.substring(dot + 1);
            if (extension.length() > 0 && extension.length() <= 5 && extension.matches("[A-Za-z0-9]+"))
                name += "." + extension.toLowerCase();
        }
        return getDirectory() + "/" + name;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest)
                builder.append(String.format("%02x", b & 0xff));
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has SHA-1.
            throw new IllegalStateException(e);
        }
    }

    /**
     * The app's folder on external storage, where downloads are kept.
     */
    public String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/com.zalveto.bili/files/audio_cache";
    }

    /**
     * The entries as JSON: {"items": [{"key", "path", "downloaded", "status", "progress",
     * "position"}, ...]}.
     */
    public String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("key", item.filename);
            object.put("path", item.path);
            object.put("downloaded", item.downloaded);
            object.put("status", item.status.name());
            object.put("progress", item.progress);
            object.put("position", item.position);
            array.put(object);
        }
        JSONObject root = new JSONObject();
        root.put("items", array);
        return root.toString();
    }

    /**
     * Reads what {@link #toJson()} wrote. An unknown status reads as NONE.
     */
    public static AudioCacheMap fromJson(String json, DeleteListener deleteListener) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(deleteListener);
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            String key = object.getString("key");
            if (key.length() == 0)
                continue;
            CacheItem item = new CacheItem(key);
            item.path = object.optString("path", "");
            item.downloaded = object.optBoolean("downloaded", false);
            try {
                item.status = CacheItem.Status.valueOf(object.optString("status", "NONE"));
            } catch (IllegalArgumentException e) {
                item.status = CacheItem.Status.NONE;
            }
            item.progress = object.optInt("progress", 0);
            item.position = object.optLong("position", 0);
            map.items.put(key, item);
        }
        return map;
    }

    /**
     * Reads a map from the app file of that name. A missing file throws FileNotFoundException.
     * Reads and writes are serialized, so a reader never sees a half-written file.
     */
    static synchronized AudioCacheMap read(Context context, String filename, DeleteListener deleteListener)
            throws IOException, JSONException {
        InputStream in = context.openFileInput(filename);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0)
                bytes.write(buffer, 0, count);
            return fromJson(new String(bytes.toByteArray(), StandardCharsets.UTF_8), deleteListener);
        } finally {
            in.close();
        }
    }

    /**
     * Writes a map to the app file of that name, through a temporary file that replaces it at the
     * end, so a failed write leaves the old file whole.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map)
            throws IOException, JSONException {
        byte[] data = map.toJson().getBytes(StandardCharsets.UTF_8);
        String tempName = filename + ".tmp";
        FileOutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
        try {
            out.write(data);
            out.getFD().sync();
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(tempName).renameTo(context.getFileStreamPath(filename)))
            throw new IOException("Unable to rename " + tempName + " to " + filename);
    }
}
