/*
 * Runs one audio playlist screen: a RecyclerView of tracks plus a control bar with play, pause,
 * previous, next, shuffle, repeat, a seek bar and elapsed and total times. Playback goes through
 * AudioService, which is bound in onStart and unbound in onStop. Expandable playlists are loaded,
 * expanded and saved by Audio208533_PlaylistManager, driven by intents plus its static setPlaylist
 * and getPlaylist. Results and playback changes come back as broadcasts to receivers registered
 * for the same start/stop span. Shuffle and repeat choices persist in shared preferences, and a
 * per-track context menu sets system sounds, shares, shows track info and manages cached
 * downloads.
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
 * Implements PlaylistAdapter's row-click and track-menu callbacks, so the adapter created in
 * refreshPlaylistView reports taps and long-press menus back here. It also implements
 * View.OnClickListener for the transport buttons wired in onCreate.
 */
public class Audio208533
		extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it about the "material" key.
	 */
	private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

	/**
	 * -1 means not chosen yet. onCreate replaces it with AppInfo.getDefaultColor, and the share
	 * fallbacks pass it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	private int toolbarColor;

	/**
	 * Pending sound request, kept while permission dialogs and system screens are open. The type
	 * is 1, 2 or 3 for ringtone, notification or alarm, and it doubles as the permission request
	 * code. The position is the playlist row. Both return to -1 once the request finishes or is
	 * refused.
	 */
	private int permissionType = -1;
	private int permissionPosition = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private String statusText;
	private Toast toast = null;
	/**
	 * Both starting values are replaced by applyColorScheme, which onCreate calls. The shuffle and
	 * repeat icons switch between these two colors to show on and off.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * bindRequested turns true as soon as bindService is called; serviceBound turns true only once
	 * the connection arrives. onStart binds only when both are false, and onStop unbinds when
	 * either is true, so a bind that never connected is still released.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioService audioService;
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries a reference to the running service. Every later call in this
			// class reaches the service through this field.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A service that is already paused at bind time makes the elapsed-time text blink,
			// just as a Paused broadcast does.
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTask != null) {
					blinkTask.start();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// Adopt the service's copy when it holds the same playlist.
					if (playlist.isSameAs(servicePlaylist)) {
						// From here on the activity and the service share one Playlist object, so
						// a current-index change made by either is seen by both.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// A service with no tracks takes this screen's playlist. It gets the same
					// startIndex and auto-play reset that every hand-over in this class performs.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				// A refresh that was waiting for the service starts the first track now. The flag
				// is cleared so this fires only once.
				if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}
			// The icons follow the stored preference, because getShuffleMode and getRepeatMode
			// read shared preferences before anything else.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared. The audioService reference stays until onDestroy, and
			// bindRequested is left for onStop to reset.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistCacheSyncTask cacheSyncTask;
	/**
	 * These flags are read when the options and context menus are built and again when a context
	 * item is chosen, so a false flag both hides and blocks that action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	/**
	 * Each run flips the elapsed-time view between visible and invisible, which produces the blink
	 * shown while paused. It is started on Paused. It is stopped on Preparing, Stopped and
	 * Playing, where the view is forced visible again, and in onDestroy.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// The flag flips after each run, so consecutive runs alternate the two states.
				blinkVisible = ! blinkVisible;
			}
		}
	});

	private int displayRotation = -1;

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Points the cache service at this screen's record file before any lookup is made.
			audioCacheService.selectFile("Audio208533_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	/**
	 * True when the track arrays describe a playlist the manager must expand. It decides whether
	 * playlists are loaded, saved in onStop and refreshed in onRestart.
	 */
	private boolean playlistExpandable;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Set false in onCreate. onServiceConnected and refreshPlaylistView read it; each starts the
	 * first track when it is true and then clears it.
	 */
	private boolean pendingRefresh;
	/**
	 * Whether the refresh action stays in the options menu; onCreateOptionsMenu removes the item
	 * when this is false.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can show the spinner once the item is created.
	 */
	private boolean progressActionPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	private CacheInfo playlistLoader;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;

	/**
	 * Track-info dialog state. All of it is written to the instance bundle and read back in
	 * onCreate, so an open dialog or a fetch in progress survives recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the address kept by the live-stream fetch on error codes -1 and -3. It is volatile, so
	 * a write made on any thread is visible to the others.
	 */
	volatile String lastHtml;

	private ImageButton playButton;
	private ImageButton pauseButton;

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isParentReachable() {
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A toolbar color of -1 leaves the control bar background unchanged. The text color is applied
	 * to the controls in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			View view = findViewById(R.id.music_controls);
			if (view != null) {
				LinearLayout layout = (LinearLayout)view;
				layout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColorScheme(textColor);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208533_activity_title);
	}

	/**
	 * Builds the control bar, wires the buttons and the list, and restores dialog and status state
	 * from the bundle. It then picks how to obtain the playlist, depending on whether the manager
	 * is already busy.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setToolbarTitle(R.string.Audio208533_activity_title);

		// View.NO_ID lets the inflated root keep the id from its own layout rather
		// than taking the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			// A stub that inflates nothing is hidden so it takes no space.
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility;
		// the other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		recycler = (RecyclerView) findViewById(R.id.recycler);

		// Declares that adapter changes never alter the RecyclerView's own size, so it can skip
		// re-measuring itself when items change.
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = AppInfo.getDefaultColor(this);
		}

		boolean showDetails;

		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			lastHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A saved pending fetch means the info dialog must come back, even if it was not yet
			// showing.
			if (trackInfoItem != null) {
				showDetails = true;
			}
			else {
				showDetails = showingTrackInfo;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			// Restored status text is shown again, and setTrackTitle keeps it in statusText.
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressActionPending = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}
		else {
			showDetails = false;
		}

		pendingRefresh = false;

		// With the manager idle, an expandable playlist is loaded from its saved file. The max age
		// passed is 0 when track info is on screen, and otherwise 86400000 ms (24 × 60 × 60 ×
		// 1000, one day). A plain playlist is built at once from the four resource arrays instead.
		if (! Audio208533_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208533_track_types, R.array.Audio208533_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(showingTrackInfo || showDetails ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208533/playlist_684916_633959_208533";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio208533_track_files,
						R.array.Audio208533_track_titles, R.array.Audio208533_track_descriptions,
						R.array.Audio208533_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				// Built synchronously from resources so the list can be shown at once. onStop
				// skips saving it because playlistExpandable is false.
				this.playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// While the manager is busy, its broadcast will bring the playlist. A fresh launch
			// still works out whether the playlist is expandable, whereas a restore keeps the
			// saved flags.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio208533_track_types, R.array.Audio208533_track_files);
				needRefreshAction = playlistExpandable;
			}
			// An expansion that is already running shows the spinner, or queues it until the menu
			// exists.
			if (Audio208533_PlaylistManager.isExpanding(this)) {
				showRefreshSpinner();
			}
		}

		// Hardware volume keys on this screen adjust the music stream.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyColorScheme to take the text color from the toolbar theme;
		// onToolbarSwatchReady may apply a different color later.
		this.applyColorScheme(-1);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Reads the player type, binds to AudioService once per start/stop cycle, and registers the
	 * three receivers if they are absent. onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			// BIND_AUTO_CREATE creates the service if needed. The intent names the start action
			// and a player type of 0.
			Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers are created only when null, and onStop nulls them after unregistering, so each
		// is registered once per cycle.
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
	    if (setRingtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	setRingtoneReceiver = new SetRingtoneReceiver();
	    	if (setRingtoneReceiver != null) {
	    		registerReceiver(setRingtoneReceiver, filter);
	    	}
	    }
	    if (playlistManagerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistManagerReceiver = new PlaylistManagerReceiver();
	    	if (playlistManagerReceiver != null) {
	    		registerReceiver(playlistManagerReceiver, filter);
	    	}
	    }
		// Refreshes the seek bar from whatever service reference is held. onServiceConnected
		// refreshes it again once the binding is made.
		updateSeekBar();
	}

	/**
	 * Coming back from stopped, an expandable playlist is refreshed according to the manager's
	 * status. EXPANDED expands again, and SAVED reloads the file with the one-day age limit. Any
	 * other status leaves it alone.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio208533_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored modes. SEQUENTIAL checks shuffle off, and
	 * any other shuffle mode checks it on. Repeat OFF, or any value outside the switch, checks
	 * repeat off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int itemId = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem submenuItem = submenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int itemId;
				switch (mode) {
					case OFF:
					default:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				MenuItem submenuItem = submenu.findItem(itemId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is shown in the action bar when enabled and removed otherwise. The refresh item is
	 * kept only when needRefreshAction is set. Its reference is stored so showRefreshSpinner can
	 * swap in a progress view, and a spinner requested earlier is shown now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled) {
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
			if (progressActionPending) {
				showRefreshSpinner();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It then
	 * cancels the cache sync, unbinds, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if ((playlistExpandable) && (! Audio208533_PlaylistManager.isSavingOrExpanding(this))) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || bindRequested) {
			// Detach our existing connection.
			unbindService(serviceConnection);
			serviceBound = false;
	    	bindRequested = false;
		}
	    if (audioServiceReceiver != null) {
	    	unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    if (setRingtoneReceiver != null) {
	    	unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    if (playlistManagerReceiver != null) {
	    	unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
		// Cleared so the next updateSeekBar looks the seek bar up again and, with no title view
		// cached, resets the title from the service.
		trackTitleView = null;
		seekBar = null;
	    hideRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkTask != null) {
			blinkTask.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	/**
	 * Background pass that reconciles cache records with the playlist. It clears downloaded flags
	 * for files that are gone, starts downloads for queued items when auto-download is on, and
	 * sets PLAYING, STREAMING or PAUSED from the service. It returns whether any record changed,
	 * so onPostExecute can redraw the list. The activity field must be set before execute, because
	 * doInBackground reads it without a null check.
	 */
	final class PlaylistCacheSyncTask extends AsyncTask {
		Audio208533 activity;

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final Object doInBackground(Object[] args) {
			boolean itemsChanged = false;
			if (this.activity.playlist != null && activity.audioCacheService != null) {
				// When the cache is unavailable, the file check is skipped and exists stays false,
				// so each item marked downloaded is reset to not downloaded.
				boolean cleanCache = CachePreferences.isCacheAvailable();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioItem playingItem;
                String trackUrl;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                boolean playingPlaylist;
				if (activity.audioService != null) {
					// When the service plays another playlist, an empty item stands in for the
					// playing one, so no row here matches it.
					playingPlaylist = this.activity.playlist.isSameAs(activity.audioService.getPlaylist());
					if (playingPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					}
					else {
						playingItem = AudioItem.empty();
					}
					int itemCount = this.activity.playlist.size();
					// The cancel check in the loop condition lets the cancel from onStop end the
					// pass between items.
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							trackUrl = audioItem.uri;
							boolean playingTrack = audioItem.isSameAs(playingItem);
							if (activity.audioCacheService.contains(trackUrl)) {
								cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (cacheItem.downloaded) {
									// Item marked as downloaded, but must also be in the cache.
									boolean exists = false;
									if (cleanCache) {
										if (activity.audioCacheService != null) {
											if ((trackUrl != null) && (trackUrl.length() > 0)) {
												String localPath = activity.audioCacheService.getLocalPath(trackUrl);
												File file = new File(localPath);
												if (file.exists()) {
													exists = true;
												}
											}
										}
									}
									if (! exists) {
										activity.audioCacheService.setDownloaded(trackUrl, false);
										itemsChanged = true;
									}
								}
								cacheState = cacheItem.state;
								// If item is now queued and auto-download is on, start download.
								if (cacheState == CacheItem.CacheState.QUEUED) {
									// A download starts only with auto-download on, and only for
									// downloadable items that are not live streams.
									if (autoDownload) {
										if (audioItem.isDownloadable()) {
											if (! audioItem.type.isLiveStream()) {
												activity.audioCacheService.startDownload(audioItem.uri, false, false);
											}
										}
									}
								}
								// Check to see if item is playing. If so, remove playing indicator.
								else if ((cacheState == CacheItem.CacheState.PLAYING)
										|| (cacheState == CacheItem.CacheState.STREAMING)) {
									// A row still marked playing or streaming is reset to STOPPED
									// unless it is the current track of the playlist being played.
									if ((! playingPlaylist) || (! playingTrack)) {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
										itemsChanged = true;
									}
								}
							}
							// While the service plays, the current track's row gets STREAMING or
							// PLAYING; while it is paused, the row gets PAUSED. Other states leave
							// the row unchanged.
							if (playingPlaylist) {
								// Check to see if item is playing. If so, update status.
								if (playingTrack) {
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STREAMING);
											itemsChanged = true;
										}
										else {
											activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PLAYING);
											itemsChanged = true;
										}
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
				else {
					// Without a service, only the downloaded flags are checked and playback states
					// are left as they are.
					int itemCount = this.activity.playlist.size();
					for (int i = 0; (i < itemCount) && (! isCancelled()); i++) {
						AudioItem audioItem = this.activity.playlist.getItem(i);
						if (audioItem != null) {
							trackUrl = audioItem.uri;
							if (activity.audioCacheService.contains(trackUrl)) {
								cacheItem = activity.audioCacheService.getItem(trackUrl);
								if (cacheItem.downloaded) {
									// Item marked as downloaded, but must also be in the cache.
									boolean exists = false;
									if (cleanCache) {
										if (activity.audioCacheService != null) {
											if ((trackUrl != null) && (trackUrl.length() > 0)) {
												String localPath = activity.audioCacheService.getLocalPath(trackUrl);
												File file = new File(localPath);
												if (file.exists()) {
													exists = true;
												}
											}
										}
									}
									if (! exists) {
										activity.audioCacheService.setDownloaded(trackUrl, false);
										itemsChanged = true;
									}
								}
							}
						}
					}
				}
			}
			else {
				if (this.activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				itemsChanged = false;
			}
			return new Boolean(itemsChanged);
		}

		@Override
		protected final void onPostExecute(Object args) {
			Boolean itemsChanged = (Boolean)args;
			// Redraws only when the task was not cancelled and at least one record changed.
			if (! isCancelled()) {
				if (itemsChanged) {
					if (activity.recycler != null) {
						RecyclerView.Adapter adapter = activity.recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Records the request, then sets the sound at once if storage permission is already held.
	 * Otherwise it asks for the permission, first through an explanation dialog when the system
	 * suggests one. The type doubles as the request code so onRequestPermissionsResult can finish
	 * the job. For example, type 2 at row 5, once granted, ends in setAsSound(5,
	 * TYPE_NOTIFICATION).
	 */
	private void ensureStoragePermission(int i, int i2) {
		this.permissionType = i;
		this.permissionPosition = i2;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")){
				this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Declining, or any button other than positive, clears the pending
								// request so a later result cannot act on it.
								permissionType = -1;
								permissionPosition = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio208533.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
								break;
							default:
								permissionType = -1;
								permissionPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionType = -1;
						permissionPosition = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, i);
			}
		}
		else {
			switch (i) {
				case 1:
					setAsSound(i2, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(i2, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(i2, RingtoneManager.TYPE_ALARM);
					break;
			}
			// Cleared after a direct run so the fields are free for the next request.
			permissionType = -1;
			permissionPosition = -1;
		}
	}

	/**
	 * Asks the manager to load the saved playlist file, no older than maxAge ms. The answer is a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the latter leads to expansion.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.LOAD", null, this, Audio208533_PlaylistManager.class);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208533_playlist.json");
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Called by the track-info tasks with their result. The task and item are cleared first, so a
	 * later recreation does not restart the fetch. The dialog work is posted to the handler made
	 * on the thread that built this activity.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult trackInfo2) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog replaces it.
					removeDialog(3);
					if ((trackInfo2 != null) && (trackInfo2 != TrackResult.empty())) {
						String newLine = System.getProperty("line.separator");
						// With a song title, the heading is the item title, a blank line, then the
						// song. For example, "Radio" and "Song" give "Radio", two line separators,
						// then "Song".
						if (trackInfo2.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + trackInfo2.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}
						// The stream block lists online state, current and unique listeners, peak
						// listeners, maximum listeners and bitrate, one per line.
						trackInfoShoutcast = (trackInfo2.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine + getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + newLine + getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate, trackInfo2.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Fields the result does not supply are blanked, so onPrepareDialog hides
					// their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A new result starts scrolled to the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}

	}

	/**
	 * Applies the shuffle mode to this screen's playlist and to the service's queue, and updates
	 * the icon. It stores the mode under PLAYLIST_MODE and shows the message if one is given.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String str) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceQueue = audioService != null ? audioService.getPlaylist() : null;
		if (serviceQueue != null) {
			serviceQueue.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service queue is shuffled only when there is no local playlist or
				// hasSameOrder reports that its order differs from the local one. A queue already
				// in the local order is left alone.
				if (playlist == null || !(serviceQueue.hasSameOrder(playlist))) {
					serviceQueue.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		// commit writes the change to disk before returning, so the next getShuffleMode reads the
		// new value.
		SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((str != null) && (str.length() > 0)) {
			showToast(str);
		}
	}

	/**
	 * SHUFFLE only recolors the icon to the active color and keeps the current drawable.
	 * SEQUENTIAL and any other mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the single-track drawable in the active color. ALL_TRACKS uses the plain
	 * drawable in the active color, and OFF or any other value uses it in the inactive color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch(repeat) {
			case OFF:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, and updates the icon. It stores the
	 * mode under REPEAT_MODE and shows the message if one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String str) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((str != null) && (str.length() > 0)) {
			showToast(str);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
	}

	/**
	 * Pause is visible only when the flag is true and the service holds this screen's playlist.
	 * Play is visible in every other case, so at most one of the two shows.
	 */
	private void updatePlayPauseButtons(boolean b) {
		boolean playingThis;
		if (b && isPlayingCurrentPlaylist()) {
			playingThis = true;
		}
		else {
			playingThis = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThis) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThis) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only for a non-null url that differs from lastHtml; a null url counts as not new.
	 */
	private boolean isNewHtml(String url) {
		boolean isNewHtml;
		if (url != null && (! url.equals(lastHtml))) {
			isNewHtml = true;
		} else {
			isNewHtml = false;
		}
		return isNewHtml;
	}

	/**
	 * Builds the share line. It starts with the title, adds the non-empty values of artist, album
	 * and year in parentheses, then appends the uri when the item shows it. For example, title
	 * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". Without a title, only
	 * the uri is used, and a null track leaves the text empty. The result is wrapped in the
	 * listening_to string.
	 */
	private String describeTrack(AudioItem track) {
		String nowListeningTo = "";
		if ((track != null)) {
			String title = track.title;
			if ((title != null) && (title.length() > 0)) {
				nowListeningTo = title;
				String artist = track.artist;
				String album = track.album;
				String year = track.year;
				boolean showArtist, showAlbum, showYear;
				showArtist = ((artist != null) && (artist.length() > 0));
				showAlbum = ((album != null) && (album.length() > 0));
				showYear = ((year != null) && (year.length() > 0));
				if (showArtist || showAlbum || showYear) {
					nowListeningTo += " (";
					if (showArtist) {
						nowListeningTo += artist;
						if (showAlbum) {
							nowListeningTo += ", " + album;
						}
						if (showYear) {
							nowListeningTo += ", " + year;
						}
					}
					else if (showAlbum) {
						nowListeningTo += album;
						if (showYear) {
							nowListeningTo += ", " + year;
						}
					}
					else if (showYear) {
						nowListeningTo += year;
					}
					nowListeningTo += ")";
				}
				if (track.showsUri()) {
					if (nowListeningTo.length() > 0) {
						nowListeningTo += " ";
					}
					nowListeningTo += track.uri;
				}
			}
			else {
				String url = track.uri;
				if ((url != null) && (url.length() > 0)) {
					nowListeningTo = track.uri;
				}
			}
		}
		String message = getString(R.string.listening_to, nowListeningTo);
		return message;
	}

	/**
	 * Stores the request and offers to open the system screen that grants settings writes for this
	 * package, using request code 50. onActivityResult continues from there.
	 */
	private void requestSettingsPermission(int type, int position) {
		this.permissionType = type;
		this.permissionPosition = position;
		this.showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionType = -1;
						permissionPosition = -1;
						break;
					default:
						permissionType = -1;
						permissionPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionType = -1;
				permissionPosition = -1;
			}
		});
	}

	/**
	 * Back from the settings screen (code 50): if the grant is in place and a request is pending,
	 * it continues to the storage step; without the grant, it drops the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case 50:
			if (canWriteSettings()) {
				if ((permissionType != -1) && (permissionPosition != -1)) {
					ensureStoragePermission(permissionType, permissionPosition);
				}
			} else {
				permissionType = -1;
				permissionPosition = -1;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request code is the sound type from ensureStoragePermission: 1 ringtone, 2 notification,
	 * 3 alarm. A grant in the first result sets the sound for the stored row. An empty results
	 * array does nothing. The pending request is cleared on every path.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
		case 2:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
		case 3:
			if (grantResults.length > 0) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(permissionPosition, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		permissionType = -1;
		permissionPosition = -1;
	}

	/**
	 * Hands the chosen row to SetRingtoneService with its folder and sound type. It first checks
	 * that external storage is mounted, that the row exists, that the item is not a live stream
	 * and, for a ringtone, that the device has phone service. Each failed check shows a toast
	 * instead.
	 */
	private void setAsSound(int position, int type) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem audioItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else {
						if ((hasPhoneService()) || (type != RingtoneManager.TYPE_RINGTONE)) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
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

	/**
	 * Names only the three RingtoneManager types used in this class; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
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
	 * Below Android 6.0 (M), settings writes need no grant, so the answer is true.
	 */
	private boolean canWriteSettings() {
		boolean writeSettings = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (Settings.System.canWrite(this)) {
				writeSettings = true;
			}
		}
        else {
			writeSettings = true;
		}
		return writeSettings;
	}

	/**
	 * One Toast is created lazily and reused, so its text is replaced and it is shown again. Null
	 * or empty messages are ignored.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast =  Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setCurrentTimeText(String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}

	private void setTotalTimeText(String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}

	/**
	 * Remembers the text in statusText, which onSaveInstanceState stores and the Stopped handling
	 * compares against no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Sets activeColor from the argument or, for -1, from the toolbar theme. It derives
	 * inactiveColor from the theme, falling back to activeColor when there is no toolbar theme,
	 * then tints the controls. Shuffle and repeat start in the inactive color until
	 * updateShuffleIcon and updateRepeatIcon recolor them.
	 */
	private void applyColorScheme(int titleColor) {
		// -1 means: take the text color from the toolbar theme.
		if (titleColor == -1) {
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, themeId));
			}
		}
		else {
			activeColor = titleColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, themeId), activeColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeColor);
		}
	}

	/**
	 * "Audio".toLowerCase() gives "audio", so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Moves the local cursor to the row. When the adapter has that row and a service is held, it
	 * hands the playlist to the service and starts the play action with TRACK_INDEX set to the
	 * row. If the service is not bound, the same intent is used to bind; otherwise the seek bar is
	 * refreshed.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		RecyclerView.Adapter adapter = recycler.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null);
		if (audioItem != null) {
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", position);
				startService(intent);
				// Dropping the cached title view makes the next updateSeekBar reload the title
				// from the service.
				trackTitleView = null;
				if (! serviceBound) {
					bindRequested = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Stores, in this activity's own preferences, the first fully visible row, or 0 when none is
	 * fully visible. With a playlist it also stores the player state and current index.
	 * refreshPlaylistView scrolls back to listIndex.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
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
	 * True only when a service is held, a playlist exists, and isSameAs reports it is the playlist
	 * the service holds. Most UI updates driven by the service are gated on this.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean isCurrent = false;
		if ((audioService != null) && (playlist != null)
				&& (playlist.isSameAs(audioService.getPlaylist()))) {
			isCurrent = true;
		}
		return isCurrent;
	}

	/**
	 * Creates the adapter on first use and afterwards swaps in the current playlist, then scrolls
	 * to the saved row. If a refresh was pending, it starts the first track when the service is
	 * stopped, or when it is paused on another playlist.
	 */
	private void refreshPlaylistView() {
		if (recycler != null) {
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(
						new PlaylistAdapter(
								this, this, this,
								playlist,
								R.layout.audio_list_row_audio208533));
			}
			else {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					((PlaylistAdapter) adapter).setPlaylist(playlist);
				}
			}
			SharedPreferences preferences;
			preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listPos = preferences.getInt("listIndex", 0);
				if (layoutManager != null){
					layoutManager.scrollToPosition(listPos);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				boolean b = playlist.isSameAs(audioService.getPlaylist());
				boolean playThis = false;
				if (audioService.isStopped()) {
					playThis = true;
				} else {
					if (audioService.isPaused() && (!b)) {
						playThis = true;
					}
				}
				if (playThis) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	// Hands the loaded playlist to the service, keeping the service's current track selected.
	private void attachPlaylistToService(Playlist newPlaylist) {
		// The position is carried over only when the service's playlist is not equal to this
		// screen's but isSameAs the new one. A service holding an unrelated playlist returns early
		// and keeps it.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (! servicePlaylist.isEqualTo(playlist)) {
					if (! servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it points at the item the service
					// reports as current. Otherwise the item is searched for in the new playlist,
					// first as an object and then by uri, giving -1 if it is not found.
					int position = servicePlaylist.getCurrentIndex();
					if (position == -1 || (!AudioItem.areSame(servicePlaylist.getItem(position), audioService.getCurrentItem()))) {
						AudioItem track = audioService.getCurrentItem();
						if (track != null) {
							position = newPlaylist.indexOf(track);
							if (position == -1) {
								position = newPlaylist.indexOf(track.uri);
							}
						}
						else {
							position = -1;
						}
					}
					// An index that is not valid in the new playlist leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				// The new playlist takes over the service's playback state before it is handed
				// over.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
	 * and the item id encodes the row; onContextItemSelected decodes both. The ringtone entry
	 * appears only on devices with phone service.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int i) {
		if ((playlist != null) && (playlist.isValidIndex(i))) {
			AudioItem audioItem = playlist.getItem(i);
			if (audioItem != null) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasPhoneService()) {
				contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The stored name wins and defaults to OFF; valueOf throws on a stored name that is not a
	 * RepeatMode. The playlist, service and OFF fallbacks are reached only if getSharedPreferences
	 * returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				}
				else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play hands the playlist to the service and starts at its current index, or at 0
				// without a playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is on this playlist, the service moves to the previous track.
				// Otherwise only the local cursor moves, and the list is redrawn to show it.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; for example, a stored
				// ONE_TRACK becomes ALL_TRACKS.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat) {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int id = item.getItemId();
		handled = false;
		switch (id) {
			// The service's now-playing text is used unless it is empty or equals the no_track
			// string, with the uri appended for items that show it. Without a service track, the
			// local current item is described. An empty result falls back to the app name.
			case R.id.share:
				String description = "";
				boolean describeCurrentTrack = false;
				if (audioService != null) {
					if (audioService.hasTrack()) {
						describeCurrentTrack = true;
					}
				}
				if (describeCurrentTrack) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && (! title.equals(getString(R.string.no_track)))) {
						description = getString(R.string.listening_to, title);
					}
					AudioItem track = audioService.getCurrentItem();
					if (track != null) {
						if (track.showsUri()) {
							String shoutcastURL = track.uri;
							if (description.length() > 0) {
								description += " ";
							}
							description += shoutcastURL;
						}
					}
				}
				else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						description = describeTrack(playlist.getCurrentItem());
					}
				}
				if (description.length() == 0) {
					description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, description);
				startActivity(shareIntent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			// Saves the scroll position first, because expansion replaces the list and
			// refreshPlaylistView scrolls back to the saved row.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle entries leave handled false, so the base class also receives the item.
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
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}

		if (! handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		int index = item.getItemId();
		handled = false;
		if (index != -1) {
			int group = item.getGroupId();
			handled = true;
			AudioItem audioItem;
			switch (group) {
				// The sound entries first secure the settings-write grant, then the storage
				// permission. Either step can defer to a dialog, and the flow resumes in
				// onActivityResult or onRequestPermissionsResult.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(1, index);
						} else {
							requestSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(2, index);
						} else {
							requestSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							ensureStoragePermission(3, index);
						} else {
							requestSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String description = describeTrack(audioItem);
								if (description.length() == 0) {
									description = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, description);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Track info stores the item and shows the progress dialog; onPrepareDialog for
				// that dialog starts the fetch.
				case 6:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 download a downloadable, non-live item, with auto-play on and
				// off respectively. Without a bound cache service, the request goes as an intent
				// to AudioCacheService.
				case 11:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, true);
								}
								else {
									Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					if (playlist != null) {
						audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (audioItem.isDownloadable() && (! audioItem.type.isLiveStream())) {
								if (audioCacheService != null) {
									audioCacheService.startDownload(audioItem.uri, false, false);
								}
								else {
									Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;
				case 13:
					if (playlist != null) {
						if (audioCacheService != null) {
							audioItem = playlist.getItem(index);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
					}
					break;
				case 14:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					if ((audioService != null) && (playlist != null)) {
						boolean resumePlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (resumePlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
						boolean stopPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
						if (stopPlaying) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				case 18:
					// Rewinds: the playing row is seeked to 0 in the service, and the stored cache
					// progress of any row is reset to 0. The list is redrawn when either happened.
					if ((audioService != null) && (playlist != null)) {
						boolean resetStatus = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							resetStatus = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							resetStatus = true;
						}

						if (resetStatus) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached copy, through the bound cache service, or by an intent when
				// none is bound.
				case 19:
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(index);
						if (audioItem2 != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteItem(audioItem2.uri);
							}
							else {
								Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem2.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Builds a playlist with only the key, modes and owner set, and passes it to the manager
	 * through its static setPlaylist. It then sends EXPAND with the four resource array ids, the
	 * file name and the save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED or an
	 * ERROR broadcast, and both can hide the spinner shown here.
	 */
	private void expandPlaylist() {
		Intent intent =
				new Intent("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio208533_PlaylistManager.class);

		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.key = "Audio208533/playlist_684916_633959_208533";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();

		// This local variable shadows the field; the field changes only when the expanded result
		// is broadcast back.
		Playlist playlist = playlistExpander
				.build();

		Audio208533_PlaylistManager.setPlaylist(playlist);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208533_track_files);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208533_track_titles);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208533_track_descriptions);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208533_track_types);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208533_playlist.json");
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshSpinner();
	}

	/**
	 * The playlist must be placed in the manager's static slot before the SAVE intent starts,
	 * because the intent carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.SAVE", null, this, Audio208533_PlaylistManager.class);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208533_playlist.json");
		Audio208533_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * The info dialog's scroll offset is read only while the dialog is showing; the other values
	 * are saved as they are, nulls included.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View view = trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					trackInfoScrollY = view.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressActionPending);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Id 2 is the track-info dialog built around the inflated info layout. Id 3 is the
	 * indeterminate progress dialog shown while info is fetched. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch(id) {
			case 2:
				LayoutInflater layoutInflater = LayoutInflater.from(this);
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
				dialog = alertBuilder
						.a()
						.a(trackInfoView)
						.a(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Closing the info dialog by button or cancel clears
								// showingTrackInfo, so the dialog is not restored after
								// recreation.
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.b();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the wait also cancels the running task and forgets the item,
						// so recreation does not restart the fetch.
						if(trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
            String text;
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							text = trackInfoTitle;
						} else {
							text = getString(R.string.track_has_no_title);
						}
						textView.setText(text);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the saved scroll offset is applied after the text has
								// been laid out.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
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
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if(id == 3) {
			final AudioItem audioItem = trackInfoItem;
			if (audioItem != null) {
				// Live streams are queried with HtmlTask only when the address differs from
				// lastHtml; otherwise the dialog is filled straight away from an empty result.
				if (audioItem.type.isLiveStream()) {
					if (isNewHtml(audioItem.uri)) {
						trackInfoItem = audioItem;
						HtmlTask.ItemCallback shoutcastListener = new HtmlTask.ItemCallback() {
							@Override
							public final void onResult(TrackResult trackInfo2) {
								showTrackInfo(audioItem, trackInfo2);
							}
							// Codes -1 and -3 keep the stream's address, so it isn't asked again.
							@Override
							public final void onError(String html, int code) {
								if (code == -1 || code == -3) {
									lastHtml = html;
								}
							}
						};
						HtmlTask shoutcastTask = new HtmlTask(shoutcastListener);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					}
					else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				}
				else {
					this.trackInfoItem = audioItem;
					final AudioItem item = audioItem;
					TrackInfoCallback trackInfoListener = new TrackInfoLoadedCallback(this, item);
					// Asset items are opened from the playlist folder through AssetTrackInfoTask;
					// other items are read by FileTrackInfoTask from their uri.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							// For example, folder "audio" and uri "a.mp3" open "audio/a.mp3",
							// while a null or empty folder opens "a.mp3".
							AssetFileDescriptor fd = getAssets().openFd(playlist == null || playlist.folder == null || "".equals(playlist.folder)
									? audioItem.uri : playlist.folder + "/" + audioItem.uri);
							AssetFileDescriptor[] args = new AssetFileDescriptor[]{fd};
							assetTask.execute(args);
						} catch (IOException e) {
							// An asset that cannot be opened drops the fetch and replaces the
							// progress dialog with an error naming the uri.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										new AlertDialog.Builder(Audio208533.this)
												.b(getString(R.string.getting_track_info_network_error, item.uri))
												.b().show();
									}
								});
							}
						}
					} else {
						FileTrackInfoTask remoteTask = new FileTrackInfoTask(trackInfoListener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{audioItem.uri});
					}
				}
			}
			else {
				// With no stored item, the progress dialog is closed and an error is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							new AlertDialog.Builder(Audio208533.this)
									.b(getString(R.string.error_no_track))
									.b().show();
						}
					});
				}
			}
		}
	}

	/**
	 * Saves the list position each time the screen leaves the foreground, ready for
	 * refreshPlaylistView.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingConfig = false;
	}

	/**
	 * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE denies it.
	 */
	private boolean hasPhoneService() {
		TelephonyManager manager = (TelephonyManager)getSystemService("phone");
		boolean phoneService = (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneService;
	}

	/**
	 * When the refresh item is available, the progress view is swapped in at once; otherwise the
	 * request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressActionPending = false;
		}
		else {
			progressActionPending = true;
		}
	}

	/**
	 * Restores the refresh icon and drops any remembered spinner request.
	 */
	void hideRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressActionPending = false;
	}

	/**
	 * Looks the seek bar up again on each call. The bar is enabled only while the service holds
	 * this playlist. Its max is the duration, progress and times come from the service with -1
	 * shown as 0:00, and progressUpdater is scheduled while playing. Otherwise the bar is
	 * disabled.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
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
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// progressUpdater reposts itself every 1000 ms for as long as the service
						// keeps playing.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service holds this playlist;
						// the time text follows the thumb in either case.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				boolean playingNow = audioService.isPlaying();
				updatePlayPauseButtons(playingNow);
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the service position once a second and stops rescheduling as soon as the service is no
	 * longer playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int now = audioService.getPosition();
					if (now != -1) {
						seekBar.setProgress(now);
						setCurrentTimeText(TimeFormatter.format(now));
					} else {
						seekBar.setProgress(now);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (! "com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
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
	 * Broadcasts are ignored unless the service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
					intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					// A missing or unknown state name makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					switch (state) {
						// Paused starts the blink; Preparing, Stopped and Playing stop it and show
						// the time again.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								blinkTask.start();
							}
							break;
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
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
							updatePlayPauseButtons(false);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							// On stop, the title is blanked unless it already reads no_track.
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitle("");
								}
							}
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkTask != null) {
								if (currentTimeView != null) {
									blinkTask.stop();
									currentTimeView.setVisibility(View.VISIBLE);
								}
							}
							break;
						default:
							break;
					}
					// Each state change redraws the list so the row states follow playback.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. A stopped service blanks the title instead,
					// unless the title already reads no_track.
					if ((text == null) || (text.length() == 0)) {
						text = getString(R.string.no_track);
					} else {
						if (audioService != null) {
							if (audioService.getState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (!statusText.equals(getString(R.string.no_track))) {
										text = "";
									}
								}
							}
						}
					}
					setTrackTitle(text);
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
					if(message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Handles manager results. A loaded or expanded playlist replaces this screen's playlist,
	 * takes the stored modes, goes to the service and redraws the list. A missing file triggers
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the field is replaced: true when a service is held and it has
				// no playlist or the same one as before.
				boolean playlistWasPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio208533_PlaylistManager.getPlaylist();
				if (manager_playlist != null) {
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is handed back to the manager and saved.
					savePlaylist();
					// A service that was on the old playlist is moved to the new object.
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && isPlayingCurrentPlaylist()) {
						boolean playlistIsPaused = audioService.getState() == AudioService.PlaybackState.Paused;
						if (playlistIsPaused) {
							if (blinkTask != null) {
								blinkTask.start();
							}
						}
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved file, the playlist is expanded from resources instead.
				expandPlaylist();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist manager_playlist = Audio208533_PlaylistManager.getPlaylist();
				if (manager_playlist != null) {
					playlist = manager_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					attachPlaylistToService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistWasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshSpinner();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						// Only ERROR_EXPANDING hides the spinner; other statuses are ignored.
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
