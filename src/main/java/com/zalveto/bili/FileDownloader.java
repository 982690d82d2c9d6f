package com.zalveto.bili;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file per intent over HTTP, one at a time, and reports each step with local
 * broadcasts. A CANCEL intent stops the running or queued downloads of its FROM_URI.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.zalveto.bili.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.zalveto.bili.FileDownloader.broadcast.";
    private static final String EXTRA = "com.zalveto.bili.extra.";
    /**
     * A PROGRESS broadcast is sent at most once per this many bytes, and at the end.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Uris whose downloads are cancelled. onStartCommand adds a uri on the main thread; the worker
     * checks it before and during each download, and takes it out when the CANCEL intent itself
     * comes up in the queue, so only downloads queued before the CANCEL are affected.
     */
    private final Set<String> cancelledUris =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches the download that
     * is running on the worker thread. The CANCEL is still queued, see {@link #cancelledUris}.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (uri != null)
                cancelledUris.add(uri);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            if (fromUri != null)
                cancelledUris.remove(fromUri);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            sendError(intent, "Missing download source or destination");
            return;
        }
        if (cancelledUris.contains(fromUri)) {
            send(intent, "CANCELLED");
            return;
        }
        send(intent, "DOWNLOADING");
        download(intent, fromUri, toPath);
    }

    /**
     * Writes the response to TO_PATH plus ".part" and renames it to TO_PATH once complete. The
     * partial file is deleted on error or cancel.
     */
    private void download(Intent intent, String fromUri, String toPath) {
        File target = new File(toPath);
        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null && accept.length() > 0)
                connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refused != null) {
                for (String type : refused) {
                    if (contentType.toLowerCase().startsWith(type.toLowerCase())) {
                        sendError(intent, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            long total = connection.getContentLength();
            File dir = target.getParentFile();
            if (dir != null)
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            long done = 0;
            long lastReported = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelledUris.contains(fromUri)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    if (done - lastReported >= PROGRESS_STEP) {
                        sendProgress(intent, done, total);
                        lastReported = done;
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                //noinspection ResultOfMethodCallIgnored
                partFile.delete();
                send(intent, "CANCELLED");
                return;
            }
            sendProgress(intent, done, total);
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            if (!partFile.renameTo(target))
                throw new IOException("Unable to rename " + partFile + " to " + target);
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
            sendError(intent, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * A broadcast of the given kind that echoes the request's extras.
     */
    private Intent reply(Intent request, String kind) {
        Intent intent = new Intent(BROADCAST + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if (autoplayIntent != null)
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        return intent;
    }

    private void send(Intent request, String kind) {
        broadcastManager.sendBroadcast(reply(request, kind));
    }

    private void sendProgress(Intent request, long done, long total) {
        Intent intent = reply(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", done);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = reply(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }
}
