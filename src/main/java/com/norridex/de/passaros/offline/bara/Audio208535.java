/*
 * Drives a playlist screen for audio playback: it gets a playlist either built at once from
 * resource arrays or loaded, expanded and saved as a JSON file by a playlist-manager service,
 * shows it in a RecyclerView, and sends play, pause, stop, previous and next commands to a bound
 * AudioService as startService intents. The service reports back through broadcasts, and inner
 * receivers turn them into the title, seek bar, play/pause buttons and list redraws. Shuffle and
 * repeat modes are stored in SharedPreferences and pushed into both the local playlist and the
 * service's playlist. A per-track context menu covers setting a ringtone, notification or alarm
 * sound after permission steps, sharing, a track-info dialog and cache actions. onStart binds the
 * service and registers the receivers; onStop undoes both and saves an expandable playlist.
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

public class Audio208535 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Name of the preferences file that holds the shuffle and repeat modes. It is separate from
     * the per-activity file returned by getPreferences, which savePlaybackPosition uses for the
     * list scroll index and player state.
     */
    private static final String SHARED_PREFS_NAME = "com.norridex.de.passaros.offline.bara.AudioActivity";
    /**
     * The two mode keys store an enum constant's name() and are read back with valueOf, so
     * renaming a constant of Playlist.ShuffleMode or Playlist.RepeatMode makes an already stored
     * value throw IllegalArgumentException on the next read.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the per-activity preferences written by savePlaybackPosition; refreshPlaylistView
     * reads the list index back to scroll the list to where it was.
     */
    private static final String NOW_PLAYING_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";
    /**
     * Keys from here down are saved-instance-state Bundle keys: onSaveInstanceState writes them
     * and onCreate restores them, so the track-info dialog, status text and refresh spinner
     * survive recreation.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATUS_TEXT = "StatusText";
    private static final String LAST_BAD7_HTML = "LastBad7Html";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog and onPrepareDialog: the
     * track-info result dialog, and the indeterminate progress dialog shown while that info is
     * fetched.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_GET_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen started with startActivityForResult and
     * checked in onActivityResult.
     */
    private static final int REQUEST_CODE_CHANGE_SETTINGS = 50;
    /**
     * Request codes passed to requestPermissions for storage access, one per sound type;
     * requestStoragePermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * -1 means not resolved yet; onCreate then fills it from AppInfo.getDefaultColor, and the
     * share paths pass it to AppInfo.getAppName for the fallback text.
     */
    int defaultTint = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop so a background cache scan does not outlive the visible
     * screen.
     */
    private CacheStateTask cacheTask;
    private boolean cacheBound;
    /**
     * Set by cacheConnection once the cache service binds. While it is null, the download and
     * delete actions fall back to sending intents with startService.
     */
    private AudioCacheService cacheService;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand; it
     * decides whether onCreate, onRestart and onStop go through the manager, and it is kept in the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next point where both the playlist and the service are available
     * (onServiceConnected or refreshPlaylistView) starts track 0 and clears the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * -1 in both fields means no pending request. The request field holds one of the three sound
     * request codes. The type field receives the playlist position from onContextItemSelected,
     * despite its name, and setAsSound reads it as the position.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;
    /**
     * Assigned in onServiceConnected and cleared in onDestroy; every use checks it for null
     * because broadcasts and clicks can come before binding completes.
     */
    private AudioService audioService;
    /**
     * Refreshed from PodcastPreferences on every onStart; the intents built here still send
     * PLAYER_TYPE 0 themselves.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the text of the current one instead of queuing
     * behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Both tints keep this starting value until applyThemeColors runs. normalTint colours the
     * transport buttons and time and title texts; activeTint colours the shuffle and repeat
     * indicators, and updateShuffleIndicator and updateRepeatIndicator switch between the two per
     * mode.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;
    /**
     * Feature switches for the context menu; onCreateTrackMenu adds an entry only when its switch
     * is on, and onContextItemSelected checks the same switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused-time blink; the blink runnable shows the time view when it is true and
     * then flips it, so the view alternates on each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created during activity construction, so it posts to the main thread's Looper; it is used to
     * move dialog and toast work from callbacks onto the UI thread.
     */
    private final Handler handler = new Handler();
    // Toggles the current time display while playback is paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The time view is looked up lazily by setCurrentTimeText, so it can still be null on
            // the first ticks. The runnable is started on the Paused state and stopped on
            // Preparing, Playing, Stopped and in onDestroy, and those stop paths make the view
            // visible again.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays. Each run re-posts itself through
     * seekBar.postDelayed only if isPlaying is still true, so the loop ends by itself after a
     * pause or stop, and after onStop nulls the seek bar the first null check ends it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                SeekBar seekBar = Audio208535.this.seekBar;
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known. The text then shows 0:00,
                    // and the SeekBar clamps the -1 progress to its minimum of 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested marks a bindService call
     * that is still in flight, so onStart and playTrackAt do not bind a second time. onStop clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder holds the service behind serviceReference, and get() returns the
            // instance. audioService has to be set before updateSeekBar, which reads it.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused when the activity connects would otherwise blink
            // only after a later Paused broadcast reaches AudioServiceReceiver.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunnable != null) {
                    blinkRunnable.start();
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, takes this screen's list with
                    // autoplay off, so binding alone starts nothing.
                    if (oldPlaylist == null || oldPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // When the service already holds an equivalent list, the activity adopts
                        // the service's instance and gives it to the adapter, so the current index
                        // and state set by the service show in the rows. A different list is left
                        // with the service untouched.
                        if (playlist.isSameAs(oldPlaylist)) {
                            playlist = oldPlaylist;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(oldPlaylist);
                            }

                        }
                    }
                    // A refresh that finished before the service was bound is played here, now
                    // that both sides exist.
                    if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
            }
            // The indicators are redrawn from stored preferences because the service's own mode
            // may differ from what the user last chose.
            updateShuffleIndicator(loadPlaylistMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };

    /**
     * Builds the text for sharing a track, wrapped in the listening_to string. With a title, the
     * present artist, album and year follow in parentheses, and the uri is appended when the item
     * asks for it; with no title, the uri alone is used. A null item or one with neither title nor
     * uri gives listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String mainText = item.title;
            if (mainText != null && mainText.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parts appear in the order artist, album, year, joined by ", ". For example
                // title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)";
                // with only a year it gives "Song (1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    mainText += " (";
                    if (hasArtist) {
                        mainText += artist;
                        if (hasAlbum) {
                            mainText += ", " + album;
                        }
                        if (hasYear) {
                            mainText += ", " + year;
                        }
                    } else if (hasAlbum) {
                        mainText += album;
                        if (hasYear) {
                            mainText += ", " + year;
                        }
                    } else if (hasYear) {
                        mainText += year;
                    }
                    mainText += ")";
                }
                if (item.showsUri()) {
                    if (mainText.length() > 0) {
                        mainText += " ";
                    }
                    mainText += item.uri;
                }
                title = mainText;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request code and track position before anything else, because the dialog
     * callbacks and onRequestPermissionsResult only have these fields to find the work again. If
     * the permission is already granted the sound is set at once; if the user denied it before, a
     * rationale dialog comes first; otherwise the system prompt is shown directly. A granted
     * prompt continues in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int soundType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = soundType;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio208535.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    // Declining clears both pending fields, so a later permission
                                    // result or settings return cannot act on a stale request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held: each of the three codes maps to its RingtoneManager type,
            // and the track position comes from pendingPermissionType. Any other code does
            // nothing, and the pending fields are cleared in every case.
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is at most freshness
     * milliseconds old. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, and the second one starts expandPlaylist.
     */
    private void loadPlaylistFile(long freshness) {
        Intent load = new Intent("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.action.LOAD", null,
                this, Audio208535_PlaylistManager.class);
        load.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208535_playlist.json");
        load.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", freshness);
        startService(load);
    }


    /**
     * Fills the trackInfo fields that onPrepareDialog shows. Only a result that is not the very
     * object returned by TrackResult.empty() counts as real. With a song title, the title text
     * becomes the item title, a blank line and the song title. The second field gets five lines:
     * online or offline, current and unique listeners, peak listeners, max listeners and bitrate,
     * where a nonzero online value picks the online text.
     */
    void applyTrackInfo(AudioItem item, TrackResult result) {
        if (result != null && result != TrackResult.empty()) {
            String newline = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + result.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast =
                    (result.online != 0 ?
                            getString(R.string.metadata_status_online) :
                            getString(R.string.metadata_status_offline))
                            + newline
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)
                            + newline
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                            + newline
                            + getString(R.string.metadata_max_listeners,
                            result.maxListeners)
                            + newline
                            + getString(R.string.metadata_bitrate,
                            result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so onPrepareDialog hides those three
        // sections after any fetch; the description comes from the item whatever the result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from the track-info callback objects that receive this activity. The loader and
     * pending item are cleared first, so onSaveInstanceState no longer stores a finished request.
     * The dialog work is posted to the main-thread handler, where the progress dialog is removed,
     * the fields are filled, the scroll is reset to the top and showingTrackInfo is set before
     * showDialog, because onPrepareDialog reads all of them.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        trackInfoLoader = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    applyTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ID_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL and any other mode draw the shuffle icon with activeTint; SHUFFLE keeps the
     * current icon and switches to normalTint, so the two states differ only by colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local list and to the service's list. The service's list is shuffled
     * again only when there is no local list or hasSameOrder says the two orders differ, so a list
     * that already matches the freshly shuffled local one keeps that order. commit() writes the
     * mode synchronously, which lets the next loadPlaylistMode in onClick see the new value at
     * once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist oldPlaylist = null;
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !oldPlaylist.hasSameOrder(playlist)) {
                    oldPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF draws the plain repeat icon in activeTint. ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the plain icon, both ending with normalTint, so one-track and all-tracks
     * differ by icon shape.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tint = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeat.setColorFilter(tint);
                    repeat.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the local list through its field, and
     * commit() stores it synchronously so the repeat button's next click cycles from the new
     * value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The one click listener is given to both the a and b calls, and its own switch on which
     * decides between BUTTON_POSITIVE and the rest. The cancel listener handles a dismissal
     * without any button.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .b(message)
                .a(onClickListener)
                .b(onClickListener)
                .setOnCancelListener(onCancelListener)
                .b()
                .show();
    }

    /**
     * The pause button shows only while the service plays and holds this screen's list; in every
     * other case the play button shows. The buttons are looked up lazily because this can run
     * before onCreate has stored them.
     */
    private void updateControlsVisibility(boolean playing) {
        if (playing && isPlayingPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. onPrepareDialog starts a stream
     * metadata fetch only in that case, and for the stored uri it shows an empty result without a
     * fetch.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Needed when the app cannot write system settings. The positive button opens the system
     * write-settings screen for this package, and onActivityResult for
     * REQUEST_CODE_CHANGE_SETTINGS then goes on to requestStoragePermission with the pending
     * values. Any other button or a cancel clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int soundType) {
        pendingPermissionRequest = requestCode;
        pendingPermissionType = soundType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent write = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:com.norridex.de.passaros.offline.bara");
                                write.setData(uri);
                                startActivityForResult(write, REQUEST_CODE_CHANGE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                    }
                }
        );
    }

    /**
     * Puts a freshly loaded or expanded list into the service while keeping the service's place in
     * it. If the service list equals the activity's current one, only the player state is copied.
     * Otherwise a service list that is not the same playlist as the new one stops the method with
     * nothing replaced, so playback of another list is not disturbed. A service with no list
     * simply takes the new one.
     */
    private static void applyPlaylist(Audio208535 parent, Playlist newPlaylist) {
        if (parent.audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = parent.audioService.getPlaylist();
            if (oldPlaylist != null) {
                int oldIndex = -1;
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo(parent.playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The index kept is the service list's current index when that slot holds the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. For example, old index 3 holding a
                    // different item, with the playing uri found at 5 in the new list, gives
                    // current index 5.
                    oldIndex = oldPlaylist.getCurrentIndex();
                    AudioItem oldItem = null;
                    if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), parent.audioService.getCurrentItem())) {
                        oldItem = parent.audioService.getCurrentItem();
                        if (oldItem != null) {
                            oldIndex = newPlaylist.indexOf(oldItem);
                            if (oldIndex == -1) {
                                oldIndex = newPlaylist.indexOf(oldItem.uri);
                            }
                        } else {
                            oldIndex = -1;
                        }
                    }
                    // An index of -1, or one past the new list's end, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(oldIndex)) {
                        newPlaylist.setCurrentIndex(oldIndex);
                    }
                }
                newPlaylist.playerState = parent.audioService.getState();
            }
            parent.audioService.setPlaylist(newPlaylist);
            parent.audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages show nothing; the single Toast is created with empty text on first
     * use and then only has its text replaced.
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
     * c == -1 means no text colour was supplied, so normalTint comes from the toolbar_theme
     * attribute, and keeps its previous value when that attribute resolves to 0. activeTint starts
     * equal to normalTint and becomes toSecondaryColor of the theme value when the attribute
     * exists. onCreate calls this with -1 and onToolbarSwatchReady with the swatch's text colour.
     */
    private void applyThemeColors(int c) {
        if (c == -1) {
            int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                normalTint = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, id));
            }
        } else {
            normalTint = c;
        }
        activeTint = normalTint;
        int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            activeTint = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, id), normalTint);
        }
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalTint);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalTint);
        }
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start with activeTint here; updateShuffleIndicator and
        // updateRepeatIndicator later re-tint them to match the stored modes.
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalTint);
        }
    }

    /**
     * position is a playlist index and soundType a RingtoneManager type. Each failure shows a long
     * toast: storage not mounted, no playlist, invalid index or null item, a live stream, or a
     * ringtone on a device without telephony. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int position, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Needs recyclerView from onCreate, since it is read without a null check. The item comes from
     * the adapter, and nothing is sent unless that item and the service exist. The service is
     * handed this list with autoplay off and is told to play TRACK_INDEX. titleView is nulled so
     * the next updateSeekBar fetches the new now-playing text. An unbound activity binds with the
     * same intent, marking bindRequested so onStart will not bind again.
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
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio208535.this,
                    audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their captions; any other value throws
     * IllegalArgumentException, so callers must pass one of those types.
     */
    private String getSoundTypeName(int soundType) {
        String caption;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                caption = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                caption = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                caption = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return caption;
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Returns "audio_event": the lower-cased "audio" followed by "_event".
     */
    private static String getAudioEventName() {
        String mAudioEventName = "Audio".toLowerCase();
        mAudioEventName += "_event";
        return mAudioEventName;
    }

    /**
     * The text is also kept in statusText, which is saved across recreation and compared with the
     * no_track string when playback stops.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. An empty playlist carrying the
     * key, the stored modes and this class name is built and handed to the manager through the
     * static setCurrentPlaylist before the EXPAND intent is sent, because the service reads it
     * there. The manager is asked to save the result. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio208535_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio208535/playlist_684916_633959_208535";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadPlaylistMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = Audio208535.this.getClass().getName();
        Audio208535_PlaylistManager.setCurrentPlaylist(expander.build());
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio208535_track_files);
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio208535_track_titles);
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio208535_track_descriptions);
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio208535_track_types);
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208535_playlist.json");
        expand.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        showRefreshAction();
    }

    /**
     * The first call creates the adapter with this activity as its item-click and track-menu
     * listener; later calls only swap in the current list. The list then scrolls to the index
     * stored by savePlaybackPosition, 0 if none.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio208535));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences savedState = getPreferences(MODE_PRIVATE);
            if (savedState != null) {
                int listIndex = savedState.getInt(NOW_PLAYING_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // A pending refresh plays track 0 only when the service is stopped, or paused on
            // another list, so it does not interrupt what the user is already hearing. The flag is
            // cleared in every case.
            if (refreshPending && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF. valueOf either returns a constant or throws, so the
     * fallback chain below (local list, then service, then OFF) runs only if getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same scheme as loadRepeatMode: the stored name defaults to SEQUENTIAL, and the fallback to
     * the local list, the service and then SEQUENTIAL runs only without a preferences object.
     */
    private Playlist.ShuffleMode loadPlaylistMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Stores the first fully visible row so refreshPlaylistView can scroll back to it.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. With a playlist, its player state name and current index are written too.
     * Called from onPause and before a refresh.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences saveState = getPreferences(MODE_PRIVATE);
            if (saveState != null) {
                SharedPreferences.Editor editor = saveState.edit();
                if (editor != null) {
                    editor.putInt(NOW_PLAYING_LIST_INDEX, listIndex);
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
     * True only when the service is connected, a local list exists and isSameAs matches it to the
     * service's list; most playback controls and broadcasts depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Write-settings access is checked at run time from API 23; earlier versions have no such
     * check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes telephony unless TelephonyManager reports PHONE_TYPE_NONE; a missing telephony
     * service also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean flag = true;
        TelephonyManager telephony =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            flag = false;
        }
        return flag;
    }

    /**
     * When the refresh menu item exists, the progress layout replaces its icon. Before the menu is
     * created, refreshSpinning records the request instead, and onCreateOptionsMenu shows the
     * spinner once the item exists.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Clears the spinner and the deferred request together, so a later menu rebuild does not start
     * it again.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshSpinning = false;
    }

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * Negative positions, such as a click on a row with no adapter position, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu item's id carries the playlist position and its group id carries the action: 1 to 3
     * set a sound, 4 shares, 6 shows track info, and 11 to 19 play, pause, stop, reset, download,
     * cancel or delete. An id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int position = item.getItemId();
        if (position != -1) {
            handled = true;
            switch (item.getGroupId()) {
                // With write-settings access the flow goes straight to the storage permission;
                // without it the settings screen comes first, and onActivityResult continues the
                // chain. A disabled feature leaves the event handled but does nothing.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = buildNowPlayingText(audioItem);
                                // Fallback for an empty share text: listening_to formatted with
                                // the app name.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getAppName(Audio208535.this, defaultTint));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only stores the item and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog, which reads pendingTrack.
                case 6:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            boolean fGotTitle = item2.type.isLiveStream();
                            pendingTrack = item2;
                            showDialog(DIALOG_ID_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Downloads a non-stream downloadable item and asks for playback once it is done.
                // A bound cache service is called directly, where the third argument matches the
                // AUTOPLAY extra of the intent sent when it is not bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable()
                                && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, true);
                            } else {
                                Intent download = new Intent(
                                        "com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item2.uri);
                                download.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                startService(download);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as the previous group but with autoplay off in both the direct call and the
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null && item2.isDownloadable()
                                && !item2.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item2.uri, false, false);
                            } else {
                                Intent download = new Intent(
                                        "com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item2.uri);
                                download.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling works only through a bound cache service; there is no intent
                // fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            cacheService.cancelDownload(item2.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when this list is the one the service plays and the position is its
                // current track, so pausing from another row has no effect.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = matches && playlist.isCurrentIndex(position);
                        if (matches && playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                    Audio208535.this, audioService.getClass()));
                        }
                    }
                    break;
                // Stop follows the same rule as pause: only the current track of the list the
                // service is playing.
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        if (samePlaylist && playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                    Audio208535.this, audioService.getClass()));
                        }
                    }
                    break;
                // Resets playback progress to the start. For the current track of the playing list
                // the service seeks to 0 and the cache progress is reset too; for any other row
                // only the cache progress is reset, which needs a bound cache service. The list is
                // redrawn only when something was changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean playable = samePlaylist && playlist.isCurrentIndex(position);
                        boolean modified = false;
                        if (samePlaylist && playable) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            modified = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            modified = true;
                        }
                        if (modified) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or with a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item2.uri);
                            } else {
                                Intent delete = new Intent(
                                        "com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                delete.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item2.uri);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Each entry is added with the action as its group id and the position as its item id, which
     * is what onContextItemSelected decodes. An invalid position gives an empty menu. A null item
     * still gets the sound and share entries under a generic header, but no track-info entry. The
     * ringtone entry needs telephony as well as its switch.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(
                        2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(
                        3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hook answers for the base activity: a toolbar is shown, this is not a detail screen, and the
     * window colour is not handled here.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Type and title reported to the base activity's analytics hooks; the title is the same string
     * as the toolbar title.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208535_activity_title);
    }

    /**
     * One checker shared by all instances; isParentReachable asks it about the "material" case.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent screens come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static boolean firstLaunch = true;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheInfo cachedPlaylistPlaceholder;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * kept in the saved state.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * On connect the cache service is pointed at this screen's own cache file before any use; on
     * disconnect only the flag and placeholder are cleared, while cacheService keeps its
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("Audio208535_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cachedPlaylistPlaceholder = null;
        }
    };
    /**
     * Track-info dialog state, filled by applyTrackInfo or restored from the Bundle and read by
     * onPrepareDialog; showingTrackInfo also decides whether onCreate asks for a fresh playlist
     * file.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the dialog's ScrollView, captured in onSaveInstanceState and restored in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    private String statusText;
    /**
     * Uri for which no metadata fetch is made; volatile because it is read by the fetch callbacks,
     * which may run off the main thread.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Item whose info is being fetched; it is saved as a Parcelable so a recreated activity can
     * reopen the fetch.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task; the progress dialog's cancel and onDestroy cancel it with
     * interruption.
     */
    TrackInfoTask trackInfoLoader;

    /**
     * The settings screen's resultCode is not used; the decision is whether writing settings is
     * allowed now. Allowed with a request still pending, the storage permission step follows;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHANGE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * grantResults can be empty when the request was interrupted, so only a non-empty first result
     * equal to PERMISSION_GRANTED sets the sound. The pending fields are cleared afterwards for
     * every code, the base class's codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this list to the service and plays the list's current index, or 0 with no
            // list; autoplay is not changed here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio208535.this,
                            audioService.getClass());
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            Audio208535.this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio208535.this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the list is redrawn, with no playback started.
                if (isPlayingPlaylist()) {
                    Intent prev = new Intent(audioService.getPrevAction(), null,
                            Audio208535.this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent next = new Intent(audioService.getNextAction(), null,
                            Audio208535.this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = loadPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its
                // own toast.
                Playlist.RepeatMode mode = loadRepeatMode();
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
                }
            }
        }
    }

    /**
     * Sets up the controls and list, restores the saved state, then gets a playlist. With the
     * manager idle, an expandable playlist is loaded from its file and arrives later by broadcast,
     * while a plain one is built at once from the resource arrays and shown. With the manager
     * busy, the screen waits for its broadcast and shows the spinner if it is expanding. The
     * volume stream, ad, rotation and theme colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208535_activity_title);
        // NO_ID leaves the inflated root with the id from its own layout instead of an id given
        // here; the stub is hidden if inflation returns null.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultTint == -1) {
            defaultTint = AppInfo.getDefaultColor(this);
        }
        boolean needTrackInfo = false;
        // Restored state: a pending fetch or a dialog on screen means track info must come back,
        // and a saved status text goes straight into the title view.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState;
            showingTrackInfo = bundle.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(LAST_BAD7_HTML);
            pendingTrack = (AudioItem) bundle.getParcelable(GETTING_TRACK_INFO);
            needTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = bundle.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = bundle.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // A new activity starts with no pending refresh, whatever was saved.
        refreshPending = false;
        if (!Audio208535_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio208535_track_types,
                    R.array.Audio208535_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 ms accepts no saved file while track info is being restored; otherwise a file
                // up to 24 × 60 × 60 × 1000 = 86,400,000 ms (one day) old is accepted.
                long freshness = (showingTrackInfo || needTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylistFile(freshness);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio208535/playlist_684916_633959_208535";
                expander = expander.withResources(this,
                        R.array.Audio208535_track_files,
                        R.array.Audio208535_track_titles,
                        R.array.Audio208535_track_descriptions,
                        R.array.Audio208535_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadPlaylistMode();
                expander.repeatMode = loadRepeatMode();
                expander.ownerClassName = Audio208535.this.getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start recomputes expandability here; a recreated activity keeps the
            // value from its Bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio208535_track_types,
                        R.array.Audio208535_track_files);
                if (playlistExpandable) {
                    needRefreshAction = true;
                }
            }
            if (Audio208535_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(Audio208535.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * The dialog's scroll position is read from the live view only while the dialog is showing;
     * otherwise the last stored trackInfoScrollY is not written again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle savedInstanceState = outState;
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Stops the blink, cancels any fetch with interruption and drops the service reference;
     * unbinding already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (blinkRunnable != null) {
            blinkRunnable.stop();
        }
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    /**
     * Runs when the activity returns from being stopped. For an expandable list, a status of
     * EXPANDED expands again, and SAVED reloads the file with the same one-day limit of 86,400,000
     * ms used in onCreate; other statuses leave the list alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208535_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The scroll position is saved on every pause, so it survives even if the process is killed
     * after this point.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Marked true here and cleared again in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds with the START action unless a bind is done or in flight. Each receiver is registered
     * only if onStop has cleared it, which keeps registrations one to one with the unregistrations
     * there. updateSeekBar at the end leaves the seek bar disabled when the service is not
     * connected yet; onServiceConnected calls it again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null,
                    Audio208535.this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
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
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    /**
     * Mirrors onStart: an expandable list is saved unless the manager is already saving or
     * expanding, the cache task is cancelled, the service is unbound and all three receivers are
     * unregistered. View references are dropped so they are looked up again, and the spinner is
     * hidden.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio208535_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding covers a bind still in flight as well, since bindService was already called
        // with this connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

    /**
     * -1 means no swatch colour, so the controls keep their background; the text colour is passed
     * on either way, and applyThemeColors falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchTextColor) {
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbarSwatchTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Share is forced into the toolbar with its icon, or removed. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier is applied now that the item
     * exists. The base class's three-argument onCreateOptionsMenu gets the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                parent = submenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (parent != null) {
                    parent.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            SubMenu submenu = parent.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int resId = 0;
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                parent = submenu.findItem(resId);
                if (parent != null) {
                    parent.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * For the info dialog, each section (artist, album, year, stream statistics, description)
     * shows its heading, divider and text only when its field is non-empty, and hides all three
     * otherwise. The scroll restore is posted so it runs after layout; it runs only in the
     * description branch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_ID_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (title != null) {
                        if (trackInfoTitle != null
                                && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_ID_GET_TRACK_INFO) {
            // Runs each time the progress dialog is shown, so each showDialog starts a new fetch.
            // A live stream has its uri fetched by HtmlTask unless it is the stored uri, which
            // shows an empty result at once. A file item is read as an asset or handed to
            // FileTrackInfoTask by uri. With no pending item, a "No audio" toast closes the
            // dialog.
            final AudioItem trackInfoItem = pendingTrack;
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewBadHtml(trackInfoItem.uri)) {
                        pendingTrack = trackInfoItem;
                        Audio208535_TrackResultCallback listener = new Audio208535_TrackResultCallback(this, trackInfoItem);
                        HtmlTask htmlLoader = new HtmlTask(listener);
                        trackInfoLoader = htmlLoader;
                        htmlLoader.execute(new String[]{trackInfoItem.uri});
                    } else {
                        showTrackInfo(trackInfoItem, TrackResult.empty());
                    }
                } else {
                    pendingTrack = trackInfoItem;
                    Audio208535_TrackInfoHandler listener = new Audio208535_TrackInfoHandler(this, trackInfoItem);
                    // An asset is opened through the AssetManager, with the playlist folder in
                    // front of the name when a folder is set. For example, folder "sounds" and url
                    // "a.mp3" give "sounds/a.mp3". Any other item is handed to FileTrackInfoTask as a
                    // URL.
                    if (trackInfoItem.isAsset()) {
                        AssetTrackInfoTask assetLoader = new AssetTrackInfoTask(listener);
                        trackInfoLoader = assetLoader;
                        try {
                            String asset = trackInfoItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                asset = folder + "/" + asset;
                            }
                            assetLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(asset)});
                        } catch (final IOException e) {
                            // Opening the asset failed: the fetch state is cleared, and the error
                            // toast and dialog removal are posted to the handler.
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(Audio208535.this,
                                                getString(R.string.error_getting_track_info,
                                                        trackInfoItem.title,
                                                        e.getMessage()),
                                                Toast.LENGTH_LONG).show();
                                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask remoteLoader = new FileTrackInfoTask(listener);
                        trackInfoLoader = remoteLoader;
                        remoteLoader.execute(new String[]{trackInfoItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Audio208535.this,
                                getString(R.string.error_getting_track_info, "?", "No audio"),
                                Toast.LENGTH_LONG).show();
                        removeDialog(DIALOG_ID_GET_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * The info dialog's view is inflated once and kept in trackInfoView for onPrepareDialog; its
     * button and its cancel both clear showingTrackInfo so it is not restored after recreation.
     * Cancelling the progress dialog stops and clears a running fetch and removes the dialog, so
     * the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog =
                        new AlertDialog.Builder(this).a()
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
            case DIALOG_ID_GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_ID_GET_TRACK_INFO);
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
     * Share prefers the service's now-playing text, skipped when it equals no_track, and adds the
     * uri when the item shows it; without a service track, the local current item is used; empty
     * text falls back to the app name. Refresh saves the scroll position before expanding.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String toSend = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        toSend = getString(R.string.listening_to, title);
                    }
                    AudioItem item0 = audioService.getCurrentItem();
                    if (item0 != null && item0.showsUri()) {
                        if (toSend.length() > 0) {
                            toSend += " ";
                        }
                        toSend += item0.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item0 = playlist.getCurrentItem();
                    toSend = buildNowPlayingText(item0);
                }
                if (toSend.length() == 0) {
                    toSend = getString(R.string.listening_to,
                            AppInfo.getAppName(Audio208535.this, defaultTint));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, toSend);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            Audio208535.this, audioService.getClass()));
                }
                break;
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // The shuffle entries leave handled false, so the base class also gets the event
            // through the final super call.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries act only with a local playlist; without one the event falls through
            // to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Walks the playlist in the background, matching each cached item's state to the files on disk
     * and to the service's playback, and returns whether anything changed. The loop stops early
     * once the task is cancelled, as onStop does. It reads the activity's fields from the worker
     * thread.
     */
    final class CacheStateTask extends AsyncTask {
        Audio208535 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean deleteUnplayed = CachePreferences.isCacheAvailable();
                boolean downloadQueued = CachePreferences.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), so no row
                    // is treated as the current track.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int items = activity.playlist.size();
                    for (int index = 0; index < items && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean currentItemChanged = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                boolean downloaded = false;
                                if (cacheItem.downloaded) {
                                    // An item marked downloaded is checked on disk only when
                                    // isCacheAvailable is true; when it is false, downloaded stays
                                    // false and every such item is unmarked. A missing local file
                                    // also unmarks it.
                                    if (deleteUnplayed) {
                                        downloaded = activity.cacheService != null && url != null
                                                && url.length() > 0
                                                && new File(activity.cacheService.getLocalPath(url)).exists();
                                    }
                                }
                                if (cacheItem.downloaded && !downloaded) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState uiState = cacheItem.state;
                                // With auto-download on, queued downloadable non-stream items are
                                // started. Rows still marked playing or streaming that are not the
                                // service's current item are set to STOPPED.
                                if (downloadQueued && uiState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.startDownload(audioItem.uri, false,
                                                false);
                                    }
                                } else if (uiState == CacheItem.CacheState.PLAYING
                                        || uiState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !currentItemChanged) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track's row takes the service's state: STREAMING or
                            // PLAYING while it plays, PAUSED while paused; a stopped service
                            // leaves the row as it is.
                            if (samePlaylist && currentItemChanged) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url,
                                                CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked against the disk,
                    // under the same isCacheAvailable rule.
                    int items = activity.playlist.size();
                    for (int index = 0; index < items && !isCancelled(); index++) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean downloaded = false;
                                    if (deleteUnplayed) {
                                        downloaded = activity.cacheService != null && url != null
                                                && url.length() > 0
                                                && new File(activity.cacheService.getLocalPath(url)).exists();
                                    }
                                    if (!downloaded) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService axcs = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * The list is redrawn only for a completed, uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object o) {
            boolean changed = ((Boolean) o).booleanValue();
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * The playlist is handed over through the static setter before the SAVE intent is sent,
     * because the manager reads it there. Called from onStop and after each load.
     */
    private void savePlaylist() {
        Intent save = new Intent("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.action.SAVE", null,
                this, Audio208535_PlaylistManager.class);
        save.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
                "Audio208535_playlist.json");
        Audio208535_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Every broadcast is ignored unless the service plays this screen's list. The state extra is a
     * PlaybackState name, and valueOf throws on a null or unknown name. After each state change
     * the list is redrawn so row icons follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    int playerIndex = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the time to 0:00. Stopped resets the seek bar and time, shows
                        // play, and blanks a title that is not already no_track. Playing restarts
                        // polling through updateSeekBar. Paused starts the blink.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updateControlsVisibility(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControlsVisibility(false);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControlsVisibility(true);
                            if (blinkRunnable != null && currentTimeView != null) {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updateControlsVisibility(false);
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // Moves the seek bar and time text to the position sent by the service.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED"
                        .equals(intentAction)) {
                    String nowPlaying = intent.getStringExtra(
                            "com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A text arriving while the service is stopped
                    // blanks the title, unless the title already reads no_track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    setTrackTitle(nowPlaying);
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra(
                            "com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }

    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED adopt the manager's playlist and stamp
     * the stored modes on it, so these override whatever the file held. NOT_LOADED falls back to
     * expanding from resources, and an ERROR with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(intentAction)) {
                // update is computed before playlist is replaced, so it compares the service's
                // list with the old local one. For example, a service with no list, or one playing
                // the old local list, gets the new list installed below.
                boolean update = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio208535_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio208535.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // A loaded list is written back at once through savePlaylist, and the paused
                    // blink is restored if the service is paused on it.
                    savePlaylist();
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkRunnable != null) {
                                blinkRunnable.start();
                            }
                        }
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(intentAction)) {
                expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(intentAction)) {
            } else if ("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(intentAction)) {
                boolean update = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadPlaylistMode();
                Playlist loadedPlaylist = Audio208535_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(Audio208535.this, playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlaylistMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (update) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager.broadcast.ERROR"
                    .equals(intentAction)) {
                String status = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }

    }

    /**
     * seekBar is looked up again by each updateSeekBar, and onStop nulls it and titleView;
     * playTrackAt also nulls titleView so the next updateSeekBar sets the new title.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * recyclerView and layoutManager are created in onCreate; playTrackAt and the receivers read
     * recyclerView without a null check.
     */
    protected RecyclerView recyclerView;

    /**
     * The screen's list; after onServiceConnected or applyPlaylist it can be the same object the
     * service holds.
     */
    private Playlist playlist;

    protected LinearLayoutManager layoutManager;

    /**
     * The seek bar is enabled only while the service plays this list. With a track, the maximum is
     * the duration, and a -1 position or duration shows 0:00. Polling starts when the service is
     * playing. The title is set only when titleView is null. Without a track the progress is 0.
     * The play/pause buttons are updated last.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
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
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar s) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar s) {
                    }

                    // Only user drags reach the service, so progress set by polling or broadcasts
                    // does not seek back into it; the time text follows the drag even when another
                    // list is playing.
                    @Override
                    public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });
                updateControlsVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }

        }
    }

}
