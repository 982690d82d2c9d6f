package com.zalveto.bili;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME in {@link AudioCacheService} to the app file of
 * that name, and replies SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 0x0ca5e001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The small notification the cache's helper services show while in the foreground. It uses
     * the "audio_cache" channel, which AudioCacheService creates before it starts them.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved = false;
        if (map != null) {
            try {
                AudioCacheMap.write(this, filename, map);
                saved = true;
            } catch (IOException | JSONException ignored) {
                // Replied as ERROR below
            }
        }
        Intent reply = new Intent(saved
                ? "com.zalveto.bili.AudioCacheSaver.broadcast.SAVED"
                : "com.zalveto.bili.AudioCacheSaver.broadcast.ERROR");
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zalveto.bili.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
