/*
 * Runs an audio playlist screen. It builds or loads a track list from resource arrays, shows it in
 * a RecyclerView, and drives playback through a bound AudioService. A separate
 * Audio208513_PlaylistManager service loads, expands and saves the playlist JSON and reports back
 * by broadcast. onStart binds the player and registers three receivers, and onStop saves, unbinds
 * and unregisters them, so broadcasts are handled only between those two calls. Service broadcasts
 * are applied only when the service is playing this screen's playlist, which keeps the seek bar,
 * time labels, title and play/pause buttons in step, and shuffle and repeat choices persist in a
 * named SharedPreferences file that is reapplied whenever a playlist arrives. A per-track context
 * menu caches, pauses, stops or sets a track as a system sound after a write-settings then storage
 * permission chain, and a pair of managed dialogs fetches and shows track metadata across
 * configuration changes.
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

/**
 * Acts as the click listener for the control buttons and as the PlaylistAdapter's row-click and
 * context-menu listener, so onClick, onItemClick and onCreateTrackMenu all arrive on this one
 * object.
 */
public class Audio208513 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    private static final String ACTIVITY_TYPE = "Audio";
    /**
     * Cache index file name handed to AudioCacheService.loadCache as soon as cacheConnection
     * reports the cache service connected.
     */
    private static final String FILENAME = "Audio208513_cache.dat";
    /**
     * Playlist JSON file name sent as the FILENAME extra on every load, expand and save intent, so
     * all three playlist manager actions work on the same file.
     */
    private static final String JSON_FILENAME = "Audio208513_playlist.json";
    private static final int MENU_FIRST = 0;
    private static boolean needsSetup = true;
    /**
     * Shared by all instances of the screen; isParentReachable asks it whether a parent screen can
     * be reached.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();
    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches on it, and its value stays apart from the runtime-permission codes
     * 1 to 3.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Name of the SharedPreferences file holding PLAYLIST_MODE and REPEAT_MODE; the list scroll
     * index and playback state go instead to the activity's own getPreferences file.
     */
    private static final String PREF_FILENAME = "com.norridex.de.passaros.offline.bara.AudioActivity";
    /**
     * Context-menu group IDs. Each entry added uses its group ID as the action and its item ID as
     * the track index, which is why onContextItemSelected switches on getGroupId and reads the
     * index from getItemId.
     */
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SET_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_CACHE_MP3 = 11;
    private static final int MENU_CONTEXT_QUEUE_FOR_CACHING = 12;
    private static final int MENU_CONTEXT_STOP_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY_PAUSE = 14;
    private static final int MENU_CONTEXT_PLAY = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_BOOKMARK = 18;
    private static final int MENU_CONTEXT_DELETE_MP3 = 19;
    /**
     * Dialog IDs for the managed showDialog, onCreateDialog and onPrepareDialog flow;
     * DIALOG_GETTING_TRACK_INFO starts the lookup and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Runtime-permission request codes; the same number is stored in permissionRequestCode and
     * comes back in onRequestPermissionsResult, where it selects which sound type to set.
     */
    private static final int PERMISSION_REQUEST_SAVE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SAVE_ALARM_SOUND = 3;
    /**
     * Pending sound request and its track index, both -1 when nothing is pending. They carry the
     * request through the rationale dialog, the write-settings screen and the permission prompt,
     * and are reset to -1 once the request completes or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start as a mostly opaque white; applyToolbarTheme overwrites them, and inactiveColor is
     * the tint shuffle and repeat use when switched off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only if both are false, and onStop unbinds if either is true, so a
     * bind still in progress is undone as well.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * Non-null only while cacheConnection is connected; menu actions fall back to intents sent to
     * AudioCacheService while it is null.
     */
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * View inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * Track-info dialog contents; onSaveInstanceState stores these fields and onCreate restores
     * them so an open dialog shows the same text after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
     * cancel clears it, and saved in the bundle so onCreate knows a lookup was still pending.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewErrorHtml; a live stream whose uri equals it skips the HTML fetch and
     * is shown with an empty result. Restored from the saved bundle in onCreate.
     */
    volatile String lastBadHtml;
    /**
     * Set by playerConnection on connect and cleared in onDestroy; most methods treat null as no
     * player available and do nothing.
     */
    private AudioService audioService;
    private CacheInfo cacheLoader;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receives the player service's broadcasts for state, position, now-playing text, track and
     * error; registered in onStart and unregistered in onStop, so it only runs while the screen is
     * started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is dropped unless the service's playlist isSameAs this screen's
            // playlist, so a different playlist playing elsewhere never changes these controls.
            if (isPlayingPlaylist()) {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // stateName must be the name of a PlaybackState constant; Enum.valueOf throws
                    // on null or unknown text.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            // Blinking may have left the time label invisible, so stopping the
                            // timer is always paired with forcing the label visible again.
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            // A paused track shows a blinking current time until a Playing,
                            // Preparing or Stopped broadcast stops the timer.
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                            break;
                        case Preparing:
                            // While a new track prepares, the title takes the service's
                            // now-playing text and both the progress and the current time reset to
                            // the start.
                            if (audioService != null) {
                                setTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // onStop nulls seekBar, so it is looked up again before being reset.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTask != null && currentTimeView != null) {
                                blinkTask.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // After a stop the title is cleared unless it already shows the
                            // no-track string, which stays. Example: "Song A" becomes blank, while
                            // the no_track text is kept as it is.
                            if (statusText != null && ! statusText.equals(Audio208513.this.getString(R.string.no_track))) {
                                setTitleText("");
                            }
                            break;
                        default:
                            break;
                    }
                    // Each state change redraws every row so per-track play or pause markers
                    // follow the service; recyclerView is expected to have been set in onCreate.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position uses the same units as the seek bar maximum, which
                        // updateSeekBar takes from getDuration, and TimeFormatter turns it into
                        // the label text.
                        int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    // Missing or empty text becomes the no-track string. Otherwise, if the service
                    // is stopped and the title shows something other than no-track, the new text
                    // is replaced by a blank, matching what the Stopped case does.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null)
                            if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                                    && (statusText != null && ! statusText.equals(Audio208513.this.getString(R.string.no_track))))
                                text = "";
                    }
                    setTitleText(text);
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                    // An error broadcast without a message leaves the title unchanged.
                    String message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (message != null)
                        setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created and registered in onStart for the ringtone service's two result actions, then
     * unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Broadcast actions sent by the playlist manager service; onStart registers playlistReceiver
     * for all five of them.
     */
    private static final String PLAYLIST_LOADED_MESSAGE =
            "com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_MESSAGE =
            "com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_MESSAGE =
            "com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_MESSAGE =
            "com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_MESSAGE =
            "com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.ERROR";
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Applies results from the playlist manager: a loaded or expanded playlist replaces the
     * current one, a failed load triggers expansion from resources, and an expansion error stops
     * the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (PLAYLIST_LOADED_MESSAGE.equals(action)) {
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist tempList;
                // Computed before playlist is replaced, so it compares the service with the old
                // list: true only when a service is bound and holds no playlist or the same one as
                // this screen. Example: a service playing another screen's list gives false, and
                // that list is left alone.
                boolean serviceNeedsSync = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    serviceNeedsSync = false;
                // The saved shuffle and repeat preferences override whatever modes the loaded
                // playlist carried.
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedPlaylistMode();
                // The manager hands the playlist over through a static slot rather than inside the
                // intent; a null there leaves the current playlist untouched.
                tempList = Audio208513_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before refreshing the view lets the new list pick up the service's
                    // current track index before its rows are drawn.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Only the load path saves here; the expand path skips it because the expand
                    // intent already asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a load, a service that is paused on this playlist restarts the
                    // blinking time display.
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null)
                                blinkTask.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_MESSAGE.equals(action)) {
                // No saved playlist could be read, so the list is rebuilt from the resource
                // arrays, which also starts the refresh spinner.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_MESSAGE.equals(action)) {
                // Same steps as the loaded case except that nothing is saved, since expansion was
                // requested with SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode;
                Playlist.ShuffleMode shuffleMode;
                Playlist tempList;
                boolean serviceNeedsSync = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)))
                    serviceNeedsSync = false;
                repeatMode = getSavedRepeatMode();
                shuffleMode = getSavedPlaylistMode();
                tempList = Audio208513_PlaylistManager.getCurrentPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedPlaylistMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (serviceNeedsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager had no playlist to hand over.
                hideRefreshAction();
            } else if (PLAYLIST_SAVED_MESSAGE.equals(action)) {
            } else if (PLAYLIST_ERROR_MESSAGE.equals(action)) {
                String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // PlaylistStatus.valueOf throws for a name that is not one of its constants;
                    // of the statuses, only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private CacheSyncTask syncTask;
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar and
     * reconciles playlists: an empty service adopts this playlist, a service holding the same list
     * has its instance adopted here, and a service playing some other list is left as it is.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            // The service instance comes from the binder's serviceReference, so the binder must be
            // a ServiceBinder.
            audioService = (AudioService) playerBinder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the connection arrives restarts the blinking
            // time display.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Adopting the service's own instance means the screen and the service share one
                // current index and state, and the adapter is switched to that instance too;
                // autoplay is turned off in both branches.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred autoplay request is served once the service exists, starting at the
                // first track, then cleared so it runs only once.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            updateShuffleIcon(getSavedPlaylistMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * Last text passed to setTitleText; saved and restored with the bundle and compared against
     * the no-track string by the service receiver.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * True when the track resource arrays need expansion through the playlist manager; then onStop
     * saves the playlist and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * Autoplay request consumed by whichever of playerConnection or refreshPlaylistView first
     * finds both a playlist and a service; onCreate sets it false.
     */
    private boolean pendingAutoPlay;
    private boolean retainingInstance;
    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share fallback
     * passes it to the app name lookup.
     */
    int defaultColor = -1;
    /**
     * Bundle keys written by onSaveInstanceState and read back by onCreate; each key must match on
     * both sides.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    protected RecyclerView recyclerView;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
     * start the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * Phase of the blink; flipped on every tick so the label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each BlinkTimer tick toggles the current time label; the Playing, Preparing and Stopped
     * states stop the timer and force the label visible.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (Audio208513.this.blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio208513.this.blinkOn = !Audio208513.this.blinkOn;
            }
        }
    });
    /**
     * Connection to AudioCacheService; once connected it loads the cache index from FILENAME, and
     * on disconnect it clears the bound flag and the loader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder playerBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) playerBinder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCache(FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Key given to every PlaylistExpander built here, identifying this screen's track source.
     */
    private static final String PLAYLIST_SOURCE = "Audio208513/playlist_684916_633959_208513";
    private int lastRotation = -1;
    /**
     * Sound type codes 1, 2 and 4, equal to RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM; passed to SetRingtoneService as the RINGTONE_TYPE extra.
     */
    private static final int MOBILE_RINGTONE_BY_DEFAULT = 1;
    private static final int MOBILE_NOTIFICATION_SOUND_BY_DEFAULT = 2;
    private static final int MOBILE_ALARM_BY_DEFAULT = 4;

    /**
     * Maps a sound type to its display name for toasts; any value other than the three constants
     * throws IllegalArgumentException, so callers must pass only those.
     */
    private String getSoundTypeName(int type) {
        String result;
        switch (type) {
            case MOBILE_RINGTONE_BY_DEFAULT:
                result = getString(R.string.ringtone);
                break;
            case MOBILE_NOTIFICATION_SOUND_BY_DEFAULT:
                result = getString(R.string.notification_sound);
                break;
            case MOBILE_ALARM_BY_DEFAULT:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Looks the label up lazily and caches it; a layout without that view turns the call into a
     * no-op.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * statusText is recorded even when there is no title view, so the text still reaches the saved
     * bundle.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    /**
     * The pause button shows only when playing is true and the service plays this playlist.
     * Example: playing is true but another playlist is loaded, so showPause is false and the play
     * button is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent, so the
     * manager has something to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.SAVE", null,
                this, Audio208513_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        Audio208513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases the activity type string and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title comes from the activity title resource, the same one shown in the
        // toolbar.
        return getString(R.string.Audio208513_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens are listed in a string array resource rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return !false;
    }

    @Override
    protected boolean isDetailActivity() {
        return ! true;
    }

    /**
     * A color of -1 means no swatch color, so the controls bar keeps its background, but text and
     * icon colors are reapplied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(textColor);
    }

    /**
     * Resolves the tint colors and applies them to every control; a textColor of -1 means take the
     * active color from the toolbar theme attribute. inactiveColor starts equal to activeColor and
     * changes only when the theme attribute resolves, so without one, shuffle and repeat look the
     * same on and off.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0)
                activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, theme));
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0)
            inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, theme),
                    activeColor);
        // Play, pause, title, times, previous and next get the active color; shuffle and repeat
        // start in the inactive color until updateShuffleIcon or updateRepeatIcon recolors them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewPause = (ImageView) findViewById(R.id.pause);
        if (imageViewPause != null)
            imageViewPause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView textViewTitle = (TextView) findViewById(R.id.track_title);
        if (textViewTitle != null)
            textViewTitle.setTextColor(activeColor);
        TextView textViewCurrentTime = (TextView) findViewById(R.id.time_current);
        if (textViewCurrentTime != null)
            textViewCurrentTime.setTextColor(activeColor);
        ImageView imageViewPrev = (ImageView) findViewById(R.id.prev);
        if (imageViewPrev != null)
            imageViewPrev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewNext = (ImageView) findViewById(R.id.next);
        if (imageViewNext != null)
            imageViewNext.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageViewShuffle != null)
            imageViewShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView imageViewRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageViewRepeat != null)
            imageViewRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView textViewTotalTime = (TextView) findViewById(R.id.time_total);
        if (textViewTotalTime != null)
            textViewTotalTime.setTextColor(activeColor);
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds;
     * the outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.LOAD", null,
                this, Audio208513_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays. A
     * placeholder playlist carrying the saved modes goes into the manager's static slot first, and
     * the resource IDs, file name and save flag travel as extras. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        // The application context builds this intent, unlike the activity context used by
        // loadPlaylist and savePlaylist.
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio208513_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = PLAYLIST_SOURCE;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedPlaylistMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Playlist list = expander.build();
        Audio208513_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio208513_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio208513_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio208513_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio208513_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", JSON_FILENAME);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Binds the current playlist to the list, restores the saved scroll position and serves a
     * pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            // The adapter is created once with this activity as context and as both listeners;
            // later calls only swap in the new playlist.
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio208513
                );
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // listIndex is written by savePlaybackState; without a saved value the list
                // scrolls to the top.
                int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(pos);
            }
            boolean reviveService = false;
            // Autoplay starts track 0 when the service is stopped, or paused on a different
            // playlist; a service paused on this same playlist is left to resume. Example: paused
            // on the same list does nothing, paused on another list calls playTrackAt(0). The
            // request is cleared either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                if (playlist.isSameAs(audioService.getPlaylist()))
                    reviveService = true;
                if (audioService.isStopped() || (audioService.isPaused() && !reviveService)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Makes the service play sourcePlaylist while keeping the service's current track. A service
     * without a playlist simply receives it. A service holding an unequal playlist carries its
     * track index over only when both lists are the same list; a different list makes the method
     * return without touching the service.
     */
    private void syncWithService(Playlist sourcePlaylist) {
        if (audioService != null && sourcePlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Equal playlists skip the index search but still copy the player state below.
                if (!servicePlaylist.isEqualTo((Object) playlist))
                    if (servicePlaylist.isSameAs(sourcePlaylist)) {
                        // The service's own index is trusted only if it still points at the
                        // service's current item; otherwise that item is searched in
                        // sourcePlaylist, first as an item and then by uri. Example: the service
                        // plays item X at its index 3, X sits at 5 in sourcePlaylist, so index 5
                        // is set.
                        int index = servicePlaylist.getCurrentIndex();
                        if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index),
                                audioService.getCurrentItem())) {
                            index = -1;
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = sourcePlaylist.indexOf(item);
                                if (index == -1)
                                    index = sourcePlaylist.indexOf(item.uri);
                            }
                        }
                        // An index still at -1 or out of range leaves sourcePlaylist's current
                        // index unchanged.
                        if (sourcePlaylist.isValidIndex(index))
                            sourcePlaylist.setCurrentIndex(index);
                    } else {
                        return;
                    }
                // The source playlist takes on the service's playback state, which
                // savePlaybackState later stores.
                sourcePlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(sourcePlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * True only when a service is bound, a playlist exists and the service's playlist isSameAs it.
     */
    private boolean isPlayingPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            result = playlist.isSameAs(servicePlaylist);
        }
        return result;
    }

    /**
     * A cached copy counts only if the cache service is connected, the uri is non-empty and the
     * local file exists on disk.
     */
    private boolean isCacheFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * Storage step of the sound request, reached once write settings are allowed. It records the
     * request; if storage permission is missing it either explains first or asks directly, and the
     * answer arrives in onRequestPermissionsResult. With permission already granted the sound is
     * set at once and the pending request cleared.
     */
    private void ensureStoragePermission(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Rationale path: the dialog's positive button repeats the request with the stored
            // code, while any other button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio208513.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        };
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The switch reads the code just stored from requestCode, so both the granted and the
            // prompt paths act on the same request.
            switch (permissionRequestCode) {
                case PERMISSION_REQUEST_SAVE_RINGTONE:
                    setTrackAsSound(permissionTrackIndex, MOBILE_RINGTONE_BY_DEFAULT);
                    break;
                case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND:
                    setTrackAsSound(permissionTrackIndex, MOBILE_NOTIFICATION_SOUND_BY_DEFAULT);
                    break;
                case PERMISSION_REQUEST_SAVE_ALARM_SOUND:
                    setTrackAsSound(permissionTrackIndex, MOBILE_ALARM_BY_DEFAULT);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Builds and shows a confirmation dialog; one click listener serves its buttons and must
     * branch on the which value, as both callers do, and cancelListener handles a cancel without
     * any button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .b(msg)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .b()
                .show();
    }

    /**
     * Row taps start the tapped track; negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the per-track context menu. Each entry puts the track index in its item ID and the
     * action in its group ID; the info entry needs an item, the ringtone entry needs a phone
     * radio, and an invalid index adds nothing.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_CONTEXT_TRACK_INFO, index, MENU_FIRST,
                            R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (ringtoneMenuEnabled && hasCellularRadio())
                    menu.add(MENU_CONTEXT_SET_RINGTONE, index, MENU_FIRST,
                            R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, index, MENU_FIRST,
                            R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(MENU_CONTEXT_SET_ALARM_SOUND, index, MENU_FIRST,
                            R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(MENU_CONTEXT_SHARE, index, MENU_FIRST,
                            R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index; pause and stop forward to the service; previous and next go through the service when
     * it plays this playlist and otherwise only move the selection; shuffle toggles and repeat
     * cycles.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    // Without a playlist the track index sent to the service falls back to 0.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays another playlist, moving locally only changes which row
                // is current and starts nothing.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved preference, not from the playlist's own field.
                Playlist.ShuffleMode mode = getSavedPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for
                // the new mode.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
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

    /**
     * Before Android 6.0 (API 23) there is no separate write-settings grant, so the result stays
     * true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Records the pending request and asks, in a dialog, to open the system screen that grants
     * this package write-settings access; the return lands in onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION, which resumes the chain.
     */
    private void requestWriteSettings(int requestCode, int index) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = index;
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                positiveListener, cancelListener);
    }

    /**
     * Dispatches the context menu using the item ID as the track index and the group ID as the
     * action; an item ID of -1 and unknown groups go to the superclass.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Stores the item and shows the progress dialog; onPrepareDialog then starts the
                // actual lookup.
                case MENU_CONTEXT_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Sound entries need two grants in order: write settings first, then storage
                // through ensureStoragePermission, which finally calls setTrackAsSound.
                case MENU_CONTEXT_SET_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_SAVE_RINGTONE, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_RINGTONE, index);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND, index);
                        }
                    }
                    break;
                case MENU_CONTEXT_SET_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(PERMISSION_REQUEST_SAVE_ALARM_SOUND, index);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_SAVE_ALARM_SOUND, index);
                        }
                    }
                    break;
                // Shares a text description of the chosen track through an ACTION_SEND intent; a
                // missing playlist or item shows an error toast instead.
                case MENU_CONTEXT_SHARE:
                    if (shareMenuEnabled) {
                        String message = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                message = describeTrack(item1);
                                if (message.length() == 0)
                                    message =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Only downloadable, non-live items are cached. With the cache service bound the
                // download starts directly, otherwise a DOWNLOAD intent starts the service; the
                // third startDownload argument mirrors the AUTOPLAY extra, true here and false
                // when only queueing.
                case MENU_CONTEXT_CACHE_MP3:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, true);
                                } else {
                                    Intent intent =
                                            new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                case MENU_CONTEXT_QUEUE_FOR_CACHING:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (item1.isDownloadable() && !item1.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item1.uri, false, false);
                                } else {
                                    Intent intent =
                                            new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback, so
                // nothing happens while it is disconnected.
                case MENU_CONTEXT_STOP_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Both play entries simply play the chosen track.
                case MENU_CONTEXT_PLAY_PAUSE:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MENU_CONTEXT_PLAY:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the index is the current track of the playlist the
                // service is playing; other rows are ignored.
                case MENU_CONTEXT_PAUSE:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_CONTEXT_STOP:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the saved progress of the chosen track to 0, and if it is the playing
                // track the service also seeks to 0; rows are redrawn only when something was
                // reset.
                case MENU_CONTEXT_BOOKMARK:
                    if (audioService != null && playlist != null) {
                        boolean restart = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            restart = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            restart = true;
                        }
                        if (restart) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound cache service or through a
                // DELETE intent.
                case MENU_CONTEXT_DELETE_MP3:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index and item, not a
     * live stream, and for ringtones a phone radio; each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and its result
     * actions reach ringtoneReceiver.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index))
                    audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && (ringtoneType == MOBILE_RINGTONE_BY_DEFAULT)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without a TelephonyManager the device is assumed to have a radio; otherwise any phone type
     * other than NONE counts.
     */
    private boolean hasCellularRadio() {
        boolean result = false;
        TelephonyManager telephonyManager
                = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Sets up the controls, list and restored state, then obtains a playlist. Expandable track
     * lists are loaded through the playlist manager and others are built directly from the
     * resource arrays; if the manager reports it is already loading or expanding, no new request
     * is sent and its broadcast supplies the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208513_activity_title);
        // The controls come from a ViewStub; with NO_ID as the inflated ID, the inflated root
        // keeps whatever ID its own layout gives it.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            View controlsView = controls.inflate();
            if (controlsView == null)
                controls.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells the RecyclerView that adapter changes never change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1)
            defaultColor = AppInfo.getDefaultColor(this);
        // gettingTrackInfo starts as the saved showing flag and becomes true if an unfinished
        // lookup item was saved; either makes the load below pass a maximum age of 0.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null)
                gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // The saved status text goes straight back into the title.
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }
        pendingAutoPlay = false;
        // A load or expansion already running is not restarted; its broadcast will deliver the
        // playlist.
        if (! Audio208513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio208513_track_types,
                    R.array.Audio208513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; while track info is shown or being fetched the maximum
                // age passed is 0 instead.
                loadPlaylist(! showingTrackInfo && ! gettingTrackInfo ?
                        86400000L : 0L);
            } else {
                // Non-expandable tracks are built synchronously from the four resource arrays with
                // the saved modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = PLAYLIST_SOURCE;
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio208513_track_files,
                        R.array.Audio208513_track_titles,
                        R.array.Audio208513_track_descriptions,
                        R.array.Audio208513_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getSavedPlaylistMode();
                tracks.repeatMode = getSavedRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        } else {
            // Recomputed only on a fresh start; after recreation the restored values are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio208513_track_types,
                        R.array.Audio208513_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio208513_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // The display rotation at creation is kept in lastRotation.
        if (display != null)
            lastRotation = display.getRotation();
        // The first tint uses theme colors until onToolbarSwatchReady supplies others.
        applyToolbarTheme(-1);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and closing it clears showingTrackInfo. Cancelling
     * the progress dialog cancels the running lookup, clears its item and removes the dialog so it
     * is rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu; the share item is pinned to the action bar when visible, and the
     * refresh item is kept only when needRefreshAction, with a deferred spinner started if one was
     * requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Stops the blink timer and any running info lookup, then drops the references to the pending
     * item and the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTask != null) {
            blinkTask.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Share builds a message from the service's now-playing text and
     * uri, else from the playlist's current item, else from the app name. Refresh saves the
     * position and re-expands the playlist. Mode items return false so the superclass sees them
     * too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                String shareMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    // The no-track string itself is never shared. Example: now-playing text T on
                    // an item that shows its uri U gives the listening_to text for T, a space,
                    // then U.
                    if (text != null && text.length() > 0 &&
                            ! text.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, text);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.showsUri()) {
                        if (shareMessage.length() > 0)
                            shareMessage = shareMessage + " ";
                        shareMessage = shareMessage + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(audioItem);
                }
                if (shareMessage.length() == 0)
                    shareMessage =
                            getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    result = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    result = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
            result = false;
        }
        // Unhandled items end with result false, and the OR hands every item not fully handled
        // here to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the shuffle and repeat submenu items matching the saved
     * preferences; unknown repeat modes check the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getSavedPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int checkedId;
                switch (mode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves scroll position and playback state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; null counts as not new.
     */
    private boolean isNewErrorHtml(String error) {
        return error != null && !error.equals(lastBadHtml);
    }

    /**
     * For the info dialog, fills the view from the stored fields, showing each section only when
     * its text is non-empty and hiding heading, line and text otherwise. For the progress dialog,
     * starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0)
                        titleText.setText(trackTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted runnable so it runs after the
                        // dialog has laid out, restoring the position saved before rotation.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Chooses the lookup: live streams fetch HTML from their uri unless it matches
            // lastBadHtml, assets read an asset file descriptor, and other items go through
            // FileTrackInfoTask. The task is kept in trackInfoTask so a cancel can stop it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewErrorHtml(item.uri)) {
                        HtmlTask task = new HtmlTask(new TrackResultCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    TrackInfoCallback listener =
                            new TrackInfoCallbackImpl(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String fileName = item.uri;
                            String baseDir = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder. Example: folder
                            // "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            if (baseDir != null && !"".equals(baseDir))
                                fileName = baseDir + "/" + fileName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // A missing asset still closes the progress dialog by showing the info
                            // with a null result.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item an empty one is shown, so the progress dialog still closes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(AudioItem.empty(), null);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a share sentence: the title, then artist, album and year in parentheses and the uri
     * when the item shows it, or the uri alone when there is no title, wrapped in the listening_to
     * format. Example: title "Song", artist "Ann", year "1999" gives "Song (Ann, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() == 0) {
                text = item.uri;
                if (text != null && text.length() > 0)
                    text = item.uri;
                else
                    text = "";
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showArtist;
                boolean showAlbum;
                boolean showYear;
                showArtist = artist != null && artist.length() > 0;
                showAlbum = album != null && album.length() > 0;
                showYear = year != null && year.length() > 0;
                if (showArtist || showAlbum || showYear) {
                    text += " (";
                    if (showArtist) {
                        text += artist;
                        if (showAlbum)
                            text += ", " + album;
                        if (showYear)
                            text += ", " + year;
                    } else if (showAlbum) {
                        text += album;
                        if (showYear)
                            text += ", " + year;
                    } else if (showYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Receives a lookup result, clears the pending task and item at once, and then on the main
     * thread closes the progress dialog, fills the info fields and shows DIALOG_TRACK_INFO.
     */
    void showTrackInfo(AudioItem item, TrackResult result) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final AudioItem pItem = item;
            final TrackResult pResult = result;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // A null result or the shared empty result leaves only the item title and no
                    // status block; artist, album and year are always blanked here, so their
                    // sections stay hidden.
                    if (pResult != null &&
                            pResult != TrackResult.empty()) {
                        String y = System.getProperty("line.separator");
                        if (pResult.getSongTitle().length() > 0) {
                            // Example: item "Radio One" and song "Tune" give "Radio One", two line
                            // breaks, then "Tune"; an empty song title leaves just the item title.
                            trackTitle = pItem.title + y + y + pResult.getSongTitle();
                        }
                        else
                            trackTitle = pItem.title;
                        // Status block lines, joined by the platform line separator: online or
                        // offline, current and unique listeners, peak, maximum and bitrate.
                        trackShoutcast = (pResult.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) +
                                y +
                                getString(R.string.metadata_current_listeners,
                                        pResult.currentListeners, pResult.uniqueListeners) +
                                y +
                                getString(R.string.metadata_peak_listeners,
                                        pResult.peakListeners) +
                                y +
                                getString(R.string.metadata_max_listeners,
                                        pResult.maxListeners) +
                                y +
                                getString(R.string.metadata_bitrate, pResult.bitrate);
                    } else {
                        trackTitle = pItem.title;
                        trackShoutcast = "";
                    }
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = pItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewErrorHtml(pItem.uri);
                }
            });
        }
    }

    /**
     * When a stopped screen with an expandable playlist comes back, calls AdHelper.refresh and
     * follows the manager's last status: EXPANDED re-runs expansion, SAVED reloads with a one-day
     * maximum age, other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208513_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Applies a shuffle mode to this playlist and the service's, updates the icon, persists the
     * mode and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is reshuffled only when this playlist is null or not in the
            // same order, so a list already matching the one shuffled above keeps that order.
            if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                if (mode == Playlist.ShuffleMode.SHUFFLE)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a following getSavedPlaylistMode sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * SHUFFLE only switches the tint to the active color; SEQUENTIAL and other values reset the
     * drawable and use the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf returns a constant or throws, so
     * the fallback to the playlist, the service or OFF runs only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern for shuffle, with SEQUENTIAL as the stored default and the final fallback.
     */
    private Playlist.ShuffleMode getSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            String modeString = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies a repeat mode to the service and this playlist, updates the icon, persists the mode
     * and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);
        SharedPreferences settings =
                getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the others the plain repeat drawable; ONE_TRACK
     * and ALL_TRACKS show the active color, OFF and anything else the inactive one.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch(mode) {
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index, in the activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Runs the sound request whose permission was just granted, using the stored track index; the
     * pending pair is cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SAVE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, MOBILE_RINGTONE_BY_DEFAULT);
                }
                break;
            case PERMISSION_REQUEST_SAVE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, MOBILE_NOTIFICATION_SOUND_BY_DEFAULT);
                }
                break;
            case PERMISSION_REQUEST_SAVE_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(permissionTrackIndex, MOBILE_ALARM_BY_DEFAULT);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen: if access is still missing the request is dropped,
     * otherwise a complete pending request continues with the storage permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (! canWriteSettings()) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                } else if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info state. trackInfoItem is stored only while a lookup is pending, which
     * makes onCreate treat the info as still being fetched.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null)
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live dialog view so the description reopens
                // at the same place.
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Reads the player type, binds the player service unless already bound or binding, registers
     * the three receivers and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if ((! serviceBound) && (! serviceBinding)) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 0 travel with the bind intent.
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null,
                            this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver field is null after onStop, so every start registers fresh receivers.
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_MESSAGE);
            filter.addAction(PLAYLIST_NOT_LOADED_MESSAGE);
            filter.addAction(PLAYLIST_SAVED_MESSAGE);
            filter.addAction(PLAYLIST_EXPANDED_MESSAGE);
            filter.addAction(PLAYLIST_ERROR_MESSAGE);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Re-reads the seek bar and enables it only when the service plays this playlist. With a track
     * loaded it sets the maximum to the duration, shows position and total time with -1 shown as
     * 0:00, and starts progressUpdater while playing; user drags seek the service.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when titleView is null, which playTrackAt and
                    // onStop arrange.
                    if (titleView == null)
                        setTitleText(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar _seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service position once a second while it plays; it stops rescheduling itself when
     * playback ends, the service is gone or seekBar becomes null.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        // A position of -1 is passed to the bar as is, while the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters every receiver and drops view references so
     * onStart begins clean.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && ! Audio208513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * Makes the index current, and if the adapter returns an item there, gives this playlist to
     * the service and asks it to play that index. titleView is nulled so the next updateSeekBar
     * rewrites the title; without a binding the same intent is used to bind.
     */
    private void playTrackAt(int pIndex) {
        final int index = pIndex;
        if (playlist != null)
            playlist.setCurrentIndex(pIndex);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;
                if (! serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else updateSeekBar();
            }
        }
    }

    /**
     * Supplies the layout for the base activity's setContentView hook.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the player, returning
     * whether any row needs redrawing. activity must be set before execute, since doInBackground
     * reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio208513 activity;

        @Override
        protected final Object doInBackground(Object[] p) {
            boolean refresh;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean onWifi = NetworkUtils.isWifi();
                // connected holds the auto-download preference, which gates starting queued
                // downloads below.
                boolean connected = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean currentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem serviceItem =
                            currentPlaylist ? activity.audioService.getCurrentItem() :
                                    AudioItem.empty();
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // serviceItem is an empty item when another playlist is playing, so
                            // currentItem is then false for every row.
                            boolean currentItem = item.isSameAs(serviceItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A downloaded entry is unmarked unless the device is on Wi-Fi and
                                // its file exists.
                                if (cacheItem.downloaded && !(onWifi && activity.isCacheFilePresent(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    refresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading without autoplay when
                                // auto-download is on; PLAYING or STREAMING marks left on rows
                                // that are not the service's current track are reset to STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false,
                                                false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (! currentPlaylist || ! currentItem) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        refresh = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state.
                            if (currentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        refresh = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        refresh = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    refresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are checked.
                    int count = activity.playlist.size();
                    refresh = false;
                    for (int i = 0; i < count && ! isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).downloaded
                                    && !(onWifi && activity.isCacheFilePresent(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                refresh = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                refresh = false;
            }
            return new Boolean(refresh);
        }

        @Override protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws the list only if the task was not cancelled and something changed.
            Boolean refresh = (Boolean)result;
            if (! isCancelled() && refresh &&
                    activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Shows the progress spinner on the refresh item, or, when the menu is not built yet,
     * remembers to start it in onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            refreshItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner if the item exists and always cancels a deferred start, so it also works
     * before the menu exists.
     */
    void hideRefreshAction() {
        if (refreshItem != null)
            refreshItem.setActionView(null);
        startProgressWhenReady = false;
    }
}
