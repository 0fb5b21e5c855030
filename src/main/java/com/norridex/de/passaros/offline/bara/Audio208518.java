/*
 * Drives an Android screen that lists a fixed set of audio tracks and controls their playback
 * through a bound AudioService. The playlist is either built at once from four string-array
 * resources or, when Playlist.isExpandable says so, loaded or expanded by the
 * Audio208518_PlaylistManager service. That service answers with a broadcast, and the receiver
 * replaces the playlist field, pushes the new list to the player and refills the RecyclerView
 * adapter. onStart binds the player and registers three receivers, and onStop undoes both; player
 * broadcasts and a self-reposting runnable keep the buttons, seek bar, time labels and blinking
 * pause display current. Shuffle and repeat modes live in shared preferences and are copied into
 * both the activity's and the service's playlist. Per-track context actions set a track as
 * ringtone, notification or alarm after permission checks, share it, or open a track-info dialog
 * filled by background tasks.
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
import android.text.format.DateUtils;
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

/** Audio player activity for a preset playlist of tracks. */
public class Audio208518 extends AndromoActivity implements View.OnClickListener,
                                                             PlaylistAdapter.ItemClickListener,
                                                             PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so the value is shared by every instance of this activity in the process rather than
     * reset with each new instance.
     */
    private static boolean firstLaunch = true;

    /** Navigation helper used to check whether the parent activity can be reached. */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /** Color of the toolbar. */
    private int toolbarColor;
    /** Current status text. */
    private String statusText;
    /** The service instance. */
    private AudioService audioService;
    /** Receiver for Service events. */
    private AudioServiceReceiver audioServiceReceiver;
    /** Whether the caching service is bound or not. */
    private boolean cacheBound;
    /** Cache service instance. */
    private AudioCacheService cacheService;
    /** Receiver for SetRingtoneService events. */
    private SetRingtoneReceiver ringtoneReceiver;
    /** Receiver for PlaylistManager events. */
    private PlaylistManagerReceiver playlistReceiver;
    /** The sync task. */
    private CacheSyncTask cacheSyncTask;
    /** Current track info view, if needed for the track info dialog. */
    private View trackInfoView;

    /** The last used scroll Y position. */
    int trackInfoScrollY;
    /** Track title information. */
    String trackInfoTitle;
    /** Album information. */
    String trackInfoAlbum;
    /** Artist information. */
    String trackInfoArtist;
    /** Year information. */
    String trackInfoYear;
    /** Shoutcast information. */
    String trackInfoShoutcast;
    /** Description information. */
    String trackInfoDescription;
    /** Track whose info is being fetched. */
    AudioItem pendingTrackItem;
    /** A pending task for fetching track info. */
    TrackInfoTask pendingTask;
    /**
     * Stream URI recorded by HtmlCallback.onError for error codes -1 and -3. isNewHtml compares a
     * live stream's URI against it, and on a match onPrepareDialog skips the metadata fetch and
     * shows the info dialog with an empty result. It is saved and restored with the instance
     * state, and it is volatile so a write from another thread is visible to the reader.
     */
    volatile String lastHtml;

    /** Whether the playlist can be expanded or not. */
    private boolean playlistExpandable;
    /** Whether playback of the first track should start once the playlist is ready. */
    private boolean refreshPending;
    /** Indicates whether this activity is destroying the instance to create another one. */
    private boolean retainingInstance;

    /** The playlist RecyclerView. */
    protected RecyclerView recyclerView;
    /** The playlist LinearLayoutManager. */
    protected LinearLayoutManager layoutManager;

    /** Item for the refresh spinner. */
    private MenuItem refreshMenuItem;
    /** Whether to start the refresh spinner once the refresh action is available. */
    private boolean startProgressWhenReady;
    /** Whether the refresh option is visible. */
    private boolean needRefreshAction;
    /** Whether the track info dialog is showing. */
    boolean showingTrackInfo;
    /** The current playlist. */
    private Playlist playlist;
    /**
     * Cleared to null when the cache service disconnects.
     */
    private CacheInfo pendingCacheItem;

    /** The seek bar. */
    private SeekBar seekBar;
    /** Time view for the current track. */
    private TextView timeCurrentView;
    /** Time view for the total track length. */
    private TextView timeTotalView;
    /** Current status text view. */
    private TextView trackTitleView;
    /** The play button. */
    private ImageButton playButton;
    /** The pause button. */
    private ImageButton pauseButton;

    /** Resource id of the app name, resolved on creation. */
    int appColor = -1;
    /** Pending request type. */
    private int pendingRequestType = -1;
    /** Pending track index. */
    private int pendingTrackIndex = -1;

    /**
     * Starts as STREAM and is replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** Toast for feedback messages. */
    private Toast toast = null;

    /** Theme color to use for elements besides the toolbar. */
    private int themeColor = -536870913;
    /** Tint color to use for elements besides the toolbar. */
    private int tintColor = -536870913;

    /** Indicates whether the service is bound or not. */
    private boolean serviceBound = false;
    /** Indicates whether the service binding has been requested or not. */
    private boolean serviceStarted = false;

    /** Whether the ring tone option is enabled. */
    private boolean ringtoneAllowed = true;
    /** Whether the notification sound option is enabled. */
    private boolean notificationAllowed = true;
    /** Whether the alarm sound option is enabled. */
    private boolean alarmAllowed = true;
    /** Whether the share option is enabled. */
    private boolean shareAllowed = true;
    /** Whether to show the share menu item. */
    private boolean shareVisible = true;

    /** Whether the blinking time view is currently shown. */
    private boolean blinkVisible = false;
    /** Handler for posting work to the UI thread. */
    private final Handler mainHandler = new Handler();
    /** Last saved screen rotation. */
    private int lastRotation = -1;

    /** Service connection for the playback service. */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs once a bindService request from onStart or playTrackAt connects. It stores the
        // service, refreshes the seek bar and restarts blinking for a paused player. It then
        // reconciles the two playlists: if the service already holds a non-empty list with the
        // same tracks, the activity adopts the service's object; otherwise it hands its own list
        // to the service. In both branches autoplay is turned off.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // bindSeekBar reads audioService, so it must come after the assignment above. It
            // enables the bar only when isPlayingPlaylist holds.
            bindSeekBar();

            // A paused player is shown by blinking the current-time label. onStop stops the
            // blinker, so reconnecting after a restart is where blinking resumes.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // playlist is still null when onCreate started an asynchronous load or expand. In that
            // case the PlaylistManagerReceiver does this reconciliation once the list arrives.
            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0)
                {
                    // Adopt the service's playlist if it holds the same tracks
                    if (playlist.isSameAs(currentPlaylist))
                    {
                        // Assigning the service's object, rather than copying tracks, leaves
                        // activity and service sharing one Playlist, so index changes made by the
                        // service show up in the adapter and in setPlaylistMode.
                        playlist = currentPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false); // don't autoplay
                        PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                        if (adapter != null)
                            adapter.setPlaylist(currentPlaylist);
                    }
                }
                else
                {
                    // The service has no playlist, or an empty one, so it takes the activity's
                    // list from the start.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false); // don't autoplay
                }
                // When refreshPending is set, the first track is started now that both the
                // playlist and the service exist. The flag is cleared so this fires only once.
                // updateAdapter consumes the same flag on the other arrival order.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators take their modes from shared preferences, so they are right even
            // before any playlist has been reconciled.
            updatePlaybackIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService keeps its last reference until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };

    /** Service connection for the caching service. */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Stores the cache service and selects this activity's own cache data file on it, so cache
        // lookups for these tracks go to that file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.selectFile("Audio208518_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The pending cache item belongs to the lost connection, so it is dropped along with
            // the bound flag.
            cacheBound = false;
            pendingCacheItem = null;
        }
    };

    /** The blink timer, toggling the current time view. */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time label between visible and invisible. blinkVisible holds
        // the state the next tick applies, so ticks alternate hidden and shown. Code that stops
        // the blinker forces the label back to VISIBLE itself, because a stop can leave it hidden.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /** Runnable for updating the progress bar. */
    private Runnable progressUpdater = new Runnable() {
        // Copies the service position into the seek bar and time label. It reposts itself every
        // 1000 ms only while the service reports playing. The chain ends once playback stops, or
        // once onStop sets seekBar to null; bindSeekBar posts it again.
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    // A position of -1 means the service has none to report, so the label falls
                    // back to 0:00.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrentText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(progress);
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for sharing. For example, title "Song" with artist "A" and
     * year "1999" but no album gives "Song (A, 1999)". If showsUri is true, a space and the URI
     * are appended. A null item yields the format string filled with an empty title.
     */
    private String describeItem(AudioItem item)
    {
        String title;
        if (item != null) {
            title = item.title;

            // With no title, the URI stands in for it alone. Artist, album and year are not added
            // in this branch.
            if (title == null || title.length() <= 0) {
                title = "";
                if (item.uri != null && item.uri.length() > 0)
                    title = item.uri;
            }
            else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of the three parts is present, and
                // commas go only between present parts. For example, album "B" with year "2001"
                // and no artist gives " (B, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.showsUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
            }
        }
        else {
            title = "";
        }
        String description = getString(R.string.listening_to, title);
        return description;
    }

    /**
     * type 1, 2 or 3 selects ringtone, notification or alarm. The same number doubles as the
     * permission request code, which onRequestPermissionsResult maps back through its cases 1 to
     * 3. The type and index are stored first, so a rationale dialog or a later permission result
     * can act on them. With permission already granted, the sound is set at once and both pending
     * values are reset to -1.
     */
    private void setAsSoundWithPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             switch (which)
                                             {
                                                 case DialogInterface.BUTTON_POSITIVE:
                                                 {
                                                     // The stored pendingRequestType equals type at this
                                                     // point, so the result comes back under the same
                                                     // request code.
                                                     ActivityCompat.requestPermissions(Audio208518.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestType);
                                                     break;
                                                 }
                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default:
                                                 {
                                                     pendingRequestType = -1;
                                                     pendingTrackIndex = -1;
                                                     break;
                                                 }
                                             }
                                         }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog)
                                         {
                                             pendingRequestType = -1;
                                             pendingTrackIndex = -1;
                                         }
                                     }
                                     );
            }
            else
            {
                // No rationale is needed, so the system permission prompt is shown directly. Its
                // answer arrives in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        }
        else
        {
            // Any type outside 1 to 3 sets nothing, but the pending values below are still reset.
            switch (type)
            {
                case 1: setAsSoundForItem(index, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSoundForItem(index, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSoundForItem(index, RingtoneManager.TYPE_ALARM); break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAgeMillisecs limits
     * how old the saved copy may be; onCreate passes one day, or 0 when the track-info dialog is
     * involved. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.LOAD", null, this, Audio208518_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208518_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** Fills the track info fields.
     * @param item the track item.
     * @param info the stream metadata, if any.
     */
    private void fillTrackInfo(AudioItem item, TrackResult info)
    {
        // info is compared by reference with the shared empty result. With real metadata, the
        // stream's song title goes under the track title after two line breaks; for example,
        // "Radio" and "Tune" give "Radio", a blank line, then "Tune". The metadata field becomes
        // five lines: status, listeners, peak, maximum and bitrate.
        if (info != null && info != TrackResult.empty())
        {
            String br = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + br + br + info.getSongTitle();
            else
                trackInfoTitle = item.title;

            // Any non-zero online value counts as online.
            String status = info.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
            trackInfoShoutcast = status + br + listeners + br + peakListeners + br + maxListeners + br + bitrate;
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // These three are cleared on every call, so onPrepareDialog hides the artist, album and
        // year rows for freshly fetched info.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /** Shows the track info dialog once the track info is available.
     * @param item the track item.
     * @param info the track results.
     */
    void showTrackInfoPost(final AudioItem item, final TrackResult info)
    {
        // The pending task and item are cleared first, so cancelling the progress dialog after a
        // result has arrived no longer cancels anything. The dialog work is posted to mainHandler,
        // which was created on the UI thread by the activity's field initializer. The posted
        // runnable closes progress dialog 3, fills the fields, resets the scroll to the top, marks
        // the info dialog as showing and shows dialog 2.
        pendingTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the cached progress dialog instead of only hiding it,
                    // so the next showDialog(3) builds a new one and onPrepareDialog starts a new
                    // fetch.
                    removeDialog(3);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /** Updates the shuffle indicators. */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL and any other mode set the shuffle icon with the secondary tint color.
        // SHUFFLE keeps the current drawable and applies themeColor, which marks shuffle as on.
        ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist first, shuffling it for SHUFFLE. It then applies
     * the mode to the service's playlist, but shuffles that one only if its order differs from the
     * activity's list. When both are the same object, as after onServiceConnected adopts the
     * service list, the order already matches, so the list is not shuffled twice. The mode name is
     * then stored where getShuffleMode reads it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
    {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                 playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist there is nothing to compare against, so the service's
                // list is treated as different and shuffled.
                boolean differentTracks = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (differentTracks)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference before returning, so a following getShuffleMode or
                // onPrepareOptionsMenu sees the new mode.
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * OFF sets the plain repeat icon with the tint color. ONE_TRACK sets the repeat-one icon with
     * themeColor. ALL_TRACKS sets the plain icon with themeColor, so the icon shape tells the two
     * active modes apart and the color tells on from off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            switch (mode)
            {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service, then to the activity's playlist, then to the indicator, and
     * finally into shared preferences under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * Builds and shows a dialog with msg. Callers pass a click listener that branches on the
     * button pressed: the positive button starts the permission flow, and any other button, like
     * the cancel listener, resets pendingRequestType and pendingTrackIndex to -1.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onOkClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .b(msg)
                .a(onOkClickListener)
                .b(onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .b()
                .show();
    }

    /** Shows either the play or the pause button. */
    private void updatePlayPauseButtons(boolean playOrPause)
    {
        // The pause button is shown only when the caller reports playing and this activity's
        // playlist is the one the service holds. In every other case the play button is shown.
        // Both views are looked up once and then cached in their fields.
        boolean enabled = playOrPause && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /** @return whether the given file exists in the cache folder. */
    private boolean isCachedFileOnDisk(String uri)
    {
        // The conditions short-circuit, so a missing cache service or a null or empty URI returns
        // false without touching the disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
    }

    /**
     * Returns true for any non-null value that differs from lastHtml. While lastHtml is still
     * null, every non-null URI counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Write-settings access is granted on a system settings screen rather than through the runtime
     * permission prompt. The positive button therefore opens ACTION_MANAGE_WRITE_SETTINGS for this
     * package with request code 50. onActivityResult handles that code and, if access was granted,
     * retries setAsSoundWithPermission with the stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestType = type;
        pendingTrackIndex = index;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }
                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default: {
                                             pendingRequestType = -1;
                                             pendingTrackIndex = -1;
                                             break;
                                         }
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingRequestType = -1;
                                     pendingTrackIndex = -1;
                                 }
                             }
                             );
    }

    /** Makes the service use the given playlist, keeping its current track where possible. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers in this file assign the playlist field before calling, so playlist and
        // newPlaylist are the same object here. If the service's list is a different object and
        // has different tracks, the method returns early and the service keeps its own list.
        // Otherwise the service's current track is carried over to newPlaylist's index, the
        // service's player state is copied, and newPlaylist is handed to the service. A service
        // with no playlist receives newPlaylist directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is used only if its item there matches the
                    // service's current item. For example, index 2 pointing at another track, or
                    // -1, triggers a search of newPlaylist, first by item and then by URI.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Find the service's current track in the new playlist, by item and then by URI
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index still -1, or otherwise out of range, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so that savePlaybackState stores the real player
                // state for this list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the shown text instead of
     * queueing another toast.
     */
    private void showToast(String message)
    {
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
     * A detailColor of -1 means no color was given, so themeColor is resolved from the toolbar
     * theme. If the theme attribute cannot be resolved, themeColor keeps its previous value.
     * tintColor is a secondary color derived from the toolbar theme and themeColor, and falls back
     * to themeColor. Transport icons and time and title texts get themeColor; the shuffle and
     * repeat indicators get tintColor until their update methods mark an active mode.
     */
    private void applyThemeColor(int detailColor)
    {
        if (detailColor == -1) {
            // Resolve the color from the toolbar theme
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0)
                themeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, resId));
        }
        else
            themeColor = detailColor;

        tintColor = themeColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, resId), themeColor);
        }

        ImageView playIconView = (ImageView) this.findViewById(R.id.play);
        if (playIconView != null) {
            playIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIconView = (ImageView) this.findViewById(R.id.pause);
        if (pauseIconView != null) {
            pauseIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the status text color
        TextView titleView = (TextView) this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }

        // Change the time text color
        TextView currentView = (TextView) this.findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(themeColor);
        }

        ImageView prevIconView = (ImageView) this.findViewById(R.id.prev);
        if (prevIconView != null) {
            prevIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIconView = (ImageView) this.findViewById(R.id.next);
        if (nextIconView != null) {
            nextIconView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the indicator colors
        ImageView shuffleView = (ImageView)(this.findViewById(R.id.indicator_shuffle));
        if (shuffleView != null) {
            shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)(this.findViewById(R.id.indicator_repeat));
        if (repeatView != null) {
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalView = (TextView) this.findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(themeColor);
        }
    }

    /**
     * Setting a sound needs mounted external storage, an item at a valid index, a file rather than
     * a live stream, and, for ringtones only, a device with phone service. When all hold,
     * SetRingtoneService receives the item, its folder and the RingtoneManager type, and reports
     * back through broadcasts to SetRingtoneReceiver. Each failed check shows a long toast
     * instead.
     */
    private void setAsSoundForItem(int index, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Gives the base activity the parent class names from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private void setTimeTotalText(String text)
    {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the playlist's current index and looks the item up through the adapter, so recyclerView
     * must already be set, as onCreate does. With an item and a service, the playlist is handed
     * over and the play action is sent with the track index. If no binding exists yet, one is made
     * with the same intent; otherwise the seek bar is refreshed.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false); // don't autoplay
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
            startService(intent);

            // Make sure the title is shown afresh
            trackTitleView = null;

            // If the service is not bound yet, bind to it now.
            if (!serviceBound) {
                serviceStarted = true;
                // serviceStarted is set before binding, so onStart does not bind a second time and
                // onStop knows a binding exists to release.
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindSeekBar();
            }
        }
    }

    private void setTimeCurrentText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /** Returns the name of this activity type's analytics event. */
    private static String analyticsEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio208518_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /** @return whether the device has a phone service, which a ring tone needs. */
    private boolean hasPhoneService()
    {
        // The default stays true when no TelephonyManager is available. It becomes false only when
        // the phone type is PHONE_TYPE_NONE, which rules out the ringtone menu entry and ringtone
        // setting.
        boolean hasPhoneService = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhoneService = false;
            }
        }

        return hasPhoneService;
    }

    /** @return whether we are playing the current playlist. */
    private boolean isPlayingPlaylist()
    {
        // This is the gate used by the broadcast receiver, the seek bar, the play/pause buttons
        // and prev/next. It is true only when the service's playlist has the same tracks as this
        // activity's playlist.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private String getSoundTypeName(int type)
    {
        String typeName;
        switch (type)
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
                // Only the three RingtoneManager types have names. Callers pass only those three,
                // so the exception marks a caller error.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /** Shows the current status. */
    private void setTrackTitle(String text)
    {
        // statusText is kept so onSaveInstanceState can store it. Setting trackTitleView to null,
        // as playTrackAt and onStop do, makes the next call look the view up again. It also lets
        // bindSeekBar reload the now-playing text, since bindSeekBar only sets the title while the
        // view is null.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /** @return whether the app may write system settings. */
    private boolean canWriteSettings()
    {
        // Before API 23 write-settings access is granted at install time, so true is returned.
        // From API 23 on, Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite =  Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private void expandPlaylist()
    {
        // Builds a fresh playlist description with its key, automatic expansion, the saved shuffle
        // and repeat modes and the owner class. The description is published through the manager's
        // static setter before the intent is sent. The intent names the four resource arrays to
        // expand from and asks for the result to be saved to the JSON file. The answer arrives as
        // PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208518_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio208518/playlist_684916_633959_208518";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        Audio208518_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208518_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208518_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208518_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208518_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208518_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /** Update the RecyclerView adapter with the latest data. */
    private void updateAdapter()
    {
        // The adapter is created on the first call, with this activity passed three times, and
        // later calls only swap in the new playlist. The list then scrolls to the row stored under
        // listIndex by savePlaybackState, which is 0 when nothing was stored.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio208518));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)(recyclerView.getAdapter());
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }

            // Scroll to the saved list position
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }

            // Precedence makes this "stopped, or (paused and on other tracks)". For example, a
            // service paused on this same list keeps its paused track instead of jumping to track
            // 0.
            if (refreshPending && playlist != null && audioService != null) {
                boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameTracks)
                    playTrackAt(0);
                refreshPending = false;
            }
        }
    }

    /**
     * The saved name defaults to OFF, and valueOf throws IllegalArgumentException for a name the
     * enum lacks. The playlist, the service and finally OFF are used only when no preferences
     * object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                }
                else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as the default and the key written by
     * setPlaylistMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            String modeString = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the top fully visible row, or 0 when no row is fully visible, so updateAdapter can
     * scroll back to it. The player state name and current index are also stored when a playlist
     * exists. onPause and the refresh action call it.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    // Save the item position now at the top
                    editor.putInt("listIndex", index);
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
     * True while a spinner request is waiting for the refresh menu item to exist.
     */
    private boolean isRefreshing()
    {
        return startProgressWhenReady;
    }

    /**
     * The current playlist is published through the manager's static setter, then the manager is
     * asked to write it to the JSON file. The service answers with PLAYLIST_SAVED, which the
     * receiver leaves unhandled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.SAVE", null, this, Audio208518_PlaylistManager.class);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208518_playlist.json");
        Audio208518_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Updates the shuffle and repeat indicators from the saved modes. */
    private void updatePlaybackIndicators()
    {
        // Both modes come from preferences, so the indicators match what a restart would restore.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /** Called when an item in the adapter is tapped.
     * @param fromPosition the position of the item. */
    @Override
    public final void onItemClick(int fromPosition)
    {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (fromPosition >= 0) {
            // Play the tapped track
            playTrackAt(fromPosition);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /** Called to build the context menu when an item is long-tapped.
     * @param menu the context menu.
     * @param fromPosition position of the item. */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int fromPosition)
    {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
        // info), and the item id carries the track position. onContextItemSelected decodes both.
        // The track-info entry is added only when the item exists, and the ringtone entry only on
        // devices with phone service.
        if (playlist != null && playlist.isValidIndex(fromPosition)) {
            AudioItem item = playlist.getItem(fromPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, fromPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            final int index = fromPosition;

            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /** Called by the system to create a custom dialog.
     *
     * @param dialogId 2 for the track info dialog, 3 for the progress dialog.
     * @return a dialog based on the ID provided.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // These are managed dialogs: the activity creates each id once and keeps it until
        // removeDialog. onPrepareDialog fills them on every show.
        Dialog dialog;

        switch (dialogId)
        {
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Lets onSaveInstanceState() know the dialog was dismissed
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Lets onSaveInstanceState() know the dialog was dismissed
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            }
            case 3: {
                // An indeterminate progress dialog shown while track info is fetched. Cancelling
                // it cancels the pending task and removes the dialog, so the next request starts
                // from a fresh dialog.
                ProgressDialog ddialog = new ProgressDialog(this);
                dialog = ddialog;
                ddialog.setMessage(getString(R.string.getting_track_info));
                ddialog.setIndeterminate(true);
                ddialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the pending track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(dialogId);
                break;
            }
        }

        return dialog;
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The order matters: the controls stub is inflated before buttons are looked up, and
        // recyclerView is set before any path that calls updateAdapter or playTrackAt. Saved
        // dialog and refresh state is restored before deciding how to obtain the playlist, because
        // that decision depends on it.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208518_activity_title);

        // Now inflate the music controls if needed
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The ViewStub is replaced by the music controls layout. The inflated root takes NO_ID, so
        // the controls are found through their own child ids.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsStub = stub.inflate();
            if (musicControlsStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Add listeners to all buttons after the view is created
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Initialize the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in playTrackAt and the receivers, so
        // the layout must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolve the app name
        if (appColor == -1)
            appColor = AppInfo.getDefaultColor(this);

        boolean restoringTrackInfo;
        // Restoring after a configuration change or process death. Every key read here is written
        // in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Restore dialog state if any
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the pending metadata task if any
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // The track-info flow counts as involved if a fetch was pending or the dialog was
            // open. In that case the playlist load below accepts a saved copy of any age by
            // passing 0.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the status text if any
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        refreshPending = false;

        // No load or expand is already running, so one is started here. An expandable playlist is
        // loaded from its saved file, with a one-day age limit unless track info is involved. Any
        // other playlist is built at once from the resource arrays and shown.
        if (!Audio208518_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio208518_track_types,
                                                       R.array.Audio208518_track_files);
            if (playlistExpandable) {
                // Don't accept a cached playlist older than a day unless the track info dialog is involved
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.key = "Audio208518/playlist_684916_633959_208518";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                                      R.array.Audio208518_track_files,
                                      R.array.Audio208518_track_titles,
                                      R.array.Audio208518_track_descriptions,
                                      R.array.Audio208518_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                updateAdapter();
            }
        }
        else {
            // A load or expand is already running, for example across a rotation, so no new
            // request is sent. The running one reports through the receiver registered in onStart.
            // The expandable flags are recomputed only on a fresh start, because a restore already
            // read them from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                           R.array.Audio208518_track_types,
                                                           R.array.Audio208518_track_files);
            }
            // Show the refresh spinner while expanding
            if (Audio208518_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys control the music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the ad layout
        AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Initialize the current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded so it can be compared after later configuration changes.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColor to take the color from the toolbar theme. onToolbarSwatchReady
        // may apply a swatch color later.
        applyThemeColor(-1);
    }

    /** Called when the options menu is created.
     *
     * @param menu The options menu in which you place your items.
     * @return True, so that the menu is displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The share item is kept as an action with an icon only while shareVisible is true. The
        // refresh item exists only for expandable playlists. refreshMenuItem is stored so
        // startRefreshSpinner can set its progress view. A spinner requested before the menu
        // existed, recorded in startProgressWhenReady, starts here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove it from the menu entirely
            menu.removeItem(R.id.share);
        }

        // Store the refresh menu item and start the spinner if requested
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /** Called when an options menu item is selected by the user.
     *
     * @param item The item selected.
     * @return True for selection handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Share builds its text in this order: the service's now-playing text, unless it is the
        // no_track text, plus the URI when the item shows it; else the playlist's current item via
        // describeItem; else the app name.
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.share:
            {
                // Call the Share intent
                String msg = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.showsUri()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += item1.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                // Fall back to the app name as default content
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(intent);

                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            // The scroll row and player state are saved first, so updateAdapter returns to the
            // same row once the expanded list arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // handled stays false for the shuffle choices, so the return value comes from the base
            // class.
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            // The repeat choices count as handled only when a playlist exists.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            // Jumping to the current track is answered only with a toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /** Called by the system when a context menu item has been selected. */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track position and the group id the action, as set up in
        // onCreateTrackMenu. Groups 1 to 3 first check write-settings access, then storage
        // permission. Groups 11 to 19 download, cancel, play, pause, stop, rewind or delete cached
        // files; where the cache service is not bound, they fall back to intents sent to
        // AudioCacheService.
        int index = item.getItemId();
        boolean handled;

        if (index != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                }
                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                }
                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings())
                            setAsSoundWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                }
                case 4: {
                    if (shareAllowed) {
                        String msg;
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(index);
                            if (item1 != null) {
                                msg = describeItem(item1);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppInfo.getAppName(this, appColor));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // pendingTrackItem must be set before showDialog(3), because
                            // onPrepareDialog for the progress dialog reads it to choose which
                            // fetch task to start.
                            pendingTrackItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                // Groups 11 and 12 differ only in the last argument and the
                                // AUTOPLAY extra: 11 passes true and 12 passes false.
                                cacheService.startDownload(item1.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    if (playlist != null && cacheService != null) {
                        // Cancel caching for that item
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrackAt(index);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                        // Pause, stop and rewind act only when the service plays this list and the
                        // chosen row is its current track. Any other row is left alone.
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false); // don't autoplay
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false); // don't autoplay
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;

                        boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                        if (sameTracks && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false); // don't autoplay
                            // Rewind seeks to 0 and, if the cache service is bound, resets that
                            // track's cache progress as well. For a row that is not current, only
                            // the cache progress is reset. Rows are redrawn in both cases.
                            audioService.seekTo(0);
                            // Set the caching progress to 0 too if any
                            if (cacheService != null)
                                cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(item1.uri);
                            }
                            else {
                                Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups return the base class result directly, bypassing the handled
                // flag.
                default: {
                    return super.onContextItemSelected(item);
                }
            }

            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /** Called when an activity you launched exits. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 comes from requestWriteSettingsPermission. If access is now granted and
        // both pending values are set, the sound flow resumes and may still ask for storage
        // permission. If access was refused, the pending request is dropped.
        switch (requestCode) {
            case 50: {
                // The user was taken to the Settings screen to grant write permissions
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1)
                        setAsSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Called when the permission request has been resolved by the user. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The request code equals the sound type from setAsSoundWithPermission, and the track
        // comes from pendingTrackIndex. An empty result array, as after a cancelled prompt, sets
        // nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled the results array is empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Regardless of the user's choice, we need to reset the request
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /** Called on the UI thread to prepare the dialog before it is shown. */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        // For dialog 2, each optional row (artist, album, year, stream metadata, description)
        // shows its heading, divider and text only when its field is non-empty, and is removed
        // with GONE otherwise. A missing title shows the track_has_no_title text instead.
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        textView.setText(trackInfoTitle);
                    else
                        textView.setText(getString(R.string.track_has_no_title));
                }

                View heading, line;

                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The scroll is posted rather than called directly, so it runs
                                    // after the new text has been laid out. Otherwise the scroll
                                    // range would not yet cover the restored position.
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3) {
            // For dialog 3, a live stream has its metadata fetched through HtmlTask, unless its
            // URI equals lastHtml; in that case the info is shown at once with an empty result. A
            // file track is read by AssetTrackInfoTask when it is an asset, or by
            // FileTrackInfoTask otherwise. With no pending item, the progress dialog is closed
            // through ClearPendingRunnable.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream()) {
                    // Fetch the stream metadata
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlCallback callback = new HtmlCallback(this, item);
                        HtmlTask task = new HtmlTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{ item.uri });
                    }
                    else {
                        showTrackInfoPost(item, TrackResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;
                    InfoCallback callback = new InfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins a non-empty folder and the URI. For example,
                            // folder "tracks" with URI "a.mp3" gives "tracks/a.mp3"; a null or
                            // empty folder leaves "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the fetch. The info dialog still
                            // appears, with title and description only, via
                            // TrackInfoErrorRunnable.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingTrackItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new TrackInfoErrorRunnable(this, item));
                        }
                    }
                    else
                    {
                        FileTrackInfoTask task = new FileTrackInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (mainHandler != null)
                    mainHandler.post(new ClearPendingRunnable(this));
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist. Pause and stop send service actions. Prev and next go through the service only
        // while it plays this list; otherwise they just move the local index and redraw the rows
        // without starting playback.
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // Send the play intent
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position;
                    if (playlist != null)
                        position = playlist.getCurrentIndex();
                    else
                        position = 0;
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", position);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggle the playlist mode
                Playlist.ShuffleMode newMode;
                String msg;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    msg = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    msg = getString(R.string.audio_shuffle_is_off);
                }
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather
                // than the playlist field.
                setPlaylistMode(newMode, msg);
            }
            else if (id == R.id.indicator_repeat) {
                // Cycle the repeat mode
                Playlist.RepeatMode currentMode = getRepeatMode();
                String msg;
                Playlist.RepeatMode newMode;
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                switch (currentMode) {
                    case OFF:
                        newMode = Playlist.RepeatMode.ONE_TRACK;
                        msg = getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, msg);
                        break;
                    case ONE_TRACK:
                        newMode = Playlist.RepeatMode.ALL_TRACKS;
                        msg = getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, msg);
                        break;
                    case ALL_TRACKS:
                        newMode = Playlist.RepeatMode.OFF;
                        msg = getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, msg);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** Checks the current shuffle and repeat modes in the options menu. */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, so the checked shuffle and repeat items always come
        // from the saved preferences.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int id;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onRestart()
    {
        // After a stop, an expandable playlist follows the manager's status: EXPANDED triggers a
        // new expansion, and SAVED reloads the file with a one-day age limit. Other statuses start
        // nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208518_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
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
        // Set when the activity is being replaced for a configuration change, and cleared again in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /** Saves the state of the dialog on changes. */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // Every key written here is read back in onCreate. The scroll position is taken from the
        // live view only while the info dialog is showing; otherwise no key is written, and
        // onCreate falls back to 0.
        super.onSaveInstanceState(bundle);

        // Saves the pending metadata task if any
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        bundle.putString("LastBad7Html", lastHtml);

        // Saves the current metadata dialog data
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll position of the showing dialog
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // The track status text
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        // The playback service is bound only if neither a binding nor a bind request exists. Each
        // receiver is registered only when its field is null, which onStop restores. bindSeekBar
        // runs last but leaves the bar disabled until onServiceConnected supplies the service.
        super.onStart();

        // Bind to the Audio Service
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The START intent serves only as the bind request. BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for AudioService broadcasts
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, playlistFilter);
        }

        // Bind the seek bar
        bindSeekBar();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving on pause stores the scroll row and player state before the activity can be
        // stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onStop()
    {
        // The playlist is saved unless the manager is already saving or expanding; expansions here
        // request their own save afterwards. The sync task is cancelled, the service unbound and
        // all three receivers unregistered, matching onStart.
        super.onStop();

        // Save the playlist unless it is already being saved
        if (playlistExpandable && !Audio208518_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || serviceStarted) {
            // serviceStarted also covers a bind that was requested but has not connected yet, so
            // that connection is released too.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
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

        // Dropping the seek bar ends the progressUpdater chain, which reposts only while seekBar
        // is non-null. Dropping the title view makes the next bindSeekBar reload the now-playing
        // text.
        trackTitleView = null;
        seekBar = null;

        // Stop blinking; onServiceConnected starts it again if still paused
        if (blinker != null) {
            blinker.stop();
        }

        // Stop the spinner if running when leaving the activity
        stopRefreshSpinner();
    }

    /**
     * With the menu item present, the progress view is set now and the request is cleared.
     * Otherwise the request is remembered and carried out by onCreateOptionsMenu. The flag is also
     * saved across configuration changes.
     */
    private void startRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            // Start the progress as soon as the Refresh action is inflated
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the visible spinner and any waiting request, so a later onCreateOptionsMenu does
     * not start it again.
     */
    void stopRefreshSpinner()
    {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The bar is looked up again on every call, since onStop clears it. It is enabled only while
     * the service plays this list. With a track, the maximum, position and both time labels come
     * from the service, and one-second updates start if it is playing. Without a track, the bar is
     * only reset to 0.
     */
    private void bindSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrentText(TimeFormatter.format(progress));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrentText("0:00");
                    }
                    int max = audioService.getDuration();
                    if (max != -1) {
                        setTimeTotalText(TimeFormatter.format(max));
                    }
                    else {
                        setTimeTotalText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this list is playing. The label follows the
                // drag in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Refresh the play/pause buttons
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            }
            else {
                // Disable the seek bar
                seekBar.setEnabled(false);
            }
        }
    }

    /** Broadcast receiver for AudioCacheService events. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /** Called on the main thread when an intent is broadcast. */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Every broadcast is ignored unless the service plays this activity's list. A state
            // change parses the state name and updates the buttons, the seek bar, the blinking
            // label and the title. The rows are then redrawn so per-track state is shown.
            String action = intent.getAction();
            // If we are not synced to the playlist, we will do nothing
            if (isPlayingPlaylist())
            {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
                {
                    String newStateString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(newStateString);
                    switch (newState) {
                        case Preparing: {
                            if (audioService != null)
                                setTrackTitle(audioService.getNowPlayingText());
                            updatePlayPauseButtons(true); // to show the Pause button
                            // Stop blinking
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                                seekBar.setProgress(0); // to clear any previous progress
                            setTimeCurrentText("0:00");
                            break;
                        }
                        case Stopped: {
                            if (seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrentText("0:00");
                            updatePlayPauseButtons(false); // to show the Play button
                            // Stop blinking
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it already shows the no_track text.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        }
                        case Playing: {
                            // bindSeekBar restarts the one-second progress updates for the new
                            // playing state.
                            bindSeekBar();
                            updatePlayPauseButtons(true); // to show the Pause button
                            // Stop blinking
                            if (blinker != null && timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        case Paused: {
                            updatePlayPauseButtons(false); // to show the Play button
                            // Start blinking
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the seek bar
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    }
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        // An empty text becomes the no_track text. A non-empty text is blanked
                        // while the player is stopped and the title is not already no_track. For
                        // example, a stopped player receiving "Song" shows an empty title.
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                    else {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                }
                else if (!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)
                        && "com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    /** Broadcast receiver for set ringtone and related events. */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Both ringtone outcomes are received, and neither branch changes anything.
            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action))
            {

            }
            else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action))
            {

            }
        }
    }

    /** Broadcast receiver for playlist-related events. */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // A loaded playlist replaces the field, takes the saved modes, is synced to the
            // service, shown in the adapter and saved. It is also pushed to the service when sync
            // holds. The seek bar and pause blinking are then refreshed for the new list.
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Whether the service should be switched to the loaded playlist
                boolean sync = true;
                // sync is decided before the field is replaced, so it compares the service's list
                // with the previous one. It holds when the service exists and has either no list
                // or the same tracks.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio208518_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updatePlaybackIndicators();
                    savePlaylist();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist could not be loaded from file, so expand it.
                expandPlaylist();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, without the save step because the expand request asked the
                // service to save, and with the refresh spinner stopped at the end.
                boolean sync = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    sync = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currentPlaylist = Audio208518_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateAdapter();
                    updatePlaybackIndicators();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            }
            else if (!"com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING has an effect: it stops the spinner. valueOf throws for a
                // status name the enum lacks.
                String status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    /** Called by the system when the activity is destroyed. */
    @Override
    protected void onDestroy()
    {
        // Any metadata task is cancelled and the service reference dropped. Unbinding already
        // happened in onStop.
        super.onDestroy();

        // Stop the metadata task
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /** Shows the track info dialog without metadata when the track could not be opened. */
    static class TrackInfoErrorRunnable implements Runnable
    {
        /**
         * Holds the activity so the posted runnable can reach its dialogs and track-info fields.
         */
        Audio208518 activity;
        AudioItem item;

        TrackInfoErrorRunnable(Audio208518 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void run()
        {
            // Does the same steps as showTrackInfoPost, but with an empty result, so only the
            // title and description appear.
            activity.removeDialog(3);
            activity.fillTrackInfo(item, TrackResult.empty());
            activity.trackInfoScrollY = 0;
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    /** Closes the progress dialog when there is no track to fetch info for. */
    static class ClearPendingRunnable implements Runnable
    {
        Audio208518 activity;

        ClearPendingRunnable(Audio208518 activity)
        {
            this.activity = activity;
        }

        @Override
        public void run()
        {
            // Closes the progress dialog and forgets the item when there was nothing to fetch info
            // for.
            activity.removeDialog(3);
            activity.pendingTrackItem = null;
        }
    }

    /** Receives the stream metadata for a track. */
    static class HtmlCallback implements HtmlTask.ItemCallback
    {
        Audio208518 activity;
        AudioItem item;

        HtmlCallback(Audio208518 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onResult(TrackResult result)
        {
            // Routes the stream metadata to showTrackInfoPost, which moves the dialog work onto
            // the UI thread.
            activity.showTrackInfoPost(item, result);
        }

        // Codes -1 and -3 keep the stream's address, so it isn't asked again.
        @Override
        public void onError(String url, int code)
        {
            // Other error codes leave lastHtml unchanged, so the same stream is fetched again on
            // the next request.
            if (code == -1 || code == -3)
                activity.lastHtml = url;
        }
    }

    /** Receives the track info of a local or remote file. */
    static class InfoCallback implements TrackInfoCallback
    {
        Audio208518 activity;
        AudioItem item;

        InfoCallback(Audio208518 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            // The received TrackInfo is not used; the dialog is shown with an empty result, so
            // only the title and description appear.
            activity.showTrackInfoPost(item, TrackResult.empty());
        }
    }

    /** Refreshes the music control colors according to the toolbar swatch. */
    @Override
    protected void onToolbarSwatchReady(int detailColor, int primaryColor)
    {
        // A detailColor of -1 leaves the controls background as it is. primaryColor is passed on,
        // with -1 again meaning the theme color is resolved.
        if (detailColor != -1) {
            toolbarColor = detailColor;
            LinearLayout musicControlsView = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(primaryColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing
    }

    /** Syncs the cache states of the playlist items with the cache folder and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * For each playlist item, clears the downloaded flag when the file is gone or storage is
         * unavailable, and starts queued downloads when auto-download is enabled. It also sets the
         * current track's cache state to STREAMING, PLAYING or PAUSED, and moves other items left
         * in PLAYING or STREAMING to STOPPED. Without a service only the downloaded check runs.
         * The loop stops early once cancelled, as onStop does, and the result reports whether
         * anything changed.
         */
        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean changed;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheAvailable();
                boolean downloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() stands in, so no item matches as
                    // current and every PLAYING or STREAMING item is set to STOPPED.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (cacheService.contains(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // Clear the downloaded flag if the file is gone
                                if (cacheItem.downloaded && !(storageAvailable && isCachedFileOnDisk(uri))) {
                                    cacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // The else-if means a queued item is only started, never reset.
                                // Live streams and items that are not downloadable stay queued.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.startDownload(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded && !(storageAvailable && isCachedFileOnDisk(uri))) {
                                cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else {
                changed = false;
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // onPostExecute runs on the UI thread, so the rows are redrawn here, and only when the
            // task was not cancelled and reported a change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
