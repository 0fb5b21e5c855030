/*
 * Runs a screen that lists audio tracks, shows playback controls, and drives a separately running
 * playback service through intents. On start it binds AudioService and registers receivers for
 * broadcasts from that service, from the playlist manager service and from the ringtone service.
 * It unbinds and unregisters them on stop. The playlist comes from one of two sources: it is built
 * directly from array resources, or it is loaded or expanded by Audio208511_PlaylistManager and
 * delivered back by broadcast. In both cases the shared `playlist` field is then pushed into the
 * service and the list adapter. Shuffle and repeat modes live in one SharedPreferences file.
 * Setting a track as a system sound walks a chain of write-settings and storage-permission
 * requests before it reaches SetRingtoneService.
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

/**
 * Acts as the click listener for the control buttons, the row-click listener and the row
 * context-menu listener of PlaylistAdapter, so every user action on this screen comes back into
 * this one class.
 */
public class Audio208511 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Receivers are created and registered in onStart and unregistered and nulled in onStop. The
     * null checks in onStart therefore keep a second onStart from registering the same receiver
     * twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Background task that reconciles cache entries with files on disk and with what the service
     * is playing. onStop cancels it and drops the reference.
     */
    private CacheStateTask cacheStateTask;
    /**
     * Set from the binder in playbackConnection once the bind completes, and nulled in onDestroy.
     * Until then most controls do nothing, because they check it for null first.
     */
    private AudioService audioService;
    /**
     * Set only through cacheConnection. Download actions in onContextItemSelected fall back to
     * sending intents to AudioCacheService while this is null.
     */
    private AudioCacheService audioCacheService;

    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * True from the moment showTrackInfo fills the fields until the info dialog is confirmed or
     * cancelled. It is saved in instance state so that a recreated screen can refill the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Inflated each time dialog 2 is created in onCreateDialog. onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the description area in the info dialog. It is captured in
     * onSaveInstanceState and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and rendered by onPrepareDialog. An empty
     * or null value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable so the fetch can be restarted after recreation. It is cleared when the result
     * arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running track-info fetch, kept so the progress dialog's cancel listener and onDestroy
     * can cancel it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile so that a value written from another thread is seen by the main thread.
     * isNewBadHtml compares a stream URI against it to decide whether a live-stream lookup should
     * run again.
     */
    volatile String lastBadHtml;

    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and reset in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the resource-defined playlist needs the manager service to expand it. Only then does
     * onStop save the playlist and onRestart reload it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next adapter refresh or service connection starts playback at track 0.
     * onCreate always resets it to false.
     */
    private boolean awaitingPlaylistLoad;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu entry. It is restored from
     * instance state so the entry survives rotation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the menu item existed.
     * onCreateOptionsMenu honours it once refreshItem is found.
     */
    private boolean progressWhenReady;

    private int toolbarColor;
    /**
     * -1 means not yet chosen. onCreate replaces it with the app's default color, which is later
     * passed to AppInfo.getAppName for share text.
     */
    int accentColor = -1;
    /**
     * The pending request pair carries a sound-setting choice across the permission dialogs and
     * callbacks: the code (1 ringtone, 2 notification, 3 alarm) and the playlist position. -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;

    /**
     * Defaults used until applyThemeColors replaces both from the theme or the toolbar swatch.
     * primaryColor tints the transport controls and active indicators, and iconColor tints
     * inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * Last text written to the title view. The receivers compare it with the no_track string to
     * decide whether to blank the title, and it is persisted under "StatusText".
     */
    private String statusText;

    /**
     * These view references are looked up lazily on first use. trackTitleView and seekBar are
     * nulled in onStop, and trackTitleView also in playTrackAt, so the next use finds them again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheInfo pendingLoader;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action's menu item. It is null until the options menu is created, or when the
     * menu removed the refresh entry.
     */
    private MenuItem refreshItem;

    /**
     * serviceBound becomes true only in onServiceConnected. bindRequested becomes true as soon as
     * bindService is called. Together they stop onStart and playTrackAt from binding twice, and
     * they tell onStop whether an unbind is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;

    /**
     * Per-screen switches that decide which context-menu entries onCreateTrackMenu adds and which
     * menu actions onContextItemSelected honours. The share switch also decides whether the
     * toolbar share action is kept.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionVisible = true;

    /**
     * Phase of the blinking time label while paused. It is flipped on every tick of blinker.
     */
    private boolean blinkOn = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper.
     * showTrackInfo and onPrepareDialog use it to run UI work from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Handles playback broadcasts only while the service is playing the same playlist this screen
     * shows. Otherwise the controls would reflect another screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist())
            {
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
                {
                    String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    int playerInt = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is missing or not a PlaybackState
                    // name, so the sender must always include a valid state.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                    switch (state)
                    {
                        // Preparing resets the controls for a new track. It shows the pause button
                        // already, stops any pause blinking and rewinds the bar and label to zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused leaves the position as it is and starts blinking the current-time
                        // label instead.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                            break;
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before it is reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if ((blinker != null) && (currentTimeView != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Once stopped, the title is blanked unless it already shows the
                            // no_track text, which is kept as the idle message.
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row can reflect the
                    // new playback state.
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
                        // The position is applied straight to the bar, whose max was set from
                        // getDuration in updateSeekBar, and the same value is formatted for the
                        // label.
                        int seekPosition = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");

                    // Missing or empty text becomes the no_track message. While the service is
                    // stopped, real text is replaced by an empty title unless the current title is
                    // no_track. For example, when stopped with title "Intro", a new text "Outro"
                    // yields "".
                    if ((text == null) || (text.length() == 0))
                    {
                        text = getString(R.string.no_track);
                    }
                    else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                    {
                        if (statusText != null)
                        {
                            if (!statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))
                {
                    // Playback errors are shown in place of the track title. A broadcast without a
                    // message leaves the title unchanged.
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
     * Receives the results of the LOAD, EXPAND and SAVE requests sent to the playlist manager
     * service and installs each delivered playlist on this screen and in the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // replacePlaylist stays true only when the service exists and either has no
                // playlist or has one with the same identity. That guarantees audioService is
                // non-null wherever replacePlaylist is used below.
                boolean replacePlaylist = true;

                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    replacePlaylist = false;
                }

                // The saved modes are read before the field is replaced, and they overwrite
                // whatever modes the loaded playlist carried, so the user's last choice wins.
                Playlist.RepeatMode repeatMode  = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                // The manager hands the result over through a static "current playlist" slot, not
                // through the intent.
                Playlist audioPlaylist = Audio208511_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null)
                {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter is refreshed, so the current index
                    // carried over from the service is already in place when rows are bound.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // A loaded playlist is written back through the manager with the reapplied
                    // modes.
                    savePlaylist();
                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // After a reload while paused, the blinking label is restarted so the paused
                    // state stays visible.
                    if ((audioService != null) && isPlayingCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When the manager reports that no saved copy was loaded, the playlist is expanded
                // from resources instead. That is answered later by PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same steps as PLAYLIST_LOADED but does not save here, since
                // expandPlaylist asks the manager to save after expanding.
                boolean replacePlaylist = true;

                if ((audioService == null) ||
                    ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist)))
                {
                    replacePlaylist = false;
                }

                Playlist.RepeatMode repeatMode  = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist audioPlaylist = Audio208511_PlaylistManager.getCurrentPlaylist();

                if (audioPlaylist != null)
                {
                    playlist = audioPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (replacePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when no playlist was delivered, so the refresh spinner never stays on
                // after an expansion finishes.
                hideRefreshing();
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    // valueOf throws if the status name is not a PlaylistStatus constant. Only a
                    // failed expansion changes the UI, by stopping the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshing();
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
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Walks the playlist off the main thread and corrects cache records. It returns true when any
     * record changed, so onPostExecute knows a redraw is needed. The activity field must be
     * assigned before execute, because doInBackground dereferences it at once.
     */
    final class CacheStateTask extends AsyncTask
    {
        Audio208511 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Nothing is checked until both a playlist and a bound cache service exist. In that
            // case the task returns false.
            if ((activity.playlist != null) && (activity.audioCacheService != null))
            {
                // Both flags are read once per run, so every item in this pass is judged against
                // the same connectivity snapshot.
                boolean online = CachePreferences.isCacheAvailable();
                boolean wifi = NetworkUtils.isWifi();

                if (activity.audioService != null)
                {
                    // Identity comparison with the service's playlist decides whether any item
                    // here can be the one being played.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, playingItem is AudioItem.empty().
                    // playingThisItem is only acted on together with playingPlaylist anyway.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    int i = 0;
                    String uri;

                    while (i < count)
                    {
                        // Cancellation is checked before each item so onStop's cancel(true) ends a
                        // long walk early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            uri = item.uri;

                            boolean playingThisItem = item.isSameAs(playingItem);

                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A "downloaded" mark survives only when the cache is available
                                // and the local file exists. For example, if the file was deleted,
                                // the mark is cleared and the row redraws as not downloaded.
                                if (cacheItem.downloaded && !(online && activity.isCachedFileAvailable(uri)))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    result = true;
                                }

                                // The state is the one read before this pass changes anything.
                                // Updates made further down for the current item do not affect
                                // this branch.
                                CacheItem.CacheState state = cacheItem.state;

                                // Queued items start downloading only on Wi-Fi, and only when the
                                // item is downloadable and not a live stream.
                                if (wifi && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            activity.audioCacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) ||
                                         (state == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!playingPlaylist) || (!playingThisItem))
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current item's mark then follows the service. It becomes
                            // STREAMING or PLAYING while playing and PAUSED while paused, and is
                            // left as it is in any other state.
                            if (playingPlaylist && playingThisItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                        i++;
                    }
                }
                else
                {
                    // Without a bound playback service, only the downloaded-file check runs.
                    // Play-state marks are left untouched.
                    int count = activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.contains(uri) &&
                                activity.audioCacheService.getItem(uri).downloaded &&
                                !(online && activity.isCachedFileAvailable(uri)))
                            {
                                activity.audioCacheService.setDownloaded(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(result);
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            Boolean result = (Boolean)obj;

            // The adapter is redrawn only if the task was not cancelled and at least one record
            // changed.
            if (!isCancelled() && result)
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

        @Override
        protected void onCancelled()
        {
        }
    }

    /**
     * Builds the share text for one track, wrapped in the listening_to string. Example: title
     * "Intro", album "Live", artist "Trio", no year gives "Intro (Live, Trio)". The URI is
     * appended after a space when showsUri is true. With no title, only the URI is used. A null
     * item gives an empty description, but the wrapper string is still applied.
     */
    private String formatNowPlaying(AudioItem audioItem)
    {
        String description = "";

        if (audioItem != null)
        {
            description = audioItem.title;
            if ((description != null) && (description.length() > 0))
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // present, and the parts that are present are joined by ", " in that fixed order.
                if (hasAlbum || hasArtist || hasYear)
                {
                    description += " (";
                    if (hasAlbum)
                    {
                        description += album;
                        if (hasArtist)
                        {
                            description += ", " + artist;
                        }
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        description += artist;
                        if (hasYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        description += year;
                    }
                    description += ")";
                }
                if (audioItem.showsUri())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            }
            else
            {
                description = "";
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                {
                    description = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Final step before a sound is set. It records the pending choice and checks the external
     * storage write permission. If the permission is held, it calls setAsSound at once. Otherwise
     * it asks for the permission, first explaining why when the platform says a rationale should
     * be shown. The answer arrives in onRequestPermissionsResult under the same request code.
     */
    private void requestStorageAccess(int requestCode, int requestValue)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        int permissionState = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                                           Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int button)
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pending code, which equals requestCode, since
                                // this listener runs later from the dialog.
                                ActivityCompat.requestPermissions(Audio208511.this,
                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                  pendingRequestCode);
                                break;
                            default:
                               // Any button other than the positive one counts as a refusal and
                               // drops the pending choice.
                               pendingRequestCode = -1;
                               pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  requestCode);
            }
        }
        else
        {
            // The permission is already held, so the request code is mapped straight to the
            // ringtone type: 1 ringtone, 2 notification, 3 alarm. Other codes do nothing. The
            // pending pair is cleared in all cases.
            switch (requestCode)
            {
                case 1:
                    setAsSound(requestValue, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(requestValue, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(requestValue, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON copy if it is no older than maxAgeMillisecs.
     * The outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.LOAD", null,
                                   this, Audio208511_PlaylistManager.class);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208511_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Completes a track-info fetch. It clears the task and pending item, then on the main thread
     * removes progress dialog 3, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog renders from those fields.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    removeDialog(3);

                    String newline = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    String title = "";
                    String artistInfo = null;
                    String albumInfo = null;
                    String yearInfo = null;
                    String description;

                    // A non-empty result object adds listener statistics, plus the current song
                    // below the item title when the result names one. For example, "Radio" with
                    // song "Tune" becomes "Radio", a blank line, then "Tune".
                    if ((trackResult != null) && (trackResult != TrackResult.empty()))
                    {
                        if (trackResult.getSongTitle().length() > 0)
                        {
                            title = item.title;
                            title += newline + newline;
                            title += trackResult.getSongTitle();
                        }
                        else
                        {
                            title = item.title;
                        }

                        shoutcastInfo = (trackResult.online != 0) ? getString(R.string.metadata_status_online) :
                                                               getString(R.string.metadata_status_offline);
                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                                                          trackResult.currentListeners,
                                                                          trackResult.uniqueListeners);
                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, trackResult.peakListeners);
                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, trackResult.maxListeners);
                        shoutcastInfo += newline;
                        shoutcastInfo += getString(R.string.metadata_bitrate, trackResult.bitrate);
                    }
                    else
                    {
                        title = item.title;
                        shoutcastInfo = "";
                    }

                    // Artist, album and year are always blank here, so onPrepareDialog hides those
                    // three sections.
                    artistInfo = "";
                    albumInfo = "";
                    yearInfo = "";
                    description = item.description;

                    trackInfoTitle = title;
                    trackInfoArtist = artistInfo;
                    trackInfoAlbum = albumInfo;
                    trackInfoYear = yearInfo;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = description;
                    // A freshly shown dialog starts scrolled to the top. Only a restored dialog
                    // reuses a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    // Keeps the service's current track when it already plays an equivalent playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Without a bound service, or with a null new playlist, nothing is changed.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            // If the service has no playlist yet, the index carry-over is skipped and the new
            // playlist is simply installed below.
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                // The carry-over compares the service's playlist with the field playlist. In both
                // callers here, newPlaylist is that same object by the time this runs.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's index is trusted only if it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by URI. Example: the service plays index 4, but
                    // the new list moved that track to 2, so 2 is used. If nothing is found, the
                    // index stays -1 and is not applied.
                    int playingIndex = servicePlaylist.getCurrentIndex();

                    if ((playingIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playingIndex),
                                                                 audioService.getCurrentItem())))
                    {
                        AudioItem playingAudio = audioService.getCurrentItem();

                        if (playingAudio != null)
                        {
                            playingIndex = newPlaylist.indexOf(playingAudio);

                            if (playingIndex == -1)
                            {
                                playingIndex = newPlaylist.indexOf(playingAudio.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied whenever the service had a playlist, including when
                // the two lists are equal and no index work was done.
                newPlaylist.playerState = audioService.getState();
            }
            // The new playlist always replaces the service's playlist, and playback is told to
            // start from index 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns false when there is no cache service or the URI is null or empty. Otherwise it
     * checks whether the file at the cache's local path exists.
     */
    private boolean isCachedFileAvailable(String uri)
    {
        return (audioCacheService != null) && (uri != null) && (uri.length() > 0) &&
               new File(audioCacheService.getLocalPath(uri)).exists();
    }

    /**
     * Applies a shuffle mode to this screen's playlist, to the service's playlist and to the
     * indicator, then stores it under "PLAYLIST_MODE" and optionally shows a toast. Both lists are
     * reshuffled when switching to SHUFFLE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                                String toastString)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is reshuffled only if its order differs from the list just
                // shuffled here, so a service list that already has this list's order keeps it.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value
                // immediately, for example when the shuffle button is pressed again.
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0))
        {
            showToast(toastString);
        }
    }

    /**
     * The SHUFFLE case only re-tints the current drawable with primaryColor. The other cases also
     * reset the drawable and use the dimmer iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes use the plain repeat icon in iconColor. ALL_TRACKS uses the same icon
     * tinted with primaryColor. ONE_TRACK switches to the repeat-one icon, also in primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat mode is pushed to the service first, then to the local playlist and the indicator. It
     * is then stored under "REPEAT_MODE" in the same preferences file that getSavedRepeatMode
     * reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String toastString)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastString != null) && (toastString.length() > 0))
        {
            showToast(toastString);
        }
    }

    /**
     * The same okListener receives every button press, so callers branch on BUTTON_POSITIVE and
     * treat any other button as a refusal. cancelListener covers dismissal without a button.
     */
    private void showConfirmDialog(String message,
                                   final DialogInterface.OnClickListener okListener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .b(message)
                .a(okListener)
                .b(okListener)
                .setOnCancelListener(cancelListener)
                .b()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller reports playing
     * and the service is playing this screen's playlist, so another screen's playback still shows
     * play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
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
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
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
     * Returns true for a non-null URI that differs from lastBadHtml. While lastBadHtml is null,
     * every non-null URI counts as new.
     */
    private boolean isNewBadHtml(String newHtml)
    {
        boolean result = false;

        if ((newHtml != null) && (!newHtml.equals(lastBadHtml)))
        {
            result = true;
        }
        return result;
    }

    /**
     * Used on API 23+ when the app may not yet change system settings. It stores the pending
     * choice and, on confirmation, opens the system write-settings page for this package with
     * request code 50, which onActivityResult then continues.
     */
    private void requestWriteSettings(final int requestCode, final int requestValue)
    {
        pendingRequestCode = requestCode;
        pendingRequestValue = requestValue;

        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick (DialogInterface dialog, int button)
            {
                switch (button)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Keeps a single Toast instance and changes its text, so quick repeated actions update one
     * toast instead of queuing several. Null or empty strings are ignored.
     */
    private void showToast(String toastString)
    {
        if ((toastString != null) && (toastString.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(Audio208511.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(toastString);
                toast.show();
            }
        }

    }

    /**
     * A toolbarColor of -1 means the primary color is resolved from the toolbar theme, and
     * primaryColor keeps its old value if no theme is set. iconColor starts as primaryColor and
     * becomes a secondary color derived from the theme when one exists. The parameter shadows the
     * toolbarColor field.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
           int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
           if (toolbarTheme != 0)
           {
               primaryColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
           }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        iconColor = primaryColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), primaryColor);
        }

        ImageView imageView;

        // Transport controls, title and time labels get primaryColor. Only the shuffle and repeat
        // indicators get iconColor, which updateShuffleIndicator and updateRepeatIndicator later
        // switch to primaryColor when active.
        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the
     * position is valid, that the item is not a live stream, and for ringtones that the device has
     * phone service. The first failed check shows a long toast. Otherwise the item, its folder and
     * the type go to SetRingtoneService.
     */
    private void setAsSound(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        boolean extStorageAvailable = Environment.MEDIA_MOUNTED.equals(state);

        if (!extStorageAvailable)
        {
            Toast.makeText(Audio208511.this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
        {
            Toast.makeText(Audio208511.this, R.string.error_no_playlist,
                           Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem audio = null;

            if (playlist.isValidIndex(position))
            {
                audio = playlist.getItem(position);
            }
            
            if (audio == null)
            {
                Toast.makeText(Audio208511.this, R.string.error_could_not_get_selected_item,
                                                 Toast.LENGTH_LONG).show();
            }
            else
            {
                if (audio.type.isLiveStream())
                {
                    Toast.makeText(Audio208511.this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                }
                else
                {
                    // Only ringtones need phone service. Notification and alarm sounds are allowed
                    // on devices without it.
                    if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(Audio208511.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audio);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            }
        }
    }

    private void setTotalTimeText(String infoString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(infoString);
        }
    }

    /**
     * Marks the track as current in the local playlist, then takes the item from the adapter.
     * Without an adapter or item, or without a bound service, nothing is started.
     */
    private void playTrackAt(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem newTrack = (adapter != null) ? (AudioItem)adapter.getItem(trackIndex) : null;

        if (newTrack != null)
        {
            if (audioService != null)
            {
                // The service is given this playlist and told not to auto-play, so playback starts
                // only from the explicit play intent with TRACK_INDEX sent below.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());

                intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Dropping the cached title view makes the next updateSeekBar look it up again and
                // write the service's now-playing text.
                trackTitleView = null;
                // If the service is not bound yet, binding with the same intent means
                // onServiceConnected runs updateSeekBar once it connects. When already bound, the
                // controls are refreshed now.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }
    }

    private static String getEventKey()
    {
        String key = "Audio".toLowerCase() + "_event";
        return key;
    }

    /**
     * Only the three RingtoneManager types used by setAsSound are accepted, and any other value
     * throws. The returned name fills the failure toasts.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Also records the text in statusText, which the receivers compare with no_track and which is
     * saved in instance state.
     */
    private void setTrackTitle(String infoString)
    {
        statusText = infoString;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(infoString);
        }
    }

    /**
     * Installs a fresh, resource-keyed playlist in the manager's shared slot and asks the manager
     * to expand it from the track arrays and save the result. The spinner stays on until
     * PLAYLIST_EXPANDED or an ERROR broadcast arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Audio208511_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.key = "Audio208511/playlist_684916_633959_208511";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio208511_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208511_track_files);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208511_track_titles);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                          R.array.Audio208511_track_descriptions);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                          R.array.Audio208511_track_types);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208511_playlist.json");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshing();
    }

    /**
     * The adapter is created on the first call and only given the new playlist afterwards, so the
     * list keeps its state across reloads.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208511));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.setPlaylist(playlist);
                }
            }
            // Scrolls back to the row saved by savePlaylistState. It uses the activity's own
            // preferences, a different file from the one holding the modes.
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                int listIndex =  settings.getInt("listIndex", 0);

                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // If a load was waiting to auto-play, track 0 starts when the service is stopped, or
            // paused on a different playlist. Either way the wait ends after this first check.
            if (awaitingPlaylistLoad && (playlist != null) && (audioService != null))
            {
                boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
                {
                    playTrackAt(0);
                }
                awaitingPlaylistLoad = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, plus the playlist's
     * player state and current index, in the activity's own preferences. It runs in onPause and
     * before a manual refresh.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist has the
     * same identity. Most controls and receivers check this before acting.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * The stored name defaults to OFF, so the fallback chain below runs only if the preferences
     * object is null. valueOf throws if a stored name is not a RepeatMode constant.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
           mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE",
                                               Playlist.RepeatMode.OFF.name()));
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
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default for "PLAYLIST_MODE".
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);

        if (settings != null)
        {
           mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE",
                                               Playlist.ShuffleMode.SEQUENTIAL.name()));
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
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the result is always true
     * there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23)
        {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only a reported PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasPhoneService()
    {
        boolean result = true;
        TelephonyManager telephonyManager =
             (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                result = false;
            }
        }
        return result;
    }

    /**
     * If the menu item does not exist yet, the request is remembered in progressWhenReady and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshing()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a menu created later does not start a spinner that is
     * no longer wanted.
     */
    void hideRefreshing()
    {
        if (refreshItem != null)
        {
            refreshItem.setActionView(null);
        }
        progressWhenReady = false;
    }

    /**
     * The seek bar is looked up again on every call. It is enabled only while the service plays
     * this playlist and has a track. Its max is the track duration, and position and duration of
     * -1 display as zero. While playing, progressUpdater is scheduled one second later.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService != null) && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only when the cached view was
                    // dropped, for example after playTrackAt or onStop.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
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
                // A new listener is set on every call. User drags seek the service only while this
                // playlist is playing; otherwise only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingCurrentPlaylist())
                                {
                                    audioService.seekTo(progress);
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                                else
                                {
                                    setCurrentTimeText(TimeFormatter.format(progress));
                                }
                            }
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
                // audioService is non-null here because the branch requires
                // isPlayingCurrentPlaylist.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the current playlist to the manager through its shared slot, then asks it to write the
     * JSON file. The SAVE intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.action.SAVE", null,
                                   this, Audio208511_PlaylistManager.class);

        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208511_playlist.json");
        Audio208511_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the bar and time label, then reposts itself every 1000 ms while the service is
     * playing. The loop ends on the first tick after playback stops or after onStop drops the seek
     * bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        // A position of -1 is passed to the bar unchanged. The label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. It is started on pause
     * and stopped, with the label made visible again, on preparing, playing and stopped.
     */
    private BlinkTimer blinker = new BlinkTimer (new Runnable()
    {
        @Override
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
                blinkOn = (!blinkOn);
            }
        }
    });

    /**
     * On connect, the cache service is taken from the binder's reference and pointed at this
     * screen's own cache file before any lookup. On disconnect, the bound flag and pending loader
     * are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("Audio208511_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * On connect, the controls are refreshed and the blinking restarts if paused. The two
     * playlists are then reconciled: a service without a playlist, or with an empty one, receives
     * this screen's playlist; a service holding a list of the same identity is adopted here, so
     * both share one object; a service holding a different list is left untouched.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist savedPlaylist = audioService.getPlaylist();

                if (savedPlaylist == null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (savedPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(savedPlaylist))
                    {
                        // Adopting the service's object means index and state changes made by the
                        // service show up directly in this screen's list, without any copying.
                        playlist = savedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play starts track 0 now that the service can receive the play
                // intent.
                if (awaitingPlaylistLoad)
                {
                    playTrackAt(0);
                    awaitingPlaylistLoad = false;
                }
            }
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Negative positions, which a list can report for a row no longer in the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);
            String key = getEventKey();
            String screenName = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id for the action and its item id for the playlist position, which
     * onContextItemSelected decodes. 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. The ringtone entry appears only on devices with phone service.
     */
    @Override
    public void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position))
        {
            AudioItem audio = playlist.getItem(position);
    
            if (audio != null)
            {
                menu.setHeaderTitle(audio.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled)
            {
                if (hasPhoneService())
                {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        String title = getString(R.string.Audio208511_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        String type = "Audio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean result = false;
        return result;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean result = false;
        return result;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        boolean reachable = navigationHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 comes back from the write-settings page. If the permission is now granted and a
     * choice is pending, the chain continues to the storage-permission step; otherwise the pending
     * choice is dropped. Every result is still passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRequestValue != -1))
                {
                    requestStorageAccess(pendingRequestCode, pendingRequestValue);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();

            // Play hands this playlist to the service and starts it at the playlist's current
            // index, with player type 0.
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                                                      audioService.getClass());
                    int currentIndex = 0;

                    if (playlist != null)
                    {
                        currentIndex = playlist.getCurrentIndex();
                    }
                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", currentIndex);
                    serviceIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    String key = getEventKey();
                    String screenName = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Prev and next step the service only when it is playing this playlist. Otherwise
                // only the local cursor moves and the rows redraw, without starting playback.
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio208511.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingCurrentPlaylist())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(Audio208511.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The shuffle button toggles based on the saved mode, not the playlist's field, so
                // the button and the preferences cannot drift apart.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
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
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode)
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = false;
        // The item id carries the playlist position and the group id carries the action, as set in
        // onCreateTrackMenu. An id of -1 goes to the superclass.
        int position = item.getItemId();

        if (position != -1)
        {
            result = true;

            switch (item.getGroupId())
            {
                // Setting a sound needs two grants, in order. On API 23+ the write-settings grant
                // comes first, and onActivityResult then moves on to requestStorageAccess with the
                // same code and position, so both paths reach the storage check.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAccess(1, position);
                        }
                        else
                        {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAccess(2, position);
                        }
                        else
                        {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAccess(3, position);
                        }
                        else
                        {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Sharing sends the formatted track text as plain text. The fallback with the app
                // name is used only if the formatted text comes out empty.
                case 4:
                    if (shareEnabled)
                    {
                        Intent intent = null;

                        if (playlist != null)
                        {
                            AudioItem audio = playlist.getItem(position);

                            if (audio != null)
                            {
                                String msg = formatNowPlaying(audio);

                                if (msg.length() == 0)
                                {
                                    msg = getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);

                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            }
                            else
                            {
                                Toast.makeText(Audio208511.this, R.string.error_could_not_get_selected_item,
                                                                 Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(Audio208511.this, R.string.error_no_playlist,
                                           Toast.LENGTH_LONG).show();
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Track info stores the item and shows progress dialog 3. onPrepareDialog starts
                // the actual fetch from pendingTrackItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads run through the bound cache service when there is one, or else through
                // a DOWNLOAD intent to AudioCacheService with the URI. 11 asks for autoplay and 12
                // does not. Live streams and non-downloadable items are skipped.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, true);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", 
                                                                        null, getApplicationContext(),
                                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                        startService(cacheIntent);
                                    }
                                    String key = getEventKey();
                                    String screenName = getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
    
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable())
                            {
                                if (!audioItem.type.isLiveStream())
                                {
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.startDownload(audioItem.uri, false, false);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
                                                                        null, getApplicationContext(),
                                                                        AudioCacheService.class);
                                        cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;
    
                // Cancelling needs the bound cache service. Without it the action does nothing.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrackAt(position);
                    String key = getEventKey();
                    String screenName = getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrackAt(position);
                    key = getEventKey();
                    screenName = getActivityTitleForAnalytics();
                    break;
    
                // Pause and stop are sent only when the row is the current track of the playlist
                // the service is playing, so other rows cannot control someone else's playback.
                case 16:
                    if (audioService != null)
                    {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                              playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                              audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null)
                    {
                        if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                               playlist.isCurrentIndex(position))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                              audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Restart rewinds the service and resets the stored progress when the row is the
                // current track. For any other row it only resets the stored progress, which needs
                // the cache service. The rows redraw if anything changed.
                case 18:
                    if (audioService != null)
                    {
                        if (playlist != null)
                        {
                            boolean update = false;

                            if ((playlist != null) && playlist.isSameAs(audioService.getPlaylist()) &&
                                                      playlist.isCurrentIndex(position))
                            {
                                audioService.startIndex = 0;
                                audioService.setAutoPlay(false);
                                audioService.seekTo(0);

                                if (audioCacheService != null)
                                {
                                    audioCacheService.setProgress(playlist.getUri(position), 0);
                                }
                                update = true;
                            }
                            else if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                update = true;
                            }

                            if (update)
                            {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null)
                                {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                // Delete goes through the bound cache service when there is one, or else through a
                // DELETE intent with the URI.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
                                                                null, getApplicationContext(),
                                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Inflates the controls, wires the buttons and the list, and restores the saved state. It then
     * gets a playlist either by waiting on a manager operation already running, by asking the
     * manager to load the saved copy, or by building it directly from resources. Theme colors are
     * applied last, once all the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio208511_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The stub is replaced by the controls layout. NO_ID keeps the ids inside that layout,
            // which the lookups below depend on.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view, because it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
        {
            accentColor = AppInfo.getDefaultColor(this);
        }
        boolean hasGettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item or an open info dialog marks the screen as in the middle of
            // a track-info lookup, which changes the load age below.
            hasGettingTrackInfo = (pendingTrackItem != null) || showingTrackInfo;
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
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        awaitingPlaylistLoad = false;

        // If the manager is already loading or expanding, no new request is sent, since its
        // broadcast will deliver the playlist. The expandable flags are computed only on a fresh
        // start, because a restored bundle already holds them.
        if (Audio208511_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208511_track_types,
                                                               R.array.Audio208511_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio208511_PlaylistManager.isExpanding(this))
            {
                showRefreshing();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208511_track_types,
                                                           R.array.Audio208511_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Accepts a saved copy up to one day old, or passes 0 while a track-info lookup is
                // being restored.
                long maxAge = 86400000;  // one day

                if (showingTrackInfo || hasGettingTrackInfo)
                {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else
            {
                // A playlist that needs no expansion is built synchronously from the four track
                // arrays and shown at once, with the saved modes applied.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.key = "Audio208511/playlist_684916_633959_208511";
                expander = expander.withResources(this, R.array.Audio208511_track_files,
                                              R.array.Audio208511_track_titles,
                                              R.array.Audio208511_track_descriptions,
                                              R.array.Audio208511_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        }
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdHelper.loadInto(this, contentAdLayout);

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, built around a freshly inflated view that onPrepareDialog
     * fills. Dialog 3 is an indeterminate progress dialog shown while the info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case 2:
                LayoutInflater factory = LayoutInflater.from(Audio208511.this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Audio208511.this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int id)
                            {
                                // Closing or cancelling the info dialog clears showingTrackInfo,
                                // so it is not reopened or saved again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(Audio208511.this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (final DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running fetch and removes the
                        // dialog, so the next showDialog(3) builds a new one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar when enabled and removed otherwise.
        if (shareActionVisible)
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
        // The refresh item is kept only for expandable playlists and remembered for the spinner. A
        // spinner requested before this point is shown now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
            {
                showRefreshing();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Stops the blink timer and cancels any fetch, so neither runs after the screen is gone,
        // and drops the service reference.
        super.onDestroy();
        if (blinker != null)
        {
            blinker.stop();
        }
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        switch (item.getItemId())
        {
            // Sharing prefers the service's now-playing text, unless it is empty or no_track, and
            // appends the URI when the current item shows it. Without a service track, the local
            // playlist's current item is formatted instead. The app-name fallback is used only if
            // the text is still empty.
            case R.id.share:
                String trackTitle = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) &&
                                !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackTitle = getString(R.string.listening_to, trackTitle);
                    }
                    else
                    {
                        trackTitle = "";
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null)
                    {
                        if (item2.showsUri())
                        {
                            if (trackTitle.length() > 0)
                            {
                                trackTitle += " ";
                            }
                            trackTitle += item2.uri;
                        }
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    trackTitle = formatNowPlaying(playlist.getCurrentItem());
                }
                String msg = trackTitle;

                if (msg.length() == 0)
                {
                    msg = getString(R.string.listening_to,
                                                    AppInfo.getAppName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                      audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
            // The scroll state is saved first so the list can return to the same row once the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String key = getEventKey();
                String screenName = getActivityTitleForAnalytics();
                result = true;
                break;
            // The shuffle items leave result false, so they are also passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat items are applied only when a playlist exists and are not passed on.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio208511.this, R.string.no_current_track,
                               Toast.LENGTH_LONG).show();
                result = true;
                break;
        }
        if (!result)
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The list position and player state are saved whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields. Dialog 3 starts the fetch for
     * pendingTrackItem. Managed dialogs are prepared again when they are restored, so a recreated
     * screen restarts the fetch from the saved item.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case 2:
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (textView != null)
                    {
                        String textString;

                        // An empty title falls back to the track_has_no_title string, so the title
                        // line is never blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            textString = trackInfoTitle;
                        }
                        else
                        {
                            textString = getString(R.string.track_has_no_title);
                        }
                        textView.setText(textString);
                    }

                    View artistHeading;
                    View artistLine;

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, listener statistics, description) shows
                    // its heading, divider and text together, or hides all three when its string
                    // is empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null)
                        {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null)
                        {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View album = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (album != null)
                        {
                            album.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (album != null)
                        {
                            album.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View year = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (year != null)
                        {
                            year.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (year != null)
                        {
                            year.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcast != null)
                        {
                            shoutcast.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View description = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (description != null)
                        {
                            description.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);


                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description text. Scrolling earlier would be limited by the
                                // old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (description != null)
                        {
                            description.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                final AudioItem trackItem = pendingTrackItem;

                if (trackItem != null)
                {
                    // Live streams run an HtmlTask only when the URI differs from lastBadHtml.
                    // Otherwise the dialog opens at once with an empty result.
                    if (trackItem.type.isLiveStream())
                    {
                        boolean newHtml = isNewBadHtml(trackItem.uri);

                        if (newHtml)
                        {
                            pendingTrackItem = trackItem;
                            HtmlTask.ItemCallback listener = new Audio208511_TrackResultCallback(this, trackItem);
                            HtmlTask htmlTask = new HtmlTask(listener);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{trackItem.uri});
                        }
                        else
                        {
                            showTrackInfo(trackItem, TrackResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback listener = new Audio208511_TrackInfoHandler(this, trackItem);
                        // Asset tracks are opened from the app's assets, prefixed with the
                        // playlist folder when one is set. Other tracks are read from their URI by
                        // FileTrackInfoTask. Both tasks report to the same handler.
                        if (trackItem.isAsset())
                        {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetPath = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
        
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run ()
                                        {
                                            showTrackInfo(trackItem, TrackResult.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
                            trackInfoTask = fileTask;
                            fileTask.execute(new String[]{trackItem.uri});
                        }
                    }
                }
                else if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            removeDialog(3);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens. Unknown repeat modes check "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int submenuId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    submenuId = R.id.shuffle_mode_off;
                }
                else
                {
                    submenuId = R.id.shuffle_mode_on;
                }
                MenuItem checkItem = subMenu.findItem(submenuId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int submenuId;
                switch (repeatMode)
                {
                    case OFF:
                        submenuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        submenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        submenuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem checkItem = subMenu.findItem(submenuId);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageAccess. A grant sets the sound for the pending
     * position. The pending pair is cleared after every result, including denials and codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
                                            String[] permissions,
                                            int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * On returning to a stopped screen with an expandable playlist, the manager's last status
     * decides the refresh: EXPANDED leads to another expansion and SAVED to a load of a copy up to
     * one day old. Any other status triggers nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus playlistStatus =
                Audio208511_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000;  // one day

                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is captured from the live dialog only while it is open. Otherwise no
     * offset is stored, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the playback service once, and registers the three receivers.
     * updateSeekBar leaves the bar disabled until the service connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind between bindService and the connection callback.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null,
                                       this, AudioService.class);

            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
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

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208511.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only if the manager is not already saving or expanding, so a save
        // cannot collide with an operation still writing the same file.
        if (playlistExpandable)
        {
            if (!Audio208511_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // Unbinds whenever a bind was requested, even if it never connected, and resets both flags
        // so onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are looked up again after restart, and the spinner
        // is turned off because the receiver that would stop it is gone.
        trackTitleView = null;
        seekBar = null;
        hideRefreshing();
    }

    /**
     * A swatch color other than -1 becomes the background of the controls bar. The text color is
     * then passed to applyThemeColors as the primary tint, where -1 again means resolving it from
     * the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor)
    {
       if (primaryColor != -1)
       {
           toolbarColor = primaryColor;
           LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
           if (controls != null)
           {
               controls.setBackgroundColor(toolbarColor);
           }
       }
       applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        // audio_main must provide the stub, control and recycler ids looked up in onCreate.
        setContentView(R.layout.audio_main);
    }

}
