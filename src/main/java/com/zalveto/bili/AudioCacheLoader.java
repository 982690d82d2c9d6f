package com.zalveto.bili;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app file FILENAME into a cache map, registers it with {@link AudioCacheService} under
 * that name, and replies LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("com.zalveto.bili.extra.FILENAME");
        String result;
        if (filename == null || filename.length() == 0) {
            result = "ERROR";
        } else {
            try {
                // The service attaches its own listeners when it takes the map up.
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename, null));
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException | JSONException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent("com.zalveto.bili.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.zalveto.bili.extra.FILENAME", filename);
        reply.putExtra("com.zalveto.bili.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.zalveto.bili.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
