/*
 * Drives an audio playlist screen. It lists a Playlist's tracks in a RecyclerView, binds to
 * AudioService for playback, and mirrors the service's state in a seek bar, play and pause
 * buttons, a title and time labels. It also offers per-track actions such as setting a system
 * sound, sharing, caching and showing track details. The playlist is built straight from resource
 * arrays, or, when it is expandable, it is loaded, expanded and saved through
 * Audio208537_PlaylistManager, whose results come back as broadcasts to PlaylistManagerReceiver.
 * onStart binds the service and registers the receivers, and onStop unbinds and unregisters them,
 * so broadcast-driven updates arrive between those two calls. The playlist field, the service
 * reference and the shuffle and repeat modes kept in shared preferences are shared state that the
 * connection callback, the receivers, the click handlers and the menus all reconcile with the
 * service's own playlist.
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
 * Acts as the click listener for the transport controls and as the row-click and context-menu
 * callback of PlaylistAdapter, so one object handles every user action on the screen.
 */
public class Audio208537 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the "material" key.
     */
    private static AndromoActivity.ParentChecker sParentLookup = new AndromoActivity.ParentChecker();
    private static boolean sInitialized = true;

    private int toolbarColor;
    /**
     * -1 marks "not looked up yet"; onCreate fills it from AppInfo, and the share fallbacks pass
     * it to AppInfo.getAppName.
     */
    int defaultColor = -1;

    /**
     * pendingPermissionType and pendingItemIndex carry the chosen context-menu type (1, 2 or 3)
     * and track index while a permission dialog or the settings screen is open, because the result
     * arrives in a separate callback. -1 means nothing is pending, and each result, cancel or
     * denial path resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Set by the connection callback and deliberately left set on disconnect; onDestroy is where
     * it is cleared, so it can outlive the binding between onStop and onStart.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheServiceBound;
    private Toast toast = null;
    private int activeTint = -536870913;
    private int inactiveTint = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected. serviceStarting is set as soon as
     * bindService is called and stays set until onStop. Together they stop onStart or playTrackAt
     * from binding twice, and they tell onStop whether unbindService must be called.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private AudioServiceReceiver audioServiceReceiver;
    private ServiceConnection audioServiceConnection;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on each blink tick, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is being constructed, so it posts to that thread's looper;
     * showTrackInfo uses it to move work from the lookup callbacks onto that thread.
     */
    private final Handler uiHandler = new Handler();
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService cacheService;
    /**
     * Recorded in onCreate from the default display; -1 means it has not been read yet.
     */
    private int displayRotation = -1;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, or when that item was removed; while
     * it is null, refresh-spinner requests are parked in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details the progress dialog (id 3) is fetching. It is saved as
     * "GettingTrackInfo" so a recreated activity can resume the lookup, and it is cleared when the
     * lookup finishes, fails or is cancelled.
     */
    AudioItem gettingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status lookup produced no result; hasNewHtml uses it to
     * skip asking that URI again. It is volatile because the lookup callback may write it from
     * another thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly; this decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both the playlist and the service are
     * available; onCreate clears it, and refreshList and the connection callback clear it after
     * acting.
     */
    private boolean refreshPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu starts
     * the spinner when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action belongs in the options menu; it is set when the playlist is
     * expandable, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog (id 2) is on screen; its button and cancel listeners clear
     * it, and it is saved across recreation so the dialog can be rebuilt.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheInfo cacheInfo;
    private BlinkTimer blinkTimer;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Self-reposting runnable that moves the seek bar once a second while the service is playing.
     */
    private Runnable progressUpdater;

    /**
     * Swaps the refresh item's action view for the progress layout. If the menu has not been
     * created yet, it only sets the flag, and onCreateOptionsMenu calls this method again once the
     * item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag here also cancels a spinner that was requested before the menu existed, so
     * it cannot start after the work has already ended.
     */
    void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }

        startProgressWhenReady = false;
    }

    /**
     * All callbacks are built once per instance, so the same ServiceConnection object is passed to
     * bindService and later to unbindService, which the platform needs in order to match the
     * binding.
     */
    public Audio208537() {
        super();
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The bound service's binder is a ServiceBinder whose serviceReference yields the
                // service itself; selectFile then points the cache service at this screen's own
                // cache data file.
                Audio208537.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                Audio208537.this.cacheServiceBound = true;
                Audio208537.this.cacheService.selectFile("Audio208537_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio208537.this.cacheServiceBound = false;
                // Dropping cacheInfo on disconnect keeps stale cache data from being shown after
                // the cache service goes away.
                Audio208537.this.cacheInfo = null;
            }
        };
        blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                // Each tick applies the current blinkVisible value to the time label and then
                // flips it, so successive ticks alternate visible and invisible; nothing happens
                // until currentTimeView has been looked up.
                boolean fallback = false;
                if (Audio208537.this.currentTimeView != null) {
                    if (Audio208537.this.blinkVisible) {
                        Audio208537.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio208537.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    Audio208537.this.blinkVisible = !Audio208537.this.blinkVisible ? true : fallback;
                }

            }
        });
        audioServiceConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Stores the service and redraws the controls at once; a service that is already
                // paused restarts the blinking time, since no STATE_CHANGED broadcast arrives for
                // a state that already holds.
                Audio208537.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                Audio208537.this.serviceBound = true;
                Audio208537.this.updatePlaybackUi();
                if (Audio208537.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio208537.this.startTimeBlink();
                }

                if (Audio208537.this.playlist != null && Audio208537.this.audioService != null) {
                    Playlist servicePlaylist = Audio208537.this.audioService.getPlaylist();
                    // A non-empty service playlist that isSameAs this one replaces the activity's
                    // object, so both sides share one current index and state. A service with no
                    // playlist or an empty one receives the activity's playlist. A non-empty,
                    // different service playlist is left as it is, so the service keeps playing
                    // it.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio208537.this.playlist.isSameAs(servicePlaylist)) {
                            Audio208537.this.playlist = servicePlaylist;
                            Audio208537.this.audioService.startIndex = 0;
                            Audio208537.this.audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio208537.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio208537.this.audioService.setPlaylist(Audio208537.this.playlist);
                        Audio208537.this.audioService.startIndex = 0;
                        Audio208537.this.audioService.setAutoPlay(false);
                    }

                    // A pending first-track playback needs both the playlist and the service;
                    // whichever of refreshList and this callback sees both first performs it and
                    // clears the flag.
                    if (Audio208537.this.refreshPending) {
                        Audio208537.this.playTrackAt(0);
                        Audio208537.this.refreshPending = false;
                    }
                }

                // Indicators are redrawn from the saved preferences, not from the service, so the
                // screen shows the modes the user last chose.
                Audio208537.this.updateShuffleIndicator(Audio208537.this.getShuffleMode());
                Audio208537.this.updateRepeatIndicator(Audio208537.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                Audio208537.this.serviceBound = false;
            }
        };
        progressUpdater = new Runnable() {

            @Override
            public final void run() {
                // Needs both the service and the seek bar. A position of -1 means the service has
                // no position, and the label then shows "0:00". The runnable reposts itself one
                // second later only while the service reports playing, so the chain ends by itself
                // after a pause or stop.
                if (Audio208537.this.audioService != null) {
                    if (Audio208537.this.seekBar != null) {
                        int position = Audio208537.this.audioService.getPosition();
                        if (position != -1) {
                            Audio208537.this.seekBar.setProgress(position);
                            Audio208537.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio208537.this.seekBar.setProgress(position);
                            Audio208537.this.setCurrentTime("0:00");
                        }

                        if (Audio208537.this.audioService.isPlaying()) {
                            Audio208537.this.seekBar.postDelayed(Audio208537.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * True for a non-null URI that differs from the one that last gave no result. For example,
     * after stream X returned nothing, lastBadHtml is X, so hasNewHtml(X) is false and the info
     * dialog opens with empty data without a new request, while a different stream Y returns true.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the URI is null or empty; otherwise it checks
     * whether the file exists at the local path the cache service maps that URI to.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
    }

    // Stops the blinking of the current time and leaves it visible.
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback pauses, so the frozen current time draws the eye; stopTimeBlink undoes
     * it.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Looks up the seek bar lazily, because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    // Hands the new playlist to the service, keeping the track the service currently plays.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. When the service has no
        // playlist, the new one is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign newPlaylist to the playlist field before calling, so this
                // checks whether the service already holds that same object's equal. If it does,
                // the index search is skipped and only the state copy and hand-over below run.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // A service playlist that is a different list returns early, so the service
                    // keeps playing its own playlist and nothing is handed over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // The service's own index is kept while it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new
                    // playlist, first as an item and then by URI. For example, with the service
                    // index at -1 and the playing item found at position 5 of the new list, the
                    // new playlist's current index becomes 5. An index of -1 is never applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the service's state lets the new playlist report it; savePosition later
                // writes it as "playerState".
                newPlaylist.playerState = audioService.getState();
            }

            // Reached for an equal or matching service playlist and for a service without one; the
            // list shown and the list played become the same object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Needs the RecyclerView from onCreate. The first call creates the adapter with this activity
     * as its click and menu listener, and later calls only swap the playlist into the existing
     * adapter, which keeps scroll and row views intact.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208537);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                // Returns to the row savePosition stored under "listIndex"; 0 (the top) when
                // nothing was saved.
                int index = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (refreshPending) {
                if (playlist != null) {
                    if (audioService != null) {
                        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // This reads as "stopped, or paused on a different playlist", because &&
                        // binds tighter than ||. A service that is paused on this same playlist is
                        // left paused rather than restarted from the first track.
                        if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                            playTrackAt(0);
                        }

                        // The flag is cleared only once the service is known, so the connection
                        // callback can still perform the playback if it arrives later.
                        refreshPending = false;
                    }
                }
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, which means no row is fully visible, becomes 0. It
     * also saves the playlist's state and current index. For example, with rows 3 to 9 fully
     * visible and track 4 current, it stores listIndex 3 and currentTrack 4.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored by the time onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than
     * maxAgeMillis; the outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent managerIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.LOAD", null, this, Audio208537_PlaylistManager.class);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208537_playlist.json");
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(managerIntent);
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager service. The seed
     * playlist, carrying the current shuffle and repeat modes and this class as owner, is stored
     * on the manager class before the service is started, and the intent names the arrays and asks
     * for the result to be saved. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent managerIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208537_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio208537/playlist_684916_633959_208537";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio208537_PlaylistManager.setPlaylist(expander.build());
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208537_track_files);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208537_track_titles);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208537_track_descriptions);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208537_track_types);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208537_playlist.json");
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);
        startRefreshAnimation();
    }

    /**
     * The gate for most control logic: true only when a service is bound, a playlist exists and
     * the service's playlist isSameAs it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below API 23, writing system settings needs no runtime grant, so this is true there; from
     * API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Phone type 0 is PHONE_TYPE_NONE, meaning a device without a phone radio, and gives false; a
     * missing TelephonyManager counts as having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService("phone");
        return telephony == null || telephony.getPhoneType() != 0;
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, redraws the
     * indicator, persists the mode and shows the message, if any. Switching to SHUFFLE reorders
     * the activity's list at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when its order differs from the activity's
            // freshly shuffled list. If both are the same object, or already share an order, it is
            // not shuffled a second time, so the shown and played orders stay alike.
            boolean needsShuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true);
            if (needsShuffle) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);
        // A fixed preferences file name rather than getPreferences, so the modes persist across
        // instances and are shared with any code opening the same file; getShuffleMode reads
        // "PLAYLIST_MODE" back.
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, the playlist and the indicator, then persists it under
     * "REPEAT_MODE" in the shared file; a null or empty message, as the options menu passes, shows
     * no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item. With a title, any non-empty artist, album and year are
     * added in parentheses, separated by commas. For example, title "Song", artist "A" and year
     * "1999" give "Song (A, 1999)". Without a title, the URI is used and no metadata is added. A
     * null item yields the format string filled with an empty value.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying == null || nowPlaying.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                // Live streams also get their URI appended, after a space when text already
                // exists, so a shared message points to the stream.
                if (item.type.isLiveStream()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + item.uri;
                }
            }
        }

        // The assembled text is inserted into the listening_to format string, so the result is
        // never the bare title.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Pause is shown and play is hidden only when playback is running and the service plays this
     * screen's playlist; any other case shows play, so controls for another playlist's playback
     * read as stopped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Starts playback of the given row. It moves the playlist's current index, hands the whole
     * playlist to the service and sends the play action with the track index. It then binds if
     * needed, or refreshes the controls directly. Without a bound service it only moves the
     * current index.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Relies on recyclerView, which onCreate assigns; the item comes from the adapter at the
        // same position.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it only sets the title while this view is null.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                // When the service is not bound yet, the connection callback performs the UI
                // refresh once the binding completes.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }

    }

    /**
     * Maps sound types 1, 2 and 4 to display names for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
            case 1:
                name = getString(R.string.ringtone);
                break;
            case 2:
                name = getString(R.string.notification_sound);
                break;
            case 4:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Runs its checks in order: external storage must be "mounted", a playlist must exist, the
     * index must be valid, the item must not be a live stream, and a ringtone needs telephony.
     * Only then are the item, the playlist folder and the type sent to SetRingtoneService. Each
     * failure shows a long toast, and the outcome is broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtone = new Intent(this, SetRingtoneService.class);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", item);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtone.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * An explicit tint, anything but -1, becomes the active colour; -1 falls back to the toolbar
     * theme, and without a theme attribute the previous activeTint is kept. The inactive colour
     * starts equal to it and is derived from the theme when one exists. Transport buttons and
     * texts get the active tint, while shuffle and repeat start inactive until their update
     * methods re-tint them.
     */
    private void applyThemeColors(int audioControlTint) {
        int themeAttr;
        if (audioControlTint != -1) {
            activeTint = audioControlTint;
        } else {
            themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                activeTint = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, themeAttr));
            }
        }

        inactiveTint = activeTint;
        themeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            inactiveTint = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, themeAttr), activeTint);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeTint);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null) {
            trackTime.setTextColor(activeTint);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(activeTint);
        }

    }

    /**
     * Looks the seek bar up again on every call, since onStop clears it. Controls are enabled only
     * while the service plays this playlist. The seek bar range becomes the track duration and its
     * position and labels are filled in, with -1 from the service shown as "0:00". The
     * once-a-second updater starts while playing. Otherwise the bar is disabled.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reacts only to user drags. It seeks only when the service plays this playlist,
                // but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
                        if (fromUser && Audio208537.this.audioService != null) {
                            if (Audio208537.this.isPlayingCurrentPlaylist()) {
                                Audio208537.this.audioService.seekTo(progress);
                            }

                            Audio208537.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seek) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seek) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * statusText mirrors the last title shown; it is saved across recreation and compared with the
     * no_track string by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }

    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }

    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }

    }

    /**
     * Hands the current playlist to the manager class and asks the service to write it to the JSON
     * file that loadPlaylist reads back.
     */
    private void savePlaylist() {
        Intent managerIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.SAVE", null, this, Audio208537_PlaylistManager.class);
        managerIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208537_playlist.json");
        Audio208537_PlaylistManager.setPlaylist(playlist);
        startService(managerIntent);
    }

    /**
     * A stored name that matches no constant makes valueOf throw IllegalArgumentException. Because
     * valueOf never returns null, the fallback chain (playlist, then service, then SEQUENTIAL)
     * runs only if the preferences object itself is null; the default when nothing is stored is
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Works like getShuffleMode: the stored "REPEAT_MODE" name wins, OFF is used when nothing is
     * stored, and the fallback chain runs only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Reuses one Toast instance and replaces its text, so rapid mode changes do not build a new
     * toast per message; null or empty text is ignored.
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
     * OFF and unknown values show the plain repeat icon in the inactive tint; ONE_TRACK switches
     * to the single-track icon and ALL_TRACKS to the plain icon, both in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * SHUFFLE only changes the tint and keeps whatever drawable the button already shows;
     * SEQUENTIAL and unknown values reset the icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Shared by both permission flows; the cancel listener lets a back-press dismissal clear the
     * pending state just as the negative button does.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).b(message).a(positiveClickListener).b(positiveClickListener).setOnCancelListener(cancelListener).b().show();
    }

    /**
     * Records the pending request first, because both the rationale dialog and the system
     * permission dialog finish in later callbacks. A status of 0 is PERMISSION_GRANTED, and then
     * the sound is set at once. Menu type 3 maps to sound type 4 for setAsSound.
     */
    private void requestStoragePermissionAndSet(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
            switch (soundType) {
                case 1:
                    setAsSound(trackIndex, 1);
                    break;
                case 2:
                    setAsSound(trackIndex, 2);
                    break;
                case 3:
                    setAsSound(trackIndex, 4);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        } else {
            // When the platform asks for an explanation, the request is made only after the user
            // confirms. The request code is the menu type, so onRequestPermissionsResult can map
            // it back to a sound type.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the dialog's positive and negative buttons; only the
                        // positive one proceeds, and every other choice drops the pending request.
                        switch (which) {
                            case -2:
                                Audio208537.this.pendingPermissionType = -1;
                                Audio208537.this.pendingItemIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio208537.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio208537.this.pendingPermissionType);
                                break;
                            default:
                                Audio208537.this.pendingPermissionType = -1;
                                Audio208537.this.pendingItemIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio208537.this.pendingPermissionType = -1;
                        Audio208537.this.pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            }
        }

    }

    /**
     * Asks the user to allow writing system settings before the storage step. Confirming opens the
     * system settings screen for this package with request code 50, and onActivityResult continues
     * from there.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingPermissionType = soundType;
        pendingItemIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio208537.this.pendingPermissionType = -1;
                        Audio208537.this.pendingItemIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
                        Audio208537.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio208537.this.pendingPermissionType = -1;
                        Audio208537.this.pendingItemIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio208537.this.pendingPermissionType = -1;
                Audio208537.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Called when a detail lookup finishes, possibly off the UI thread, so the work is posted to
     * uiHandler. The lookup task and item are cleared first, so a later cancel or save does not
     * act on a finished lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackResult trackResult) {
        this.trackInfoTask = null;
        this.gettingTrackItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio208537.this.removeDialog(3);
                    // A real result adds the song title below the item title, separated by two
                    // line separators, and builds the status block: online or offline, current and
                    // unique listeners, peak, maximum and bitrate, one per line. A null result or
                    // the empty sentinel, compared by identity, gives the bare title and no status
                    // block.
                    if (trackResult != null && trackResult != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackResult.getSongTitle().length() > 0) {
                            Audio208537.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + trackResult.getSongTitle();
                        } else {
                            Audio208537.this.trackInfoTitle = item.title;
                        }

                        Audio208537.this.trackInfoShoutcast = (trackResult.online != 0 ? Audio208537.this.getString(R.string.metadata_status_online) : Audio208537.this.getString(R.string.metadata_status_offline)) + lineSeparator + Audio208537.this.getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineSeparator + Audio208537.this.getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineSeparator + Audio208537.this.getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineSeparator + Audio208537.this.getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        Audio208537.this.trackInfoTitle = item.title;
                        Audio208537.this.trackInfoShoutcast = "";
                    }

                    // Artist, album and year are reset on each show, so the dialog hides those
                    // sections unless something else fills them.
                    Audio208537.this.trackInfoArtist = "";
                    Audio208537.this.trackInfoAlbum = "";
                    Audio208537.this.trackInfoYear = "";
                    Audio208537.this.trackInfoDescription = item.description;
                    Audio208537.this.trackInfoScrollY = 0;
                    Audio208537.this.showingTrackInfo = true;
                    // Removing the progress dialog and then showing dialog 2 hands the screen from
                    // "fetching" to the result; onPrepareDialog fills the views from the fields
                    // set above.
                    Audio208537.this.showDialog(2);
                    Audio208537.this.hasNewHtml(item.uri);
                }
            });
        }

    }

    /**
     * Negative positions, such as a click on a row that is being removed, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            this.playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }

    }

    /**
     * The menu item id is the track index and the group id picks the action, which
     * onContextItemSelected reads back. Track info needs a real item, the ringtone entry also
     * needs telephony, and each entry is gated by its enable flag.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio208537_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant was given and a
     * request is still pending, the flow continues into the storage-permission step; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean val;
        if (requestCode == 50) {
            val = canWriteSettings();
            if (val) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the transport controls by view id. Transport actions are sent to the service as
     * intents through startService rather than as direct calls.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play hands the activity's playlist to the service and starts at the playlist's
                // current index, or at 0 without a playlist. This can switch the service over from
                // another playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, prev and next go to the service.
                // Otherwise they only move the playlist's own cursor and redraw the list, so the
                // highlighted row changes without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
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
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                // Toggles between SEQUENTIAL and SHUFFLE, based on the saved mode rather than the
                // playlist's field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
     * The item id is the track index from onCreateTrackMenu and the group id selects the action; a
     * -1 index or an unknown group is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 set the ringtone, notification or alarm sound. Writing system
                // settings must be allowed first; otherwise the settings flow runs and continues
                // into the storage-permission step afterwards.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the selected track's text as plain text through a SEND chooser; an empty
                // text falls back to the listening_to format with the app name.
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(index);
                            if (selectedItem != null) {
                                String nowPlayingText = this.buildNowPlayingText(selectedItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.defaultColor)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
                // the actual lookup.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(index);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            this.gettingTrackItem = item1;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads a non-live, downloadable track, with autoplay requested. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts the cache
                // service.
                case 11:
                    if (this.playlist != null) {
                        AudioItem pinItem = this.playlist.getItem(index);
                        if (pinItem != null && pinItem.isDownloadable() && !pinItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(pinItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", pinItem.uri);
                                downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // Same as above, but the download is started without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem subscribeItem = this.playlist.getItem(index);
                        if (subscribeItem != null && subscribeItem.isDownloadable() && !subscribeItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(subscribeItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", subscribeItem.uri);
                                downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; without one this group does
                // nothing.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem unsubscribeItem = this.playlist.getItem(index);
                        if (unsubscribeItem != null) {
                            this.cacheService.cancelDownload(unsubscribeItem.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case 15:
                    this.playTrackAt(index);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause, stop and restart act only when the chosen row is the current track of the
                // playlist the service is playing, so a menu on another row cannot pause unrelated
                // playback.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingSelection = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlayingSelection) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean isPlayingSelection = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlayingSelection) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        }
                    }
                    break;
                // Restart seeks the current track to 0 and resets its stored cache progress. For
                // any other track with a bound cache service, only the stored progress is reset.
                // The list is redrawn either way, so the progress display updates.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean refreshUI = false;
                        boolean isPlayingSelection = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);
                        if (isPlayingSelection) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            }

                            refreshUI = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            refreshUI = true;
                        }

                        if (refreshUI) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletion goes to the bound cache service, or is sent as a DELETE intent when
                // none is bound.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if (deleteItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
            }
        } else {
            handled = false;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Sets up the controls, the list and the saved state, then obtains the playlist. It is built
     * directly from resources, loaded or expanded by the manager, or left to an operation already
     * in progress, whose result arrives by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio208537_activity_title);
        boolean restoringTrackInfo = false;
        // The music controls are inflated into the stub. If inflation returns null, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout already has.
            stub.setInflatedId(View.NO_ID);
            // The inflated layout keeps its own music_controls id, which onToolbarSwatchReady
            // later looks up to colour the bar.
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton repeatImage = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip a relayout when adapter contents change, because
        // the list's own bounds do not depend on them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = AppInfo.getDefaultColor(this);
        }

        if (savedInstanceState != null) {
            // A dialog that was showing, or a lookup that was in progress, both count as restoring
            // track info; this later stops the playlist load from applying the 24-hour age limit.
            restoringTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Restoring never resumes a pending autoplay; refreshList and the connection callback only
        // play the first track when this is set again.
        refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its saved JSON file, and
        // a plain one is built at once from the resource arrays and shown. When the manager is
        // busy, its broadcast will deliver the playlist, and only the refresh flags and spinner
        // are restored.
        if (!Audio208537_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio208537_track_types, R.array.Audio208537_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours. While track info is being shown or restored, 0 is
                // passed instead.
                boolean maxAge = !this.showingTrackInfo && !restoringTrackInfo;
                this.loadPlaylist(maxAge ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio208537/playlist_684916_633959_208537";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Audio208537_track_files, R.array.Audio208537_track_titles, R.array.Audio208537_track_descriptions, R.array.Audio208537_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                this.playlist = withResources.build();
                this.refreshList();
            }
        } else {
            // The flags are recomputed only on a fresh start; after recreation the saved values
            // are already in place.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio208537_track_types, R.array.Audio208537_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio208537_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the given stream while this screen is in front.
        setVolumeControlStream(3);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadInto(this, contentAdLayout);
        WindowManager wm = (WindowManager) getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch colour yet, so the tints come from the theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the inflated track-info layout and clears showingTrackInfo when it is closed
     * or cancelled. Dialog 3 is an indeterminate progress dialog whose cancel stops the running
     * lookup and discards the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        Audio208537.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio208537.this.showingTrackInfo = false;
                    }
                }).b();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio208537.this.trackInfoTask != null) {
                            Audio208537.this.trackInfoTask.cancel(true);
                            Audio208537.this.trackInfoTask = null;
                            Audio208537.this.gettingTrackItem = null;
                            Audio208537.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, inMenu);
        if (this.shareActionEnabled) {
            MenuItem shareItem = inMenu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, so sharing stays on the toolbar instead of the
                // overflow menu.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            inMenu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh item so the spinner can be attached; a spinner
        // requested before this point is started now.
        if (this.needRefreshAction) {
            this.refreshMenuItem = inMenu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            inMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, inMenu, false);
    }

    /**
     * Cancels any detail lookup so its callback does not post dialogs to a destroyed activity, and
     * stops the blink timer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String trackTitle = "";
                // Prefers the service's now-playing text, unless it is the no_track string, and
                // appends a live stream's URI. Without a service track it falls back to the
                // playlist's current item. An empty result becomes the generic listening_to text
                // with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.type.isLiveStream()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    String text = buildNowPlayingText(currentItem);
                    trackTitle = text;
                }

                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, defaultColor)});
                }

                Intent share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(share);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Saves the scroll position before the list is rebuilt, so refreshList can restore it
            // after expansion.
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // The shuffle entries report themselves unhandled, so the superclass also receives
            // them after the mode is set.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat entries apply only with a playlist; without one they are passed to the
            // superclass.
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
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists the scroll position and state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields: an empty title shows track_has_no_title, and each
     * other section with its heading and divider is hidden when its text is null or empty. For
     * dialog 3 it starts the lookup that matches the item's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistView != null) {
                        artistView.setText(this.trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumView != null) {
                        albumView.setText(this.trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearView != null) {
                        yearView.setText(this.trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setText(this.trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setText(this.trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out the new text;
                        // an immediate scroll would be lost on a view that has not been measured.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio208537.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams use an HtmlTask on the stream URI. Assets read tags through an
            // AssetFileDescriptor, and other tracks go to a FileTrackInfoTask. Every path stores
            // its task in trackInfoTask, so cancelling the dialog can stop it.
            final AudioItem item = this.gettingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried through their status page; a page that gave nothing is not asked again.
                    if (this.hasNewHtml(item.uri)) {
                        this.gettingTrackItem = item;
                        HtmlTask.ItemCallback listener = new HtmlTask.ItemCallback() {
                            @Override
                            public final void onError(String url, int code) {
                                // onResult(null) follows and marks the URI.
                            }

                            @Override
                            public final void onResult(TrackResult trackResult) {
                                // A null or empty result marks the URI as bad before the result is
                                // shown, so reopening the dialog for the same stream skips the
                                // network request.
                                if (trackResult == null || trackResult == TrackResult.empty()) {
                                    Audio208537.this.lastBadHtml = item.uri;
                                }

                                Audio208537.this.showTrackInfo(item, trackResult);
                            }
                        };
                        HtmlTask task = new HtmlTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, TrackResult.empty());
                    }
                } else {
                    this.gettingTrackItem = item;
                    TrackInfoCallback listener = new Audio208537_TrackInfoHandler(this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset name; for example,
                            // folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog switches to the info view with no details, instead of waiting
                            // forever.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackItem = null;
                            if (this.uiHandler != null) {
                                this.uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio208537.this.removeDialog(3);
                                        Audio208537.this.showTrackInfo(item, TrackResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask task = new FileTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio208537.this.removeDialog(3);
                    }
                });
            }
        }

    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes, so the menu
     * reflects the current choice each time it opens; an unknown repeat mode marks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu shuffleSubMenu;
        MenuItem shuffleModeItem;
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                int shuffleId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleId = R.id.shuffle_mode_off;
                } else {
                    shuffleId = R.id.shuffle_mode_on;
                }

                shuffleModeItem = shuffleSubMenu.findItem(shuffleId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                int repeatId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatId = R.id.repeat_mode_off;
                }

                MenuItem repeatModeItem = repeatSubMenu.findItem(repeatId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the menu types passed when asking for storage access; on a grant
     * they become sound types 1, 2 and 4. Any result ends the pending request, whether granted,
     * denied or an empty result array.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Coming back to a stopped screen re-syncs an expandable playlist. An EXPANDED status triggers
     * a fresh expansion, and a SAVED status reloads the file with the 24-hour limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio208537_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
     * Marks that a configuration-change handover is under way; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The key names must match those onCreate reads, including "LastBad7Html". The scroll offset
     * is read from the live dialog, so the reopened dialog returns to the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService through its START action and registers the service, ringtone and
     * playlist-manager receivers; each receiver is created only when its field is null, so
     * repeated starts do not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStarting) {
            this.serviceStarting = true;
            Intent boundService = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
            boundService.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
            this.bindService(boundService, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
            filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Shows controls from whatever service reference is held now; the connection callback
        // refreshes them again once binding completes.
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it. It also
     * cancels the cache sync, unbinds the service, unregisters all three receivers and drops
     * cached views, so a later onStart re-fetches them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio208537_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceBound || this.serviceStarting) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceStarting = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A background colour of -1 means the swatch has none, and the controls bar keeps its colour;
     * the text colour, or -1, is passed on for tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
        if (swatchBgColor != -1) {
            this.toolbarColor = swatchBgColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither action currently
     * triggers any response.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    /**
     * Takes the playlist manager's results. A loaded or expanded playlist replaces the activity's,
     * takes the saved modes and is synced with the service. A missing file triggers expansion, and
     * an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean setPlaylistOnService = true;
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service is not handed the new list
                // when none is bound, or when it already holds a different playlist, so playback
                // of another playlist is not replaced.
                if (Audio208537.this.audioService == null
                        || Audio208537.this.audioService.getPlaylist() != null && !Audio208537.this.audioService.getPlaylist().isSameAs(Audio208537.this.playlist)) {
                    setPlaylistOnService = false;
                }

                Playlist.RepeatMode repeatMode = Audio208537.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio208537.this.getShuffleMode();
                Playlist loaded = Audio208537_PlaylistManager.getPlaylist();
                if (loaded != null) {
                    Audio208537.this.playlist = loaded;
                    Audio208537.this.playlist.repeatMode = repeatMode;
                    Audio208537.this.playlist.shuffleMode = shuffleMode;
                    Audio208537.this.syncWithServicePlaylist(Audio208537.this.playlist);
                    Audio208537.this.refreshList();
                    Audio208537.this.updateShuffleIndicator(Audio208537.this.getShuffleMode());
                    Audio208537.this.updateRepeatIndicator(Audio208537.this.getRepeatMode());
                    // The loaded playlist is saved again so the file records the applied modes.
                    Audio208537.this.savePlaylist();
                    if (setPlaylistOnService) {
                        Audio208537.this.audioService.setPlaylist(Audio208537.this.playlist);
                        Audio208537.this.audioService.startIndex = 0;
                    }

                    Audio208537.this.updatePlaybackUi();
                    // If the service is paused on this playlist, the time starts blinking, as the
                    // connection callback does.
                    if (Audio208537.this.audioService != null && Audio208537.this.isPlayingCurrentPlaylist()
                            && Audio208537.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio208537.this.startTimeBlink();
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                Audio208537.this.expandPlaylist();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio208537.this.audioService == null
                        || Audio208537.this.audioService.getPlaylist() != null && !Audio208537.this.audioService.getPlaylist().isSameAs(Audio208537.this.playlist)) {
                    setPlaylistOnService = false;
                }

                Playlist.RepeatMode repeatMode = Audio208537.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio208537.this.getShuffleMode();
                Playlist expanded = Audio208537_PlaylistManager.getPlaylist();
                if (expanded != null) {
                    Audio208537.this.playlist = expanded;
                    Audio208537.this.playlist.repeatMode = repeatMode;
                    Audio208537.this.playlist.shuffleMode = shuffleMode;
                    Audio208537.this.syncWithServicePlaylist(Audio208537.this.playlist);
                    Audio208537.this.refreshList();
                    Audio208537.this.updateShuffleIndicator(Audio208537.this.getShuffleMode());
                    Audio208537.this.updateRepeatIndicator(Audio208537.this.getRepeatMode());
                    if (setPlaylistOnService) {
                        Audio208537.this.audioService.setPlaylist(Audio208537.this.playlist);
                        Audio208537.this.audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                Audio208537.this.stopRefreshAnimation();
            } else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                ;
            } else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra is a PlaylistStatus name; only ERROR_EXPANDING has a
                    // visible effect, stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio208537.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Declared for cache-service broadcasts; it performs no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores all service broadcasts unless the service plays this screen's playlist, so events
     * from another playlist's playback do not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio208537.this.isPlayingCurrentPlaylist()) {
                String title;
                if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
                    intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
                    // The STATE extra holds a PlaybackState name. Preparing shows the new title
                    // and resets the time. Stopped resets progress and clears the title. Playing
                    // refreshes the controls, and Paused starts the blink. The list is redrawn
                    // afterwards so row state matches.
                    switch (AudioService.PlaybackState.valueOf(title)) {
                        case Preparing:
                            if (Audio208537.this.audioService != null) {
                                Audio208537.this.setTrackTitle(Audio208537.this.audioService.getNowPlayingText());
                            }

                            Audio208537.this.updatePlayPauseButtons(true);
                            Audio208537.this.stopTimeBlink();
                            if (Audio208537.this.seekBar != null) {
                                Audio208537.this.seekBar.setProgress(0);
                            }

                            Audio208537.this.setCurrentTime("0:00");
                            break;
                        case Stopped:
                            Audio208537.this.resetProgress();
                            Audio208537.this.updatePlayPauseButtons(false);
                            Audio208537.this.stopTimeBlink();
                            // A stopped player clears the title, unless the title already shows
                            // the no_track string.
                            if (Audio208537.this.statusText != null && !Audio208537.this.statusText.equals(Audio208537.this.getString(R.string.no_track))) {
                                Audio208537.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio208537.this.updatePlaybackUi();
                            Audio208537.this.updatePlayPauseButtons(true);
                            Audio208537.this.stopTimeBlink();
                            break;
                        case Paused:
                            Audio208537.this.updatePlayPauseButtons(false);
                            Audio208537.this.startTimeBlink();
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = Audio208537.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio208537.this.seekBar != null) {
                        int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
                        Audio208537.this.seekBar.setProgress(position);
                        Audio208537.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
                    if (title != null && title.length() != 0) {
                        if (Audio208537.this.audioService != null && Audio208537.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio208537.this.statusText != null && !Audio208537.this.statusText.equals(Audio208537.this.getString(R.string.no_track))) {
                            title = "";
                        }
                    } else {
                        title = Audio208537.this.getString(R.string.no_track);
                    }

                    Audio208537.this.setTrackTitle(title);
                } else if (!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)
                        && "com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
                    title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
                    if (title != null) {
                        Audio208537.this.setTrackTitle(title);
                    }
                }

            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the playback state on a
     * background thread, and returns whether anything changed. onPostExecute redraws the list only
     * for a changed, uncancelled result.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio208537 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updated;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean onExternalStorage = NetworkUtils.isWifi();
                boolean onWan = NetworkUtils.isMobile();
                if (this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    updated = false;
                    // Cancellation is checked before each item, so a task cancelled by onStop
                    // stops part-way through the playlist.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A record marked downloaded loses that mark unless the network
                                // check reports Wi-Fi and the cached file is present.
                                if (cacheItem.downloaded && !(onExternalStorage && this.activity.cachedFileExists(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // On a mobile connection, queued downloadable non-live tracks are
                                // started. Otherwise a record still marked playing or streaming
                                // that is not the current track of the service's playlist is set
                                // back to STOPPED.
                                if (onWan && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSamePlaylist || !isCurrentTrack)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isSamePlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the downloaded marks are checked, since
                    // there is no playback state to reconcile.
                    int count = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).downloaded && !(onExternalStorage && this.activity.cachedFileExists(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else {
                if (this.activity.playlist != null) {
                    AudioCacheService service = this.activity.cacheService;
                }
                updated = false;
            }

            return Boolean.valueOf(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled and reported a change, and the
         * view still exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean bool = (Boolean) result;
            if (!this.isCancelled() && bool != null && bool && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
