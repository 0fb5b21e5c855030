/*
 * An Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService and shows a seek bar, a time display, transport buttons and shuffle and repeat
 * indicators. The playlist is either built at once from resource arrays or, when those arrays need
 * expanding, requested from the Audio208508_PlaylistManager service, whose broadcasts come back to
 * PlaylistManagerReceiver and replace the playlist. The AudioService's playback state broadcasts
 * reach AudioServiceReceiver, which updates the controls only while the service is playing this
 * screen's playlist. A per-track context menu opens a track-info dialog filled by background
 * fetches, sets a track as ringtone, notification or alarm sound after the needed permission round
 * trips, shares text, and drives the download cache. onStart binds the service and registers the
 * receivers, and onStop undoes both and saves an expandable playlist; shuffle and repeat modes
 * persist in shared preferences.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * row-menu listener for PlaylistAdapter; refreshPlaylistView passes this for those roles when it
 * creates the adapter.
 */
public class Audio208508 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener {
	/**
	 * -1 means no colour has been chosen yet; onCreate replaces it with AppInfo.getDefaultColor,
	 * and the share actions pass it to AppInfo.getAppName when building fallback text.
	 */
	int appColor;

	private static boolean isDefaultEnabled = true;
	/**
	 * Static, so every instance of this screen shares one checker; isParentReachable queries it
	 * with the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Together with pendingResultType, this remembers a ringtone request across the write-settings
	 * screen and the permission dialogs: the menu group (1, 2 or 3) and the track index. -1 in
	 * either means nothing is pending, and both are reset once a request finishes or is refused.
	 */
	private int pendingRequestCode;

	private int pendingResultType;

	/**
	 * Read from PodcastPreferences on every onStart; STREAM is only the value before the first
	 * onStart.
	 */
	private PlayerType playerType;

	/**
	 * The activity's own playlist; it is null until onCreate builds it or a manager broadcast
	 * delivers one. onServiceConnected may swap in the service's instance when both describe the
	 * same list, so the two then share one current index and state.
	 */
	private Playlist playlist;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Taken from the binder in onServiceConnected. It is still set after onServiceDisconnected and
	 * is cleared only in onDestroy, so every use checks it for null rather than relying on
	 * serviceBound.
	 */
	private AudioService audioService;

	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop.
	 */
	private boolean serviceBound;

	/**
	 * Set as soon as bindService is called, before the connection callback arrives, so a second
	 * onStart or playTrackAt does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean serviceBindRequested;

	private Toast toast;

	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * it from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set only by cacheConnection. Every caller checks it for null and falls back to sending an
	 * intent to AudioCacheService where it needs the cache to act.
	 */
	private AudioCacheService cacheService;

	/**
	 * Tint for the play, pause, skip and time controls and for shuffle or repeat when active;
	 * inactiveColor is the tint for an indicator that is off. applyToolbarColors recomputes both.
	 */
	private int activeColor;

	private int inactiveColor;

	private boolean cacheServiceBound;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheInfo cacheHolder;

	/**
	 * These four flags gate the ringtone, notification, alarm and share entries of the track
	 * context menu and are checked again when an entry is chosen; shareActionEnabled decides
	 * whether the toolbar share item stays in the options menu.
	 */
	private boolean ringtoneMenuEnabled;

	private boolean notificationMenuEnabled;

	private boolean alarmMenuEnabled;

	private boolean shareMenuEnabled;

	private boolean shareActionEnabled;

	/**
	 * Registered and unregistered in step with audioServiceReceiver; the same holds for
	 * playlistReceiver.
	 */
	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The blink runnable applies this value and then flips it, so consecutive ticks alternate the
	 * current-time label between visible and invisible.
	 */
	private boolean blinkVisible;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private TextView trackTitleView;

