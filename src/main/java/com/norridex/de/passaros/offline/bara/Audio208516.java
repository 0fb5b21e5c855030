/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * turns taps on the play, pause, skip, shuffle and repeat controls into action intents for a bound
 * AudioService. Broadcast receivers registered in onStart and unregistered in onStop carry player
 * and playlist-manager events back into the seek bar, title, buttons and list. Shuffle and repeat
 * choices are kept in one shared preferences file and copied onto both the activity's playlist and
 * the service's playlist. A long press on a track can set it as a ringtone, notification or alarm
 * sound after a write-settings then storage permission chain, share a text description of it, or
 * open a track-info dialog filled by a background task. List scroll position and dialog state
 * survive recreation through activity preferences and the saved-instance bundle.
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

import com.norridex.de.passaros.offline.bara.AudioService.PlaybackState;
import com.norridex.de.passaros.offline.bara.CacheItem.CacheState;
import com.norridex.de.passaros.offline.bara.Playlist.RepeatMode;
import com.norridex.de.passaros.offline.bara.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for every control button and as the adapter's row-click and
 * context-menu listener, so one instance receives all user input for the list and the player bar.
 */
public class Audio208516 extends AndromoActivity 
  implements View.OnClickListener,
             PlaylistAdapter.ItemClickListener,
             PlaylistAdapter.TrackMenuListener {

  /**
   * Returned as the analytics activity type, and lowercased by getEventKey into "audio_event".
   */
  private static final String EVENT_CATEGORY = "Audio";

  private static boolean     firstRun = true;
  /**
   * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
   * about the "material" parent.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  /**
   * Sentinel meaning no colour seed has been picked yet; onCreate swaps it for AppInfo's default
   * colour on first use.
   */
  private static final int THEME_COLOR_SEED_NOT_SET        = -1;

  /**
   * File name passed to the playlist manager on every LOAD, SAVE and EXPAND request, so all three
   * act on the same stored playlist.
   */
  private static final String PLAYLIST_FILENAME         = "Audio208516_playlist.json";
  /**
   * Passed to the cache service's selectFile as soon as that service connects.
   */
  private static final String CACHE_FILENAME            = "Audio208516_cache.dat";
  /**
   * Set only when the toolbar swatch supplies a real colour, that is, any value other than -1.
   */
  private int toolbarColor;

  /**
   * Mirrors the last text given to setTrackTitle, even when no title view exists yet; it is saved
   * in the bundle and compared against the no_track string to decide whether to blank the title.
   */
  private String statusText;
  
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set true by cacheConnection on connect and false on disconnect.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop whenever it is non-null.
   */
  private CacheSyncTask cacheSyncTask;
  

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  /**
   * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu then
   * shows the spinner once the item is found.
   */
  private boolean progressWhenReady;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
   * is expandable.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog (id 2) is meant to be open; both of the dialog's dismiss
   * paths clear it, and it is saved in the bundle.
   */
  boolean showingTrackInfo;
  /**
   * True when the resource arrays describe a playlist that must be expanded through the playlist
   * manager rather than built in place.
   */
  private boolean playlistExpandable;
  /**
   * When true, the first chance to play (service connect or setupRecycler) starts track 0 and then
   * clears it; onCreate resets it to false.
   */
  private boolean needsRefresh;

  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean retainingInstance;

  private SeekBar seekBar;

  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheInfo pendingCacheService;

  /**
   * Request code for the system write-settings screen; onActivityResult matches on it to resume a
   * pending ringtone request.
   */
  private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

  /**
   * Vertical scroll of the info dialog's description, saved in the bundle and reapplied after the
   * dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * Colour seed handed to AppInfo.getAppName when a share text has no track description.
   */
  int themeColorSeed = THEME_COLOR_SEED_NOT_SET;

  /**
   * These six strings are the track-info dialog's content; onPrepareDialog hides the heading,
   * divider and text of any section whose value is null or empty.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Track whose info is being fetched for the progress dialog (id 3); saved as "GettingTrackInfo"
   * and cleared when the fetch ends, fails or is cancelled.
   */
  AudioItem pendingTrack;
  /**
   * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Address of a live stream whose status fetch failed with code -1 or -3; hasNewStatus then skips
   * fetching it again. It is volatile because the task callback writes it and the UI thread reads
   * it.
   */
  volatile String lastBadHtml;

  /**
   * Permission type (1 ringtone, 2 notification, 3 alarm) and track index carried across the
   * permission dialogs and system screens; -1 in either means nothing is pending.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionItem = -1;

  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;

  /**
   * One Toast is reused so a new message replaces the one on screen instead of queueing behind it.
   */
  private Toast toast = null;

  /**
   * Starting values for the control tints; applyThemeColors replaces them. normalColor tints the
   * buttons, text and active indicators, and accentColor tints inactive indicators.
   */
  private int normalColor = -536870913;
  private int accentColor = -536870913;

  /**
   * serviceBinding is set before bindService and serviceBound once the connection arrives;
   * together they stop a second bind, and onStop unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;

  /**
   * These flags gate which long-press menu entries are offered and acted on; shareVisible controls
   * the share action in the options menu.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareVisible = true;

  /**
   * Flips on each blink tick to alternate the current-time label between visible and invisible.
   */
  private boolean blinkOn = false;

  /**
   * Created with the constructing thread's looper, which for an activity is the main thread, so
   * posted runnables can touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * Display rotation captured at the end of onCreate.
   */
  private int lastRotation = -1;

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared checker with this activity and the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return EVENT_CATEGORY;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    // Uses the same string resource that onCreate sets as the toolbar title.
    return getString(R.string.Audio208516_activity_title);
  }

  @Override
  protected boolean isToolbarEnabled () {
    return true;
  }

  @Override
  protected boolean isDetailActivity () {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Does nothing and does not call the superclass version.
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    // -1 means the swatch had no vibrant colour; only the text colours are then reapplied.
    if (vibrantColor != -1) {
      toolbarColor = vibrantColor;
      // The stub was inflated in onCreate with NO_ID, so this finds the controls only if their own
      // layout root carries this id; the null check covers the case where it does not.
      LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    // Passing the swatch text colour makes applyThemeColors use it directly instead of reading the
    // toolbar theme.
    applyThemeColors(textColor);

  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Audio208516_activity_title);

    // On first creation this id still names the ViewStub; it is swapped for the music_controls
    // layout here, and setInflatedId(NO_ID) keeps whatever id that layout declares.
    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      View controls = controlsStub.inflate();
      // If inflation produced nothing, the stub is hidden so it takes no space.
      if (controls == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // wire up buttons
    if (playButton == null) {
      // The play and pause buttons are cached in fields because updatePlayPauseButtons toggles
      // them often; prev, next, shuffle and repeat are looked up once here. All six route to
      // onClick.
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
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // create RecyclerView and layout manager
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeColorSeed == THEME_COLOR_SEED_NOT_SET) {
      // Only the first onCreate of an instance fills the seed; the sentinel check stops a later
      // call from overwriting it.
      themeColorSeed = AppInfo.getDefaultColor(this);
    }

    // wantProgress becomes true when a pending info fetch or an open info dialog is being
    // restored.
    boolean wantProgress = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Bundle keys here must match those written in onSaveInstanceState, including the unusual
      // "LastBad7Html" spelling.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      wantProgress = pendingTrack != null || showingTrackInfo;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the last title right away so the player bar doesn't flash empty while the service
      // reconnects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    needsRefresh = false;
    // If the playlist manager is already loading or expanding, a result broadcast will arrive
    // later, so no new request is made here.
    if (!Audio208516_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio208516_track_types,
          R.array.Audio208516_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The age limit sent to the manager is 86,400,000 ms (24 hours) normally, and 0 when an
        // info dialog or info fetch is being restored.
        long maxAgeMillis = (showingTrackInfo || wantProgress) ? 0L : 86400000L;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // A non-expandable playlist is built synchronously from the four resource arrays and bound
        // to the list at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
            this);
        // This key must match the one used in expandPlaylist so both paths describe the same
        // playlist.
        expander.key = "Audio208516/playlist_684916_633959_208516";
        expander = expander.withResources(this,
            R.array.Audio208516_track_files,
            R.array.Audio208516_track_titles,
            R.array.Audio208516_track_descriptions,
            R.array.Audio208516_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle and repeat come from preferences, so the rebuilt list starts in the user's last
        // chosen modes.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        playlist = expander.build();
        setupRecycler();
      }
    }
    else {
      // When the manager is busy, expandability is recomputed only on a fresh start; a restored
      // bundle already holds it.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio208516_track_types,
            R.array.Audio208516_track_files);
        needRefreshAction = playlistExpandable;
      }
      // Shows the refresh spinner, or defers it through progressWhenReady if the menu is not built
      // yet.
      if (Audio208516_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }
    // Makes the hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadInto(this,
                 (LinearLayout) findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
        .getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 tells applyThemeColors to resolve the text colour from the toolbar theme.
    applyThemeColors(-1);
  }

  @Override
  protected void onPause() {
    super.onPause();
    
    // Writes the list scroll position and the playlist's player state and index to the activity
    // preferences on every pause.
    savePlaylistState();

    // Clears the flag set by onRetainCustomNonConfigurationInstance.
    retainingInstance = false;
  }

  @Override
  protected void onStop() {
    super.onStop();

    // The playlist is saved only when it came from the manager, and not while the manager is
    // already saving or expanding.
    if (playlistExpandable && !Audio208516_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    // get rid of cache sync task if it is running
    if (cacheSyncTask != null) {
      // Teardown here mirrors onStart: the bind and the three receiver registrations made there
      // are undone, and each field is nulled so the next onStart repeats them.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // unbind player service
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }

    // unregister player receiver
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // unregister ringtone receiver
    if (setRingtoneReceiver != null) {
      unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    // unregister playlist receiver
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Nulling trackTitleView makes refreshSeekBar re-read the now-playing text from the service
    // after the next start; seekBar is looked up again before use.
    trackTitleView = null;
    seekBar = null;
    // Removes any spinner view, since the menu item may belong to a menu that is rebuilt.
    hideRefreshSpinner();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists depend on the manager's saved status, so only they re-sync on
    // restart.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus playlistStatus = Audio208516_PlaylistManager.readStatus(this);
      // EXPANDED triggers a fresh expansion; SAVED reloads the stored file with a 24-hour age
      // limit (86,400,000 ms).
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  private void applyThemeColors(int textColor) {
    // With -1 the normal colour comes from the toolbar theme; if that attribute resolves to 0,
    // normalColor keeps its previous value.
    if (textColor == -1) {
      int htid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (htid != 0) {
        this.normalColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, htid));
      }
    }
    else {
      this.normalColor = textColor;
    }

    // The accent starts equal to the normal colour and is replaced by a secondary colour derived
    // from the theme and the normal colour when the theme attribute resolves.
    this.accentColor = normalColor;
    int htid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
    if (htid != 0) {
      accentColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, htid), normalColor);
    }

    ImageView playButton = (ImageView) findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView) findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(normalColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(normalColor);
    }
    ImageView prevButton = (ImageView) findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextButton = (ImageView) findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat start in the accent tint; updateShuffleIndicator and
    // updateRepeatIndicator later switch an active mode to the normal tint.
    ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = (TextView) findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(normalColor);
    }
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    // Id 2 is the track-info dialog and id 3 the progress dialog shown while info is fetched; any
    // other id goes to the superclass.
    switch (id) {
      case 2:
        // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the dialog's child
        // views.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .a()
          .a(trackInfoView)
          .a(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
              // Both the button and cancel paths clear the flag, so the saved bundle records that
              // the dialog is closed.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .b();
        break;
      case 3:
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Cancelling the progress dialog stops the fetch and clears pendingTrack; removeDialog
            // discards the dialog so the next showDialog(3) builds a new one.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
          }
          
        });
        dialog = pd;
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  // when dialog is about to be shown
  @Override
  protected void onPrepareDialog (int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Runs each time a managed dialog is shown. For id 2 it copies the trackInfo fields into the
    // view; for id 3 it starts the background fetch.
    if (id == 2) {
      // Only fills the view when the flag says it should be shown and the layout has been
      // inflated.
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          // A null or empty title falls back to the track_has_no_title string; every other section
          // is hidden instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleView.setText(trackInfoTitle);
          }
          else {
            titleView.setText(getString(R.string.track_has_no_title));
          }
        }

        View trackArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View trackArtistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
        // Heading, divider line and text are shown or hidden together, so an empty artist leaves
        // no orphaned heading. The album, year, stream-status and description sections below
        // follow the same rule.
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (trackArtistHeading != null) {
            trackArtistHeading.setVisibility(View.VISIBLE);
          }
          if (trackArtistLine != null) {
            trackArtistLine.setVisibility(View.VISIBLE);
          }
          if (trackArtist != null) {
            trackArtist.setText(trackInfoArtist);
            trackArtist.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (trackArtistHeading != null) {
            trackArtistHeading.setVisibility(View.GONE);
          }
          if (trackArtistLine != null) {
            trackArtistLine.setVisibility(View.GONE);
          }
          if (trackArtist != null) {
            trackArtist.setVisibility(View.GONE);
          }
        }

        View trackAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View trackAlbumLine = trackInfoView.findViewById(R.id.album_line);
        TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (trackAlbumHeading != null) {
            trackAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (trackAlbumLine != null) {
            trackAlbumLine.setVisibility(View.VISIBLE);
          }
          if (trackAlbum != null) {
            trackAlbum.setText(trackInfoAlbum);
            trackAlbum.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (trackAlbumHeading != null) {
            trackAlbumHeading.setVisibility(View.GONE);
          }
          if (trackAlbumLine != null) {
            trackAlbumLine.setVisibility(View.GONE);
          }
          if (trackAlbum != null) {
            trackAlbum.setVisibility(View.GONE);
          }
        }

        View trackYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View trackYearLine = trackInfoView.findViewById(R.id.year_line);
        TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (trackYearHeading != null) {
            trackYearHeading.setVisibility(View.VISIBLE);
          }
          if (trackYearLine != null) {
            trackYearLine.setVisibility(View.VISIBLE);
          }
          if (trackYear != null) {
            trackYear.setText(trackInfoYear);
            trackYear.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (trackYearHeading != null) {
            trackYearHeading.setVisibility(View.GONE);
          }
          if (trackYearLine != null) {
            trackYearLine.setVisibility(View.GONE);
          }
          if (trackYear != null) {
            trackYear.setVisibility(View.GONE);
          }
        }

        View trackShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View trackShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (trackShoutcastHeading != null) {
            trackShoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (trackShoutcastLine != null) {
            trackShoutcastLine.setVisibility(View.VISIBLE);
          }
          if (trackShoutcast != null) {
            trackShoutcast.setText(trackInfoShoutcast);
            trackShoutcast.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (trackShoutcastHeading != null) {
            trackShoutcastHeading.setVisibility(View.GONE);
          }
          if (trackShoutcastLine != null) {
            trackShoutcastLine.setVisibility(View.GONE);
          }
          if (trackShoutcast != null) {
            trackShoutcast.setVisibility(View.GONE);
          }
        }

        View trackDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View trackDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (trackDescriptionHeading != null) {
            trackDescriptionHeading.setVisibility(View.VISIBLE);
          }
          if (trackDescriptionLine != null) {
            trackDescriptionLine.setVisibility(View.VISIBLE);
          }
          if (trackDescription != null) {
            trackDescription.setText(trackInfoDescription);
            trackDescription.setVisibility(View.VISIBLE);
            // The restored scroll offset is applied in a posted runnable because scrollTo only
            // works after the description has been laid out.
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                   @Override
                   public void run() {
                       scrollView.scrollTo(0, trackInfoScrollY);
                   }
               });
            }
          }
        }
        else {
          if (trackDescriptionHeading != null) {
            trackDescriptionHeading.setVisibility(View.GONE);
          }
          if (trackDescriptionLine != null) {
            trackDescriptionLine.setVisibility(View.GONE);
          }
          if (trackDescription != null) {
            trackDescription.setVisibility(View.GONE);
          }
        }

      }
    }
    else if (id == 3) {
      // The track is copied into a final local so the callbacks keep it after pendingTrack is
      // cleared.
      final AudioItem track = pendingTrack;
      // With no track (for example after a restore without one), dismissal is posted to the
      // handler so it runs after this prepare call has finished.
      if (track == null) {
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        return;
      }
      // Live streams get status from their stream address; files and assets get info from their
      // own data.
      if (track.type.isLiveStream()) {
        // A stream whose address last failed with code -1 or -3 is not fetched again; the dialog
        // is filled from the AudioItem alone.
        if (hasNewStatus(track.uri)) {
          // get stream status from the track URL
          pendingTrack = track;
          HtmlTask.ItemCallback callbacksStream = new HtmlTask.ItemCallback() {
            // Codes -1 and -3 keep the stream's address, so it isn't asked again.
            public void onError(String url, int code) {
              if (code == -1 || code == -3) {
                lastBadHtml = url;
              }
            }
            public void cancelled() {
              trackInfoTask = null;
              pendingTrack = null;
              removeDialog(3);
            }
            public void onResult(final TrackResult result) {
              // showTrackInfo posts its own work to the handler, so this callback may run on any
              // thread.
              showTrackInfo(track, result);
            }
          };
          HtmlTask htmlTask = new HtmlTask(callbacksStream);
          trackInfoTask = htmlTask;
          htmlTask.execute(new String[] { track.uri });
        }
        else {
          showTrackInfo(track, TrackResult.empty());
        }
      }
      else {
        // read track info from the asset or file
        pendingTrack = track;
        // Callbacks shared by the asset and file fetches; every branch ends by clearing state and
        // removing the progress dialog.
        TrackInfoCallback callbacksFile = new TrackInfoCallback() {
          public void busy() {
          }
          public void cancelled() {
            trackInfoTask = null;
            pendingTrack = null;
            removeDialog(3);
          }
          // Fills the dialog with the track's own title and description through an empty
          // TrackResult.
          public void onTrackInfo(final TrackInfo info) {
            showTrackInfo(track, TrackResult.empty());
          }
        };
        if (track.isAsset()) {
          AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callbacksFile);
          trackInfoTask = assetTask;
          try
          {
            // An asset path gets the playlist folder as a prefix when one is set; for example,
            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
            String filename = track.uri;
            String folder = playlist != null ? playlist.folder : null;
            if (folder != null && !"".equals(folder)) {
              filename = folder + "/" + filename;
            }
            // openFd throws if the asset is missing or can't be opened as a descriptor; the catch
            // below then resets the fetch state.
            AssetFileDescriptor afd = getAssets().openFd(filename);
            assetTask.execute(new AssetFileDescriptor[] { afd });
          }
          catch (IOException e)
          {
            // Removal is posted, as in the null-track case, because this still runs inside
            // onPrepareDialog.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrack = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public void run() {
                  removeDialog(3);
                }
              });
            }
          }
        }
        else {
          // A non-asset track is read from its uri by the file task.
          FileTrackInfoTask fileTask = new FileTrackInfoTask(callbacksFile);
          trackInfoTask = fileTask;
          fileTask.execute(new String[] { track.uri });
        }
      }
    }
  }

  /**
   * True for a non-null address that differs from the one that last failed. For example, after a
   * failure on stream S, hasNewStatus(S) is false while any other address is true.
   */
  private boolean hasNewStatus(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * True only with a connected cache service, a non-empty uri and an existing file at the path the
   * service maps that uri to.
   */
  private boolean cacheFileExists(String uri) {
    return audioCacheService != null && uri != null && uri.length() > 0
        && new File(audioCacheService.getLocalPath(uri)).exists();
  }

  /**
   * Ends a fetch by building the dialog text on the UI thread and showing dialog 2. The task
   * fields are cleared at once so a cancel arriving meanwhile finds nothing to cancel.
   */
  void showTrackInfo(AudioItem track, TrackResult result) {
    trackInfoTask = null;
    pendingTrack = null;
    final AudioItem trackFinal = track;
    final TrackResult resultFinal = result;

    if (handler != null) {
      // Everything touching dialogs and fields runs through the handler because fetch callbacks
      // may arrive off the UI thread.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          String lineSep = System.getProperty("line.separator");
          // The no-status case is detected by reference against TrackResult.empty() or null;
          // either way the title is the track's own and the stream-status text is blank.
          if (resultFinal == null || resultFinal == TrackResult.empty()) {
            trackInfoTitle = trackFinal.title;
            trackInfoShoutcast = "";
          }
          else {
            // A non-empty song title is placed under the track title after one blank line; for
            // example "Station" and "Song" become "Station", an empty line, then "Song", using the
            // system line separator.
            if (resultFinal.getSongTitle().length() > 0) {
              trackInfoTitle = trackFinal.title + lineSep + lineSep + resultFinal.getSongTitle();
            }
            else {
              trackInfoTitle = trackFinal.title;
            }
            // Stream status is built as online or offline, then current/unique listeners, peak,
            // maximum and bitrate, one per line.
            trackInfoShoutcast = (resultFinal.online != 0 ? getString(R.string.metadata_status_online)
                : getString(R.string.metadata_status_offline)) + lineSep
                + getString(R.string.metadata_current_listeners,
                    resultFinal.currentListeners, resultFinal.uniqueListeners) + lineSep
                + getString(R.string.metadata_peak_listeners, resultFinal.peakListeners) + lineSep
                + getString(R.string.metadata_max_listeners, resultFinal.maxListeners) + lineSep
                + getString(R.string.metadata_bitrate, resultFinal.bitrate);
          }
          // Artist, album and year are always blanked, so those sections are hidden for every
          // fetched track.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = trackFinal.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          hasNewStatus(trackFinal.uri);
        }
      });
    }

  }

  /**
   * Background pass that reconciles each playlist track's cache entry with what the player is
   * doing, and returns true if any entry changed so onPostExecute can redraw the list.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
  {
    /**
     * Must be assigned before execute; doInBackground dereferences it without a check.
     */
    Audio208516 activity;

    @Override
    protected void onCancelled()
    {
    }

    @Override
    protected Boolean doInBackground(Object... params)
    {
      // Does nothing and returns false unless both the playlist and the cache service are present.
      boolean dirty = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // wifiPref comes from NetworkUtils.isWifi and allowPref from NetworkUtils.isMobile.
        boolean wifiPref = NetworkUtils.isWifi();
        boolean allowPref = NetworkUtils.isMobile();
        if (activity.audioService != null) {
          // if we have an audio service, synchronize properly
          boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          AudioItem origTrack = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) {
              continue;
            }
            String uri = track.uri;
            boolean same = track.isSameAs(origTrack);
            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              // A cached entry marked downloaded is unmarked when wifiPref is false or its local
              // file is gone.
              boolean waitingForWifi = cacheItem.downloaded;
              if (waitingForWifi) {
                if (!wifiPref || !activity.cacheFileExists(uri)) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  dirty = true;
                }
              }
              CacheState oldState = cacheItem.state;
              boolean changeIt = true;
              // With allowPref set, a QUEUED downloadable, non-live track starts downloading, and
              // that track skips the STOPPED reset below.
              if (allowPref && oldState == CacheState.QUEUED) {
                if (track.isDownloadable()
                    && !track.type.isLiveStream()) {
                  activity.audioCacheService.startDownload(track.uri, false, false);
                }
                changeIt = false;
              }
              // An entry still marked PLAYING or STREAMING that is not the player's current track
              // is reset to STOPPED.
              if (changeIt
                  && (oldState == CacheState.PLAYING || oldState == CacheState.STREAMING)
                  && (!playingList || !same)) {
                activity.audioCacheService.setStatus(uri, CacheState.STOPPED);
                dirty = true;
              }
            }
            // The player's current track gets its live state: STREAMING or PLAYING while playing,
            // PAUSED while paused, and nothing otherwise.
            if (playingList && same) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.audioCacheService.setStatus(uri, CacheState.STREAMING);
                  dirty = true;
                }
                else {
                  activity.audioCacheService.setStatus(uri, CacheState.PLAYING);
                  dirty = true;
                }
              }
              else if (activity.audioService.isPaused()) {
                activity.audioCacheService.setStatus(uri, CacheState.PAUSED);
                dirty = true;
              }
            }
          }
        }
        else {
          // Without a player only the downloaded flags are checked; no playback states change.
          int trackCount = activity.playlist.size();
          for (int i = 0; i < trackCount && !isCancelled(); i++) {
            AudioItem track = activity.playlist.getItem(i);
            if (track == null) {
              continue;
            }
            String uri = track.uri;

            if (activity.audioCacheService.contains(uri)) {
              CacheItem cacheItem = activity.audioCacheService.getItem(uri);
              boolean waitingForWifi = cacheItem.downloaded;
              if (waitingForWifi) {
                if (!wifiPref || !activity.cacheFileExists(uri)) {
                  activity.audioCacheService.setDownloaded(uri, false);
                  dirty = true;
                }
              }
            }
          }
        }
      }
      return dirty;
    }

    @Override
    protected void onPostExecute(Boolean dirty)
    {
      // A cancelled pass changes nothing visible; a dirty pass redraws the whole list.
      if (!isCancelled()) {
        if (dirty && activity.recyclerView != null) {
          RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  @Override
  public void onClick(View view) {
    // Every control click lands here; the view id picks the action.
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the activity's playlist to the service and starts it at the playlist's
        // current index, or 0 when there is no playlist, with player type 0.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent startIntent = new Intent(audioService.getPlayAction(),
            null, this, audioService.getClass());
        startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
        startService(startIntent);
        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      // Pause and stop are sent as service actions and do nothing before the service has
      // connected.
      if (audioService != null) {
        // pause
        Intent intent2 = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent2);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        // stop
        Intent intent2 = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent2);
      }
    }
    else if (id == R.id.prev) {
      // While the service plays this playlist, prev and next go to the service; otherwise only the
      // local selection moves and the list redraws.
      if (isPlayingPlaylist()) {
        // previous
        Intent intent2 = new Intent(audioService.getPrevAction(),
            null, this, audioService.getClass());
        startService(intent2);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        // next
        Intent intent2 = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent2);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
          Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE; any other stored mode also goes to SEQUENTIAL. The
      // new mode is saved and announced by toast.
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      RepeatMode mode = getRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
      switch (mode) {
        case OFF:
          setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
          
        case ALL_TRACKS:
          setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
      }
    }
  }

  /**
   * Builds "audio_event" from the category; toLowerCase uses the default locale.
   */
  private static String getEventKey() {
    return Audio208516.EVENT_CATEGORY.toLowerCase() + "_event";
  }

  /**
   * Handles player broadcasts registered in onStart. Every action is ignored unless the service is
   * playing this screen's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Prevents a player running another playlist from driving this screen's controls.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent
            .getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
        intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
        // valueOf throws on a missing or unknown state name, so the service must send a valid
        // PlaybackState name.
        switch (PlaybackState.valueOf(state)) {
          case Playing:
            refreshSeekBar();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Paused makes the current time blink; every other handled state stops the blinking.
            startBlinking();
            break;
          // Preparing shows the service's now-playing text and resets the position to 0:00 while
          // the pause button stays visible.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          case Stopped:
            // The seek bar is looked up again because onStop nulls the field.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping clears the title unless it already shows the no_track text.
            if (statusText != null 
                && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates are dropped while seekBar is null, which is the case between onStop and
        // the next refreshSeekBar.
        if (seekBar != null) {
          int pos = intent.getIntExtra(
              "com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setCurrentTime(TimeFormatter.format(pos));
        }
      }
      else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED"
          .equals(action)) {
        String text = intent
            .getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
        // Empty text becomes no_track. Non-empty text is blanked when the player is stopped and
        // the title shows something other than no_track; for example, stopped with title "Song"
        // turns an incoming "Song" into "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else if (audioService != null 
                 && audioService.getState() == PlaybackState.Stopped
                 && statusText != null 
                 && !statusText.equals(getString(R.string.no_track))) {
          text = "";
        }
        setTrackTitle(text);
      }
      else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
        // A broadcast error message replaces the track title; a missing message changes nothing.
        String msg = intent
            .getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
        if (msg != null) {
          setTrackTitle(msg);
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
   * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
   * unregistered in onStop; neither branch performs any work.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /**
   * Receives playlist-manager results. A loaded or expanded list replaces the activity's playlist,
   * keeps the user's repeat and shuffle choices, and is shared with the player.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_LOADED"
          .equals(action)) {
        // Worked out before the playlist is replaced, because isSameAs must compare against the
        // old list; a player with no playlist also counts.
        boolean playingList = (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().isSameAs(playlist)));
        // restore settings to starting point
        RepeatMode repeatMode = getRepeatMode();
        // Modes come from preferences, so a loaded file never overrides the user's current shuffle
        // and repeat choices.
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedList = Audio208516_PlaylistManager.getCurrentPlaylist();
        if (loadedList != null) {
          playlist = loadedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // The player's list is synced before the adapter is rebuilt so the current index is
          // carried across first.
          syncServicePlaylist(playlist);
          setupRecycler();
          updateIndicators();
          // Saves the list again so the file on disk reflects the modes just applied.
          savePlaylist();
          if (playingList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshSeekBar();
          if (audioService != null && isPlayingPlaylist()
              && audioService.getState() == PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
          .equals(action)) {
        // No stored playlist could be loaded, so it is rebuilt from resources through the manager.
        expandPlaylist();
      }
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
          .equals(action)) {
        // Same handling as a load, except nothing is saved here, since the expand request already
        // asks the manager to save afterwards.
        boolean playingList = (audioService != null && (audioService.getPlaylist() == null || audioService
            .getPlaylist().isSameAs(playlist)));
        RepeatMode repeatMode = getRepeatMode();
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedList = Audio208516_PlaylistManager.getCurrentPlaylist();
        if (expandedList != null) {
          playlist = expandedList;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          setupRecycler();
          updateIndicators();
          if (playingList) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // The spinner is hidden even when the manager has no playlist to hand over.
        hideRefreshSpinner();
      }
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.ERROR"
          .equals(action)) {
        // Only ERROR_EXPANDING stops the spinner; valueOf throws if the status name is not a
        // PlaylistStatus constant.
        String status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          if (playlistStatus == PlaylistStatus.ERROR_EXPANDING) {
            hideRefreshSpinner();
          }
        }
      }
    }
  }

  // hands the new playlist to the player, keeping the current track position where possible
  private void syncServicePlaylist(Playlist newList)
  {
    // With no service or no new list nothing happens. With an empty player, the new list is simply
    // handed over.
    if (audioService != null && newList != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the player's list is not the activity's current one, the player's position is
        // mapped into the new list; a player on an unrelated list is left untouched.
        if (!servicePlaylist.isEqualTo((Object) playlist)) {
          if (!servicePlaylist.isSameAs(newList)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The player's index is trusted only if it still points at the item being played;
          // otherwise the item is looked up in the new list, first as an item and then by uri.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newList.indexOf(current);
              if (index == -1) {
                index = newList.indexOf(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1 or one outside the new list leaves its current index unchanged. For
          // example, a track at index 3 that moved to index 5 makes 5 current.
          if (newList.isValidIndex(index)) {
            newList.setCurrentIndex(index);
          }
        }
        // The new list takes the player's playback state so savePlaylistState stores the right
        // value.
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.startIndex = 0;
    }
  }

  /**
   * Binds to the player and reconciles playlists. An empty player gets this screen's playlist; a
   * player already on the same list lends its instance so both share one object.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder localBinder) {
      // The service comes from the binder's reference; the seek bar and blink state are refreshed
      // at once from its state.
      audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
      serviceBound = true;
      refreshSeekBar();
      if (audioService.getState() == PlaybackState.Paused) {
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // Auto-play is turned off so handing over a list doesn't start playback by itself.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          // player has no playlist but lets use ours
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoPlay(false);
        }
        else {
          // player already has this playlist so use its instance
          if (playlist.isSameAs(servicePlaylist)) {
            // Adopting the player's instance means index and state changes made by the service
            // show in the list without copying.
            playlist = servicePlaylist;
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        // A refresh request left over from setup starts track 0 now that the player is available.
        if (needsRefresh) {
          playTrackAt(0);
          needsRefresh = false;
        }
      }
      updateIndicators();
    }

    // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  
  /**
   * Connection for the cache service, which reads and writes the cache file named by
   * CACHE_FILENAME.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
        IBinder localBinder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
      cacheBound = true;
      audioCacheService.selectFile(CACHE_FILENAME);
    }

    // pendingCacheService is cleared along with the bound flag.
    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      pendingCacheService = null;
    }
  };

  /**
   * The text is kept in statusText even when no title view exists, so it can be saved and
   * restored.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * The current and total time views are found once and cached; calls before the layout has them
   * do nothing.
   */
  private void setCurrentTime(String text)
  {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTime(String text)
  {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * The wrapped runnable flips the current-time label's visibility on each run, and does nothing
   * while currentTimeView is null.
   */
  private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
    @Override
    public void run()
    {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }});

  private void startBlinking()
  {
    if (blinkRunnable != null) {
      blinkRunnable.start();
    }
  }

  /**
   * Stops the timer and forces the time visible so it isn't left hidden mid-blink; this needs
   * currentTimeView to have been looked up first.
   */
  private void stopBlinking()
  {
    if (blinkRunnable != null && currentTimeView != null) {
      blinkRunnable.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Both indicators read their modes from preferences, not from the playlist.
   */
  private void updateIndicators()
  {
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  /**
   * Polls the player once a second and reposts itself only while playing, so polling stops on
   * pause or stop until refreshSeekBar posts it again.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the player has none; the label then shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
      }
    }};

  /**
   * Binds the player, registers the three receivers and refreshes the seek bar; onStop undoes each
   * of these.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    // start and bind player service
    if (!serviceBound && !serviceBinding) {
      // The flag is set before bindService so a second onStart before the connection arrives
      // doesn't bind twice.
      serviceBinding = true;
      Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START",
          null, this, AudioService.class);
      intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // register player receiver
    if (audioServiceReceiver == null) {
      // The player receiver listens for state, now-playing text, position, track and error
      // broadcasts.
      IntentFilter iFilter = new IntentFilter(
          "com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
      iFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
      iFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
      iFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
      iFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
      iFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        registerReceiver(audioServiceReceiver, iFilter);
      }
    }

    // register set ringtone receiver
    if (setRingtoneReceiver == null) {
      IntentFilter iFilterSetRingtone = new IntentFilter(
          "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
      iFilterSetRingtone.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
      iFilterSetRingtone.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        registerReceiver(setRingtoneReceiver, iFilterSetRingtone);
      }
    }

    // register playlist receiver
    if (playlistReceiver == null) {
      IntentFilter iFilterPlaylistManager = new IntentFilter(
          "com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_LOADED");
      iFilterPlaylistManager.addAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      iFilterPlaylistManager.addAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_SAVED");
      iFilterPlaylistManager.addAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      iFilterPlaylistManager.addAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.ERROR");
      iFilterPlaylistManager.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        registerReceiver(playlistReceiver, iFilterPlaylistManager);
      }
    }

    // show progress bar if playlist playing
    refreshSeekBar();
  }

  /**
   * Reconnects the seek bar to the player. It is enabled only when the player holds this playlist;
   * its range is the track duration and a user drag seeks the player.
   */
  private void refreshSeekBar()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null) {
      // When the player is on another list or absent, the bar is disabled and no listener is
      // installed.
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The range is the duration, so progress and duration must use the same unit for seeking
          // to line up.
          seekBar.setMax(audioService.getDuration());
          // The title is re-read from the player only when trackTitleView is null, which is on
          // first use and after onStop or playTrackAt.
          if (trackTitleView == null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          // position is reused for the duration; -1 shows 0:00 as the total.
          position = audioService.getDuration();
          if (position != -1) {
            setTotalTime(TimeFormatter.format(position));
          }
          else {
            setTotalTime("0:00");
          }
          // Starts the one-second poll; progressRunnable keeps reposting it while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar,
              int progress, boolean fromUser) {
            // Only user drags seek, so the player's own setProgress calls don't feed back into
            // seekTo.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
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
      }
      else {
        // A disabled bar keeps the listener from an earlier call but can't be dragged.
        seekBar.setEnabled(false);
      }
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button shows only while playing this screen's playlist; otherwise play is shown so
    // the user can hand the list to the player.
    boolean enableControls = playing && isPlayingPlaylist();
    
    // update play button
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (enableControls) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    
    // update pause button
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (enableControls) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }
  
  /**
   * The stored name, or SEQUENTIAL when none is stored, decides the mode; valueOf throws if a
   * stored name is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    ShuffleMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", 
                                                                      ShuffleMode.SEQUENTIAL.name()));
    }
    // This fallback runs only when settings is null, falling back to the playlist, then the
    // player, then SEQUENTIAL.
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Same lookup as getShuffleMode using the "REPEAT_MODE" key, with OFF as the default.
   */
  private Playlist.RepeatMode getRepeatMode() {
    RepeatMode mode = null;
    SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null) {
      mode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", 
                                                            RepeatMode.OFF.name()));

    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Selects the track in the playlist and, if the adapter has a row there and the player is
   * connected, asks the player to play that index.
   */
  private void playTrackAt(int trackIndex) 
  {
    if (playlist != null) {
      // The index is set even when nothing plays, so the selection moves either way.
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem track = null;
    if (adapter != null) {
      // The track comes from the adapter row; an index the adapter can't resolve plays nothing.
      track = (AudioItem) adapter.getItem(trackIndex);
    }
    if (track != null) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        // Auto-play is off so handing over the list doesn't start a second track; the play intent
        // picks the index.
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, 
            this, audioService.getClass());
        intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
        startService(intent);
        // Forces refreshSeekBar to reload the title for the new track.
        trackTitleView = null;
        // An unbound player is bound again with the same intent; the connection callback refreshes
        // the bar then.
        if (!serviceBound) {
          serviceBinding = true;
          bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshSeekBar();
        }
      }
    }
  }

  /**
   * Builds share text, wrapped in the listening_to format. A titled track gets artist, album and
   * year in brackets, separated by commas and skipping empty parts; for example title T, artist A
   * and year Y give "T (A, Y)".
   */
  private String describeTrack(AudioItem track)
  {
    String name = "";
    if (track != null) {
      name = track.title;
      if (name != null && name.length() > 0) {
        boolean hasArtist = track.artist != null 
            && track.artist.length() > 0;
        boolean hasAlbum = track.album != null 
            && track.album.length() > 0;
        boolean hasYear = track.year != null 
            && track.year.length() > 0;
        // Brackets appear only when at least one of artist, album and year is present.
        if (hasArtist || hasAlbum || hasYear) {
          name += " (";
          if (hasArtist) {
            name += track.artist;
            if (hasAlbum) {
              name += ", " + track.album;
            }
            if (hasYear) {
              name += ", " + track.year;
            }
          }
          else if (hasAlbum) {
            name += track.album;
            if (hasYear) {
              name += ", " + track.year;
            }
          }
          else {
            if (hasYear) {
              name += track.year;
            }
          }
          name += ")";
        }
        // Tracks flagged by showsUri get their uri appended after a space.
        if (track.showsUri()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += track.uri;
        }
      }
      else {
        // An untitled track is named by its uri, or an empty string when that is empty too.
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          name = uri;
        }
        else {
          name = "";
        }
      }
    }
    return getString(R.string.listening_to, name);
  }
  
  /**
   * Before API 23 no runtime check exists, so writing settings is taken as allowed.
   */
  private boolean canWriteSettings() {
    return (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) 
        ? Settings.System.canWrite(this) : true;
  }

  /**
   * First step of the ringtone chain. It saves the request, asks the user, and on agreement opens
   * the system write-settings screen for this package; onActivityResult continues from there.
   */
  private void requestWriteSettingsPermission(int type, int trackIndex)
  {
    // need this permission to set ringtones and alarms
    pendingPermissionType = type;
    pendingPermissionItem = trackIndex;
    String message = getString(R.string.write_settings_permission_request);    
    showConfirmDialog(message,
                      new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // The same listener handles both buttons: positive opens the settings screen, and negative
        // or any other value drops the pending request.
        switch (which) {
          case Dialog.BUTTON_NEGATIVE:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
            
          case Dialog.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
            
          default:
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
            break;
        }
      }},
      new DialogInterface.OnCancelListener() {
        // Dismissing the dialog also drops the pending request.
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingPermissionType = -1;
          pendingPermissionItem = -1;
        }
      });
  }
  
  /**
   * Back from the write-settings screen: if the permission is now granted and a request is
   * pending, the chain moves on to the storage step; otherwise the request is dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  {
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
          requestStoragePermission(pendingPermissionType, pendingPermissionItem);
        }
      }
      else {
        pendingPermissionType = -1;
        pendingPermissionItem = -1;
      }
    }
    // The superclass always gets the result, including for this request code.
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE, as on devices
   * with no phone radio, returns false.
   */
  private boolean hasTelephony() 
  {
    TelephonyManager manager = 
        (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
    return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Second step of the ringtone chain. When storage permission is held it applies the sound at
   * once; otherwise it asks for the permission using the type (1, 2 or 3) as the request code so
   * the result can be matched.
   */
  private void requestStoragePermission(int type, int trackIndex)
  {
    pendingPermissionType = type;
    pendingPermissionItem = trackIndex;
    // The permission is named by its string rather than the Manifest constant; both name the same
    // permission.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // If the user refused before, an explanation dialog comes first and only its positive button
      // requests the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);    
        showConfirmDialog(message,
                          new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
              case Dialog.BUTTON_NEGATIVE:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
                
              case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio208516.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingPermissionType);
                break;
                
              default:
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
                break;
            }
          }},
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionType = -1;
              pendingPermissionItem = -1;
            }
          });
        }
      else {
          // No explanation is needed, so the request is made at once; onRequestPermissionsResult
          // finishes it.
          ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            type);
      }
    }
    else {
      // Maps the request type to the matching RingtoneManager type; an unknown type does nothing.
      switch (type) {
        case PERMISSION_REQUEST_RINGTONE:
          setAudioAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case PERMISSION_REQUEST_NOTIFICATION:
          setAudioAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case PERMISSION_REQUEST_ALARM:
          setAudioAs(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
        }
      // The pending request is consumed once applied.
      pendingPermissionType = -1;
      pendingPermissionItem = -1;
      }
    }
  
  /**
   * Starts SetRingtoneService for one track. The track must be in a valid playlist position and
   * must not be a live stream, and a ringtone needs a phone radio; each failure shows a toast
   * instead.
   */
  private void setAudioAs(int trackIndex, int type)
  {
    // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state refuses the
    // request.
    boolean storageAvailable = 
        "mounted".equals(Environment.getExternalStorageState());
    if (storageAvailable) {
      if (playlist != null) {
        AudioItem track = null;
        // An invalid index leaves track null and leads to the could-not-get-item toast.
        if (playlist.isValidIndex(trackIndex)) {
          track = playlist.getItem(trackIndex);
        }
        if (track != null) {
          if (track.type.isLiveStream()) {
            Toast.makeText(this, 
                           getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), 
                           Toast.LENGTH_LONG).show();
          }
          else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // A device without telephony can't use a ringtone, though notification and alarm
            // sounds are still allowed.
            Toast.makeText(this, 
                           R.string.unable_to_set_ringtone_on_wifi, 
                           Toast.LENGTH_LONG).show();
          }
          else {
            // The service gets the track, the playlist folder so it can locate the audio, and the
            // RingtoneManager type.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", track);
            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", 
                            playlist.folder);
            intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        }
        else {
          Toast.makeText(this, 
                         R.string.error_could_not_get_selected_item,
                         Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, 
                       R.string.error_no_playlist,
                       Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, 
                     getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), 
                     Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Builds a track's long-press menu. The group id names the action and the item id carries the
   * track index, which onContextItemSelected reads back as the position.
   */
  @Override
  public void onCreateTrackMenu(ContextMenu menu, int index)
  {
    // An invalid index adds no entries at all.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem track = playlist.getItem(index);
      if (track != null) {
        menu.setHeaderTitle(track.title);
        // Track info is offered only when the item exists; the sound and share entries appear even
        // if it doesn't.
        menu.add(TRACK_INFO_GROUP, index, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone radio.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(RINGTONE_GROUP, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(NOTIFICATION_GROUP, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(ALARM_GROUP, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(SHARE_GROUP, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Context-menu group ids; onCreateTrackMenu adds only groups 1 to 4 and 6.
   */
  private static final int RINGTONE_GROUP       = 1;
  private static final int NOTIFICATION_GROUP   = 2;
  private static final int ALARM_GROUP          = 3;
  private static final int SHARE_GROUP          = 4;
  private static final int TRACK_INFO_GROUP     = 6;

  /**
   * Groups 11 to 19 are handled in onContextItemSelected, but onCreateTrackMenu adds none of them.
   */
  private static final int PLAY_TRACK_GROUP     = 11;
  private static final int PLAY_TRACK_LATER_GROUP = 12;
  private static final int UNQUEUE_GROUP        = 13;
  private static final int PLAY_TRACK_FROM_GROUP = 14;
  private static final int PLAY_TRACK_ONCE_GROUP = 15;
  private static final int PLAY_TRACK_UNTIL_GROUP = 16;
  private static final int STOP_TRACK_UNTIL_GROUP = 17;
  private static final int RESET_TRACK_GROUP    = 18;
  private static final int PURGE_TRACK_GROUP    = 19;

  /**
   * Gives the display label for a RingtoneManager type.
   */
  private String getTypeLabel(int ringtoneType)
  {
    String type;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        type = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        type = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        type = getString(R.string.alarm_sound);
        break;
      default:
        // Callers pass only the three RingtoneManager constants; any other value is rejected.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return type;
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem item) 
  {
    // The item id is the track index set by onCreateTrackMenu; -1 means the item came from
    // elsewhere and goes to the superclass.
    int position = item.getItemId();
    int groupId = item.getGroupId();
    boolean consumed;
    if (position != -1) {
      switch (groupId) {
        // Ringtone, notification and alarm go through write settings first when needed, then
        // storage permission, then setAudioAs.
        case RINGTONE_GROUP:
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
          }
          break;
        case NOTIFICATION_GROUP:
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, position);
            }
            else {
             requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
            }
          }
          break;
        case ALARM_GROUP:
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(PERMISSION_REQUEST_ALARM, position);
            }
            else {
              requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
            }
          }
          break;
        // Shares a plain-text description of the chosen track through the system chooser.
        case SHARE_GROUP:
          Intent shareIntent = null;
          if (shareAllowed) {
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                String trackDescription = describeTrack(track);
                // describeTrack wraps its text in the listening_to format, so this app-name
                // fallback applies only if that format produces an empty string.
                if (trackDescription.length() == 0) {
                  trackDescription = getString(R.string.listening_to, 
                                               AppInfo.getAppName(this, themeColorSeed));
                }
                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        // Only queues the track; showDialog(3) leads to onPrepareDialog, which starts the fetch.
        case TRACK_INFO_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              track.type.isLiveStream();
              pendingTrack = track;
              showDialog(3);
            }
          }
          break;
        // Downloads a downloadable, non-live track with auto-play on. It uses the bound cache
        // service when there is one, otherwise a DOWNLOAD intent carrying the uri.
        case PLAY_TRACK_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(track.uri, false, true);
              }
              else {
                Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
                startService(cacheIntent);
              }
              getEventKey();
              getActivityTitleForAnalytics();
            }
          }
          break;
        // Same as PLAY_TRACK_GROUP but with auto-play off.
        case PLAY_TRACK_LATER_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.startDownload(track.uri, false, false);
              }
              else {
                Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", 
                    null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", track.uri);
                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
                startService(cacheIntent);
              }
            }
          }
          break;
        // Cancelling a download needs a connected cache service; without one nothing happens.
        case UNQUEUE_GROUP:
          if (playlist != null) {
            if (audioCacheService != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                audioCacheService.cancelDownload(track.uri);
              }
            }
          }
          break;
        // Both "from" and "once" start playback at the chosen index the same way.
        case PLAY_TRACK_FROM_GROUP:
          playTrackAt(position);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        case PLAY_TRACK_ONCE_GROUP:
          playTrackAt(position);
          getEventKey();
          getActivityTitleForAnalytics();
          break;
        // Pause and stop apply only when the chosen track is the current one of the playlist the
        // player holds.
        case PLAY_TRACK_UNTIL_GROUP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) 
                && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent startIntent = new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          break;
        case STOP_TRACK_UNTIL_GROUP:
          if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist()) 
                && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              Intent startIntent = new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
              startService(startIntent);
            }
          }
          break;
        // The current track of the playing list is rewound and its cached progress cleared; any
        // other track only has its cached progress cleared.
        case RESET_TRACK_GROUP:
          if (audioService != null && playlist != null) {
            boolean redrawIt = false;
            if (playlist.isSameAs(audioService.getPlaylist()) 
                && playlist.isCurrentIndex(position)) {
              audioService.startIndex = 0;
              audioService.setAutoPlay(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                String uri = playlist.getUri(position);
                audioCacheService.setProgress(uri, 0);
              }
              redrawIt = true;
            }
            else if (audioCacheService != null) {
              // track is not in playlist so set it only in cache
              String uri = playlist.getUri(position);
              audioCacheService.setProgress(uri, 0);
              redrawIt = true;
            }
            if (redrawIt) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        case PURGE_TRACK_GROUP:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteItem(track.uri);
              }
              else {
                Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", 
                                                null, getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", track.uri);
                startService(cacheIntent);
              }
            }
          }
          break;
        default:
          // Unknown groups return the superclass result directly and skip the consumed flag.
          return super.onContextItemSelected(item);
      }
      consumed = true;
    }
    else {
      consumed = super.onContextItemSelected(item);
    }
    return consumed;
  }

  /**
   * Final cleanup: stops the blink timer and any info fetch and drops the player reference;
   * unbinding already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    if (blinkRunnable != null)
    {
        blinkRunnable.stop();
    }
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrack = null;
    audioService = null;
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Confirmation dialog used by both permission steps; callers' listeners switch on the which
   * value and treat anything other than BUTTON_POSITIVE as a refusal.
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener positiveListener,
                                 final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .b(message)
      .a(positiveListener)
      .b(positiveListener)
      .setOnCancelListener(cancelListener)
      .b()
      .show();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Marks that a configuration change is retaining this instance; onPause clears the mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves dialog and fetch state under the keys onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // Only a running fetch stores its track; otherwise the key is absent and restores as null.
    if (pendingTrack != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrack);
    }
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read live from the open dialog; when no dialog is open it isn't written
    // and onCreate restores 0.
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
    bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Adds nothing; onCreate already reads every saved value.
   */
  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  // called when user chooses an item from options menu
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Shuffle choices leave consumed false, so those items also reach the superclass handler;
    // repeat choices are consumed only when a playlist exists.
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.shuffle_mode_on:
        setShuffleMode(ShuffleMode.SHUFFLE, null);
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        break;
        
      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
        
      // Share prefers the player's now-playing text and uri; without a track it describes the
      // playlist's current item, and finally just names the app.
      case R.id.share:
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          // The no_track placeholder isn't worth sharing and is skipped.
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem track = audioService.getCurrentItem();
          if (track != null && track.showsUri()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += track.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem track = playlist.getCurrentItem();
          shareText = describeTrack(track);
        }
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColorSeed));
        }
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        consumed = true;
        break;
      case R.id.stop:
        // stop
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(intent);
        }
        consumed = true;
        break;
        
      // Saves the scroll position first, then rebuilds the playlist through the manager with the
      // spinner showing.
      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        consumed = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      default:
        break;
    }
    if (consumed) {
      return consumed;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * SHUFFLE tints the current icon with the normal colour; every other mode resets the icon and
   * uses the accent colour.
   */
  private void updateShuffleIndicator(ShuffleMode mode) 
  {
    ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      switch (mode) {
        case SHUFFLE:
          shuffleIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a shuffle mode to the activity's list and the player's list, updates the indicator,
   * saves the mode and optionally shows a toast.
   */
  private void setShuffleMode(ShuffleMode newMode, String toast) 
  {
    if (playlist != null) {
      playlist.shuffleMode = newMode;
      if (newMode == ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = newMode;
      // The player's list is reshuffled only when there is no activity list or its order differs
      // from the activity's list.
      if (newMode == ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(newMode);
    SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", newMode.name());
        // commit writes synchronously so getShuffleMode sees the new value immediately.
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  /**
   * ONE_TRACK uses the repeat-one icon, and ALL_TRACKS and ONE_TRACK use the normal tint; OFF and
   * anything else use the plain repeat icon in the accent tint.
   */
  private void updateRepeatIndicator(RepeatMode mode) {
    ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      switch (mode) {
        case ALL_TRACKS:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case ONE_TRACK:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatIndicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
          break;
        case OFF:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
        default:
          repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * Applies a repeat mode to the player, the playlist, the indicator and preferences, with an
   * optional toast.
   */
  private void setRepeatMode(RepeatMode newMode, String toast) 
  {
    if (audioService != null) {
      audioService.setRepeatMode(newMode);
    }
    if (playlist != null) {
      playlist.repeatMode = newMode;
    }
    updateRepeatIndicator(newMode);
    SharedPreferences settings = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
    if (settings != null)
    {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", newMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }
  
  // called first time a menu is needed so it needs to be set up based
  // on current data
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu items for the action bar
    MenuInflater inflater = getMenuInflater();
    // Builds the action bar menu: share is pinned or removed according to shareVisible, and
    // refresh is kept only when needRefreshAction is set.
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
      // hide share if not relevant
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // A spinner requested before the menu existed is shown now that the refresh item is found.
      if (progressWhenReady) {
        showRefreshSpinner();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        // The ticked shuffle and repeat submenu entries follow the stored preferences each time
        // the menu opens.
        int checkId = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off 
                                                                 : R.id.shuffle_mode_on;
        MenuItem item4 = shuffleSubMenu.findItem(checkId);
        if (item4 != null) {
          item4.setChecked(true);
        }
      }
    }
    
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        RepeatMode mode = getRepeatMode();
        int checkId = 0;
        switch(mode) {
          case ALL_TRACKS:
            checkId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            checkId = R.id.repeat_mode_single;
            break;
          case OFF:
            checkId = R.id.repeat_mode_off;
            break;
          default:
            checkId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item5 = repeatSubMenu.findItem(checkId);
        if (item5 != null) {
          item5.setChecked(true);
        }
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * If the refresh item isn't built yet, the request is deferred through progressWhenReady.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Clears any deferred request too, so a rebuilt menu won't show a stale spinner.
   */
  void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      refreshMenuItem.setActionView(null);
    }
    progressWhenReady = false;
  }

  /**
   * Asks the playlist manager to load the stored file; the answer arrives as a PLAYLIST_LOADED or
   * PLAYLIST_NOT_LOADED broadcast.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent(
        "com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.LOAD",
        null, this, Audio208516_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The age limit in milliseconds, as chosen by the callers: 86,400,000 (24 hours) or 0.
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Asks the playlist manager to save the activity's playlist to PLAYLIST_FILENAME.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent(
        "com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.SAVE",
        null, this, Audio208516_PlaylistManager.class);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // The list is set as the manager's current playlist before the SAVE action is started.
    Audio208516_PlaylistManager
        .setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A list built from the
   * shared key and current modes is set as its current playlist first, and the result arrives as
   * PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    Intent intent = new Intent(
        "com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio208516_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio208516/playlist_684916_633959_208516";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Playlist oldList = expander.build();
    Audio208516_PlaylistManager.setCurrentPlaylist(oldList);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 
                    R.array.Audio208516_track_files);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 
                    R.array.Audio208516_track_titles);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
                    R.array.Audio208516_track_descriptions);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio208516_track_types);
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handler does
    // not save it.
    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  private void setupRecycler()
  {
    if (recyclerView != null) {
      // create new adapter
      // set adapter on the RecyclerView
      if (recyclerView.getAdapter() == null) {
        // The adapter is created once; later calls only swap its playlist so the RecyclerView
        // keeps its state.
        recyclerView.setAdapter(new PlaylistAdapter(
                                                   this,
                                                   this,
                                                   this,
                                                   playlist, 
                                                   R.layout.audio_list_row_audio208516));
      }
      else {
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      // Scrolls to the first fully visible row saved by savePlaylistState, or to row 0.
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        int listIndex = preferences.getInt("listIndex", 0);
        if (layoutManager != null) {
          layoutManager.scrollToPosition(listIndex);
        }
      }
      if (needsRefresh && playlist != null && audioService != null) {
        boolean isSame = playlist.isSameAs(audioService.getPlaylist());
        // A pending refresh starts track 0 only when the player is stopped, or paused on a
        // different list, so it never interrupts this list.
        if (audioService.isStopped() || (audioService.isPaused() && !isSame)) {
          playTrackAt(0);
        }
        needsRefresh = false;
      }
    }
  }

  /**
   * True only when both the player and the playlist exist and the player holds this same playlist.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null 
        && playlist.isSameAs(audioService.getPlaylist());
}

  private void savePlaylistState()
  {
    if (layoutManager != null) {
      // Remembers the first fully visible row; NO_POSITION, as with an empty list, is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // Player state is saved by its enum name along with the current index.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }

    }
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as a row no longer bound to the adapter, are ignored.
    if (position >= 0) {
      playTrackAt(position);
      getEventKey();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * These values are both permission request codes and the type codes passed through the ringtone
   * chain.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String[] permissions, int[] grantResults)
  {
    switch (requestCode) {
      case PERMISSION_REQUEST_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Uses the index saved before the request, because the result carries no track.
          setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case PERMISSION_REQUEST_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case PERMISSION_REQUEST_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAudioAs(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions,
            grantResults);
        break;
    }
    // The pending request is cleared after every result, whether granted, refused or unrecognised.
    this.pendingPermissionType = -1;
    this.pendingPermissionItem = -1;
  }

  /**
   * Empty or null text shows nothing; the single Toast is created once and then reused.
   */
  private void showToast(String text)
  {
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

}
