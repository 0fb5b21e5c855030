package com.norridex.de.passaros.offline.bara;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist track as the device's ringtone, notification or alarm sound. The screens start it
 * with the track (AUDIO_ITEM), the playlist folder its asset lies under (AUDIO_FOLDER) and the
 * RingtoneManager type (RINGTONE_TYPE). The track (the asset "folder/uri", a file on the device,
 * or the offline cache's file of a remote track) is copied to the shared folder of that sound type,
 * registered with the media store and made the default sound of that type. RINGTONE_SET or ERROR
 * is then broadcast (the screens' SetRingtoneReceiver) and a toast tells the user.
 */
public class SetRingtoneService extends Service {
    private static final String TAG = "SetRingtoneService";

    public static final String EXTRA_AUDIO_ITEM = "com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR";

    /** Requests still being worked on; the service stops when none is left. */
    private int pending;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        pending++;
        if (item != null && item.isRemote()) {
            // a remote track is set from its downloaded file in the offline cache
            bindService(new Intent(this, AudioCacheService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    AudioCacheService cache = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                    String path = cache != null ? cache.getCachedFile(item.uri) : null;
                    unbindService(this);
                    setSound(item, folder, type, path != null && path.length() > 0 ? path : null);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        } else {
            // an asset, or a file on the device
            setSound(item, folder, type, item == null || item.isAsset() ? null : Uri.parse(item.uri).getPath());
        }
        return START_NOT_STICKY;
    }

    /**
     * Copies the track (the asset, or the file at path), makes it the default sound of the type
     * and reports the outcome. A track that is neither (a remote track not in the cache) is an error.
     */
    private void setSound(AudioItem item, String folder, int type, String path) {
        boolean set = false;
        if (item != null && (item.isAsset() || path != null)) {
            try {
                InputStream in = item.isAsset()
                        ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                        : new FileInputStream(path);
                Uri sound = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
                RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
                set = true;
            } catch (IOException | RuntimeException e) {
                // a missing file, no storage, or no permission to write the system settings
                Log.w(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            }
        }
        Intent result = new Intent(set ? ACTION_RINGTONE_SET : ACTION_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
        String title = item == null ? "" : item.title != null && item.title.length() > 0 ? item.title : item.uri;
        Toast.makeText(this, getString(set ? R.string.sound_set : R.string.unable_to_set_sound, title, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        if (--pending == 0) {
            stopSelf();
        }
    }

    /**
     * Writes the track into the shared folder of the sound type and registers it with the media
     * store as a sound of that type only. Returns the media store uri.
     */
    private Uri store(InputStream in, String fileName, String title, int type) throws IOException {
        String dir = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.TITLE, title != null && title.length() > 0 ? title : fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri sound;
        OutputStream out = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // scoped storage: the media store creates the file in the folder
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir);
                sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                File folder = Environment.getExternalStoragePublicDirectory(dir);
                File file = new File(folder, fileName);
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new IOException("cannot create " + folder);
                }
                out = new FileOutputStream(file);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // a sound set before from the same file is registered again, not twice
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                sound = resolver.insert(table, values);
            }
            if (sound == null) {
                throw new IOException("media store refused " + fileName);
            }
            try {
                if (out == null) {
                    out = resolver.openOutputStream(sound);
                }
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                out.close();
            } catch (IOException | RuntimeException e) {
                resolver.delete(sound, null, null);
                throw e;
            }
            return sound;
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
    }

    private String getSoundTypeName(int type) {
        return getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);
    }
}