	/**
	 * onStop cancels and clears this task so a pass that outlives the screen does not refresh a
	 * detached list.
	 */
	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Runs off the UI thread and reconciles each playlist item's cache entry with the files on
	 * disk and with what the player is doing. It returns Boolean true when it changed any entry,
	 * and onPostExecute then redraws the list. It reads the activity's playlist, audioService and
	 * cacheService fields directly, so it sees whatever those hold while it runs.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected final Object doInBackground(Object... params) {
			boolean changed;
			// Without a playlist or a connected cache service there is nothing to compare, and the
			// result is false.
			if ((playlist != null) && (cacheService != null)) {
				// Both preferences are read once per pass, so every item in the loop is judged
				// against the same settings.
				boolean cacheEnabled = CachePreferences.isCacheAvailable();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null) {
					// When the service is playing another list, currentItem is the empty item; the
					// later branches also test playingThisPlaylist, so isCurrent only matters
					// while this list is playing.
					boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					changed = false;
					// The loop checks isCancelled on every item, so cancel(true) from onStop ends
					// a long pass early.
					for (int index = 0; (index < count) && (!isCancelled()); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// An entry flagged as downloaded loses the flag when the cache is
								// unavailable or the local file is not there. For example, with
								// the cache turned off every downloaded flag is cleared, even for
								// files that still exist.
								if ((cacheItem.downloaded) && (!(cacheEnabled && cachedFileExists(uri)))) {
									cacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Auto-download starts only entries in the QUEUED state, and only
								// for items that can be downloaded and are not live streams.
								if ((autoDownload)
										&& (cacheState == CacheItem.CacheState.QUEUED)) {
									if ((audioItem.isDownloadable())
											&& (!audioItem.type.isLiveStream())) {
										cacheService.startDownload(audioItem.uri, false, false);
									}
								} else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
										&& ((!playingThisPlaylist) || (!isCurrent))) {
									// A PLAYING or STREAMING state left on an item that is no
									// longer the service's current track of this list is reset to
									// STOPPED, so a single row shows as active.
									cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is then set from the player: STREAMING or
							// PLAYING while playing, depending on isStreaming, and PAUSED while
							// paused; a stopped player leaves the state as it is.
							if ((playingThisPlaylist) && (isCurrent)) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound player only the downloaded-flag check runs, because no item
					// can be matched as current.
					int count = playlist.size();
					changed = false;
					for (int index = 0; (index < count) && (!isCancelled()); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (cacheService.contains(uri) && cacheService.getItem(uri).downloaded
									&& (!(cacheEnabled && cachedFileExists(uri)))) {
								cacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else {
				changed = false;
			}
			return Boolean.valueOf(changed);
		}

		/**
		 * Empty, so a cancelled pass never touches the list.
		 */
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns Boolean on every path, so the cast cannot fail.
			Boolean changed = (Boolean) result;
			// The adapter is redrawn only when the pass finished, changed something and the list
			// view still exists.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Assigned in the constructor; it stores the AudioCacheService when connected and drops
	 * cacheHolder on disconnect.
	 */
	private ServiceConnection cacheConnection;

	private TextView currentTimeView;

	private TextView totalTimeView;

	private int toolbarColor;

	/**
	 * Created in the constructor, so it posts to the looper of the thread that builds the
	 * activity, the main thread; the background fetch callbacks use it to reach the UI.
	 */
	private final Handler uiHandler;

	/**
	 * The last text passed to setTrackTitle. It is saved and restored across recreation and
	 * compared with the no_track string to decide whether a stopped player clears the title.
	 */
	private String statusText;

	/**
	 * Started while the player is paused and stopped in every other state and in onStop; each tick
	 * runs the blink runnable.
	 */
	private BlinkTimer blinker;

	/**
	 * -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation;

	/**
	 * This field and the five below it hold the content of dialog 2, the track-info dialog. They
	 * are filled before showDialog(2) and written to the saved state, so a recreated screen can
	 * rebuild the dialog; onPrepareDialog hides each section whose text is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * Scroll offset of the dialog's scroll view, read in onSaveInstanceState and reapplied after
	 * layout in onPrepareDialog; a fresh result resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState to find
	 * the dialog's sections and scroll view.
	 */
	private View trackInfoView;

	/**
	 * The track whose info is being fetched. It is set before showDialog(3) starts the fetch,
	 * cleared when a result arrives or the progress dialog is cancelled, and saved as a parcelable
	 * so a recreated screen knows a fetch was under way.
	 */
	AudioItem pendingTrackInfoItem;

	/**
	 * The running fetch task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * URI of the last live stream whose status fetch returned no result. hasNewErrorHtml compares
	 * against it so the same stream is not fetched again, and volatile makes a write from the
	 * fetch callback visible to other threads.
	 */
	volatile String lastErrorHtml;

	/**
	 * True while dialog 2 should be on screen; the dialog's button and cancel listeners clear it.
	 */
	boolean showingTrackInfo;

	/**
	 * Set when a configuration-change instance is retained and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * True when the resource arrays describe tracks that need expanding through the playlist
	 * manager. It decides whether onCreate builds the list directly, whether onStop saves it and
	 * whether onRestart reloads it.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRefresh;

	/**
	 * Records a request to show the refresh spinner that arrived before the options menu existed;
	 * onCreateOptionsMenu applies it once refreshMenuItem is available.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Null when the refresh item was removed from the menu or the menu has not been created yet.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Whether the options menu keeps the refresh item; expandable playlists set it.
	 */
	private boolean needRefreshAction;

	private ServiceConnection playerConnection;

	/**
	 * Updates the seek bar and time label, then reschedules itself after 1000 ms while the service
	 * is playing, so the loop ends by itself on pause or stop. updateSeekBar restarts it.
	 */
	private Runnable progressUpdater;

	/**
	 * The service connections, the blink timer and the progress runnable are created here, so they
	 * exist before onCreate and onStart use them; each one captures this activity.
	 */
	public Audio208508() {
		appColor = -1;
		pendingRequestCode = -1;
		pendingResultType = -1;
		playerType = PlayerType.STREAM;
		toast = null;
		activeColor = -536870913;
		inactiveColor = -536870913;
		serviceBound = false;
		serviceBindRequested = false;
		ringtoneMenuEnabled = true;
		notificationMenuEnabled = true;
		alarmMenuEnabled = true;
		shareMenuEnabled = true;
		shareActionEnabled = true;
		blinkVisible = false;
		// The no-argument Handler binds to the current thread's looper, which is the main thread
		// for an activity being constructed.
		uiHandler = new Handler();
		displayRotation = -1;
		playerConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				// The binder must be a ServiceBinder; any other binder would make this cast throw
				// ClassCastException.
				audioService = (AudioService) (((ServiceBinder) iBinder).serviceReference
						.get());
				serviceBound = true;
				// updateSeekBar runs only after audioService is assigned, because it reads
				// position and duration from the service.
				updateSeekBar();
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
				if ((playlist != null) && (audioService != null)) {
					// Three cases follow. If the service holds a non-empty list that is the same
					// as ours, the activity adopts the service's instance and points the adapter
					// at it. If the service holds no list or an empty one, ours is handed over. A
					// different non-empty list in the service is left alone.
					Playlist servicePlaylist = audioService.getPlaylist();
					if ((servicePlaylist != null)
							&& (servicePlaylist.size() != 0)) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
									.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// startIndex 0 and autoplay off mean that handing the list over does not
						// by itself start playback.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
					}
					// A refresh that was waiting for the service plays the first track now and is
					// marked done.
					if (pendingRefresh) {
						playTrackAt(0);
						pendingRefresh = false;
					}
				}
				// The indicators are drawn from the saved preferences rather than from the
				// service, so they show what the user last chose.
				updateShuffleIndicator(loadShuffleMode());
				updateRepeatIndicator(loadRepeatMode());
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentName) {
				// Only the flag is cleared; audioService keeps its reference until onDestroy.
				serviceBound = false;
			}
		};
		cacheConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(ComponentName componentName,
					IBinder iBinder) {
				cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
				cacheServiceBound = true;
				// The cache service is told which data file belongs to this screen as soon as it
				// connects, before any lookup uses it.
				cacheService.selectFile("Audio208508_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(
					ComponentName componentName) {
				cacheServiceBound = false;
				cacheHolder = null;
			}
		};
		blinker = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				// With no time label there is nothing to blink, and blinkVisible is left
				// unchanged.
				if (currentTimeView != null) {
					if (blinkVisible) {
						currentTimeView.setVisibility(View.VISIBLE);
					} else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkVisible = !blinkVisible;
				}
			}
		});
		progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (audioService != null) {
					if (seekBar != null) {
						int position = audioService.getPosition();
						// -1 means the service has no position; the label then shows 0:00 instead
						// of a formatted time.
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						// Rescheduling only while playing keeps the loop from running once
						// playback pauses or stops.
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Sends a LOAD request to the playlist manager service with the JSON file name and the maximum
	 * age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist from resources
	 * instead.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		Intent localIntent = new Intent(
				"com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.action.LOAD",
				null, this, Audio208508_PlaylistManager.class);
		localIntent.putExtra(
				"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
				"Audio208508_playlist.json");
		localIntent.putExtra(
				"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(localIntent);
	}

	/**
	 * True only when the bound service's playlist is the same as this screen's. Seeking, prev/next
	 * routing, button state and every AudioServiceReceiver update depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null)
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Returns false for a null or empty URI or an unbound cache service; otherwise it checks that
	 * the file at the cache service's local path exists.
	 */
	private boolean cachedFileExists(String uri) {
		return (cacheService != null) && (uri != null) && (uri.length() > 0)
				&& new File(cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed over through the
	 * manager's static setter before the SAVE request is started.
	 */
	private void savePlaylist() {
		Intent localIntent = new Intent(
				"com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.action.SAVE",
				null, this, Audio208508_PlaylistManager.class);
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
						"Audio208508_playlist.json");
		// This must come before startService so the manager is given the playlist before it
		// receives the request.
		Audio208508_PlaylistManager.setCurrentPlaylist(playlist);
		startService(localIntent);
	}

	/**
	 * Builds a playlist shell with this screen's key and the saved shuffle and repeat modes, and
	 * publishes it through the manager's static setter. It then asks the manager to expand it from
	 * the four resource arrays and save it afterwards. The refresh spinner stays up until a
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	void expandPlaylist() {
		Intent localIntent = new Intent(
				"com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio208508_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208508/playlist_684916_633959_208508";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The shell is published before the EXPAND request is started, following the same order
		// savePlaylist uses.
		Audio208508_PlaylistManager.setCurrentPlaylist(expander.build());
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio208508_track_files);
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio208508_track_titles);
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio208508_track_descriptions);
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio208508_track_types);
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
						"Audio208508_playlist.json");
		localIntent
				.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true);
		// The intent is built on the application context, while the spinner is shown on this
		// activity's menu.
		startService(localIntent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist. It then
	 * scrolls to the row saved by saveListPosition and, when a refresh is pending, may start the
	 * first track.
	 */
	void refreshPlaylistView() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio208508));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			// getPreferences(0) is this activity's private preference file, the same one
			// saveListPosition writes "listIndex" to; 0 is the default when nothing was saved.
			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				int i = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(i);
				}
			}
			if ((pendingRefresh) && (playlist != null) && (audioService != null)) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Track 0 starts only when the service is stopped, or is paused on another list,
				// so a paused track of this same list is not restarted. The pending flag is
				// cleared either way.
				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
					playTrackAt(0);
				}
				pendingRefresh = false;
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call, because onStop drops the cached reference. The
	 * bar is enabled only while the service plays this screen's playlist; then it takes its range,
	 * position and listener from the service.
	 */
	private void updateSeekBar() {
		seekBar = ((SeekBar) findViewById(R.id.seekbar));
		if (seekBar != null) {
			if ((audioService != null) && (isPlayingCurrentPlaylist())) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when no title view is cached, which happens
					// after onStop or playTrackAt has dropped it.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// A position of -1 means none is known, so the bar resets to 0 and the label
					// shows 0:00; a duration of -1 is shown the same way below.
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
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar
						.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(
							SeekBar bar, int progress, boolean fromUser) {
						// The fromUser check keeps programmatic setProgress calls from seeking. A
						// drag seeks the service only while this list is playing, but the label
						// follows the thumb in either case.
						if (fromUser && (audioService != null)) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * True when uri is non-null and differs from the last stream that failed. For example, after a
	 * failed fetch for stream A, hasNewErrorHtml(A) is false, so onPrepareDialog shows an empty
	 * result instead of fetching again.
	 */
	private boolean hasNewErrorHtml(String uri) {
		return (uri != null) && (!uri.equals(lastErrorHtml));
	}

	/**
	 * Fetch callbacks call this, possibly off the UI thread. The task fields are cleared at once,
	 * and the dialog work is posted to the UI thread: close the progress dialog, fill the fields,
	 * then show dialog 2.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult trackInfo) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		// Without the handler nothing is shown, although the task fields have already been
		// cleared.
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// TrackResult.empty() is compared by reference. An empty result shows only the
					// item's own title and no stream status.
					if ((trackInfo != null) && (trackInfo != TrackResult.empty())) {
						// Lines are joined with the platform line separator. A track titled Radio
						// with song title Tune gives Radio, a blank line, then Tune.
						String separator = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + separator + separator + trackInfo.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The status block is five lines: online or offline, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, each from a
						// formatted string resource.
						trackInfoShoutcast =
								(trackInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ separator
										+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
										+ separator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
										+ separator + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
										+ separator + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					} else {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					// A stream result has no artist, album or year, so those sections are emptied
					// and onPrepareDialog hides them.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service's place in it. When
	 * the service's list is the same list as loaded but not equal to the activity's playlist,
	 * loaded is moved to the track the service is on. A service list that is a different list
	 * entirely makes the method return without touching the service.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if ((audioService != null) && (loaded != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// A service list equal to the activity's playlist needs no index transfer and goes
				// straight to copying the player state.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(loaded)) {
						return;
					}
					// The service list's own index is trusted only if the item at that index is
					// the service's current item. Otherwise the current item is looked up in
					// loaded, first as an item and then by URI.
					int trackIndex = serviceList.getCurrentIndex();
					// For example, when the service's list points at index 3 but the item there is
					// no longer the one playing, the playing item is searched for in loaded; if
					// neither lookup finds it, the index stays -1.
					if ((trackIndex == -1)
							|| (!AudioItem.areSame(serviceList.getItem(trackIndex),
									audioService.getCurrentItem()))) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if (serviceItem != null) {
							trackIndex = loaded.indexOf(serviceItem);
							if (trackIndex == -1) {
								trackIndex = loaded.indexOf(serviceItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					// An index that loaded does not accept, such as -1 from a failed lookup,
					// leaves loaded's own current index unchanged.
					if (loaded.isValidIndex(trackIndex)) {
						loaded.setCurrentIndex(trackIndex);
					}
				}
				// Copying the player state lets the list show the same play, pause or stop state
				// as the service.
				loaded.playerState = audioService.getState();
			}
			// This hand-over also runs when the service held no playlist at all.
			audioService.setPlaylist(loaded);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Runs in this order: wire the views, restore saved state, then either request the playlist
	 * from the manager or build it from resources. Colours and orientation are read last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208508_activity_title);
		// setInflatedId(View.NO_ID) keeps whatever id the inflated layout's root already has. If inflation
		// yields nothing, the stub is hidden (8 is GONE).
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached in fields, and onClick tells them apart by view id.
		if (playButton == null) {
			playButton = ((ImageButton) findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton) findViewById(R.id.pause));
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
		// The layout has to contain the recycler view, because it is used here without a null
		// check.
		recyclerView = ((RecyclerView) findViewById(R.id.recycler));
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1) {
			appColor = AppInfo.getDefaultColor(this);
		}
		boolean gettingTrackInfo;
		// Restores the dialog, title and menu state written by onSaveInstanceState under the same
		// keys.
		if (savedInstanceState != null) {
			boolean wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = ((AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo"));
			// A fetch that was still pending counts as getting track info even when the dialog was
			// not showing.
			gettingTrackInfo = pendingTrackInfoItem != null ? true : wasShowingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// A restored title is put back on screen straight away.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			gettingTrackInfo = false;
		}
		pendingRefresh = false;
		// When the manager is idle, an expandable playlist is requested from it, and any other
		// playlist is built from the resource arrays and shown at once. When the manager is
		// already loading or expanding, for instance after the screen was recreated during a load,
		// no new request is made and PlaylistManagerReceiver picks up the result.
		if (!Audio208508_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio208508_track_types,
					R.array.Audio208508_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The maximum age is 0 while a track-info dialog is showing or pending, and
				// 86400000 ms, one day, otherwise.
				loadPlaylistIfStale(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// The non-expandable path builds the playlist synchronously with the saved modes
				// and shows it at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208508/playlist_684916_633959_208508";
				Playlist.PlaylistExpander withTracks = expander.withResources(this,
						R.array.Audio208508_track_files,
						R.array.Audio208508_track_titles,
						R.array.Audio208508_track_descriptions,
						R.array.Audio208508_track_types);
				withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				withTracks.shuffleMode = loadShuffleMode();
				withTracks.repeatMode = loadRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				playlist = withTracks.build();
				refreshPlaylistView();
			}
		} else {
			// Only a first launch works out the expandable flags here; a recreated screen already
			// restored them from the saved state.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio208508_track_types,
						R.array.Audio208508_track_files);
			}
			// An expansion already in progress gets its spinner back.
			if (Audio208508_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume while this screen
		// is in front.
		setVolumeControlStream(3);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display localDisplay = ((WindowManager) getSystemService("window"))
				.getDefaultDisplay();
		if (localDisplay != null) {
			displayRotation = localDisplay.getRotation();
		}
		// -1 tells applyToolbarColors to take the active colour from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Refreshes the player type, binds the audio service once, and registers the three receivers,
	 * each guarded by its null field so nothing is registered twice. It ends with updateSeekBar so
	 * the controls reflect a service that is already bound.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Either flag suppresses the bind, which avoids binding again while a bind is still on its
		// way.
		if ((!serviceBound) && (!serviceBindRequested)) {
			serviceBindRequested = true;
			Intent localIntent = new Intent(
					"com.norridex.de.passaros.offline.bara.audio.action.START",
					null, this, AudioService.class);
			// The player type sent to the service is 0, whatever playerType holds.
			localIntent
					.putExtra(
							"com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE",
							0);
			bindService(localIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		// The first call may find no service yet; onServiceConnected calls updateSeekBar again
		// once it arrives.
		updateSeekBar();
	}

	/**
	 * The share item stays as a toolbar action with its icon only when shareActionEnabled is set.
	 * The refresh item is kept only when needRefreshAction is set, and a spinner requested earlier
	 * is applied now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater localMenuInflater = getMenuInflater();
		localMenuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
				shareItem.setShowAsAction(2);
				if (shareItem != null) {
					shareItem.setShowAsAction(2);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass's three-argument variant receives the inflater and the menu built here.
		return super.onCreateOptionsMenu(localMenuInflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled;
		switch (menuItem.getItemId()) {
		case R.id.share: {
			// Share text is chosen in order: the service's now-playing text plus the item URI when
			// the item shows it, then the description of the playlist's selected item, then
			// listening_to with the app name. For example, with nothing playing and no selection,
			// the app name is shared.
			String text = "";
			if ((audioService != null) && (audioService.hasTrack())) {
				String nowPlaying = audioService.getNowPlayingText();
				if ((nowPlaying != null) && (nowPlaying.length() > 0)
						&& (!nowPlaying.equals(getString(R.string.no_track)))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if ((currentItem != null) && (currentItem.showsUri())) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + currentItem.uri;
				}
			} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0
					? getString(R.string.listening_to, AppInfo.getAppName(this, appColor)) : text;
			Intent localIntent = new Intent("android.intent.action.SEND");
			localIntent.setType("text/plain");
			localIntent.putExtra("android.intent.extra.TEXT", shareText);
			startActivity(localIntent);
			handled = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		// The list position is saved before the expansion replaces the playlist, so
		// refreshPlaylistView can scroll back to it.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// The shuffle cases leave handled false, so super.onOptionsItemSelected also receives the
		// item after the mode changes.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		// The repeat entries count as handled only when a playlist exists; without one nothing
		// changes and the superclass gets the item.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// This entry shows the no-current-track message unconditionally.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	/**
	 * Each time the menu opens, the submenu entries that match the saved shuffle and repeat modes
	 * are checked.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// SEQUENTIAL checks the off entry, and any other mode checks the on entry.
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
				int itemId;
				switch (loadRepeatMode()) {
				case OFF:
					itemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					itemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemId = R.id.repeat_mode_all;
					break;
				default:
					itemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The scroll position is saved on every pause so refreshPlaylistView can return to it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Saves an expandable playlist when the manager is idle, cancels the cache pass, unbinds the
	 * service, unregisters the receivers and stops the blink. Cached view references are dropped
	 * so they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// No save is started while the manager is already saving or expanding, so two writes to
		// the same file cannot overlap.
		if (playlistExpandable && !Audio208508_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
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
		// The blink restarts from onServiceConnected when the screen starts again while paused.
		if (blinker != null) {
			blinker.stop();
		}
		// Dropping these makes setTrackTitle and updateSeekBar look the views up afresh.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a pending track-info fetch and drops the service reference, so later callbacks find
	 * nothing to update.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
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
	 * Every key written here is read back in onCreate under the same name.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		// The last failed stream URI is saved, so a recreated screen still skips fetching that
		// stream again.
		outState.putString("LastBad7Html", lastErrorHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is measured only while the dialog is showing; otherwise the key is
		// absent and onCreate restores 0.
		if ((showingTrackInfo) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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
	 * On returning to a stopped screen, an expandable playlist is refreshed according to the
	 * manager's last status: EXPANDED expands again, and SAVED reloads when the saved copy is more
	 * than a day old. Any other status does nothing here.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			// The status is read from the manager's own records, not from this activity's fields.
			PlaylistStatus localPlaylistStatus = Audio208508_PlaylistManager.readStatus(this);
			if (localPlaylistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (localPlaylistStatus == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Request code 50 is the return from the system write-settings screen opened by
	 * requestWriteSettingsPermission. If the permission is now granted, the pending ringtone
	 * request continues with the storage check; if not, it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes, and this one too, are also passed to the superclass afterwards.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingResultType != -1)) {
					ensureStoragePermission(pendingRequestCode, pendingResultType);
				}
			} else {
				pendingRequestCode = -1;
				pendingResultType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates the two managed dialogs: 2 is the track-info dialog around an inflated layout, and 3
	 * is the indeterminate progress dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both ways of closing the info dialog clear showingTrackInfo, so a recreated screen
			// does not show it again.
			dialog = new AlertDialog.Builder(this).a().a(trackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).b();
			break;
		// Cancelling the progress dialog cancels the fetch, forgets the item and removes the
		// dialog, so the next showDialog(3) builds a fresh one and prepares it again.
		case 3: {
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * For dialog 2 it fills the five sections; each section's heading, divider and text are shown
	 * only when its string is non-empty. For dialog 3 it starts the fetch for
	 * pendingTrackInfoItem, so showing that dialog is what launches the work.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The fields are applied only while showingTrackInfo is set and the view exists.
		if (id == 2) {
			if ((showingTrackInfo) && (trackInfoView != null)) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView localScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (localScrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out; this happens only when a description is shown.
							localScrollView.post(new Runnable() {
								@Override
								public final void run() {
									localScrollView.scrollTo(0, trackInfoScrollY);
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
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// With no pending item, for example when the fetch finished before the screen was
			// recreated, the progress dialog is simply removed further down.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// A live stream gets a status fetch unless its last fetch failed. A file or asset
				// gets a tag read through a task that matches where it lives.
				if (item.type.isLiveStream()) {
					if (hasNewErrorHtml(item.uri)) {
						pendingTrackInfoItem = item;
						HtmlTask fetchTask = new HtmlTask(new HtmlTask.ItemCallback() {
							@Override
							public void onResult(TrackResult trackInfo) {
								if (trackInfo == null) {
									// remember the stream whose status page could not be read
									lastErrorHtml = item.uri;
								}
								showTrackInfo(item, trackInfo);
							}

							@Override
							public void onError(String url, int code) {
							}
						});
						trackInfoTask = fetchTask;
						fetchTask.execute(new String[] { item.uri });
					} else {
						// A stream that failed last time goes straight to the empty result, which
						// shows only its title.
						showTrackInfo(item, TrackResult.empty());
					}
				} else {
					// Tag reading: the callback clears the task fields and posts the dialog update
					// to the UI thread, as showTrackInfo does.
					pendingTrackInfoItem = item;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							// A null result leaves title null, so the dialog falls back to the
							// item's title, with album, artist and year left empty.
							final String title = info != null ? info.title : null, album = info != null ? info.album : "",
									artist = info != null ? info.artist : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										trackInfoTitle = (title != null) && (title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Assets are opened as a file descriptor; any other item is handed to the file
					// task by URI.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The asset path is the playlist folder joined to the URI. For
							// example, folder sounds and URI a.mp3 give sounds/a.mp3, and a null
							// or empty folder leaves the URI alone.
							String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor, and the catch below then shows the item with an empty
							// result.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (uiHandler != null) {
								uiHandler.post(new Runnable() {
									@Override
									public final void run() {
										showTrackInfo(item, TrackResult.empty());
									}
								});
							}
						}
					} else {
						// Items that are not assets are passed by URI to the file task.
						FileTrackInfoTask remoteTask = new FileTrackInfoTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					}
				}
			} else if (uiHandler != null) {
				uiHandler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Each entry's group id selects the action and its item id carries the track index, which
	 * onContextItemSelected reads back. The header and the info entry need an item at the index;
	 * the sound entries need only a valid index.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu contextMenu, int index) {
		if ((playlist != null) && (playlist.isValidIndex(index))) {
			AudioItem localAudioItem = playlist.getItem(index);
			if (localAudioItem != null) {
				contextMenu.setHeaderTitle(localAudioItem.title);
				contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on a device with a phone radio, as reported by
			// hasCellularPhone.
			if (ringtoneMenuEnabled && hasCellularPhone()) {
				contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches on the entry's group id and uses the item id as the track index. Groups 1 to 3
	 * run the permission chain before setting a sound; the download, cancel and delete groups go
	 * through cacheService when it is connected, or else start AudioCacheService with an intent.
	 * Any group not listed goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		boolean handled;
		// An item id of -1 carries no track index, so the item goes to the superclass.
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
			// Groups 1, 2 and 3 pass through the same chain: with write-settings access the
			// storage permission is checked next; without it the user is asked for write-settings
			// access first.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(1, itemId);
						break;
					}
					requestWriteSettingsPermission(1, itemId);
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(2, itemId);
						break;
					}
					requestWriteSettingsPermission(2, itemId);
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						ensureStoragePermission(3, itemId);
						break;
					}
					requestWriteSettingsPermission(3, itemId);
				}
				break;
			// The share entry shares the chosen row's description, falling back to the app name,
			// and shows an error when the row or the playlist is absent.
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							String shareText = text.length() == 0
									? getString(R.string.listening_to, AppInfo.getAppName(this, appColor)) : text;
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT", shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						shareIntent = null;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// The info entry stores the item and opens the progress dialog, whose preparation
			// starts the fetch.
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 both download a downloadable non-live item and differ in the flag
			// passed to startDownload and the AUTOPLAY extra: true for 11, false for 12.
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, false);
							break;
						}
						Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
			// Cancelling needs a connected cache service; without one nothing is sent.
			case 13:
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Groups 14 and 15 both play the chosen row.
			case 14:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the row is the service's current track in this same
			// playlist, so other rows' entries do nothing.
			case 16:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null)
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the stored progress to 0. For the track the service is on, it also seeks the
			// player to 0; other rows change only when a cache service is connected.
			case 18:
				if ((audioService != null) && (playlist != null)) {
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(itemId), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter localAdapter = recyclerView.getAdapter();
						if (localAdapter != null) {
							localAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deleting uses the connected cache service, or else sends a DELETE intent for the
			// item's URI.
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
							break;
						}
						Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
				}
				break;
			// Returning directly skips the handled flag, so the superclass's answer stands.
			default:
				return super.onContextItemSelected(menuItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Write-settings access became a separate grant at API 23, so earlier versions count as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Records the pending request, then asks the user. Agreeing opens the system write-settings
	 * screen for this package with request code 50, which onActivityResult picks up. Refusing or
	 * cancelling clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingResultType = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						// -1 is DialogInterface.BUTTON_POSITIVE; any other button counts as a
						// refusal.
						case -1: {
							Intent localIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							localIntent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
							startActivityForResult(localIntent, 50);
							break;
						}
						default:
							pendingRequestCode = -1;
							pendingResultType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingResultType = -1;
					}
				});
	}

	/**
	 * Records the pending request, then checks the storage permission. When it is missing, the
	 * request goes to the system, with a rationale dialog first if Android asks for one, and
	 * onRequestPermissionsResult finishes it under the same request code. When it is granted, the
	 * sound is set straight away and the pending request is cleared.
	 */
	private void ensureStoragePermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingResultType = itemIndex;
		// checkSelfPermission returns 0, PERMISSION_GRANTED, when the permission is held.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case -1:
							// The listener runs later, so it reads the request code from the field
							// rather than from the parameter.
							ActivityCompat.requestPermissions(Audio208508.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingResultType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingResultType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		} else {
			// Menu groups map to sound types: 1 stays 1, 2 stays 2 and 3 becomes 4, the values
			// getTypeLabel names ringtone, notification sound and alarm sound.
			switch (requestCode) {
			case 1:
				startSetRingtone(itemIndex, 1);
				break;
			case 2:
				startSetRingtone(itemIndex, 2);
				break;
			case 3:
				startSetRingtone(itemIndex, 4);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingResultType = -1;
		}
	}

	/**
	 * The same click listener is passed to both builder calls; the listeners built above treat
	 * which == -1 as agreement and any other value as refusal.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).b(message).a(clickListener).b(clickListener).setOnCancelListener(cancelListener).b().show();
	}

	/**
	 * The pending track index is reused for the request code that was granted. grantResults is
	 * empty when the request was interrupted, and that is treated as a refusal. The pending fields
	 * are cleared afterwards in every case, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				startSetRingtone(pendingResultType, 1);
			}
			break;
		case 2:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				startSetRingtone(pendingResultType, 2);
			}
			break;
		case 3:
			if ((grantResults.length > 0) && (grantResults[0] == 0)) {
				startSetRingtone(pendingResultType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingResultType = -1;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and plays the selected index, or 0 with no playlist.
	 * Prev and next go to the service only while it plays this list, and otherwise move the local
	 * selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
	 * to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int i = view.getId();
			if (i == R.id.play) {
				// Before the service connects, the play button does nothing.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					intent.putExtra(
							"com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE",
							0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (i == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (i == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (i == R.id.prev) {
				// Without the service playing this list, only the highlighted row moves and no
				// playback starts.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (i == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
			} else if (i == R.id.indicator_shuffle) {
				// Tapping the indicator passes a message, so the change is announced in a toast,
				// which the menu route does not do.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (i == R.id.indicator_repeat) {
				switch (loadRepeatMode()) {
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
				default:
					break;
				}
			}
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
	 */
	@Override
	public final void onItemClick(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
		return parentChecker.isReachable(this, "material");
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
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208508_activity_title);
	}

	/**
	 * A swatch of -1 means none was found, and the controls bar keeps its background; the
	 * foreground colour is applied either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int foregroundColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (localLinearLayout != null) {
				localLinearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * -1 takes the active colour from the toolbar theme, and any other value is used as given. The
	 * inactive colour is derived from the theme and the active colour. Play, pause, skip, title
	 * and times get the active tint, and the shuffle and repeat indicators start in the inactive
	 * tint until their update methods change them.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				activeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
			}
		} else {
			activeColor = color;
		}
		// Without a toolbar theme both tints stay the same colour.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme),
					activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeColor);
		}
		TextView currentView = (TextView) findViewById(R.id.time_current);
		if (currentView != null) {
			currentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null) {
			totalView.setTextColor(activeColor);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The text is kept in statusText so it survives recreation, and the view is looked up only
	 * when no reference is cached.
	 */
	private void setTrackTitle(String t) {
		statusText = t;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(t);
		}
	}

	/**
	 * Sets the playlist's index and looks the item up through the adapter, so it needs the
	 * recycler view and its adapter in place; without an item or a service it does nothing else.
	 * Otherwise it hands the list to the service and starts playback at that index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem) (adapter.getItem(index));
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			intent.putExtra(
					"com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX",
					index);
			startService(intent);
			// Dropping the title view makes the next updateSeekBar fetch the new track's title.
			trackTitleView = null;
			// While not bound, the same play intent is used to bind, and onServiceConnected
			// refreshes the controls; while bound, they are refreshed at once.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Exactly one of the two buttons is visible: pause while the service plays this playlist, and
	 * play in every other case, including while another list is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean showPauseBtn = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPauseBtn) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPauseBtn) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reads the mode name saved under PLAYLIST_MODE, with SEQUENTIAL as the default. A stored name
	 * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// The playlist, then the service, then SEQUENTIAL are consulted only when nothing was read
		// from preferences.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Applies the mode to this playlist, reshuffling when it becomes SHUFFLE, and to the service's
	 * list. It then updates the indicator, saves the mode and shows the toast when one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
			String toastMsg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					// A service list equal to ours is not shuffled again after the local shuffle
					// above; only a different list gets its own shuffle.
					if (!serviceList.isEqualTo(playlist)) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			// commit writes synchronously, so the mode is on disk before the next loadShuffleMode.
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * Reads the REPEAT_MODE name with OFF as the default; an unknown stored name makes valueOf
	 * throw IllegalArgumentException, as with shuffle.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Repeat needs no reshuffle: the mode goes to the service and the playlist, then to the
	 * indicator and preferences, and the toast follows when a message is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if ((toastMsg != null) && (toastMsg.length() > 0)) {
			showToast(toastMsg);
		}
	}

	/**
	 * SEQUENTIAL and unknown modes reset the icon and dim it; SHUFFLE only changes the tint to
	 * active and keeps the current icon.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; the other modes use the plain repeat icon and
	 * differ only in tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (repeatMode) {
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			// The second setColorFilter replaces the first, so the icon ends up tinted with
			// activeColor.
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(activeColor,
						PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(inactiveColor,
						PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than 0,
	 * PHONE_TYPE_NONE, counts.
	 */
	private boolean hasCellularPhone() {
		TelephonyManager tm = (TelephonyManager) getSystemService("phone");
		return (tm == null) || (tm.getPhoneType() != 0);
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Requires mounted external storage, a playlist and an item at the index. Live streams are
	 * refused, and so is the ringtone type 1 on a device without a phone radio. Otherwise
	 * SetRingtoneService receives the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int type) {
		// "mounted" is Environment.MEDIA_MOUNTED; in any other storage state only an explanatory
		// toast is shown.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				if (audioItem != null) {
					// The refusal messages name the sound type through getTypeLabel, so type has
					// to be 1, 2 or 4 here.
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getTypeLabel(type)),
								1).show();
					} else if ((!hasCellularPhone()) && (type == 1)) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// The folder is sent along so the service can find asset tracks stored
						// under a playlist folder.
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM",
								audioItem);
						intent.putExtra(
								"com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra(
								"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE",
								type);
						startService(intent);
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws IllegalArgumentException for any type other than 1, 2 or 4.
	 */
	private String getTypeLabel(int type) {
		String typeLabel;
		switch (type) {
		case 1:
			typeLabel = getString(R.string.ringtone);
			break;
		case 2:
			typeLabel = getString(R.string.notification_sound);
			break;
		case 4:
			typeLabel = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeLabel;
	}

	/**
	 * Builds the text wrapped in the listening_to string: the title, then whichever of album,
	 * artist and year are present in parentheses, then the URI when the item shows it. For
	 * example, title Song, artist Band and year Y give Song (Band, Y). Without a title the URI is
	 * used, or an empty string when there is none.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String text;
		if ((audioItem != null) && (audioItem.title != null)
				&& (audioItem.title.length() > 0)) {
			text = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;

			boolean hasAlbum = (album != null) && (album.length() > 0);
			boolean hasArtist = (artist != null) && (artist.length() > 0);
			boolean hasYear = (year != null) && (year.length() > 0);

			// The parentheses appear only when at least one of the three details is present, and
			// the details are separated by commas.
			if (hasAlbum || hasArtist || hasYear) {
				text += " (";
				if (hasAlbum) {
					text += album;
					if (hasArtist) {
						text += ", " + artist;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else {
					if (hasArtist) {
						text += artist;
						if (hasYear) {
							text += ", " + year;
						}
					} else {
						if (hasYear) {
							text += year;
						}
					}
				}
				text += ")";
			}
			if (audioItem.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.uri;
			}
		} else {
			if ((audioItem != null) && (audioItem.uri != null)
					&& (audioItem.uri.length() > 0)) {
				text = audioItem.uri;
			} else {
				text = "";
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A single Toast is reused, so quick repeated messages replace each other instead of queueing.
	 */
	private void showToast(String message) {
		if ((message != null) && (message.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, and row 0 is stored instead.
			int trackIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (trackIndex == -1)
				trackIndex = 0;

			SharedPreferences preferences = getPreferences(0);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", trackIndex);
					// With a playlist, the player state name and the current index are stored too,
					// next to the scroll row.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState
								.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Puts the spinner layout on the refresh item, or remembers the request until
	 * onCreateOptionsMenu supplies the item.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the spinner and any deferred request, so a menu created later does not show one.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Ignores every broadcast unless the service is playing this playlist. State changes set the
	 * title, buttons, seek bar and blink and then redraw the list; position, now-playing and error
	 * broadcasts update the bar, the time label or the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
					intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					// The state string must name a PlaybackState constant; a null or unknown value
					// makes valueOf throw.
					switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping resets the bar and the time. The title is cleared unless it already
					// shows the no_track text.
					case Stopped:
						if (seekBar == null) {
							seekBar = ((SeekBar) findViewById(R.id.seekbar));
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if ((statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							setTrackTitle("");
						}
						break;
					// updateSeekBar restarts the progress loop that the pause or stop ended.
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pausing blinks the time label until another state stops the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
					}
					// The list is redrawn after every state change so rows can reflect the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
					// Position broadcasts move the bar only when one is cached, because this
					// branch does not look it up.
					if (seekBar != null) {
						int progress = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				} else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track string. Non-empty text is blanked while the
					// service is stopped and the title is not no_track, so a stopped player keeps
					// an empty title.
					if ((title != null) && (title.length() != 0)) {
						if ((audioService != null)
								&& (audioService.getState() == AudioService.PlaybackState.Stopped)
								&& (statusText != null)
								&& (!statusText.equals(getString(R.string.no_track)))) {
							title = "";
						}
					} else {
						title = getString(R.string.no_track);
					}
					setTrackTitle(title);
				} else if (!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)
						&& "com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
					String message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts that onStart registers it
	 * for.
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

	/**
	 * Loaded and expanded playlists replace the current one, take the saved modes, are
	 * synchronised with the service and are redrawn; a load is also saved back. A failed load
	 * triggers an expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean playlistUpdated;

			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Whether the service should take the new list is decided before the playlist
				// field is replaced: only when the service has no list or holds the same list as
				// the old one.
				playlistUpdated = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist justLoaded = Audio208508_PlaylistManager.getCurrentPlaylist();
				if (justLoaded != null) {
					playlist = justLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// The loaded list is saved back so the file carries the modes that were just
					// applied.
					savePlaylist();
					if (playlistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateSeekBar();
					if ((audioService != null) && (isPlayingCurrentPlaylist())
							&& (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// With nothing to load, the playlist is expanded from the resource arrays instead.
				expandPlaylist();
			} else if ("com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Expansion follows the same steps as loading except the save, which the EXPAND
				// request already asked for, and it hides the spinner afterwards whether or not a
				// playlist arrived.
				playlistUpdated = (audioService != null)
						&& ((audioService.getPlaylist() == null) || (audioService
								.getPlaylist().isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist justLoaded = Audio208508_PlaylistManager.getCurrentPlaylist();
				if (justLoaded != null) {
					playlist = justLoaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (playlistUpdated) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				hideRefreshAction();
			} else if (!"com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.ERROR"
							.equals(action)) {
				// Only the ERROR_EXPANDING status hides the spinner; a status name that is not a
				// PlaylistStatus constant makes valueOf throw.
				String status = intent
						.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus
							.valueOf(status);
					switch (playlistStatus) {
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

}
