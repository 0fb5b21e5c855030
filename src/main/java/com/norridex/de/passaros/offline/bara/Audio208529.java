/*
 * Shows one playlist of audio tracks with a mini player bar, drives playback through a bound
 * AudioService and reflects its state back on screen. In onCreate the playlist is either requested
 * from Audio208529_PlaylistManager as a saved JSON file or built directly from resource arrays;
 * manager results come back as broadcasts that swap the new playlist in, bind the list adapter and
 * hand the list to the service. onStart binds the playback service and registers the broadcast
 * receivers, and onStop undoes both. Buttons, list taps and menus send action intents to the
 * service, whose state, position and title broadcasts update the seek bar, play/pause buttons and
 * title. Shuffle and repeat modes persist in shared preferences. Setting a track as a ringtone and
 * showing track info both run multi-step flows (permission prompts, background tasks) whose state
 * is kept in fields across callbacks.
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

import com.norridex.de.passaros.offline.bara.R.attr;
import com.norridex.de.passaros.offline.bara.R.drawable;
import com.norridex.de.passaros.offline.bara.R.id;
import com.norridex.de.passaros.offline.bara.R.layout;
import com.norridex.de.passaros.offline.bara.R.string;

import java.io.File;
import java.io.IOException;

/**
 * Implements the click listener for the mini player buttons and the adapter callbacks for row taps
 * and per-row context menus, so all of them land in this activity.
 */
