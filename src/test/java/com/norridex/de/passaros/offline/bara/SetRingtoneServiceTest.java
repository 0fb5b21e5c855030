/*
 * Checks SetRingtoneService end to end against Robolectric's content resolver, RingtoneManager and
 * toasts. A test starts the service with the three extras a screen sends; the resolver records the
 * insert, and the file bytes go to a stream registered for the media store row. Success is judged
 * by the default sound URI, the inserted ContentValues, the bytes written, the last broadcast
 * action and the toast. Failure is judged by the sound staying unset and an ERROR broadcast. The
 * last test goes through Audio208507's context menu to show that refusing settings or storage
 * access starts no service and shows no toast.
 */
package com.norridex.de.passaros.offline.bara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The n-th media store row a test inserts (the host's media store counts them from 1). */
    private static Uri row(int n) {
        // Registered streams are keyed by URI, so a test must register on the row its insert will
        // get, or the written bytes are not captured.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(n));
    }

    /** Starts the service with the extras a screen sends; the given row's file goes to the stream. */
    private void setAs(AudioItem item, String folder, int type, Uri row, OutputStream written) {
        // The extra keys are spelled out in full, so renaming a key in the service breaks these
        // tests.
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
        // Registered before the service starts, since the service may write during startCommand.
        shadowOf(app.getContentResolver()).registerOutputStream(row, written);
        // startCommand calls onStartCommand on this thread; tests whose service may post work idle
        // the main looper before asserting.
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The most recent broadcast; fails with IndexOutOfBoundsException if the service sent
        // none.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsEachSoundTypeFromAnAssetTrack() throws Exception {
        byte[] asset;
        // The expected bytes come straight from the asset, so the test holds whatever tone_a.wav
        // contains.
        try (InputStream in = app.getAssets().open("audio/tone_a.wav")) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        // The three arrays are index-aligned: pass i sets types[i], expects folders[i] and only
        // flags[i] true; for example i = 1 is a notification saved under the notifications folder
        // with IS_NOTIFICATION true and the other two flags false.
        for (int i = 0; i < types.length; i++) {
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            setAs(new AudioItem("tone_a.wav", "Robin", "", PlayerType.AUDIO), "audio", types[i], row(i + 1), written);

            assertEquals(row(i + 1), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            assertArrayEquals(asset, written.toByteArray());
            // Insert statements pile up across passes, so pass i reads the i-th insert.
            ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(i).getContentValues();
            assertEquals(folders[i], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals("tone_a.wav", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            assertEquals("Robin", values.getAsString(MediaStore.MediaColumns.TITLE));
            for (String flag : flags) {
                // Each flag must be present and equal to whether it is this pass's flag; a missing
                // flag yields null and fails.
                assertEquals(flag.equals(flags[i]), values.getAsBoolean(flag));
            }
            assertEquals("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET", lastBroadcast());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("Robin"));
        }
    }

    @Test
    public void missingTrackIsReportedAndNothingIsSet() {
        // A track the service cannot find must leave the alarm unset, insert nothing, broadcast
        // ERROR and toast the failure.
        setAs(new AudioItem("missing.wav", "Wren", "", PlayerType.AUDIO), "audio", RingtoneManager.TYPE_ALARM, row(1),
                new ByteArrayOutputStream());

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR", lastBroadcast());
        // The toast text comes from the unable_to_set_sound string filled with the title and the
        // type's own name, here "Wren" and the alarm_sound string.
        assertEquals(app.getString(R.string.unable_to_set_sound, "Wren", app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTrackIsSetFromItsCachedFileOnly() throws Exception {
        // A URL item is no asset, so the cache service is bound before the request is made.
        String url = "https://example.org/birds/owl.mp3";
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                cache.onBind(null));
        AudioItem owl = new AudioItem(url, "Owl", "", PlayerType.AUDIO);

        // First attempt with nothing cached: the service must broadcast ERROR and leave the
        // notification sound unset.
        setAs(owl, "audio", RingtoneManager.TYPE_NOTIFICATION, row(1), new ByteArrayOutputStream());
        // Lets any work the service posted run before the broadcasts are read.
        ShadowLooper.idleMainLooper();
        assertEquals("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR", lastBroadcast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // A file is written into the cache directory and the cache records its path and downloaded
        // flag, the state a finished download would leave.
        File file = new File(app.getCacheDir(), "owl.mp3");
        byte[] track = {1, 2, 3, 4};
        Files.write(file.toPath(), track);
        cache.setLocalPath(url, file.getPath());
        cache.setDownloaded(url, true);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Row 1 again: the failed attempt inserted nothing, so this request's insert is still the
        // first one.
        setAs(owl, "audio", RingtoneManager.TYPE_NOTIFICATION, row(1), written);
        ShadowLooper.idleMainLooper();
        assertEquals("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET", lastBroadcast());
        assertEquals(row(1), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // Exactly the four cached bytes must reach the media store row.
        assertArrayEquals(track, written.toByteArray());
    }

    /** Long-presses Audio208507's first row and picks the context-menu entry with the given label. */
    private static void pick(Audio208507Test screen, int label) {
        screen.list().findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            // The entry is matched by its label text rather than position, so reordering the menu
            // is harmless; if no label matches, nothing is clicked.
            if (screen.screen.getString(label).equals(menu.getAdapter().getItem(i).toString())) shadowOf(menu).performItemClick(i);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void refusedSettingsOrStorageAccessSetsNothing() {
        // Reuses Audio208507Test's setup and screen opening instead of repeating them.
        Audio208507Test screen = new Audio208507Test();
        screen.setUp();
        ShadowActivity activity = shadowOf(screen.open());
        // Drops activities started while opening, so the next one read below is the settings
        // screen.
        activity.clearNextStartedActivities();
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // Denying the WRITE_SETTINGS app op makes Settings.System.canWrite false, which the
        // assertion confirms before the menu is used.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(app));

        // Without settings access the screen asks for it and, refused, goes no further.
        pick(screen, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        // Accepting the explanation must launch the write-settings screen for a result with
        // request code 50.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = activity.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        // Returning RESULT_CANCELED must end the flow with no runtime permission asked and no
        // service started.
        activity.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertNull(activity.getLastRequestedPermission());
        assertNull(shadowOf(app).peekNextStartedService());

        // With settings access, the storage permission is asked for; refused, nothing is set.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // With the op allowed, the same pick must go straight to the storage permission request
        // with code 1.
        pick(screen, R.string.audio_context_menu_ringtone);
        assertEquals(1, activity.getLastRequestedPermission().requestCode);
        // The denial is delivered by calling the screen's callback directly with the code it used.
        screen.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        // After the denial neither a started service nor a toast may follow.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(ShadowToast.getLatestToast());
    }
}
