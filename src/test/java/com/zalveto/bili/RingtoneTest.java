/*
 * Sets tracks of the launched screen as ringtone, notification or alarm sound through
 * onContextItemSelected. The item's group picks the sound (1 ringtone, 2 notification, 3 alarm)
 * and its id picks the row. SetRingtoneService answers with local broadcasts, which launch records
 * in replies by their last word, SET or ERROR. The tests walk the two gates before a sound is set:
 * the app op for modifying system settings, with its confirm dialog and settings screen, and the
 * storage permission, with its rationale dialog. They also cover refusals shown as toasts and
 * failed copies, and assertSound checks the MediaStore row and copied file behind the type's
 * default URI.
 */
package com.zalveto.bili;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_SETTINGS;
import static android.app.AppOpsManager.*;
import static android.content.DialogInterface.*;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.*;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Set as ringtone, notification or alarm sound from a row's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
    private final List<String> replies = new ArrayList<>();
    private Host host;
    private Audio465196 activity;

    /**
     * Grants exactly the given permissions, mounts storage, and sets the settings app op to
     * allowed only when WRITE_SETTINGS is among them.
     */
    private void launch(String... permissions) {
        host = new Host();
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(permissions);
        activity = host.launch();
        writeSettings(List.of(permissions).contains(WRITE_SETTINGS));
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent reply) {
                // The greedy pattern drops everything up to the last dot or underscore, leaving
                // the action's final word.
                replies.add(reply.getAction().replaceAll(".*[._]", ""));
            }
        }, filter);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() throws Exception {
        launch(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        for (int group = 1; group <= 3; group++) {
            // Group g with row g - 1: row 0 becomes the ringtone, row 1 the notification sound and
            // row 2 the alarm sound.
            choose(group, group - 1);
        }
        assertSound(TYPE_RINGTONE, asset(0));
        assertSound(TYPE_NOTIFICATION, asset(1));
        assertSound(TYPE_ALARM, asset(2));
        assertEquals(List.of("SET", "SET", "SET"), replies);
    }

    @Test
    public void writeSettingsConfirmAndScreen() throws Exception {
        launch(WRITE_EXTERNAL_STORAGE);
        // Declined, cancelled, refused on the screen: dropped; a later return finds nothing.
        for (int way = 0; way < 4; way++) {
            writeSettings(false);
            choose(3, 2);
            if (way == 1) {
                dialog(R.string.write_settings_permission_request).cancel();
            } else {
                click(R.string.write_settings_permission_request, way == 0 ? BUTTON_NEGATIVE : BUTTON_POSITIVE);
            }
            if (way > 1) {
                ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
                assertEquals(50, screen.requestCode);
                assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", screen.intent.getAction());
                // Only way 3 allows the op before the screen returns, so only that way sets the
                // alarm.
                writeSettings(way == 3);
                shadowOf(activity).receiveResult(screen.intent, 0, null);
            }
            host.deliver();
            // No second screen opens after the result.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
            writeSettings(true);
            // A later result with code 50 finds no pending request, so the single SET comes from
            // way 3.
            activity.onActivityResult(50, 0, null);
            host.deliver();
        }
        assertEquals(List.of("SET"), replies);
        assertSound(TYPE_ALARM, asset(2));
    }

    @Test
    public void storagePermissionSteps() throws Exception {
        launch(WRITE_SETTINGS);
        // With the rationale on, choosing an item first shows the explanation dialog; accepting it
        // requests the permission with the group as request code.
        rationale(true);
        choose(1, 0);
        click(R.string.file_save_permission_request, BUTTON_POSITIVE);
        // When denied, nothing is set and no broadcast arrives.
        answer(1, PERMISSION_DENIED);
        choose(2, 0);
        click(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        // Declining the rationale requests nothing, so the last request still has code 1.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        rationale(false);
        // Without a rationale the request goes out at once with code 3, and when it is granted the
        // pending alarm is set.
        choose(3, 2);
        answer(3, PERMISSION_GRANTED);
        assertSound(TYPE_ALARM, asset(2));
        assertEquals(List.of("SET"), replies);
        assertNull(getLatestToast());
    }

    @Test
    public void refusalsWithTheirToasts() throws Exception {
        launch(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        // Read-only storage is refused with a toast before any copy.
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED_READ_ONLY);
        choose(1, 0);
        assertEquals("Unable to set the ringtone: no external storage", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        // Row 3 is a live stream, which cannot be a notification sound.
        choose(2, 3);
        assertEquals("A live stream cannot be set as the notification sound", getTextOfLatestToast());
        assertTrue(ringtoneItem());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone type, the ringtone group leaves the context menu and choosing it is
        // refused.
        assertFalse(ringtoneItem());
        choose(1, 0);
        assertEquals("This device has no phone, so a ringtone cannot be set", getTextOfLatestToast());
        assertEquals(List.of(), replies);
        // The notification sound can still be set without a phone.
        choose(2, 0);
        assertEquals(List.of("SET"), replies);
    }

    @Test
    public void errorWhenCopyFails() throws Exception {
        launch(WRITE_SETTINGS, WRITE_EXTERNAL_STORAGE);
        try (LocalServer server = new LocalServer().serve("/tone.wav", "audio/x-wav", "RIFF tone")) {
            // An absent relative file, a path the server has no context for, and a served file;
            // the first two send ERROR.
            for (String uri : new String[]{"missing.wav", server.url("/gone.wav"), server.url("/tone.wav")}) {
                host.app.startService(new Intent(host.app, SetRingtoneService.class)
                        .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(uri, "Tone", "", AudioItem.Type.AUDIO))
                        .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, TYPE_ALARM));
                host.deliver();
            }
        }
        assertEquals(List.of("ERROR", "ERROR", "SET"), replies);
        assertSound(TYPE_ALARM, "RIFF tone".getBytes());
        // The failed copies left no row behind.
        try (Cursor rows = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            // Only the successful copy added a MediaStore row.
            assertEquals(1, rows.getCount());
        }
    }

    /** A long press on the first row offers the ringtone item. */
    private boolean ringtoneItem() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
        // Group 1 is the ringtone group.
        return menu.findGroupIndex(1) >= 0;
    }

    private void rationale(boolean show) {
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, show);
    }

    /** What the system's "modify system settings" screen switches. */
    private void writeSettings(boolean allowed) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.app.getPackageName(), allowed ? MODE_ALLOWED : MODE_ERRORED);
    }

    /** The system's permission screen answers, delivered as Android does. */
    private void answer(int code, int result) {
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Grants or revokes first so that later permission checks agree with result, then
        // dispatches the result for STORAGE under the request code.
        shadowOf(host.app).grantPermissions(result == PERMISSION_GRANTED ? STORAGE : new String[0]);
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", code, 0, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE).putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        host.deliver();
    }

    private void choose(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.deliver();
    }

    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        return dialog;
    }

    private void click(int message, int button) {
        dialog(message).getButton(button).performClick();
        host.deliver();
    }

    /** The type's default is a flagged MediaStore row of a copy of track in the type's folder. */
    private void assertSound(int type, byte[] track) throws Exception {
        // The type constants are single bits, so the trailing zeros index the column and the
        // folder: TYPE_ALARM (4) gives 2, which selects is_alarm and Alarms.
        int i = Integer.numberOfTrailingZeros(type);
        try (Cursor row = host.app.getContentResolver().query(getActualDefaultRingtoneUri(host.app, type),
                new String[]{"_data", new String[]{"is_ringtone", "is_notification", "is_alarm"}[i]}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(new File(getExternalStorageDirectory(), new String[]{"Ringtones", "Notifications", "Alarms"}[i]),
                    file.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            // Column 1 is the type's flag, which must be set to 1.
            assertEquals(1, row.getInt(1));
        }
    }

    private byte[] asset(int row) throws Exception {
        Playlist playlist = Audio465196_PlaylistManager.getCurrentPlaylist();
        // Assets sit under the playlist's folder, so a row reads folder/uri of that item.
        try (InputStream in = host.app.getAssets().open(playlist.folder + "/" + playlist.getItem(row).uri)) {
            return in.readAllBytes();
        }
    }
}
