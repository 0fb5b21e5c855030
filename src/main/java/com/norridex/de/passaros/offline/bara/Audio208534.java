/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a controls bar holding play/pause, previous/next, shuffle, repeat, a seek bar
 * and time labels. The list is either built directly from resource arrays or loaded and expanded
 * by Audio208534_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and are merged
 * into the shared `playlist` field, the adapter and the service. Playback broadcasts reach
 * AudioServiceReceiver and update the controls, but only while the service plays this screen's
 * list. onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters them again. Row context menus set tracks as sounds after permission prompts, share
 * them, fetch track info through dialog 3 then dialog 2, or manage cached downloads, while shuffle
 * and repeat modes persist in a shared preferences file and are re-read whenever needed.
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
import android.content.res.Resources;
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
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Displays a list of Audio Tracks
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Audio208534 extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,        // Interface for PlaylistAdapter
        PlaylistAdapter.TrackMenuListener         // Interface for PlaylistAdapter
{

    private static boolean sInitialized = true;

    // Starts as opaque white, which onCreate treats as "not set yet" and replaces with
    // AppInfo.getDefaultColor; the value is later passed to AppInfo.getAppName when share text has
    // to fall back to the app name.
    int defaultColor = 0xffffffff;
    // Last text written by setTrackTitle, kept even when the title view is missing. It is saved
    // and restored across recreation, and the Stopped and now-playing handlers compare it with the
    // no_track string to decide whether to blank the title.
    private String statusText;


    // Receives toolbar colors from the base activity. A window color of -1 means none was
    // supplied; because -1 is the int value of 0xffffffff, opaque white can never be applied here.
    // The window color tints the controls bar, and applyColors then derives the control tints from
    // the title text color.
    @Override
    protected void onToolbarSwatchReady(int windowColor, int titleTextColor) {

        if (windowColor != -1) {
            toolbarColor = windowColor;

            // Turn the music controls background to match
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        // Runs even when no window color arrived, so the control tints are still refreshed; with
        // titleTextColor -1, applyColors takes the active tint from the theme instead.
        applyColors(titleTextColor);
    } // onToolbarSwatchReady



    //======================================================================
    // Variables -- Instance
    //======================================================================

    private int toolbarColor;
    // Set in onServiceConnected from the binder and cleared in onDestroy. Clicks, broadcasts and
    // menu actions can arrive before the bind completes, which is why nearly every path checks it
    // for null first.
    private AudioService audioService;
    // Created and registered in onStart, unregistered and nulled in onStop, so the null check in
    // onStart registers it once per visible period.
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    // Used directly by the context menu download, cancel, progress and delete actions when
    // present; when it is null, those actions instead start AudioCacheService with an intent that
    // carries the track URI.
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    // Static, so one checker is shared by every instance of this activity; isParentReachable asks
    // it whether the parent screen can be reached.
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    // Cancelled and cleared in onStop, so a running cache sync cannot outlive the visible
    // activity.
    private CacheSyncTask cacheSyncTask;
    // Root of the track info dialog's content, inflated in onCreateDialog for dialog 2 and filled
    // in onPrepareDialog; onSaveInstanceState reads its scroll view to keep the reading position
    // across recreation.
    private View trackInfoView;
    // Vertical scroll offset of the track info dialog. onSaveInstanceState stores it, and
    // onPrepareDialog reapplies it through a posted scrollTo, because the scroll view can only
    // move after the description text has been laid out.
    int trackInfoScrollY;
    // The next six fields are the dialog sections; for each of artist, album, year, listener
    // statistics and description, a null or empty value hides that section's heading, divider and
    // text in onPrepareDialog.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track whose details are being fetched. It is set before showDialog(3), read by
    // onPrepareDialog to start the fetch, and cleared when a result is shown or the progress
    // dialog is cancelled. It is parcelled across recreation, and onCreate treats a restored value
    // as a fetch in progress.
    AudioItem trackInfoItem;
    // Background fetch for the track info dialog; the progress dialog's cancel listener and
    // onDestroy cancel it with interruption allowed.
    TrackInfoTask trackInfoTask;
    // URI whose page fetch last failed; isNewPage compares against it so the same live stream is
    // not fetched again. Declared volatile so a write from another thread is visible to the UI
    // thread.
    volatile String lastBadHtml;
    // True when the resource arrays describe a list that must be expanded. Such a list is loaded
    // or expanded by the playlist manager, saved in onStop and refreshed in onRestart; a false
    // value means the list is built once from resources in onCreate.
    private boolean playlistExpandable;
    // When true, the next service connection or refreshList call plays the first track of the list
    // and clears the flag. onCreate always resets it to false.
    private boolean pendingRefresh;
    // Set when the activity hands over a retained instance during a configuration change and reset
    // in onPause.
    private boolean retainingInstance;
    // Assigned in onCreate before any receiver is registered or any click can happen; the
    // receivers, playTrack and onClick call recyclerView.getAdapter() on it directly.
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Refresh menu item whose action view is swapped for a progress layout while the list expands.
    // It stays null until onCreateOptionsMenu runs and whenever the list is static.
    private MenuItem refreshItem;
    // Remembers that a busy indicator was requested before the menu existed; onCreateOptionsMenu
    // starts it once the refresh item can be found. It is saved across recreation.
    private boolean startProgressWhenReady;
    // Whether the options menu keeps the Refresh item; it is true only for expandable lists and is
    // saved across recreation.
    private boolean needRefreshAction;
    // True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
    // only when it is set, and the dialog's button and cancel listeners clear it.
    boolean showingTrackInfo;
    // The list shown on this screen. It is replaced by lists the manager loads or expands, and it
    // is swapped for the service's own instance when the service already holds the same list, so
    // both then share one current index.
    private Playlist playlist;
    private CacheInfo cacheConnection;
    // Sound type (1 ringtone, 2 notification, 3 alarm) and row index carried across the permission
    // prompts. The value -1 means nothing is pending, and every outcome of a prompt resets both
    // fields.
    private int pendingType = -1;
    private int pendingIndex = -1;
    // Refreshed from PodcastPreferences on every onStart.
    private PlayerType playerType = PlayerType.STREAM;
    // One toast is kept and reused by showToast, so a new message replaces the text of the visible
    // one instead of stacking another toast.
    private Toast toast = null;
    // Both tints start as white with alpha 0xdf; applyColors replaces them from the theme or the
    // toolbar text color. The shuffle and repeat indicators use the active tint when on and the
    // inactive tint when off.
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // serviceBound becomes true only in onServiceConnected. bindRequested is true from the
    // bindService call until onStop, which keeps onStart and playTrack from binding a second time
    // while a bind is still pending.
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    // The controls below are looked up lazily when first needed; onStop nulls titleView and
    // seekBar so that they are found again after a restart.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Flags that decide which row context menu entries and which share option appear; all are true
    // here, so only isPhone can still hide the ringtone entry.
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareOption = true;
    // Display rotation captured in onCreate; it stays -1 if no display was returned.
    private int rotation = -1;


    //======================================================================
    // Inner Classes -- Receivers
    //======================================================================

    /**
     * Receives broadcasts from the audio cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        } // onReceive
    } // AudioCacheServiceReceiver


    /**
     * Receives broadcasts from the Playback service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service's list is the one shown here, so playback
         * started from another screen never changes these controls. Each recognised action maps to
         * a view update; the playback state arrives as an enum constant name in a string extra.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Make sure this is for the playlist we're displaying
            if (isPlayingThisPlaylist()) {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws IllegalArgumentException for an unknown name and
                    // NullPointerException when the extra is missing, so a STATE_CHANGED broadcast
                    // must always carry a valid PlaybackState name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);

                    switch (newState) {
                        // While the track prepares, the title shows the service's now-playing
                        // text, the pause button appears, the time label starts blinking, and the
                        // seek bar and time reset to 0 and "0:00".
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPause(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        }
                        case Stopped: {
                            // onStop nulls seekBar, so the view is looked up again here before it
                            // is reset.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            // The label blinks after a stop as well. The title is blanked unless
                            // it already shows the no_track text; for example "Song (Artist)"
                            // becomes empty, while "No track" is kept.
                            updatePlayPause(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        // updateSeekBar reads the duration and position and schedules
                        // progressUpdater, which ticks only while the service reports playing; the
                        // blinking stops and the time label is forced visible.
                        case Playing: {
                            updateSeekBar();
                            updatePlayPause(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Shows the play button and stops the blinking; unlike the Playing case,
                        // it does not force the time label visible.
                        case Paused: {
                            updatePlayPause(false);
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    } // switch state

                    // Every state change rebinds all rows so each row can redraw itself against
                    // the new playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } // STATE_CHANGED
                else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position is read in the same units as the seek bar maximum, which
                    // updateSeekBar sets from the service's duration, so the bar and the label
                    // stay in step.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } // POSITION_CHANGED
                else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty or missing text becomes the no_track string. A non-empty text is
                    // still blanked when the service is stopped and the title already shows
                    // something other than no_track, which matches the blanking rule of the
                    // Stopped case.
                    String titleText = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                titleText = "";
                            }
                        }
                    }
                    setTrackTitle(titleText);
                } // NOW PLAYING TEXT
                else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do
                } // TRACK_CHANGED
                else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                    // A missing message leaves the current title unchanged.
                    String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                } // ERROR
            } // is playing this playlist
        }//onReceive
    } // AudioServiceReceiver


    /**
     * Receives broadcasts related to setting ringtones, notifications, etc.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } // RINGTONE_SET action
            else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
            } // RINGTONE_ERROR action

        } // onReceive
    } //SetRingtoneReceiver


    /**
     * Receives broadcasts related to loading and saving the playlist
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("ConstantConditions")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // serviceHasThisPlaylist is computed against the old list, before `playlist` is
            // replaced. It is false when no service is bound or when the service holds a different
            // list; a service that holds no list at all counts as having this one and is given the
            // new list below.
            if ("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Check whether the service is playing this playlist
                boolean serviceHasThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasThisPlaylist = false;
                }

                // Get the repeat and shuffle modes so they stay the same
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded list
                Playlist loadedPlaylist = Audio208534_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Copy fields from loaded list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the playlist in the service object
                    setCurrentPlaylistFromService(playlist);

                    // Refresh display with the playlist
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // Save the loaded list
                    savePlaylist();

                    if (serviceHasThisPlaylist) {
                        // Set the new playlist in the player
                        audioService.setPlaylist(playlist);
                        // Playback in the service restarts its start index at 0 whenever its list
                        // is replaced.
                        audioService.startIndex = 0;
                    }

                    // Runs after the service has the new list, so isPlayingThisPlaylist can
                    // succeed and the seek bar becomes enabled.
                    updateSeekBar();

                    // A paused service must not leave the time label blinking once the list is
                    // back on screen.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.stop();
                            }
                        }
                    }

                } // playlist is loaded already
            } // PLAYLIST_LOADED
            else if ("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no saved list could be loaded, the list is rebuilt
                // by expansion from the resource arrays, which also starts the busy indicator.
                expandPlaylist();
            } // PLAYLIST_NOT_LOADED
            else if ("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check whether the service is playing this playlist
                boolean serviceHasThisPlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceHasThisPlaylist = false;
                }

                // Get the repeat and shuffle modes so they stay the same
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // Get the loaded list
                Playlist loadedPlaylist = Audio208534_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Copy fields from loaded list
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Set the playlist in the service object
                    setCurrentPlaylistFromService(playlist);

                    // Refresh display with the playlist
                    refreshList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (serviceHasThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                } // playlist is loaded already

                // Stop the busy indicator
                stopRefresh();
            } // PLAYLIST_EXPANDED
            else if ("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } // PLAYLIST_SAVED
            else if ("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status arrives as an enum constant name; an unknown name makes valueOf
                // throw. Only ERROR_EXPANDING has an effect: it ends the busy indicator started by
                // expandPlaylist.
                String statusName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefresh();
                            break;
                        }
                        default: {
                            break;
                        }
                    } // switch error type
                } // error status
            } // ERROR

        } // onReceive

    } // PlaylistManagerReceiver



    //======================================================================
    // Variables -- Service Connections
    //======================================================================

    private ServiceConnection audioConnection = new ServiceConnection() {

        // Takes the service from the binder's serviceReference, then reconciles lists. A service
        // with no tracks is given this list without autoplay. A service holding the same list
        // makes this screen adopt the service's instance, so shuffle order and current index are
        // shared. A service playing a different list is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, time labels and play/pause buttons from the service now that
            // it can be queried.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.stop();
                }
            }

            if (playlist != null && audioService != null) {
                // Get the selected track, in case it has changed
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // There was no track, set the default list in the service to this instance
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // There was a track, so check to see if it's from the same list
                    boolean isSamePlaynow = playlist.isSameAs(servicePlaylist);
                    if (isSamePlaynow) {
                        // From here on `playlist` and the service's list are the same object, so
                        // later changes to the current index or order affect both.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A refresh that asked for playback before the service was bound plays the first
                // track now and consumes the flag.
                if (pendingRefresh) {
                    // Play the first track of the new list
                    int index = 0;
                    playTrack(index);
                    pendingRefresh = false;
                }

            }

            // The indicators are refreshed from preferences on every connection, even when this
            // screen has no list yet.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());

        } // onServiceConnected

        // Only serviceBound is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }

    }; // audio connection
    // Each run of the Runnable toggles the current-time label between visible and invisible, using
    // blinkVisible as the phase for the next run, so repeated runs make the label blink while a
    // track prepares or stops.
    @SuppressWarnings("Convert2Diamond")
    private BlinkTimer blinkController = new BlinkTimer
                (
                        new Runnable() {
                            @Override
                            public void run() {
                                if (currentTimeView != null) {
                                    if (blinkVisible) {
                                        currentTimeView.setVisibility(View.VISIBLE);
                                    } else {
                                        currentTimeView.setVisibility(View.INVISIBLE);
                                    }// blinking text view for buffering progress
                                    blinkVisible = !blinkVisible;
                                }
                            }
                        }
                );
    private boolean blinkVisible = false;
    // Created with the Looper of the thread that builds the activity, the main thread, so
    // runnables posted to it run on the UI thread.
    private final Handler handler = new Handler();
    // Takes the cache service from the binder and selects the cache data file it should use; on
    // disconnect it clears the bound flag and the cache connection.
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("Audio208534_cache.dat");
        } // onServiceConnected

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheConnection = null;
        }
    }; // cache service connection



    //======================================================================
    // Helper Functions
    //======================================================================

    /**
     * Set a track as ringtone, notification or alarm sound,
     * asking for the storage permission first if necessary.
     */
    private void setAsSound(int type, int index) {
        // The pair is stored first because the permission callbacks receive only a request code.
        // The sound type itself is used as that code, so codes 1, 2 and 3 map back to ringtone,
        // notification and alarm in onRequestPermissionsResult.
        pendingType = type;
        pendingIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Show a rationale if just denied
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog
                        (
                                getString(R.string.file_save_permission_request),
                                new DialogInterface.OnClickListener() {
                                    @SuppressWarnings("RedundantCast")
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case (int) DialogInterface.BUTTON_NEGATIVE: {
                                                pendingType = -1;
                                                pendingIndex = -1;
                                                break;
                                            }
                                            case (int) DialogInterface.BUTTON_POSITIVE: {
                                                ActivityCompat.requestPermissions(Audio208534.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingType);
                                                break;
                                            }
                                            default: {
                                                pendingType = -1;
                                                pendingIndex = -1;
                                                break;
                                            }
                                        } // switch button
                                    } // onClick
                                },
                                new DialogInterface.OnCancelListener() {
                                    public void onCancel(DialogInterface dialog) {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                    } // onCancel
                                }
                        );
            } // shouldShowRequestPermissionRationale
            else {
                // No explanation, just ask for it
                ActivityCompat.requestPermissions
                        (
                                this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type
                        );
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1: {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default: {
                    break;
                }
            } // switch type
            pendingType = -1;
            pendingIndex = -1;
        } // check permission
    } // setAsSound


    /**
     * Load the playlist in a background service
     */
    private void loadPlaylist(long maxAge) {
        // The manager service receives the file name and the maximum age in milliseconds; its
        // answer comes back as a broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent
                (
                        "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.LOAD",
                        null,
                        this,
                        Audio208534_PlaylistManager.class
                );
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208534_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // loadPlaylist


    /**
     * Infer "what's playing" text from track info.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)", leaving out empty parts and the parentheses when
        // all three are empty. For example title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". A remote item with a title also gets a space and its URI appended;
        // without a title the URI alone is used. A null item gives an empty text.
        String now = "";

        if (item != null) {
            now = item.title;
            if (now != null && now.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    now = now + " (";
                    if (hasArtist) {
                        now = now + artist;
                        if (hasAlbum) {
                            now = now + ", " + album;
                        }
                        if (hasYear) {
                            now = now + ", " + year;
                        }
                    } else if (hasAlbum) {
                        now = now + album;
                        if (hasYear) {
                            now = now + ", " + year;
                        }
                    } else if (hasYear) {
                        now = now + year;
                    }
                    now = now + ")";
                } // has more than title
                if (item.isRemote()) {
                    if (now.length() > 0) {
                        now = now + " ";
                    }
                    now = now + item.uri;
                } // remote
            } // title exists
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    now = item.uri;
                } else {
                    now = "";
                }
            } // url is title
        } // item

        // The text is wrapped in the listening_to format string, which is what the share actions
        // send.
        String nowPlaying = getString(R.string.listening_to, now);
        return nowPlaying;
    } // buildNowPlayingText


    // Fills the track info fields from a fetched result and shows dialog 2. The work is posted to
    // the UI handler, so the caller's thread does not matter. The task and item are cleared first,
    // so a later cancel or recreation no longer treats the fetch as running.
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post
                    (
                            new Runnable() {
                                @Override
                                public void run() {
                                    // removeDialog(3) dismisses the progress dialog and discards
                                    // it, so the next showDialog(3) builds it again.
                                    removeDialog(3);
                                    // The shared empty result marks "no information", which
                                    // onPrepareDialog passes for a page that failed before; it
                                    // leads to the plain-title branch.
                                    if (info != null && info != TrackResult.empty()) {
                                        String separator = System.getProperty("line.separator");
                                        if (info.getSongTitle().length() > 0) {
                                            // The stream's song title follows the track title
                                            // after a blank line, for example "My Radio", two
                                            // separators, then "Current Song".
                                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                                        } else {
                                            trackInfoTitle = item.title;
                                        }
                                        // Any nonzero online value counts as online; the following
                                        // lines add current and unique listeners, peak, maximum
                                        // and bitrate, one per line.
                                        String info1 = (info.online != 0)
                                                ? getString(R.string.metadata_status_online)
                                                : getString(R.string.metadata_status_offline);
                                        trackInfoShoutcast
                                                = info1
                                                + separator
                                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                                + separator
                                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                                + separator
                                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                                + separator
                                                + getString(R.string.metadata_bitrate, info.bitrate);
                                    } else {
                                        trackInfoTitle = item.title;
                                        trackInfoShoutcast = "";
                                    }
                                    // Artist, album and year are always blanked here, so dialog 2
                                    // hides those sections for a fetched stream.
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    // showDialog builds dialog 2 through onCreateDialog the first
                                    // time and runs onPrepareDialog on every show, which copies
                                    // these fields into the views.
                                    showDialog(2);

                                    isNewPage(item.uri);
                                } // run
                            }
                    );
        }
    } // showTrackInfo


    // Applies a shuffle mode to both the screen's list and the service's list, updates the
    // indicator, persists the choice and optionally shows a toast. For SHUFFLE, the screen list is
    // reshuffled, and the service list is reshuffled only when hasSameOrder reports an order
    // different from the freshly shuffled screen list. Choosing SEQUENTIAL only changes the mode
    // field here.
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
        // Set the Playlist object associated with this instance
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the Playlist object associated with the Audio Service
        Playlist servicePlaylist = (audioService != null)
                ? audioService.getPlaylist()
                : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            // Only reshuffle if the tracks differ
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    boolean sameTracks = servicePlaylist.hasSameOrder(playlist);
                    if (!sameTracks) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update display
        updateShuffleIndicator(newMode);

        // Save the new selection in a persistent location
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_SHUFFLE_MODE, newMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    } // setShuffleMode


    // SHUFFLE only retints the drawable already in place with the active color; SEQUENTIAL and any
    // other value reset the shuffle icon and apply the inactive tint.
    private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (newMode) {
                case SEQUENTIAL:
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Turn the icon off
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Turn the icon on
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // Turn the icon off
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } // updateShuffleIndicator


    // OFF shows the repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the active
    // tint, and ALL_TRACKS the repeat icon in the active tint; any other value falls back to the
    // OFF look.
    private void updateRepeatIndicator(Playlist.RepeatMode newMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (newMode) {
                case OFF:
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Turn the icon off
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    // Turn the icon on
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    // Turn the icon on
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default: {
                    // Assign the shape resource
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // Turn the icon off
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    } // updateRepeatIndicator


    // The mode goes to the service first so playback follows it immediately, then to the screen's
    // list, the indicator and the shared preferences under the key loadRepeatMode reads; the toast
    // is shown only for a non-empty text.
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
        // Set the repeat mode in the Audio Service
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        // Set the Playlist object assigned to this instance
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        // Update display
        updateRepeatIndicator(newMode);

        // Save the new selection in a persistent location
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREFERENCE_REPEAT_MODE, newMode.name());
                editor.commit();
            }
        }

        // Toast
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    } // setRepeatMode


    /**
     * Show a permission dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Callers pass one click listener that tells the buttons apart by the `which` argument,
        // and a cancel listener that clears the pending sound request when the dialog is dismissed
        // without a choice.
        AlertDialog dialog
                = new AlertDialog.Builder(this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .b();
        dialog.show();
    } // showPermissionDialog


    private void updatePlayPause(boolean playing) {
        // The pause button shows only when the caller reports playback and the service plays this
        // screen's list; in every other case the play button shows, so at most one of the two is
        // visible.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        } // hide play button
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPause


    private boolean isNewPage(String url1) {
        // True for a non-null URI that differs from the last failed one. A null URI gives false,
        // which makes onPrepareDialog show an empty result instead of starting a fetch.
        boolean newPage = url1 != null && !url1.equals(lastBadHtml);
        return newPage;
    } // isNewPage


    // Writing system settings is not granted through requestPermissions, so the positive button
    // opens the system's write-settings screen for this package. The result comes back to
    // onActivityResult with WRITE_SETTINGS_REQUEST_CODE, which replays setAsSound with the stored
    // pair; the other outcomes clear it.
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        showPermissionDialog
                (
                        getString(R.string.write_settings_permission_request),
                        new DialogInterface.OnClickListener() {
                            @SuppressWarnings("RedundantCast")
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case (int) DialogInterface.BUTTON_NEGATIVE: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                    case (int) DialogInterface.BUTTON_POSITIVE: {
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                        break;
                                    }
                                    default: {
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    }
                                } // switch button
                            } // onClick
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            } // onCancel
                        }
                );
    } // requestWriteSettings


    // Merges a newly loaded list with the service's state before handing it to the service. With
    // no service or no new list nothing happens. A service without a list simply receives the new
    // one. A service playing an unrelated list is left untouched by the early return. Otherwise
    // the service's current track is kept selected in the new list and its player state is copied
    // over.
    private void setCurrentPlaylistFromService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                boolean sameTracks = servicePlaylist.isEqualTo((Object) playlist);
                if (!sameTracks) {
                    // Leave everything alone if the service plays another list
                    boolean sameAsServiceList = servicePlaylist.isSameAs(newPlaylist);
                    if (!sameAsServiceList) {
                        return;
                    }
                    // If the current track isn't set or has changed,
                    // look for the service's current track in the new list
                    int index = servicePlaylist.getCurrentIndex();
                    // The current track is searched only when the service's index is unset (-1) or
                    // no longer points at the item actually playing. The search tries item
                    // equality first, then the URI; for example a track that was at index 4 and
                    // now sits at 6 resolves to 6.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // Look for the item first and then by url
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    } // in sync with service
                    // An index that is still -1 or out of range leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                } // different presentation lists
                // Take the service's playback info regardless
                newPlaylist.playerState = audioService.getState();
            } // have a playlist
            // Update the service's list
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    } // setCurrentPlaylistFromService


    /**
     * Show a reusable toast.
     */
    private void showToast(String text) {
        // Null and empty texts are ignored. The toast is created once with empty text and reused,
        // so a quick succession of messages updates one toast.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        } // has text
    } // showToast


    // A color of -1 takes the active tint from the theme's toolbar_theme attribute; if that
    // attribute is missing (0), the previous active tint is kept, initially white with alpha 0xdf.
    // The inactive tint starts equal to the active one and becomes a secondary color derived from
    // the theme and the active tint. The playback buttons, title and time labels get the active
    // tint; shuffle and repeat start inactive until their indicators are updated.
    private void applyColors(int newColor) {
        if (newColor != -1) {
            activeColor = newColor;
        } else {
            // Assign based on themed color
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        }

        inactiveColor = activeColor;
        // Assign based on themed color
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), activeColor);
        }

        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

    } // applyColors


    // Runs its checks in order: external storage mounted, a list present, a valid index, not a
    // live stream, and for ringtones a device with a telephony radio. Each failed check shows a
    // long toast. On success the item, the list's folder and the RingtoneManager type go to
    // SetRingtoneService, whose result is broadcast to SetRingtoneReceiver.
    private void applySound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (isPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } // not a phone
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } // item exists
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } // have a playlist
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    } // applySound


    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    } // setTotalTime


    // Selects the row in the screen's list, then takes the item from the adapter at that position.
    // The call does nothing further when the adapter has no item there or no service is bound.
    // Otherwise the service receives this list and a start intent with the play action and
    // TRACK_INDEX extra.
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && this.audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            // Create an intent with an initial action
            audioService.setAutoPlay(false);
            String action = audioService.getPlayAction();
            Intent intent = new Intent(action, null, this, audioService.getClass());
            // Add data for the service
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
            startService(intent);

            // (Re)set titleView view
            titleView = null;

            // Without a completed bind, the same intent is used to bind, and onServiceConnected
            // refreshes the controls once the bind arrives; with a bind, the seek bar is refreshed
            // at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }

        } // have the stuff
    } // playTrack


    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    } // setCurrentTime


    // Lowercases the activity type and appends "_event", giving "audio_event".
    private static String getEventName() {
        StringBuilder builder = new StringBuilder();
        builder.append("Audio".toLowerCase());
        builder.append("_event");
        return builder.toString();
    } // getEventName


    // Maps a RingtoneManager type to its localized label. Any other value throws
    // IllegalArgumentException, so callers must pass one of the three RingtoneManager constants,
    // as applySound does.
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        } // switch sound type
        return typeName;
    } // getSoundTypeName


    private void setTrackTitle(String title) {
        // The text is stored before the view lookup, so it is kept in statusText and saved across
        // recreation even when the controls are not inflated.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    } // setTrackTitle


    // Seeds the manager with a list that carries the key, the expand mode, the saved modes and
    // this class's name, then asks the manager to expand it from four resource arrays and save it
    // to the JSON file. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING;
    // both end the busy indicator started here.
    private void expandPlaylist() {
        Intent intent = new Intent
                (
                        "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio208534_PlaylistManager.class
                );

        // Pass the stuff the manager needs to expand the list
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio208534/playlist_684916_633959_208534";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio208534_PlaylistManager.setCurrentPlaylist(builder.build());

        // Set up the stuff the manager needs to do the expansion
        intent.putExtra
                (
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio208534_track_files
                );
        intent.putExtra
                (
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio208534_track_titles
                );
        intent.putExtra
                (
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio208534_track_descriptions
                );
        intent.putExtra
                (
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio208534_track_types
                );
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208534_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefresh();
    } // expandPlaylist


    // Creates the adapter once and afterwards only swaps its list. It then scrolls back to the
    // first visible row saved by savePosition in this activity's own preferences, which are
    // separate from the shared mode preferences. A pending refresh plays track 0 when the service
    // is stopped, or paused on another list, and the flag is consumed either way.
    private void refreshList() {
        // Update the display
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter
                        (
                                this,
                                this,
                                this,
                                playlist,
                                R.layout.audio_list_row_audio208534
                        );
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore our position in the list
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int firstVisibleItem = settings.getInt(PREFERENCE_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(firstVisibleItem);
                }
            } // set us back to saved position

            // Play the first track after a refresh if the player is idle
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean playPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playPlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        } // RecyclerView
    } // refreshList


    // Parses the saved name with valueOf and defaults to OFF when nothing is stored; a stored name
    // that is not a RepeatMode constant makes valueOf throw IllegalArgumentException. The fallback
    // to the list, the service, then OFF applies only when no preferences object is returned.
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        // Load the saved mode
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.RepeatMode.valueOf(settings.getString(PREFERENCE_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            // No saved mode, load from the playlist or service
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    } // loadRepeatMode


    // Works like loadRepeatMode with the shuffle key and the default SEQUENTIAL; onClick toggles
    // shuffle by what this method returns, so the preference file, not the list, is the source of
    // truth.
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        // Load the saved mode
        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            mode = Playlist.ShuffleMode.valueOf(settings.getString(PREFERENCE_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            // No saved mode, load from the playlist or service
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    } // loadShuffleMode


    // Stores the first completely visible row; RecyclerView.NO_POSITION (-1), for example with an
    // empty list, is saved as 0. With a list present it also stores the player state name and the
    // current index in the same per-activity preferences that refreshList reads back.
    private void savePosition() {
        if (layoutManager != null) {
            // Get the first completely visible row
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }

            // Save the new value at its new location
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREFERENCE_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREFERENCE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(PREFERENCE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // savePosition


    // False when no service is bound or this screen has no list; otherwise the list's own isSameAs
    // decides.
    private boolean isPlayingThisPlaylist() {
        boolean thisPlaylist = audioService != null && playlist != null;
        if (thisPlaylist) {
            thisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        }
        return thisPlaylist;
    } // isPlayingThisPlaylist


    // Before API 23 the write-settings permission is granted at install time, so it counts as
    // allowed; from API 23 the system is asked.
    private boolean canWriteSettings() {
        boolean allowed = true;

        if (Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }

        return allowed;
    } // canWriteSettings


    // A missing TelephonyManager counts as a phone; only a device reporting PHONE_TYPE_NONE, such
    // as one without a cellular radio, gives false.
    private boolean isPhone() {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean isPhone = (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return isPhone;
    }


    /**
     * Show the busy indicator on the refresh item, or remember to
     * show it once the item is available.
     */
    private void startRefresh() {
        // Replaces the refresh item's action view with the progress layout. Without the menu item
        // yet, the flag is set so that onCreateOptionsMenu starts the indicator later.
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start the indicator when the Refresh button can be found
            startProgressWhenReady = true;
        }
    } // startRefresh


    /**
     * Hide the busy indicator.
     */
    void stopRefresh() {
        // Clears the flag too, so a menu created afterwards does not start an indicator that is no
        // longer wanted.
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    } // stopRefresh


    // Always looks the seek bar up again, since onStop nulls it. The bar is enabled only while the
    // service plays this list; its maximum is the service's duration and a position or duration of
    // -1 is shown as "0:00". A one-second progress tick is scheduled while the service plays. The
    // change listener, installed on every call, seeks only for user drags on this list but updates
    // the time label for any user drag.
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                // Highlight the seek bar
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled from the service only when the cached title view was
                    // cleared, as playTrack and onStop do.
                    if (titleView == null) {
                        String trackTitle = audioService.getNowPlayingText();
                        setTrackTitle(trackTitle);
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // Music service has media but is still preparing
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener
                        (
                                new SeekBar.OnSeekBarChangeListener() {
                                    @Override
                                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                        if (fromUser) {
                                            if (audioService != null) {
                                                if (isPlayingThisPlaylist()) {
                                                    audioService.seekTo(progress);
                                                }
                                                setCurrentTime(TimeFormatter.format(progress));
                                            }
                                        }
                                    }

                                    @Override
                                    public void onStartTrackingTouch(SeekBar seekBar) {
                                    }

                                    @Override
                                    public void onStopTrackingTouch(SeekBar seekBar) {
                                    }
                                }
                        );

                // This call happens only in the enabled branch, where audioService is already
                // known to be non-null.
                updatePlayPause(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        } // seek bar found on screen
    } // updateSeekBar

    // Ticks once a second: copies the service's position into the seek bar and time label and
    // reposts itself only while the service reports playing. Once playback stops the chain ends,
    // and updateSeekBar must start it again.
    @SuppressWarnings("Convert2Diamond")
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    // These three keys live in the per-activity preferences used by savePosition and refreshList,
    // unlike the repeat and shuffle keys below, which live in the shared mode file.
    private final static String PREFERENCE_LIST_INDEX = "listIndex";                // = "listIndex";
    private final static String PREFERENCE_CURRENT_TRACK = "currentTrack";          // = "currentTrack";
    private final static String PREFERENCE_PLAYER_STATE = "playerState";            // = "playerState";

    private final static String PREFERENCE_REPEAT_MODE = "REPEAT_MODE";             // = "REPEAT_MODE"
    private final static String PREFERENCE_SHUFFLE_MODE = "PLAYLIST_MODE";          // = "PLAYLIST_MODE"
    // Request code for the write-settings screen; it differs from codes 1 to 3, which setAsSound
    // uses for runtime permission requests.
    private final static int WRITE_SETTINGS_REQUEST_CODE = 50;                      // = 50

    // The manager reads the list from its static current-playlist slot, so the slot is set before
    // the SAVE intent starts the service; a PLAYLIST_SAVED broadcast is received but causes no
    // change.
    private void savePlaylist() {
        Intent intent = new Intent
                (
                        "com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.action.SAVE",
                        null,
                        this,
                        Audio208534_PlaylistManager.class
                );
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208534_playlist.json");
        Audio208534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist


    //======================================================================
    // ItemClickListener Implementation
    //======================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored; the calls after
        // playTrack discard their results.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    } // onItemClick


    //======================================================================
    // TrackMenuListener Implementation
    //======================================================================

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position, and
        // onContextItemSelected reads both back. Rows outside the list get no entries. The track
        // info entry appears only for an existing item, and the ringtone entry also needs isPhone.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && isPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        } // index selected within the visible rows
    } // onCreateTrackMenu


    //======================================================================
    // Inner Classes -- Tasks
    //======================================================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground reads the list, the cache
         * service and the audio service through it.
         */
        Audio208534 owner;

        @Override
        protected void onPostExecute(Object booleanChange) {
            Boolean stuff = (Boolean) booleanChange;
            if (!isCancelled() && stuff && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // onPostExecute

        @Override
        protected void onCancelled() {
        } // onCancelled

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                boolean manualClear = CachePreferences.isCacheAvailable();
                boolean enableQueue = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service plays another list, cur is a placeholder item; the status
                    // updates for the current item below also require samePlaylist.
                    AudioItem cur = (samePlaylist) ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int size = owner.playlist.size();
                    // The loop checks isCancelled on every item, so the cancel issued from onStop
                    // ends the pass early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean currentItem = item.isSameAs(cur);

                            // Get the status of the item for display
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A stale file is kept only with manual clearing when it still exists
                                if (cacheItem.downloaded) {
                                    if (!manualClear || owner.audioCacheService == null
                                            || url == null || url.length() <= 0
                                            || !new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (enableQueue && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.audioCacheService.startDownload(item.uri, false, false);
                                    } // can do something
                                } // queued
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !currentItem)) {
                                    // The audio service isn't playing this item anymore
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                } // playing or streaming but not anymore

                            } // Cache.contains(url)

                            if (samePlaylist && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    // Set the presentation state according to how it's playing
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            } // current item is playing
                        } // item exists
                    } // for each item in the playlist
                } // audioservice connected
                else { // ! audioservice connected
                    int size = owner.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            // Get the status of the item for display
                            if (owner.audioCacheService.contains(url)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(url);
                                // A stale file is kept only with manual clearing when it still exists
                                if (cacheItem.downloaded) {
                                    if (!manualClear || owner.audioCacheService == null
                                            || url == null || url.length() <= 0
                                            || !new File(owner.audioCacheService.getLocalPath(url)).exists()) {
                                        owner.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        } // item != null
                    } // for each item

                } // audioService is not connected
            } // playlist != null
            else { // ! playlist != null
                if (owner.playlist != null) {
                    AudioCacheService service = owner.audioCacheService;
                }
            } // ! playlist != null
            return new Boolean(changed);
        } // doInBackground

    } // CacheSyncTask


    //======================================================================
    // AndromoActivity Overrides
    //======================================================================

    @Override
    protected String getActivityTypeForAnalytics() {
        // Identifies this screen as the "Audio" type to the base activity's analytics.
        return "Audio";
    } // getActivityTypeForAnalytics


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208534_activity_title);
    } // getActivityTitleForAnalytics


    @Override
    protected boolean isDetailActivity() {
        return false;
    } // isDetailActivity


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor


    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        // Parent activities come from a string array resource rather than from code.
        String[] classNames = res.getStringArray(R.array.activity_000_classes);
        return classNames;
    } // getParentClassNamesArray


    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" tag.
        return parentChecker.isReachable(this, "material");
    } // isParentReachable


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // setContentView


    //======================================================================
    // Activity Overrides
    //======================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // WRITE_SETTINGS_REQUEST_CODE comes back from the system settings screen opened by
        // requestWriteSettings. If writing is now allowed and a request is pending, setAsSound
        // runs again, which can still ask for storage permission; otherwise the pending pair is
        // dropped. Every request code is also passed to super.
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSound(pendingType, pendingIndex);
                    } // pending def exists
                } // check permission again
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
            } // WRITE_SETTINGS_REQUEST_CODE
        } // switch request code

        super.onActivityResult(requestCode, resultCode, data);
    } // onActivityResult


    @Override
    public void onBackPressed() {
        // Replicate the behavior of the Android default
        super.onBackPressed();
    } // onBackPressed


    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this list to the service and starts it at the list's current index, or 0
            // without a list, so the play button resumes the selected row rather than always the
            // first track.
            if (viewId == R.id.play) {
                if (this.audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Create an intent with an initial action
                    String action = audioService.getPlayAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Add data for the service
                    int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // Go get the service
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                } // have the stuff
            } // play button
            else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    // Create an intent with an initial action
                    String action = audioService.getPauseAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Go get the service
                    startService(intent);
                } // have the stuff
            } // pause button
            else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    // Create an intent with an initial action
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Go get the service
                    startService(intent);
                } // have the stuff
            } // stop button
            else if (viewId == R.id.prev) {
                // Previous and next go through the service only when it plays this list; otherwise
                // they just move the list's selection and redraw the rows without starting
                // playback, and without a list they show an error toast.
                if (isPlayingThisPlaylist()) {
                    // Create an intent with an initial action
                    String action = audioService.getPrevAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Go get the service
                    startService(intent);
                } // service playing this playlist
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // notify the playlist
                } // not playing this playlist
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // no playlist
            } // prev button
            else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Create an intent with an initial action
                    String action = audioService.getNextAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Go get the service
                    startService(intent);
                } // service playing this playlist
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } // notify the playlist
                } // not playing this playlist
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // no playlist
            } // next button
            else if (viewId == R.id.indicator_shuffle) {
                // The toggle reads the saved mode rather than the list's field, so it flips
                // whatever the user last chose.
                Playlist.ShuffleMode oldMode = loadShuffleMode();
                if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } // shuffle button
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each new
                // mode.
                Playlist.RepeatMode oldMode = loadRepeatMode();
                // Cycle mode
                switch (oldMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    } // repeat this track
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    } // repeat all tracks
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    } // don't repeat any tracks
                    default: {
                        break;
                    }
                } // current repeat mode
            } // repeat button
        } // have a view
    } // onClick


    // The item id is the row position and the group id selects the action; an id of NO_POSITION
    // and any unknown group go to super. Groups 1 to 3 check the write-settings permission first
    // and then setAsSound, which checks storage. Group 4 shares, group 6 opens the track info
    // progress dialog, groups 11 to 13 start or cancel cached downloads, 14 and 15 play, and 16 to
    // 19 pause, stop, restart or delete a cached copy.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean retVal = true;

        int index = item.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (showRingtone) {
                        // Write_Settings is a special permission
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } // check permission
                        else {
                            requestWriteSettings(1, index);
                        } // canWriteSettings?
                    } // option is on
                    break;
                } // group 1
                case 2: {
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } // check permission
                        else {
                            requestWriteSettings(2, index);
                        } // canWriteSettings?
                    } // option is on
                    break;
                } // group 2
                case 3: {
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } // check permission
                        else {
                            requestWriteSettings(3, index);
                        } // canWriteSettings?
                    } // option is on

                    break;
                } // group 3
                case 4: {
                    if (showShare) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(index);
                            if (track != null) {
                                // Sharing a row uses buildNowPlayingText; only an empty result
                                // falls back to the app name.
                                String my = buildNowPlayingText(track);
                                if (my.length() == 0) {
                                    my = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, my);
                            } // we have an item
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } // we have a playlist
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    } // option is on

                    break;
                } // group 4
                case 6: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads trackInfoItem to decide which fetch to start.
                            trackInfoItem = item1;
                            showDialog(3);
                        } // item exists
                    } // have a playlist
                    break;
                } // group 6
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    // Groups 11 and 12 differ only in the last startDownload
                                    // argument and the AUTOPLAY extra, true for 11 and false for
                                    // 12. Downloads start only for downloadable items that are not
                                    // live streams.
                                    audioCacheService.startDownload(item1.uri, false, true);
                                } // Cache available
                                else {
                                    Intent intent = new Intent
                                            (
                                                    "com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                    startService(intent);
                                } // we'll have to start up the service first
                                getEventName();
                                getActivityTitleForAnalytics();
                            } // it's not already in the queue
                        } // we have an item
                    } // we have a list
                    break;
                } // group 11
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item1.uri, false, false);
                                } // Cache available
                                else {
                                    Intent intent = new Intent
                                            (
                                                    "com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class
                                            );
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                    startService(intent);
                                } // we'll have to start up the service first
                            } // it's not already in the queue
                        } // we have an item
                    } // we have a list
                    break;
                } // group 12
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        } // we have an item
                    } // we have a list
                    break;
                } // group 13
                case 14: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                } // group 14
                case 15: {
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                } // group 15
                case 16: {
                    // Pause and stop act only on the row that is current in the list the service
                    // is playing; any other row is ignored.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Go get the service
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    } // playing this playlist
                    break;
                } // group 16
                case 17: {
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Go get the service
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    } // playing this playlist
                    break;
                } // group 17
                case 18: {
                    if (audioService != null && playlist != null) {
                        // Restart seeks to 0 and resets the cached progress when the row is
                        // playing; for any other row only the cached progress is reset, and then
                        // only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(index), 0);
                            }
                            // Update list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } // playing this playlist
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                            // Update list
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }// not playing this playlist
                    }
                    break;
                } // group 18
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(item1.uri);
                            } // cache service available
                            else {
                                Intent intent = new Intent
                                        (
                                                "com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } // we'll have to start up the service first
                        } // we have an item
                    } // we have a list
                    break;
                } // group 19
                default: {
                    retVal = super.onContextItemSelected(item);
                    break;
                } // unknown group index
            } // switch group
        } // menu item
        else {
            retVal = super.onContextItemSelected(item);
        } // no item id

        return retVal;
    } // onContextItemSelected


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen, restores the dialog, title and refresh state from the bundle, then
        // obtains the list. If the manager is idle, an expandable list is loaded from storage and
        // a static one is built from the resource arrays at once. If the manager is already
        // loading or expanding, the flags are recomputed for a fresh start and the busy indicator
        // resumes when expansion is running.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208534_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id declared in their own layout instead of
            // receiving a new one.
            stub.setInflatedId(View.NO_ID);
            View layout = stub.inflate();
            if (layout == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set button and list listeners
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Opaque white is the "not set" sentinel for the default color.
        if (defaultColor == 0xffffffff) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean restoredInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including the spelling
            // of "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoredInfo = true;
            }
            // Get track info text variables
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is written straight to the title, so the controls show the
                // last message before the service reconnects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // have saved instance state

        pendingRefresh = false;
        if (!Audio208534_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable
                    (
                            this,
                            R.array.Audio208534_track_types,
                            R.array.Audio208534_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;
                // A track info dialog that was shown or being fetched makes the load pass a
                // maximum age of 0; otherwise the saved list may be up to one day old (24 × 60 ×
                // 60 × 1000 = 86,400,000 ms).
                long maxAge = (showingTrackInfo || restoredInfo) ? 0L : 24L*60L*60L*1000L;
                loadPlaylist(maxAge);
            } // load the saved list
            else {
                // Build from resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio208534/playlist_684916_633959_208534";
                Playlist.PlaylistExpander trackBuilder = builder.withResources
                        (
                                this,
                                R.array.Audio208534_track_files,
                                R.array.Audio208534_track_titles,
                                R.array.Audio208534_track_descriptions,
                                R.array.Audio208534_track_types
                        );
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();

                // A list built from resources is ready at once, so it is displayed here without
                // waiting for a manager broadcast.
                refreshList();
            } // build from resources
        } // not loading the list from storage
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable
                        (
                                this,
                                R.array.Audio208534_track_types,
                                R.array.Audio208534_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            // If the expansion has already started then start the indicator now
            if (Audio208534_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }

        } // playlist loading
        // The volume keys adjust the music stream while this screen is in front, even when nothing
        // plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Display ad if allowed
        LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentLayout);

        // Save the original rotation
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        } // got display

        // Passing -1 takes the control tints from the theme until onToolbarSwatchReady supplies a
        // toolbar color.
        applyColors(-1);
    } // onCreate


    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info view and dialog 3 the progress dialog shown while its data is
        // fetched; other ids go to super.
        Dialog dialog;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so that onPrepareDialog can fill its sections
                // and onSaveInstanceState can read its scroll position; both the button and cancel
                // listeners clear showingTrackInfo.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a
                                (
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                        .setOnCancelListener
                                (
                                        new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }
                                )
                        .b();
                break;
            }
            case 3: {
                ProgressDialog myDialog = new ProgressDialog(this);
                dialog = myDialog;
                myDialog.setMessage(getString(R.string.getting_track_info));
                myDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and discards the dialog
                // so a later request starts fresh; without a running task the cancel has no extra
                // effect.
                myDialog.setOnCancelListener
                        (
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        if (trackInfoTask != null) {
                                            trackInfoTask.cancel(true);
                                            trackInfoTask = null;
                                            trackInfoItem = null;
                                            removeDialog(3);
                                        }
                                    }
                                }
                        );
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        } // dialog ID

        return dialog;
    } // onCreateDialog


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its share icon; when sharing is
        // turned off it is removed from the menu.
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            } // have a share menu option
        } // share option is on
        else {
            menu.removeItem(R.id.share);
        } // share option is off

        // Save and show the refresh option only if applicable
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefresh();
            }
        } // list can be refreshed
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } // list is static

        return super.onCreateOptionsMenu(inflater, menu, false);
    } // onCreateOptionsMenu


    @Override
    protected void onDestroy() {
        // The service was already unbound in onStop; this only stops the blinking, cancels a
        // running track info fetch and drops the references.
        super.onDestroy();
        if (blinkController != null) {
            blinkController.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    } // onDestroy


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // The share text comes from the service's now-playing text when the service has a
                // track, skipping the no_track placeholder, with a remote item's URI appended.
                // Otherwise it comes from the list's current row, and as a last resort from the
                // app name.
                String my = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        my = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (my.length() > 0) {
                            my = my + " ";
                        }
                        my = my + item1.uri;
                    }
                } // "what's playing" with URL for streaming
                else if (playlist != null
                        && playlist.getCurrentIndex() != RecyclerView.NO_POSITION
                        ) {
                    AudioItem item1 = playlist.getCurrentItem();
                    my = buildNowPlayingText(item1);
                } // current track of the playlist

                if (my.length() == 0) {
                    my = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, my);

                startActivity(intent);

                handled = true;
                break;
            } // R.id.share
            case R.id.stop: {
                if (audioService != null) {
                    // Create an intent with an initial action
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    // Go get the service
                    startService(intent);
                } // have the stuff
                handled = true;
                break;
            } // R.id.stop
            case R.id.refresh: {
                savePosition();
                // The first visible row is saved before expanding, so refreshList can scroll back
                // to it when the expanded list arrives.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            } // Refresh
            case R.id.shuffle_mode_on: {
                // The shuffle cases leave handled false, so the item is also passed to super.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            } // shuffle mode on
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            } // shuffle mode off
            case R.id.repeat_mode_off: {
                // The repeat entries act only when this screen has a list; without one they fall
                // through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            } // repeat mode off
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            } // repeat mode single
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            } // repeat mode all
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            } // goto current track
        } // switch option ID

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        } // not processed here

        return handled;
    } // onOptionsItemSelected


    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll row, player state and current index current
        // before the activity can be stopped or destroyed.
        savePosition();

        retainingInstance = false;
    } // onPause


    @SuppressWarnings({"unused"})
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleText;
        ScrollView scroll;
        View title;
        View line;
        TextView text;

        switch (id) {
            case 2: {
                // Each section (artist, album, year, listener statistics, description) shows its
                // heading, divider and text only for a non-empty value and hides all three
                // otherwise; the title falls back to track_has_no_title, so the dialog never shows
                // an empty title.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // Never show an empty dialog
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    title = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } // show "Artist"
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } // hide "Artist"

                    title = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } // show "Album"
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } // hide "Album"

                    title = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } // show "Year"
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } // hide "Year"

                    title = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } // show Shoutcast metadata
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } // hide Shoutcast metadata

                    title = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (title != null) {
                            title.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll position is applied in a posted Runnable so it runs
                                // after the new description text is laid out; scrolling before
                                // layout would have no effect.
                                final ScrollView finalScroll = scroll;
                                scroll.post
                                        (
                                                new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        finalScroll.scrollTo(0, trackInfoScrollY);
                                                    }
                                                }
                                        );
                            }
                        }
                    } // show "Description"
                    else {
                        if (title != null) {
                            title.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    } // hide "Description"

                } // track info view exists
                break;
            } // track info dialog
            case 3: {
                // Chooses the fetch for the pending item. A live stream gets an HTML fetch unless
                // its URI is the one that failed last, in which case an empty result is shown at
                // once. An asset is opened relative to the list's folder, so folder "tracks" and
                // URI "a.mp3" become "tracks/a.mp3". Any other item is read from its URI by a file
                // task.
                AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewPage(item.uri)) {
                            // Start a background task to retrieve the stream info
                            trackInfoItem = item;
                            Audio208534_TrackInfoListener listener = new Audio208534_TrackInfoListener(this, item);
                            HtmlTask fetchTask = new HtmlTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        } // not same page as last bad HTML we got
                        else {
                            TrackResult trackInfo = TrackResult.empty();
                            showTrackInfo(item, trackInfo);
                        }
                    } // item is live
                    else { // ! item.source.isLive()
                        trackInfoItem = item;
                        TrackMetadataCallback mediaCallback = new TrackMetadataCallback(this, item);
                        if (item.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(mediaCallback);
                            trackInfoTask = task;
                            try {
                                String asset = item.uri;
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    asset = playlistFolder + "/" + asset;
                                } // folder
                                AssetFileDescriptor descriptor = getAssets().openFd(asset);
                                task.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio208534_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } // local asset
                        else {
                            FileTrackInfoTask task = new FileTrackInfoTask(mediaCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        } // remote
                    } // item is not live
                } // trackInfoItem has been set
                else if (handler != null) {
                    // Without a pending item, an error runnable is posted instead of starting a
                    // fetch.
                    handler.post(new Audio208534_TrackInfoErrorRunnable(this));
                } // handler
                break;
            }
            default: {
                break;
            }
        } // dialog ID
    } // onPrepareDialog


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode in the sub menu
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode selectedShuffleMode = loadShuffleMode();
                boolean simpleMode = selectedShuffleMode == Playlist.ShuffleMode.SEQUENTIAL;
                menuItem = submenu.findItem(simpleMode ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                } // found kid
            } // submenu exists
        } // menuItem exists

        // Check the current repeat mode in the sub menu
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode selectedRepeatMode = loadRepeatMode();
                int selectedMode;
                switch (selectedRepeatMode) {
                    case OFF: {
                        selectedMode = R.id.repeat_mode_off;
                        break;
                    } // OFF
                    case ONE_TRACK: {
                        selectedMode = R.id.repeat_mode_single;
                        break;
                    } // ONE_TRACK
                    case ALL_TRACKS: {
                        selectedMode = R.id.repeat_mode_all;
                        break;
                    } // ALL_TRACKS
                    default: {
                        selectedMode = R.id.repeat_mode_off;
                        break;
                    } // default
                } // switch repeat mode
                menuItem = submenu.findItem(selectedMode);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                } // found kid
            } // submenu exists
        } // menuItem exists

        return super.onPrepareOptionsMenu(menu);
    } // onPrepareOptionsMenu


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes 1 to 3 are the sound types that setAsSound used as request codes. An
            // empty result array means the request was cancelled, and nothing is applied then.
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                } // granted
                break;
            } // ringtone
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // granted
                break;
            } // notification sound
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(pendingIndex, RingtoneManager.TYPE_ALARM);
                } // granted
                break;
            } // alarm sound
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        } // requestCode
        // The pending pair is cleared for every request code, including codes passed on to super.
        pendingType = -1;
        pendingIndex = -1;
    } // onRequestPermissionsResult


    @Override
    protected void onRestart() {
        super.onRestart();

        // For an expandable list, the manager's last status decides how to refresh: EXPANDED
        // expands again from the resource arrays, and SAVED reloads the stored file with a one-day
        // maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Get the current status of the playlist in the manager
            PlaylistStatus status = Audio208534_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24L*60L*60L*1000L);
            }
        }

    } // onRestart


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState


    @Override
    protected void onResume() {
        super.onResume();
    } // onResume


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping a retained instance; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // onRetainCustomNonConfigurationInstance


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while a fetch is pending; onCreate treats its presence as "fetch
        // in progress".
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's live scroll position is read here, since trackInfoScrollY is otherwise only
        // updated in onCreate.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState


    @Override
    protected void onStart() {
        super.onStart();

        // The player type is re-read on every start, so a preference changed elsewhere is picked
        // up when the user returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind happens only when no bind exists or is pending; playTrack may already have
        // started one.
        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            String action = "com.norridex.de.passaros.offline.bara.audio.action.START";

            // Create an intent with an initial action
            Intent intent = new Intent(action, null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        } // service not bound yet

        // The three receivers are registered fresh on each start and unregistered in onStop, so no
        // broadcast is handled while the screen is stopped.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        } // no receiver yet
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        } // receiver == null

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208534.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        } // receiver == null

        // Brings the seek bar up to date when the service is already bound; a fresh bind updates
        // it again in onServiceConnected.
        updateSeekBar();
    } // onStart


    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless a save is already running
        if (playlistExpandable) {
            if (!Audio208534_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        } // have a cacheSyncTask

        // Unbinding also covers a bind that was requested but has not connected yet; both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;

        }

        // Stop receiving notifications
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        } // music receiver exists
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        } // receiver exists
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        } // receiver exists

        // The cached views are dropped so they are looked up again after a restart, and the busy
        // indicator is stopped so a later menu does not start it.
        titleView = null;
        seekBar = null;

        stopRefresh();
    } // onStop


    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    } // onUserLeaveHint

}//Main