public class Audio208529 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	// Views
	protected RecyclerView recycler;
	/**
	 * Kept so bindPlaylistAdapter can restore the saved scroll position and savePlaylistState can
	 * read the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance, which runs only when the activity is
	 * being recreated for a configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * True when the track resources describe a playlist that the manager must load or expand; when
	 * false the playlist is built locally in onCreate and onStop/onRestart skip the manager round
	 * trips.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next adapter bind or service connection starts track 0 and then clears the
	 * flag; onCreate always resets it to false.
	 */
	private boolean refreshOnResume;

	private static boolean isFirstInstance = true;

	// Playlist
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheInfo currentCacheInfo;

	/**
	 * Context menu group ids. onCreateTrackMenu puts the playlist index in the item id and the
	 * action in the group id, so onContextItemSelected switches on the group and uses the item id
	 * as the row.
	 */
	private static final int GROUP_CONTEXT_RINGTONE = 1;
	private static final int GROUP_CONTEXT_NOTIFICATION = 2;
	private static final int GROUP_CONTEXT_ALARM = 3;
	private static final int GROUP_CONTEXT_SHARE = 4;
	private static final int GROUP_CONTEXT_INFO = 6;

	/**
	 * Cache actions for a row: download now, queue, cancel, or delete the cached copy.
	 */
	private static final int GROUP_CONTEXT_CACHE_START = 11;
	private static final int GROUP_CONTEXT_CACHE_QUEUE = 12;
	private static final int GROUP_CONTEXT_CACHE_CANCEL = 13;
	private static final int GROUP_CONTEXT_CACHE_RESET = 19;

	/**
	 * Per-row playback actions; stop, pause and reset only act on the row that is the current
	 * track of the playlist the service is playing.
	 */
	private static final int GROUP_CONTEXT_PLAY = 14;
	private static final int GROUP_CONTEXT_PLAY_STREAM = 15;
	private static final int GROUP_CONTEXT_PAUSE = 16;
	private static final int GROUP_CONTEXT_STOP = 17;
	private static final int GROUP_CONTEXT_RESET = 18;

	/**
	 * Managed dialog ids for showDialog/onCreateDialog/onPrepareDialog: the track info sheet and
	 * the progress spinner shown while its data is fetched.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * ringtone request when it returns.
	 */
	private static final int REQUEST_SETTINGS_FOR_RINGTONE = 50;
	/**
	 * These three values serve both as pendingType and as the permission request code, so
	 * onRequestPermissionsResult can tell from the request code which sound type to set.
	 */
	private static final int REQUEST_ASK_FOR_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_ASK_FOR_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ASK_FOR_ALARM_PERMISSION = 3;

	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when needRefreshAction
	 * removes it; startRefreshAnimation defers through startProgressWhenReady while it is null.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that a refresh spinner was requested before the menu existed; onCreateOptionsMenu
	 * starts it once refreshItem is available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Carry a ringtone request across permission dialogs and callbacks; -1 in either means no
	 * request is pending.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	/**
	 * Shuffle and repeat modes live in this named preferences file, while the list scroll index,
	 * player state and current track go to the activity's own getPreferences store.
	 */
	private static final String PREFS_NAME = "com.norridex.de.passaros.offline.bara.AudioActivity";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_PLAYER_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String INSTANCE_STATE_IS_SHOWING_INFO = "ShowingTrackInfo";
	private static final String INSTANCE_STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String INSTANCE_STATE_GETTING_INFO = "GettingTrackInfo";
	private static final String INSTANCE_STATE_INFO_TITLE = "TrackInfoTitle";
	private static final String INSTANCE_STATE_INFO_ALBUM = "TrackInfoAlbum";
	private static final String INSTANCE_STATE_INFO_ARTIST = "TrackInfoArtist";
	private static final String INSTANCE_STATE_INFO_YEAR = "TrackInfoYear";
	private static final String INSTANCE_STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String INSTANCE_STATE_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String INSTANCE_STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String INSTANCE_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String INSTANCE_STATE_NEED_SPINNER = "StartProgressWhenActionReady";
	private static final String INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String INSTANCE_STATE_STATUS_TEXT = "StatusText";

	/**
	 * Last palette color from the toolbar swatch, painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, even if no title view existed; compared with the no_track
	 * string to decide whether to blank the title when playback stops, and saved across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Receivers are created and registered in onStart only when null, and unregistered and nulled
	 * in onStop, so each is registered at most once per visible period.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;

	/**
	 * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
	 * its scroll position.
	 */
	private View infoView;
	/**
	 * -1 until onCreate fills it from AppInfo.getDefaultColor; passed to AppInfo.getAppName when
	 * building fallback share text.
	 */
	int accentIndex = -1;
	/**
	 * Track info fields filled by showTrackInfo, rendered by onPrepareDialog and saved in the
	 * instance state so the info dialog can be rebuilt after recreation.
	 */
	int infoScrollY;
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * Item whose info is being fetched; set before showing the progress dialog, read by
	 * onPrepareDialog to start the task, and cleared when the result is shown or the dialog is
	 * cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * Running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewBadHtml against a live stream's URI; an info fetch for a live stream is
	 * only started when its URI differs from this value.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is up; cleared by its button and cancel listeners.
	 */
	boolean showingTrackInfo;

	// Colors
	private int accentColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * One Toast is reused by showToast so repeated mode toggles replace the text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBinding is set when bindService is issued and serviceBound when the connection
	 * arrives; onStart skips binding if either is set, and onStop unbinds if either is set, then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;

	/**
	 * Feature switches for the per-row context menu entries and the toolbar share action.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Each tick the blinker flips the current time view between visible and invisible; it is
	 * started when playback pauses and stopped, with the view forced visible, when playback
	 * prepares, plays or stops.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// The time view may not have been looked up yet; the tick is skipped rather than
			// failing.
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
	 * Created while the activity is constructed on the main thread, so runnables posted to it
	 * (track info results) run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Polls the service position once a second and reschedules itself only while the service
	 * reports playing, so the loop ends on its own after pause or stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			// Nothing to poll once the service reference is gone.
			if (audioService == null) return;
			if (seekBar != null) {
				int pos = audioService.getPosition();
				// -1 means the service has no position; the time label shows 0:00 instead of a
				// formatted value.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00"); //$NON-NLS-1$
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	/**
	 * Screen rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Background pass that reconciles the cache service's per-item records with the files on disk
	 * and with what the playback service is doing, returning a Boolean that says whether any
	 * record changed. The activity field must be set before execute, since doInBackground reads
	 * the playlist and services through it. Each loop checks isCancelled, so the cancel in onStop
	 * ends a pass early.
	 */
	final class CacheSyncTask extends AsyncTask {
        Audio208529 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// result is "no change".
			if(activity.playlist == null || activity.cacheService == null) {
				return new Boolean(changed);
			}

			// Read once per pass so every item is judged against the same network and preference
			// state.
			boolean isWifi = NetworkUtils.isWifi();
			boolean downloadOnWifiOnly = CachePreferences.isAutoDownloadEnabled();

			// With a playback service the pass also fixes playing, streaming and paused states;
			// without one it only checks the downloaded flags in the else branch.
			if(activity.audioService != null) {
				boolean isPlayingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				// When the service is on another playlist an empty item stands in as current, so
				// no row of this playlist matches it.
				AudioItem current = isPlayingPlaylist? activity.audioService.getCurrentItem() : AudioItem.empty();

				int n = activity.playlist.size();
				// Items that come back null are skipped; n is taken once, before the loop starts.
				for(int i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) {
						continue;
					}
					String key = item.uri;
					boolean thisIsPlaying = item.isSameAs(current);

					// Only items the cache service already knows get their record checked; unknown
					// URIs are left alone.
					if(activity.cacheService.contains(key)) {
						CacheItem ci = activity.cacheService.getItem(key);

						// downloaded at last check, check that it still is there
						if(ci.downloaded && (!isWifi || !activity.isFileCached(key))) {
							activity.cacheService.setDownloaded(key, false);
							changed = true;
						}

						// start downloading items that are queued
						CacheItem.CacheState state = ci.state;

						// Queued downloadable items that are not live streams are started when
						// auto-download is enabled; live streams stay queued.
						if(downloadOnWifiOnly && state == CacheItem.CacheState.QUEUED) {
							if(item.isDownloadable() && !item.type.isLiveStream()) {
								activity.cacheService.startDownload(item.uri, false, false);
							}
						}
						else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
							// A record still marked playing or streaming is set to STOPPED unless
							// it is the item the service is playing from this playlist.
							if(!isPlayingPlaylist || !thisIsPlaying) {
								// Should be stopped, set status
								activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}
					}

					// The current item's record is then set from the service: STREAMING or PLAYING
					// while playing, PAUSED when paused. Example: with this playlist in the
					// service, track 1 streaming and track 0 still marked PLAYING, track 0 becomes
					// STOPPED and track 1 STREAMING, and the pass reports a change.
					if(isPlayingPlaylist) {
						if(thisIsPlaying) {
							if(activity.audioService.isPlaying()) {
								if(activity.audioService.isStreaming()) {
									// Should be streaming, set status
									activity.cacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									changed = true;
								}
								else {
									// Should be playing, set status
									activity.cacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									changed = true;
								}
							}
							else if(activity.audioService.isPaused()) {
								// Should be paused, set status
								activity.cacheService.setStatus(key, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				}
			}
			else {
				// Same downloaded-file check as above, for when no playback service is bound.
				int n = activity.playlist.size();
				for(int i = 0; i < n && !isCancelled(); i++) {
					AudioItem item = activity.playlist.getItem(i);
					if(item == null) {
						continue;
					}
					String key = item.uri;

					if(activity.cacheService.contains(key)) {
						CacheItem ci = activity.cacheService.getItem(key);

						// downloaded at last check, check that it still is there
						if(ci.downloaded && (!isWifi || !activity.isFileCached(key))) {
							activity.cacheService.setDownloaded(key, false);
							changed = true;
						}
					}
				}
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean b = (Boolean) result;
			if(!isCancelled() && b && activity.recycler != null) {
				RecyclerView.Adapter adapter = activity.recycler.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Handles the playback service's broadcasts registered in onStart and updates the mini player
	 * from them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			// Broadcasts are ignored unless the bound service is playing this screen's playlist;
			// with no bound service every broadcast is ignored.
			if(!isPlayingCurrentPlaylist()) {
				// Not playing this playlist, ignore
				return;
			}
			if("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {

				String playStateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
				intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);

				// Enum.valueOf throws on a missing or unknown state name, so the service must
				// always send a valid PlaybackState name in this extra.
				switch(AudioService.PlaybackState.valueOf(playStateName)) {

				// A new track is starting: show its title, switch to the pause button, stop
				// blinking and reset the progress to the start.
				case Preparing:
					if(audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					updatePlayPauseButtons(true);
					if(blinker != null) {
						if(currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}
					
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00"); //$NON-NLS-1$

					break;

				// updatePlaybackUi sets the seek bar range to the new track's duration and starts
				// the once-a-second progress polling.
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if(blinker != null) {
						if(currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					break;

				// Showing the play button and blinking the time marks the paused state.
				case Paused:
					updatePlayPauseButtons(false);
					if(blinker != null) {
						blinker.start();
					}

					break;

				// onStop nulls seekBar, so it is looked up again before resetting the position.
				case Stopped:
					
					if(seekBar == null) {
						seekBar = (SeekBar) findViewById(id.seekbar);
					}
					if(seekBar != null) {
						seekBar.setProgress(0);
					}
					
					setCurrentTimeText("0:00"); //$NON-NLS-1$
					updatePlayPauseButtons(false);
					if(blinker != null) {
						if(currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
					}

					// The title is blanked after a stop unless it currently shows the no_track
					// message.
					if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(""); //$NON-NLS-1$
					}

					break;

				default:
					// Ignore all other states
					break;
				}

				// Rows are redrawn after every state change so the current row reflects the new
				// state.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}

			}
			else if("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
				if(seekBar != null) {
					int pos = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Keep the title blank while stopped
					text = ""; //$NON-NLS-1$
				}

				setTrackTitle(text);
			}
			else if("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
				if(message != null) {
					setTrackTitle(message);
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
	 * Handles broadcasts from Audio208529_PlaylistManager. The broadcast carries no playlist; the
	 * result is read from the manager's static current playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Don't replace the playlist in the service if it's there
				// already.
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// We don't save the status in the loaded playlist, so we need
				// to set it here
				Playlist.RepeatMode savedMode = loadRepeatMode();
				Playlist.ShuffleMode savedSMode = loadShuffleMode();
				// The manager's playlist does not carry the modes, so they are restored from
				// preferences on the next lines.
				Playlist loaded = Audio208529_PlaylistManager.getCurrentPlaylist();

				// Switch in the loaded playlist
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedSMode;

					// If audio service is running with another list, update it
					updateAudioServicePlaylist(playlist);

					bindPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					// The loaded list is written back through the manager with the restored modes.
					savePlaylist();

					if(alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlaybackUi();

					// If playing current playlist and playback paused, make
					// visible
					if(audioService != null) {
						if(isPlayingCurrentPlaylist()) {
							if(audioService.getState() == AudioService.PlaybackState.Paused) {
								if(blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			}
			else if("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built from the resource arrays
				// instead; the result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Don't replace the playlist in the service if it's there
				// already.
				boolean alreadyPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// We don't save the status in the loaded playlist, so we need
				// to set it here
				Playlist.RepeatMode savedMode = loadRepeatMode();
				Playlist.ShuffleMode savedSMode = loadShuffleMode();
				Playlist loaded = Audio208529_PlaylistManager.getCurrentPlaylist();

				// Switch in the loaded playlist
				if(loaded != null) {
					playlist = loaded;
					playlist.repeatMode = savedMode;
					playlist.shuffleMode = savedSMode;
					
					// If audio service is running with another list, update it
					updateAudioServicePlaylist(playlist);
					
					bindPlaylistAdapter();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());

					if(alreadyPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Runs whether or not a playlist was returned, so the spinner always stops when
				// expansion finishes.
				stopRefreshAnimation();
			}
			else if("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do
			}
			else if("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name goes through PlaylistStatus.valueOf, which throws on an unknown
				// name; only ERROR_EXPANDING stops the spinner, other errors leave it as it is.
				String status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if(status != null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch(s) {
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

	/**
	 * Registered in onStart for the ringtone service's result broadcasts; both outcomes are
	 * received with no further handling.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Success
			}
			else if("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
				// Failed
			}
		}
	}

	/**
	 * Builds the share line for a track: the title plus an optional parenthesised artist, album
	 * and year, then the URI for remote items. Example: title "Song", artist "A", no album, year
	 * "1999", remote URI u gives "Song (A, 1999) u". With no title the URI alone is used, and a
	 * null item gives an empty string. The result is always wrapped in the listening_to format
	 * string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String playingText = ""; //$NON-NLS-1$
		if(item != null) {
			String title = item.title;

			// Show track name
			if(title != null && title.length() > 0) {
				playingText = title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				// The non-short-circuit OR on plain booleans gives the same result as ||.
				if(hasArtist | hasAlbum | hasYear) {

					playingText += " ("; //$NON-NLS-1$

					if(hasArtist) {

						playingText += artist;

						if(hasAlbum) {
							playingText += ", " + album; //$NON-NLS-1$
							if(hasYear) {
								playingText += ", " + year; //$NON-NLS-1$
							}
						}
						else if(hasYear) {
							playingText += ", " + year; //$NON-NLS-1$
						}
					}
					else if(hasAlbum) {
						playingText += album;
						if(hasYear) {
							playingText += ", " + year; //$NON-NLS-1$
						}
					}
					else if(hasYear) {
						playingText += year;
					}

					playingText += ")"; //$NON-NLS-1$
				}

				// Remote items always get their URI appended, separated by a space when there is
				// text before it.
				if(item.isRemote()) {
					if(playingText.length() > 0) {
						playingText += " "; //$NON-NLS-1$
					}

					playingText += item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0) {

				playingText = item.uri;
			}
		}

		return getString(R.string.listening_to, playingText);
	}

	/**
	 * Receives the playback service once bound and synchronises the UI and playlist with it.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds a reference to the service, which is fetched here.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			// Bind UI to the playback service
			serviceBound = true;

			updatePlaybackUi();

			// If playback is paused, make time views visible
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				if(blinker != null) {
					blinker.start();
				}
			}

			// Check if the service is already playing the current playlist
			if(playlist != null && audioService != null) {
				Playlist inService = audioService.getPlaylist();
				// When the service already holds a non-empty list that is the same playlist, the
				// activity adopts the service's instance so both work on one object, and the
				// adapter is pointed at it.
				if(inService != null && inService.size() != 0) {
					if(playlist.isSameAs(inService)) {
						// Use the service's copy of the playlist
						playlist = inService;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(inService);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				
				// A pending auto-start plays the first track once, then the flag is cleared.
				if(refreshOnResume) {
					playTrackAt(0);
					refreshOnResume = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

	};

	/**
	 * Connection to the cache service; on connect it selects this screen's own cache data file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("Audio208529_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;

			currentCacheInfo = null;
		}

	};

	/**
	 * True only when a cache service is bound, the URI is non-empty and the local path the service
	 * maps it to exists on disk.
	 */
	private boolean isFileCached(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Creates the list adapter on the first call and only swaps its playlist afterwards, then
	 * restores the saved scroll index from the activity preferences.
	 */
	private void bindPlaylistAdapter() {
		if(recycler != null) {
			if(recycler.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, layout.audio_list_row_audio208529);
				recycler.setAdapter(adapter);
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if(adapter != null){
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt(PREFS_LIST_INDEX, 0);
				if(layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}

			// Because && binds tighter than ||, a stopped service always starts track 0, while a
			// paused one does so only when it holds a different list.
			if(refreshOnResume && playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				boolean isSameList = playlist.isSameAs(serviceList);
				if(audioService.isStopped() || audioService.isPaused() && !isSameList) {
					playTrackAt(0);
				}

				refreshOnResume = false;
			}

		}
	}

	/**
	 * Hands a new playlist to the service while keeping its position. If the service holds a list
	 * that is not equal to the activity's playlist but is the same playlist as the new one, the
	 * service's current track is located in the new list, first by index, then by item, then by
	 * URI. Example: the service is at index 4 but that index no longer holds its current item,
	 * which is now at index 2 of the new list; the new list's current index becomes 2.
	 */
	private void updateAudioServicePlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if(serviceList != null) {
				Playlist.prepare();
				if(!serviceList.isEqualTo((Object) playlist)) {
					// The service is playing another list, leave it alone
					if(!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int serviceIndex = serviceList.getCurrentIndex();
					// The service index is only trusted when the item at that index is still the
					// item the service is playing.
					if(serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
						AudioItem serviceItem = audioService.getCurrentItem();
						if(serviceItem != null) {
							serviceIndex = newPlaylist.indexOf(serviceItem);
							if(serviceIndex == -1) {
								serviceIndex = newPlaylist.indexOf(serviceItem.uri);
							}
						}
						else {
							serviceIndex = -1;
						}
					}
					// An index that is not found stays -1 and fails this check, leaving the new
					// list's current index unchanged.
					if(newPlaylist.isValidIndex(serviceIndex)) {
						newPlaylist.setCurrentIndex(serviceIndex);
					}
				}
				// The player state is copied from the service whenever the service had a list,
				// whether or not the lists were equal.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The views are looked up lazily and cached; if the layout lacks them the text is dropped
	 * silently.
	 */
	private void setTotalTimeText(String text) {
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(id.time_total);
		}
		if(totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Hands a track to SetRingtoneService as ringtone, notification or alarm sound. External
	 * storage must be mounted, the playlist present and the index valid; live streams are refused,
	 * and plain ringtones also need a phone radio. The outcome comes back as a broadcast to
	 * SetRingtoneReceiver.
	 */
	private void setItemAsRingtone(int index, int type) {
		
		String state = Environment.getExternalStorageState();
		if(Environment.MEDIA_MOUNTED.equals(state)) {
			if(playlist != null) {
				boolean valid = playlist.isValidIndex(index);
				AudioItem ai = null;
				if(valid) {
					ai = playlist.getItem(index);
				}
				if(ai != null) {
					// A live stream cannot become a sound; the toast names the requested sound
					// type.
					if(ai.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if(!isPhoneServiceAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();						
					}
					else {
						// The playlist folder travels with the item so the service can resolve the
						// track's path.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", ai);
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts playback of a row: sets the playlist's current index, hands the list to the service
	 * and sends a play intent with the track index. The item is fetched from the adapter, so the
	 * list must already be bound, and nothing is sent when no service is bound.
	 */
	private void playTrackAt(int index) {

		if(playlist != null) {
			playlist.setCurrentIndex(index);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
		AudioItem item = adapter != null? (AudioItem) adapter.getItem(index) : null;
		if(item != null) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
				startService(intent);
				
				// Clearing the cached title view makes updatePlaybackUi fetch the now-playing text
				// from the service again, since it only sets the title when titleView is null.
				titleView = null;
				// If the connection is not up yet, the play intent also binds, so
				// playbackConnection refreshes the UI when it arrives.
				if(!serviceBound) {
					serviceBinding = true;
					bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else {
					updatePlaybackUi();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208529_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Whether the up navigation target is reachable is decided by the shared static helper.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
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

	/**
	 * A palette color of -1 means none was found, so the control bar keeps its background; theme
	 * colors are reapplied either way, and -1 text color makes applyThemeColors fall back to the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int paletteColor, int bodyTextTitleColor) {
		if(paletteColor != -1) {
			toolbarColor = paletteColor;
			LinearLayout layout = (LinearLayout) findViewById(id.music_controls);
			if(layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(bodyTextTitleColor);
	}

	/**
	 * statusText is stored before the view lookup so the text survives into the instance state
	 * even when the view is missing.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		if(titleView == null) {
			titleView = (TextView) findViewById(id.track_title);
		}
		if(titleView != null) {
			titleView.setText(text);
		}
	}

	/**
	 * SHUFFLE tints the icon with the accent color; any other mode restores the plain shuffle
	 * drawable with the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(view != null) {

			switch(mode) {
			case SHUFFLE:
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(drawable.ic_shuffle_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * Sets the shuffle mode on the activity's playlist and on the service's list, updates the
	 * indicator, persists the mode and optionally toasts. Switching to SHUFFLE reorders this
	 * playlist immediately.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {

		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Also update audio service, if it's running
		Playlist serviceList = audioService == null? null : audioService.getPlaylist();
		if(serviceList != null) {
			serviceList.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE) {

				// Only reshuffle the service's list if it differs from ours
				if(playlist == null? true : !serviceList.hasSameOrder(playlist)) {
					serviceList.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		// Save the last shuffle mode locally too
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREFS_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}

	}

	/**
	 * Reads the saved shuffle mode from the named preferences file, SEQUENTIAL when nothing is
	 * stored. The stored string must be a valid enum name, since valueOf throws otherwise.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Retrieve the last shuffle mode from the shared preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PREFS_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		// If that failed, grab the playlist or service mode
		if(shuffleMode == null) {

			if(playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if(audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * OFF uses the repeat icon with the secondary tint; ONE_TRACK uses the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the accent color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {

			switch(mode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(drawable.ic_repeat_black_24dp));
				int color = ThemeUtils.resolveColor(this, attr.colorPrimary);
				view.setColorFilter(color);
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(drawable.ic_repeat_black_24dp));
				view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}


	/**
	 * Applies the repeat mode to the service and the playlist, updates the indicator, persists the
	 * mode with commit and optionally toasts.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {

		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if(playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		// Save the mode locally too
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if(editor != null) {
				editor.putString(PREFS_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if(toastMsg != null && toastMsg.length() > 0) {
			showToast(toastMsg);
		}
	}

	/**
	 * Reads the saved repeat mode from the named preferences file, OFF when nothing is stored;
	 * like the shuffle mode, the stored name must match an enum constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(settings != null) {
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString(PREFS_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}

		// If that failed, grab the playlist or service mode
		if(repeatMode == null) {

			if(playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if(audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name = null;
		switch(type) {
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
	 * Binds the playback service and registers the three receivers each time the screen becomes
	 * visible; onStop reverses each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// The player type preference is re-read on every start.
		streamType = PodcastPreferences.getPlayerType(this);
		
		// Bind to service when visible
		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent playbackIntent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
			playbackIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
			bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if(audioReceiver == null) {

			// Register a receiver of track change messages
			IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
			filter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if(ringtoneReceiver == null) {

			// Register a receiver of ringtone messages
			IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if(playlistReceiver == null) {

			// Register a receiver of playlist manager messages
			IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// audioService is kept after onStop until onDestroy, so the UI can be refreshed from the
		// previous service reference before the new connection arrives.
		updatePlaybackUi();
	}

	/**
	 * Refreshes the seek bar, time labels, title and play/pause buttons from the service.
	 * Everything is enabled only when the service is playing this playlist; otherwise the seek bar
	 * is disabled.
	 */
	private void updatePlaybackUi() {
		// Always looked up again, since onStop nulls the cached seek bar.
		seekBar = (SeekBar) findViewById(id.seekbar);
		if(seekBar != null) {

			if(audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if(audioService.hasTrack()) {
					// The seek bar range is the track duration, so positions from the service and
					// from the polling runnable map straight onto it.
					seekBar.setMax(audioService.getDuration());

					// The title is only taken from the service when the cached title view was
					// cleared (after onStop or playTrackAt).
					if(titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if(pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00"); //$NON-NLS-1$
					}
					int duration = audioService.getDuration();
					if(duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00"); //$NON-NLS-1$
					}
					
					// Polling only starts while playing; progressRunnable keeps rescheduling
					// itself until playback stops.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is installed again on each refresh; only user drags are forwarded
				// to the service, and only while it plays this playlist.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if(isPlayingCurrentPlaylist()) {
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

				// The pause button shows while playing and the play button otherwise.
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Shows the pause button only when play is requested and the service plays this playlist;
	 * otherwise the play button shows. Example: play=true while the service plays another list
	 * still shows the play button.
	 */
	private void updatePlayPauseButtons(boolean play) {

		boolean playButtons = play && isPlayingCurrentPlaylist();
		
		if(playButton == null) {
			playButton = (ImageButton) findViewById(id.play);
		}
		if(playButton != null) {
			if(playButtons) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(id.pause);
		}
		if(pauseButton != null) {
			if(playButtons) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when a service is bound, a playlist exists and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Saves the playlist, cancels the sync task, unbinds the service, unregisters the receivers
	 * and drops cached views when the screen is hidden.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved through the manager only when it is expandable and the manager is
		// not already saving or expanding.
		if(playlistExpandable) {
			boolean busy = Audio208529_PlaylistManager.isSavingOrExpanding(this);
			if(!busy) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// unbindService is also called for a bind that has not connected yet, so a pending
		// connection is released.
		if(serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if(ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later lookups find the views that exist after the screen
		// returns.
		titleView = null;
		seekBar = null;

		// Also clears startProgressWhenReady, so a deferred spinner does not start after the
		// screen returns.
		stopRefreshAnimation();
	}

	/**
	 * Stops blinking and any running info task, and drops the service reference kept since onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinker != null) {
			blinker.stop();
		}
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// The service reference survives onStop on purpose and is only cleared here.
		audioService = null;
	}

	/**
	 * Inflates the mini player, wires its buttons, sets up the list, restores saved state, then
	 * either asks the manager for the playlist or builds it locally, and finally applies ads,
	 * rotation and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(string.Audio208529_activity_title);

		// The music controls are inflated from a ViewStub; a null result hides the stub.
		ViewStub miniPlayerStub = (ViewStub) findViewById(id.music_controls);
		if(miniPlayerStub != null) {
			miniPlayerStub.setLayoutResource(layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it with the
			// stub's.
			miniPlayerStub.setInflatedId(View.NO_ID);
			View miniPlayerView = miniPlayerStub.inflate();
			if(miniPlayerView == null) {
				miniPlayerStub.setVisibility(View.GONE);
			}
		}

		if(playButton == null) {
			playButton = (ImageButton) findViewById(id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}

		if(pauseButton == null) {
			pauseButton = (ImageButton) findViewById(id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(id.prev);
		if(prev != null) {
			prev.setOnClickListener(this);
		}

		ImageButton next = (ImageButton) findViewById(id.next);
		if(next != null) {
			next.setOnClickListener(this);
		}
		
		ImageButton shuffle = (ImageButton) findViewById(id.indicator_shuffle);
		if(shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		
		ImageButton repeat = (ImageButton) findViewById(id.indicator_repeat);
		if(repeat != null) {
			repeat.setOnClickListener(this);
		}

		// The list must exist in the layout; later code uses recycler without null checks.
		recycler = (RecyclerView) findViewById(id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		// Only filled once, when still at its -1 default.
		if(accentIndex == -1) {
			accentIndex = AppInfo.getDefaultColor(this);
		}

		boolean resumeInfoDisplay = false;
		
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(INSTANCE_STATE_IS_SHOWING_INFO);
			lastBadHtml = savedInstanceState.getString(INSTANCE_STATE_LAST_BAD7_HTML);

			pendingItem = (AudioItem) savedInstanceState.getParcelable(INSTANCE_STATE_GETTING_INFO);

			// A pending fetch or an open info dialog means the info display is resumed after
			// recreation.
			resumeInfoDisplay = pendingItem != null || showingTrackInfo;
			
			infoTitle = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_TITLE);
			infoAlbum = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_ALBUM);
			infoArtist = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_ARTIST);
			infoYear = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_YEAR);
			infoShoutcast = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_SHOUTCAST);
			infoDescription = savedInstanceState.getString(Audio208529.INSTANCE_STATE_INFO_DESCRIPTION);
			infoScrollY = savedInstanceState.getInt(Audio208529.INSTANCE_STATE_INFO_SCROLL_Y, 0);

		
			statusText = savedInstanceState.getString(Audio208529.INSTANCE_STATE_STATUS_TEXT);
			if(statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_SPINNER);
			needRefreshAction = savedInstanceState.getBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE);
		}

		// No auto-start of track 0 after creation.
		refreshOnResume = false;

		// A new request is only sent when the manager is not already loading or expanding;
		// otherwise its pending broadcast will deliver the playlist.
		if(!Audio208529_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208529_track_types, R.array.Audio208529_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// Saved playlists up to 86400000 ms (24 hours) old are accepted; while track info
				// is being resumed the limit passed is 0 instead.
				long maxAge = 86400000;
				if(showingTrackInfo || resumeInfoDisplay) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			}
			else {
				// A non-expandable playlist is built directly from the resource arrays with the
				// saved modes and bound at once, without the manager.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208529/playlist_684916_633959_208529"; //$NON-NLS-1$
				expander = expander.withResources(this, R.array.Audio208529_track_files, R.array.Audio208529_track_titles, R.array.Audio208529_track_descriptions, R.array.Audio208529_track_types);

				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = loadShuffleMode();
				expander.repeatMode = loadRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				bindPlaylistAdapter();
			}
		}
		else {

			// On a fresh start the expandable flag is computed here; after recreation the saved
			// value is kept.
			if(savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio208529_track_types, R.array.Audio208529_track_files);
				needRefreshAction = playlistExpandable;
			}

			// An expansion already in progress gets its spinner back.
			if(Audio208529_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// let the hardware volume keys control the media volume anytime
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Display Ad
		LinearLayout adContainer = (LinearLayout) findViewById(id.contentAdLayout);
		AdHelper.loadInto(this, adContainer);
		
		// The display rotation is recorded once at creation.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();
		if(d != null) {
			displayRotation = d.getRotation();
		}

		// Default theme colors
		applyThemeColors(-1);
	}

	/**
	 * Resolves the accent and secondary colors and tints the mini player controls with them.
	 */
	private void applyThemeColors(int passedAccentColor) {

		// -1 means no palette color, so the accent comes from the toolbar theme; if that theme
		// cannot be resolved the current accent is kept.
		if(passedAccentColor == -1) {
			int theme = ThemeUtils.resolveResourceId(this, attr.toolbar_theme);
			if(theme != 0) {
				accentColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, theme));
			}
		}
		else {
			accentColor = passedAccentColor;
		}

		// The secondary color starts equal to the accent and is replaced by a color derived from
		// the toolbar theme when one resolves.
		secondaryColor = accentColor;

		int toolbarTheme = ThemeUtils.resolveResourceId(this, attr.toolbar_theme);
		if(toolbarTheme != 0) {
			int[] color = ThemeUtils.resolveThemeValue(this, toolbarTheme);
			secondaryColor = ThemeUtils.toSecondaryColor(color, accentColor);
		}

		ImageView playView = (ImageView) findViewById(id.play);
		if(playView != null) {
			playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView) findViewById(id.pause);
		if(pauseView != null) {
			pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(id.track_title);
		if(trackTitleView != null) {
			trackTitleView.setTextColor(accentColor);
		}

		TextView timeTitleView = (TextView) findViewById(id.time_current);
		if(timeTitleView != null) {
			timeTitleView.setTextColor(accentColor);
		}

		ImageView prevView = (ImageView) findViewById(id.prev);
		if(prevView != null) {
			prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView) findViewById(id.next);
		if(nextView != null) {
			nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// The shuffle and repeat indicators get the secondary tint here; updateShuffleIndicator
		// and updateRepeatIndicator retint them for the active mode.
		ImageView shuffleView = (ImageView) findViewById(id.indicator_shuffle);
		if(shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView) findViewById(id.indicator_repeat);
		if(repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null) {
			timeTotalView.setTextColor(accentColor);
		}
	}

	/**
	 * Asks the manager to read the saved playlist file; the answer comes back as PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long ageLimit) {
		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.LOAD", null, this, Audio208529_PlaylistManager.class);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208529_playlist.json"); //$NON-NLS-1$
		// The age limit is in milliseconds.
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);
		startService(intent);
	}

	/**
	 * Rebuilds the playlist from the resource arrays through the manager and shows the spinner
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208529_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208529/playlist_684916_633959_208529"; //$NON-NLS-1$
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist savedPlaylist = expander.build();
		// The manager's current playlist is set to a fresh one with the saved modes before the
		// expand request is sent.
		Audio208529_PlaylistManager.setCurrentPlaylist(savedPlaylist);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208529_track_files);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208529_track_titles);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208529_track_descriptions);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208529_track_types);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208529_playlist.json"); //$NON-NLS-1$
		// The manager also writes the expanded list to the JSON file, which is why the EXPANDED
		// handler does not save it.
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Saves the info dialog state, the spinner and refresh flags, the expandable flag and the
	 * title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if(pendingItem != null) {
			outState.putParcelable(INSTANCE_STATE_GETTING_INFO, pendingItem);
		}
		outState.putString(INSTANCE_STATE_LAST_BAD7_HTML, lastBadHtml);
		outState.putBoolean(INSTANCE_STATE_IS_SHOWING_INFO, showingTrackInfo);
		// The scroll offset is only written when the info dialog is open; otherwise onCreate reads
		// the default 0.
		if(showingTrackInfo && infoView != null) {
			View scrollView = infoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				infoScrollY = scrollView.getScrollY();
				outState.putInt(INSTANCE_STATE_INFO_SCROLL_Y, infoScrollY);
			}
		}
		
		outState.putString(INSTANCE_STATE_INFO_TITLE, infoTitle);
		outState.putString(INSTANCE_STATE_INFO_ALBUM, infoAlbum);
		outState.putString(INSTANCE_STATE_INFO_ARTIST, infoArtist);
		outState.putString(INSTANCE_STATE_INFO_YEAR, infoYear);
		outState.putString(INSTANCE_STATE_INFO_SHOUTCAST, infoShoutcast);
		outState.putString(INSTANCE_STATE_INFO_DESCRIPTION, infoDescription);

		outState.putBoolean(INSTANCE_STATE_NEED_SPINNER, startProgressWhenReady);
		outState.putBoolean(INSTANCE_STATE_NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(INSTANCE_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString(INSTANCE_STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * List position and player state are saved whenever the screen loses focus.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistState();
		configChanging = false;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track index in the
	 * activity preferences; bindPlaylistAdapter reads the index back.
	 */
	private void savePlaylistState() {
		if(layoutManager != null) {
			// save index and top position
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list, and is stored as 0.
			int index = firstPosition == -1? 0 : firstPosition;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt(PREFS_LIST_INDEX, index);
					if(playlist != null) {
						// playerState must not be null here, since its name is written.
						editor.putString(PREFS_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The framework calls this only when the activity is being recreated for a configuration
	 * change, which is why the flag is set here.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The playlist is passed through the manager's static slot; the intent only names the file to
	 * write.
	 */
	private void savePlaylist() {

		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.SAVE", null, this, Audio208529_PlaylistManager.class);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208529_playlist.json"); //$NON-NLS-1$

		Audio208529_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * From API 23 (M) writing system settings needs a separate user grant; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}

		return canWrite;
	}

	/**
	 * When an expandable screen returns from the background, ads are refreshed and the manager's
	 * status decides the next step.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// if expandable, check and update
		if(playlistExpandable) {
			AdHelper.refresh();
			// EXPANDED runs the expansion again and SAVED reloads with the 24-hour limit; any
			// other status does nothing.
			PlaylistStatus status = Audio208529_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	/**
	 * Back from the system write-settings screen: with the grant, a pending request moves on to
	 * the storage permission check; without it, the request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_SETTINGS_FOR_RINGTONE) {
			if(canWriteSettings()) {
				if(pendingType != -1 && pendingIndex != -1) {
					ensureStorageAndSetAs(pendingType, pendingIndex);
				}
			}
			else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the mini player buttons; prev/next move the service when it plays this playlist and
	 * otherwise only move the playlist's cursor.
	 */
	@Override
	public void onClick(View view) {

		if(view != null) {
			int id = view.getId();

			if(id == R.id.play) {

				if(audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The playlist's current index is the track to play, 0 when there is no
					// playlist.
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist == null? 0 : playlist.getCurrentIndex());
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if(id == R.id.pause) {
				if(audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if(id == R.id.stop) {

				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if(id == R.id.prev) {

				// If currently playing, signal player
				if(isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else {
					// Not playing. Move back one track.
					if(playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.next) {

				// If currently playing, signal player
				if(isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else {
					// Not playing. Move forward one track.
					if(playlist != null) {
						// MANUAL is the reason passed when the user moves forward without playing.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if(id == R.id.indicator_shuffle) {

				// The toggle reads the saved mode, not the playlist's, so it agrees with what the
				// indicator showed.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();

				if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if(id == R.id.indicator_repeat) {

				Playlist.RepeatMode repeatMode = loadRepeatMode();

				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for the
				// new mode.
				switch(repeatMode) {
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
	 * Checks the shuffle and repeat submenu items that match the saved modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
		if(shuffleMode != null) {
			SubMenu subMenu = shuffleMode.getSubMenu();
			if(subMenu != null) {

				Playlist.ShuffleMode current = loadShuffleMode();

				int id = -1;
				if(current == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				}
				else {
					id = R.id.shuffle_mode_on;
				}

				MenuItem menuItem = subMenu.findItem(id);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
		if(repeatMode != null) {
			SubMenu subMenu = repeatMode.getSubMenu();
			if(subMenu != null) {

				Playlist.RepeatMode current = loadRepeatMode();

				int id = -1;
				switch(current) {
				// default sits before OFF and falls through, so an unexpected mode checks the OFF
				// item.
				default:
				case OFF:
					id = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;
				}

				MenuItem menuItem = subMenu.findItem(id);
				if(menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Inflates the options menu, shows share as an action or removes it, and keeps the refresh
	 * item only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(id.share);
			if(shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(id.share);
		}

		// A spinner requested before the menu existed starts now that refreshItem is known.
		if(needRefreshAction) {
			refreshItem = menu.findItem(id.refresh);
			if(startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(id.refresh);
		}

		// The base class overload finishes menu creation with the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Builds a row's context menu: info when the item exists, then the enabled sound and share
	 * entries. Each entry carries the row index as its item id.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int adapterPosition) {
		if(playlist != null) {
			if(playlist.isValidIndex(adapterPosition)) {
				AudioItem item = playlist.getItem(adapterPosition);
				if(item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(GROUP_CONTEXT_INFO, adapterPosition, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				
				// The ringtone entry is only offered on devices with a phone radio, matching the
				// check in setItemAsRingtone.
				if(ringtoneEnabled && isPhoneServiceAvailable()) {
					menu.add(GROUP_CONTEXT_RINGTONE, adapterPosition, 0, R.string.audio_context_menu_ringtone);
				}

				if(notificationEnabled) {
					menu.add(GROUP_CONTEXT_NOTIFICATION, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
				}

				if(alarmEnabled) {
					menu.add(GROUP_CONTEXT_ALARM, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
				}
				
				if(shareEnabled) {
					menu.add(GROUP_CONTEXT_SHARE, adapterPosition, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Counts the phone as available when the telephony service is missing, and as unavailable only
	 * when it reports PHONE_TYPE_NONE.
	 */
	private boolean isPhoneServiceAvailable() {
		TelephonyManager telmgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean phoneServiceAvailable = (telmgr == null || telmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		return phoneServiceAvailable;
	}

	/**
	 * Negative positions, such as an unresolved adapter position, are ignored.
	 */
	@Override
	public void onItemClick(int adapterPosition) {

		if(adapterPosition >= 0) {
			playTrackAt(adapterPosition);
			getEventName();
			this.getActivityTitleForAnalytics();
		}
	}

	/**
	 * Runs a context menu action on the row whose index is the item id; an id of -1 leaves the
	 * item unhandled so the base class gets it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		boolean handled = true;

		int index = item.getItemId();
		if(index != -1) {

			switch(item.getGroupId()) {
			case GROUP_CONTEXT_RINGTONE:
				if(ringtoneEnabled) {
					// Sound actions first need the write-settings grant, then storage permission;
					// the REQUEST_ASK code passed along also names the sound type.
					if(canWriteSettings()) {
						ensureStorageAndSetAs(REQUEST_ASK_FOR_RINGTONE_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ASK_FOR_RINGTONE_PERMISSION, index);
					}
				}
				break;
			case GROUP_CONTEXT_NOTIFICATION:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						ensureStorageAndSetAs(REQUEST_ASK_FOR_NOTIFICATION_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ASK_FOR_NOTIFICATION_PERMISSION, index);
					}
				}
				break;
			case GROUP_CONTEXT_ALARM:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						ensureStorageAndSetAs(REQUEST_ASK_FOR_ALARM_PERMISSION, index);
					}
					else {
						requestWriteSettingsPermission(REQUEST_ASK_FOR_ALARM_PERMISSION, index);
					}
				}
				break;
			case GROUP_CONTEXT_SHARE:
				if(shareEnabled) {
					Intent shareIntent = null;

					if(playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if(ai != null) {
							String shareText = buildNowPlayingText(ai);
							// Falls back to a line naming the app when the built text is empty.
							if(shareText.length() == 0) {
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
							}

							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain"); //$NON-NLS-1$
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if(shareIntent != null) {
						startActivity(shareIntent);
					}
				}

				break;
			// Stores the item and shows the progress dialog; onPrepareDialog starts the fetch that
			// later opens the info dialog.
			case GROUP_CONTEXT_INFO:
				if(true) {
					if(playlist != null) {
						AudioItem ai = playlist.getItem(index);
						if(ai != null) {
							ai.type.isLiveStream();
							pendingItem = ai;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				}

				break;
			// Stop, pause and reset only act when the service plays this playlist and the row is
			// its current track.
			case GROUP_CONTEXT_STOP:
				if(true) {
					if(audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if(playing && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			// For the current track the service seeks to 0 and the cached progress is reset; for
			// other rows only the cached progress is reset, which needs a bound cache service.
			case GROUP_CONTEXT_RESET:
				if(true) {
					if(audioService != null && playlist != null) {
						boolean updated = false;
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if(playing && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							updated = true;

							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
						}
						else {
							if(cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								updated = true;
							}
						}

						if(updated) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			case GROUP_CONTEXT_PAUSE:
				if(true) {
					if(audioService != null && playlist != null) {
						boolean playing = playlist.isSameAs(audioService.getPlaylist());
						if(playing && playlist.isCurrentIndex(index)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
				}
				break;
			case GROUP_CONTEXT_PLAY_STREAM:
				if(true) {
					playTrackAt(index);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
				break;
			case GROUP_CONTEXT_PLAY:
				if(true) {
					playTrackAt(index);
					getEventName();
					this.getActivityTitleForAnalytics();
				}
				break;
			// Downloads a downloadable, non-live item, through the bound cache service or else by
			// starting the service with a DOWNLOAD intent; the AUTOPLAY extra is true here and
			// false for queueing.
			case GROUP_CONTEXT_CACHE_START:
				if(true) {
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null && item1.isDownloadable()) {
							if(!item1.type.isLiveStream()) {
								if(cacheService != null) {
									cacheService.startDownload(item1.uri, false, true);
								}
								else {
									Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
									startService(cacheIntent);
								}
								getEventName();
								this.getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			// Same as the download action, but with autoplay off; live streams are never cached.
			case GROUP_CONTEXT_CACHE_QUEUE:
				if(true) {
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null && item1.isDownloadable()) {
							if(!item1.type.isLiveStream()) {
								if(cacheService != null) {
									cacheService.startDownload(item1.uri, false, false);
								}
								else {
									Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
									cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
									startService(cacheIntent);
								}
							}
						}
					}
				}
				break;
			// Cancelling needs a bound cache service; without one nothing happens.
			case GROUP_CONTEXT_CACHE_CANCEL:
				if(true) {
					if(playlist != null) {
						if(cacheService != null) {
							AudioItem item1 = playlist.getItem(index);
							if(item1 != null) {
								cacheService.cancelDownload(item1.uri);
							}
						}
					}

				}
				break;
			// Deletes the cached copy through the bound service, or with a DELETE intent when none
			// is bound.
			case GROUP_CONTEXT_CACHE_RESET:
				if(true) {
					if(playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if(item1 != null) {
							if(cacheService != null) {
								cacheService.deleteItem(item1.uri);
							}
							else {
								Intent cacheIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", item1.uri);
								startService(cacheIntent);
							}
						}
					}
				}
				break;
			default:
				handled = false;
				break;
			}
		}
		else {
			handled = false;
		}

		// Anything not handled here is passed to the base class.
		return handled || super.onContextItemSelected(item);
	}


	/**
	 * Handles the toolbar options: refresh, share, stop, the shuffle and repeat submenus and going
	 * to the current track.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch(item.getItemId()) {

		// The scroll position is saved first so the rebuilt list can return to it after expansion.
		case R.id.refresh:
			if(true) {
				savePlaylistState();
				expandPlaylist();
				getEventName();
				this.getActivityTitleForAnalytics();
				handled = true;
			}
			break;

		case R.id.share:
			if(true) {
				String shareText = ""; //$NON-NLS-1$
				// Share text comes from the service when it has a track, otherwise from the
				// playlist's current item, and finally from the app name.
				boolean isPlaying = audioService != null? audioService.hasTrack() : false;
				if(isPlaying) {

					String trackName = audioService.getNowPlayingText();
					// The no_track placeholder is not shared as a track name.
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackName);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null && item1.isRemote()) {
						if(shareText.length() > 0) {
							shareText += " "; //$NON-NLS-1$
						}
						shareText += item1.uri;
					}
				}
				else if(playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if(trackIndex != -1) {
						AudioItem item1 = playlist.getCurrentItem();
						shareText = buildNowPlayingText(item1);
					}
				}
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, this.accentIndex));
				}

				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain"); //$NON-NLS-1$
				share.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(share);
				handled = true;
			}
			break;

		case R.id.stop:
			if(true) {
				if(audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
			}
			break;

		case R.id.shuffle_mode_on:
			if(true) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			}
			break;

		case R.id.shuffle_mode_off:
			if(true) {

				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			}
			break;

		// Repeat choices only apply when a playlist exists; otherwise the base class handles the
		// item.
		case R.id.repeat_mode_off:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if(playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		// Always shows a toast that there is no current track.
		case R.id.goto_current_track:
			if(true) {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			}

			break;


		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The request code is the pending sound type; on a grant the pending row is set as that sound.
	 * Pending state is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
		case REQUEST_ASK_FOR_RINGTONE_PERMISSION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_ASK_FOR_NOTIFICATION_PERMISSION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_ASK_FOR_ALARM_PERMISSION:
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Records the request, then sets the sound at once if storage permission is held, or asks for
	 * it, with an explanation first if the system suggests one. Example: alarm on row 3 stores
	 * type 3 and index 3; a later grant arrives with request code 3 and calls setItemAsRingtone(3,
	 * TYPE_ALARM).
	 */
	private void ensureStorageAndSetAs(int type, int index) {

		pendingType = type;
		pendingIndex = index;

		if(android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio208529.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType doubles as the request code so
							// onRequestPermissionsResult knows which sound type was asked for.
							ActivityCompat.requestPermissions(Audio208529.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;

					}
				});
			}
			else {
				// The same type is used as the request code when no explanation is shown.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
		else {
			// Permission granted from runtime dialog or in the manifest at install
			switch(type) {
			// Permission is already held, so the sound is set at once and the pending request
			// cleared.
			case REQUEST_ASK_FOR_RINGTONE_PERMISSION:
				setItemAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_ASK_FOR_NOTIFICATION_PERMISSION:
				setItemAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ASK_FOR_ALARM_PERMISSION:
				setItemAsRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Asks the user to grant write-settings access. Confirming opens the system screen for this
	 * package, whose result arrives in onActivityResult; declining or cancelling drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int index) {

		pendingType = type;
		pendingIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara")); //$NON-NLS-1$
					startActivityForResult(intent, REQUEST_SETTINGS_FOR_RINGTONE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		});
	}

	/**
	 * Swaps a progress view into the refresh item, or, when the menu item does not exist yet,
	 * records that the spinner should start once it does.
	 */
	private void startRefreshAnimation() {

		if(refreshItem != null) {
			refreshItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the action view and the deferred-start flag, so a later menu creation does not
	 * restart the spinner.
	 */
	void stopRefreshAnimation() {

		if(refreshItem != null) {
			refreshItem.setActionView(null);
		}

		startProgressWhenReady = false;
	}

	/**
	 * Empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event"; //$NON-NLS-1$
	}

	/**
	 * Builds the managed dialogs: the track info sheet and the indeterminate progress dialog shown
	 * while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch(id) {
		case DIALOG_TRACK_INFO:
			// infoView is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll position.
			infoView = LayoutInflater.from(this).inflate(layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).a().a(infoView).a(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlgi, int which) {
					// Dismissing or cancelling the info dialog clears the flag so it is not
					// restored after recreation.
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).b();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			if(true) {
				ProgressDialog ringProgressDialog = new ProgressDialog(this);
				dialog = ringProgressDialog;

				ringProgressDialog.setMessage(getString(R.string.getting_track_info));
				ringProgressDialog.setIndeterminate(true);
				// Cancelling stops the running task and removes the dialog so the next showDialog
				// builds a fresh one; with no task running, cancel does nothing more.
				ringProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						if(trackInfoTask != null) {

							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});

			}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs before each managed dialog appears: fills the info sheet from the info fields, or
	 * starts the fetch for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream info, description) is shown with its
			// heading and divider only when its text is non-empty, and hidden otherwise.
			if(showingTrackInfo && infoView != null) {

				TextView titleView = (TextView) infoView.findViewById(R.id.title_text);
				if(titleView != null) {
					if(infoTitle != null && infoTitle.length() > 0) {
						titleView.setText(infoTitle);
					}
					else {
						titleView.setText(getString(R.string.track_has_no_title));
					}

				}
				View artistHeading = infoView.findViewById(R.id.artist_heading);
				View artistLine = infoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) infoView.findViewById(R.id.artist_text);
				if(infoArtist != null && infoArtist.length() > 0) {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if(artistView != null) {
						artistView.setText(infoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if(artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if(artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = infoView.findViewById(R.id.album_heading);
				View albumLine = infoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) infoView.findViewById(R.id.album_text);
				if(infoAlbum != null && infoAlbum.length() > 0) {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if(albumView != null) {
						albumView.setText(infoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if(albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if(albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = infoView.findViewById(R.id.year_heading);
				View yearLine = infoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) infoView.findViewById(R.id.year_text);
				if(infoYear != null && infoYear.length() > 0) {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if(yearView != null) {
						yearView.setText(infoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if(yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if(yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) infoView.findViewById(R.id.shoutcast_text);
				if(infoShoutcast != null && infoShoutcast.length() > 0) {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if(shoutcastView != null) {
						shoutcastView.setText(infoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if(shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if(shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if(shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = infoView.findViewById(R.id.description_heading);
				View descriptionLine = infoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) infoView.findViewById(R.id.description_text);
				if(infoDescription != null && infoDescription.length() > 0) {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if(descriptionView != null) {

						descriptionView.setText(infoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// The scroll is posted so it runs after layout, restoring the saved
							// offset once the description has its height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, infoScrollY);
								}
							});
						}
					}
				}
				else {
					if(descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if(descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if(descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
			break;

		// Picks a fetch for pendingItem: HTML for live streams, asset or file info for others;
		// each task reports through a listener that ends in showTrackInfo.
		case DIALOG_GETTING_TRACK_INFO:
			if(true) {
				final AudioItem item = pendingItem;
				if(item != null) {

					if(item.type.isLiveStream()) {
						// A live stream is only fetched when its URI differs from lastBadHtml;
						// otherwise the dialog opens straight away with an empty result.
						if(hasNewBadHtml(item.uri)) {

							AudioItemCallback listener = new AudioItemCallback(this, item);

							HtmlTask htmlTask = new HtmlTask(listener);
							trackInfoTask = htmlTask;
							htmlTask.execute(new String[] { item.uri });
						}
						else {
							showTrackInfo(item, TrackResult.empty());
						}
					}
					else {
						AudioItemInfoListener listener = new AudioItemInfoListener(this, item);
						if(item.isAsset()) {
							AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
							trackInfoTask = assetTask;

							try {
                                String uri = item.uri;
                                // Asset paths are prefixed with the playlist folder when one is
                                // set; for example folder "music" and URI "a.mp3" open
                                // "music/a.mp3".
                                String resStr = playlist != null ? playlist.folder : null;
                                
                                if(resStr != null && !"".equals(resStr)) {
                                    uri = resStr + "/" + uri; //$NON-NLS-1$
                                }
                                
								AssetFileDescriptor afd = getAssets().openFd(uri);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							}
							catch(IOException e) {
								// An asset that cannot be opened clears the fetch and posts a
								// runnable that shows the item without looked-up data.
								e.printStackTrace();

								trackInfoTask = null;
								pendingItem = null;
								if(uiHandler != null) {
									uiHandler.post(new AudioItemShowRunnable(this, item));
								}
							}

						}
						else {
							// Non-asset, non-live items are read by file path.
							FileTrackInfoTask fileTask = new FileTrackInfoTask(listener);
							trackInfoTask = fileTask;
							fileTask.execute(new String[] { item.uri });
						}
					}
				}
				else {
					// No pending item, for example after the process was recreated, posts the
					// error runnable instead of a fetch.
					if(uiHandler != null) {
						uiHandler.post(new Audio208529_TrackInfoErrorRunnable(this));
					}
				}
			}

			break;

		default:
			break;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies audio_main as this screen's layout.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The same listener is passed twice; the callers' onClick switches on which to tell the
	 * buttons apart.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
	}

	/**
	 * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, every
	 * non-null URI counts as new.
	 */
	private boolean hasNewBadHtml(String uriString) {
		return uriString != null && !uriString.equals(lastBadHtml);
	}

	/**
	 * Receives a fetch result, clears the fetch state and, on the UI thread, closes the progress
	 * dialog, fills the info fields and opens the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult result) {
		trackInfoTask = null;
		pendingItem = null;
		// Update the dialogs on the UI thread
		if(uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String separator = System.getProperty("line.separator"); //$NON-NLS-1$
					
					// With a stream result the title gains the song on its own paragraph: item
					// "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
					if(result != null && result != TrackResult.empty()) {
						if(result.getSongTitle().length() > 0) {
							infoTitle = item.title + separator + separator + result.getSongTitle();
						}
						else {
							infoTitle = item.title;
						}
						// Stream info is one line each for online state, current and unique
						// listeners, peak, maximum and bitrate.
						infoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + separator 
						+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator 
						+ getString(R.string.metadata_peak_listeners, result.peakListeners) + separator
						+ getString(R.string.metadata_max_listeners, result.maxListeners) + separator
						+ getString(R.string.metadata_bitrate, result.bitrate);
						
					}
					else {
						infoTitle = item.title;
						infoShoutcast = ""; //$NON-NLS-1$
					}

					// Artist, album and year are always blank here, so those sections stay hidden;
					// only the title, stream info and description can appear.
					infoArtist = ""; //$NON-NLS-1$
					infoAlbum = ""; //$NON-NLS-1$
					infoYear = ""; //$NON-NLS-1$
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					// Scroll is reset to 0 and showingTrackInfo set first, because onPrepareDialog
					// only fills the sheet while that flag is set.
					showDialog(DIALOG_TRACK_INFO);

					hasNewBadHtml(item.uri);
				}

			});
		}
	}

}
