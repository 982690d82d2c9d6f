package com.zalveto.bili;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the service's current one (action
 * SET_DOWNLOADED: KEY downloaded at PATH in AUDIO_CACHE_FILENAME), saves that file, and replies
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 0x0ca5e002;
    private static final String EXTRA = "com.zalveto.bili.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.zalveto.bili.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        boolean saved = false;
        if (filename != null && filename.length() > 0 && key != null && key.length() > 0) {
            try {
                // The registered map if any, so its holder sees the change; else the file; else a
                // new map.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        map = AudioCacheMap.read(this, filename, null);
                    } catch (FileNotFoundException e) {
                        map = new AudioCacheMap(null);
                    }
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                AudioCacheMap.write(this, filename, map);
                saved = true;
            } catch (IOException | JSONException ignored) {
                // Replied as ERROR below
            }
        }
        Intent reply;
        if (saved) {
            reply = new Intent("com.zalveto.bili.AudioCacheUpdater.broadcast.SAVED");
            reply.putExtra(EXTRA + "PATH", path);
            reply.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
            if (autoplayIntent != null)
                reply.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        } else {
            reply = new Intent("com.zalveto.bili.AudioCacheUpdater.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
