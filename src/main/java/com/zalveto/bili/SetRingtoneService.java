/*
 * Runs each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * sound type and calls setRingtone, then turns the result, or any IOException or RuntimeException,
 * into the reply broadcast. setRingtone builds the MediaStore row and writes the file by one of
 * two paths chosen by SDK level. Both paths fill the file through open, which yields the asset or
 * HTTP stream, and copy, which drains it. The new uri becomes the default only after the bytes and
 * the row both exist.
 */
package com.zalveto.bili;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist track the phone's ringtone, notification or alarm sound: copies it (from the
 * assets or its URL) into the matching public folder, adds it to MediaStore, sets it as the
 * default, and answers with a local broadcast RINGTONE_SET or ERROR that carries RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.zalveto.bili.SetRingtoneService.";
    public static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ACTION_ERROR = PREFIX + "ERROR";
    /**
     * Applied separately to connecting and to each read, so a slow but steady download is not cut
     * off after 30 s in total.
     */
    private static final int TIMEOUT_MS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A missing extra means the ringtone; the same value goes back in the reply so the
        // receiver knows which sound was set or failed.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean set;
        try {
            set = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                    intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
        } catch (final IOException | RuntimeException e) {
            // RuntimeException covers SecurityException (no WRITE_SETTINGS or storage access).
            set = false;
        }
        final Intent reply = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Because the reply carries the default category, a receiver's filter must list that
        // category too in order to match.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setRingtone(final AudioItem item, final String folder, final int type) throws IOException {
        // With no item or uri, the answer is ERROR and storage is never touched.
        if (item == null || item.uri == null) {
            return false;
        }
        final String name = Uri.parse(item.uri).getLastPathSegment();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType(name));
        // For a valid type exactly one of the three flags is true. Any other type is rejected by
        // directoryFor with IllegalArgumentException before anything is written, which ends as
        // ERROR.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // The public folders are on external storage.
        final ContentResolver resolver = getContentResolver();
        final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        final Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore makes the file in the public folder and opens it for us.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
            uri = resolver.insert(table, values);
            if (uri == null) {
                return false;
            }
            // If the copy fails, the inserted row is deleted so MediaStore keeps no empty entry,
            // and the exception is rethrown to become ERROR.
            try (OutputStream out = resolver.openOutputStream(uri)) {
                copy(open(item, folder), out);
            } catch (final IOException | RuntimeException e) {
                resolver.delete(uri, null, null);
                throw e;
            }
        } else {
            final File directory = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            directory.mkdirs();
            final File file = new File(directory, name);
            // A row left from setting the same file before goes first, as it may take the file along.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            try (OutputStream out = new FileOutputStream(file)) {
                copy(open(item, folder), out);
            } catch (final IOException e) {
                // The partial file is removed before rethrowing; no row exists for it yet, because
                // the insert below runs only after a complete copy.
                file.delete();
                throw e;
            }
            // Before Q the row points at the file by its absolute path.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            uri = resolver.insert(table, values);
            if (uri == null) {
                return false;
            }
        }
        // The default is stored as the content uri of the new row, not as a file path.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    private static String directoryFor(final int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static String mimeType(final String name) {
        final String type = URLConnection.guessContentTypeFromName(name);
        return type != null ? type : "audio/*";
    }

    /** Copies the track to out and closes the track. */
    private static void copy(final InputStream track, final OutputStream out) throws IOException {
        // The track is closed here even when a read or write fails; out stays open for the
        // caller's try-with-resources to close.
        try (InputStream in = track) {
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }

    private InputStream open(final AudioItem item, final String folder) throws IOException {
        if (item.isAsset()) {
            // A folder of "sounds" and a uri of "bell.mp3" open the asset "sounds/bell.mp3"; a
            // null or empty folder opens "bell.mp3" from the assets root.
            return getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        }
        final HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        final int code = connection.getResponseCode();
        // Any status other than 200 fails the request before a byte is copied, so the caller's
        // cleanup removes the new row or the empty file.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code);
        }
        return connection.getInputStream();
    }
}
