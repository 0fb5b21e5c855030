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
import android.graphics.drawable.Drawable;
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
 * Acts as its own click listener for the transport buttons and as both the item-click and
 * track-menu listener that refreshAdapter hands to PlaylistAdapter. A row tap therefore arrives in
 * onItemClick, and a long-press menu request arrives in onCreateTrackMenu.
 */
public class Audio208509 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Assigned in onCreate. Several other methods call recyclerView.getAdapter() without checking
     * for null, so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by onCreate, refreshAdapter (which restores the saved scroll position through it) and
     * savePlaybackPosition (which reads the first fully visible row).
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen owns. It is replaced when the playlist manager broadcasts a loaded
     * or expanded list. When the service connects holding a matching list, the field is switched
     * to the service's own instance, so both sides then share one object.
     */
    private Playlist playlist;
    /**
     * Reset to false in onCreate. onServiceConnected and refreshAdapter act on it by playing track
     * 0 and clearing it, so whichever of the two runs first with a ready service consumes it.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Turned true when the system asks to retain a non-configuration instance and reset in each
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * True when Playlist.isExpandable reports that the track resource arrays need expanding. It
     * selects the load path in onCreate, allows saving in onStop and reloading in onRestart, and
     * is carried across recreation in the bundle.
     */
    private boolean playlistExpandable;

    /**
     * The refresh entry of the options menu. It is null before the menu is built or when
     * needRefreshAction removed the entry. showRefreshAction and hideRefreshAction swap its action
     * view between a progress layout and nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a progress spinner was requested before refreshMenuItem existed.
     * onCreateOptionsMenu checks it after finding the item and starts the spinner then.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item. It is set only where the playlist
     * is expandable, and it is saved in the bundle.
     */
    private boolean needRefreshAction;

    private static boolean sEnabled = true;

    /**
     * A single static instance shared by every instance of this screen. isParentReachable
     * delegates to it, passing this activity and a fixed key string.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getDefaultColor, and the share
     * paths later pass it to AppInfo.getAppName when they build fallback text.
     */
    int defaultColor = -1;

    // Handlers
    private final Handler handler = new Handler();

    // Display
    private int displayRotation = -1;

    // Intents, activities, dialogs, permissions
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids. The progress dialog is shown first, and its onPrepareDialog starts the
     * fetch. showTrackInfo later swaps it for the result dialog with DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Inflated once in onCreateDialog for the info dialog. onPrepareDialog fills its sections, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Storage-permission request codes. Each one also fixes which RingtoneManager type is set once
     * the permission flow ends, and each is parked in pendingRequestCode while the flow is in
     * progress.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * codes so onActivityResult can recognise the return from that screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Holds the request code across the asynchronous dialog, permission and settings screens. A
     * value of -1 means nothing is pending, and every exit path resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position of the chosen track, not a
     * RingtoneManager type. The type is derived again from pendingRequestCode when the flow
     * resumes.
     */
    private int pendingRingtoneType = -1;

    /**
     * Muted swatch color received in onToolbarSwatchReady and painted onto the music-control bar.
     */
    private int toolbarColor;

    // Service connections
    private AudioService audioService;
    /**
     * Set only when cacheConnection connects. Download and delete menu actions fall back to
     * sending an intent to AudioCacheService whenever it is null.
     */
    private AudioCacheService cacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Non-null only between onStart and onStop. The null checks in both methods make sure each
     * receiver is registered at most once and unregistered exactly once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives the playlist manager's load, expand, save and error results. See the same pairing
     * rule as the other receivers.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Content preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Reused by showToast, so repeated shuffle or repeat taps update one toast's text instead of
     * building a new toast each time.
     */
    private Toast toast = null;

    // UI
    private int controlColor = -536870913;
    /**
     * controlColor and indicatorColor start from the same fixed value until applyToolbarColors
     * resolves real colors. indicatorColor tints the shuffle and repeat icons when those modes are
     * off.
     */
    private int indicatorColor = -536870913;

    /**
     * Cancelled and cleared in onStop. The task reads activity fields from its background thread
     * while it runs.
     */
    private CacheRefreshTask cacheTask;

    /**
     * Dropped when the cache service disconnects, because it depends on that service.
     */
    private CacheInfo pendingLoader;

    /**
     * serviceBinding stays true from the bindService call until onStop, and serviceBound becomes
     * true in onServiceConnected. Together they stop onStart from binding twice and let onStop
     * unbind a connection that never completed.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Tracks the cache service connection the same way serviceBound tracks the audio service.
     */
    private boolean cacheBound;

    /**
     * Feature switches. onCreateTrackMenu checks them when adding entries, and
     * onContextItemSelected checks them again when handling a selection.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    /**
     * shareAvailable controls the toolbar share action. shareAllowed controls the per-track share
     * entry in the context menu.
     */
    private boolean shareAllowed = true;
    private boolean shareAvailable = true;

    /**
     * The last text passed to setTrackTitle. It is saved in the bundle and compared with the
     * no-track string to decide whether a stop or a stale now-playing text should blank the title.
     */
    private String statusText;

    // Track info task
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so a recreated screen
     * knows a fetch was under way, because the task itself cannot go into the bundle.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Dialog text fields. showTrackInfo fills them, onPrepareDialog copies them into the views,
     * and onSaveInstanceState and onCreate carry them across recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical offset of the info dialog's scroll view. onSaveInstanceState saves it, and
     * onPrepareDialog restores it with a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the screen is
     * destroyed, and cleared by showTrackInfo on completion.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the info dialog is open. Any button or cancel on that dialog clears it, and it is
     * saved so a recreated screen treats track info as open.
     */
    boolean showingTrackInfo;

    // UI
    private boolean blinkOn = false;

    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        // Called by BlinkTimer on each tick. It toggles currentTimeView between visible and
        // invisible, so the elapsed time flashes while playback is paused. It does nothing until
        // setCurrentTime has looked up the view.
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Flips after applying the visibility, so the next tick shows the opposite state.
                // Starting from false, the first tick hides the time.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Views looked up lazily on first use. onStop clears seekBar and trackTitleView, which forces
     * a fresh lookup after a restart and also ends the seek-bar update loop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Exactly one of the two is visible at a time. updatePlayPauseButtons switches them based on
     * the service state.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Runs on the main thread once bindService succeeds. It stores the service, refreshes the
        // seek bar, restarts blinking for an already paused service, reconciles this screen's
        // playlist with the service's list, and finally syncs the shuffle and repeat icons.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The cast expects the service to return a ServiceBinder. Its serviceReference
            // supplies the AudioService instance.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;

            // Needs audioService to be set first. updateSeekBar enables the bar only when
            // isCurrentPlaylistActive() finds matching playlists.
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // If the service is already paused, the BlinkTimer will not be resumed by a broadcast
                if (blinkController != null)
                {
                    blinkController.start();
                }
            }

            // If we own a playlist and the service has no playlist, give the service our
            // playlist. Otherwise, if our saved playlist matches the service's, update
            // our saved playlist with the latest from the service.

            if (playlist != null && audioService != null)
            {
                Playlist svc = audioService.getPlaylist();

                // A service with no tracks gets this screen's list, with startIndex 0 and autoplay
                // off, so nothing plays until the user asks for it.
                if (svc == null || svc.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When isSameAs matches, this screen adopts the service's instance so the
                    // current index and player state reflect real playback. A service list that
                    // does not match is left untouched.
                    if (playlist.isSameAs(svc))
                    {
                        playlist = svc;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            // Redisplay the list
                            adapter.setPlaylist(svc);
                        }
                    }
                }

                // A pending refresh fires here only when a playlist exists. playTrackAt(0) then
                // starts the first track and the flag is cleared so it fires once.
                if (needsPlaylistRefresh)
                {
                    playTrackAt(0);
                    needsPlaylistRefresh = false;
                }
            }

            // Both icons read their modes from preferences first (see getRepeatMode), so they
            // reflect the user's stored choice rather than the service list's own fields.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Typically called only when the service's process is lost, not after unbindService.
        // audioService is not cleared here; onDestroy clears it.
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Stores the cache service and selects this screen's fixed cache file on it immediately,
        // before the reference is used anywhere else.
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("Audio208509_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            // The pending loader belongs to the lost connection, so it is dropped along with it.
            pendingLoader = null;
        }
    };

    // Local service broadcast receiver
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Handles the service's state, position, now-playing text and error broadcasts on the main
         * thread. Because the receiver is attached to a shared service, it ignores everything
         * while the service plays some other playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This receiver is attached to the shared AudioService,
            // so we have to check the playlist here

            if (!isCurrentPlaylistActive())
            {
                return;
            }

            if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
            {
                String stateStr = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name string. valueOf throws on a missing or unknown
                // name, so the service must always send a valid PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state)
                {
                    // A new track is loading: show its title, show the pause button, stop any
                    // blinking and zero the position display until real positions arrive.
                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        break;

                    // seekBar may be null after onStop cleared it, so it is looked up again before
                    // being reset.
                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked only when it currently shows real text. For
                        // example, statusText "Song A" becomes "" on Stopped, while an existing
                        // no-track string is kept as is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;

                    // updateSeekBar reads the duration and position again and starts the
                    // one-second updater, because the updater only keeps posting itself while the
                    // service reports playing.
                    case Playing:

                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null)
                        {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Only the play button is restored. The elapsed time keeps its last value and
                    // starts blinking until the next state change stops the blink.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinkController != null)
                        {
                            blinkController.start();
                        }

                        break;

                    default:
                        break;
                }

                // Redraw the adapter for current item status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows render per-item playback status, so every state change redraws the whole
                // list.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action))
            {
                // The same integer drives both the bar's progress and the elapsed-time label, so
                // the bar's max must be in the same units as this position.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String titleText = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");

                // A missing or empty text falls back to the no-track string. Otherwise, for
                // example, a stopped service with statusText "Song A" that receives "Song B" ends
                // up showing "", while a title already showing no-track receives the new text.
                if (titleText == null || titleText.length() == 0)
                {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    // The service is stopped, so clear a stale now-playing text
                    titleText = "";
                }

                // setTrackTitle also records the text in statusText, which the next Stopped or
                // text broadcast compares against.
                setTrackTitle(titleText);
            }
            else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action))
            {
                // Not currently used
            }
            else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))
            {
                // Errors replace the title line. A missing message leaves the current title in
                // place.
                String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * A missing TelephonyManager counts as voice capable. Only a device reporting PHONE_TYPE_NONE
     * is treated as unable to take calls, which hides and refuses the ringtone option.
     */
    private boolean isVoiceCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts. Any other integer throws
     * IllegalArgumentException, so callers must pass one of the three RingtoneManager type
     * constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String typeName;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    /**
     * Entry point of the ringtone flow for the track at position. permissionCode selects the
     * ringtone type. Both values are parked in the pending fields first because a grant arrives
     * later in onRequestPermissionsResult. If storage access is already granted, the ringtone is
     * set immediately and the pending state is cleared.
     */
    private void requestStoragePermission(int permissionCode, int position)
    {
        pendingRequestCode = permissionCode;
        pendingRingtoneType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, a confirm dialog is shown first. Only
            // its positive button goes on to the system request; every other outcome clears the
            // pending state.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // Reads pendingRequestCode instead of the argument, because the
                                // dialog outlives this call. The field still equals permissionCode
                                // unless another request started while the dialog was open.
                                ActivityCompat.requestPermissions(Audio208509.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }

                };

                showConfirmDialog(message, buttonClickListener, cancelListener);
            }
            else
            {
                // No explanation needed, so permission is requested directly. The pending fields
                // stay set for onRequestPermissionsResult to use.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        }
        else
        {
            // Permission is already available, so just proceed
            switch (permissionCode)
            {
                case REQUEST_RINGTONE_PERMISSION:
                    // For example, REQUEST_NOTIFICATION_PERMISSION with position 5 sets track 5 as
                    // the notification sound; codes 1 and 3 pick ringtone and alarm in the same
                    // way.
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Cleared afterwards so a later return from the write-settings screen cannot replay
            // this finished request.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Used when Settings.System.canWrite is false. After the user confirms, it opens the system
     * write-settings screen for this package with request code 50. onActivityResult then rechecks
     * access and continues with requestStoragePermission using the parked values.
     */
    private void requestWriteSettingsPermission(int permissionCode, final int position)
    {
        pendingRequestCode = permissionCode;
        pendingRingtoneType = position;

        // Let the user decide whether to grant the write settings permission
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI scopes the settings screen to this application's own
                        // entry.
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        // Cancel the request
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                // Cancel the request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showConfirmDialog(message, buttonClickListener, cancelListener);
    }

    /**
     * Before Android M there is no runtime write-settings grant, so the answer is true. From M
     * onward, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Final step of the ringtone flow. It needs mounted external storage, a playlist, a valid
     * position and an item that is not a live stream; the ringtone type also needs a voice-capable
     * device. Each failure shows its own long toast. On success the item, playlist folder and type
     * go to SetRingtoneService, whose results come back as the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        // If the external storage is writeable

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // And we have a playlist
            if (playlist != null)
            {
                // Find the selected item
                AudioItem item = null;

                // isValidIndex guards getItem, so a stale or out-of-range position leaves item
                // null and leads to the could-not-get-item toast.
                if (playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }

                // If we got one
                if (item != null)
                {
                    // The checks run in this order, so a live stream is refused before the
                    // voice-capability check is ever reached.
                    if (item.type.isLiveStream())
                    {
                        // Can't set a live stream as ringtone

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isVoiceCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // Can't set a ringtone on a wi-fi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Proceed with setting the ringtone

                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // The item goes as a parcelable extra along with the folder, because the
                        // service resolves the file relative to that folder.
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // External storage not writeable

            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Local ringtone receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    /**
     * Receives results from Audio208509_PlaylistManager. The intents do not carry the playlist; it
     * is fetched from the manager's static getLoadedPlaylist(), so the manager and this screen
     * share that slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced, so it compares the service list with the
                // old playlist. A bound service with no playlist at all also counts as playing
                // this one.
                boolean serviceIsPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Get playlist modes from current playlist or last known mode.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes are read before the swap so the loaded list takes the user's current
                // choice instead of whatever was stored with it.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio208509_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may copy the service's current track and player state
                    // into the new list before the UI draws it.
                    syncServicePlaylist(playlist);

                    // Refresh the UI

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Call /after/ refreshAdapter() - it may modify the playlist

                    savePlaylist();

                    // Only when the service was on the same list is the refreshed list handed
                    // back. startIndex 0 matches every other hand-off in this class.
                    if (serviceIsPlayingThisPlaylist)
                    {
                        // Give the modified playlist back to the service without resetting it

                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the bar against the new list, which may now match or no longer
                    // match the service's list.
                    updateSeekBar();

                    // Refresh the player state

                    if (audioService != null && isCurrentPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkController != null)
                        {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved list, so the list is expanded from resources instead. That
                // request ends in PLAYLIST_EXPANDED or an ERROR broadcast.
                expandPlaylist();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same comparison as for a load, made against the old playlist before the expanded
                // list replaces it.
                boolean serviceIsPlayingThisPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist)));

                // Get playlist modes from current playlist or last known mode.

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio208509_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Refresh the UI

                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Expansion has finished, so the refresh spinner stops. The list is not saved here
                // because expandPlaylist already asked the manager to save after expanding.
                hideRefreshAction();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do - savePlaylist() is fire-and-forget
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status arrives as a PlaylistStatus name, and valueOf throws on an unknown
                // name. Only ERROR_EXPANDING stops the spinner; other errors leave the UI
                // unchanged.
                String statusString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Nothing to do at present
        }
    }

    // Synchronizes the cache states of the playlist items with the cache and audio services
    final class CacheRefreshTask extends AsyncTask
    {
        // Members
        Audio208509 activity;

        @Override
        protected void onCancelled()
        {
            // Nothing to do at present
        }

        /**
         * Runs off the main thread and reconciles each item's cache record with reality. It clears
         * downloaded flags whose file is gone and starts queued downloads when auto-download is
         * on. With a bound service, it marks the service's current item as playing, streaming or
         * paused and demotes stale playing or streaming marks to STOPPED. It returns true when any
         * record changed, and the activity field must be set before execute.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updated;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // When the cache is unavailable, checkFiles is false, so every item marked
                // downloaded is treated as missing. For example, downloaded=true with
                // checkFiles=false gives !(false && …) = true, and the flag is reset.
                boolean checkFiles = CachePreferences.isCacheAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean serviceIsInActivePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the later marking block is skipped by
                    // its serviceIsInActivePlaylist test, and only downloaded flags and stale play
                    // marks are handled.
                    AudioItem activeItem = serviceIsInActivePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // For each item in the playlist

                    int listSize = activity.playlist.size();
                    updated = false;
                    // isCancelled is checked on every pass, so cancel(true) from onStop stops the
                    // loop between items.
                    for (int index = 0; index < listSize && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String filename = item.uri;
                            boolean matchesService = item.isSameAs(activeItem);

                            if (activity.cacheService.contains(filename))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(filename);

                                // If the item is marked as downloaded but its file is not to be
                                // found, reset the item's downloaded flag.

                                if (cacheItem.downloaded && !(checkFiles && activity.localFileExists(filename)))
                                {
                                    activity.cacheService.setDownloaded(filename, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // If the option is enabled, download the items marked as queued

                                if (downloadQueued && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Queued items that are streams or not downloadable stay
                                    // queued. Only real downloadable files are started, without
                                    // autoplay.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        // Start download
                                        activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!serviceIsInActivePlaylist || !matchesService))
                                {
                                    // A playing or streaming mark on an item the service is not on
                                    // is stale and becomes STOPPED. For example, after the service
                                    // moves from item 3 to item 4, item 3 is reset here and item 4
                                    // is marked by the block below.
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // This block runs even when the cache has no record for the file, so
                            // setStatus is called for the service's current item whether or not it
                            // was cached.
                            if (serviceIsInActivePlaylist && matchesService)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // For each item in the playlist, reset the downloaded flag of items
                    // whose file is not to be found

                    int listSize = activity.playlist.size();
                    // Without a bound service only downloaded flags are checked. Play-state marks
                    // are left as they are, since nothing says what is playing.
                    updated = false;
                    for (int index = 0; index < listSize && !isCancelled(); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String filename = item.uri;

                            if (activity.cacheService.contains(filename)
                                    && activity.cacheService.getItem(filename).downloaded
                                    && !(checkFiles && activity.localFileExists(filename)))
                            {
                                activity.cacheService.setDownloaded(filename, false);
                                updated = true;
                            }
                        }
                    }
                }
            }
            else
            {
                updated = false;
            }

            // Boxed because the raw AsyncTask passes its result around as Object. onPostExecute
            // casts it back.
            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updated = (Boolean) result;

            // The redraw is skipped when the task was cancelled, nothing changed, or the view is
            // already gone.
            if (!isCancelled() && updated.booleanValue() && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Returns false for an unbound cache service or an empty name. Otherwise it checks for a file
     * at the path the cache service maps the uri to.
     */
    private boolean localFileExists(String filename)
    {
        return cacheService != null && filename != null && filename.length() > 0
                && new File(cacheService.getLocalPath(filename)).exists();
    }

    /*
     * ----------------------------------------------------------------------------------
     * Lifecycle
     * ----------------------------------------------------------------------------------
    */

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource rather than code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio208509_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // The answer depends on the shared static parentChecker, not on per-instance state.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Wires the views, restores track-info and menu state from the bundle, then takes one of three
     * playlist paths. If the manager is busy it waits for the manager's broadcast. If the track
     * list is expandable it asks the manager to load the saved file. Otherwise it builds the list
     * from resources at once. The service is not bound here; that happens in onStart.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio208509_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated view keep the id of its own layout root instead of being
            // given a new one.
            stub.setInflatedId(View.NO_ID);

            // inflate() returns the inflated view. The GONE fallback only matters if that result
            // is null.
            if (stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons live in the inflated controls, so these lookups must follow the stub
        // inflation.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet resolved, so an already set value is kept.
        if (defaultColor == -1)
        {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        boolean gettingTrackInfo;

        // Restored only on recreation. The dialog text fields are reloaded so onPrepareDialog can
        // refill a dialog the system shows again.
        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // These key strings must match the ones written in onSaveInstanceState character for
            // character, or the values silently come back as null or false.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");

            // Track info counts as involved when a fetch was pending or the info dialog was open.
            // That case calls startPlaylistLoad with 0; otherwise the value is 86400000 ms, which
            // is 24 × 60 × 60 × 1000, one day.
            gettingTrackInfo = pendingTrackInfoItem != null ? true : showingTrackInfo;

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                // Shows the saved title straight away, before the service reconnects and sends
                // fresh text.
                setTrackTitle(statusText);
            }

            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        // Cleared on each creation; only onServiceConnected or refreshAdapter would act on it.
        needsPlaylistRefresh = false;

        // While a load or expansion started by an earlier instance is still running, no new
        // request is sent; its result is left to arrive through playlistReceiver.
        if (!Audio208509_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208509_track_types,
                    R.array.Audio208509_track_files);

            if (playlistExpandable)
            {
                // Only expandable lists get the refresh menu item.
                needRefreshAction = true;

                // Reload the saved playlist, unless it is younger than a day (or track info is shown)
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays and
                // never goes through the manager or its saved file.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio208509/playlist_684916_633959_208509";

                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio208509_track_files,
                        R.array.Audio208509_track_titles,
                        R.array.Audio208509_track_descriptions,
                        R.array.Audio208509_track_types);

                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getRepeatMode();
                // The owning class name is stored on the list along with the modes read from
                // preferences.
                loaded.ownerClassName = getClass().getName();

                playlist = loaded.build();

                // refreshAdapter creates the adapter on first use and restores the saved scroll
                // position.
                refreshAdapter();
            }
        }
        else
        {
            // With a bundle the restored flags are kept. Without one they are recomputed from the
            // resources.
            if (bundle == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio208509_track_types, R.array.Audio208509_track_files);
            }

            // Resumes the spinner for an expansion that is still running. If the menu does not
            // exist yet, showRefreshAction defers it through progressWhenReady.
            if (Audio208509_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyToolbarColors(-1);
    }

    /**
     * Inflates the full menu, then removes what does not apply: share when shareAvailable is
     * false, and refresh when needRefreshAction is false. The base-class overload receives the
     * inflater and false, which its trailing comment marks as disabling Settings.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Don't add the share option if it's not available
        if (shareAvailable)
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

        if (needRefreshAction)
        {
            // Keeping the item lets later showRefreshAction and hideRefreshAction calls swap its
            // action view. A spinner requested before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            // A null reference makes showRefreshAction fall back to recording progressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);    /* Disable Settings */
    }

    /**
     * Runs before each menu display, so the radio items reflect the persisted modes rather than
     * whatever the menu last showed.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set the checked state for the shuffle/repeat modes

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Any mode other than SEQUENTIAL checks the "on" entry.
                int shuffleId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = shuffleModeSubMenu.findItem(shuffleId);
                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                    default:
                        repeatId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = subMenu.findItem(repeatId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for items it fully handles. The two shuffle entries leave handled false, so
     * they also reach the base class after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;
        int menuItemId = menuItem.getItemId();

        switch (menuItemId)
        {
            case R.id.refresh:
            {
                // The scroll position and current track are saved before expansion replaces the
                // list, so refreshAdapter can scroll back to the same row.
                savePlaybackPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.share:
            {
                // Builds the share text from the service's current track when it has one,
                // otherwise from the local list's current item, and finally falls back to a line
                // naming the app.
                String trackDescription = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String urlOrTitle = audioService.getNowPlayingText();

                    // For example, now-playing text "Song A" and an item that shows its uri
                    // "a.mp3" give listening_to formatted with "Song A", then a space, then
                    // "a.mp3". The no-track string itself is never shared.
                    if (urlOrTitle != null
                            && urlOrTitle.length() > 0
                            && !urlOrTitle.equals(getString(R.string.no_track)))
                    {
                        // Just prefix the track title with 'Listening to...'
                        trackDescription = getString(R.string.listening_to, urlOrTitle);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.showsUri())
                    {
                        // Append the track URL if there is one
                        if (trackDescription.length() > 0)
                        {
                            // Append to description separated by a space
                            trackDescription = trackDescription + " ";
                        }

                        trackDescription = trackDescription + item.uri;
                    }
                }
                else if (playlist != null)
                {
                    int position = playlist.getCurrentIndex();

                    // -1 means no current track. describeTrack already wraps its result in
                    // listening_to, so it is not wrapped again here.
                    if (position != -1)
                    {
                        trackDescription = describeTrack(playlist.getCurrentItem());
                    }
                }

                if (trackDescription.length() == 0)
                {
                    trackDescription = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            // Menu choices pass a null message, so unlike the on-screen toggle they show no toast.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
            {
                // The repeat entries need a playlist; without one they fall through to the base
                // class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }

            case R.id.goto_current_track:
            {
                // Answers with the no-current-track toast whatever is playing.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop is sent as a start command carrying the service's own stop action, so
                    // it works through the same path the buttons use.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Called by PlaylistAdapter for a long-pressed row. The group id of each entry encodes the
     * action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info), and the item id carries
     * the row position that onContextItemSelected decodes.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        /* Adapter context menu callback handler */
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        // Get the track at this position, if possible

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null)
        {
            menu.setHeaderTitle(selectedItem.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on voice-capable devices, the same check
        // setRingtoneFromItem repeats.
        if (ringtoneAllowed && isVoiceCapable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Decodes the group id as the action and the item id as the playlist position. Groups 1-4 and
     * 6 match onCreateTrackMenu. Groups 11-19 cover download, cancel, play, pause, stop, rewind
     * and delete for a row. An unknown group or an item id of -1 goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        int position = item.getItemId();

        // Item IDs are set to -1 for submenu items
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:

                    if (ringtoneAllowed)
                    {
                        // The order is write-settings access first, then storage permission. The
                        // request code passed here selects the ringtone type when the flow
                        // finishes.
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:

                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:

                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, position);
                        }
                    }
                    handled = true;
                    break;

                case 4:

                    if (shareAllowed)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                String trackDescription = describeTrack(selectedItem);

                                if (trackDescription.length() == 0)
                                {
                                    trackDescription = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, defaultColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackDescription);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }

                    handled = true;
                    break;

                case 6:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            selectedItem.type.isLiveStream();

                            pendingTrackInfoItem = selectedItem;

                            // pendingTrackInfoItem must be set before showDialog, because
                            // onPrepareDialog reads it to start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;
                    break;

                case 11:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.type.isLiveStream())
                                {
                                    // Groups 11 and 12 differ only in the last startDownload
                                    // argument and the AUTOPLAY extra: true for 11, false for 12.
                                    // Both skip live streams and non-downloadable items.
                                    if (cacheService != null)
                                    {
                                        // Start download via service
                                        cacheService.startDownload(selectedItem.uri, false, true);
                                    }
                                    else
                                    {
                                        // Ask the service to start the download

                                        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);

                                        startService(intent);
                                    }

                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 12:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            if (selectedItem.isDownloadable())
                            {
                                if (!selectedItem.type.isLiveStream())
                                {
                                    if (cacheService != null)
                                    {
                                        // Start download via service
                                        cacheService.startDownload(selectedItem.uri, false, false);
                                    }
                                    else
                                    {
                                        // Ask the service to start the download

                                        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", selectedItem.uri);
                                        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);

                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }

                    handled = true;
                    break;

                case 13:

                    if (playlist != null)
                    {
                        if (cacheService != null)
                        {
                            AudioItem selectedItem = playlist.getItem(position);

                            if (selectedItem != null)
                            {
                                cacheService.cancelDownload(selectedItem.uri);
                            }
                        }
                    }

                    handled = true;
                    break;

                case 14:

                    // Groups 14 and 15 both play the row. playTrackAt hands this list to the
                    // service with the chosen index.
                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 15:

                    playTrackAt(position);

                    getEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;

                case 16:
                {
                    // Pause only if the selected track is the current track

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // Pause acts only when this screen's list is the service's list and the
                        // row is its current index. Any other row is ignored but still reported as
                        // handled.
                        boolean canPause = (playlist.isSameAs(servicePlaylist)) && (playlist.isCurrentIndex(position));

                        if (canPause)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }

                case 17:
                {
                    // Stop only if the selected track is the current track

                    if (audioService != null && playlist != null)
                    {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean canStop = (playlist.isSameAs(servicePlaylist)) && (playlist.isCurrentIndex(position));

                        if (canStop)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }

                    handled = true;
                    break;
                }

                case 18:
                {
                    // Rewind the selected track: seek the service if it's the current track,
                    // and reset the position in the cache.

                    if (audioService != null && playlist != null)
                    {
                        boolean rewound = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        // For the current track, both the player and the stored cache progress go
                        // to 0. For any other row only the cache progress is reset, which needs
                        // the cache service to be bound.
                        boolean isCurrent = (playlist.isSameAs(servicePlaylist)) && (playlist.isCurrentIndex(position));

                        if (isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }

                            rewound = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(position), 0);
                                rewound = true;
                            }
                        }

                        if (rewound)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    handled = true;
                    break;
                }

                case 19:

                    if (playlist != null)
                    {
                        AudioItem selectedItem = playlist.getItem(position);

                        if (selectedItem != null)
                        {
                            if (cacheService != null)
                            {
                                // Deletes the cached file directly when bound, otherwise asks
                                // AudioCacheService through a DELETE intent with the item's uri.
                                cacheService.deleteItem(selectedItem.uri);
                            }
                            else
                            {
                                // Ask the service to delete the cached file

                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", selectedItem.uri);

                                startService(intent);
                            }
                        }
                    }

                    handled = true;
                    break;

                default:
                    // Unknown groups go to the base class, which decides whether the selection
                    // counts as handled.
                    handled = super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Resumes the ringtone flow using the position parked in pendingRingtoneType. A denied or
     * empty result does nothing visible. The pending fields are cleared on every path, including
     * unknown codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_RINGTONE_PERMISSION:
                // An empty grantResults array, as happens when the request is interrupted, counts
                // as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Undoes onStart. It saves the list when expandable and the manager is idle, cancels the cache
     * task, unbinds the audio service and unregisters all three receivers, so no broadcast reaches
     * a stopped screen.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Save the in-memory playlist unless the playlist manager is loading

        if (playlistExpandable && !Audio208509_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The save is skipped while the manager is busy, because the manager's shared playlist
            // slot is in use by that load or expansion.
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceBinding counts too, because bindService was already called even if
        // onServiceConnected has not run yet. Unbinding drops that pending connection.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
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

        // Forget the cached views

        trackTitleView = null;
        // Clearing seekBar also ends the one-second update loop, since its next run finds seekBar
        // null and does not post itself again. hideRefreshAction then clears progressWhenReady as
        // well.
        seekBar = null;

        // Reset UI

        hideRefreshAction();
    }

    /**
     * Applies only to expandable lists. An EXPANDED status expands again, a SAVED status reloads
     * the saved file under the one-day age limit, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refresh the current playlist, if needed

        if (playlistExpandable)
        {
            AdHelper.refresh();

            // The status is read from the manager's persisted state, so it reflects work done
            // while this screen was stopped.
            PlaylistStatus status = Audio208509_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Reads the player type, binds the audio service with a START action, and registers the three
     * receivers. Each step is guarded, so a second onStart before onStop neither binds nor
     * registers twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Read the player type from the preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to the audio service
        if (!serviceBound && !serviceBinding)
        {
            // Set before bindService so onStop can unbind even if the connection has not completed
            // yet.
            serviceBinding = true;

            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START",
                    null, this, AudioService.class);

            // Set the startup player

            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
            // arrives later on the main thread.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Attach the audio receiver if needed
        if (audioReceiver == null)
        {
            // Matches the five actions AudioServiceReceiver branches on. CATEGORY_DEFAULT has to
            // match the category the broadcasts are sent with.
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Attach the ringtone receiver if needed
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Attach the playlist receiver if needed
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // On the first start audioService is still null, so this only disables the bar;
        // onServiceConnected runs it again once the service exists.
        updateSeekBar();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the scroll position and current track every time the screen leaves the foreground, so
     * refreshAdapter can restore them later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Stops blinking and cancels any running track-info fetch. cancel(true) also interrupts the
     * task's thread if it is running.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (blinkController != null)
        {
            blinkController.stop();
        }

        // Forget about the track info task, if any
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped here; unbinding already happened in onStop.
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Records the retain request before delegating to the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        // Remember the item whose track info is being fetched, if any
        if (pendingTrackInfoItem != null)
        {
            // Note: AsyncTask can't be saved.
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is open.
        // Otherwise no offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    /*
     * ----------------------------------------------------------------------------------
     * GUI
     * ----------------------------------------------------------------------------------
    */

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int toolbarColor)
    {
        // A mutedColor of -1 means the swatch gave no muted color. Then only the control colors
        // are reapplied and the bar background is kept.
        if (mutedColor != -1)
        {
            this.toolbarColor = mutedColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // The toolbarColor parameter is passed here, not the field of the same name. A value of -1
        // sends applyToolbarColors back to the theme.
        applyToolbarColors(toolbarColor);
    }

    /**
     * Sets controlColor from the swatch or, for -1, from the toolbar theme, keeping the previous
     * value when no theme attribute resolves. It then derives indicatorColor for contrast and
     * tints every transport view.
     */
    private void applyToolbarColors(int swatchColor)
    {
        // Same color for control and seekbar thumb
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // A resource id of 0 means the attribute is not defined in the current theme.
            if (toolbarTheme != 0)
            {
                controlColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
            }
        }
        else
        {
            controlColor = swatchColor;
        }

        // Default to the same color for now

        indicatorColor = controlColor;

        // Adjust the indicator color to provide contrast where needed

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            // Starts as a copy of controlColor and is then replaced by a theme-derived contrast
            // color whenever the toolbar theme resolves.
            indicatorColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), controlColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null)
        {
            // SRC_IN paints the icon in the given color while keeping its alpha shape.
            playImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null)
        {
            pauseImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);

        if (prevImageView != null)
        {
            prevImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);

        if (nextImageView != null)
        {
            nextImageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImageView != null)
        {
            shuffleImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImageView != null)
        {
            repeatImageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null)
        {
            textView.setTextColor(controlColor);
        }
    }

    /**
     * Handles only the return from the write-settings screen. resultCode is not consulted; access
     * is rechecked with canWriteSettings instead.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // If returning from write settings dialog, request storage permission if needed
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                // Both pending values must still be set, so a request cleared in the meantime is
                // not resumed.
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                // Cancel the request
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it fills the inflated view
     * from the trackInfo fields and hides each section whose text is empty. For the progress
     * dialog it starts the fetch that suits the item: stream metadata, an asset file descriptor,
     * or a plain uri. Each fetch path ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);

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

                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);

                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section's heading, divider and text are shown or hidden together, so an
                // empty artist leaves no heading without text under it.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (lineView != null) lineView.setVisibility(View.VISIBLE);

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out the new text.
                        // An offset applied before layout could be clamped against old content.
                        final ScrollView scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView1 != null)
                        {
                            scrollView1.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView1.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (lineView != null) lineView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            // Start an async task to get the track info for the pending item

            final AudioItem item = pendingTrackInfoItem;

            if (item != null)
            {
                // For live streams the metadata fetch is skipped when isNewBadHtml() finds the
                // stream whose fetch failed last time. The dialog then opens with empty stream info.
                if (item.type.isLiveStream())
                {
                    // Read the stream's metadata, unless it was read last time

                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;

                        // The callback carries the item, so the result can be matched to it when
                        // the task reports back.
                        HtmlTask.ItemCallback listener = new Audio208509_TrackResultCallback(this, item);

                        HtmlTask htmlTask = new HtmlTask(listener);
                        trackInfoTask = htmlTask;
                        // The task gets the stream uri and reports through the callback.
                        // trackInfoTask lets a cancel of the progress dialog stop it.
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Without a fetch, the empty result goes straight to showTrackInfo, which
                        // removes the progress dialog and opens an info dialog with no stream
                        // status.
                        showTrackInfo(item, TrackResult.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;

                    TrackInfoCallback listener = new Audio208509_TrackInfoHandler(this, item);

                    // Assets are read through a file descriptor; any other item's uri goes to
                    // FileTrackInfoTask.
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String filename = item.uri;
                            String album = playlist != null ? playlist.folder : null;

                            // For example, folder "music" and file "a.mp3" give "music/a.mp3". A
                            // null or empty folder leaves just "a.mp3".
                            String path = album != null && !("".equals(album)) ? album + "/" + filename : filename;

                            // openFd throws IOException for a missing asset or one stored
                            // compressed in the package.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e)
                        {
                            // The empty result is posted rather than shown inline, so it runs
                            // after this onPrepareDialog call has returned.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Non-asset items pass their uri unchanged to the file-based task.
                        FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Nothing to get info for
                if (handler != null)
                {
                    // With nothing to fetch, the progress dialog is removed on a later turn of the
                    // main loop rather than during its own preparation.
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Each managed dialog is created once and reused. Closing the info dialog in any way clears
     * showingTrackInfo, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the same
                // view later.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                            .a()
                            .a(trackInfoView)
                            .a(new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialogInterface, int w)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                public void onCancel(DialogInterface dialogInterface)
                                {
                                    showingTrackInfo = false;
                                }
                            })
                            .b();
                break;

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next request builds a fresh one. With no task running, the dialog simply closes.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Marks position as current in the local list. If the adapter has an item there and the
     * service exists, it gives the service this playlist and sends a play intent carrying the
     * track index. It binds again when no connection is held; otherwise it refreshes the seek bar.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so a position the adapter cannot serve stops the
        // play request here.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (selectedItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached view makes updateSeekBar copy the new now-playing text into the
            // title.
            trackTitleView = null;

            // The play intent doubles as the bind request when no connection is held.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Preferences win: whenever getSharedPreferences returns an object, the stored REPEAT_MODE
     * name (default OFF) is used. The playlist, service and OFF fallbacks apply only when that
     * object is null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            String defaultStr = Playlist.RepeatMode.OFF.name();
            String modeStr = sharedPreferences.getString("REPEAT_MODE", defaultStr);

            // valueOf throws when the stored string is not a RepeatMode constant name, so only
            // enum names may ever be written under this key.
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the
     * default. valueOf throws on a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            String defaultStr = Playlist.ShuffleMode.SEQUENTIAL.name();
            String modeStr = sharedPreferences.getString("PLAYLIST_MODE", defaultStr);

            shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Writes to this activity's own private preferences (getPreferences), separate from the file
     * holding the shuffle and repeat modes. refreshAdapter reads listIndex back.
     */
    private void savePlaybackPosition()
    {
        // Saves the list scroll position and the playlist's player state and current track

        if (layoutManager != null)
        {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
            if (firstItem == -1)
            {
                firstItem = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstItem);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for every service-driven UI update. It is true only when the service exists, this
     * screen has a list, and isSameAs matches the two lists.
     */
    private boolean isCurrentPlaylistActive()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Hands the given playlist to the service, carrying over the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Example: the service is playing item "b" at index 4 of its list, and the new list holds
        // "b" at index 2. activePosition becomes 2, newPlaylist's current index is set to 2, and
        // the list is then handed to the service.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null)
            {
                Playlist.prepare();

                // Compared against the field playlist, which both receiver callers have already
                // set to newPlaylist. An equal list needs no index fix, only the player-state
                // copy.
                if (!audioPlaylist.isEqualTo(playlist))
                {
                    // A service list unrelated to the new one is left alone, and nothing is handed
                    // over.
                    if (!audioPlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // If the service is currently playing an item at a known
                    // position, use that

                    int activePosition = audioPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is the one
                    // the service reports as current. Otherwise the current item is searched in
                    // the new list, first as an item and then by its uri.
                    if (activePosition == -1 || !AudioItem.areSame(
                                audioPlaylist.getItem(activePosition), audioService.getCurrentItem()))
                    {
                        // Otherwise try the service's currently playing item.

                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            // Try first to find an identical item in the new list
                            activePosition = newPlaylist.indexOf(currentItem);

                            if (activePosition == -1)
                            {
                                // If not found, find an item with the same filename

                                activePosition = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else
                        {
                            activePosition = -1;
                        }
                    }

                    // Only a position that isValidIndex accepts is applied, so an unmatched search
                    // leaves newPlaylist's current index as it was.
                    if (newPlaylist.isValidIndex(activePosition))
                    {
                        newPlaylist.setCurrentIndex(activePosition);
                    }
                }

                // Copies the live playback state so the rows show the same status as the service.
                newPlaylist.playerState = audioService.getState();
            }

            // A bound service with no list also receives the new list here, with startIndex 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Builds "title (artist, year, album) uri" from whichever parts are present and wraps the
     * result in listening_to. For example, title "Song", no artist, year "1999" and album "Live"
     * give "Song (1999, Live)". With no title only the uri, or an empty string, is used, and no
     * uri suffix is added.
     */
    private String describeTrack(AudioItem item)
    {
        String trackDescription = "";

        if (item != null)
        {
            trackDescription = item.title;

            if (trackDescription != null && trackDescription.length() > 0)
            {
                String artistName = item.artist;
                // groupName holds item.year, so the year fills the middle slot.
                String groupName = item.year;
                String albumName = item.album;

                boolean hasArtist = (artistName != null && artistName.length() > 0);
                boolean hasGroup = (groupName != null && groupName.length() > 0);
                boolean hasAlbum = (albumName != null && albumName.length() > 0);

                if (hasArtist || hasGroup || hasAlbum)
                {
                    trackDescription += " (";

                    if (hasArtist)
                    {
                        trackDescription += artistName;

                        if (hasGroup)
                        {
                            trackDescription += ", " + groupName;
                        }

                        if (hasAlbum)
                        {
                            trackDescription += ", " + albumName;
                        }
                    }
                    else if (hasGroup)
                    {
                        trackDescription += groupName;

                        if (hasAlbum)
                        {
                            trackDescription += ", " + albumName;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackDescription += albumName;
                    }

                    trackDescription += ")";
                }

                // Append track URL if there is one
                if (item.showsUri())
                {
                    if (trackDescription.length() > 0)
                    {
                        // Append to description separated by a space
                        trackDescription += " ";
                    }

                    trackDescription += item.uri;
                }
            }
            else
            {
                // An untitled item falls back to its uri. Because this branch skips the showsUri
                // suffix, the uri is not appended twice.
                trackDescription = item.uri != null && item.uri.length() > 0
                        ? item.uri : "";
            }
        }

        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Lowercasing the fixed word gives the same event name on every call.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewBadHtml(String html)
    {
        // A null uri is never new. Otherwise the uri is compared with the one whose metadata fetch
        // failed last.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Completion point for every track-info fetch, called by the callbacks or directly with
     * TrackResult.empty(). It clears the task fields at once, then on the main thread removes the
     * progress dialog, fills the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(AudioItem item, TrackResult trackInfo)
    {
        // Cleared before posting, so a cancel arriving in between finds no task and only closes
        // the dialog.
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            final AudioItem _item = item;
            final TrackResult _trackInfo = trackInfo;

            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Fill the dialog fields with the track info (used by onPrepareDialog()) and show it

                    if (_trackInfo != null && _trackInfo != TrackResult.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (_trackInfo.getSongTitle().length() > 0)
                        {
                            // For example, item title "Station" and song title "Track X" give
                            // "Station", two line separators, then "Track X". An empty song title
                            // leaves just "Station".
                            trackInfoTitle = _item.title + newLine + newLine + _trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = _item.title;
                        }

                        // A nonzero online value selects the online status line. Current and
                        // unique listeners, peak, maximum and bitrate then follow on separate
                        // lines, in the argument order each format string expects.
                        trackInfoShoutcast = (_trackInfo.online != 0 ? getString(R.string.metadata_status_online) + newLine : getString(R.string.metadata_status_offline) + newLine)
                                + getString(R.string.metadata_current_listeners, _trackInfo.currentListeners, _trackInfo.uniqueListeners) + newLine
                                + getString(R.string.metadata_peak_listeners, _trackInfo.peakListeners) + newLine
                                + getString(R.string.metadata_max_listeners, _trackInfo.maxListeners) + newLine
                                + getString(R.string.metadata_bitrate, _trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = _item.title;

                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // Artist, album and year are always blanked, so their sections are hidden and
                    // the dialog shows only title, stream status and description.
                    trackInfoDescription = _item.description;

                    // Each new dialog opens at the top; only a restored dialog uses a saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);

                    String html = _item.uri;

                    isNewBadHtml(html);
                }
            });
        }
    }

    /**
     * Seeds the manager's shared slot with a list built from an expander that has only the name
     * and current modes set. It then asks the manager service to expand the tracks from the four
     * resource arrays and save them to the named file. The spinner starts at once and stops when
     * the receiver gets PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio208509_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio208509/playlist_684916_633959_208509";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();

        expander.ownerClassName = getClass().getName();

        // Must precede startService, because the manager reads this slot rather than a playlist
        // carried in the intent.
        Audio208509_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio208509_track_files);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio208509_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio208509_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio208509_track_types);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208509_playlist.json");

        // Asks the manager to save after expanding, which is why the PLAYLIST_EXPANDED handler
        // does not save.
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, answered by PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 86400000 (24 × 60 × 60 × 1000 ms) or 0.
     */
    private void startPlaylistLoad(long maxAgeMs)
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.LOAD", null,
                this, Audio208509_PlaylistManager.class);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208509_playlist.json");

        // Passed as a long, so the manager must read it with a long getter.
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);

        startService(intent);
    }

    /**
     * Publishes the current list through the manager's static slot before starting the service.
     * The SAVE request carries only the file name, and its PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.SAVE", null,
                this, Audio208509_PlaylistManager.class);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208509_playlist.json");

        // Must come before startService, because the manager takes the list to write from this
        // slot.
        Audio208509_PlaylistManager.setLoadedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter the first time and otherwise swaps in the current list. It then restores
     * the saved scroll position and, when a refresh was requested, may start track 0.
     */
    private void refreshAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio208509));

            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to previously saved position

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                // Reads the row saved by savePlaybackPosition, defaulting to 0.
                int lastIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }

            // Play the first track if a refresh was requested and the service is ready

            if (needsPlaylistRefresh && playlist != null && audioService != null)
            {
                boolean serviceIsPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // For example, a stopped service starts track 0, a service paused on another list
                // starts track 0, and a service paused on this list is left paused.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !serviceIsPlayingThisPlaylist))
                {
                    playTrackAt(0);
                }

                // Cleared even when nothing was played, so the refresh request is used once.
                needsPlaylistRefresh = false;
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // Cache title so it can be saved with the instance state

        statusText = title;

        // Looked up lazily because onStop and playTrackAt clear the reference.
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Caches currentTimeView, which the blink timer also uses; until this runs, blinking has no
     * view to toggle.
     */
    private void setCurrentTime(String time)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Shows pause while playing and play otherwise. A true argument is downgraded when the service
     * is playing another list, so that playback never appears as playing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // isPlaying must not be true if the service is playing a different playlist
        if (isPlaying && !isCurrentPlaylistActive())
        {
            isPlaying = false;
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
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
            if (isPlaying)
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
     * Applies the shuffle mode to the local list and the service list, shuffles each one on
     * SHUFFLE, updates the icon, persists PLAYLIST_MODE and optionally shows a toast. Choosing
     * SEQUENTIAL only changes the mode fields; no order is restored here.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Attempt to set in current playlist

        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // Attempt to set in service list, if any

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Shuffle the service playlist too unless it matches the in-memory playlist

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffling is skipped when hasSameOrder reports that the service list already has
                // the just-shuffled local order. With no local list, the service list is always
                // shuffled.
                boolean needsShuffle = (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist));
                if (needsShuffle)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The icon shows the requested mode whether or not either list existed.
        updateShuffleIcon(mode);

        // Save new mode to shared preferences

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                // Stored as the enum name, which getShuffleMode reads back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode rather than by editing its list
     * directly. The mode is then stored under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Save new mode to shared preferences

        SharedPreferences sharedPreferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Ignores null or empty messages. Otherwise it reuses one short toast and only changes its
     * text.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is created lazily with empty text and reused from then on.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon in controlColor, ALL_TRACKS the plain repeat icon in
     * controlColor, and OFF the plain icon in indicatorColor, so ALL_TRACKS and OFF differ only by
     * tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            Drawable drawable;

            switch (mode)
            {
                case ONE_TRACK:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;

                case ALL_TRACKS:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);

                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;

                case OFF:
                default:

                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * SHUFFLE only retints whatever drawable the view already holds. SEQUENTIAL sets the shuffle
     * icon and tints it with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            Drawable drawable;

            switch (mode)
            {
                case SHUFFLE:

                    imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

                    break;

                case SEQUENTIAL:
                default:

                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);

                    imageView.setImageDrawable(drawable);
                    imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * A one-second tick that schedules itself. It copies the service position into the bar and the
     * elapsed time, and posts itself again only while the service reports playing, so a pause or
     * stop ends the loop.
     */
    private Runnable seekBarUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getPosition();

                // Reflect the playback position in the seekbar and elapsed time

                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                // If service is still playing, post an update in a second

                if (audioService.isPlaying())
                {
                    // Posted on the seek bar's own queue, so the tick runs on the main thread.
                    seekBar.postDelayed(seekBarUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks up the bar again, then either enables it with duration, position, total time and a
     * seek listener when this screen's list is active, or disables it when another list or no
     * service is in charge.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            // Both conditions are needed: a bound service playing another screen's list must not
            // be seekable from here.
            if (audioService != null && isCurrentPlaylistActive())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The max is set from the duration before any progress, so progress values
                    // fall within the new range.
                    seekBar.setMax(audioService.getDuration());

                    // Show the currently playing track title

                    if (trackTitleView == null)
                    {
                        // Only fills the title when the cached view was cleared, as playTrackAt
                        // and onStop do, so a title set by a broadcast is not overwritten on every
                        // refresh.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Show progress and elapsed time

                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Show duration

                    int duration = audioService.getDuration();

                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    // If still playing, post a delayed update in a second

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. It reads the current audioService
                // field, so it follows later reconnects.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags act. The programmatic setProgress calls from broadcasts
                        // and the updater arrive with fromUser false and do not seek.
                        if (fromUser && audioService != null)
                        {
                            // Seek only if the current playlist is active
                            if (isCurrentPlaylistActive())
                            {
                                audioService.seekTo(progress);
                            }

                            // Update the time display even if not active
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);

                // Update the play and pause icons

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // No service playlist to control

                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant it
     * receives. A back press or outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio208509.this)
                .b(message)
                .a(clickListener)
                .b(clickListener)
                .setOnCancelListener(cancelListener)
                .b()
                .show();
    }

    /**
     * Row tap from PlaylistAdapter. Negative positions are ignored; any other position starts that
     * track.
     */
    @Override
    public final void onItemClick(int position)
    {
        // Ignore invalid positions
        if (position >= 0)
        {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Swaps in the progress layout when the menu item exists. Otherwise it sets progressWhenReady
     * so onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and also drops a deferred request, so a later menu build does not start
     * one.
     */
    void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.setActionView(null);
        }

        progressWhenReady = false;
    }

    /**
     * Dispatches the transport buttons by view id. Play always hands this screen's list to the
     * service. Previous and next go to the service only when its list is this one; otherwise they
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // This overwrites whatever list the service held, so pressing play here takes
                    // over playback from any other screen.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // For example, current index 3 starts track 3. With no playlist, index 0 is
                    // sent.
                    int initialTrack = playlist != null
                            ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", initialTrack);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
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
                // With another list active, previous only moves the local current index, without
                // starting playback.
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Move to the previous track in the local playlist
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistActive())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    // Move to the next track in the local playlist
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle mode toggles (repeat has 3 modes)

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Shuffle toggles between its two modes, while repeat cycles through three.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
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
}
