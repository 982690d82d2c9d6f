/*
 * Keeps the audio download cache for the current cache file and drives the helper services that
 * load it, save it, download into it and update other cache files. Callers reach it through the
 * AudioCacheManager methods, a binder, or start intents handled in onStartCommand. Each helper
 * reports back by local broadcast to one of four inner receivers that onCreate registers and
 * onDestroy removes. The receivers update the current AudioCacheMap, whose status callbacks mark
 * the cache dirty and are re-broadcast under AudioCache actions. A static filename-to-map registry
 * is open to other classes, and the count of started downloads decides when the foreground
 * notification ends and an unsaved cache is written out.
 */
package com.zalveto.bili;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each running operation is tracked by a field naming its file. loadingFilename and savingFilename
 * block a second start for the same file until a matching reply clears them, and replies naming
 * any other file are ignored.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Prefix for the per-file flags kept in this class's private preferences; a file named
     * "a.cache" is flagged under the key "notfound_a.cache".
     */
    private static final String KEY_NOTFOUND = "notfound_";
    /**
     * Static and created lazily by the first registration, so registrations outlive any single
     * service instance in the process. As a ConcurrentHashMap it takes puts, removes and gets from
     * several threads without outside locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps; // filename -> cache map

    /**
     * Reads the flag that markNotFound sets when a merge-and-delete load finds the file missing or
     * consumes it. An empty name returns false without reading preferences, and so does a name
     * that was never flagged, because the lookup defaults to false.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (preferences != null)
                return preferences.getBoolean(KEY_NOTFOUND + filename, false);
        }
        return false;
    }

    /**
     * Sets the flag read by isNotFound. apply() writes to disk asynchronously, but the in-memory
     * preferences hold the new value at once, so an isNotFound call right after returns true.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(
                    AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean(KEY_NOTFOUND + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Register a cache map for a filename.
     *
     * @param filename the filename.
     * @param map      the cache map. If null, de-registers the map instead.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        // Null or empty names are ignored, so the registry never holds an empty key. Registering a
        // second map under a name replaces the first one, and passing null removes the entry.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Gets the cache map for a filename.
     *
     * @param filename the filename.
     * @return the cachemap, or null if not present.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null both for an unknown name and before any map was ever registered, since the
        // registry only exists after the first registration.
        if (filename != null && filename.length() > 0 && cacheMaps != null)
            return cacheMaps.get(filename);
        return null;
    }

    /**
     * Name of the file whose map is cacheMap. The empty string means no file has been chosen yet;
     * the SAVE_CACHE and LOAD_CACHE actions fall back to this name when they carry none.
     */
    String currentFilename = "";
    /**
     * Shared by every map this service adopts, so delete results from any of them are
     * re-broadcast: success as DELETED, failure as ERROR with the uri in the file extra and a
     * localized message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String uri, String filename, boolean success) {
            if (success)
                broadcastDeleted(uri, filename);
            else
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename));
        }
    };
    /**
     * The map that all item getters and setters act on. switchFile and a merge-and-delete load
     * replace it, and onDestroy sets it to null, which the null checks in the methods below cover.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
    LocalBroadcastManager broadcastManager;
    /**
     * File a loader service was started for. loadFile refuses to start another load of the same
     * name until a matching loader reply resets this to empty.
     */
    private String loadingFilename;
    /**
     * File a saver service was started for. startSaver skips a repeat request for that name, only
     * saver replies naming it are acted on, and each of those resets it to empty.
     */
    private String savingFilename;
    /**
     * Name of a file to load once the running save ends. The saver receiver loads it after SAVED,
     * CANCELLED or ERROR, and loadFile clears it when it starts that same file directly.
     */
    private String queuedFilename = "";
    /**
     * lastSavedTime and lastTouchTime are wall-clock milliseconds; the cache counts as unsaved
     * while the last touch is newer than the last acknowledged save. Both start at 0, so a fresh
     * service is clean until its first touch.
     */
    private long lastSavedTime;
    private long lastTouchTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheManager.StatusListener statusListener;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Source uris of downloads in flight. Once the last one is removed the set is replaced by
     * null, and every check treats null as empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of downloads this service started and has not yet seen finish. Each finishing reply
     * lowers it and clamps it at zero; reaching zero saves a dirty cache and removes the
     * foreground notification.
     */
    private int activeDownloads;

    /**
     * Like the other broadcast helpers, this sends through the process-local broadcast manager
     * with the default category, so only in-app receivers whose filters include that category get
     * it.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalveto.bili.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Listeners can tell this generic error from broadcastErrorMessage by the empty file extra and
     * the missing ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        // Internal error (not bound to a specific media)
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass a source uri as filename, so the FILE extra can hold a uri rather than a cache
     * file name.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalveto.bili.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.FROM_URI", fromUri);
        intent.putExtra("com.zalveto.bili.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * True once a status change was recorded after the latest save acknowledgement; equal stamps
     * count as saved.
     */
    private boolean isDirty() {
        return lastTouchTime > lastSavedTime;
    }

    /**
     * Only the current file's map is saved here; maps of other registered files are not written.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Ignores empty names, a null map and a name whose save is still running. The saver intent
     * carries only the file name, so the map is put in the static registry under that name first.
     * ContextCompat starts it as a foreground service on API level O and later, which obliges the
     * saver to call startForeground soon after starting.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null
                && filename.length() > 0
                && map != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            intent.putExtra("com.zalveto.bili.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Built once and reused for the first display and every progress update, so text and progress
     * set on it persist between calls; setOnlyAlertOnce keeps repeated updates silent. The channel
     * id has to match the one created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * As a set it ignores a uri added twice, as happens when DOWNLOADING arrives for a download
     * started here.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Makes filename the current cache file. With no registered map, a fresh one is registered
     * under the name and a load is started, so the cache is empty until the loader reports back.
     * With a registered map, that map takes this service's listeners and, if usePrevious is set,
     * is merged with the map being replaced first. Example: switching from A to an already
     * registered B with usePrevious true calls merge on B's map with A's, then B's map becomes
     * current.
     */
    final void switchFile(String filename, boolean usePrevious) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = itemListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.statusListener = itemListener;
            map.deleteListener = deleteListener;
            // The identity check keeps a map from being merged with itself.
            if (usePrevious && cacheMap != null && map != cacheMap)
                map.merge(cacheMap);
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the download was started, is already in flight, or the file is already
     * cached on disk; false for an empty uri, no current map, or no network. Example: for a uri
     * cached earlier whose file still exists and overwrite false, the item is set READY,
     * ALREADY_IN_CACHE is broadcast and nothing is fetched.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Check if already downloading and proceed
        if (isPending(fromUri)) {
            return true;
        }

        // Start the download
        if (cacheMap != null
                && fromUri != null
                && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // File is present and no overwrite param, update status
                String toPath = cacheMap.getFilePath(fromUri);
                // A cache entry whose file has vanished from disk falls through and is downloaded
                // again.
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    Intent alreadyCachedIntent = new Intent();
                    alreadyCachedIntent.setAction("com.zalveto.bili.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyCachedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyCachedIntent.putExtra("com.zalveto.bili.extra.FROM_URI", fromUri);
                    alreadyCachedIntent.putExtra("com.zalveto.bili.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(alreadyCachedIntent);
                    return true;
                }
            }
            // Without a network nothing changes and false is returned; the item keeps its earlier
            // status.
            if (NetworkUtil.isAvailable()) {
                // Initialise download
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The cache directory is created before the target path is chosen. The result of
                // mkdirs is ignored because it is also false when the directory already exists.
                File dir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // A new target path is generated and stored on the item, replacing any earlier
                // path for this uri, and the downloader is told to write there.
                String toPath = cacheMap.createFilePath(fromUri);
                cacheMap.setFilePath(fromUri, toPath);
                // The current cache file name, the autoplay flag and the autoplay intent go into
                // this intent; the receiver below reads these same extras from the downloader's
                // replies to decide whether a reply belongs to the current map and what to start
                // afterwards.
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.zalveto.bili.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.zalveto.bili.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.zalveto.bili.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.zalveto.bili.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.zalveto.bili.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.zalveto.bili.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.zalveto.bili.extra.AUTOPLAY_INTENT", autoplayIntent);
                downloadIntent.putExtra("com.zalveto.bili.extra.OVERWRITE", overwrite);
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                downloadIntent.putStringArrayListExtra("com.zalveto.bili.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Display download notification; only a started download counts, since only its
                // reply lowers the count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                ++activeDownloads;
                // Every start reuses the same notification id, so repeated calls refresh the one
                // shared notification instead of adding new ones.
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the loader for a file unless that same file is already loading. The check is by name
     * only, so asking for B while A loads starts a second loader and replaces loadingFilename, and
     * replies about A then no longer match it.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalveto.bili.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A file queued for after a save leaves the queue once it is loaded directly.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Attached to every adopted map. Each status change stamps the touch time, which makes the
     * cache dirty, then is re-broadcast and passed to the optional external listener.
     */
    private AudioCacheManager.StatusListener itemListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.touch();
            AudioCacheService.this.broadcastStatusChange(key, status);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    private void touch() {
        lastTouchTime = System.currentTimeMillis();
    }

    /**
     * This setter and the ones below forward to the current map and do nothing once it is null.
     */
    @Override
    public final void setItemStatus(String uri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    @Override
    public final void setItemDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(uri, downloaded);
    }

    /**
     * Saves a playback position in milliseconds for the entry.
     */
    final void setPosition(String uri, long position) {
        if (cacheMap != null)
            cacheMap.setPosition(uri, position);
    }

    /**
     * Returns true whenever the uri has a cache entry, even with no recorded path or a file
     * already gone, and false otherwise. An existing file is deleted through FileDeleteTask, so
     * true only means deletion was requested; the result arrives later as DELETED or ERROR from
     * the callback.
     */
    @Override
    public final boolean deleteCachedFile(final String uri) {
        if (cacheMap != null
                && uri != null
                && uri.length() > 0
                && cacheMap.isCached(uri)) {
            final String filename = cacheMap.getFilePath(uri);
            if (filename != null && filename.length() > 0) {
                final File file = new File(filename);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // After a successful delete the item stays in the cache as not
                                // downloaded and READY, so a later download can fetch it again.
                                cacheMap.setDownloaded(uri, false);
                                cacheMap.setStatus(uri, CacheItem.Status.READY);
                                broadcastDeleted(uri, filename);
                            } else {
                                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filename)); // Report failure
                            }
                        }
                    }).execute(filename);
                    return true;
                } else {
                    cacheMap.setDownloaded(uri, false);
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        // With no map this returns CacheItem.empty() rather than null, just as getFilePath below
        // returns an empty string.
        return (cacheMap != null) ? cacheMap.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final boolean hasItem(String uri) {
        return (cacheMap != null) && cacheMap.hasItem(uri);
    }

    @Override
    public final boolean isCached(String uri) {
        return (cacheMap != null) && cacheMap.isCached(uri);
    }

    @Override
    public final String getFilePath(String uri) {
        return (cacheMap != null) ? cacheMap.getFilePath(uri) : "";
    }

    @Override
    public final boolean enqueueDownload(String uri) {
        // Requests a plain download that keeps an existing cached file and does not autoplay.
        return download(uri, false, false, null);
    }

    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * A null set means nothing is in flight, and a null uri is never pending.
     */
    final boolean isPending(String uri) {
        return pendingDownloads != null
                && uri != null
                && pendingDownloads.contains(uri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder holding this service, so bound clients call its methods
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager has to exist before any receiver is registered or any broadcast is
        // sent, so it is set first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels only exist from API level O. This one is low importance, hidden on the lock
        // screen and has no badge, lights or vibration; creating it again with the same id does
        // not change those settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannels, depending on SDK version.
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Initialise the cache
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);
        // Whether a map was kept or newly made, it has to report status changes to this service.
        cacheMap.statusListener = itemListener;

        // Register the FileDownloaderReceiver
        if (downloaderReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onDestroy
            // unregisters it and nulls the field again.
            IntentFilter downloaderFilter = new IntentFilter("com.zalveto.bili.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.zalveto.bili.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.zalveto.bili.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.zalveto.bili.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.zalveto.bili.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }

        // Register the AudioCacheSaverReceiver
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.zalveto.bili.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.zalveto.bili.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.zalveto.bili.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starting with empty names means no save or load is recorded as running.
                savingFilename = "";
            }
        }

        // Register the AudioCacheLoaderReceiver
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.zalveto.bili.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.zalveto.bili.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.zalveto.bili.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.zalveto.bili.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }

        // Register the AudioCacheUpdater
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.zalveto.bili.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.zalveto.bili.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.zalveto.bili.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Tear down broadcast receivers
        if (downloaderReceiver != null) {
            // Receivers are removed first, so no late helper reply can change the map while it is
            // saved and released below.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cachemap if needed
        saveIfChanged();

        // Discard the cache if applicable
        if (cacheMap != null) {
            // The map may stay in the static registry after this service is gone, so its listeners
            // are detached to stop it calling into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all of them
        // had unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch handles one AudioCache action; SET_ITEM and unknown actions do nothing.
        String action = intent.getAction();
        if (action.equals("com.zalveto.bili.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.zalveto.bili.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file if one is set; otherwise the
            // empty name reaches startSaver, which ignores it.
            String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                if (currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
            // With ONLY_IF_CHANGED set, a clean cache is not saved again; without it the save is
            // requested regardless, subject to the checks in startSaver.
            if (!intent.getBooleanExtra("com.zalveto.bili.extra.ONLY_IF_CHANGED", false) || isDirty())
                saveCache(filename);
        } else if (action.equals("com.zalveto.bili.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
            // Same fallback as for saving: an empty name reloads the current file, unless it is
            // already loading.
            loadFile((filename == null || filename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0
                    ? currentFilename : filename);
        } else if (action.equals("com.zalveto.bili.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.zalveto.bili.AudioCache.action.DOWNLOAD")) {
            // The boolean result is dropped here; the outcome reaches listeners through the
            // broadcasts.
            download(
                    intent.getStringExtra("com.zalveto.bili.extra.FROM_URI"),
                    intent.getBooleanExtra("com.zalveto.bili.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.zalveto.bili.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.zalveto.bili.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.zalveto.bili.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.zalveto.bili.extra.FROM_URI"));
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it just to
        // deliver a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The status goes out as its enum name, so receivers convert it back with valueOf to compare
     * it.
     */
    private void broadcastStatusChange(String uri, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.zalveto.bili.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalveto.bili.extra.STATUS", status.name());
        intent.putExtra("com.zalveto.bili.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Handler for all broadcasts sent from the {@link FileDownloader}.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.zalveto.bili.extra.AUDIO_CACHE_FILENAME");
            // current is true when the reply names the cache file that is current now. Replies for
            // another file are still handled when the current map has the uri, so one download can
            // update both maps.
            boolean current = filename != null && filename.equals(currentFilename);
            if ("com.zalveto.bili.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalveto.bili.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.zalveto.bili.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    // Marks the uri as in flight even if this service did not start it, so later
                    // replies for it pass the pending checks.
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.zalveto.bili.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.zalveto.bili.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("com.zalveto.bili.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            if ("com.zalveto.bili.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalveto.bili.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {

                    if (current || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalveto.bili.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // Autoplay fires only after the item is marked downloaded; an autoplay
                        // intent already cancelled by its owner is ignored.
                        if (intent.getBooleanExtra("com.zalveto.bili.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.zalveto.bili.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Taken before the uri leaves the pending set, since removing it would
                        // make isPending false.
                        boolean wasPending = isPending(fromUri) || current;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toPath);

                        // Only a download counted as in flight lowers the counter. The clamp at
                        // zero covers replies for downloads never counted, such as ones made
                        // pending only by DOWNLOADING. When the last one ends, a dirty cache is
                        // saved and the notification is removed.
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // Relay to another cachemap
                    if (!current) {
                        // When the reply belongs to another cache file, the updater is asked to
                        // mark the item downloaded in that file, with all downloader extras plus
                        // the file name, key and path. This runs even when the current map also
                        // held the uri and was updated above.
                        String toPath = intent.getStringExtra("com.zalveto.bili.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent relayIntent = new Intent("com.zalveto.bili.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                                relayIntent.putExtras(intent.getExtras());
                            relayIntent.putExtra("com.zalveto.bili.extra.AUDIO_CACHE_FILENAME", filename);
                            relayIntent.putExtra("com.zalveto.bili.extra.KEY", fromUri);
                            relayIntent.putExtra("com.zalveto.bili.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, relayIntent);
                        }
                    }
                }
            }

            if ("com.zalveto.bili.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalveto.bili.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || cacheMap.hasItem(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.zalveto.bili.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.zalveto.bili.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.zalveto.bili.extra.TO_PATH");
                    String contentText = filePath != null ? filePath : "";
                    if (filePath != null) {
                        // The notification shows only the file name: for "/music/cache/a1.mp3" the
                        // text is "a1.mp3". A backslash is looked for only when there is no slash,
                        // and a path with neither is shown whole.
                        int index = filePath.lastIndexOf('/');
                        if (index < 0)
                            index = filePath.lastIndexOf('\\');
                        if (index >= 0)
                            contentText = filePath.substring(index + 1);
                    }

                    // The shared builder keeps this text and bar for the next update, and reusing
                    // the foreground id replaces the notification in place.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.zalveto.bili.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalveto.bili.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || cacheMap.hasItem(fromUri))) {
                    // The item is marked CANCELLED even when it was not in flight here; only
                    // in-flight downloads change the counter.
                    cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.zalveto.bili.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalveto.bili.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && (current || cacheMap.hasItem(fromUri))) {
                    // A downloader message is forwarded with the uri as the file; without one, the
                    // generic error with an empty file is sent.
                    cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.zalveto.bili.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.zalveto.bili.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.zalveto.bili.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.zalveto.bili.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else
                        broadcastError();
                    // Same finishing steps as for a cancelled download.
                    if (current || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handler for all broadcasts sent from the {@link AudioCacheSaver}.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalveto.bili.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                // Replies for any file other than the one being saved are ignored, so a late reply
                // from an earlier save cannot clear the current one.
                if (filename != null && filename.equals(savingFilename)) {
                    // The save stamp is taken when this reply arrives, and the cache stays clean
                    // until the next touch.
                    lastSavedTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.zalveto.bili.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.zalveto.bili.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // Load next queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        // The queued load starts only after the save has ended, so it never runs
                        // alongside the save.
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.zalveto.bili.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                // A cancelled save leaves the save stamp unchanged, so the cache stays dirty and a
                // later save request or finished download batch writes it again.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    // Load next queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }

            if ("com.zalveto.bili.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // The error goes out without a file name, and as after a cancel the cache
                    // stays dirty.
                    broadcastError();
                    savingFilename = "";

                    // Load next queued
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handler for all broadcasts sent from the {@link AudioCacheLoader}.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.zalveto.bili.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE marks a load whose content is folded into the current cache
                    // instead of switched to; the loaded file is then deleted and flagged not
                    // found. Without the flag, a load only counts when it names the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalveto.bili.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge into the current cache and delete the file
                        boolean mergedAndDeleted = false;
                        // Nothing happens, and no LOADED is sent, if the loaded file is the
                        // current one or no map is registered under its name.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.statusListener = itemListener;
                                map.deleteListener = deleteListener;
                                // The loaded map is merged with the current one and then becomes
                                // current, registered under the current file name, so the current
                                // file keeps its name but holds the merged content.
                                if (map != cacheMap && cacheMap != null)
                                    map.merge(cacheMap);
                                cacheMap = map;
                                registerCacheMap(currentFilename, cacheMap);

                                // Delete the file if present
                                File file = getFileStreamPath(filename);
                                // The file sits in the app's private files directory; it is
                                // deleted through FileDeleteTask and the result is not checked.
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    }).execute(filePath);
                                }

                                // Flagging the name makes isNotFound report true for it from now
                                // on, and its registry entry is dropped just after.
                                markNotFound(AudioCacheService.this, filename);

                                // Remove the cache map
                                if (filename != null && filename.length() > 0 && cacheMaps != null)
                                    cacheMaps.remove(filename);

                                mergedAndDeleted = true;
                            }
                        }
                        // touch makes the merged cache dirty, so it is written under the current
                        // name at the next save.
                        if (mergedAndDeleted) {
                            touch();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If current, switch cache
                        switchFile(filename, true);
                        // After switchFile has picked up the map registered for this file, a
                        // queued request for it is dropped, the cache is marked dirty and LOADED
                        // is sent.
                        if (filename.equals(queuedFilename))
                            queuedFilename = "";
                        touch();
                        broadcastLoaded(filename);
                        // Cleared last, which lets loadFile start this file again later.
                        loadingFilename = "";
                    }
                }
            }

            if ("com.zalveto.bili.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }

            if ("com.zalveto.bili.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalveto.bili.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete load a missing file is only flagged, with no error
                // broadcast; for a normal load of the file in progress a generic error is sent.
                if (mergeAndDelete) {
                    // Just mark not found
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }

            if ("com.zalveto.bili.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalveto.bili.extra.MERGE_AND_DELETE", false);
                // Errors in a merge-and-delete load are silent and leave the file unflagged, so
                // isNotFound still reports false for it.
                if (mergeAndDelete) {
                    // Do nothing on error
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handler for external save states sent from the {@link AudioCacheUpdater}.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // These replies follow updater requests such as the relay of downloads for other cache
            // files above.
            if ("com.zalveto.bili.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.zalveto.bili.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String toPath = intent.getStringExtra("com.zalveto.bili.extra.PATH");

                    // Autoplay if requested
                    if (intent.getBooleanExtra("com.zalveto.bili.extra.AUTOPLAY", false)) {
                        // The relay copied all downloader extras, so an autoplay request survives
                        // into this reply and runs once the other file has been updated.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.zalveto.bili.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                    }

                    // Check if we're downloading and update status
                    if (isPending(uri)) {
                        // A pending uri gets the same finishing steps as a direct download; either
                        // way DOWNLOADED is broadcast with the updater's path.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(uri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // Otherwise relay
                        broadcastDownloaded(uri, toPath);
                    }
                }
            }

            if ("com.zalveto.bili.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.zalveto.bili.extra.KEY");
                // Cancel replies only matter for uris still in flight; others are ignored and
                // nothing is broadcast.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.zalveto.bili.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.zalveto.bili.extra.KEY");
                // As with a cancel, the updater's error is not re-broadcast; it only ends the
                // pending download.
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

}
