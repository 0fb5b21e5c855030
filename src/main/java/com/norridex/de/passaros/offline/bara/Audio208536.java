/*
 * An Android screen that lists one playlist of audio tracks, plays them through a bound playback
 * service and shows the track state from a bound cache service. The playlist is either built
 * directly from resource arrays or loaded and expanded by a playlist manager service. The
 * manager's broadcasts swap in the new playlist and hand it to the playback service. Playback
 * broadcasts move the seek bar, title, buttons and the blinking time label, but only while the
 * service is playing this screen's playlist. A track's context menu can set it as a ringtone,
 * notification or alarm sound after permission checks, share it, manage downloads or open a track
 * info dialog fed by background tasks. Shuffle and repeat modes are stored in shared preferences
 * and read back whenever they are needed.
 */
package com.norridex.de.passaros.offline.bara;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * The activity is its own click listener for the control buttons and the adapter's row-click and
 * row-menu listener, so all user input comes through onClick, onItemClick, onCreateTrackMenu and
 * onContextItemSelected.
 */
public class Audio208536 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Receives the playback service's broadcasts, registered in onStart and unregistered in
     * onStop, and turns them into changes to the controls on screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // a different playlist playing elsewhere never moves these controls.
            if (Audio208536.this.isPlayingCurrentPlaylist()) {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String string = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // Enum valueOf throws if the state extra is missing or is not an exact
                    // PlaybackState name, so the service must send the constant's name.
                    switch (AudioService.PlaybackState.valueOf(string)) {
                        // While preparing, the title is taken from the service, the pause button
                        // is shown, blinking stops and the position is reset to zero before
                        // playback begins.
                        case Preparing:
                            if (Audio208536.this.audioService != null) {
                                Audio208536.this.setTitleText(Audio208536.this.audioService.getNowPlayingText());
                            }
                            Audio208536.this.updatePlayPauseButtons(true);
                            Audio208536.this.stopBlinking();
                            if (Audio208536.this.seekBar != null) {
                                Audio208536.this.seekBar.setProgress(0);
                            }
                            Audio208536.this.setCurrentTimeText("0:00");
                            break;
                        // The title is blanked only when it does not already read as the no-track
                        // text, so that message stays visible after a stop.
                        case Stopped:
                            Audio208536.this.resetProgress();
                            Audio208536.this.updatePlayPauseButtons(false);
                            Audio208536.this.stopBlinking();
                            if (Audio208536.this.statusText != null && !Audio208536.this.statusText.equals(Audio208536.this.getString(R.string.no_track))) {
                                Audio208536.this.setTitleText("");
                            }
                            break;
                        // updateSeekBar rereads the duration and position and, while playing,
                        // schedules progressUpdater, which then ticks once a second.
                        case Playing:
                            Audio208536.this.updateSeekBar();
                            Audio208536.this.updatePlayPauseButtons(true);
                            Audio208536.this.stopBlinking();
                            break;
                        // A paused player shows the play button and makes the current time label
                        // blink until another state stops it.
                        case Paused:
                            Audio208536.this.updatePlayPauseButtons(false);
                            Audio208536.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so the playing and paused marks in
                    // the list follow the service; recyclerView is set in onCreate and assumed
                    // non-null here.
                    RecyclerView.Adapter adapter = Audio208536.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio208536.this.seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        Audio208536.this.seekBar.setProgress(position);
                        Audio208536.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    if (s == null || s.length() == 0) {
                        s = Audio208536.this.getString(R.string.no_track);
                    } else if (Audio208536.this.audioService != null && Audio208536.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio208536.this.statusText != null && !Audio208536.this.statusText.equals(Audio208536.this.getString(R.string.no_track))) {
                        s = "";
                    }
                    Audio208536.this.setTitleText(s);
                } else if (!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                    if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                        String stringExtra = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                        if (stringExtra != null) {
                            Audio208536.this.setTitleText(stringExtra);
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /** Brings the cache states of the playlist's items in line with the player and the cached files. */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * doInBackground dereferences this reference without a null check, so it has to point at
         * the activity before the task runs.
         */
        Audio208536 activity;

        CacheUpdateTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs off the UI thread, walks the activity's playlist and corrects each entry in the
         * cache service, returning whether anything was changed so onPostExecute knows whether to
         * redraw.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            boolean changed;
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                // Both preferences are read once per run, so a change made while the loop is
                // running only takes effect on the next run.
                boolean storageAvailable = CachePreferences.isCacheAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item counts only when the service holds the same
                    // playlist; otherwise AudioItem.empty() is compared against, so no row is
                    // treated as current.
                    boolean matches = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current = matches ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so a cancel from onStop ends the
                    // walk early with the changes made so far.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = this.activity.playlist.getItem(i);
                        if (itemAt != null) {
                            String str = itemAt.uri;
                            boolean isCurrent = itemAt.isSameAs(current);
                            if (this.activity.audioCacheService.contains(str)) {
                                CacheItem item = this.activity.audioCacheService.getItem(str);
                                // A downloaded mark is cleared when cache storage is unavailable
                                // or the local file no longer exists. For example, a downloaded
                                // item whose file was deleted becomes not downloaded and sets
                                // changed.
                                if (item.downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(str))) {
                                    this.activity.audioCacheService.setDownloaded(str, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With auto-download on, a queued entry starts downloading unless
                                // it cannot be downloaded or is a live stream.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(itemAt.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING from the service's
                            // playing mode, or PAUSED. A stopped service leaves its mark as it is.
                            // This runs even when the cache does not yet contain the URI.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(str, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int i2 = 0; i2 < size && !isCancelled(); i2++) {
                        AudioItem itemAt2 = this.activity.playlist.getItem(i2);
                        if (itemAt2 != null) {
                            String str2 = itemAt2.uri;
                            if (this.activity.audioCacheService.contains(str2) && this.activity.audioCacheService.getItem(str2).downloaded && !(storageAvailable && this.activity.isCachedFileAvailable(str2))) {
                                this.activity.audioCacheService.setDownloaded(str2, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService audioCacheService = this.activity.audioCacheService;
                }
                changed = false;
            }
            // The result is boxed because AsyncTask is used here with raw Object types.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean bool = (Boolean) obj;
            if (!isCancelled() && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the playlist manager service's results. On a load or expansion, the manager's
     * current playlist replaces this screen's playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is swapped: the service gets the new playlist only
                // if it has none, or already plays one that is the same as this screen's old one.
                // A service playing some other playlist keeps it.
                boolean z = true;
                if (Audio208536.this.audioService == null || Audio208536.this.audioService.getPlaylist() != null && !Audio208536.this.audioService.getPlaylist().isSameAs(Audio208536.this.playlist)) {
                    z = false;
                }
                // Modes are taken from the preferences before the swap and written onto the
                // incoming playlist, so the user's settings win over whatever the loaded playlist
                // carried.
                Playlist.RepeatMode repeatMode = Audio208536.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio208536.this.getShuffleMode();
                Playlist currentPlaylist = Audio208536_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio208536.this.playlist = currentPlaylist;
                    Audio208536.this.playlist.repeatMode = repeatMode;
                    Audio208536.this.playlist.shuffleMode = shuffleMode;
                    // Keeps the service on the track it was playing if that track is in the new
                    // list, then refreshes the list, the mode icons and the saved file.
                    Audio208536.this.syncPlaylistFromService(Audio208536.this.playlist);
                    Audio208536.this.refreshAdapter();
                    Audio208536.this.updateModeIndicators();
                    // Only the load path saves here. The expand request already asks the manager
                    // to save after expanding.
                    Audio208536.this.savePlaylist();
                    if (z) {
                        Audio208536.this.audioService.setPlaylist(Audio208536.this.playlist);
                        Audio208536.this.audioService.startIndex = 0;
                    }
                    Audio208536.this.updateSeekBar();
                    // After a rebind or reload, a paused player resumes the blinking time label.
                    if (Audio208536.this.audioService != null && Audio208536.this.isPlayingCurrentPlaylist() && Audio208536.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio208536.this.startBlinking();
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio208536.this.expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean z2 = true;
                if (Audio208536.this.audioService == null || Audio208536.this.audioService.getPlaylist() != null && !Audio208536.this.audioService.getPlaylist().isSameAs(Audio208536.this.playlist)) {
                    z2 = false;
                }
                Playlist.RepeatMode repeatMode2 = Audio208536.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode2 = Audio208536.this.getShuffleMode();
                Playlist currentPlaylist2 = Audio208536_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio208536.this.playlist = currentPlaylist2;
                    Audio208536.this.playlist.repeatMode = repeatMode2;
                    Audio208536.this.playlist.shuffleMode = shuffleMode2;
                    Audio208536.this.syncPlaylistFromService(Audio208536.this.playlist);
                    Audio208536.this.refreshAdapter();
                    Audio208536.this.updateModeIndicators();
                    if (z2) {
                        Audio208536.this.audioService.setPlaylist(Audio208536.this.playlist);
                        Audio208536.this.audioService.startIndex = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager had no playlist to give, so
                // it cannot spin forever.
                Audio208536.this.hideRefreshIndicator();
            } else if (!"com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING:
                            Audio208536.this.hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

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
     * Keys of the instance-state Bundle written in onSaveInstanceState and read in onCreate;
     * renaming one silently drops that value on the next restore.
     */
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_MAKE_REFRESH_ACTION_VISIBLE = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_SCROLLVIEW_Y = "TrackInfoScrollY";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO_AT = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_STATUS_TITLE = "StatusText";
    /**
     * Key in this activity's private preferences for the first fully visible row, restored by
     * refreshAdapter to bring back the list's scroll position.
     */
    private static final String LIST_INDEX_PREF = "listIndex";

    private static boolean enabledByDefault = true;
    /**
     * One checker shared by every instance and used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * The title text as last set, kept even when the view is not found; compared with the no-track
     * string to decide whether a stop or empty text may blank the title.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared in onDestroy, so nearly every use checks it for null
     * first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheServiceConnection; CacheUpdateTask and the download menu actions fall back to
     * sending intents while it is null.
     */
    private boolean cacheServiceIsBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheUpdateTask cacheUpdateTask;
    private View trackInfoView;
    /**
     * The track info fields are filled by fillTrackInfo, drawn by onPrepareDialog for dialog 2 and
     * kept across recreation through the state Bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. Non-null while dialog 3 is up; saved as a Parcelable
     * so a recreated activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, kept so cancelling dialog 3 or destroying the activity can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The live stream URI that hasNewHtml refuses to fetch again; volatile so a write from any
     * thread is seen on the UI thread.
     */
    volatile String lastBadHtml;
    private boolean playlistIsExpandable;
    /**
     * When true, the first track starts once both the playlist and the playback service are ready,
     * and the flag is then cleared. onCreate starts it as false.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the menu existed;
     * onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh menu item stays in the menu; set only for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheInfo cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate replaces it with the app's default color.
     */
    int accentColor = -1;
    /**
     * Both pending fields are -1 when nothing is waiting. The file type (1 ringtone, 2
     * notification, 3 alarm) and the playlist position survive the permission dialogs and results
     * until the action runs or is dropped.
     */
    private int pendingPermissionFileType = -1;
    private int pendingPermissionPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Used until applyControlColors replaces it with a color from the theme or the toolbar swatch.
     */
    private int controlColor = -536870913;
    private int secondaryControlColor = -536870913;
    private boolean audioServiceIsBound = false;
    /**
     * True once a bind has been requested, before the connection arrives; together with
     * audioServiceIsBound it stops onStart binding twice and tells onStop to unbind.
     */
    private boolean audioServiceStarted = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * The visibility the blink runnable applies on its next tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it change dialogs on
     * the UI thread even when posted from elsewhere.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Connects to the playback service, takes its instance and reconciles the two playlists.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken straight from the binder; this cast works only because
            // the binder comes from the same process.
            Audio208536.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio208536.this.audioServiceIsBound = true;
            Audio208536.this.updateSeekBar();
            if (Audio208536.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio208536.this.startBlinking();
            }
            if (Audio208536.this.playlist != null && Audio208536.this.audioService != null) {
                Playlist servicePlaylist = Audio208536.this.audioService.getPlaylist();
                // A non-empty service playlist that is the same as this screen's is adopted as
                // this screen's instance, so both share one current index and state. A different
                // non-empty one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio208536.this.playlist.isSameAs(servicePlaylist)) {
                        Audio208536.this.playlist = servicePlaylist;
                        Audio208536.this.audioService.startIndex = 0;
                        Audio208536.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio208536.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // A service with no playlist, or an empty one, is given this screen's playlist
                    // from the start with autoplay off, so binding never starts sound by itself.
                    Audio208536.this.audioService.setPlaylist(Audio208536.this.playlist);
                    Audio208536.this.audioService.startIndex = 0;
                    Audio208536.this.audioService.setAutoPlay(false);
                }
                // Plays the first track once the service is available, if a refresh asked for it.
                if (Audio208536.this.refreshPending) {
                    Audio208536.this.playTrackAt(0);
                    Audio208536.this.refreshPending = false;
                }
            }
            // Mode icons are redrawn on every connection, since the service may hold other modes
            // than the screen last showed.
            Audio208536.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio208536.this.audioServiceIsBound = false;
        }
    };

    /**
     * Connects to the cache service and points it at this screen's cache file at once, before any
     * task reads it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio208536.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio208536.this.cacheServiceIsBound = true;
            Audio208536.this.audioCacheService.selectFile("Audio208536_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag and cacheClient are reset; audioCacheService still holds the old
            // reference after a disconnect.
            Audio208536.this.cacheServiceIsBound = false;
            Audio208536.this.cacheClient = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio208536.this.currentTimeView != null) {
                // INVISIBLE keeps the label's space, so the controls do not shift while it blinks.
                if (Audio208536.this.blinkVisible) {
                    Audio208536.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio208536.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio208536.this.blinkVisible = !Audio208536.this.blinkVisible;
            }
        }
    });

    /**
     * True when no TelephonyManager is returned or the phone type is anything but 0 (none).
     * Ringtone options are hidden or refused when it is false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager0 = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager0 == null || telephonyManager0.getPhoneType() != 0;
    }

    /**
     * Builds the share text: title, then artist, album and year in brackets joined by commas,
     * skipping empty parts and the brackets if all are empty, then the URI when the item shows it.
     * For title "Song", no artist, album "A", year "1999": "Song (A, 1999)". With no title, the
     * URI or an empty string is used.
     */
    private String getListeningText(AudioItem a) {
        String s1;
        if (a != null) {
            s1 = a.title;
            if (s1 != null && s1.length() > 0) {
                String s2 = a.artist;
                String s3 = a.album;
                String s4 = a.year;
                boolean z = s2 != null && s2.length() > 0;
                boolean z1 = s3 != null && s3.length() > 0;
                boolean z2 = s4 != null && s4.length() > 0;
                // The bracket is opened only when at least one extra field is present, so a bare
                // title gets no empty brackets.
                if (z || z1 || z2) {
                    s1 = s1 + " (";
                    if (z) {
                        s1 = s1 + s2;
                        if (z1) {
                            s1 = s1 + ", " + s3;
                        }
                        if (z2) {
                            s1 = s1 + ", " + s4;
                        }
                    } else if (z1) {
                        s1 = s1 + s3;
                        if (z2) {
                            s1 = s1 + ", " + s4;
                        }
                    } else if (z2) {
                        s1 = s1 + s4;
                    }
                    s1 = s1 + ")";
                }
                // The URI follows after a space; the length check avoids a leading space, though
                // s1 already holds a title here.
                if (a.showsUri()) {
                    if (s1.length() > 0) {
                        s1 = s1 + " ";
                    }
                    s1 = s1 + a.uri;
                }
            } else {
                // Without a title, the URI alone names the track.
                String url = a.uri;
                if (url != null && url.length() > 0) {
                    s1 = a.uri;
                } else {
                    s1 = "";
                }
            }
        } else {
            s1 = "";
        }
        // The text is always passed through the listening_to format string, so even an empty name
        // still produces that string.
        return this.getString(R.string.listening_to, s1);
    }

    /**
     * API 23 and later need an explicit grant to write system settings; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Stores the text before touching the view, so the saved state keeps it even when the layout
     * has no title view; the view is looked up only when not cached.
     */
    private void setTitleText(String title) {
        this.statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    /**
     * Looked up lazily and skipped silently when the layout lacks the view.
     */
    private void setCurrentTimeText(String title) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(title);
        }
    }

    private void setTotalTimeText(String title) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(title);
        }
    }

    /**
     * The guard behind most playback reactions: the service exists, a playlist exists and the
     * service holds the same playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Refreshes the seek bar, time labels and buttons from the service. The bar is looked up again
     * each time, because onStop clears it. The bar is enabled only while the service plays this
     * screen's playlist.
     */
    private void updateSeekBar() {
        // Unlike the other views, the seek bar is not kept when found; every call looks it up
        // again.
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                // The title is set here only when titleView was cleared, after playTrackAt or
                // onStop, so it then picks up the new track's text.
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    int i = this.audioService.getPosition();
                    // The service returns -1 for an unknown position, which is shown as 0:00
                    // instead of a negative bar value.
                    if (i == -1) {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    } else {
                        this.seekBar.setProgress(i);
                        this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                    i = this.audioService.getDuration();
                    if (i == -1) {
                        this.setTotalTimeText("0:00");
                    } else {
                        this.setTotalTimeText(TimeFormatter.format(i));
                    }
                    // The progress updater is started only while playing and reposts itself each
                    // second for as long as the service keeps playing.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is set again on every call; only a user drag does anything, not
                // progress set by code.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio208536.this.audioService != null) {
                            // A drag seeks only when the service is playing this playlist; the
                            // time label follows the thumb either way.
                            if (Audio208536.this.isPlayingCurrentPlaylist()) {
                                Audio208536.this.audioService.seekTo(progress);
                            }
                            Audio208536.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // Buttons follow the service's playing flag whenever the bar is enabled, even when
                // no track is loaded.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Polls the service once a second, posting through the seek bar so it runs on the UI thread.
     * It stops rescheduling once playback is not playing, and updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio208536.this.audioService != null) {
                if (Audio208536.this.seekBar != null) {
                    int i = Audio208536.this.audioService.getPosition();
                    // An unknown position (-1) shows 0:00 in the label.
                    if (i == -1) {
                        Audio208536.this.seekBar.setProgress(i);
                        Audio208536.this.setCurrentTimeText("0:00");
                    } else {
                        Audio208536.this.seekBar.setProgress(i);
                        Audio208536.this.setCurrentTimeText(TimeFormatter.format(i));
                    }
                    // Stops reposting when paused or stopped; updateSeekBar starts the loop again.
                    if (Audio208536.this.audioService.isPlaying()) {
                        Audio208536.this.seekBar.postDelayed(Audio208536.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Shows exactly one of the play and pause buttons, using GONE so they take turns in the same
     * space.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this screen's playlist, so a service busy with another
        // playlist leaves the play button here.
        boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        int visibility = View.VISIBLE;
        if (this.playButton != null) {
            if (showPause) {
                visibility = View.GONE;
            }
            this.playButton.setVisibility(visibility);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            visibility = View.GONE;
            if (showPause) {
                visibility = View.VISIBLE;
            }
            this.pauseButton.setVisibility(visibility);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which hides the spinner shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio208536_PlaylistManager.class);
        // The shell playlist carries the key, modes and owner and is placed in the manager's
        // static slot before the service starts, so the service finds it there.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio208536/playlist_684916_633959_208536";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio208536_PlaylistManager.setCurrentPlaylist(expander.build());
        // The service receives resource ids rather than contents and reads the arrays itself.
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208536_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208536_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208536_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208536_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208536_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner is shown at once, or remembered until the menu exists.
        this.startService(intent);
        this.showRefreshIndicator();
    }

    /**
     * Asks the manager service to write the current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.SAVE", null, this, Audio208536_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208536_playlist.json");
        // Set before startService because the service takes the playlist from this static slot,
        // not from the intent.
        Audio208536_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Binds the playlist to the list, restores the saved scroll position and, if a refresh is
     * pending, may start the first track.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                // The adapter is created only once, with this activity as its click and menu
                // listener; later calls only swap its playlist.
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio208536));
            } else {
                PlaylistAdapter playlistAdapter0 = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter0 != null) {
                    playlistAdapter0.setPlaylist(this.playlist);
                }
            }
            // Scrolls back to the row recorded by savePreferences, or to row 0 when none was
            // saved.
            SharedPreferences sharedPrefs0 = this.getPreferences(0);
            if (sharedPrefs0 != null) {
                int listIndex = sharedPrefs0.getInt(Audio208536.LIST_INDEX_PREF, 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh starts track 0 only when the service is stopped or is paused on a
            // different playlist; the flag is cleared either way, so it fires at most once.
            if (this.refreshPending && this.playlist != null && this.audioService != null) {
                boolean playlistsMatch = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !playlistsMatch) {
                    this.playTrackAt(0);
                }
                this.refreshPending = false;
            }
        }
    }

    /**
     * Records the scroll row plus the playlist's player state and current index in this activity's
     * private preferences. It is called from onPause and before a manual refresh.
     */
    private void savePreferences() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPrefs0 = this.getPreferences(0);
            if (sharedPrefs0 != null) {
                SharedPreferences.Editor sharedPrefsEditor0 = sharedPrefs0.edit();
                if (sharedPrefsEditor0 != null) {
                    sharedPrefsEditor0.putInt(Audio208536.LIST_INDEX_PREF, listIndex);
                    if (this.playlist != null) {
                        sharedPrefsEditor0.putString("playerState", this.playlist.playerState.name());
                        sharedPrefsEditor0.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes on pausing.
                    sharedPrefsEditor0.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when unset. valueOf throws if the stored
     * text is not a RepeatMode name. The playlist and service fallbacks run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPrefs0 = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs0 != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPrefs0.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPrefs0 = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs0 != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPrefs0.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a repeat mode to the service and the playlist, redraws the icon, stores the choice
     * for getRepeatMode and shows the message if one is given. A null or empty message shows
     * nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(rm);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = rm;
        }
        this.updateRepeatIndicator(rm);
        SharedPreferences sharedPrefs0 = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs0 != null) {
            SharedPreferences.Editor sharedPrefsEditor0 = sharedPrefs0.edit();
            if (sharedPrefsEditor0 != null) {
                sharedPrefsEditor0.putString("REPEAT_MODE", rm.name());
                sharedPrefsEditor0.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Picks the repeat icon and tint for the mode: the dim secondary color for OFF and unknown
     * modes, the full control color with the repeat-one icon for ONE_TRACK and the plain icon for
     * ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView0 = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView0 != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView0.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView0.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                // The control color set last replaces the primary-color filter before the view is
                // drawn.
                case ALL_TRACKS: {
                    imageView0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView0.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView0.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView0.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, redraws the icon,
     * stores the choice and shows the message if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may hold its own playlist object, which needs the mode as well.
        Playlist playlist0 = this.audioService == null ? null : this.audioService.getPlaylist();
        if (playlist0 != null) {
            playlist0.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is not the same as this screen's,
            // which was just shuffled. With no local playlist, it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !playlist0.isSameAs(this.playlist) : true)) {
                playlist0.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        SharedPreferences sharedPrefs0 = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPrefs0 != null) {
            SharedPreferences.Editor sharedPrefsEditor0 = sharedPrefs0.edit();
            if (sharedPrefsEditor0 != null) {
                sharedPrefsEditor0.putString("PLAYLIST_MODE", shuffleMode.name());
                sharedPrefsEditor0.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * In SHUFFLE the icon is only tinted with the control color; every other mode also resets the
     * icon and tints it with the secondary color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton0 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton0 != null) {
            switch (shuffleMode) {
                case SHUFFLE: {
                    imageButton0.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageButton0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton0.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    imageButton0.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton0.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Starts toggling the time label through blinkTimer's runnable.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Also forces the label visible, since a tick may have left it hidden; nothing happens before
     * the label has been looked up.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeros the bar and the time label, looking the bar up first if onStop cleared it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * One Toast is reused and its text replaced, so quick messages replace each other instead of
     * queueing; null or empty text is ignored.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            // Created empty once; the text is set on every call.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Tints all player controls. color -1 means take the color from the toolbar theme; any other
     * value is used as is. Called with -1 from onCreate and with the swatch text color from
     * onToolbarSwatchReady.
     */
    private void applyControlColors(int color) {
        // With -1 and no toolbar theme, the color set before is kept.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.controlColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        } else {
            this.controlColor = color;
        }
        // The secondary color starts equal to the control color and is replaced by a theme-derived
        // variant when a toolbar theme exists.
        this.secondaryControlColor = this.controlColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryControlColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), this.controlColor);
        }
        // Every view is optional in the layout, so each is tinted only when found.
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) this.findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.controlColor);
        }
        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryControlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.controlColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the item is not a live stream, and that a ringtone is not requested on a device without
     * telephony. It then hands the item, folder and type to SetRingtoneService; each failure ends
     * in a toast instead.
     */
    private void setRingtone(int position, int ringtoneType) {
        // getExternalStorageState returns "mounted" only when the storage can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // A live stream has no fixed file to store as a sound, so it is refused,
                    // naming the requested type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service runs the work and reports back by broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps ringtone type 1, 2 and 4 to display names; any other value throws, so callers may pass
     * only these three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String string;
        switch (ringtoneType) {
            case 1:
                string = this.getString(R.string.ringtone);
                break;
            case 2:
                string = this.getString(R.string.notification_sound);
                break;
            case 4:
                string = this.getString(R.string.alarm_sound);
                break;
            // setRingtone calls this only on its storage and live-stream error paths, and only
            // with a type from that set.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return string;
    }

    /**
     * Runs the chosen sound action once storage write permission is granted. fileType 1, 2 and 3
     * become ringtone types 1, 2 and 4, for example 3 leads to setRingtone(position, 4). The
     * pending fields are set first, because a dialog or permission result may finish the action
     * later.
     */
    private void handleStoragePermission(int fileType, int position) {
        this.pendingPermissionFileType = fileType;
        this.pendingPermissionPosition = position;
        // 0 is the platform's granted value; anything else means the permission still has to be
        // asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only button value -1 goes on to request the permission; -2 and any other
                        // value drop the pending action.
                        switch (which) {
                            case -2: {
                                Audio208536.this.pendingPermissionFileType = -1;
                                Audio208536.this.pendingPermissionPosition = -1;
                                break;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio208536.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio208536.this.pendingPermissionFileType);
                                break;
                            }
                            default: {
                                Audio208536.this.pendingPermissionFileType = -1;
                                Audio208536.this.pendingPermissionPosition = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio208536.this.pendingPermissionFileType = -1;
                        Audio208536.this.pendingPermissionPosition = -1;
                    }
                });
            } else {
                // The request code is the file type, which onRequestPermissionsResult maps back to
                // a ringtone type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, fileType);
            }
        } else {
            // Already granted: the action runs at once and the pending values are cleared.
            switch (fileType) {
                case 1:
                    this.setRingtone(position, 1);
                    break;
                case 2:
                    this.setRingtone(position, 2);
                    break;
                case 3:
                    this.setRingtone(position, 4);
                    break;
                default:
                    break;
            }
            // Cleared also for an unknown fileType, so nothing is left pending.
            this.pendingPermissionFileType = -1;
            this.pendingPermissionPosition = -1;
        }
    }

    /**
     * Starts playback of a row. The row is read through the adapter, so recyclerView must have
     * been set. The playlist goes to the service with autoplay off, and an explicit play intent
     * carries the index.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            // The playlist's index moves even when no service is bound yet, so the list marks the
            // chosen row.
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item comes from the adapter; a null item or service ends the call after the index
        // change.
        PlaylistAdapter playlistAdapter0 = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (playlistAdapter0 != null) {
            item = (AudioItem) playlistAdapter0.getItem(index);
        }
        if (item != null && this.audioService != null) {
            // Handing over the playlist before the play intent makes the service play this list
            // rather than a previous one.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached view makes updateSeekBar take the new track's title.
            this.titleView = null;
            // With no binding yet, the play intent is also used to bind; updateSeekBar then runs
            // from onServiceConnected.
            if (!this.audioServiceIsBound) {
                this.audioServiceStarted = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }
    }

    /** Hands the activity's playlist to the service, keeping the track the service is on. */
    private void syncPlaylistFromService(Playlist newPlaylist) {
        // With no service or no new playlist, nothing happens. A service without a playlist simply
        // receives the new one.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds a playlist equal to this screen's, the index is
                // kept and only the state is copied.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    // A service playing an unrelated playlist keeps it: this returns before the
                    // handover at the end.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise the item is searched in the new list, first as an
                    // item, then by its URI. For example, a track moved from row 2 to row 5 is
                    // found at 5.
                    int index = servicePlaylist.getCurrentIndex();
                    // -1 means the service playlist has no current index.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has a playlist, so the rows show
                // playing or paused at once.
                newPlaylist.playerState = this.audioService.getState();
            }
            // Resetting startIndex after every handover matches the other handovers in this class.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * True only with a cache service, a non-empty URL and an existing file at the cache service's
     * local path for that URL.
     */
    private boolean isCachedFileAvailable(String url) {
        return this.audioCacheService != null && url != null && url.length() > 0 && new File(this.audioCacheService.getLocalPath(url)).exists();
    }

    /**
     * A negative index, as when the adapter has no position, is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrackAt(index);
            Audio208536.getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu. The group id selects the action and the item id carries the
     * playlist index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise a generic header is
                // used.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the feature flag, matching the check
            // in setRingtone.
            if (this.ringtoneEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio208536_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screens are listed in a resource array, not in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The result comes from the shared static checker for the "material" variant.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio208536.parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used when opening the system settings screen in
     * requestSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With settings access now granted and an action pending, the flow goes on to the
                // storage permission step; without access, the pending action is dropped.
                if (this.pendingPermissionFileType != -1 && this.pendingPermissionPosition != -1) {
                    this.handleStoragePermission(this.pendingPermissionFileType, this.pendingPermissionPosition);
                }
            } else {
                this.pendingPermissionFileType = -1;
                this.pendingPermissionPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons and mode icons. Play, pause and stop go to the service as
     * intents. Prev and next go to the service only while it plays this playlist; otherwise they
     * only move this playlist's index, so a later play starts there.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // The play button always gives the service this screen's playlist first, so a
                    // service busy with another list switches to this one.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // With no playlist, track index 0 is sent.
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", this.playlist == null ? 0 : this.playlist.getCurrentIndex());
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio208536.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While another playlist or none is playing, the local playlist steps back and the
                // list redraws; with no playlist, an error toast appears.
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The icon toggles between the two modes, and the toast names the new mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat icon cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Runs the track menu action picked in the group built by onCreateTrackMenu; the item id is
     * the playlist index. An id of -1 or an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handed;
        int menuItemId = menuItem.getItemId();
        // -1 is an id with no playlist index, so it is passed up unchanged.
        if (menuItemId != -1) {
            handed = true;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 check settings write access first. Without it, the settings screen
                // is requested; with it, the storage permission step runs.
                case 1: {
                    if (this.ringtoneEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(1, menuItemId);
                        } else {
                            this.requestSettingsPermission(1, menuItemId);
                        }
                    }
                    break;
                }
                case 2: {
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(2, menuItemId);
                        } else {
                            this.requestSettingsPermission(2, menuItemId);
                        }
                    }
                    break;
                }
                case 3: {
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStoragePermission(3, menuItemId);
                        } else {
                            this.requestSettingsPermission(3, menuItemId);
                        }
                    }
                    break;
                }
                // Sharing a row uses getListeningText; a missing item or playlist shows an error
                // toast, and no chooser starts.
                case 4: {
                    if (this.shareEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(menuItemId);
                            if (item == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else {
                                String s = this.getListeningText(item);
                                // An empty text falls back to naming the app in the listening_to
                                // format.
                                if (s.length() == 0) {
                                    s = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", s);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                }
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 then
                // starts the fetch for that item.
                case 6: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.trackInfoItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                }
                // Group 11 downloads with autoplay and group 12 without. The bound cache service
                // is used when present; otherwise a DOWNLOAD intent starts it with the same URI
                // and autoplay flag.
                case 11: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            Audio208536.getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                // Same as group 11, but the download does not autoplay.
                case 12: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; with none, this does nothing.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            this.audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the row.
                case 14: {
                    this.playTrackAt(menuItemId);
                    Audio208536.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    this.playTrackAt(menuItemId);
                    Audio208536.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing; other rows are ignored.
                case 16: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                }
                // Rewinds a row. The current row in the playing playlist is also seeked to 0 in
                // the player. The stored cache progress for the URI is zeroed whenever the cache
                // service is bound. The list redraws only if something was reset.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean set;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuItemId)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            }
                            set = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(menuItemId), 0);
                            set = true;
                        } else {
                            set = false;
                        }
                        if (set) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case 19: {
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(menuItemId);
                        if (item != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(item.uri);
                            } else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handed = super.onContextItemSelected(menuItem);
                    break;
                }
            }
        } else {
            handed = super.onContextItemSelected(menuItem);
        }
        return handed;
    }

    /**
     * Records the pending action, then explains why system settings access is needed. Confirming
     * opens the system screen that grants this app write-settings access, and onActivityResult
     * continues with request code 50.
     */
    private void requestSettingsPermission(int fileType, int position) {
        this.pendingPermissionFileType = fileType;
        this.pendingPermissionPosition = position;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Audio208536.this.pendingPermissionFileType = -1;
                        Audio208536.this.pendingPermissionPosition = -1;
                        break;
                    }
                    // The data URI names this app's package so the settings screen opens on its
                    // entry.
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        Audio208536.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio208536.this.pendingPermissionFileType = -1;
                        Audio208536.this.pendingPermissionPosition = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio208536.this.pendingPermissionFileType = -1;
                Audio208536.this.pendingPermissionPosition = -1;
            }
        });
    }

    /**
     * Builds and shows the alert with the message and the given listeners; the same click listener
     * gets every button, so it branches on the button value.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(okListener).b(okListener).setOnCancelListener(cancelListener).b().show();
    }

    /**
     * Sets up the screen in order: inflate and wire the controls, set up the list, restore saved
     * state, then get a playlist. The playlist comes from the manager service when it is
     * expandable, or is built at once from the resource arrays when it is not. A manager still
     * busy from before is left to finish.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio208536_activity_title);
        // The controls are in a ViewStub, so they are inflated here before the buttons can be
        // found.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id of its own root view.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // The controls area takes no space when nothing was inflated.
                stub.setVisibility(View.GONE);
            }
        }
        // Lazy lookups keep a reference already found; the rest of the buttons are only given this
        // activity as listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        ImageButton indicator = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        // The layout must contain this RecyclerView: it is used without a null check here and in
        // several other methods.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Lets RecyclerView skip relayout of itself when only the rows' contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // -1 means no accent color was resolved yet.
        if (this.accentColor == -1) {
            this.accentColor = AppInfo.getDefaultColor(this);
        }
        boolean playlistTaskInProgress;
        // Restores the track info dialog data, the title and the refresh flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_AT);
            // A saved fetch item or an open info dialog counts as work in progress, which makes
            // the load below skip its cache age limit.
            playlistTaskInProgress = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_SCROLLVIEW_Y, 0);
            this.statusText = savedInstanceState.getString(TAG_STATUS_TITLE);
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.startProgressWhenActionReady = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_MAKE_REFRESH_ACTION_VISIBLE);
            this.playlistIsExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            playlistTaskInProgress = false;
        }
        // A pending refresh never carries over a recreation.
        this.refreshPending = false;
        // When the manager is idle, this screen decides how to get a playlist; when it is busy,
        // the result arrives later through PlaylistManagerReceiver.
        if (!Audio208536_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio208536_track_types, R.array.Audio208536_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                // The manager may reuse a saved playlist up to 86400000 ms old, 24 hours, unless
                // track info was in progress; then 0 is passed.
                this.loadPlaylist(!this.showingTrackInfo && !playlistTaskInProgress ? 86400000L : 0L);
            } else {
                // A playlist that cannot be expanded is built right here from the four resource
                // arrays, with the stored modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio208536/playlist_684916_633959_208536";
                expander = expander.withResources(this, R.array.Audio208536_track_files, R.array.Audio208536_track_titles, R.array.Audio208536_track_descriptions, R.array.Audio208536_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshAdapter();
            }
        } else {
            // A fresh start while the manager is busy still works out whether the refresh action
            // belongs in the menu; a restore keeps the saved flags.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio208536_track_types, R.array.Audio208536_track_files);
            }
            // Shows the spinner for an expansion already running, so it matches the broadcast that
            // will hide it.
            if (Audio208536_PlaylistManager.isExpanding(this)) {
                this.showRefreshIndicator();
            }
        }
        this.setVolumeControlStream(3);
        AdHelper.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // The rotation at creation is stored in lastRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 asks for the colors from the toolbar theme until onToolbarSwatchReady gives a text
        // color.
        this.applyControlColors(-1);
    }

    /**
     * Builds dialog 2, the track info view, and dialog 3, the progress shown while info is
     * fetched; any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each time
            // the dialog is shown. Closing or cancelling clears showingTrackInfo.
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(this.trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Audio208536.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio208536.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            }
            // The progress dialog has no fixed length; cancelling it stops the fetch and removes
            // the dialog so it is built fresh next time.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling acts only while a fetch task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio208536.this.trackInfoTask != null) {
                            Audio208536.this.trackInfoTask.cancel(true);
                            Audio208536.this.trackInfoTask = null;
                            Audio208536.this.trackInfoItem = null;
                            Audio208536.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeping share only when enabled and refresh only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is shown in the toolbar with its icon.
        if (this.shareMenuEnabled) {
            MenuItem share_item = menu.findItem(R.id.share);
            if (share_item != null) {
                share_item.setShowAsAction(2);
                if (share_item != null) {
                    share_item.setShowAsAction(2);
                    share_item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept so the spinner can be attached to it later; a spinner asked for
        // before the menu existed is shown now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                this.showRefreshIndicator();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The three-argument call belongs to the superclass, and false is passed along to it
        // unchanged.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Stops the blinking and any info fetch and drops the service reference; the binding and
     * receivers were already released in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        // Later callbacks then find no service and skip their service work.
        this.audioService = null;
    }

    /**
     * Handles the options menu. Share, stop, refresh, the repeat items and goto-current-track
     * return true; the shuffle items return false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.share: {
                // Builds the share text, trying the service's track first, then the playlist's
                // current item, then the app name.
                String textToShare = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    // The service's text is used unless it is the no-track string, so "listening
                    // to no track" is never shared.
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        textToShare = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    // The URI is appended when the current item shows it, after a space if text
                    // already exists.
                    if (currentItem != null && currentItem.showsUri()) {
                        if (textToShare.length() > 0) {
                            textToShare = textToShare + " ";
                        }
                        textToShare = textToShare + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    textToShare = this.getListeningText(this.playlist.getCurrentItem());
                }

                // Empty text falls back to naming the app.
                if (textToShare.length() == 0) {
                    textToShare = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            // Saves the scroll position first, then rebuilds the playlist; PLAYLIST_EXPANDED later
            // hides the spinner.
            case R.id.refresh: {
                this.savePreferences();
                this.expandPlaylist();
                Audio208536.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The shuffle items set the mode without a toast.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            // The repeat items need a playlist; without one, they report unhandled and fall
            // through to the superclass.
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Any item not handled here goes to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and player state on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePreferences();
        // Cleared here and set again only by onRetainCustomNonConfigurationInstance.
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track info fields, or starts the info fetch for dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section's heading, rule and text are hidden when its value is null or empty and
        // shown with the value otherwise; an empty title shows a placeholder instead.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // Length 0 counts as missing, the same as null.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(this.getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }

                // The header, rule and text variables are reused for each following section.
                View header = this.trackInfoView.findViewById(R.id.artist_heading);
                View rule = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.album_heading);
                rule = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.year_heading);
                rule = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                rule = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                header = this.trackInfoView.findViewById(R.id.description_heading);
                rule = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (rule != null) {
                        rule.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout; restored right away, the
                        // content would not yet be tall enough to scroll.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio208536.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Fetches for trackInfoItem. Live streams go through an HTML task unless their URI is
            // the one recorded in lastBadHtml, then empty info is shown. Assets are read from the
            // APK and other items by URI.
            final AudioItem track = this.trackInfoItem;
            if (track != null) {
                // A URI equal to lastBadHtml skips the network and shows empty info at once.
                if (track.type.isLiveStream()) {
                    // The callback gets the track, so the result can be matched to it.
                    if (this.hasNewHtml(track.uri)) {
                        this.trackInfoItem = track;
                        Audio208536_TrackResultCallback shoutcastListener = new Audio208536_TrackResultCallback(this, track);
                        HtmlTask shoutcastTask = new HtmlTask(shoutcastListener);
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{track.uri});
                    } else {
                        // showTrackInfo swaps the progress dialog for the info dialog with only
                        // the item's own data.
                        this.showTrackInfo(track, TrackResult.empty());
                    }
                } else {
                    this.trackInfoItem = track;
                    Audio208536_TrackInfoHandler trackInfoListener = new Audio208536_TrackInfoHandler(this, track);
                    // Assets are opened from the playlist's folder inside the APK.
                    if (track.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String assetFilename = track.uri;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            // A folder "sounds" and file "a.mp3" give "sounds/a.mp3"; a null or
                            // empty folder leaves the bare name.
                            String filenameWithFolder = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + assetFilename : assetFilename;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filenameWithFolder)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio208536.this.removeDialog(3);
                                        Audio208536.this.fillTrackInfo(track, TrackResult.empty());
                                        Audio208536.this.trackInfoScrollY = 0;
                                        Audio208536.this.showingTrackInfo = true;
                                        Audio208536.this.showDialog(2);
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read by URI.
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(trackInfoListener);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});
                    }
                }
            } else if (this.handler != null) {
                // With no item, the progress dialog is removed in a posted runnable, after this
                // prepare call returns.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio208536.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes before the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu subMenu;
        int shuffleModeMenuId;
        MenuItem menuItem;
        Playlist.RepeatMode repeat_mode;
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            subMenu = shuffleMode.getSubMenu();
            if (subMenu != null) {
                // The same int variable is later reused for the repeat item id.
                shuffleModeMenuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleModeMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                // An unknown repeat mode checks the off item.
                repeat_mode = this.getRepeatMode();
                switch (repeat_mode) {
                    case OFF:
                        shuffleModeMenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        shuffleModeMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        shuffleModeMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        shuffleModeMenuId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatSubMenu.findItem(shuffleModeMenuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the file types from handleStoragePermission: 1, 2 and 3 become ringtone
     * types 1, 2 and 4. The action runs only when the first result is granted (0).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty result array, as when the request was interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionPosition, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionPosition, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingPermissionPosition, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending action is cleared after any result, granted or not, and for any request
        // code.
        this.pendingPermissionFileType = -1;
        this.pendingPermissionPosition = -1;
    }

    /**
     * When coming back to an expandable playlist, the ads are refreshed and the playlist is
     * brought up to date according to the manager's last status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdHelper.refresh();
            // EXPANDED triggers a new expansion; SAVED reloads the file if it is no more than a
            // day (86400000 ms) old; other statuses change nothing.
            PlaylistStatus status = Audio208536_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Adds nothing to the superclass; state is restored in onCreate instead.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info dialog state, the refresh flags and the title so onCreate can bring
     * them back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO_AT, this.trackInfoItem);
        }
        outState.putString(KEY_LAST_BAD_7_HTML, this.lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is written only if it was restored earlier.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_SCROLLVIEW_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS, this.startProgressWhenActionReady);
        outState.putBoolean(KEY_MAKE_REFRESH_ACTION_VISIBLE, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, this.playlistIsExpandable);
        outState.putString(TAG_STATUS_TITLE, this.statusText);
    }

    /**
     * Binds to the playback service and registers the three receivers, each only once, then brings
     * the seek bar up to date.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action, and the service is created if it is not running; the
        // started flag blocks a second bind before the connection arrives.
        if (!this.audioServiceIsBound && !this.audioServiceStarted) {
            this.audioServiceStarted = true;
            Intent bindingIntent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            bindingIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            this.bindService(bindingIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters them and sets them back to null.
        if (this.audioServiceReceiver == null) {
            IntentFilter servicesFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            servicesFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            servicesFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            servicesFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            servicesFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            servicesFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, servicesFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Shows the current position even before the service connects; the seek bar stays disabled
        // until then.
        this.updateSeekBar();
    }

    /**
     * Saves the playlist, stops the cache task, unbinds the service, unregisters the receivers and
     * forgets cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, so two writes do not
        // overlap.
        if (this.playlistIsExpandable && !Audio208536_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // Cancelling also ends the task's loop early through isCancelled.
        if (this.cacheUpdateTask != null) {
            this.cacheUpdateTask.cancel(true);
            this.cacheUpdateTask = null;
        }

        // Unbinding also covers a bind still in progress, and both flags are reset so onStart
        // binds again.
        if (this.audioServiceIsBound || this.audioServiceStarted) {
            this.unbindService(this.audioServiceConnection);
            this.audioServiceIsBound = false;
            this.audioServiceStarted = false;
        }

        // Each receiver field is nulled so onStart registers a new instance.
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The views are forgotten so later calls look them up again, after the screen comes back.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshIndicator();
    }

    /**
     * Applies the toolbar's colors to the player controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color, so the controls bar keeps its own background.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout llay = (LinearLayout) this.findViewById(R.id.music_controls);
            if (llay != null) {
                llay.setBackgroundColor(this.toolbarColor);
            }
        }
        // The text color replaces the theme-derived control color, unless it is -1, which makes
        // applyControlColors read the theme.
        this.applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Shows a spinner on the refresh item; without the item yet, the request is remembered and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(R.layout.refresh_progress);
            this.startProgressWhenActionReady = false;
        } else {
            this.startProgressWhenActionReady = true;
        }
    }

    /**
     * Removes the spinner and drops any remembered request; the manager receiver also calls it.
     */
    void hideRefreshIndicator() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Asks the manager service to load the saved JSON playlist. The answer arrives as
     * PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.LOAD", null, this, Audio208536_PlaylistManager.class);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208536_playlist.json");
        // maxAgeMillis limits how old a saved file the manager may use: a day from onCreate and
        // onRestart, 0 while track info is in progress.
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(serviceIntent);
    }

    /**
     * False for a null URI and for the one recorded in lastBadHtml, so a stream that gave no
     * usable page is not fetched again.
     */
    private boolean hasNewHtml(String filename) {
        return filename != null && !filename.equals(this.lastBadHtml);
    }

    /** Fills the track info fields from the item and its stream metadata, if there is any. */
    private void fillTrackInfo(AudioItem item, TrackResult info) {
        // The comparison with TrackResult.empty() is by reference.
        if (info != null && info != TrackResult.empty()) {
            // The platform line separator joins the lines of the title and the statistics block.
            String newline = System.getProperty("line.separator");

            // With a song title from the stream, the title reads item title, blank line, song
            // title. For example "Station" and "Song" give "Station", an empty line, then "Song".
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + newline + newline + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }

            String status;
            // Any non-zero online value reads as online.
            if (info.online != 0) {
                status = this.getString(R.string.metadata_status_online);
            } else {
                status = this.getString(R.string.metadata_status_offline);
            }

            // Each statistic is formatted into its own string resource and placed on its own line.
            String listeners = this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners));
            String peakListeners = this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners));
            String maxListeners = this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners));
            String bitrate = this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
            this.trackInfoShoutcast = new StringBuilder().append(status).append(newline).append(listeners).append(newline)
                    .append(peakListeners).append(newline).append(maxListeners).append(newline).append(bitrate).toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blank, so onPrepareDialog hides their sections; the
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Swaps the progress dialog for the info dialog showing the item and the fetched result;
     * TrackResult.empty() shows only the item's own data.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        // Cleared at once so onSaveInstanceState no longer records a fetch in progress.
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            // The dialog work is posted to the main-thread handler, which makes it safe to call
            // from any thread. The scroll is reset to the top and showingTrackInfo set before
            // dialog 2 is shown, so onPrepareDialog fills it.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio208536.this.removeDialog(3);
                    Audio208536.this.fillTrackInfo(item, info);
                    Audio208536.this.trackInfoScrollY = 0;
                    Audio208536.this.showingTrackInfo = true;
                    Audio208536.this.showDialog(2);
                    Audio208536.this.hasNewHtml(item.uri);
                }
            });
        }
    }
}
