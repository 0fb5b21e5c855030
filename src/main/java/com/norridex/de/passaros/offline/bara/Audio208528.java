/*
 * Shows one screen's list of audio tracks with playback controls, a seek bar, shuffle and repeat
 * toggles, a track-info dialog and per-track context menus for setting sounds, sharing,
 * downloading and clearing cached copies. Playback runs in AudioService, which is bound in onStart
 * and unbound in onStop; the activity drives it with intents and redraws itself from its
 * broadcasts. Audio208528_PlaylistManager loads, expands and saves the playlist in the background,
 * and the list itself passes both ways through that manager's static getCurrentPlaylist and
 * setCurrentPlaylist, with broadcasts only saying a result is ready. The activity's playlist field
 * and the service's queue are kept aligned through isSameAs checks, and shuffle and repeat choices
 * live in SharedPreferences and are reapplied to every playlist that arrives. Setting a ringtone
 * runs as a chain of write-settings and storage permission steps, with pendingRequestCode and
 * pendingRingtoneType carrying the request across the callbacks.
 */
package com.norridex.de.passaros.offline.bara;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;

import java.io.File;
import java.io.IOException;

public class Audio208528 extends AndromoActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.TrackMenuListener
{
    /**
     * This override and the ones after it, down to isToolbarEnabled, give fixed answers the base
     * activity asks for: the title and type reported for analytics, no custom window colour, the
     * parent class names from a string array, a list screen rather than a detail screen, and a
     * toolbar.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio208528_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static parentChecker, which every instance of this activity shares,
        // passing the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Receives results from Audio208528_PlaylistManager. The playlist itself is not in the intent;
     * it is read from Audio208528_PlaylistManager.getCurrentPlaylist(), so the broadcast only says a
     * result is ready.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, because it compares the service
                // queue with the list this screen showed until now. It is true when the service
                // has no queue yet or is already playing this screen's list. Computing it after
                // the assignment would compare against the new list instead.
                boolean updateQueue =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes come from SharedPreferences and are read before the swap, so the
                // user's current shuffle and repeat choice overrides whatever modes the loaded
                // file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio208528_PlaylistManager.getCurrentPlaylist();

                // When the manager holds no playlist, nothing is applied and the list already on
                // screen stays as it is.
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may move the new list's current index to the track the
                    // service is playing, so it runs before the adapter refresh; that way the
                    // highlighted row matches what is audible.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back with the modes just applied. savePlaylist also
                    // stores the list as the manager's current playlist before starting the save.
                    savePlaylist();

                    if (updateQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // The seek bar is enabled and filled only when the service is playing this
                    // list, which can first become true once the new list is in place.
                    updateSeekBar();

                    // If the service is paused on this list, blinking restarts so the paused time
                    // keeps flashing after a reload.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved list could be loaded, a full expansion from the resource arrays is
                // requested instead; its result comes back as PLAYLIST_EXPANDED and is handled by
                // the next branch.
                expandPlaylist();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED except for saving. expandPlaylist
                // already passes SAVE_AFTER_EXPANDING as true, and this branch calls no
                // savePlaylist.
                boolean updateQueue =
                    audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio208528_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateQueue)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist stops whether or not a playlist
                // came back.
                stopRefreshAnimation();
            }
            else if (!"com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The extra holds the name of a PlaylistStatus constant. valueOf throws
                // IllegalArgumentException for an unknown name. Only ERROR_EXPANDING changes the
                // screen, by stopping the refresh spinner that expandPlaylist started.
                String statusString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }
    /**
     * Created and registered in onStart, then unregistered and set back to null in onStop. The
     * null check there keeps the receiver from being registered twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
        }
    }

    /**
     * Applies service broadcasts to this screen only while the service is playing this screen's
     * own list, so news about a queue from another screen leaves the controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
                {
                    // Enum.valueOf throws when the state extra is missing or names no
                    // PlaybackState constant.
                    String stateString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    switch (state)
                    {
                    // Preparing shows the pause button, stops any blinking and resets the position
                    // display to zero while the next track loads.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        // onStop clears the seekBar field, so a broadcast that arrives later looks
                        // the view up again before resetting it.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // A stop blanks the title unless it already shows the "no track"
                        // placeholder, which is left in place.
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                    }

                    // Every state change redraws the list so the row indicators follow playback.
                    // recyclerView is set in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action))
                {
                    if (seekBar != null)
                    {
                        // The position is applied in the same unit as the seek bar maximum, which
                        // updateSeekBar takes from getDuration. A missing extra reads as 0.
                        int seekPosition = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String nowPlayingText = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");

                    // Empty or missing text becomes the "no track" placeholder. While the service
                    // is stopped and a real title is on screen, the new text is blanked instead.
                    // For example, stopped with "Song A" showing and new text "Song B", the title
                    // becomes empty.
                    if (nowPlayingText == null || nowPlayingText.length() == 0)
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if (!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)
                    && "com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))
                {
                    // The service's error message replaces the track title. A broadcast without a
                    // message changes nothing.
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");

                    if (errorMessage != null)
                    {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Makes a background pass over the playlist, matching the cache service's records to the files
     * on disk and to the current playback state. It returns a Boolean telling whether any record
     * changed, and onPostExecute redraws the list only in that case. The activity field must be
     * set before execute, because doInBackground dereferences it.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio208528 activity;

        @Override
        protected final void onCancelled()
        {
        }
        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;

            // Nothing is checked unless both a playlist and a bound cache service exist, and the
            // result then stays false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // A downloaded record keeps its flag only when the existence check below actually
                // runs and the local file is found. Otherwise the record is marked as not
                // downloaded and changed becomes true.
                boolean autodelete = CachePreferences.isCacheAvailable();
                boolean autodownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays another list, currentItem is the empty item rather
                    // than null, so item.isSameAs below always has an object to compare with.
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem =
                        isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index)
                    {
                        // Checked at each item so that onStop's cancel(true) ends the loop part
                        // way through instead of finishing the whole list.
                        if (CacheStateTask.this.isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean currentTrack = item.isSameAs(currentItem);
                            boolean cached = activity.audioCacheService.contains(uri);

                            if (cached)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileFound = false;

                                    if (autodelete)
                                    {
                                        if (activity.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getLocalPath(uri));

                                            fileFound = file.exists();
                                        }
                                    }

                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With auto-download on, a QUEUED record starts its download. Live
                                // streams and items that are not downloadable stay queued.
                                if (autodownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark left on any track other than the
                                    // one the service now plays is reset to STOPPED.
                                    if (!isCurrentPlaylist || !currentTrack)
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record is set from the service itself: STREAMING
                            // or PLAYING while it plays, PAUSED while paused. A stopped service
                            // leaves the record unchanged.
                            if (isCurrentPlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the on-disk check runs and no playback
                    // marks are touched.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count; ++index)
                    {
                        if (CacheStateTask.this.isCancelled())
                        {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean cached = activity.audioCacheService.contains(uri);

                            if (cached)
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.downloaded)
                                {
                                    boolean fileFound = false;

                                    if (autodelete)
                                    {
                                        if (activity.audioCacheService != null &&
                                            uri != null &&
                                            uri.length() > 0)
                                        {
                                            File file = new File(activity.audioCacheService.getLocalPath(uri));

                                            fileFound = file.exists();
                                        }
                                    }

                                    if (!fileFound)
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
            }
            // Boxed because the raw AsyncTask signature returns Object, and onPostExecute casts
            // the value back.
            Boolean result = new Boolean(changed);

            return result;
        }
        @Override
        protected final void onPostExecute(Object o)
        {
            // onPostExecute runs on the main thread. It skips the redraw when the task was
            // cancelled or nothing changed.
            Boolean changed = (Boolean) o;

            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker =
        new AndromoActivity.ParentChecker();
    /**
     * Flips on every blink tick. Starting from false, the first tick hides the time view and the
     * second shows it again.
     */
    private boolean blinkVisible = false;
    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and time text from the service, then posts itself again after 1000 ms
     * while the service is still playing. It stops rescheduling once playback ends. A position of
     * -1 shows the text "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Posting through the seek bar runs the next update on the UI thread that
                        // owns the view.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Bound to the thread that builds the activity. Loader callbacks use it to post dialog work
     * back to that thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is saved and
     * restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * When true, the next service connection or adapter refresh starts track 0 and then clears the
     * flag. onCreate sets it to false.
     */
    private boolean refreshOnResume;
    boolean showingTrackInfo;
    private boolean shareButtonEnabled = true;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    private View trackInfoView;
    private int toolbarColor;
    /**
     * A colour of -1 means no toolbar swatch, so the control bar keeps its background.
     * applyThemeColor still runs with the status colour and falls back to the theme when that is
     * -1 too.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int statusColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
            LinearLayout musicControlView = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlView != null)
            {
                musicControlView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(statusColor);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingRingtoneType holds the track index that was passed in as selectedIndex, not a
        // RingtoneManager type. The request code picks the type instead.
        switch (requestCode)
        {
        case PERMISSION_REQUEST_RINGTONE:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case PERMISSION_REQUEST_NOTIFICATION_SOUND:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case PERMISSION_REQUEST_ALARM:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        }
        // Both pending values are cleared whatever the result, including for request codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }
    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream, and, for ringtones only, that the device has
     * telephony. The first failed check shows a long toast. Otherwise SetRingtoneService gets the
     * item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int selectedIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();
        boolean externalAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (externalAvailable)
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(selectedIndex))
                {
                    selectedItem = playlist.getItem(selectedIndex);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        String message =
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                String message = getString(R.string.error_no_playlist);
                Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            String message =
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored and start no playback.
        if (position >= 0)
        {
            playTrack(position);
            String event = getEventName();
            String title = getActivityTitleForAnalytics();

        }
    }

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. It is separate
     * from getPreferences, the activity's own file, which savePosition and refreshPlaylistAdapter
     * use for the scroll position and track.
     */
    private static final String APP_PREFERENCES_NAME = "com.norridex.de.passaros.offline.bara.AudioActivity";
    private static final String ARG_CURRENT_TRACK = "currentTrack";
    private static final String ARG_LIST_INDEX = "listIndex";
    private static final String ARG_PLAYER_STATE = "playerState";
    /**
     * Dialog ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * These permission request codes tell onRequestPermissionsResult and
     * requestStoragePermissionAndSetRingtone which sound type to set. REQUEST_WRITE_SETTINGS marks
     * the return from the system write-settings screen in onActivityResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Holds -1 until onCreate fills it from AppInfo.getDefaultColor. It is passed to
     * AppInfo.getAppName when building share text.
     */
    int defaultColor = -1;
    /**
     * -1 in both pending fields means no ringtone request is in progress. The permission and
     * dialog callbacks reset them to -1 when a request ends.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Reports telephony unless the manager says PHONE_TYPE_NONE. A null TelephonyManager also
     * counts as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }
    /**
     * Maps the three RingtoneManager types to display names. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String text;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            text = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            text = getString(R.string.notification_sound);
            break;
        case RingtoneManager.TYPE_ALARM:
            text = getString(R.string.alarm_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return text;
    }

    /**
     * The system write-settings permission exists from API 23 (M). On older versions writing is
     * always treated as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * True only while the service's queue is the same playlist this screen shows, as judged by
     * isSameAs.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return
            audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * The manager reads the list from its static current playlist, so setCurrentPlaylist has to
     * happen before startService. The file name matches the one used by loadPlaylist and
     * expandPlaylist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.SAVE", null,
            this, Audio208528_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208528_playlist.json");

        Audio208528_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the manager to read the saved list. maxAgeMillisecs limits how old the saved file may
     * be, and the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.LOAD", null,
            this, Audio208528_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208528_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }
    /**
     * serviceBindRequested stops a second bindService between the request and onServiceConnected.
     * onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioService instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds a reference to the service object, which this activity then calls
            // directly.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // A service that is already paused gets the blinking time display straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist queue = audioService.getPlaylist();

                // A non-empty queue that is this same list is adopted as the activity's own
                // instance, so current index and states match. A queue from another list is left
                // alone. A missing or empty queue is replaced with this screen's list. In both
                // replacing cases autoplay is turned off.
                if (queue != null && queue.size() != 0)
                {
                    if (playlist.isSameAs(queue))
                    {
                        playlist = queue;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(queue);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A refresh-on-resume request is carried out here once the service is available.
                if (refreshOnResume)
                {
                    playTrack(0);
                    refreshOnResume = false;
                }
            }
            // The icons are updated after binding because getShuffleMode and getRepeatMode fall
            // back to the service when no preference is stored.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Cast the IBinder and get the AudioCacheService instance
            ServiceBinder binder = (ServiceBinder) service;
            // Selects this screen's own cache file in the shared cache service.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            audioCacheBound = true;
            audioCacheService.selectFile("Audio208528_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            audioCacheBound = false;
            // Dropping loadingTask on disconnect means no cache info is kept from the lost
            // connection.
            loadingTask = null;
        }
    };
    private boolean playlistExpandable;
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Looks the seek bar up again on every call, since onStop clears the field. The bar is enabled
     * only while the service plays this list. It takes its maximum from the duration, shows the
     * position and total time, schedules progressUpdater while playing, and sets the play/pause
     * buttons.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            boolean enableSeekbar =
                audioService != null && isPlayingCurrentPlaylist();
            seekBar.setEnabled(enableSeekbar);

            if (enableSeekbar)
            {
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // A null titleView means the title has not been looked up since onStop or
                    // playTrack reset it, so the now-playing text is fetched again from the
                    // service.
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();

                    // The service reports -1 for an unknown position or duration, and either case
                    // shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call. fromUser filters out the setProgress
                // calls made by progressUpdater and by broadcasts, so only a drag seeks, and only
                // when the service plays this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }
    /**
     * Builds an empty playlist shell carrying the key, the modes and the owner class. The manager
     * fills it from the four resource arrays given in the intent. The shell is stored as the
     * manager's current playlist before the service starts, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio208528_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio208528/playlist_684916_633959_208528";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();

        Audio208528_PlaylistManager.setCurrentPlaylist(playlist);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208528_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208528_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208528_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208528_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208528_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Reads the stored mode name with OFF as the default. valueOf throws for an unknown stored
     * name. The fallbacks to the playlist, then the service, then OFF apply only when no
     * SharedPreferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences sharedPreferences =
            getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            String modeString = sharedPreferences.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF; // Default.
            }
        }
        return mode;
    }
    /**
     * Mirrors getRepeatMode: the stored name with SEQUENTIAL as the default, then the playlist,
     * the service and SEQUENTIAL as fallbacks.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences sharedPreferences =
            getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            String modeString = sharedPreferences.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL; // Default.
            }
        }
        return mode;
    }
    private TextView titleView;
    private void setTrackTitle(String text)
    {
        // statusText keeps the last title for the saved state and for the "no track" comparisons
        // in the receivers.
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }
    /**
     * True for any non-null string that differs from lastHtml. lastHtml itself is not changed
     * here.
     */
    private boolean isNewHtml(String html)
    {
        boolean isNew = html != null && !html.equals(lastHtml);

        return isNew;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
        case REQUEST_WRITE_SETTINGS:
        {
            // On return from the system write-settings screen, a granted permission resumes the
            // ringtone flow with the stored request code and index. A refusal drops the pending
            // request. The base class gets the result in every case.
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermissionAndSetRingtone(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands this screen's list to the service and starts its current index,
                    // or 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String event = getEventName();
                    String title = getActivityTitleForAnalytics();

                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                boolean handled = false;

                // When the service plays this list it moves to the previous track itself.
                // Otherwise only the list's selection moves and the rows redraw, with no playback
                // started. A toast appears when there is no list at all.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    handled = true;
                }

                if (!handled)
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.next)
            {
                boolean handled = false;

                // Works like previous: a service playing this list skips ahead, and otherwise the
                // list's selection advances with AdvanceReason.MANUAL.
                if (isPlayingCurrentPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                    handled = true;
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    handled = true;
                }

                if (!handled)
                {
                    String message = getString(R.string.error_no_playlist);
                    Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                // Toggles between sequential and shuffle, showing a toast with the new state.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (mode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                  getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                  getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                                  getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean result;
        // Items built in onCreateTrackMenu carry the track position as the item id and the action
        // as the group id. A -1 id goes straight to the base class.
        final int selectedIndex = menuItem.getItemId();

        if (selectedIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
            case ID_RINGTONE_MENU:
            {
                if (ringtoneMenuEnabled)
                {
                    // Without write-settings permission the user is sent to the system screen
                    // first. The storage permission step follows in onActivityResult.
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, selectedIndex);
                    }
                }
                result = true;
                break;
            }
            case ID_NOTIFICATION_MENU:
            {
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, selectedIndex);
                    }
                }
                result = true;
                break;
            }
            case ID_ALARM_MENU:
            {
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSetRingtone(PERMISSION_REQUEST_ALARM, selectedIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, selectedIndex);
                    }
                }
                result = true;
                break;
            }
            case ID_SHARE_MENU:
            {
                if (shareMenuEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(selectedIndex);

                        if (item != null)
                        {
                            // Builds the share text from the item's title, artist, album, year
                            // and, for remote items, its URI.
                            String text = getNowPlayingText(item);

                            if (text.length() == 0)
                            {
                                text = getString(R.string.listening_to,
                                                 AppInfo.getAppName(this, defaultColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                    else
                    {
                        String message = getString(R.string.error_no_playlist);
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                result = true;
                break;
            }
            case ID_PLAY_MENU:
            {
                // ID_PLAY_MENU and ID_PLAY_TRACK_MENU both start the selected track.
                playTrack(selectedIndex);
                String event = getEventName();
                String title = getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case ID_PLAY_TRACK_MENU:
            {
                playTrack(selectedIndex);
                String event = getEventName();
                String title = getActivityTitleForAnalytics();

                result = true;
                break;
            }
            case ID_TRACK_INFO_MENU:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // The item is kept in pendingTrackItem. Showing the progress dialog
                        // triggers onPrepareDialog, which starts the matching info loader.
                        pendingTrackItem = item;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
                result = true;
                break;
            }
            case ID_DOWNLOAD_AUTOPLAY_MENU:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null)
                    {
                        // Live streams and items that are not downloadable are skipped. A bound
                        // cache service starts the download directly, with the autoplay flag set.
                        // Otherwise a DOWNLOAD intent carries the URI and AUTOPLAY to
                        // AudioCacheService.
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, true);
                            }
                            else
                            {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String event = getEventName();
                            String title = getActivityTitleForAnalytics();

                        }
                    }
                }
                result = true;
                break;
            }
            case ID_DOWNLOAD_MENU:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null)
                    {
                        // The same path as the download-and-play item, but with autoplay off.
                        if (item.isDownloadable() && !item.type.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item.uri, false, false);
                            }
                            else
                            {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                result = true;
                break;
            }
            case ID_CLEAR_AUTOPLAY_MENU:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null)
                    {
                        // Acts only when the cache service is bound. It cancels the item's
                        // download by URI.
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                result = true;
                break;
            }
            case ID_DELETE_MENU:
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(selectedIndex);

                    if (item != null)
                    {
                        // Deletes the cached copy directly when the cache service is bound, or
                        // through a DELETE intent to AudioCacheService otherwise.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(item.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            }
            case ID_PAUSE_MENU:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service plays this list and the selected
                    // row is its current track. Autoplay is switched off before the action is
                    // sent.
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                new Intent(audioService.getPauseAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            }
            case ID_STOP_MENU:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent =
                                new Intent(audioService.getStopAction(),
                                           null,
                                           this,
                                           audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                result = true;
                break;
            }
            case ID_DELETE_ITEM_MENU:
            {
                // Resets the stored progress of the selected track to 0. If it is the track now
                // playing, the service also seeks to 0 and changed becomes true even without a
                // cache service. The rows redraw only when something changed.
                boolean changed = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selectedIndex))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress(uri, 0);
                            }
                            changed = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                String uri = playlist.getUri(selectedIndex);
                                audioCacheService.setProgress(uri, 0);
                                changed = true;
                            }
                        }
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            String uri = playlist.getUri(selectedIndex);
                            audioCacheService.setProgress(uri, 0);
                            changed = true;
                        }
                    }
                }

                if (changed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                result = true;
                break;
            }
            default:
            {
                result = super.onContextItemSelected(menuItem);
                break;
            }
            }
        }
        else
        {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208528_activity_title);

        // The control bar is a ViewStub that is filled with the music_controls layout. It is
        // hidden if inflation returns null.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);

        if (controlsView != null)
        {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of overriding it.
            controlsView.setInflatedId(View.NO_ID);
            View inflated = controlsView.inflate();

            if (inflated == null)
            {
                controlsView.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);

        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }
        // The list view must exist in audio_main; later code calls recyclerView without null
        // checks.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1)
        {
            defaultColor = AppInfo.getDefaultColor(this);
        }
        // Set when a track-info request was in progress at save time. It forces a fresh load
        // below.
        boolean playing = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null)
            {
                playing = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshOnResume = false;

        // When the manager is idle, an expandable list is loaded from the saved file, and a fixed
        // list is built here directly from the resource arrays. While the manager is busy, the
        // screen waits for its broadcast.
        if (!Audio208528_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable =
                Playlist.isExpandable(
                    this,
                    R.array.Audio208528_track_types,
                    R.array.Audio208528_track_files
                );

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is 0 when track info was shown or pending, and otherwise
                // 86400000 ms, or one day.
                long maxAge = showingTrackInfo || playing ? 0L : 86400000L;

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio208528/playlist_684916_633959_208528";
                Playlist.PlaylistExpander tracksExpander = expander.withResources(this,
                    R.array.Audio208528_track_files,
                    R.array.Audio208528_track_titles,
                    R.array.Audio208528_track_descriptions,
                    R.array.Audio208528_track_types);
                tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();

                playlist = tracksExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // On a fresh start during a busy manager the flags are worked out here so the refresh
            // item appears. After recreation the restored values already hold.
            if (savedInstanceState == null)
            {
                playlistExpandable =
                    Playlist.isExpandable(
                        this,
                        R.array.Audio208528_track_types,
                        R.array.Audio208528_track_files
                    );
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress gets its spinner back. If the menu does not exist
            // yet, the spinner is deferred through progressPending.
            if (Audio208528_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, banner); // 'this' is an activity
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // Tints the controls with the theme colour until onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
            // fields and scroll position.
            trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .a()
                .a(trackInfoView)
                .a
                (
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Both closing the dialog and cancelling it clear showingTrackInfo, so
                            // it is not reopened after recreation.
                            showingTrackInfo = false;
                        }
                    }
                )
                .setOnCancelListener
                (
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    }
                );
            dialog = builder.b();
            break;
        }
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Stop task and delete dialog if user cancels
            progressDialog.setOnCancelListener(
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the loader and drops the pending
                        // item. The dialog is removed so the next request builds a fresh one.
                        if (trackInfoLoader != null)
                        {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            break;
        }
        default:
        {
            dialog = super.onCreateDialog(id);
            break;
        }
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item always shows in the toolbar when enabled, and is removed from the menu
        // otherwise.
        if (shareButtonEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept so startRefreshAnimation and stopRefreshAnimation can swap its
        // action view. A spinner requested before the menu existed is started now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        /* Cancel track info loading if currently running. */
        if (trackInfoLoader != null)
        {
            // Cancels a running track-info loader so it cannot post into the destroyed activity.
            // The service reference is also dropped.
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId())
        {
        case R.id.share:
        {
            boolean handled = false;
            String nowPlaying = "";

            // While the service has a track, the text is the "listening to" phrase plus, for
            // remote items, a space and the URI. Otherwise it comes from the list's current item.
            // When both are empty it falls back to the app name, so the shared text is never
            // empty.
            if (audioService != null && audioService.hasTrack())
            {
                String name = audioService.getNowPlayingText();

                if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track)))
                {
                    nowPlaying = getString(R.string.listening_to, name);
                }
                AudioItem audioItem = audioService.getCurrentItem();

                if (audioItem != null && audioItem.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (nowPlaying.length() == 0)
            {
                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(intent);

            handled = true;

            if (handled)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            break;
        }
        case R.id.stop:
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            result = true;
            break;
        }
        // Always shows the "no current track" toast.
        case R.id.goto_current_track:
            String message = getString(R.string.no_current_track);
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            result = true;
            break;
        case R.id.refresh:
        {
            // The scroll position is saved before expanding, so refreshPlaylistAdapter can scroll
            // back to it when the result arrives.
            savePosition();
            expandPlaylist();
            String event = getEventName();
            String title = getActivityTitleForAnalytics();

            result = true;
            break;
        }
        // Returns false, so the base class also sees the shuffle items.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            result = false;
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            result = false;
            break;
        case R.id.repeat_mode_off:
        {
            // Each repeat item is applied only when a playlist exists; otherwise the item goes to
            // the base class.
            boolean handled = false;

            if (playlist != null)
            {
                setRepeatMode(
                    Playlist.RepeatMode.OFF,
                    null
                );
                handled = true;
            }

            if (handled)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            break;
        }
        case R.id.repeat_mode_single:
        {
            boolean handled = false;

            if (playlist != null)
            {
                setRepeatMode(
                    Playlist.RepeatMode.ONE_TRACK,
                    null
                );
                handled = true;
            }

            if (handled)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            break;
        }
        case R.id.repeat_mode_all:
        {
            boolean handled = false;

            if (playlist != null)
            {
                setRepeatMode(
                    Playlist.RepeatMode.ALL_TRACKS,
                    null
                );
                handled = true;
            }

            if (handled)
            {
                result = true;
            }
            else
            {
                result = false;
            }
            break;
        }
        default:
            result = false;
            break;
        }

        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the scroll position and current track on every pause, so the next adapter refresh
        // can restore them.
        savePosition();
        retainingInstance = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            // Fills the info dialog from the trackInfo fields. Each heading, divider and text
            // group is shown only when its text is non-empty, and hidden with GONE otherwise. The
            // title falls back to the "no title" string.
            if (showingTrackInfo)
            {
                if (trackInfoView != null)
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleTextView.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setText(trackInfoArtist);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingView != null)
                        {
                            albumHeadingView.setVisibility(View.GONE);
                        }

                        if (albumLineView != null)
                        {
                            albumLineView.setVisibility(View.GONE);
                        }

                        if (albumTextView != null)
                        {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View artistHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setText(trackInfoAlbum);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingView != null)
                        {
                            artistHeadingView.setVisibility(View.GONE);
                        }

                        if (artistLineView != null)
                        {
                            artistLineView.setVisibility(View.GONE);
                        }

                        if (artistTextView != null)
                        {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingView != null)
                        {
                            yearHeadingView.setVisibility(View.GONE);
                        }

                        if (yearLineView != null)
                        {
                            yearLineView.setVisibility(View.GONE);
                        }

                        if (yearTextView != null)
                        {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingView != null)
                        {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }

                        if (shoutcastLineView != null)
                        {
                            shoutcastLineView.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null)
                        {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scroll =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null)
                            {
                                // The scroll position is restored in a posted runnable so it runs
                                // after the dialog has laid out its text.
                                scroll.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeadingView != null)
                        {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }

                        if (descriptionLineView != null)
                        {
                            descriptionLineView.setVisibility(View.GONE);
                        }

                        if (descriptionTextView != null)
                        {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
        case DIALOG_TRACK_INFO_PROGRESS:
        {
            AudioItem item = pendingTrackItem;

            if (item != null)
            {
                boolean isLive = item.type.isLiveStream();
                String trackUri = item.uri;

                // A live stream is fetched with HtmlTask only when its URI is new; otherwise an
                // empty result shows the item's own title and description. Other tracks use an
                // asset or file loader with Audio208528_TrackInfoHandler.
                if (isLive)
                {
                    if (isNewHtml(trackUri))
                    {
                        pendingTrackItem = item;
                        HtmlTask.ItemCallback listener =
                            new Audio208528_TrackResultCallback(this, item);
                        HtmlTask htmlTask = new HtmlTask(listener);
                        trackInfoLoader = htmlTask;
                        htmlTask.execute(new String[] {trackUri});
                    }
                    else
                    {
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackItem = item;
                    TrackInfoCallback listener =
                        new Audio208528_TrackInfoHandler(this, item);
                    boolean isAsset = item.isAsset();
                    if (isAsset)
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetTask;
                        try
                        {
                            String filename = trackUri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset name. For
                            // example, folder "tracks" and URI "a.mp3" give "tracks/a.mp3".
                            if (folder != null && !"".equals(folder))
                            {
                                String sep = "/";
                                filename = folder + sep + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the loader state is cleared and the
                            // follow-up is posted through the handler instead of being run inside
                            // onPrepareDialog.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio208528_ShowDialogRunnable(this, item));
                            }
                        }
                    }
                    else
                    {
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        trackInfoLoader = remoteTask;
                        remoteTask.execute(new String[] {trackUri});
                    }
                }
            }
            else if (handler != null)
            {
                // Without a pending item, the error runnable is posted through the handler.
                handler.post(new Audio208528_ErrorRunnable(this));
            }
            break;
        }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null)
        {
            SubMenu shuffleSubmenu = shuffleModeItem.getSubMenu();

            if (shuffleSubmenu != null)
            {
                // Checks the radio item that matches the stored mode in each submenu, so the menu
                // always shows the current state.
                Playlist.ShuffleMode mode = getShuffleMode();

                int itemId =
                    mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on;
                MenuItem radioItem = shuffleSubmenu.findItem(itemId);

                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null)
        {
            SubMenu repeatSubmenu = repeatModeItem.getSubMenu();

            if (repeatSubmenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem radioItem = repeatSubmenu.findItem(itemId);

                if (radioItem != null)
                {
                    radioItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Applies only to expandable lists. It refreshes the ad, then expands again if the last
        // manager status was EXPANDED, or reloads the saved file, up to one day old, if it was
        // SAVED.
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio208528_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is keeping the instance. onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		// These keys must match those read back in onCreate. The scroll offset is read live from
		// the dialog, and only while it is shown.
		savedInstanceState.putString("LastBad7Html", lastHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);

				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}
    @Override
    protected void onStart()
    {
        super.onStart();
        // Binds with a START action only when no bind is active or requested. Each of the three
        // receivers is registered only while its field is null, so repeated starts do not register
        // duplicates.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent startIntent =
                new Intent(
                    "com.norridex.de.passaros.offline.bara.audio.action.START",
                    null,
                    this,
                    AudioService.class
                );
            startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(
                startIntent,
                audioServiceConnection,
                Context.BIND_AUTO_CREATE
            );
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }
        // The seek bar is refreshed here for a service that is already bound. A new binding
        // refreshes it again in onServiceConnected.
        updateSeekBar();
    }
    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved on stop unless the manager is already saving or expanding.
        if (playlistExpandable)
        {
            if (!Audio208528_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Stops background work and unbinds from the service. Unbinding happens even while a bind
        // is still only requested.
        if (cacheCheckTask != null)
        {
            cacheCheckTask.cancel(true);
            cacheCheckTask = null;
        }

        if (blinkTask != null)
        {
            blinkTask.stop();
        }

        if (serviceBound || serviceBindRequested)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so the next setter looks them up again after restart.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }
    @Override
    protected void onUserLeaveHint()
    {
    }
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            // The list's current index moves even when the service is not available yet. The item
            // itself is read from the adapter, so the adapter must be set.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updateSeekBar fetch the now-playing text again.
            titleView = null;

            // If the service is not bound yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the screen.
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(
                    intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE
                );
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Set the user interface layout for this Activity
        setContentView(R.layout.audio_main);
    }
    void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            // Creates the adapter on first use and later only swaps in the new list. The scroll
            // position saved by savePosition is restored, with 0 as the default.
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter
                (
                    new PlaylistAdapter
                    (
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio208528
                    )
                );
            }
            else
            {
                PlaylistAdapter adapter =
                    (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null)
            {
                int listIndex = sp.getInt(ARG_LIST_INDEX, 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshOnResume && playlist != null && audioService != null)
            {
                Playlist queue = audioService.getPlaylist();
                boolean isCurrentPlaylist = playlist.isSameAs(queue);

                // && binds tighter than ||, so a restart happens when the service is stopped, or
                // when it is paused on another list.
                if (audioService.isStopped() ||
                    audioService.isPaused() && !isCurrentPlaylist)
                {
                    playTrack(0);
                }
                refreshOnResume = false;
            }
        }
    }
    private void requestStoragePermissionAndSetRingtone(final int requestCode,
                                                        final int selectedIndex)
    {
        // The index is stored as pendingRingtoneType so the permission callbacks can finish the
        // request later.
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;
        int writePermission =
            android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            );

        if (writePermission != PackageManager.PERMISSION_GRANTED)
        {
            // If the user refused the permission before, a confirm dialog explains why it is
            // needed. OK requests it again, and Cancel or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is needed, then request it again.
                DialogInterface.OnClickListener listener =
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Audio208528.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestCode
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    };
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this,
                              new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                              requestCode);
            }
        }
        else
        {
            // Permission is granted
            switch (requestCode)
            {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int selectedIndex)
    {
        // Asks through a confirm dialog, then opens the system write-settings screen for this
        // package. The return is handled in onActivityResult with REQUEST_WRITE_SETTINGS.
        pendingRequestCode = requestCode;
        pendingRingtoneType = selectedIndex;

        DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent =
                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            };
        DialogInterface.OnCancelListener cancelListener =
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            // Shuffling the screen's list reorders it. The service queue is shuffled as well
            // unless it already has the same order as the screen's list.
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist queue = null;

        if (audioService != null)
        {
            queue = audioService.getPlaylist();
        }

        if (queue != null)
        {
            queue.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    if (!queue.hasSameOrder(playlist))
                    {
                        queue.shuffle();
                    }
                }
                else
                {
                    queue.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        // The mode is stored with commit, which writes synchronously, so a following
        // getShuffleMode reads the new value.
        SharedPreferences sp =
            getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            // A single Toast is reused, so quick toggles replace its text instead of stacking
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder adb = new AlertDialog.Builder(this)
            .b(message)
            .a(
                 listener
             )
            .b(
                 listener
             )
            .setOnCancelListener(cancelListener);
        AlertDialog dialog = adb.b();
        dialog.show();
    }
    void showTrackInfo(final AudioItem item, final TrackResult info)
    {
        // Clears the loader state at once. The dialog work is posted through the handler because
        // this is a callback from the loaders.
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                        // Compared by identity with TrackResult.empty(). An empty result shows only
                        // the item title and description.
                        if (info != null && info != TrackResult.empty())
                        {
                            String newLine = System.getProperty("line.separator");

                            if (info.getSongTitle().length() > 0)
                            {
                                trackInfoTitle =
                                    item.title +
                                    newLine + newLine +
                                    info.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = item.title;
                            }
                            String statusText;
                            if (info.online != 0)
                            {
                                statusText = getString(R.string.metadata_status_online);
                            }
                            else
                            {
                                statusText = getString(R.string.metadata_status_offline);
                            }
                            trackInfoShoutcast =
                                statusText +
                                newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        }
                        // Artist, album and year are always blanked here, so their groups are
                        // hidden in the dialog. The description comes from the item, and the
                        // scroll position starts at the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                        isNewHtml(item.uri);
                    }
                }
            );
        }
    }
    /**
     * The trackInfo fields outlive the dialog and are saved and restored with the instance state,
     * so the dialog can be rebuilt after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoLoader;
    /**
     * Marked volatile because it is read and written from different threads.
     */
    volatile String lastHtml;

    protected LinearLayoutManager layoutManager;
    private String statusText;
    private SeekBar seekBar;
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }
    /**
     * Replaced by applyThemeColor during onCreate, before any icon is tinted.
     */
    private int secondaryColor = -536870913;

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            // SHUFFLE keeps the current drawable and tints it with the primary colour. Every other
            // mode resets the icon and uses the secondary tint.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void startRefreshAnimation()
    {
        // If the menu does not exist yet, the request is kept in progressPending, and
        // onCreateOptionsMenu starts the spinner later.
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressPending = false;
        }
        else
        {
            progressPending = true;
        }
    }
    void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressPending = false;
    }
    private void startBlinking()
    {
        if (blinkTask != null)
        {
            blinkTask.start();
        }
    }
    private void stopBlinking()
    {
        // Blinking stops only once the time view has been looked up. The view is left visible
        // after stopping.
        if (blinkTask != null && currentTimeView != null)
        {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    // Hands the new playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist queue = audioService.getPlaylist();

            // With no service queue the new list is simply handed over. When the queue's content
            // differs from the screen's list, the handover goes ahead only if the queue is the
            // same list as newPlaylist; otherwise the method returns and hands nothing over.
            if (queue != null)
            {
                Playlist.prepare();

                if (!queue.isEqualTo(playlist))
                {
                    if (!queue.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    int queueIndex = queue.getCurrentIndex();

                    // If the queue's current index does not point at the item the service is
                    // playing, the item is looked up in the new list, first as an object and then
                    // by URI. For example, an item found at index 2 moves the new list's current
                    // index to 2.
                    if (queueIndex == -1 ||
                        !AudioItem.areSame(queue.getItem(queueIndex), audioService.getCurrentItem()))
                    {
                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null)
                        {
                            queueIndex = newPlaylist.indexOf(audioItem);

                            if (queueIndex == -1)
                            {
                                queueIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        }
                        else
                        {
                            queueIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(queueIndex))
                    {
                        newPlaylist.setCurrentIndex(queueIndex);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // queue.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    /**
     * Builds the share text. For example, title "Song", artist "Band" and album "Live" give "Song
     * (Band, Live)". Remote items add a space and the URI, and an item without a title uses its
     * URI. The result is always wrapped in the "listening to" string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String trackTitle = "";

        if (item != null)
        {
            String trackName = item.title;

            if (trackName != null && trackName.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear)
                {
                    trackTitle = trackName + " (";

                    if (haveArtist)
                    {
                        trackTitle += artist;

                        if (haveAlbum)
                        {
                            trackTitle += ", " + album;
                        }

                        if (haveYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveAlbum)
                    {
                        trackTitle += album;

                        if (haveYear)
                        {
                            trackTitle += ", " + year;
                        }
                    }
                    else if (haveYear)
                    {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                else
                {
                    trackTitle = trackName;
                }

                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            }
            else
            {
                String location = item.uri;

                if (location != null && location.length() > 0)
                {
                    trackTitle = item.uri;
                }
            }
        }
        trackTitle = getString(R.string.listening_to, trackTitle);

        return trackTitle;
    }
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            // ONE_TRACK uses the repeat-one icon. Both active modes use the primary tint and OFF
            // uses the secondary tint.
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        // The mode goes to the service, the list, the icon and the preferences file, followed by
        // an optional toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sp =
            getSharedPreferences(APP_PREFERENCES_NAME, MODE_PRIVATE);

        if (sp != null)
        {
            SharedPreferences.Editor editor = sp.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0)
        {
            showToast(msg);
        }
    }
    private void savePosition()
    {
        if (layoutManager != null)
        {
            // Saves the first fully visible row, or 0 when none is fully visible, together with
            // the list's player state and current index.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION)
            {
                position = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);

            if (sp != null)
            {
                SharedPreferences.Editor editor = sp.edit();

                if (editor != null)
                {
                    editor.putInt(ARG_LIST_INDEX, position);

                    if (playlist != null)
                    {
                        editor.putString(ARG_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(ARG_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private TextView currentTimeView;
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }
    private TextView totalTimeView;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private void updatePlayPauseVisibility(boolean playing)
    {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service is playing this list.
        boolean visible = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (visible)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (visible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Group ids for the track context menu. Menu.NONE is 0, so they run from 1 to 19, and
     * onCreateTrackMenu's literal group 6 matches ID_TRACK_INFO_MENU.
     */
    private static final int ID_RINGTONE_MENU = Menu.NONE + 1;
    private static final int ID_PLAY_MENU = Menu.NONE + 14;
    private static final int ID_PLAY_TRACK_MENU = Menu.NONE + 15;
    private static final int ID_TRACK_INFO_MENU = Menu.NONE + 6;
    private static final int ID_DOWNLOAD_AUTOPLAY_MENU = Menu.NONE + 11;
    private static final int ID_DOWNLOAD_MENU = Menu.NONE + 12;
    private static final int ID_CLEAR_AUTOPLAY_MENU = Menu.NONE + 13;
    private static final int ID_DELETE_MENU = Menu.NONE + 19;
    private static final int ID_PAUSE_MENU = Menu.NONE + 16;
    private static final int ID_STOP_MENU = Menu.NONE + 17;
    private static final int ID_DELETE_ITEM_MENU = Menu.NONE + 18;
    private static final int ID_NOTIFICATION_MENU = Menu.NONE + 2;
    private static final int ID_ALARM_MENU = Menu.NONE + 3;
    private static final int ID_SHARE_MENU = Menu.NONE + 4;
    private Toast toast = null;
    /**
     * Replaced by applyThemeColor during onCreate.
     */
    private int primaryColor = -536870913;
    private CacheInfo loadingTask;
    private CacheStateTask cacheCheckTask;
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    private void applyThemeColor(int color)
    {
        // A colour of -1 takes the toolbar theme's colour when that attribute resolves, and
        // otherwise keeps the current one. The secondary colour is derived from the theme and the
        // primary colour before the controls are tinted.
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                primaryColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        }
        else
        {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            secondaryColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView previousView = (ImageView) findViewById(R.id.prev);
        if (previousView != null)
        {
            previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
        {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
        {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
        {
            timeTotalView.setTextColor(primaryColor);
        }
    }
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int pos)
    {
        // Each item carries the action as its group and the track position as its id, which
        // onContextItemSelected reads back. The ringtone item appears only on devices with
        // telephony.
        if (playlist != null)
        {
            if (playlist.isValidIndex(pos))
            {
                AudioItem item = null;
                item = playlist.getItem(pos);

                if (item != null)
                {
                    contextMenu.setHeaderTitle(item.title);
                    int join = 6;
                    contextMenu.add(join, pos, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony())
                {
                    int join = ID_RINGTONE_MENU;
                    contextMenu.add(join, pos, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled)
                {
                    int join = ID_NOTIFICATION_MENU;
                    contextMenu.add(join, pos, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    int join = ID_ALARM_MENU;
                    contextMenu.add(join, pos, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    int join = ID_SHARE_MENU;
                    contextMenu.add(join, pos, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
}
