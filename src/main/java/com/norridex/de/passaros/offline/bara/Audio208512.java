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
import android.support.v4.content.ContextCompat;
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
 * Audio player screen that lists the tracks of the playlist and hosts the
 * transport controls.
 */
public class Audio208512 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * The same file name goes on the load, expand and save intents, so the playlist manager reads
     * and writes one saved playlist for this screen.
     */
    private static final String PLAYLIST_FILENAME = "Audio208512_playlist.json";
    /**
     * Key given to each PlaylistExpander built here, in onCreate and in expandPlaylist, so both
     * ways of building the playlist carry the same key.
     */
    private static final String PLAYLIST_KEY = "Audio208512/playlist_684916_633959_208512";
    /**
     * Cache file that the cache service is told to select as soon as cacheConnection connects.
     */
    private static final String CACHE_FILENAME = "Audio208512_cache.dat";
    /**
     * Named preferences file holding only the shuffle and repeat modes; the list scroll index and
     * saved player state go to getPreferences(0) instead, so reads must use the matching store.
     */
    private static final String PREFS_NAME = "com.norridex.de.passaros.offline.bara.AudioActivity";

    /**
     * Index of the track to play, put on each play intent sent to the audio service from
     * playTrackAt and from the play button.
     */
    private static final String EXTRA_TRACK_INDEX = "com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX";
    /**
     * Player type extra; this screen sends 0 both when binding in onStart and on the play button
     * intent.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.norridex.de.passaros.offline.bara.extra.FROM_URI";
    /**
     * Sent with the cache download action: true when the cache entry of the context menu falls
     * back to an intent, false for the plain download entry.
     */
    private static final String EXTRA_AUTOPLAY = "com.norridex.de.passaros.offline.bara.extra.AUTOPLAY";
    /**
     * Cache service actions used only when no cache service is bound, so the work is sent by
     * intent instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE";

    /**
     * Extras shared with the playlist manager; the status extra carries a PlaylistStatus name that
     * PlaylistManagerReceiver parses with valueOf.
     */
    private static final String EXTRA_PLAYLIST_FILENAME =
            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS =
            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
    /**
     * These five actions are registered together in onStart and handled in
     * PlaylistManagerReceiver; on LOADED and EXPANDED the receiver takes the result from the
     * manager's static current playlist.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.ERROR";

    /**
     * Actions the audio service broadcasts about playback; AudioServiceReceiver acts on them only
     * while the service holds this screen's playlist.
     */
    private static final String BROADCAST_STATE_CHANGED = "com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED =
            "com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED =
            "com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.norridex.de.passaros.offline.bara.broadcast.ERROR";

    /**
     * Result broadcasts expected from SetRingtoneService after setAsSound starts it; registered in
     * onStart for SetRingtoneReceiver.
     */
    private static final String BROADCAST_RINGTONE_SET =
            "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_RINGTONE_ERROR =
            "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR";

    /**
     * Sound types sent to SetRingtoneService and named by getSoundTypeName, which throws for any
     * other value; they differ from the request codes, as ALARM_SOUND_TYPE is 4 while
     * SET_ALARM_SOUND_RC is 3.
     */
    private static final int RINGTONE_TYPE = 1;
    private static final int NOTIFICATION_SOUND_TYPE = 2;
    private static final int ALARM_SOUND_TYPE = 4;

    /**
     * Keys in the activity preferences written by savePlaybackState: the player state as an enum
     * name and the playlist's current index.
     */
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * PLAYLIST_MODE and REPEAT_MODE live in the PREFS_NAME file and hold enum names read back with
     * valueOf; PLAYLIST_INDEX is the first fully visible row, kept in the activity preferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_INDEX = "listIndex";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Ids for the managed dialogs: SHOW_TRACK_INFO_DIALOG displays the collected info,
     * GET_TRACK_INFO_DIALOG is the indeterminate progress dialog whose preparation starts the
     * fetch.
     */
    private final static int SHOW_TRACK_INFO_DIALOG = 2;
    private final static int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Request codes for the storage permission request, kept in pendingRequestCode while a dialog
     * or settings screen is open; setRingtoneWithPermission and onRequestPermissionsResult map
     * each to a sound type.
     */
    private final static int SET_RINGTONE_RC = 1;
    private final static int SET_NOTIFICATION_SOUND_RC = 2;
    private final static int SET_ALARM_SOUND_RC = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume the
     * pending ringtone request.
     */
    private final static int WRITE_SETTINGS_RC = 50;

    // Context menu groups
    private final static int SET_RINGTONE = 1;
    /**
     * onContextItemSelected switches on these group ids, while each menu item's own id carries the
     * row index.
     */
    private final static int SET_NOTIFICATION_SOUND = 2;
    private final static int SET_ALARM_SOUND = 3;
    private final static int SHARE = 4;
    private final static int TRACK_INFO = 6;
    private final static int CACHE_AUDIO = 11;
    private final static int DOWNLOAD_AUDIO = 12;
    private final static int STOP_DOWNLOAD = 13;
    private final static int PLAY_CACHED_AUDIO = 14;
    private final static int PLAY_STREAM = 15;
    private final static int PAUSE_AUDIO = 16;
    private final static int STOP_AUDIO = 17;
    private final static int RESET_DOWNLOAD_PROGRESS = 18;
    private final static int DELETE_CACHED_AUDIO = 19;

    private static boolean sInitialized = true;
    /**
     * A single static checker shared by every instance, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

    /**
     * Swatch color last reported by onToolbarSwatchReady and painted on the player bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitleText; it is saved across recreation and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Set when playerConnection connects and nulled in onDestroy; nearly every path checks it for
     * null, since playback commands are sent only once the service is connected.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection; isFileCached, CacheSyncTask and the cache menu actions use the
     * service directly when it is non-null, and several menu actions fall back to intents
     * otherwise.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background cache reconciliation; onStop cancels it, and the pass then stops before the next
     * item.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState to fill the
     * info dialog and read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track info fields are filled by showTrackInfo, saved in onSaveInstanceState and
     * restored in onCreate, so a recreated screen can show the info dialog again with the same
     * content and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the menu choice until the result arrives or
     * the progress dialog is cancelled, and saved as a parcelable so a recreated screen can
     * prepare the fetch again.
     */
    AudioItem pendingTrackItem;
    /**
     * Task fetching the pending item's info; cancelled with interruption when the progress dialog
     * is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Value compared by isNewErrorHtml and restored from saved state; while it is null, any
     * non-null uri counts as new.
     */
    volatile String lastErrorHtml;
    /**
     * True when the resource track arrays can be expanded by the playlist manager; it chooses
     * loading over a direct build in onCreate and gates the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or playlist view refresh starts track 0; onCreate
     * sets it false.
     */
    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists; meanwhile showRefreshButton sets startProgressWhenReady
     * instead, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; cleared by its button and cancel
     * handlers, and when restored as true onCreate loads the playlist with max age 0.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheInfo pendingStateTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet chosen; onCreate replaces it with the app default color, and it is later
     * passed to AppInfo.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * -1 in either field means no request is pending; pendingRingtoneType holds the playlist row
     * of the track, because each caller passes the row index as the second argument.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Reused by showToast so a new message replaces the previous text instead of queueing another
     * toast.
     */
    private Toast toast = null;
    /**
     * These start values are replaced by applyThemeColors, which runs at the end of onCreate and
     * again from onToolbarSwatchReady.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBindRequested is set as soon as a bind is issued, so onStart does not bind twice
     * while a connection is pending; onStop unbinds if either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Switches for the track context menu and the share action; the menu flags are checked both
     * when the menu is built and again when an item is chosen.
     */
    private boolean enableRingtoneMenu = true;
    private boolean enableNotificationMenu = true;
    private boolean enableAlarmMenu = true;
    private boolean enableShareMenu = true;
    private boolean enableShareAction = true;
    /**
     * Phase of the paused-time blink, flipped on each BlinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it from task callbacks touch dialogs on
     * the thread that created the activity.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * On connect it takes the service from the binder's reference, refreshes the controls and
     * reconciles playlists: if the service already holds an equivalent playlist the activity
     * adopts that instance, and if it holds none it receives the activity's playlist. Both paths
     * reset startIndex to 0 and turn autoplay off, so handing over a playlist is kept apart from
     * starting playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        // Called when the connection is made.
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            // Get an instance of our service
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackControls();

            // A service that is already paused when the connection is made gets the blinking time
            // at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciliation needs both sides; if the playlist has not arrived yet,
            // PlaylistManagerReceiver hands it over later.
            if (Audio208512.this.playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null &&
                    servicePlaylist.size() != 0) {
                    // After adopting the service's instance, index moves and shuffles made through
                    // the service show up in this screen's list without copying.
                    if (Audio208512.this.playlist.isSameAs(servicePlaylist)) {
                        // the service already holds this playlist, so re-use it
                        Audio208512.this.playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // refresh the playlist view so that the context menu isn't
                        // using the stale playlist
                        PlaylistAdapter adapter =
                                (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist, so hand it ours
                    audioService.setPlaylist(Audio208512.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh requested before the service was connected starts the first track now
                // that commands can be sent.
                if (pendingRefresh) {
                    playTrackAt(0);
                    pendingRefresh = false;
                }
            }

            updateModeIcons();
        }

        @Override
        // Called when the connection with the service disconnects unexpectedly
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; onStart checks it together with
            // serviceBindRequested before binding again.
            serviceBound = false;
        }
    };

    /**
     * Selects the cache file as soon as the cache service connects; a disconnect drops the bound
     * flag and any pending state task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(
            ComponentName className, IBinder binder) {

            // Get an instance of our service
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Immediately open the cache
            cacheService.selectFile(CACHE_FILENAME);
        }

        @Override
        // Called when the connection with the service disconnects unexpectedly
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingStateTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // blinkOn true makes the tick show the time and false hides it, so successive
                // ticks alternate; stopBlinking restores visibility afterwards.
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service for the position rather than waiting for broadcasts, so the time
            // keeps moving between position broadcasts.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report, so the text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // Reposts itself only while playing, so the loop ends by itself on pause or
                    // stop and is started again by updatePlaybackControls.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Format the text to share for an item, in the form
     * 'Title (Artist, Album, Year)', followed by the URL if the item has one.
     * Without a title, the URL alone is used.
     */
    private String formatNowPlayingText(AudioItem item) {

        String nowPlayingText = "";

        if (item != null) {

            String title = item.title;
            // With no title the uri alone is used, whatever showsUri says; with neither, the text
            // stays empty.
            if (title == null || title.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null &&
                    artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;
                // Worked example: title Song, no artist, album Live, year 1999 gives "Song (Live,
                // 1999)"; adding artist Band gives "Song (Band, Live, 1999)"; with no artist,
                // album or year no parentheses are added.
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += (
                                ", " +
                                album);
                        }
                        if (hasYear) {
                            nowPlayingText += (
                                ", " +
                                year);
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += (
                                ", " +
                                year);
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The uri follows after a space only when the item says it shows its uri, as in
                // "Song (Band)" then a space and the uri.
                if (item.showsUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
        }

        // The result always goes through the listening_to format string, even for a null item
        // whose text stays empty.
        return getString(
            R.string.listening_to,
            nowPlayingText);
    }

    /**
     * The second argument is the row index of the track, stored in pendingRingtoneType. When
     * storage write permission is missing it shows a rationale dialog or asks at once, and the
     * answer comes back through onRequestPermissionsResult, which reads the pending row; when the
     * permission is already held the sound is set immediately.
     */
    private void setRingtoneWithPermission(
        final int requestCodeIn,
        final int ringtone) {
        // Stored before any branch because the dialog listeners and the permission callback run
        // later and see only these fields.
        pendingRequestCode = requestCodeIn;
        pendingRingtoneType = ringtone;

        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // On this path the permission is requested only after a positive click; a negative
            // click, any other button or a cancel drop the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why it's necessary to be able to
                // write to external storage for setting a ringtone;
                // await their response, then request the permission
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio208512.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingRingtoneType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(final DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                        }
                    });
            } else {
                // Without a rationale the system request goes out directly with the caller's code,
                // which onRequestPermissionsResult switches on.
                ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCodeIn);
            }
        } else {
            // The permission was already granted
            switch (requestCodeIn) {
                // Request codes map to sound types: SET_RINGTONE_RC 1 gives type 1,
                // SET_NOTIFICATION_SOUND_RC 2 gives type 2, SET_ALARM_SOUND_RC 3 gives type 4; any
                // other code does nothing.
                case SET_RINGTONE_RC:
                    setAsSound(ringtone, RINGTONE_TYPE);
                    break;
                case SET_NOTIFICATION_SOUND_RC:
                    setAsSound(ringtone, NOTIFICATION_SOUND_TYPE);
                    break;
                case SET_ALARM_SOUND_RC:
                    setAsSound(ringtone, ALARM_SOUND_TYPE);
                    break;
                default:
                    break;
            }
            // The permission is no longer needed
            pendingRequestCode = -1;
            // Cleared on the immediate path too, so a later onActivityResult does not resume a
            // request that was already served.
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis;
     * callers pass 86400000, which is 24 hours in milliseconds, or 0. The answer arrives as a
     * LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.LOAD",
            null,
            this,
            Audio208512_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra(
            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    /**
     * Seeds the manager's static current playlist with an expander carrying this screen's key,
     * owner class and stored shuffle and repeat modes, then starts an EXPAND request naming the
     * four resource arrays and asking the manager to save after expanding. PlaylistManagerReceiver
     * hides the progress shown here on EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Audio208512_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);
        playlistExpander.key = PLAYLIST_KEY;
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // Set before startService, so the manager's static current playlist already holds this
        // expander's output when the EXPAND intent is delivered.
        Audio208512_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio208512_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio208512_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio208512_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio208512_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * Passes the current playlist through the manager's static slot and asks it to write the file;
     * called after each load and from onStop.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent(
            "com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.SAVE",
            null,
            this,
            Audio208512_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Audio208512_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, carrying over the current
     * track and player state if the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without touching the service when either side is missing or when the service
        // plays an unrelated playlist; a service with no playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the activity's current playlist, the index search is
                // skipped and only the player state is copied.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playing some other playlist keeps it, so this screen does not take
                    // over unrelated playback.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept only when its item matches the
                    // service's current item; otherwise that current item is looked up in the new
                    // playlist, first as an item and then by uri. Example: service index 3, but
                    // the current item sits at row 5 of the new playlist, so 5 is used.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the state lets the list and savePlaybackState reflect what the service
                // is doing.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset each time a playlist is handed over, as on every other hand-over
            // in this screen.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * row saved by savePlaybackState and, if a refresh is pending, may start the first track.
     */
    private void refreshPlaylistView() {
        if (trackList != null) {
            if (trackList.getAdapter() == null) {
                trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio208512));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Default 0 scrolls to the top when nothing has been saved yet.
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt(PLAYLIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Reads as stopped, or paused on a different playlist; a service paused on this
                // same playlist stays paused so the user can resume it.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
                // Cleared whether or not playback started, so one refresh starts at most one
                // track.
                pendingRefresh = false;
            }
        }
    }

    /**
     * Records the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index, with a synchronous commit; called from onPause and
     * before a manual refresh.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PLAYLIST_INDEX, firstVisible);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist equivalent to ours, whatever its playback state; it
     * gates seeking, prev and next, and each broadcast AudioServiceReceiver handles.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns true when there is no TelephonyManager or the phone type is anything but
     * PHONE_TYPE_NONE, so it is false only on devices reporting no phone radio; the ringtone menu
     * entry and setting a ringtone need true.
     */
    private boolean isNotGsmPhone() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the progress action view on the refresh item, or records the request in
     * startProgressWhenReady when the menu has not been created yet.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears startProgressWhenReady so a menu created later does not show stale progress.
     */
    void hideRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Restores visibility because the timer may have stopped on an invisible tick; nothing happens
     * before the time view has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up again when needed because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * False without a bound cache service or a url; otherwise true only if the service's local
     * path for the url exists on disk.
     */
    private boolean isFileCached(String url) {
        return cacheService != null && url != null && url.length() > 0 &&
            new File(cacheService.getLocalPath(url)).exists();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when the flag says playing and
     * the service holds our playlist, so playback of another playlist shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks the seek bar up afresh, since onStop clears it, and enables it only while the service
     * holds our playlist. With a track loaded it sets range, times and title and restarts the
     * progress loop if playing; in both enabled cases it installs the seek listener and sets the
     * play and pause buttons, otherwise the bar is disabled.
     */
    private void updatePlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is fetched only when the cached view is null, which playTrackAt
                    // and onStop arrange, so a fresh title appears after each new track or
                    // restart.
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1, like a position of -1, shows 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Each call made while playing posts another updater run one second later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Replaced on every call; only user drags seek, and only while our playlist is in
                // the service, though the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // Our playlist is not in the service, so seeking is blocked.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Reads the stored mode name with OFF as default; valueOf returns a constant or throws, so the
     * fallback to the playlist, then the service, then OFF is reached only when
     * getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode, read from the PLAYLIST_MODE key with SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies manager results: on LOADED or EXPANDED it adopts the manager's current playlist,
     * reapplies the stored modes, syncs the service and refreshes the view; NOT_LOADED starts an
     * expansion; an ERROR with status ERROR_EXPANDING hides progress; SAVED is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent) {
            String action = intent.getAction();
            if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist: true when the service has none or holds that one.
                boolean applyToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                            Audio208512.this.playlist));
                // Modes are read from preferences before adopting, because the loaded playlist's
                // own modes are overwritten with them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio208512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio208512.this.playlist = loadedPlaylist;
                    // restore the repeat and shuffle options
                    Audio208512.this.playlist.repeatMode = repeatMode;
                    Audio208512.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio208512.this.playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // The adopted playlist, with the restored modes set on it, is written back
                    // through the manager.
                    savePlaylistFile();
                    // A service that held the old playlist or none receives the new one even when
                    // syncServicePlaylist returned early.
                    if (applyToService) {
                        audioService.setPlaylist(Audio208512.this.playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackControls();
                    if (audioService != null && isPlaylistPlaying() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // Loading did not produce a playlist, so an expansion starts, ending in EXPANDED
                // or an error broadcast.
                expandPlaylist();
            } else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean applyToService = audioService != null &&
                    (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(
                            Audio208512.this.playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                    Audio208512_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio208512.this.playlist = loadedPlaylist;
                    // restore the repeat and shuffle options
                    Audio208512.this.playlist.repeatMode = repeatMode;
                    Audio208512.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Audio208512.this.playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (applyToService) {
                        audioService.setPlaylist(Audio208512.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress is hidden even when the manager returned no playlist.
                hideRefreshButton();
            } else if (!BROADCAST_PLAYLIST_SAVED.equals(action) &&
                BROADCAST_PLAYLIST_ERROR.equals(action)) {
                // The status is a PlaylistStatus name; valueOf throws for unknown text.
                String statusMsg = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
                if (statusMsg != null) {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusMsg);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the result of an attempt to set a ringtone
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(
            final Context context,
            final Intent intent) {
            String action = intent.getAction();
            if (!BROADCAST_RINGTONE_SET.equals(action)) {
                BROADCAST_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Called when AudioCacheService has something to report
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects the audio service's broadcasts in the controls and list, but only while the service
     * holds this screen's playlist, so playback of another playlist leaves this screen untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if (BROADCAST_STATE_CHANGED.equals(action)) {
                    // The state extra is a PlaybackState name parsed with valueOf.
                    String state = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows pause right away and zeroes the time before the new
                        // track reports a position.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            resetProgress();
                            updatePlayPauseVisibility(false);
                            stopBlinking();
                            // The title is blanked unless it already shows the no_track message,
                            // which stays visible after a stop.
                            if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        // Playing runs a full refresh so range, times and the progress loop start
                        // for the new track.
                        case Playing:
                            updatePlaybackControls();
                            updatePlayPauseVisibility(true);
                            stopBlinking();
                            break;
                        // Paused shows play and blinks the frozen time.
                        case Paused:
                            updatePlayPauseVisibility(false);
                            startBlinking();
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after each state change so the per-row state follows
                    // playback.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if (BROADCAST_POSITION_CHANGED.equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                    String text = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track; non-empty text arriving while stopped is
                    // blanked unless the title already shows no_track.
                    if (text != null && text.length() != 0) {
                        if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                } else if (!BROADCAST_TRACK_CHANGED.equals(action) &&
                    BROADCAST_ERROR.equals(action)) {
                    // TRACK_CHANGED needs no handling here; an error message replaces the title.
                    String errorMessage = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist items in line with the cache
     * settings and with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; each step reads the activity's playlist, services and file
         * checks through it.
         */
        Audio208512 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            // Without a playlist or a bound cache service there is nothing to reconcile and the
            // result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isActivePlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() stands as the
                    // current item, and the isActivePlaylist checks below keep any row from being
                    // marked as current.
                    AudioItem currentItem = isActivePlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // pass early.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A record marked downloaded is cleared when caching is
                                // unavailable or the local file no longer exists.
                                if (cacheItem.downloaded && !(cacheEnabled && activity.isFileCached(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with auto-download on, and
                                // only when downloadable and not a live stream; otherwise a
                                // PLAYING or STREAMING mark on any row but the current one of the
                                // active playlist becomes STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) &&
                                    (!isActivePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged when stopped.
                            if (isActivePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only stale downloaded marks are cleared; play
                    // marks are left as they are.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url) &&
                                activity.cacheService.getItem(url).downloaded &&
                                !(cacheEnabled && activity.isFileCached(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only after a pass that finished and changed at least one record.
            if (!isCancelled() && changed && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last stored value; onPrepareDialog uses
     * it to choose between fetching live-stream info and showing an empty result.
     */
    private boolean isNewErrorHtml(final String html) {
        return html != null &&
            !html.equals(lastErrorHtml);
    }

    /**
     * Dismiss the progress dialog and show the collected track info
     */
    void showTrackInfo(
        final AudioItem path,
        final TrackResult metadataResult) {
        // Cleared at once, so the progress dialog's cancel handler finds no task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            // Dialog work is posted to the handler, so this can be called from any thread.
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null result or the shared empty result shows just the item title and
                    // leaves the station section empty, which onPrepareDialog hides.
                    if (metadataResult == null ||
                        metadataResult == TrackResult.empty()) {
                        // the empty TrackResult is returned when there is an error
                        trackInfoTitle = path.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newLine =
                            System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, two line
                        // separators and the song, as in "Radio", a blank line, "Tune".
                        if (metadataResult.getSongTitle().length() > 0) {
                            trackInfoTitle =
                                (
                                    path.title +
                                        newLine +
                                        newLine +
                                        metadataResult.getSongTitle());
                        } else {
                            trackInfoTitle = path.title;
                        }

                        // Builds five lines: online or offline, current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each from its format string.
                        String online = metadataResult.online != 0 ? getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline);
                        trackInfoShoutcast =
                            (
                                online +
                                    newLine +
                                    getString(
                                        R.string.metadata_current_listeners,
                                        metadataResult.currentListeners,
                                        metadataResult.uniqueListeners) +
                                    newLine +
                                    getString(
                                        R.string.metadata_peak_listeners,
                                        metadataResult.peakListeners) +
                                    newLine +
                                    getString(
                                        R.string.metadata_max_listeners,
                                        metadataResult.maxListeners) +
                                    newLine +
                                    getString(
                                        R.string.metadata_bitrate,
                                        metadataResult.bitrate)
                            );
                    }
                    // Artist, album and year are cleared here, so onPrepareDialog hides those
                    // sections; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = path.description;

                    trackInfoScrollY = 0;
                    // The scroll resets to the top and the flag is set before showDialog, so
                    // onPrepareDialog fills the view.
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG);
                    isNewErrorHtml(path.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE tints the current image with primaryColor; SEQUENTIAL and any other mode reset the
     * image and use secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(
            R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(
                        secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // Use the more prominent color for the active mode
                    button.setColorFilter(
                        primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on our playlist and shuffles it for SHUFFLE, then sets the mode on the
     * service's playlist and shuffles that too when ours is null or hasSameOrder reports a
     * different order; finally it updates the icon, persists the name and toasts non-empty text.
     */
    private void setShuffleMode(
        final Playlist.ShuffleMode mode,
        final String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // No shuffle call is made for SEQUENTIAL on either playlist; only the mode field changes
        // here.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist == null ||
                    !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                // commit writes synchronously, so a getShuffleMode call right after sees the new
                // mode.
                prefEditor.putString(PLAYLIST_MODE, mode.name());
                prefEditor.commit(); // Apply the changes
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // indicate what the current shuffle mode is
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image and ALL_TRACKS the plain repeat image, both in
     * primaryColor; OFF and any other mode use the plain image in secondaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(
            R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    // Use the more prominent color for the active mode
                    view.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // The later setColorFilter call with primaryColor and SRC_IN replaces this
                    // one, so that tint is what shows.
                    view.setColorFilter(
                        ThemeUtils.resolveColor(
                            Audio208512.this,
                            R.attr.colorPrimary));
                    // Use the more prominent color for the active mode
                    view.setColorFilter(
                        primaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(
                        getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(
                        secondaryColor,
                        PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service and to our playlist, updates the icon and persists the name;
     * text is toasted only when non-empty, so menu calls passing null stay silent.
     */
    private void setRepeatMode(
        final Playlist.RepeatMode mode,
        final String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences settings =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor prefEditor = settings.edit();
            if (prefEditor != null) {
                prefEditor.putString(
                    REPEAT_MODE,
                    mode.name());
                prefEditor.commit(); // Apply the changes
            }
        }
        if (toastText != null && toastText.length() > 0) {
            // indicate what the current repeat mode is
            showToast(toastText);
        }
    }

    /**
     * Before Android M the write-settings check does not apply and true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
        return canWriteSettings;
    }

    /**
     * Stores the pending request and asks for consent; on yes it opens the system write-settings
     * screen for this package with WRITE_SETTINGS_RC, and onActivityResult resumes through
     * setRingtoneWithPermission if access was granted. A no, any other button or a cancel clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(
        final int requestCodeIn,
        final int ringtoneType) {
        pendingRequestCode = requestCodeIn;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(
            getString(
                R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog,
                                          int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.norridex.de.passaros.offline.bara"));
                            startActivityForResult(
                                intent,
                                WRITE_SETTINGS_RC);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
            });
    }

    /**
     * Shows a confirmation dialog with the message and the given listeners; the callers' click
     * listeners switch on which, treating BUTTON_POSITIVE as consent and anything else as refusal,
     * and their cancel listeners drop the pending request.
     */
    private void showConfirmDialog(
        String msg,
        DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
            .b(msg)
            .a(onClickListener)
            .b(onClickListener)
            .setOnCancelListener(onCancelListener)
            .b()
            .show();
    }

    /**
     * Null or empty text shows nothing; the toast is created once and afterwards only its text
     * changes.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Color the transport controls. primaryColor is used for play/pause,
     * prev/next, the times and the track title; secondaryColor for the
     * inactive shuffle and repeat indicators.
     *
     * @param toolbarColor The color sampled from the toolbar, or -1 to take
     *                     it from the toolbar theme
     */
    private void applyThemeColors(int toolbarColor) {
        // -1 means no sampled color, so the primary color comes from the toolbar theme; if that
        // attribute does not resolve, primaryColor keeps its previous value.
        if (toolbarColor == -1) {
            int themeResId =
                ThemeUtils.resolveResourceId(
                    this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor =
                    ThemeUtils.toColor(
                        ThemeUtils.resolveThemeValue(
                            this,
                            themeResId));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // The secondary color defaults to the primary and is derived from the theme and the
        // primary together when the theme attribute resolves.
        secondaryColor = primaryColor;
        int themeResId =
            ThemeUtils.resolveResourceId(
                this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor =
                ThemeUtils.toSecondaryColor(
                    ThemeUtils.resolveThemeValue(
                        this,
                        themeResId),
                    primaryColor);
        }

        // Each control is tinted only if it exists in the inflated layout.
        ImageView playImg =
            (ImageView) findViewById(R.id.play);
        if (playImg != null) {
            playImg.setColorFilter(
                primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImg =
            (ImageView) findViewById(R.id.pause);
        if (pauseImg != null) {
            pauseImg.setColorFilter(
                primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText =
            (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }

        TextView currentTimeText =
            (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(primaryColor);
        }

        ImageView prevImg =
            (ImageView) findViewById(R.id.prev);
        if (prevImg != null) {
            prevImg.setColorFilter(
                primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImg =
            (ImageView) findViewById(R.id.next);
        if (nextImg != null) {
            nextImg.setColorFilter(
                primaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start in secondaryColor; updateShuffleIcon and updateRepeatIcon later
        // switch an active mode to primaryColor.
        ImageView shuffleImg =
            (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImg != null) {
            shuffleImg.setColorFilter(
                    secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImg =
            (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null) {
            repeatImg.setColorFilter(
                secondaryColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText =
            (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(primaryColor);
        }
    }

    /**
     * index is the playlist row. Checks run in order: external storage mounted, playlist present,
     * valid row, not a live stream, and for a ringtone a device with a phone type; each failure
     * shows a long toast, and success starts SetRingtoneService with the item, the playlist folder
     * and the type.
     */
    private void setAsSound(
        final int index,
        final int newRingtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(
            Environment.getExternalStorageState())) {
            Toast.makeText(
                Audio208512.this,
                getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(newRingtoneType)),
                Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem selectedDownload = null;
                if (playlist.isValidIndex(index)) {
                    selectedDownload =
                        playlist.getItem(index);
                }
                if (selectedDownload != null) {
                    if (selectedDownload.type.
                        isLiveStream()) {
                        Toast.makeText(
                            Audio208512.this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(newRingtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // Blocks only ringtones, and only on devices reporting PHONE_TYPE_NONE;
                        // notification and alarm sounds skip this check.
                        if (!isNotGsmPhone() &&
                            newRingtoneType == RINGTONE_TYPE) {
                            Toast.makeText(
                                Audio208512.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(
                                Audio208512.this,
                                SetRingtoneService.class);
                            setRingtoneIntent.putExtra(
                                "com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM",
                                selectedDownload);
                            setRingtoneIntent.putExtra(
                                "com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                            setRingtoneIntent.putExtra(
                                "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE",
                                newRingtoneType);
                            // The outcome is expected later as a RINGTONE_SET or ERROR broadcast.
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(
                        Audio208512.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(
                    Audio208512.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Update the seekbar with the total playback time
     */
    private void setTotalTimeText(String text) {
        // Looked up lazily and then kept, unlike the title view and seek bar, which onStop drops.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of the given track of the playlist through the audio
     * service, binding to the service if necessary.
     */
    private void playTrackAt(int trackIndex) {
        // The index is set on the playlist first, even when nothing else happens below.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter rather than the playlist; with no adapter yet nothing is
        // played.
        PlaylistAdapter adapter =
            (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = adapter == null ?
            null : (AudioItem) adapter.getItem(trackIndex);
        // Playback needs a connected service; before that only the index changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent =
                new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            playIntent.putExtra(
                EXTRA_TRACK_INDEX,
                trackIndex);
            // The play command is a start intent carrying the row, sent after startIndex 0 and
            // autoplay off are set.
            startService(playIntent);
            // Dropping the cached title view makes updatePlaybackControls fetch the new track's
            // title.
            trackTitleView = null;
            // If not bound yet the same intent is used to bind and the controls refresh on
            // connect; otherwise they refresh now.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(
                    playIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackControls();
            }
        }
    }

    /**
     * Update the seekbar with the current playback progress
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Builds the fixed name "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() +
            "_event";
    }

    private String getSoundTypeName(final int type) {
        String name;
        switch (type) {
            case RINGTONE_TYPE:
                name =
                    getString(R.string.ringtone);
                break;
            case NOTIFICATION_SOUND_TYPE:
                name =
                    getString(
                        R.string.notification_sound);
                break;
            case ALARM_SOUND_TYPE:
                name =
                    getString(R.string.alarm_sound);
                break;
            default:
                // Any other value throws, so only the three sound type constants may be passed.
                throw new IllegalArgumentException(
                    "Invalid type: " + type);
        }
        return name;
    }

    /**
     * Update the transport control panel with the selected track title
     */
    private void setTrackTitleText(final String text) {
        // Stored before the view lookup, so saved state keeps the text even if the title view is
        // absent.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row: the group id picks the action and the item id carries
     * the row index, both read back in onContextItemSelected. Track info needs a non-null item,
     * the ringtone entry needs a phone type, and each entry also follows its enable flag.
     */
    @Override
    public final void onCreateTrackMenu(
        final ContextMenu menu,
        final int index) {
        if (playlist != null &&
            playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                    TRACK_INFO,
                    index,
                    0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
            }
            if (enableRingtoneMenu && isNotGsmPhone()) {
                menu.add(SET_RINGTONE, index, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (enableNotificationMenu) {
                menu.add(SET_NOTIFICATION_SOUND, index, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (enableAlarmMenu) {
                menu.add(SET_ALARM_SOUND, index, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (enableShareMenu) {
                menu.add(SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208512_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
            .getStringArray(
                R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup
            .isReachable(
                this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles only the return from the write-settings screen: if access is now granted and a
     * request is pending, the storage permission step runs with the stored request code and row;
     * otherwise the pending pair is dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(final int requestCodeIn, final int resultCode,
                                    final Intent data) {
        if (requestCodeIn == WRITE_SETTINGS_RC) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 &&
                    pendingRingtoneType != -1) {
                    setRingtoneWithPermission(
                        pendingRequestCode,
                        pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(
            requestCodeIn,
            resultCode,
            data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks for each of the buttons in the transport controller panel.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // A null view is ignored.
        if (view != null) {
            int viewId = view.getId();

            // Play hands our playlist to the service and sends a play command for the playlist's
            // current index, or 0 without a playlist; it needs a connected service.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                    intent.putExtra(
                        EXTRA_TRACK_INDEX,
                        playlist != null ?
                            playlist.getCurrentIndex() :
                            0);
                    intent.putExtra(
                        EXTRA_PLAYER_TYPE,
                        0);
                    startService(
                        intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(
                        new Intent(
                            audioService.getPauseAction(),
                            null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Prev and next go to the service while it holds our playlist; otherwise they move
                // our playlist's index locally, for example from row 2 to row 1 on prev, and
                // redraw the list without playing.
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getPrevAction(),
                        null, this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                if (getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(
                                R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(
                                R.string.repeating_all_songs));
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
     * Dispatches track menu choices by group, with the row in the item id; an id of -1 and unknown
     * groups go to super, and every known group reports handled even when nothing was done.
     */
    @Override
    public boolean onContextItemSelected(
            final MenuItem item) {
        // The item id is the index of the selected row
        int index = item.getItemId();
        boolean handled;
        if (index != -1) {
            switch (item.getGroupId()) {
                case SET_RINGTONE:
                    if (enableRingtoneMenu) {
                        // With write-settings access the storage permission flow starts now;
                        // without it, consent for write settings is asked first and the storage
                        // step follows from onActivityResult.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(SET_RINGTONE_RC, index);
                            break;
                        }
                        requestWriteSettingsPermission(
                            SET_RINGTONE_RC,
                            index);
                    }
                    break;
                case SET_NOTIFICATION_SOUND:
                    if (enableNotificationMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                SET_NOTIFICATION_SOUND_RC,
                                index);
                            break;
                        }
                        requestWriteSettingsPermission(
                            SET_NOTIFICATION_SOUND_RC,
                            index);
                    }
                    break;
                case SET_ALARM_SOUND:
                    if (enableAlarmMenu) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(
                                SET_ALARM_SOUND_RC,
                                index);
                            break;
                        }
                        requestWriteSettingsPermission(
                            SET_ALARM_SOUND_RC,
                            index);
                    }
                    break;
                // Shares the row's formatted text, or a listening_to line with the app name when
                // that text is empty; a null playlist or item shows a toast instead.
                case SHARE:
                    if (enableShareMenu) {
                        Intent intent;
                        if (playlist != null) {
                            AudioItem nextItem =
                                playlist.getItem(index);
                            if (nextItem != null) {
                                String playText =
                                    formatNowPlayingText(
                                    nextItem);
                                if (playText.length() == 0) {
                                    playText =
                                        getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(
                                                this,
                                                accentColor));
                                }
                                intent =
                                    new Intent(Intent.ACTION_SEND);
                                intent.setType(
                                    "text/plain");
                                intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    playText);
                            } else {
                                Toast.makeText(
                                    Audio208512.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(
                                Audio208512.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioPath = playlist.getItem(index);
                        if (audioPath != null) {
                            audioPath.type.isLiveStream();
                            // Only records the item and shows the progress dialog; the fetch
                            // itself starts in onPrepareDialog.
                            pendingTrackItem = audioPath;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Caching needs a downloadable item that is not a live stream; with a bound cache
                // service it starts directly, otherwise a download intent is sent with autoplay
                // true.
                case CACHE_AUDIO:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(index);
                        if (cacheItem != null &&
                            cacheItem.isDownloadable() &&
                            !cacheItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(cacheItem.uri, false, true);
                            } else {
                                Intent cachePlayIntent =
                                    new Intent(
                                        ACTION_CACHE_DOWNLOAD,
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cachePlayIntent.putExtra(
                                    EXTRA_FROM_URI,
                                    cacheItem.uri);
                                cachePlayIntent.putExtra(
                                    EXTRA_AUTOPLAY,
                                    true);
                                startService(cachePlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case DOWNLOAD_AUDIO:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null &&
                            downloadItem.isDownloadable() &&
                            !downloadItem.type.isLiveStream()) {
                            // Same as caching but with autoplay false; the break skips the intent
                            // once the direct call is made.
                            if (cacheService != null) {
                                cacheService.startDownload(downloadItem.uri, false, false);
                                break;
                            }
                            Intent cacheIntent =
                                new Intent(
                                    ACTION_CACHE_DOWNLOAD,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra(
                                EXTRA_FROM_URI,
                                downloadItem.uri);
                            cacheIntent.putExtra(
                                EXTRA_AUTOPLAY,
                                false);
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent fallback.
                case STOP_DOWNLOAD:
                    if (playlist != null &&
                        cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(
                                cancelItem.uri);
                        }
                    }
                    break;
                // Both play entries simply play the row through playTrackAt.
                case PLAY_CACHED_AUDIO:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PLAY_STREAM:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_AUDIO:
                    // Pause and stop act only when the row is the current item of the playlist in
                    // the service, and set startIndex 0 and autoplay off before sending the
                    // command.
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    }
                    break;
                case STOP_AUDIO:
                    if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    }
                    break;
                // For the current row of the playing playlist it seeks to 0 and resets the cached
                // progress; for other rows it resets cached progress only when the cache service
                // is bound. The list is redrawn if anything was reset.
                case RESET_DOWNLOAD_PROGRESS:
                    if (audioService != null && playlist != null) {
                        boolean changedCurrentItem;
                        if (playlist.isSameAs(
                                audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(
                                index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            changedCurrentItem = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            changedCurrentItem = true;
                        } else {
                            changedCurrentItem = false;
                        }
                        if (changedCurrentItem) {
                            RecyclerView.Adapter adapter =
                                trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound service, or by a delete intent
                // when none is bound.
                case DELETE_CACHED_AUDIO:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(deleteItem.uri);
                                break;
                            }
                            Intent deleteIntent =
                                new Intent(
                                    ACTION_CACHE_DELETE,
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra(
                                EXTRA_FROM_URI,
                                deleteItem.uri);
                            startService(deleteIntent);
                        }
                    }
                    break;
                // Unknown groups return super's answer directly instead of setting handled.
                default:
                    return super.onContextItemSelected(
                        item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(
                item);
        }
        return handled;
    }

    /**
     * Inflates the controls, wires the buttons to onClick, sets up the list, restores saved dialog
     * and menu state, then asks the playlist manager for the playlist or builds it at once, and
     * finally sets the volume stream, loads the ad and applies theme colors.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208512_activity_title);

        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            // The inflated view keeps the id from its own layout.
            playerControlsStub.setInflatedId(View.NO_ID);
            View playerControls = playerControlsStub.inflate();
            // If inflation gave no view, the stub is hidden.
            if (playerControls == null) {
                playerControlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons may already be cached from earlier lookups, so each is looked up only when
        // missing.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton =
            (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton =
            (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, as it is used below without a null check.
        trackList =
            (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager =
            new LinearLayoutManager(
                this);

        trackList.setLayoutManager(
            layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(
                this);
        }

        boolean needRestartSearch;
        // Restores what onSaveInstanceState wrote; the key strings must match those used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                "ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString(
                "LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(
                "GettingTrackInfo");
            // The search is flagged for restart when a track info fetch was pending or the info
            // dialog was showing.
            needRestartSearch = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString(
                "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                "TrackInfoScrollY", 0);
            // The restored title is shown at once through the usual setter.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        } else {
            needRestartSearch = false;
        }

        // A fresh screen does not auto-start playback on its first refresh.
        pendingRefresh = false;
        // Unless the playlist manager is already loading or expanding the
        // playlist, either load the saved playlist or build it from resources
        boolean isPlaylistLoadingOrExpanding =
            Audio208512_PlaylistManager.isLoadingOrExpanding(this);
        // If the manager is already loading or expanding, no new request is sent; its broadcast
        // delivers the playlist.
        if (!isPlaylistLoadingOrExpanding) {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio208512_track_types,
                R.array.Audio208512_track_files);
            // Expandable tracks are loaded from the saved file with a max age of 86400000 ms (24
            // hours), or 0 when track info was showing or pending.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(
                    !showingTrackInfo && !needRestartSearch ?
                        86400000L :
                        0L);
            } else {
                // Non-expandable tracks are built at once from the four resource arrays with the
                // stored modes, and the list is filled without waiting for the manager.
                Playlist.PlaylistExpander playlistExpander =
                    new Playlist.PlaylistExpander(this);
                playlistExpander.key = PLAYLIST_KEY;
                playlistExpander = playlistExpander.withResources(
                    this,
                    R.array.Audio208512_track_files,
                    R.array.Audio208512_track_titles,
                    R.array.Audio208512_track_descriptions,
                    R.array.Audio208512_track_types);
                playlistExpander.expandMode =
                    Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode =
                    getShuffleMode();
                playlistExpander.repeatMode =
                    getRepeatMode();
                playlistExpander.ownerClassName =
                    getClass().getName();
                playlist = playlistExpander.build();
                refreshPlaylistView();
            }
        } else {
            // After a fresh start during a manager run, expandability and the refresh item are
            // recomputed; after recreation they come from the saved state instead.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio208512_track_types,
                    R.array.Audio208512_track_files);
            }
            // While an expansion runs, refresh progress is shown or deferred until the menu
            // exists.
            if (Audio208512_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(
            this,
            (LinearLayout) findViewById(
                R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes the theme supply the colors until a toolbar swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the info dialog around a freshly inflated view that onPrepareDialog fills, and the
     * progress dialog whose cancel stops the fetch. Closing the info dialog by button or cancel
     * clears showingTrackInfo, so it is not shown again after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG:
                trackInfoView =
                    LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new AlertDialog.Builder(this)
                    .a()
                    .a(trackInfoView)
                    .a(
                        new DialogInterface
                            .OnClickListener() {
                            @Override
                            public final void onClick(
                                DialogInterface dialogInterface,
                                int which) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface
                            .OnCancelListener() {
                            @Override
                            public final void onCancel(
                                DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                    .b();
                break;
            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog =
                    new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                    .setMessage(getString(
                        R.string.getting_track_info));
                progressDialog
                    .setIndeterminate(true);
                progressDialog
                    .setOnCancelListener(
                        new DialogInterface
                            .OnCancelListener() {
                            @Override
                            public final void onCancel(
                                DialogInterface dialogInterface) {
                                // Acts only while a task exists: it cancels with interruption,
                                // clears the pending item and removes the dialog so the next
                                // request builds a new one.
                                if (trackInfoTask !=
                                    null) {
                                    trackInfoTask
                                        .cancel(
                                            true);
                                    trackInfoTask =
                                        null;
                                    pendingTrackItem = null;
                                    removeDialog(
                                        GET_TRACK_INFO_DIALOG);
                                }
                            }
                        });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, pins share as an action or removes it, and keeps the refresh item
     * only when needed, replaying a deferred progress request.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (enableShareAction) {
            MenuItem shareMenuItem =
                menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(
                    MenuItem
                        .SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(
                        MenuItem
                            .SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(
                        R.drawable
                            .ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept in a field so progress can be shown and hidden later; without
        // refresh the field is null and showRefreshButton only records the request.
        if (needRefreshAction) {
            refreshMenuItem =
                menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(
            inflater,
            menu,
            false);
    }

    /**
     * Stops the blink, cancels any info task and drops the service reference; unbinding and
     * receiver removal happen in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkController != null) {
            blinkController.stop();
        }
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Share text prefers what the service plays: its now-playing text in listening_to
            // unless that is the no_track string, plus the uri if the item shows it. Without a
            // track it formats the playlist's current item, and if the text is still empty a
            // listening_to line with the app name is used.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title =
                        audioService.getNowPlayingText();
                    if (title != null &&
                        title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                        shareText = getString(
                            R.string.listening_to,
                            title);
                    }
                    AudioItem currentItem =
                        audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null &&
                    playlist.getCurrentIndex() != -1) {
                    shareText = formatNowPlayingText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText =
                        getString(
                            R.string
                                .listening_to,
                            AppInfo.getAppName(
                                this, accentColor));
                }
                Intent intent =
                    new Intent(
                        Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(
                    Intent.EXTRA_TEXT,
                    shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items report not handled, so super also receives them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat items need a playlist; without one the item goes to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(
                    this,
                    R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Anything not handled here goes to super.
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog it fills each section, hiding a section with its heading and divider
     * when its text is empty. For the progress dialog it starts the fetch suited to the pending
     * item, and with no pending item it removes the dialog.
     */
    @Override
    protected void onPrepareDialog(
        final int id,
        final Dialog dialog) {
        super.onPrepareDialog(
            id,
            dialog);
        if (id == SHOW_TRACK_INFO_DIALOG) {
            // Skipped unless the dialog should be showing and its view exists.
            if (showingTrackInfo &&
                trackInfoView != null) {
                TextView textView =
                    (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (textView != null) {
                    boolean hasTitle =
                        trackInfoTitle != null &&
                            trackInfoTitle.length() > 0;
                    if (hasTitle) {
                        textView.setText(
                            trackInfoTitle);
                    } else {
                        textView.setText(
                            getString(
                                R.string.track_has_no_title));
                    }
                }
                View artistHeadingView =
                    trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLineView =
                    trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistView =
                    (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Artist, album, year, station and description follow one rule: non-empty text
                // shows heading, line and text, otherwise all three are hidden.
                if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(
                            View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(
                            View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(
                            trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(
                            View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(
                            View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(
                            View.GONE);
                    }
                }
                View albumHeadingView =
                    trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLineView =
                    trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumView =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null &&
                    trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(
                            View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(
                            View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(
                            trackInfoAlbum);
                        albumView.setVisibility(
                            View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(
                            View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(
                            View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(
                            View.GONE);
                    }
                }
                View yearHeadingView =
                    trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLineView =
                    trackInfoView.findViewById(
                        R.id.year_line);
                TextView yearTextView =
                    (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null &&
                    trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(
                            View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(
                            View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(
                            trackInfoYear);
                        yearTextView.setVisibility(
                            View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(
                            View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(
                            View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(
                            View.GONE);
                    }
                }
                View shoutcastHeadingView =
                    trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLineView =
                    trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastView =
                    (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(
                            View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(
                            View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(
                            trackInfoShoutcast);
                        shoutcastView.setVisibility(
                            View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(
                            View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(
                            View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(
                            View.GONE);
                    }
                }
                View descriptionHeadingView =
                    trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLineView =
                    trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionView =
                    (TextView) trackInfoView
                        .findViewById(
                            R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView
                            .setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView
                            .setVisibility(
                                View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(
                            trackInfoDescription);
                        descriptionView.setVisibility(
                            View.VISIBLE);
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView
                                .findViewById(
                                    R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after layout, when the restored
                            // offset can take effect.
                            scrollView.post(
                                new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(
                                            0,
                                            trackInfoScrollY);
                                    }
                                });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView
                            .setVisibility(
                                View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView
                            .setVisibility(
                                View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(
                            View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            // The pending item is copied to a final local so the task callbacks keep the same
            // item.
            final AudioItem itemIn = pendingTrackItem;
            if (itemIn != null) {
                // Live streams are queried by HtmlTask only for a uri that isNewErrorHtml reports
                // as new; otherwise the empty result is shown at once.
                if (itemIn.type.isLiveStream()) {
                    if (isNewErrorHtml(itemIn.uri)) {
                        pendingTrackItem = itemIn;
                        HtmlTask htmlTask =
                                new HtmlTask(
                                        new Audio208512_TrackResultCallback(this, itemIn));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(new String[]{
                            itemIn.uri
                        });
                    } else {
                        showTrackInfo(
                            itemIn,
                            TrackResult
                                .empty());
                    }
                } else {
                    // Other items are read from an asset descriptor or from the uri as a file,
                    // with one handler receiving the result.
                    pendingTrackItem = itemIn;
                    TrackInfoCallback listener =
                            new Audio208512_TrackInfoHandler(this, itemIn);
                    if (itemIn.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String url = itemIn.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri, e.g. folder
                            // sounds and uri bird.mp3 give sounds/bird.mp3; with a null or empty
                            // folder the uri is used alone.
                            String assetPath = folder != null && !"".equals(folder) ?
                                folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{
                                getAssets().openFd(assetPath)
                            });
                        } catch (IOException exception) {
                            // An asset that cannot be opened clears the task and pending item and
                            // removes the progress dialog through the handler.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem =
                                null;
                            if (uiHandler != null) {
                                uiHandler.post(
                                    new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(
                                            GET_TRACK_INFO_DIALOG);
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset items pass their uri to the file task.
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                        trackInfoTask = fileTask;
                        fileTask
                            .execute(new String[]{
                            itemIn.uri
                        });
                    }
                }
            } else {
                // Something, such as a screen rotation, stopped the
                // app before the task was completed, so dismiss the
                // progress dialog explicitly
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(
                                GET_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the stored modes; an unknown repeat
     * mode checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem shuffleMenuItem =
            menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu submenu =
                shuffleMenuItem.getSubMenu();
            if (submenu != null) {
                MenuItem selectedItem = submenu.findItem(
                    getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem =
            menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu submenu =
                repeatMenuItem.getSubMenu();
            if (submenu != null) {
                int newRepeatMode;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        newRepeatMode = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        newRepeatMode = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        newRepeatMode = R.id.repeat_mode_all;
                        break;
                    default:
                        newRepeatMode = R.id.repeat_mode_off;
                        break;
                }
                MenuItem selectedItem = submenu.findItem(newRepeatMode);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for the pending row with the type matching the request code; a denial
     * or empty result does nothing. The pending pair is cleared afterwards in every case,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(
        final int requestCode,
        final String[] permissions,
        final int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_RC:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, RINGTONE_TYPE);
                }
                break;
            case SET_NOTIFICATION_SOUND_RC:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, NOTIFICATION_SOUND_TYPE);
                }
                break;
            case SET_ALARM_SOUND_RC:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneType, ALARM_SOUND_TYPE);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                    requestCode,
                    permissions,
                    grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists refresh on restart: an EXPANDED status starts a new expansion,
     * SAVED reloads the file with the 24-hour limit, other statuses do nothing; the ad is
     * refreshed in the same branch.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                Audio208512_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(
            savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that state is being retained across a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, info dialog fields, menu flags and title text; the scroll offset is
     * read from the live view and written only while the info dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(
                "GettingTrackInfo",
                pendingTrackItem);
        }
        outState.putString(
            "LastBad7Html",
            lastErrorHtml);
        outState.putBoolean(
            "ShowingTrackInfo",
            showingTrackInfo);
        if (showingTrackInfo &&
            trackInfoView != null) {
            View scrollView =
                trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY =
                    scrollView.getScrollY();
                outState.putInt(
                    "TrackInfoScrollY",
                    trackInfoScrollY);
            }
        }
        outState.putString(
            "TrackInfoTitle",
            trackInfoTitle);
        outState.putString(
            "TrackInfoAlbum",
            trackInfoAlbum);
        outState.putString(
            "TrackInfoArtist",
            trackInfoArtist);
        outState.putString(
            "TrackInfoYear",
            trackInfoYear);
        outState.putString(
            "TrackInfoShoutcast",
            trackInfoShoutcast);
        outState.putString(
            "TrackInfoDescription",
            trackInfoDescription);
        outState.putBoolean(
            "StartProgressWhenActionReady",
            startProgressWhenReady);
        outState.putBoolean(
            "NeedRefreshAction",
            needRefreshAction);
        outState.putBoolean(
            "PlaylistIsExpandable",
            playlistExpandable);
        outState.putString(
            "StatusText",
            statusText);
    }

    /**
     * Reads the player type, binds to the audio service unless bound or already binding, registers
     * the three receivers if not registered and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode =
            PodcastPreferences.getPlayerType(this);

        if (!serviceBound &&
            !serviceBindRequested) {
            serviceBindRequested = true;
            // The bind intent carries a START action and player type 0; BIND_AUTO_CREATE creates
            // the service if needed.
            Intent serviceIntent =
                new Intent(
                    "com.norridex.de.passaros.offline.bara.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra(
                EXTRA_PLAYER_TYPE,
                0);
            bindService(
                serviceIntent,
                playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so each start registers once.
        if (audioServiceReceiver == null) {
            IntentFilter serviceIntentFilter =
                new IntentFilter(
                    BROADCAST_STATE_CHANGED);
            serviceIntentFilter.addAction(
                BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            serviceIntentFilter.addAction(
                BROADCAST_POSITION_CHANGED);
            serviceIntentFilter.addAction(
                BROADCAST_TRACK_CHANGED);
            serviceIntentFilter.addAction(
                BROADCAST_ERROR);
            serviceIntentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            audioServiceReceiver =
                new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(
                    audioServiceReceiver,
                    serviceIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                new IntentFilter(
                    BROADCAST_RINGTONE_SET);
            ringtoneIntentFilter.addAction(
                BROADCAST_RINGTONE_ERROR);
            ringtoneIntentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            ringtoneReceiver =
                new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(
                    ringtoneReceiver,
                    ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistIntentFilter =
                new IntentFilter(
                    BROADCAST_PLAYLIST_LOADED);
            playlistIntentFilter.addAction(
                BROADCAST_PLAYLIST_NOT_LOADED);
            playlistIntentFilter.addAction(
                BROADCAST_PLAYLIST_SAVED);
            playlistIntentFilter.addAction(
                BROADCAST_PLAYLIST_EXPANDED);
            playlistIntentFilter.addAction(
                BROADCAST_PLAYLIST_ERROR);
            playlistIntentFilter.addCategory(
                Intent.CATEGORY_DEFAULT);
            playlistReceiver =
                new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(
                    playlistReceiver,
                    playlistIntentFilter);
            }
        }

        // Controls refresh now, and again in onServiceConnected once the service connects.
        updatePlaybackControls();
    }

    /**
     * Saves the playlist unless the manager is busy with it, cancels the cache pass, unbinds,
     * unregisters the receivers, drops cached views and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it
        if (playlistExpandable &&
            !Audio208512_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when the bind was only requested, and clears both flags so the next onStart
        // binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(
                playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver =
                null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(
                ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(
                playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshButton();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor,
                                        int sampledToolbarColor) {
        // -1 means no swatch; the bar keeps its background and only the colors are reapplied.
        if (toolbarSwatchColor != -1) {
            this.toolbarSwatchColor = toolbarSwatchColor;
            LinearLayout playerBar = (LinearLayout) findViewById(R.id.music_controls);
            if (playerBar != null) {
                playerBar.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        // A sampled color of -1 makes applyThemeColors take the colors from the theme.
        applyThemeColors(sampledToolbarColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

}
