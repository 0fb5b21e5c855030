/*
 * Runs a playlist screen that lists tracks, drives AudioService through a bound connection and
 * intents, and offers per-track menus for info, system sounds, sharing and downloads. The playlist
 * is either built directly from resource arrays or, when expandable, obtained from
 * Audio208514_PlaylistManager, which answers load, expand and save requests with broadcasts
 * handled by PlaylistManagerReceiver. AudioServiceReceiver mirrors playback into the seek bar,
 * times, title and play/pause buttons, but only while the service holds this screen's playlist.
 * onStart binds and registers receivers and onStop undoes both, while repeat and shuffle modes
 * persist in shared preferences and are reapplied to each adopted playlist.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v7.app.AlertDialog;

import java.io.IOException;

/**
 * Audio screen 14: its playlist from the Audio208514 track arrays, played through AudioService,
 * loaded, expanded and saved through Audio208514_PlaylistManager. Track info goes through its
 * helpers: Audio208514_TrackResultCallback (a station's status), _TrackInfoHandler (a track's
 * tags), _ShowDialogRunnable (title only) and _ErrorRunnable (no info).
 */
public class Audio208514 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    /**
     * Every broadcast is ignored unless isPlaylistPlaying() holds, meaning the service's playlist
     * isSameAs this screen's, so playback belonging to another screen leaves these controls
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                    switch (state) {
                        // A track is being prepared: the title comes from the service, pause is
                        // shown, any paused-state blink is halted with the time left visible, and
                        // the bar and time restart at 0:00 before positions arrive.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(TextView.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Playing re-reads duration and position through refreshPlaybackUi, which
                        // also posts the one-second progress updater while the service plays.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(TextView.VISIBLE);
                                }
                            }
                            break;
                        // Paused makes the current-time text blink until a later state stops the
                        // timer.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        // The seek bar is looked up again because onStop clears the cached
                        // reference. The title is cleared unless it currently reads the no_track
                        // text, which then stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                if (currentTimeView != null) {
                                    blinkTimer.stop();
                                    currentTimeView.setVisibility(TextView.VISIBLE);
                                }
                            }
                            if (statusText != null) {
                                if (!statusText.equals(
                                        getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change rebinds all rows so the list reflects the new playback
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position extra defaults to 0 when absent, which resets the bar and time
                    // text.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra(
                                "com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String s = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    // Empty or missing text becomes the no_track placeholder. Non-empty text is
                    // blanked while the service is Stopped, unless the title already reads
                    // no_track, matching the Stopped branch above.
                    if (s == null || s.length() == 0) {
                        s = getString(R.string.no_track);
                    } else if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    s = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(s);
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                    String s;
                    s = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    // A missing message leaves the current title unchanged.
                    if (s != null) {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Handles answers from Audio208514_PlaylistManager. Loaded and expanded playlists are read
     * from the manager's static current-playlist slot rather than from the intent, then receive
     * the persisted repeat and shuffle modes before being shown and offered to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Whether the service holds the old playlist must be decided before playlist is
                // replaced, or the comparison would be made against the new one. A bound service
                // with no playlist at all also counts as current.
                boolean isCurrent = audioService != null;
                if (isCurrent) {
                    if (audioService.getPlaylist() != null) {
                        isCurrent = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio208514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist may already hand the new list to the service; the
                    // isCurrent step below hands it over as well when the old list was the
                    // service's.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the adopted list back through a SAVE request to the playlist file.
                    savePlaylist();
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        // After a reload a paused service restarts the blink, since
                        // refreshPlaybackUi leaves the timer alone.
                        if (isPlaylistPlaying()) {
                            AudioService.PlaybackState state = audioService.getState();
                            if (state == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // On NOT_LOADED the list is rebuilt by expanding from the resource arrays instead.
                expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as PLAYLIST_LOADED but without savePlaylist or refreshPlaybackUi.
                boolean isCurrent = audioService != null;
                if (isCurrent) {
                    if (audioService.getPlaylist() != null) {
                        isCurrent = audioService.getPlaylist().isSameAs(playlist);
                    }
                }

                Playlist.RepeatMode repeatMode  = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio208514_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops whether or not the manager had a playlist to hand over.
                stopRefreshSpinner();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                // Only ERROR_EXPANDING acts; the STATUS extra must hold an exact PlaylistStatus
                // constant name for valueOf.
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Shared by all instances; isParentReachable queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;

    /**
     * -1 until onCreate fills it from AppInfo's default; share text passes it to
     * AppInfo.getAppName.
     */
    int accentColor = -1;

    /**
     * Last text given to setTrackTitle. It is saved under StatusText so the title survives
     * recreation, and compared with the no_track string to decide whether a stop or stop-time text
     * clears the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * Each receiver is non-null exactly while registered: onStart creates and registers it, onStop
     * unregisters it and sets it back to null.
     */
    private AudioServiceReceiver serviceReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. The download, cancel, delete and reset actions use it when
     * present and otherwise fall back to service intents or do nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Inflated with the track-info dialog; onPrepareDialog fills its views and onSaveInstanceState
     * reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * answer; -1 in both means nothing is pending. They carry the request across the confirm
     * dialog, the system permission prompt and the write-settings screen.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;

    private Toast toast = null;

    /**
     * Control tints: trackColor marks the controls and active modes, and indicatorColor, derived
     * from it in applyColors, marks inactive shuffle and repeat.
     */
    private int trackColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true as soon as
     * bindService is called, so no second bind is issued while one is pending and onStop unbinds
     * in either case.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Switches for the track context menu entries and the share action; all start true and no code
     * in this class assigns them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Track-info dialog state saved and restored across recreation: scroll offset, whether the
     * dialog is open, and its text sections. onPrepareDialog hides any section whose text is null
     * or empty.
     */
    int scrollY;
    boolean showingTrackInfo;
    /**
     * Live-stream uri that isNewHtml treats as already seen, so an equal uri skips the HTML fetch;
     * saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched: set before showDialog(ID_PROGRESS), cleared when a result
     * is shown or the fetch is cancelled, and saved so a recreated screen knows a lookup was under
     * way.
     */
    AudioItem pendingItem;
    /**
     * Running lookup, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * playlistExpandable says the track arrays go through the manager instead of being built
     * directly. needPlaylistRefresh, when set, makes the next refreshTrackList or service
     * connection start track 0; onCreate clears it.
     */
    private boolean playlistExpandable;
    private boolean needPlaylistRefresh;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Refresh action item, null while the menu lacks it. startProgressWhenReady records a spinner
     * request made before the item existed, and needRefreshAction decides whether the menu keeps
     * the refresh item.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Visibility the next blink tick applies to the time text; it flips on each tick.
     */
    private boolean blinkVisible = false;

    private Playlist playlist;

    private CacheInfo pendingCacheAction;

    /**
     * Views cached by lazy lookups; onStop clears seekBar and trackTitleView so they are found
     * again on return.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Created while the activity is built, so posted runnables run on that thread's looper;
     * track-info results and fallback runnables are posted through it.
     */
    private final Handler handler = new Handler();


    /**
     * A swatchColor of -1 means no palette colour: trackColor then comes from the toolbar theme
     * attribute and keeps its previous value if the attribute is missing. indicatorColor becomes a
     * secondary colour of trackColor when the theme attribute resolves, else it equals trackColor.
     * Play, pause, prev, next, title and both times take trackColor; the shuffle and repeat
     * indicators take indicatorColor.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                trackColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, styleId));
            }
        } else {
            trackColor = swatchColor;
        }
        indicatorColor = trackColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            indicatorColor = ThemeUtils.toSecondaryColor(
                    ThemeUtils.resolveThemeValue(this, styleId), trackColor);
        }

        ImageView view = findViewById(R.id.play);
        if (view !=  null) {
            view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view !=  null) {
            view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(trackColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(trackColor);
        }
        view = findViewById(R.id.prev);
        if (view !=  null) {
            view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view !=  null) {
            view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        timeView = findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(trackColor);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208514_activity_title);
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int ID_WRITE_SETTINGS_REQUEST = 50;

    /**
     * Used when the app may not write system settings. The type and index wait in the pending
     * fields while the user decides; the positive button opens the write-settings page for this
     * package and onActivityResult resumes, while any other button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int type, int currentIndex) {
        pendingRequestCode = type;
        pendingSoundType = currentIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    Intent intent =
                                            new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                                    startActivityForResult(intent, ID_WRITE_SETTINGS_REQUEST);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingSoundType = -1;
                        }
                    };

                showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Storage-permission gate that follows the write-settings check. When storage is granted, menu
     * types 1, 2 and 3 become setAsSound types 1, 2 and 4 and the pending fields clear. Otherwise
     * the menu type itself is the permission request code, so onRequestPermissionsResult can map
     * it back, and the index waits in pendingSoundType; when a rationale is due, the request is
     * made only after the user confirms.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingRequestCode = type;
        pendingSoundType = index;

        boolean needPermission = false;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            needPermission = true;
        }

        if (needPermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Audio208514.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        // pendingRequestCode and pendingSoundType are used in
                                        // onRequestPermissionsResult
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(Audio208514.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                // pendingRequestCode and pendingSoundType are used in
                // onRequestPermissionsResult
            }
        } else {
            // Example: the alarm entry on row 5 arrives as type 3 and calls setAsSound(5, 4).
            switch (type) {
                case 1:
                    setAsSound(index, 1);
                    break;
                case 2:
                    setAsSound(index, 2);
                    break;
                case 3:
                    setAsSound(index, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * requestCode is the menu type passed by setSoundWithPermission. Empty grantResults, as for an
     * interrupted request, count as denial. The pending fields are cleared afterwards in every
     * case, including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: // Ringtone
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 1);
                }
                break;
            case 2: // Notification Sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 2);
                }
                break;
            case 3: // Alarm Sound
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    /**
     * Managed dialog ids for showDialog and removeDialog: 3 is the progress dialog during a
     * lookup, 2 the track-info dialog.
     */
    private static final int ID_PROGRESS = 3;
    private static final int ID_TRACK_INFO = 2;

    /**
     * Common end of every live-stream lookup. The task and pending item are cleared at once so a
     * later cancel or save no longer sees a fetch in progress, and the dialog work is posted to
     * handler so it runs on the handler's thread whatever thread the callback uses.
     */
    private void showTrackInfo(AudioItem item, TrackResult info) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(ID_PROGRESS);
                    // The comparison with TrackResult.empty() is by reference, so only that exact
                    // instance or null gives the title-only dialog.
                    if (info == null || info == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // Example: item "Radio One" with song "Intro" gives "Radio One", a blank
                        // line, then "Intro". The status block has five lines (online state,
                        // current and unique listeners, peak, max, bitrate) joined by the platform
                        // line separator with none after the last.
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        String onlineStr = info.online != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        sb.append(onlineStr);
                        sb.append(eol);
                        onlineStr = getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners,
                                info.uniqueListeners);
                        sb.append(onlineStr);
                        sb.append(eol);
                        onlineStr = getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners);
                        sb.append(onlineStr);
                        sb.append(eol);
                        onlineStr = getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners);
                        sb.append(onlineStr);
                        sb.append(eol);
                        onlineStr = getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                        sb.append(onlineStr);
                        trackInfoShoutcast = sb.toString();
                    }
                    // Artist, album and year are blanked for station results, so onPrepareDialog
                    // hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A station's status for the item, as the stream's callback (Audio208514_TrackResultCallback) hands it on.
     */
    static void showTrackInfo(Audio208514 audio, AudioItem item, TrackResult info) {
        audio.showTrackInfo(item, info);
    }

    /**
     * The steps of the tags' callback (Audio208514_TrackInfoHandler) and of the title-only info
     * (Audio208514_ShowDialogRunnable): the refresh spinner stops,
     */
    void resetTrackViews() {
        stopRefreshSpinner();
    }

    /**
     * the info opens scrolled to the top,
     */
    void updateTrackInfoViews() {
        scrollY = 0;
    }

    /**
     * and the options menu is built afresh.
     */
    void prepareTrackInfoDialog() {
        invalidateOptionsMenu();
    }

    /**
     * null is never new. Any other value counts as new unless it equals lastBadHtml exactly.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds managed dialogs on first use by id; ids other than the two handled here go to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Cancelling the progress dialog stops the lookup with interruption allowed, forgets
            // the item and removes the dialog so the next request builds a fresh one; with no task
            // running, cancel does nothing further.
            case ID_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(Audio208514.ID_PROGRESS);
                            }
                        }
                    });
                dialog = progressDialog;
                break;
            }
            // The inflated view is kept in trackInfoView for onPrepareDialog to fill on each
            // showing. Both the button and a cancel set showingTrackInfo false, so state saved
            // later does not mark the dialog as open.
            case ID_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Audio208514.this).inflate(
                    R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio208514.this)
                    .a()
                    .a(trackInfoView)
                    .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display of a managed dialog. For track info it fills the title and shows
     * artist, album, year, station status and description, each with heading and divider, only
     * when its text is non-empty. For the progress dialog it starts the lookup for pendingItem,
     * choosing the task by item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView titleView;
        View headingView;
        View lineView;
        TextView contentView;
        switch (id) {
            case ID_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        titleView = trackInfoView.findViewById(R.id.title_text);
                        if (titleView != null) {
                            // A null or empty title shows the track_has_no_title text instead of a
                            // blank.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleView.setText(trackInfoTitle);
                            } else {
                                titleView.setText(getString(R.string.track_has_no_title));
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.artist_heading);
                        lineView = trackInfoView.findViewById(R.id.artist_line);
                        contentView = trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (contentView != null) {
                                contentView.setText(trackInfoArtist);
                                contentView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        contentView = trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (contentView != null) {
                                contentView.setText(trackInfoAlbum);
                                contentView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        contentView = trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (contentView != null) {
                                contentView.setText(trackInfoYear);
                                contentView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        contentView = trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (contentView != null) {
                                contentView.setText(trackInfoShoutcast);
                                contentView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }

                        headingView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        contentView = trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (contentView != null) {
                                contentView.setText(trackInfoDescription);
                                contentView.setVisibility(View.VISIBLE);

                                // Restoring scrollY is posted so it runs after layout, and it
                                // happens only inside the description branch, so without a
                                // description the saved offset is not applied.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, scrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (contentView != null) {
                                contentView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case ID_PROGRESS:
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    // Live streams fetch the item's uri as HTML unless isNewHtml rejects it; then
                    // the title-only dialog is shown at once via showTrackInfo with the empty
                    // result.
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        if (isNewHtml(html)) {
                            pendingItem = item;
                            Audio208514_TrackResultCallback callback = new Audio208514_TrackResultCallback(this, item);
                            HtmlTask htmlTask = new HtmlTask(callback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{html});
                        } else {
                            showTrackInfo(item, TrackResult.empty());
                        }
                    } else {
                        pendingItem = item;
                        Audio208514_TrackInfoHandler callback = new Audio208514_TrackInfoHandler(this, item);
                        // Asset paths are relative to the playlist folder when one is set: folder
                        // "sounds" with uri "a.mp3" opens "sounds/a.mp3"; a null or empty folder
                        // leaves the uri as is.
                        if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String itemUrl = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    itemUrl = folder + "/" + itemUrl;
                                }
                                final AssetFileDescriptor afd =
                                        getAssets().openFd(itemUrl);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio208514_ShowDialogRunnable(this, item));
                                }
                            }
                        } else {
                            // Non-asset items are looked up from item.uri through
                            // FileTrackInfoTask, using the same handler callback as assets.
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(callback);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item the error runnable is posted instead of a lookup.
                    if (handler != null) {
                        handler.post(new Audio208514_ErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Only the write-settings return is handled here. If writing is now allowed and a request is
     * pending, the chain resumes through setSoundWithPermission, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent i) {
        if (reqCode == ID_WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }

        super.onActivityResult(reqCode, resultCode, i);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which code; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .b(message)
            .a(listener)
            .b(listener)
            .setOnCancelListener(cancelListener)
            .b()
            .show();

    }

    /**
     * One Toast is created on first use and reused, its text replaced on each call; null or empty
     * text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio208514.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The persisted REPEAT_MODE preference decides, and an unset key gives OFF; a stored value
     * must be an exact RepeatMode constant name for valueOf.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }
        return playlistMode;
    }

    /**
     * OFF shows the plain repeat icon in indicatorColor; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in trackColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(primaryColor);
                    view.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the service, the local playlist, the indicator and the preference that
     * getRepeatMode reads back. commit writes synchronously, so the next getRepeatMode already
     * returns the new mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        // Save the setting to shared preference
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Mirrors getRepeatMode for the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            playlistMode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * SHUFFLE changes only the tint to trackColor and keeps whatever drawable is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(trackColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The local list is reshuffled each time SHUFFLE is chosen. The service's list gets the mode
     * too but is shuffled separately only when hasSameOrder reports it differs from the
     * just-shuffled local list. Choosing SEQUENTIAL changes only the mode; the current order
     * stays.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    if (activePlaylist.hasSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    activePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);

        // Save the setting to shared preference
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops a remembered request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager service to LOAD Audio208514_playlist.json with timeMillis as the max-age
     * extra; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylistFile(long timeMillis) {
        Intent serviceIntent = new Intent(
                "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.LOAD",
                null,
                this,
                Audio208514_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208514_playlist.json");
        serviceIntent.putExtra(
                "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                timeMillis);
        startService(serviceIntent);
    }

    /**
     * Builds share text. A titled item appends whichever of artist, album and year exist,
     * comma-separated in parentheses, and remote items add the uri after a space; an untitled item
     * uses its uri or an empty string. Example: title "Song", no artist, album "Best", year "1999"
     * gives "Song (Best, 1999)".
     */
    private String describeTrack(AudioItem item) {
        String trackTitle = "";
        if (item != null) {
            trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
            } else {
                trackTitle = item.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                }
            }
        }
        // The track text is passed as the argument of the listening_to format string.
        String listening_to =
                getString(R.string.listening_to, trackTitle);
        return listening_to;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and saved
     * state is restored before choosing how to obtain the playlist, because the track-info flags
     * set the load age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208514_activity_title);

        ViewStub controlStub = findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of taking one
            // from the stub.
            controlStub.setInflatedId(View.NO_ID);
            View v = controlStub.inflate();
            if (v == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton =  findViewById(R.id.pause);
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(listLayoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        // savedHidden is true when the track-info dialog was open or a lookup was pending at save
        // time.
        boolean savedHidden = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            savedHidden = showingTrackInfo;
            if (pendingItem != null) {
                savedHidden = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Putting the saved title back now shows it before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        needPlaylistRefresh = false;
        // While the manager is already loading or expanding, no new request is started.
        // Expandability is computed here only on a fresh start, because recreation restored it
        // from the bundle.
        boolean hasStatus = Audio208514_PlaylistManager.isLoadingOrExpanding(this);
        if (hasStatus) {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio208514_track_types,
                    R.array.Audio208514_track_files);
            }

            if (Audio208514_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Audio208514_track_types,
                R.array.Audio208514_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 is the max age handed to the manager; it becomes 0 when the track-info
                // dialog was open or a lookup was pending.
                long age = 86400000;
                if (showingTrackInfo || savedHidden) {
                    age = 0;
                }
                loadPlaylistFile(age);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // with the persisted modes and shown at once.
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                expander.key = "Audio208514/playlist_684916_633959_208514";
                expander = expander.withResources(this,
                    R.array.Audio208514_track_files,
                    R.array.Audio208514_track_titles,
                    R.array.Audio208514_track_descriptions,
                    R.array.Audio208514_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Initial tint from the theme; onToolbarSwatchReady repaints when palette colours arrive.
        applyColors(-1);
    }

    /**
     * A toolbar swatch of -1 leaves the controls background alone, and a content swatch of -1
     * makes applyColors fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int contentSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(contentSwatch);
    }

    /**
     * On return from stopped, an expandable playlist is refreshed by the manager's stored status:
     * EXPANDED starts a fresh expand, SAVED a load with the same max age as onCreate, and any
     * other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio208514_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
    }

    /**
     * The manager's current-playlist slot receives a playlist built from the key and modes only,
     * while the track arrays travel as resource ids in the intent. SAVE_AFTER_EXPANDING is true,
     * and the PLAYLIST_EXPANDED handler does not call savePlaylist itself. The spinner runs until
     * EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(
                "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio208514_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.key = "Audio208514/playlist_684916_633959_208514";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist impl = expander.build();
        Audio208514_PlaylistManager.setCurrentPlaylist(impl);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio208514_track_files);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio208514_track_titles);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio208514_track_descriptions);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio208514_track_types);
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208514_playlist.json");
        serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * The adapter is created once, with this activity as item-click and track-menu listener; later
     * calls only swap the playlist in. The list then scrolls to the row stored by
     * saveListPosition.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio208514));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int top = prefs.getInt("listIndex", 0);
                if (listLayoutManager != null) {
                    listLayoutManager.scrollToPosition(top);
                }
            }
            // A pending refresh starts track 0 when the service is stopped, or when it is paused
            // on a different playlist; a playing service is left alone.
            if (needPlaylistRefresh && playlist != null && audioService != null) {
                boolean isCurrent =
                        playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrackAt(0);
                } else if (audioService.isPaused()) {
                    if (!isCurrent) {
                        playTrackAt(0);
                    }
                }
                needPlaylistRefresh = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, plus the player state name
     * and current index in this activity's own preferences.
     */
    private void saveListPosition() {
        if (listLayoutManager != null) {
            int index = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Binding and receiver registration are guarded so repeated starts never duplicate them, each
     * paired with a release in onStop. refreshPlaybackUi runs on each start; with no service known
     * yet it only disables the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent bindIntent = new Intent(
                "com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, BIND_AUTO_CREATE);
            // playerConnection receives service on connect
        }

        if (serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            serviceReceiver = new AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * The playlist is saved only when it is expandable and the manager is not already saving or
     * expanding. Unbinding happens once a bind was requested, even before onServiceConnected ran.
     * Cached seek bar and title views are dropped and the spinner stopped, while audioService
     * itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio208514_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Stops the blink timer, cancels a running lookup with interruption, clears pendingItem even
     * without a task, and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;
    }

    /**
     * With a service, play hands this playlist over and starts it at the playlist's current index,
     * or 0 without a playlist. Prev and next go to the service only while it holds this playlist;
     * otherwise they move the local cursor and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    int currentIndex = 0;
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent startIntent = new Intent(
                            audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", currentIndex);
                    startIntent.putExtra(
                            "com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(
                            audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio208514.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent startIntent =
                            new Intent(audioService.getNextAction(),
                                    null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(Audio208514.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                String toastText;

                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastText = getString(R.string.audio_shuffle_is_on);
                    setPlaylistMode(mode, toastText);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastText = getString(R.string.audio_shuffle_is_off);
                    setPlaylistMode(mode, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                String toastText;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, toastText);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, toastText);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, toastText);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The scroll offset is read from the live dialog only while it shows; otherwise no
     * TrackInfoScrollY is written and onCreate restores 0. pendingItem is saved only when
     * non-null, which onCreate uses to spot an interrupted lookup.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", scrollY);
                }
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
    }

    /**
     * True whenever the service holds a playlist isSameAs this one, in any playback state; false
     * with no service or no playlist.
     */
    private boolean isPlaylistPlaying() {
        boolean isCurrent = audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return isCurrent;
    }

    // Hands the given playlist to the service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.prepare();
                // Callers set playlist to newPlaylist first, so this compares the service's list
                // with the new one. When they differ and the service's list is not even the same
                // playlist, the method returns and hands nothing over.
                if (!activePlaylist.isEqualTo(playlist)) {
                    if (!activePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the service's
                    // current item; otherwise that item is sought in the new list, first as an
                    // item, then by uri. Example: service at index 3 playing X keeps 3 if item 3
                    // is X; if X now sits at 5, indexOf gives 5. An invalid result leaves the new
                    // list's index unchanged.
                    int currentIndex = activePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                            !AudioItem.areSame(
                                    activePlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Player state is copied whenever the service already had a list, including when
                // the lists were equal.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Accepts the setAsSound types 1, 2 and 4; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case 1:
                typeName = getString(R.string.ringtone);
                break;
            case 2:
                typeName = getString(R.string.notification_sound);
                break;
            case 4:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Before Android M there is no write-settings permission to check, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean w = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            w = Settings.System.canWrite(this);
        }
        return w;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = telephonyManager == null ||
                                telephonyManager.getPhoneType() !=
                                TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index with an item, not a
     * live stream, and telephony for ringtones (type 1); each failure shows its own toast. Passing
     * all, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg =
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, msg,
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == 1) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
            }
        } else {
            String msg =
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, msg,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Each entry's item id is the row index and its group id the action, which
     * onContextItemSelected reads back. Track info appears only for a non-null item, and the
     * ringtone entry also needs telephony; no playlist or an invalid index leaves the menu empty.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0,
                            R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, index, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * The row index comes from the item id and the action from the group id. Sound actions check
     * write-settings first, then storage permission. Pause and stop act only when this playlist is
     * the service's and the row is its current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int index = menuItem.getItemId();
        if (index != RecyclerView.NO_POSITION) {
            handled = true;
            switch (menuItem.getGroupId()) {
                case 1: // Ringtone
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2: // Notification Sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3: // Alarm Sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 14:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 15:
                {
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
                case 16: // Pause playing track
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent = new Intent(
                                audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
                case 17: // Stop playing track
                {
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent startIntent =
                                new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;
                // For the current track, reset seeks the service to 0 and clears cached progress
                // if the cache service is bound; for any other row only cached progress can be
                // reset, so without the cache service nothing happens. The list redraws only after
                // a reset.
                case 18: // Reset track
                {
                    if (audioService != null) {
                        boolean reset = false;
                        if (playlist != null) {
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);
                                reset = true;
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                }
                            } else {
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(index), 0);
                                    reset = true;
                                }
                            }
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // lookup itself.
                case 6: // Track Info
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(ID_PROGRESS);
                        }
                    }
                }
                break;
                // Uses the bound cache service when present, otherwise a DOWNLOAD intent with the
                // uri; live streams and non-downloadable items are skipped. This entry requests
                // autoplay and the plain Download entry does not.
                case 11: // Download and Stream
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(
                                        item.uri, false, true);
                                } else {
                                    Intent serviceIntent =
                                        new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI",
                                        item.uri);
                                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY",
                                        true);
                                    startService(serviceIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                }
                break;
                case 12: // Download
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.startDownload(item.uri, false, false);
                                } else {
                                    Intent serviceIntent =
                                        new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI",
                                        item.uri);
                                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY",
                                        false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: // Cancel download
                {
                    if (playlist != null && cacheService != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            cacheService.cancelDownload(item.uri);
                        }
                    }
                }
                break;
                case 19: // Delete
                {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(index);
                        if (item != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item.uri);
                            } else {
                                Intent serviceIntent =
                                    new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI",
                                    item.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
                // Share text comes from describeTrack, with an app-name fallback when it is empty;
                // a missing playlist or item only shows a toast.
                case 4: // Share
                {
                    if (shareMenuEnabled) {
                        String listeningTo = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(index);
                            if (item != null) {
                                listeningTo = describeTrack(item);
                                if (listeningTo.length() == 0) {
                                    listeningTo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(Audio208514.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio208514.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                }
                break;
                default:
                    handled = super.onContextItemSelected(menuItem);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Keeping the refresh item in refreshMenuItem lets the spinner methods attach and remove the
     * progress view, and a spinner requested earlier starts now. Without needRefreshAction the
     * item is removed and the field cleared, so those methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Any item that leaves handled false, such as the shuffle entries or repeat entries without a
     * playlist, is also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(Audio208514.this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text when it has a track, ignoring the no_track
            // placeholder and appending a remote item's uri; otherwise the local current item is
            // described, and with nothing at all the app name is used.
            case R.id.share: {
                String share = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (share.length() > 0) {
                            share += " ";
                        }
                        share += item.uri;
                    }
                } else if (playlist != null) {
                    // -1 means no current track, which leaves the share text empty.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        share = describeTrack(item);
                    }
                }
                String listeningTo = share;
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(i);
                handled = true;
            }
            break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent =
                            new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Checks the submenu entries that match the persisted modes so the menu agrees with the
     * indicators; an unknown repeat value maps to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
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
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when the title view cannot be found.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * The seek bar is looked up anew on each call and enabled only while the service holds this
     * playlist. With a track loaded, max and progress come from duration and position, and -1 from
     * either shows 0:00; while playing the progress updater is posted after 1000 ms. The title is
     * taken from the service only when trackTitleView is null, as after playTrackAt or onStop.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update and setup for next time
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act: the service seeks only while it holds this playlist, but
                // the time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && audioService != null) {
                                boolean isCurrent = isPlaylistPlaying();
                                if (isCurrent) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Pause shows only when the caller reports playing or preparing and the service holds this
     * playlist; in every other case play shows.
     */
    private void updatePlayPauseButtons(boolean playingOrPreparing) {
        boolean isCurrentList = false;
        isCurrentList = playingOrPreparing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the local current index, then, if the adapter has an item there and a service is known,
     * hands the playlist over and sends a play intent for that index. trackTitleView is cleared so
     * refreshPlaybackUi rereads the title; if not bound yet, the same intent is used to bind and
     * onServiceConnected does the refresh.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent startIntent =
                        new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
                startService(startIntent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(startIntent,
                            playerConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * On connect the screen adopts the service's playlist object when isSameAs matches, so both
     * share one instance; a missing or empty service list receives this playlist without autoplay.
     * A paused service starts the blink, and indicators are redrawn from the persisted modes.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(activePlaylist)) {
                            playlist = activePlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter =
                                    (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(activePlaylist);
                            }
                        }
                    }
                    if (needPlaylistRefresh) {
                        playTrackAt(0);
                        needPlaylistRefresh = false;
                    }
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes here; audioService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects this screen's cache file once the cache service connects; a disconnect also drops
     * any pending cache action.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("Audio208514_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheAction = null;
        }
    };

    /**
     * Each tick applies blinkVisible to the time text and then flips it, so the text alternates;
     * nothing changes while the view is not cached.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(TextView.VISIBLE);
                } else {
                    currentTimeView.setVisibility(TextView.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself 1000 ms later only while the service plays, so the loop ends on pause or
     * stop; a -1 position shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(newPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Update and setup for next time
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The intent carries only the file name, so the playlist to save is placed in the manager's
     * static slot just before the SAVE request.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(
                "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.SAVE",
                null,
                this,
                Audio208514_PlaylistManager.class);
        serviceIntent.putExtra(
                "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208514_playlist.json");
        Audio208514_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    }
