package com.zalveto.bili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does the host's part, as Android would: launches Audio465196, hands the services that it binds
 * to real instances of the project's own classes, and runs every intent it starts.
 */
final class Host {
    final Application app = freshBroadcasts(RuntimeEnvironment.getApplication());
    final AudioService audioService = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
    ActivityController<Audio465196> controller;
    Audio465196 activity;

    Host() {
        // Statics outlive a test in Robolectric's sandbox, as they would outlive a screen.
        Audio465196_PlaylistManager.setCurrentPlaylist(null);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.zalveto.bili.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** LocalBroadcastManager is a static singleton: drop it, so earlier tests' screens hear nothing. */
    private static Application freshBroadcasts(Application app) {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    Audio465196 launch() {
        controller = Robolectric.buildActivity(Audio465196.class).setup();
        activity = controller.get();
        deliver();
        return activity;
    }

    /** Runs the main looper and each started service intent until nothing is left to do. */
    void deliver() {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    /** Delivers as deliver() does, until done holds (background tasks included), for 10 s at most. */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            deliver();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        String action = intent.getAction();
        // The bind intents of the two bound services stand in the same queue: they start nothing.
        if (name.equals(AudioService.class.getName())) {
            if (!"com.zalveto.bili.audio.action.START".equals(action)) {
                audioService.onStartCommand(intent, 0, 1);
            }
        } else if (name.equals(AudioCacheService.class.getName())) {
            if (action != null) {
                cacheService.onStartCommand(intent, 0, 1);
            }
        } else {
            try {
                Robolectric.buildIntentService((Class<IntentService>) Class.forName(name), intent)
                        .create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static String text(View view) {
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private static String shown(View view) {
        return view != null && view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /** What the screen shows: the title, each row, the track title and the play/pause buttons. */
    String describe() {
        StringBuilder out = new StringBuilder();
        out.append("title: ").append(activity.getSupportActionBar().getTitle()).append('\n');
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append("row ").append(i).append(": ").append(rowText(list.getChildAt(i))).append('\n');
        }
        out.append("track: ").append(text(activity.findViewById(R.id.track_title))).append('\n');
        out.append("time: ").append(text(activity.findViewById(R.id.time_current)))
                .append(" / ").append(text(activity.findViewById(R.id.time_total))).append('\n');
        out.append("play: ").append(shown(activity.findViewById(R.id.play)))
                .append(", pause: ").append(shown(activity.findViewById(R.id.pause))).append('\n');
        return out.toString();
    }

    private static String rowText(View row) {
        if (row instanceof TextView) {
            return text(row);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; row instanceof ViewGroup && i < ((ViewGroup) row).getChildCount(); i++) {
            String part = rowText(((ViewGroup) row).getChildAt(i));
            if (part.length() > 0) {
                out.append(out.length() > 0 ? " " : "").append(part);
            }
        }
        return out.toString();
    }

    /** Draws the window into a PNG (needs the native graphics mode). */
    void screenshot(File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
