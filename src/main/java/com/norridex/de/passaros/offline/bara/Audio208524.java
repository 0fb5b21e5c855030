/*
 * Runs a playlist screen that builds or loads a list of tracks, shows it in a RecyclerView, and
 * drives a bound audio service through direct calls and startService intents for play, pause,
 * stop, skip, seek, shuffle and repeat. onStart binds the service and registers three broadcast
 * receivers, and onStop unbinds and unregisters the same objects, so the two callbacks must stay
 * paired. Service broadcasts update the buttons, seek bar and title, while playlist-manager
 * broadcasts replace the playlist and reconcile it with the service's queue. Long-press menus set
 * a track as ringtone, notification or alarm through a chain of permission requests, share a
 * track, manage cached downloads, or fetch track details for one of two managed dialogs. Shuffle
 * and repeat modes live in shared preferences and are read back on every query.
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

public class Audio208524 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;

    /**
     * These values are both context-menu group ids and permission request codes, so
     * onContextItemSelected and onRequestPermissionsResult dispatch on the same numbers. The other
     * group ids used by the menus (4 and 11 to 19) must stay distinct from them.
     */
    final static int SET_AS_RINGTONE = 1;
    final static int SET_AS_NOTIFICATION = 2;
    final static int SET_AS_ALARM = 3;
    final static int TRACK_INFO = 6;

    /**
     * Each flag is checked twice: once when onCreateTrackMenu decides whether to add the entry,
     * and again in onContextItemSelected before acting. Clearing a flag therefore hides the entry
     * and also ignores a stale selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int lastRotation = -1;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable is its
     * only caller here.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

    /**
     * Registered in onStart and unregistered in onStop, so it only runs while the screen is
     * started. Every broadcast is dropped unless this screen's playlist matches the service's
     * queue, which keeps playback of another playlist from rewriting these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                // The extra must hold the exact name of a PlaybackState constant. Enum.valueOf
                // throws on a null or unknown name, and that exception escapes onReceive.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Preparing resets the controls to the start of a new track. The pause button
                    // is shown early, and the elapsed-time label is forced visible because the
                    // blinker may have stopped while the label was hidden.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so a Stopped broadcast that arrives before
                        // setupSeekBar runs again looks the bar up here rather than skipping the
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop blanks a real track title but keeps the "no track" message. For
                        // example, if statusText is a song name, the title becomes empty; if it
                        // already equals no_track, it stays.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        setupSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the blinker flashes the elapsed-time label. Playing, Preparing
                    // and Stopped each stop it and restore visibility.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After every state change the whole list is redrawn so the rows can reflect the
                // new playback state. recyclerView is assumed non-null because onCreate assigns
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units the seek bar's maximum came from (getDuration
                // in setupSeekBar). If the extra is absent, the value defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                // An empty or missing title becomes the no_track string. A real title is replaced
                // by an empty string only when the service is stopped and the current text is not
                // already no_track, which matches the Stopped case above.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    title = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(title);

            } else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do; the now playing text broadcast updates the title.

            } else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                // A null error message leaves the current title unchanged. Any other message
                // replaces it and is stored in statusText through setTrackTitle.
                String title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions in onStart and released
     * in onStop, alongside the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Set only from a non-sentinel palette color in onToolbarSwatchReady, where it becomes the
     * music controls' background.
     */
    private int toolbarColor;

    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Recomputed by applyThemeColors. normalColor tints the transport buttons and labels, and also
     * the shuffle and repeat indicators when a mode is on. activeColor tints the indicators when
     * the mode is off.
     */
    private int normalColor = 0xdfffffff;
    private int activeColor = 0xdfffffff;

    /**
     * Cached view references are looked up lazily by their setters. onStop nulls trackTitleView
     * and seekBar, so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    /**
     * serviceStarting is set before bindService and serviceBound is set in onServiceConnected.
     * Either one prevents onStart from binding a second time while a connection is pending, and
     * onStop unbinds when either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private boolean retainingConfig;
    private CacheSyncTask cacheSyncTask;

    /**
     * Set and cleared by cacheConnection. Menu actions fall back to startService intents whenever
     * cacheService is null.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheInfo pendingCacheLoad;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Replaced as a whole by the built, loaded or expanded playlist. playlistExpandable decides
     * whether the playlist manager service supplies the list. refreshPending asks whichever of
     * setupAdapter or onServiceConnected first sees both a playlist and the service to start track
     * 0, then clears it.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private boolean refreshPending;

    /**
     * refreshMenuItem exists only while the refresh entry is kept (needRefresh). progressStarted
     * records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressStarted;
    private boolean needRefresh;
    /**
     * -1 means no color yet; onCreate fills it from AppInfo.getDefaultColor. It is passed to
     * AppInfo.getAppName when share text falls back to the app name.
     */
    int accentColor = -1;
    /**
     * Mirrors the last text given to setTrackTitle, even when the view was missing. It is saved
     * across recreation and compared with no_track by the receivers.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Second step of the set-as-sound chain, entered once WRITE_SETTINGS is allowed. When storage
     * write is already granted, it acts at once; otherwise it either asks directly or first shows
     * a rationale dialog. Any path that ends without a request clears the pending fields.
     */
    private void checkStoragePermissionAndSet(int requestCode, int itemIndex) {
        // Stored before any dialog or request so that onRequestPermissionsResult and
        // onActivityResult can resume with the same track. A value of -1 in either field means
        // nothing is pending.
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored field is used instead of the parameter because this
                                // listener runs later. Both hold the same SET_AS_* code unless
                                // another request overwrote the field in between.
                                ActivityCompat.requestPermissions(Audio208524.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            } else {
                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The request code is one of SET_AS_*, which onRequestPermissionsResult maps back
                // to a RingtoneManager type. The track index waits in pendingItemIndex.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        requestCode);
            }
        } else {
            // Permission is already held, so the code maps straight to a ringtone type. Codes
            // other than 1 to 3 do nothing, and the pending fields are cleared either way.
            switch (requestCode) {
                case Audio208524.SET_AS_RINGTONE:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case Audio208524.SET_AS_NOTIFICATION:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case Audio208524.SET_AS_ALARM:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.permissionRequestCode = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. The answer comes back on
     * playlistReceiver as PLAYLIST_LOADED, and the playlist is then read from the manager's static
     * current playlist. PLAYLIST_NOT_LOADED triggers expandPlaylist instead. Callers pass 86400000
     * ms (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.LOAD", null,
                this, Audio208524_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Unwraps the service from the binder's serviceReference. From here on audioService is
            // non-null until onDestroy, even after a disconnect.
            Audio208524.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio208524.this.serviceBound = true;

            // Earlier setupSeekBar calls from onStart may have run before audioService was set and
            // disabled the bar. Running it again here enables the bar if this playlist is the
            // service's queue.
            setupSeekBar();

            // The service may already be paused when the screen attaches, and no Paused broadcast
            // will arrive. Starting the blinker here matches what that broadcast would have done.
            if (Audio208524.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (Audio208524.this.blinker != null) {
                    Audio208524.this.blinker.start();
                }
            }

            if (Audio208524.this.playlist != null && audioService != null) {
                Playlist queue = audioService.getPlaylist();
                if (queue != null && queue.size() != 0) {
                    // When isSameAs matches, the field is pointed at the service's own queue
                    // object. After that, index and state changes made by the service are seen
                    // directly by the adapter.
                    if (Audio208524.this.playlist.isSameAs(queue)) {
                        // Adopt the service's queue.
                        Audio208524.this.playlist = queue;
                        // Every place that hands a playlist to the service, or adopts one from it,
                        // sets startIndex to 0 and turns auto-play off in this same order.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio208524.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(queue);
                        }
                    }
                } else {
                    // The service has no queue yet, so it takes ours.
                    audioService.setPlaylist(Audio208524.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Covers the case where the playlist became ready before the service connected, so
                // setupAdapter could not act on refreshPending.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are refreshed from the stored preferences, not from the service, because
            // getShuffleMode and getRepeatMode read preferences first.
            Audio208524.this.updateShuffleIndicator(Audio208524.this.getShuffleMode());
            Audio208524.this.updateRepeatIndicator(Audio208524.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The audioService reference stays, so later calls still
            // reach the old object until onDestroy nulls it.
            Audio208524.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // On connect, the cache service is pointed at this screen's cache file,
            // CACHE_FILENAME.
            Audio208524.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio208524.this.cacheServiceBound = true;
            Audio208524.this.cacheService.selectFile(Audio208524.CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio208524.this.cacheServiceBound = false;
            // A disconnect drops any pending cache load along with the bound flag.
            Audio208524.this.pendingCacheLoad = null;
        }
    };

    /**
     * Row taps with a negative position, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    private boolean blinkVisible = false;

    /**
     * On each tick the label's visibility flips between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * label's space, so the layout does not shift while it flashes.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio208524.this.currentTimeView != null) {
                if (Audio208524.this.blinkVisible) {
                    Audio208524.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio208524.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Audio208524.this.blinkVisible = !Audio208524.this.blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time, then reposts itself every 1000 ms only while the
     * service reports isPlaying. The loop therefore ends on its own after a pause or stop, and
     * setupSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (!(Audio208524.this.audioService == null || Audio208524.this.seekBar == null)) {
                int currentPosition = Audio208524.this.audioService.getPosition();
                // A position of -1 means the service has none. The bar is given -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (currentPosition != -1) {
                    Audio208524.this.seekBar.setProgress(currentPosition);
                    Audio208524.this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    Audio208524.this.seekBar.setProgress(currentPosition);
                    Audio208524.this.setCurrentTimeText("0:00");
                }

                if (Audio208524.this.audioService.isPlaying()) {
                    Audio208524.this.seekBar.postDelayed(Audio208524.this.progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is offered only when hasTelephony is true. That method treats a missing
        // TelephonyManager as having telephony.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            // Group 4 is the share action handled by case 4 in onContextItemSelected.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        AudioItem item;

        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case TRACK_INFO:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Parked for onPrepareDialog, which starts the fetch for this item when
                        // the progress dialog is shown.
                        pendingTrackItem = item;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;

            case SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound needs two grants in order. If WRITE_SETTINGS is allowed, the
                    // flow moves on to the storage check. Otherwise requestSettingsPermission
                    // opens the system settings, and onActivityResult resumes with the same code
                    // and position.
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Audio208524.SET_AS_RINGTONE, position);
                        break;
                    }
                    requestSettingsPermission(Audio208524.SET_AS_RINGTONE, position);
                }
                break;
            case SET_AS_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Audio208524.SET_AS_NOTIFICATION, position);
                        break;
                    }
                    requestSettingsPermission(Audio208524.SET_AS_NOTIFICATION, position);
                }
                break;
            case SET_AS_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(Audio208524.SET_AS_ALARM, position);
                        break;
                    }
                    requestSettingsPermission(Audio208524.SET_AS_ALARM, position);
                }
                break;

            // Share
            case 4:
                if (shareMenuEnabled) {
                    String msg;
                    Intent intent = null;

                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            msg = formatTrackLabel(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Download and play
            case 11:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    // Only downloadable, non-live items are fetched. With the cache service bound
                    // it is called directly; otherwise an intent starts it with the URI and an
                    // autoplay flag. The flag is true here and false in case 12.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, true);
                        } else {
                            Intent service = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                            service.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                            startService(service);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Download without playing
            case 12:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item.uri, false, false);
                        } else {
                            Intent service = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                            service.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs a bound cache service; without one this does nothing, unlike
                // download and delete, which fall back to intents.
                if (playlist != null && cacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause
            case 16:
                if (audioService != null && playlist != null) {
                    // Pause applies only when this screen's playlist is the service's queue and
                    // the chosen row is its current track. Picking any other row does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pause);
                    }
                }
                break;

            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stop);
                    }
                }
                break;

            // Stop and rewind
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed;
                    // For the current track of the service's queue, playback seeks to 0 and the
                    // stored cache progress is reset. For any other row only the cache progress is
                    // reset, which needs a bound cache service. The list is redrawn only if
                    // something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete from cache
            case 19:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Deletion uses the bound cache service when it is available; otherwise a
                        // DELETE intent carrying the item URI starts the service.
                        if (cacheService != null) {
                            cacheService.deleteItem(item.uri);
                        } else {
                            Intent service = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item.uri);
                            startService(service);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208524_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares instead of overriding
            // it. onToolbarSwatchReady later finds the bar by R.id.music_controls.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView must exist in audio_main. Several methods use it without a null check,
        // including the receivers, onClick and playTrackAt.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        boolean trackInfoPending;
        // Restores the track-info dialog state. trackInfoPending is true when the info dialog was
        // open or a fetch was in flight, and in that case a cached playlist of any age is refused
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;

            String temp = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoTitle = temp;
            temp = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoAlbum = temp;
            temp = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoArtist = temp;
            temp = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoYear = temp;
            temp = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoShoutcast = temp;
            temp = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoDescription = temp;
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStarted = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoPending = false;
        }

        refreshPending = false;
        // If the manager is not already busy, an expandable playlist is requested from it, and any
        // other playlist is built synchronously from the resource arrays and attached at once. If
        // the manager is busy from an earlier instance, this instance waits for its broadcast.
        if (!Audio208524_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208524_track_types, R.array.Audio208524_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A cached playlist up to a day old is used unless track info is being shown.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio208524/playlist_684916_633959_208524";

                Playlist.PlaylistExpander tracks = builder.withResources(this, R.array.Audio208524_track_files, R.array.Audio208524_track_titles, R.array.Audio208524_track_descriptions, R.array.Audio208524_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();
                setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the chained assignment sets both flags from isExpandable. After
                // recreation the restored values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio208524_track_types, R.array.Audio208524_track_files);
            }
            if (Audio208524_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen has focus.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // 0xffffffff is the value applyThemeColors treats as "no color given", which makes it read
        // the toolbar theme attribute instead.
        applyThemeColors(0xffffffff);
    }

    /**
     * Computes two tints and applies them to the control bar. normalColor comes from the argument,
     * or from the toolbar theme when the argument is the 0xffffffff sentinel; if that attribute is
     * absent, the previous value stays. activeColor starts equal to normalColor and is replaced by
     * the theme's secondary color when the attribute exists. onCreate calls it with the sentinel,
     * and onToolbarSwatchReady with the palette's dark color.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == 0xffffffff) {
            int color;
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                color = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, attr));
                normalColor = color;
            }
        } else {
            normalColor = themePrimaryColor;
        }

        activeColor = normalColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            int color = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, attr), normalColor);
            activeColor = color;
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        play = (ImageView) findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators get activeColor here regardless of mode. updateShuffleIndicator and
        // updateRepeatIndicator recolor them by mode when they run, for example after the service
        // connects.
        play = (ImageView) findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        play = (ImageView) findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * Removing the action view restores the plain refresh icon. Clearing progressStarted keeps
     * onCreateOptionsMenu from starting the spinner again.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        progressStarted = false;
    }

    /**
     * Accepts only the three RingtoneManager types used by this screen and throws
     * IllegalArgumentException for any other value. Every caller here passes one of the three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String ringtoneTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return ringtoneTypeName;
    }

    /**
     * -1 means no track is waiting for a permission result.
     */
    private int pendingItemIndex = -1;

    /**
     * Checks are made in order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony when the type is ringtone. The first failure shows a toast. For example, index
     * 3 in a two-track list gives a null item and error_could_not_get_selected_item. On success
     * SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneFor(int position, int ringtoneType) {
        AudioItem item;

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener is given to two builder calls. Callers' listeners switch on the
     * which argument to tell the positive and negative buttons apart, and cancelling the dialog
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).b().show();
    }

    /**
     * -1 means no set-as request is pending. Otherwise it holds SET_AS_RINGTONE,
     * SET_AS_NOTIFICATION or SET_AS_ALARM.
     */
    private int permissionRequestCode = -1;

    /**
     * First step of the set-as chain when WRITE_SETTINGS is missing. The positive button opens the
     * system screen for this package, and the user's choice is read in onActivityResult under
     * REQUEST_WRITE_SETTINGS. The negative button, any other button, or a cancel clears the
     * pending fields.
     */
    private void requestSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // ACTION_MANAGE_WRITE_SETTINGS takes a "package:" URI naming the app whose
                        // setting is shown.
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        Audio208524.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Before API 23 (M) WRITE_SETTINGS is granted at install time, so only newer systems need the
     * runtime check.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Null or empty messages are ignored. The single toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the mode on both this screen's playlist and the service's queue, reshuffling when the
     * mode is SHUFFLE. It then updates the indicator, stores the mode, and shows the message when
     * one is given. The options menu passes null, so it changes the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        Playlist serviceQueue;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        } else {
            serviceQueue = null;
        }

        if (serviceQueue != null) {
            serviceQueue.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's queue is only shuffled if it doesn't hold the same tracks as ours.
                boolean shuffleServiceQueue = true;
                if (playlist != null) {
                    shuffleServiceQueue = !serviceQueue.hasSameOrder(playlist);
                }
                if (shuffleServiceQueue) {
                    serviceQueue.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE in the same preferences file that getShuffleMode
                // reads. commit writes it out on this thread before the method goes on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service first, then to this screen's playlist, so both follow it even
     * when they are different objects. The mode is stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the shuffle icon and tints it activeColor. SHUFFLE
     * keeps the current drawable and tints it normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in activeColor, ONE_TRACK shows the repeat-one icon in
     * normalColor, and ALL_TRACKS shows the repeat icon in normalColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Builds share text for a track. With a title, it appends the non-empty parts of artist, album
     * and year in parentheses; for example "Song", artist "A", year "2001" gives "Song (A, 2001)".
     * The URI is added after a space when showsUri is true. Without a title, the URI alone is
     * used. The result is always wrapped in the listening_to string, even when empty.
     */
    private String formatTrackLabel(AudioItem item) {
        String msg;

        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                msg = text;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtistInfo = artist != null && artist.length() > 0;
                boolean hasAlbumInfo = album != null && album.length() > 0;
                boolean hasYearInfo = year != null && year.length() > 0;

                if (hasArtistInfo || hasAlbumInfo || hasYearInfo) {
                    msg += " (";
                    if (hasArtistInfo) {
                        msg += artist;
                        if (hasAlbumInfo) {
                            msg += ", " + album;
                        }
                        if (hasYearInfo) {
                            msg += ", " + year;
                        }
                    } else if (hasAlbumInfo) {
                        msg += album;
                        if (hasYearInfo) {
                            msg += ", " + year;
                        }
                    } else if (hasYearInfo) {
                        msg += year;
                    }
                    msg += ")";
                }

                if (item.showsUri()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    msg = item.uri;
                } else {
                    msg = "";
                }
            }
        } else {
            msg = "";
        }

        return getString(R.string.listening_to, msg);
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, keeping one adapter for
     * the screen's life. It then scrolls to the row saved by saveScrollState.
     */
    void setupAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208524));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A pending refresh starts track 0 only if the service is stopped, or paused on a
            // different queue. A service that is playing is left alone, and the flag is cleared in
            // every case.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws if the stored name matches no
     * constant. The fallbacks to the playlist, then the service, then OFF run only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as the default, using the same file and fallback order
     * as getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences shuffleModeSaver = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (shuffleModeSaver != null) {
            String name = shuffleModeSaver.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void saveScrollState() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
            // visible, for example in an empty list, and that case is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    // Player state and current index are saved with the scroll position only when
                    // a playlist exists. The list index is always saved.
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty URI, and a file at the cache's local path
     * for that URI. CacheSyncTask calls it from its worker thread.
     */
    private boolean isCachedFilePresent(String fromUri) {
        return cacheService != null && fromUri != null && fromUri.length() > 0
                && new File(cacheService.getLocalPath(fromUri)).exists();
    }

    // Brings the given playlist in line with the queue the audio service holds, then hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Only acts with both a service and a new playlist. When the service's queue is not
        // isEqualTo this screen's playlist field but isSameAs the new one, the index is carried
        // over. The queue's own index is kept if that item matches the service's current item;
        // otherwise the new list is searched by item, then by URI. For example, if the queue says
        // 2 but the playing item sits at 5 in the new list, index 5 is set.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.prepare();
                if (!serviceQueue.isEqualTo(playlist)) {
                    if (!serviceQueue.isSameAs(newPlaylist)) {
                        // A queue holding different tracks is not replaced. The service keeps
                        // playing its own list and this method ends without calling setPlaylist.
                        return;
                    }
                    int currentIndex = serviceQueue.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceQueue.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The player state is copied from the service whenever the service has a queue,
                // even when no index mapping was needed.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208524_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The guard used throughout the screen. It needs a service, a playlist, and an isSameAs match,
     * so controls and broadcasts for another queue leave this screen alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play or pause is visible. Pause shows only when playing and this playlist is
     * the service's queue; if the service is playing another playlist, play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();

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
     * Looks the seek bar up anew on every call, and enables it only when this playlist is the
     * service's queue. With a track loaded, the bar's maximum becomes the duration, the labels are
     * filled (0:00 when position or duration is -1), and progressUpdater is scheduled if playing.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration;

                    duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is pulled from the service only when the view reference was
                    // cleared, which happens in onStop and playTrackAt.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1) {
                        String timeString = TimeFormatter.format(duration);
                        setTotalTimeText(timeString);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service, and only for this screen's queue. The
                        // elapsed-time label follows the thumb in either case.
                        if (fromUser && Audio208524.this.audioService != null) {
                            if (Audio208524.this.isPlayingCurrentPlaylist()) {
                                Audio208524.this.audioService.seekTo(progress);
                            }
                            Audio208524.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is non-null here because the enclosing branch checked it.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTotalTimeText(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the saved state and the receivers'
        // comparisons see the latest text even when the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackItem);
        }

        savedInstanceState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View children = trackInfoView.findViewById(R.id.scrollview);
            if (children != null) {
                trackInfoScrollY = children.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_KEY, progressStarted);
        savedInstanceState.putBoolean(NEED_REFRESH_KEY, needRefresh);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Saves the list position on every pause, so setupAdapter can restore it when the list is
        // rebuilt.
        super.onPause();
        saveScrollState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208524_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinker != null) {
            blinker.stop();
        }

        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    @Override
    protected void onStop() {
        // Undoes onStart. The expandable playlist is saved unless the manager is already saving or
        // expanding, the cache task is cancelled, and the service is unbound. All three receivers
        // are unregistered, and cached view references are cleared so the next onStart finds them
        // again.
        super.onStop();

        if (playlistExpandable && !Audio208524_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarting covers a bind that has not connected yet. The bind was still requested,
        // so it is released here too.
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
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
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The intent carries the START action and player type 0, the same type sent with play
            // requests from onClick.
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (stateReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                registerReceiver(stateReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        setupSeekBar();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The intent targets the service's runtime class, so it reaches the same
                    // service the connection is bound to.
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = 0;
                    if (playlist != null) {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    play.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", currentIndex);
                    play.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(play);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(prev);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The index is set on the playlist before the adapter lookup. Nothing starts when the adapter,
     * the item or the service is missing. Clearing trackTitleView makes setupSeekBar fetch the new
     * title. If the service is not yet bound, the same play intent is used to bind, and
     * onServiceConnected then sets up the seek bar.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }

        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        } else {
            item = null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", itemIndex);
            startService(intent);

            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                setupSeekBar();
            }
        }
    }

    /**
     * The playlist is parked in the manager's static slot before the SAVE intent is sent, so it is
     * already there when the service handles the request.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.SAVE", null, this, Audio208524_PlaylistManager.class);
        saveIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio208524_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Background pass that brings each track's cache record in line with the files on disk and
     * with the service's playback. The activity field must be assigned before execute, since
     * doInBackground reads it without a check. The list is redrawn only when something changed and
     * the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio208524 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needToNotifyAdapter = (Boolean) o;
            if (!isCancelled() && needToNotifyAdapter && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Each loop checks isCancelled per track, so the cancel in onStop ends the pass early.
            // Without a service, only the downloaded flags are checked.
            boolean needToNotifyAdapter = false;

            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheAvailable();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                boolean sameItem;
                if (activity.audioService != null) {
                    boolean sameQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // sameItem is only used together with sameQueue, so the empty item chosen for
                    // a different queue never makes a row count as current.
                    AudioItem currentItem = sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            sameItem = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Sanity check.
                                    boolean downloaded = true;
                                    // A record marked downloaded is cleared when caching is off or
                                    // the cached file is missing. For example, a file deleted
                                    // outside the app is marked not downloaded and its row is
                                    // redrawn.
                                    if (!cacheEnabled || !activity.isCachedFilePresent(fromUri)) {
                                        downloaded = false;
                                    }

                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        needToNotifyAdapter = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records start downloading only when auto-download is on,
                                // and only for downloadable, non-live items. PLAYING or STREAMING
                                // records on any track that is not the service's current one
                                // revert to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!sameQueue || !sameItem) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                        needToNotifyAdapter = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves its state as it is.
                            if (sameQueue && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                        needToNotifyAdapter = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                        needToNotifyAdapter = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    needToNotifyAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    int playlistLength = activity.playlist.size();
                    for (int i = 0; i < playlistLength; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.downloaded) {
                                    // Sanity check.
                                    boolean downloaded = true;
                                    if (!cacheEnabled || !activity.isCachedFilePresent(fromUri)) {
                                        downloaded = false;
                                    }

                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        needToNotifyAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }

            return new Boolean(needToNotifyAdapter);
        }
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Both sides must use the same
     * constant for each value.
     */
    private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
    private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
    private final static String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private final static String NEED_REFRESH_KEY = "NeedRefreshAction";
    private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private final static String STATUS_TEXT_KEY = "StatusText";

    /**
     * PLAYLIST_FILENAME is sent with every load, save and expand request to the manager.
     * CACHE_FILENAME is selected on the cache service when it connects.
     */
    private final static String PLAYLIST_FILENAME = "Audio208524_playlist.json";
    private final static String CACHE_FILENAME = "Audio208524_cache.dat";

    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog, so it refers to the view of the
     * current info dialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids for the managed dialogs. TRACK_INFO_DIALOG shows the details; GET_TRACK_INFO_DIALOG is
     * the progress dialog whose onPrepareDialog starts the fetch.
     */
    final static private int TRACK_INFO_DIALOG = 2;
    final static private int GET_TRACK_INFO_DIALOG = 3;
    /**
     * showingTrackInfo is true while the info dialog is up, pendingTrackItem is the item being
     * fetched, and pendingInfoTask is the task to cancel. volatile makes a write to lastBadHtml
     * from any thread visible to the reads in isNewBadHtml.
     */
    boolean showingTrackInfo;
    AudioItem pendingTrackItem;
    TrackInfoTask pendingInfoTask;
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run on the
     * UI thread.
     */
    private final Handler mainHandler = new Handler();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * May be called from any thread. Pending fetch state is cleared at once, and the dialog work
     * is posted to the main thread: the progress dialog is removed, the detail fields are filled,
     * and the info dialog is shown. Artist, album and year are always blanked, and the scroll
     * offset resets to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        pendingInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    int dialogId = Audio208524.GET_TRACK_INFO_DIALOG;
                    removeDialog(dialogId);

                    // Without info, only the item title shows and the stream block is empty. With
                    // a song title, the item title is followed by two line separators and the
                    // song; for example "Radio X" and "Tune" give "Radio X", a blank line, then
                    // "Tune".
                    if (info == null || info == TrackResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String status;
                        // A nonzero online value selects the online wording. The block then lists
                        // current and unique listeners, peak, maximum and bitrate on separate
                        // lines.
                        if (info.online != 0) {
                            status = Audio208524.this.getString(R.string.metadata_status_online);
                        } else {
                            status = Audio208524.this.getString(R.string.metadata_status_offline);
                        }

                        trackInfoShoutcast = status + separator +
                                Audio208524.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator +
                                Audio208524.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + separator +
                                Audio208524.this.getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
                                Audio208524.this.getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    Audio208524.this.showingTrackInfo = true;
                    Audio208524.this.showDialog(TRACK_INFO_DIALOG);

                    Audio208524.this.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml. onPrepareDialog then shows a live stream
     * with empty info instead of fetching its page again.
     */
    private boolean isNewBadHtml(String fromUri) {
        return fromUri != null && !fromUri.equals(lastBadHtml);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View trackInfoChild = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoChild = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoChild = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoChild = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                trackInfoChild = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until the view has been laid out with the
                            // new text, so a restored offset lands within the content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (trackInfoChild != null) {
                        trackInfoChild.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == GET_TRACK_INFO_DIALOG) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams are fetched through HtmlTask unless the URI equals lastBadHtml.
                // Other items use AssetTrackInfoTask for assets or FileTrackInfoTask for
                // everything else. Each task reports back through a callback that holds this
                // activity and the item.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlTask.ItemCallback listener = new AudioItemLoadCallback(this, item);
                        HtmlTask htmlTask = new HtmlTask(listener);
                        pendingInfoTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new AudioInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        pendingInfoTask = assetTask;
                        try {
                            String argument = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is the playlist folder, a slash, and the URI when the
                            // folder is non-empty. For example, folder "audio" and "a.mp3" give
                            // "audio/a.mp3", while an empty or null folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + argument : argument;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        pendingInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (mainHandler != null) {
                // With nothing to fetch, the progress dialog is removed in a posted runnable
                // rather than inside this prepare call.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(listener).setOnCancelListener(cancelListener).b();
                break;

            case GET_TRACK_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds it fresh. With no task running, the cancel
                        // does nothing further.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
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
     * With a refresh menu item, the spinner replaces its icon right away. Without one,
     * progressStarted is set so onCreateOptionsMenu starts the spinner later; for example,
     * onCreate calls this while the manager is expanding, before the menu exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Parks an empty playlist, carrying the same key, modes and owner as the one onCreate builds,
     * in the manager's static slot. It then sends EXPAND with the resource array ids and the file
     * name, asking the manager to save afterwards. The result arrives as PLAYLIST_EXPANDED or
     * ERROR.
     */
    void expandPlaylist() {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208524_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio208524/playlist_684916_633959_208524";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio208524_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208524_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208524_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208524_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208524_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Registered in onStart and released in onStop. Loaded and expanded playlists take the stored
     * shuffle and repeat modes, are reconciled with the service queue, and are attached to the
     * adapter. PLAYLIST_NOT_LOADED falls back to expanding. PLAYLIST_SAVED reaches this method but
     * matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean adoptPlaylist = true;
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, adoption is refused when there is no service,
                // or when the service holds a queue that is not isSameAs the old playlist. The
                // test runs before the field is replaced. For example, a service with no queue at
                // all allows adoption.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    adoptPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio208524_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once. The expanded branch skips this
                    // because its EXPAND request already asked the manager to save.
                    savePlaylist();

                    if (adoptPlaylist) {
                        // audioService is non-null whenever adoptPlaylist is still true, because a
                        // null service cleared the flag above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    setupSeekBar();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    adoptPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio208524_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws on a status name that matches no PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect, stopping the spinner; other error
                    // statuses are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share:
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (msg.length() > 0) {
                            msg += " ";
                        }
                        msg += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = formatTrackLabel(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                break;

            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // The shuffle entries apply the mode and then return false, so the final expression
            // also passes them to super. The repeat entries act only when a playlist exists.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                result = false;
                break;
        }

        // super runs only when result is false; handled items return true without reaching it.
        return result || super.onOptionsItemSelected(item);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantDarkColor) {
        if (vibrantColor != 0xffffffff) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantDarkColor);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code for the write-settings screen opened by requestSettingsPermission and matched
     * in onActivityResult.
     */
    protected final static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE marks a device with no phone
     * radio, where the ringtone entry is hidden and setRingtoneFor refuses the ringtone type.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Audio208524.SET_AS_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case Audio208524.SET_AS_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case Audio208524.SET_AS_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemIndex != -1) {
                    checkStoragePermissionAndSet(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }
}
