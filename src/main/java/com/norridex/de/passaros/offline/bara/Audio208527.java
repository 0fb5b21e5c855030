/*
 * Shows one audio playlist as a scrolling list with play, pause, skip, seek, shuffle and repeat
 * controls, while the actual playback runs in a bound AudioService. The playlist is either built
 * directly from resource arrays or loaded and expanded by the Audio208527_PlaylistManager service,
 * which hands the result back through a static slot and a broadcast. PlaylistManagerReceiver
 * adopts that playlist and pushes it to the service, and AudioServiceReceiver turns the service's
 * state, position and title broadcasts into control updates. Binding, receiver registration and
 * saving are tied to onStart and onStop, and shuffle and repeat choices persist in shared
 * preferences. A per-track context menu leads to a track info dialog, cache downloads and a
 * permission chain that ends in setting a track as ringtone, notification or alarm sound.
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
 * The playlist screen; it is its own click listener for the control buttons and the adapter's
 * row-click and row-menu callback, so the adapter is built with this passed three times.
 */
public class Audio208527 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop; it reacts to playback broadcasts only
	 * while the service is playing the same playlist as this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts about some other playlist are dropped, so this screen's controls never
			// mirror playback started from another list.
			if (isPlayingCurrentPlaylist())
			{
				if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
					intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException when the extra is not the name of a
					// PlaybackState constant, and NullPointerException when the extra is missing.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					switch (playbackState)
					{
					case Playing:
						// Playing re-reads duration and position into the seek bar, shows the
						// pause button and starts the blinking of the elapsed-time view.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null)
						{
							blinkTask.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// On pause the blink timer stops and leaves the elapsed-time view in
						// whatever visibility its last tick gave it.
						updatePlayPauseButtons(false);
						if (blinkTask != null)
							blinkTask.stop();
						break;
					case Stopped:
						// The seek bar field is nulled in onStop, so it is looked up again before
						// being reset to the start.
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTask != null && timeCurrentView != null)
						{
							blinkTask.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						// statusText here is the field holding the last title passed to
						// setTrackTitle; the title is blanked unless it already shows the no-track
						// text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Preparing:
						// Preparing shows the now-playing text before audio starts and shows the
						// pause button, so the user can stop a slow start.
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTask != null && timeCurrentView != null)
						{
							blinkTask.start();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;
					default:
						break;
					}
					// Every state change redraws all rows so the adapter can re-mark the current
					// track; recyclerView is set in onCreate and assumed present.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The position is in the same units as the seek bar maximum, which
						// updatePlayerControls takes from getDuration.
						int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// This local shadows the field of the same name; Audio208527.this.statusText
					// below reaches the field.
					String statusText = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
					// A missing or empty text falls back to the no-track string.
					if (statusText == null || statusText.length() == 0)
					{
						statusText = getString(R.string.no_track);
					}
					else
					{
						if (audioService != null)
						{
							// When the service is already stopped and the title shows something
							// other than the no-track text, the new text is replaced by a blank
							// title, matching the Stopped branch above.
							if (audioService.getState() == AudioService.PlaybackState.Stopped && Audio208527.this.statusText != null && !Audio208527.this.statusText.equals(getString(R.string.no_track)))
								statusText = "";
						}
					}
					setTrackTitle(statusText);
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))
				{
					// An error replaces the title; a broadcast without a message leaves the title
					// as it was.
					String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
					if (errorMessage != null)
						setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives the results of the LOAD, SAVE and EXPAND requests sent to
	 * Audio208527_PlaylistManager; the playlist itself is read from the manager's static current
	 * playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Must be computed before the field is replaced below, because it compares the
				// service's list with the previous local one; it is true when the service has no
				// list yet or plays the old local list.
				boolean playbackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Shuffle and repeat are read from preferences and applied to the loaded list, so
				// the user's saved choice wins over whatever the loaded object holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio208527_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Syncing before refreshList lets the list show the current index copied from
					// the service's playing track.
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through a SAVE request, which also makes it
					// the manager's current playlist.
					savePlaylist();
					if (playbackState)
					{
						// When the service was playing the old local list or had none, it is
						// switched to the new object even if syncPlaylistToService returned early.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerControls();
					// A paused service should not show a blinking time, so the blink timer started
					// elsewhere is stopped here.
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (blinkTask != null)
							blinkTask.stop();
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved copy could be loaded, so the playlist is rebuilt from the resource
				// arrays by an EXPAND request.
				expandPlaylist();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as the loaded case, except that no SAVE is sent here;
				// expandPlaylist already asked the manager to save after expanding.
				boolean playbackState = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio208527_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylistToService(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (playbackState)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The refresh spinner is hidden whether or not an expanded playlist arrived.
				hideRefreshIcon();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// valueOf throws IllegalArgumentException if the status extra is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_EXPANDING:
						// Only a failed expansion needs UI work, which is stopping the refresh
						// spinner; other error statuses are ignored.
						hideRefreshIcon();
						break;
					default:
						break;
					}
				}
			}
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
	 * Reconciles cache records of every playlist track with the files on disk and the service's
	 * playback state in the background, returning whether any record changed. It is cancelled in
	 * onStop, and onPostExecute redraws the list only when something was marked.
	 */
	class CacheStatusTask extends AsyncTask
	{
		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean markedAny;
			if (playlist != null && cacheService != null)
			{
				// When isCacheAvailable is false, every downloaded record fails the existence
				// check below and has its downloaded flag cleared.
				boolean keepFiles = CachePreferences.isCacheAvailable();
				// When auto download is enabled, QUEUED records are restarted below.
				boolean resumeQueued = CachePreferences.isAutoDownloadEnabled();
				if (audioService != null)
				{
					boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// AudioItem.empty() stands in as the current item when the service plays
					// another list, so isSameAs below does not match any of this list's tracks.
					AudioItem currentItem = isPlayingCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					markedAny = false;
					// Check all files to see if they are saved or downloading
					for (int i = 0; i < count; i++)
					{
						// Checking cancellation on every track lets the cancel in onStop end a
						// long scan quickly.
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						boolean isNowPlayingFile = item.isSameAs(currentItem);
						if (cacheService.contains(fromUri))
						{
							CacheItem cacheItem = cacheService.getItem(fromUri);
							// If track is in the cache, make sure the file still exists
							if (cacheItem.downloaded)
							{
								// The conditions short-circuit, so getLocalPath is called only for
								// a non-null, non-empty uri and only when files are kept.
								boolean doesFileExist = 
									keepFiles && 
									cacheService != null && 
									fromUri != null && fromUri.length() > 0 && 
									new File(cacheService.getLocalPath(fromUri)).exists();
								if (!doesFileExist)
								{
									cacheService.setDownloaded(fromUri, false);
									markedAny = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							// Queued downloads resume only for remote tracks that are not live
							// streams, and the two false arguments match the no-autoplay download
							// started from the context menu.
							if (resumeQueued && state == CacheItem.CacheState.QUEUED)
							{
								if (item.isRemote() && !item.type.isLiveStream())
									cacheService.startDownload(item.uri, false, false);
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isNowPlayingFile))
							{
								// A PLAYING or STREAMING marker left on a track that is not the
								// one now playing from this list is reset to STOPPED.
								cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
								markedAny = true;
							}
						}
						// The track actually playing gets its marker from the service: STREAMING
						// or PLAYING while playing, PAUSED while paused, and no change otherwise.
						if (isPlayingCurrentPlaylist && isNowPlayingFile)
						{
							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
									markedAny = true;
								}
								else
								{
									cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
									markedAny = true;
								}
							}
							else if (audioService.isPaused())
							{
								cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
								markedAny = true;
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the file-existence check runs; playback
					// markers and queued downloads are left alone.
					int count = playlist.size();
					markedAny = false;
					for (int i = 0; i < count; i++)
					{
						if (isCancelled())
							break;
						AudioItem item = playlist.getItem(i);
						if (item == null)
							continue;
						String fromUri = item.uri;
						if (cacheService.contains(fromUri))
						{
							CacheItem cacheItem = cacheService.getItem(fromUri);
							// If track is in the cache, make sure the file still exists
							if (cacheItem.downloaded)
							{
								boolean doesFileExist = 
									keepFiles && 
									cacheService != null && 
									fromUri != null && fromUri.length() > 0 && 
									new File(cacheService.getLocalPath(fromUri)).exists();
								if (!doesFileExist)
								{
									cacheService.setDownloaded(fromUri, false);
									markedAny = true;
								}
							}
						}
					}
				}
			}
			else
			{
				markedAny = false;
			}
			// AsyncTask is used untyped here, so the flag is boxed and cast back in onPostExecute.
			return new Boolean(markedAny);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// A cancelled task does not touch the list, since onStop may already have torn the
			// screen down.
			if (isCancelled())
				return;
			Boolean markedAny = (Boolean) result;
			// The full redraw happens only when at least one record was marked, avoiding a refresh
			// on every scan.
			if (markedAny && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Builds the event name by lowercasing "Audio" and appending a suffix, which yields
	 * "audio_event".
	 */
	private static String getEventName()
	{
		String className = "Audio";
		return className.toLowerCase() + "_event";
	}

	/**
	 * Tint for the play, pause, previous and next controls, the time texts and an active shuffle
	 * or repeat indicator; applyThemeColors replaces it during onCreate and again when the toolbar
	 * swatch arrives.
	 */
	private int accentColor = -1 ^ 0x20000000;
	/**
	 * Tint for a shuffle or repeat indicator in its inactive mode; applyThemeColors sets it from
	 * the toolbar theme, starting from accentColor.
	 */
	private int iconColor = -1 ^ 0x20000000;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * This screen's playlist; on service connect it may be replaced by the service's own object,
	 * after which both refer to one instance.
	 */
	private Playlist playlist;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The trackInfo fields hold what the info dialog shows; they are written by the info callbacks
	 * and by showTrackInfo, and saved and restored through the instance state bundle so the dialog
	 * survives recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll offset of the description, captured in onSaveInstanceState and re-applied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The track whose info is being fetched; it is set while the checking dialog is open, saved
	 * under "GettingTrackInfo", and cleared when the fetch finishes, fails or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isNewHtml; when they match, no HTML fetch starts and an
	 * empty result is shown. This class only restores and saves it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog should be on screen; both ways of closing it clear the flag.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing so
	 * onSaveInstanceState can store it.
	 */
	private String statusText;
	/**
	 * -1 means not yet resolved; onCreate fills it with the app's default color, which is then
	 * passed to AppInfo.getAppName for share text.
	 */
	int appColor = -1;
	/**
	 * pendingRequestType and pendingRequestId carry a ringtone request across the permission
	 * dialogs and the system settings screen; -1 means none. The type is the menu group: 1
	 * ringtone, 2 notification, 3 alarm.
	 */
	private int pendingRequestType = -1;
	private int pendingRequestId = -1;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean launchedOnce = true;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True when the playlist resources need expanding by the manager service; it enables the
	 * refresh action, the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingInstance;

	private static ParentChecker parentChecker = new ParentChecker();

	/**
	 * One toast is reused, so repeated shuffle or repeat toggles replace its text instead of
	 * queueing several toasts.
	 */
	private Toast toast = null;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound becomes true when the connection arrives, while serviceStarting marks a
	 * bindService call not yet answered; either one makes onStop unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheServiceBound;

	private CacheInfo playbackWatcher;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;

	/**
	 * Set when the refresh spinner is requested before the options menu exists;
	 * onCreateOptionsMenu applies it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh action stays in the options menu; it is true only for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * Preference file shared by the shuffle and repeat settings, which are stored as enum names
	 * under the two keys below.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.norridex.de.passaros.offline.bara.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio208527_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Returning from the system write-settings screen, the decision rests on canWriteSettings
		// rather than the result code; when allowed, the saved request continues to the storage
		// permission step.
		if (requestCode == CHANGE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingRequestId != -1)
				{
					requestStoragePermission(pendingRequestType, pendingRequestId);
				}
			}
			else
			{
				// Write access was not granted, so the pending ringtone request is dropped.
				pendingRequestType = -1;
				pendingRequestId = -1;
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
	public void onClick(View view)
	{
		if (view != null)
		{
			switch (view.getId())
			{
			case R.id.play:
				// Play hands the local playlist to the service and starts it at the playlist's
				// current index; before the service is bound, the button does nothing.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent intent = new Intent
						(
							audioService.getPlayAction(),
							null,
							this,
							audioService.getClass()
						);
					// Falls back to index 0 when there is no playlist.
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null)
				{
					startService
						(
							new Intent
								(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				break;
			case R.id.stop:
				if (audioService != null)
				{
					startService
						(
							new Intent
								(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				break;
			case R.id.prev:
				// While the service plays this list, previous goes to the service; otherwise only
				// the local cursor moves and the list is redrawn, without starting playback.
				if (isPlayingCurrentPlaylist())
				{
					startService
						(
							new Intent
								(
									audioService.getPrevAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist())
				{
					startService
						(
							new Intent
								(
									audioService.getNextAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				else
				{
					if (playlist != null)
					{
						// The same split applies to next; the local move passes MANUAL as the
						// advance reason.
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle:
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
				// mode.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				else
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				break;
			case R.id.indicator_repeat:
				// Each tap cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
				break;
			}
		}
	}

	/**
	 * Row context menu actions; onCreateTrackMenu puts the track index in the item id and the
	 * action in the group id, and these groups match the menu groups used there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean processed = false;
		int id = item.getItemId();
		// An item without an id is not a track action and goes to the base class.
		if (id != -1)
		{
			int index = (int)item.getItemId();
			int groupId = item.getGroupId();
			switch (groupId)
			{
			// Groups 14 and 15 both start playback of the chosen track through playTrackAt.
			case 14:
			{
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case 15:
			{
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}
			case 16:
			{
				// Pause acts only when the chosen row is the current track of the list the service
				// is playing; for any other row nothing is sent, but the item still counts as
				// handled.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService
						(
							new Intent
								(
									audioService.getPauseAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				processed = true;
				break;
			}
			case 17:
			{
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					startService
						(
							new Intent
								(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
								)
						);
				}
				processed = true;
				break;
			}
			// Rewind seeks the playing track to 0 and clears its saved progress; for any other row
			// only the saved progress in the cache is cleared, and the list is redrawn when either
			// happened.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						changed = true;
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(index), 0);
						}
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				processed = true;
				break;
			}
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// Delete uses the bound cache service when available; otherwise it sends a
						// DELETE intent with the track uri to AudioCacheService.
						if (cacheService != null)
						{
							cacheService.deleteItem(trackItem.uri);
						}
						else
						{
							Intent cacheIntent =
								new Intent
									(
										"com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
							cacheIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
						}
					}
				}
				processed = true;
				break;
			// Ringtone, notification and alarm share one chain: write-settings access first, then
			// storage permission, then setAsRingtoneType, with the group number kept as the
			// request type.
			case 1: // Ringtone
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				processed = true;
				break;
			case 2: // Notification
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				processed = true;
				break;
			case 3: // Alarm
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				processed = true;
				break;
			case 4: // Share
			{
				Intent shareIntent = null;
				if (shareEnabled)
				{
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(index);
						if (trackItem != null)
						{
							// The share text is the describeItem line for the chosen track; the
							// app-name text is used only when that line is empty.
							String trackTitle = describeItem(trackItem);
							String shareText = trackTitle.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appColor)) : trackTitle;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				processed = true;
				break;
			}
			case 6: // Get info
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						// Get info only records the track and opens the checking dialog;
						// onPrepareDialog starts the actual fetch.
						pendingTrackItem = trackItem;
						showDialog(CHECKING_AUDIO_FILE);
					}
				}
				processed = true;
				break;
			case 13:
				if (playlist != null && cacheService != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null)
					{
						// Group 13 cancels a running download of the chosen track and needs the
						// bound cache service.
						cacheService.cancelDownload(trackItem.uri);
					}
				}
				processed = true;
				break;
			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					// Group 12 downloads a remote, non-live track without autoplay, and group 11
					// below does the same with autoplay, either directly or through a DOWNLOAD
					// intent when the cache service is not bound.
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(trackItem.uri, false, false);
						}
						else
						{
							Intent intent =
								new Intent
									(
										"com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				processed = true;
				break;
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(index);
					if (trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.startDownload(trackItem.uri, false, true);
						}
						else
						{
							Intent intent =
								new Intent
									(
										"com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class
									);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				processed = true;
				break;
			default:
				// Unknown groups go to the base class, which may handle menus it added itself.
				return super.onContextItemSelected(item);
			}
		}
		else
		{
			processed = super.onContextItemSelected(item);
		}
		return processed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208527_activity_title);
		// The music controls are inflated from a stub; passing NO_ID as the inflated id lets the
		// inflated root keep the id from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}
		// Play and pause buttons are cached because updatePlayPauseButtons toggles them often; the
		// other buttons only need their click listener.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appColor == -1)
			appColor = AppInfo.getDefaultColor(this);

		// True when an info request was in flight at save time, which leads to a fresh playlist
		// load below.
		boolean hasBackup = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The bundle keys here must match those written in onSaveInstanceState, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null)
				hasBackup = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Load the playlist
		refreshPending = false;
		// When the manager is already loading or expanding, no second request is sent; its
		// broadcast will deliver the playlist to PlaylistManagerReceiver.
		if (!Audio208527_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Whether the playlist needs expanding is decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208527_track_types, R.array.Audio208527_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// The limit is 0 when the info dialog or a pending info request is being restored,
				// otherwise one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				long maxAge = (showingTrackInfo || hasBackup) ? 0 : 86400000L;
				loadPlaylistIfStale(maxAge);
			}
			else
			{
				// A non-expandable playlist is built right here from the file, title, description
				// and type arrays with the saved shuffle and repeat modes, without the manager
				// service.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208527/playlist_684916_633959_208527";
				Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio208527_track_files, R.array.Audio208527_track_titles, R.array.Audio208527_track_descriptions, R.array.Audio208527_track_types);
				trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackExpander.shuffleMode = getShuffleMode();
				trackExpander.repeatMode = getRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshList();
			}
		}
		else
		{
			// On a fresh start while the manager is busy the flags are computed here; on
			// recreation they were already restored from the bundle.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio208527_track_types, R.array.Audio208527_track_files);
			}
			// If the busy manager is expanding, the spinner is shown, or deferred until the menu
			// exists.
			if (Audio208527_PlaylistManager.isExpanding(this))
				showRefreshIcon();
		}
		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		// -1 makes applyThemeColors take the accent from the toolbar theme until a swatch color
		// arrives.
		applyThemeColors(-1);
	}

	/**
	 * Builds the two managed dialogs: an indeterminate progress dialog while track info is
	 * fetched, and the info dialog itself.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
		case CHECKING_AUDIO_FILE:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener
				(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							// Cancelling the progress dialog cancels the fetch and drops the
							// pending track, and removeDialog discards the managed instance.
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(CHECKING_AUDIO_FILE);
							}
						}
					}
				);
			break;
		}
		case TRACK_INFO_DIALOG:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
				.a()
				.a(trackInfoView)
				.a
					(
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								// Both the button and the cancel path clear the flag, so a closed
								// dialog is not reopened after the activity is recreated.
								showingTrackInfo = false;
							}
						}
					)
				.setOnCancelListener
					(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						}
					)
				.b();
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When share goes in the toolbar it is forced to always show with the share icon;
		// otherwise the item is removed.
		if (shareInMenu)
		{
			MenuItem menuShare = menu.findItem(R.id.share);
			if (menuShare != null)
			{
				menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuShare != null)
				{
					menuShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for an expandable playlist; a spinner requested earlier is
		// applied now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshIcon();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Unbinding and receiver removal already happen in onStop; this cancels the info fetch, stops
	 * the blink timer and drops the service reference.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (blinkTask != null)
			blinkTask.stop();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.stop:
		{
			if (audioService != null)
			{
				startService
					(
						new Intent
							(
								audioService.getStopAction(),
								null,
								this,
								audioService.getClass()
							)
					);
			}
			handled = true;
			break;
		}
		case R.id.share:
		{
			String trackTitle = "";
			// With a track in the service, the share text is the now-playing title plus the uri
			// when the item shows it; otherwise it describes the local current track, and the app
			// name is the last fallback.
			if (audioService != null && audioService.hasTrack())
			{
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
				{
					// The no-track placeholder is never shared as a title.
					trackTitle = getString(R.string.listening_to, title);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null)
				{
					if (item2.showsUri())
					{
						if (trackTitle.length() > 0)
							trackTitle += " ";
						trackTitle += item2.uri;
					}
				}
			}
			else if (playlist != null)
			{
				int index = playlist.getCurrentIndex();
				if (index != -1)
				{
					AudioItem trackItem = playlist.getCurrentItem();
					trackTitle = describeItem(trackItem);
				}
			}
			String shareText = trackTitle.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appColor)) : trackTitle;
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		}
		case R.id.refresh:
		{
			// The scroll position is saved first so refreshList can return to it after the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			// Menu shuffle choices pass a null toast, so no toast appears.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}
		case R.id.repeat_mode_off:
		{
			// Repeat choices from the menu apply only when a playlist exists.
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
		default:
			break;
		}
		// Items not handled here go to the base class.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * When true, the next refreshList or service connection starts track 0; onCreate clears it,
	 * and both consumers reset it after use.
	 */
	private boolean refreshPending;

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list scroll position is written to activity preferences each time the screen pauses.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields, or starts the info fetch for the checking
	 * dialog.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog)
	{
		super.onPrepareDialog(dialogId, dialog);
		if (dialogId == TRACK_INFO_DIALOG)
		{
			// Each optional field has a heading, divider and text that are shown together when the
			// value is non-empty and hidden together otherwise.
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					// A missing or empty title falls back to the track_has_no_title text.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleView.setText(trackInfoTitle);
					else
						titleView.setText(getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);
					if (artistView != null)
					{
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);
					if (artistView != null)
					{
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.VISIBLE);
					if (albumView != null)
					{
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeadingView != null)
						albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null)
						albumLineView.setVisibility(View.GONE);
					if (albumView != null)
					{
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.VISIBLE);
					if (yearView != null)
					{
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeadingView != null)
						yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null)
						yearLineView.setVisibility(View.GONE);
					if (yearView != null)
					{
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastView != null)
					{
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeadingView != null)
						shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null)
						shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastView != null)
					{
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionView != null)
					{
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the description has been laid
							// out; scrolling earlier would be clamped to the old content height.
							scrollView.post
								(
									new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									}
								);
						}
					}
				}
				else
				{
					if (descriptionHeadingView != null)
						descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null)
						descriptionLineView.setVisibility(View.GONE);
					if (descriptionView != null)
						descriptionView.setVisibility(View.GONE);
				}
			}
		}
		else if (dialogId == CHECKING_AUDIO_FILE)
		{
			final AudioItem item = pendingTrackItem;
			if (item != null)
			{
				// Check if this is a live stream
				boolean isLiveStream = item.type.isLiveStream();
				// A live stream gets its status through HtmlTask unless its uri equals
				// lastBadHtml, in which case an empty result is shown straight away.
				if (isLiveStream)
				{
					if (isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						HtmlTask.ItemCallback htmlListener = new TrackInfoItemCallback(this, item);
						HtmlTask htmlFetchTask = new HtmlTask(htmlListener);
						trackInfoTask = htmlFetchTask;
						htmlFetchTask.execute(new String[]{item.uri});
					}
					else
					{
						showTrackInfo(item, TrackResult.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// Handles file and asset info; a null info gives a null title, which falls
					// back to the item title, and empty artist, album and year.
					TrackInfoCallback updater = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo info)
						{
							String title = info != null ? info.title : null, artist = info != null ? info.artist : "", album = info != null ? info.album : "", year = info != null ? info.year : "";
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(CHECKING_AUDIO_FILE);
							// An empty tag title also falls back to the playlist title.
							trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
							trackInfoArtist = artist;
							trackInfoAlbum = album;
							trackInfoYear = year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					boolean isAsset = item.isAsset();
					if (isAsset)
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(updater);
						trackInfoTask = assetInfoTask;
						try
						{
							String uri = item.uri;
							String audioFolder = playlist != null ? playlist.folder : null;
							// Asset paths are prefixed with the playlist folder when one is set;
							// folder "audio" and uri "a.mp3" open "audio/a.mp3".
							if (audioFolder != null && !"".equals(audioFolder))
							{
								uri = audioFolder + "/" + uri;
							}
							// openFd throws IOException for a missing asset and for one stored
							// compressed, both of which end in the catch below.
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetInfoTask.execute(new AssetFileDescriptor[]{afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							// The dialog removal and toast are posted to the handler instead of
							// being done inside onPrepareDialog.
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(CHECKING_AUDIO_FILE);
										Toast.makeText(Audio208527.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
						}
					}
					else
					{
						// Any other item is read by uri through FileTrackInfoTask.
						FileTrackInfoTask remoteInfoTask = new FileTrackInfoTask(updater);
						trackInfoTask = remoteInfoTask;
						remoteInfoTask.execute(new String[]{item.uri});
					}
				}
			}
			else
			{
				// Without a pending track, as after a restore with no saved item, the dialog
				// closes and an error toast is shown.
				if (handler != null)
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(CHECKING_AUDIO_FILE);
							Toast.makeText(Audio208527.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					});
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the saved mode; an unmatched shuffle mode checks "on"
	 * and an unmatched repeat mode checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuShuffleMode = menu.findItem(R.id.shuffle_mode);
		if (menuShuffleMode != null)
		{
			SubMenu subMenuShuffleMode = menuShuffleMode.getSubMenu();
			if (subMenuShuffleMode != null)
			{
				int checkId = -1;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode)
				{
				case SEQUENTIAL:
					checkId = R.id.shuffle_mode_off;
					break;
				case SHUFFLE:
					checkId = R.id.shuffle_mode_on;
					break;
				default:
					checkId = R.id.shuffle_mode_on;
					break;
				}
				MenuItem item = subMenuShuffleMode.findItem(checkId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem menuRepeatMode = menu.findItem(R.id.repeat_mode);
		if (menuRepeatMode != null)
		{
			SubMenu subMenuRepeatMode = menuRepeatMode.getSubMenu();
			if (subMenuRepeatMode != null)
			{
				int checkId = -1;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					checkId = R.id.repeat_mode_off;
					break;
				case ALL_TRACKS:
					checkId = R.id.repeat_mode_all;
					break;
				case ONE_TRACK:
					checkId = R.id.repeat_mode_single;
					break;
				default:
					checkId = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = subMenuRepeatMode.findItem(checkId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code is the ringtone request type used in requestPermissions, so 1, 2 and 3
	 * become types 1, 2 and 4 for pendingRequestId; the pending request is cleared whatever the
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneType(pendingRequestId, 1);
			}
			break;
		}
		case 2:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneType(pendingRequestId, 2);
			}
			break;
		}
		case 3:
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtoneType(pendingRequestId, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestType = -1;
		pendingRequestId = -1;
	}

	/**
	 * Coming back to an expandable playlist, the manager's saved status decides the reload:
	 * EXPANDED re-expands, SAVED reloads with the one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio208527_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistIfStale(86400000L);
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
		// Marks a configuration change in progress; onPause clears it again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is written.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
	 * Binds the audio service, registers the three receivers once each and refreshes the controls;
	 * onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The two flags stop a second bind while one is already pending or established.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent intent =
				new Intent
					(
						"com.norridex.de.passaros.offline.bara.audio.action.START",
						null,
						this,
						AudioService.class
					);
			intent.putExtra
				(
					"com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE",
					0
				);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter
					(
						"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET"
					);
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}
		if (playlistReceiver == null)
		{
			IntentFilter intentFilter =
				new IntentFilter
					(
						"com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_LOADED"
					);
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, intentFilter);
		}
		// Before the connection arrives audioService may be null, in which case this only disables
		// the seek bar.
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache scan, unbinds, unregisters receivers and hides the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable)
		{
			if (!Audio208527_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		if (cacheStatusTask != null)
		{
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || serviceStarting)
		{
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceStarting = false;
		}
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
		// Dropping the cached title view makes updatePlayerControls rewrite the title on the next
		// start, since it sets the title only while this is null.
		trackTitleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	private int toolbarSwatchColor;

	/**
	 * A color of -1 means no swatch color, so the controls' background stays as it is; the theme
	 * colors are re-applied with the swatch background either way.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int swatchColorBackground)
	{
		if (color != -1)
		{
			toolbarSwatchColor = color;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarSwatchColor);
		}
		applyThemeColors(swatchColorBackground);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds the row menu with the track index as the item id and the action as the group id; the
	 * ringtone entry also requires telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int selectedItem)
	{
		if (playlist != null && playlist.isValidIndex(selectedItem))
		{
			AudioItem trackItem = playlist.getItem(selectedItem);
			if (trackItem != null)
			{
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, selectedItem, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, selectedItem, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, selectedItem, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, selectedItem, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, selectedItem, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Write-settings access needs a runtime check only from API 23 on; earlier versions always
	 * allow it.
	 */
	private boolean canWriteSettings()
	{
		return 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
				true;
	}
	
	/**
	 * True for a non-null value that differs from lastBadHtml.
	 */
	private boolean isNewHtml(String html)
	{
		boolean isNew = html != null && !html.equals(lastBadHtml);
		return isNew;
	}

	/**
	 * Called by the live stream info callback; the UI work is posted to the handler so it runs on
	 * the thread that created it.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult info2)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(CHECKING_AUDIO_FILE);
					// The empty result is recognised by reference, so only the TrackResult.empty()
					// instance itself counts as empty.
					if (info2 == null || info2 == TrackResult.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String separator = System.getProperty("line.separator");
						if (info2.getSongTitle().length() > 0)
						{
							// A song title is appended after a blank line: station "Radio" and
							// song "Tune" give "Radio", two line separators, then "Tune".
							trackInfoTitle = item.title + separator + separator + info2.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// The status block puts online or offline, current and unique listeners,
						// peak, maximum and bitrate each on its own line.
						trackInfoShoutcast =
							(info2.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator
								+ getString(R.string.metadata_current_listeners, info2.currentListeners, info2.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info2.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, info2.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, info2.bitrate)
						;
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(item.uri);
				}
			});
	}

	// Hands the given playlist to the service, keeping the service's current track and state where it matches
	private void syncPlaylistToService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// At both call sites the field playlist already refers to newPlaylist, so this
				// compares the service's list with the new one.
				if (!servicePlaylist.isEqualTo((Object) playlist))
				{
					// A service playing an unrelated list is left untouched.
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if it still points at the service's
					// current item; otherwise the item is searched in the new list by object, then
					// by uri.
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.uri);
						}
						else
						{
							currentIndex = -1;
						}
					}
					// An index not found in the new list (-1) leaves its current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Applies a shuffle mode to the local list and the service's list, updates the indicator,
	 * saves the mode name and shows an optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
			servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is reshuffled only when there is no local list or its order
				// differs from the freshly shuffled local one.
				if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor generalEditor = preferences.edit();
			if (generalEditor != null)
			{
				// Saved as the enum name, which getShuffleMode turns back with valueOf.
				generalEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				generalEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Sequential and any unknown mode reset the shuffle icon with the inactive tint; SHUFFLE only
	 * switches to the accent tint and keeps the drawable.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
			default:
				shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; both repeating modes use the accent tint and OFF
	 * uses the inactive tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			switch (repeatMode)
			{
			case OFF:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and the local list, updates the indicator, saves the
	 * mode name and shows an optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor generalEditor = preferences.edit();
			if (generalEditor != null)
			{
				generalEditor.putString(REPEAT_MODE, repeatMode.name());
				generalEditor.commit();
			}
		}
		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * Makes the index current, checks the adapter has an item there and asks the service to play
	 * it; without a bound service nothing is sent.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent
					(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass()
					);
				intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
				startService(intent);
				// Clearing the cached title view makes updatePlayerControls rewrite the title for
				// the new track.
				trackTitleView = null;
				if (!serviceBound)
				{
					serviceStarting = true;
					// When not yet bound, the same play intent is used to bind, and the connection
					// callback refreshes the controls.
					bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON file, passing the age limit the caller chose.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis)
	{
		Intent intent = new Intent
			(
				"com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.LOAD",
				null,
				this,
				Audio208527_PlaylistManager.class
			);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208527_playlist.json");
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Sets or swaps the adapter's playlist, scrolls back to the saved list position, and starts
	 * track 0 when refreshPending is set and the service is stopped or paused on another list.
	 */
	void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				recyclerView.setAdapter
					(
						new PlaylistAdapter
							(
								this, this, this,
								playlist,
								R.layout.audio_list_row_audio208527
							)
					);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				// The saved position defaults to 0 when nothing was stored.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (refreshPending && playlist != null && audioService != null)
			{
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Stores an expander-built playlist as the manager's current one and sends the resource ids
	 * for expansion with save-after-expanding set; the result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent
			(
				"com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Audio208527_PlaylistManager.class
			);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208527/playlist_684916_633959_208527";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// This local shadows the field; the screen's playlist changes only when the expanded
		// result is broadcast.
		Playlist playlist = expander.build();
		Audio208527_PlaylistManager.setCurrentPlaylist(playlist);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208527_track_files);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208527_track_titles);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208527_track_descriptions);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208527_track_types);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208527_playlist.json");
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIcon();
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in this
	 * activity's own preferences; with no fully visible row, -1 becomes 0.
	 */
	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			int index2 = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index2 == -1)
				index2 = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index2);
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
	 * True only when the service is bound and plays a list that isSameAs this screen's list.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Reads the saved mode with SEQUENTIAL as the default; valueOf throws for an unknown stored
	 * name, so the fallback chain below runs only when no preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Same as getShuffleMode for the repeat mode, with OFF as the default.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null)
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * The manager reads the playlist to save from its static current playlist, so that is set
	 * before the SAVE request is sent.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent
			(
				"com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.SAVE",
				null,
				this,
				Audio208527_PlaylistManager.class
			);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208527_playlist.json");
		Audio208527_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Re-finds the seek bar, sets its range from the duration, shows position and total time, and
	 * schedules the progress updater while playing; when another list or no service is active the
	 * bar is disabled.
	 */
	private void updatePlayerControls()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					if (trackTitleView == null)
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getPosition();
					// A position of -1 shows as 0:00 with the bar at the start.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setTimeCurrentText("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1)
						setTimeTotalText(TimeFormatter.format(duration));
					else
						setTimeTotalText("0:00");
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, ProgressInterval);
				}
				else
				{
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener
					(
						new SeekBar.OnSeekBarChangeListener()
						{
							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
							{
								// Only user drags seek, and only when this list is playing;
								// progress set by code does not seek.
								if (fromUser)
								{
									if (audioService != null)
									{
										if (isPlayingCurrentPlaylist())
											audioService.seekTo(progress);
										setTimeCurrentText(TimeFormatter.format(progress));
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
						}
					);
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * On connect it takes the service from the binder, refreshes controls and reconciles
	 * playlists: an empty service gets the local list, and a matching service list replaces the
	 * local one so both share one object.
	 */
	private ServiceConnection playServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			ServiceBinder binder = (ServiceBinder) baseBinder;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			updatePlayerControls();
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				if (blinkTask != null)
					blinkTask.stop();
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}
				else if ((servicePlaylist != null) && playlist.isSameAs(servicePlaylist))
				{
					// The local list is swapped for the service's object and given to the adapter,
					// so index and state changes made by the service show here.
					playlist = servicePlaylist;
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
				// A pending refresh starts track 0 once the service is available.
				if (refreshPending)
				{
					playTrackAt(0);
					refreshPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects this screen's cache data file on the cache service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder baseBinder)
		{
			ServiceBinder binder = (ServiceBinder) baseBinder;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("Audio208527_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheServiceBound = false;
			playbackWatcher = null;
		}
	};

	/**
	 * Takes the accent from the toolbar theme when the background is -1, otherwise from the
	 * swatch, derives the secondary icon color from the theme, and tints every control.
	 */
	private void applyThemeColors(int swatchColorBackground)
	{
		if (swatchColorBackground == -1)
		{
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, themeId));
			}
		}
		else
		{
			accentColor = swatchColorBackground;
		}
		iconColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			// Without a resolvable toolbar theme, the icon color stays equal to the accent.
			iconColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, themeId), accentColor);
		}
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
		{
			time.setTextColor(accentColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null)
		{
			icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null)
		{
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null)
		{
			icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null)
		{
			timeTotal.setTextColor(accentColor);
		}
	}

	/**
	 * Records the pending request, then either asks for storage permission, showing a rationale
	 * first when the platform suggests one, or sets the sound immediately if already granted,
	 * mapping request type 3 to type 4.
	 */
	private void requestStoragePermission(final int requestType, final int trackId)
	{
		pendingRequestType = requestType;
		pendingRequestId = trackId;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show a rationale?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first, then request the permission again if the user agrees
				showConfirmDialog
					(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
								{
									// The request code is the pending type so
									// onRequestPermissionsResult can tell which sound type was
									// wanted.
									ActivityCompat.requestPermissions
									(
										Audio208527.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestType
									);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								{
									pendingRequestType = -1;
									pendingRequestId = -1;
									break;
								}
								default:
								{
									pendingRequestType = -1;
									pendingRequestId = -1;
									break;
								}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingRequestId = -1;
							}
						}
					);
			}
			else
			{
				ActivityCompat.requestPermissions
					(
						Audio208527.this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType
					);
			}
		}
		else
		{
			switch (requestType)
			{
			case 1:
				setAsRingtoneType(trackId, 1);
				break;
			case 2:
				setAsRingtoneType(trackId, 2);
				break;
			case 3:
				setAsRingtoneType(trackId, 4);
				break;
			}
			pendingRequestType = -1;
			pendingRequestId = -1;
		}
	}

	/**
	 * Records the pending request and, on confirmation, opens the system screen for this package;
	 * onActivityResult resumes the chain with CHANGE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackId)
	{
		pendingRequestType = requestType;
		pendingRequestId = trackId;
		showConfirmDialog
			(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
							startActivityForResult(intent, CHANGE_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingRequestType = -1;
							pendingRequestId = -1;
							break;
						}
						default:
						{
							pendingRequestType = -1;
							pendingRequestId = -1;
							break;
						}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingRequestId = -1;
					}
				}
			);
	}
	
	/**
	 * Maps sound types 1, 2 and 4 to their labels and throws for any other value.
	 */
	private String getTypeLabel(int type)
	{
		String typeLabel;
		switch (type)
		{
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
	 * Sends the track, playlist folder and sound type to SetRingtoneService after checking
	 * external storage is mounted, the index is valid, the track is not a live stream and, for
	 * type 1, that telephony exists; each failure shows its own toast.
	 */
	private void setAsRingtoneType(int trackId, int type)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			AudioItem ringtoneItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(trackId))
				{
					ringtoneItem = playlist.getItem(trackId);
				}
				if (ringtoneItem != null)
				{
					if (!ringtoneItem.type.isLiveStream())
					{
						// Type 1 is the phone ringtone, which needs telephony
						if (hasTelephony() || type != 1)
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the text even when no title view is found, so it is still saved and restored.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private void setTimeCurrentText(String text)
	{
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	private void setTimeTotalText(String text)
	{
		if (timeTotalView == null)
			timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null)
			timeTotalView.setText(text);
	}

	/**
	 * The same click listener serves both buttons, and callers tell them apart by switching on
	 * which.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.b(message)
			.a(clickListener)
			.b(clickListener)
			.setOnCancelListener(cancelListener)
			.b()
			.show()
		;
	}

	/**
	 * Shows exactly one of play and pause; pause appears only when playing is reported and this
	 * list is the one the service plays.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		// Show play or pause button based on Playing boolean flag
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Reuses a single toast and skips null or empty text.
	 */
	private void showToast(String toast)
	{
		if (toast != null && toast.length() > 0)
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.toast != null)
			{
				this.toast.setText(toast);
				this.toast.show();
			}
		}
	}

	/**
	 * A missing telephony manager counts as telephony present; PHONE_TYPE_NONE reports none.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return 
			telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Shows the progress view on the refresh item, or remembers the request until the menu is
	 * created.
	 */
	private void showRefreshIcon()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	void hideRefreshIcon()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds the "listening to" line: the title with artist, album and year in parentheses, then
	 * the uri when shown; title "Song", artist "Band", album "Live" gives "Song (Band, Live)". An
	 * empty title uses the uri alone.
	 */
	private String describeItem(AudioItem item)
	{
		String trackTitle = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				trackTitle = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					trackTitle += " (";
					if (hasArtist)
					{
						trackTitle += artist;
						if (hasAlbum)
						{
							trackTitle += ", " + album;
						}
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						trackTitle += album;
						if (hasYear)
						{
							trackTitle += ", " + year;
						}
					}
					else if (hasYear)
					{
						trackTitle += year;
					}
					trackTitle += ")";
				}
				if (item.showsUri())
				{
					if (trackTitle.length() > 0)
						trackTitle += " ";
					trackTitle += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackTitle = item.uri;
			}
		}
		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private CacheStatusTask cacheStatusTask;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int CHECKING_AUDIO_FILE = 3;
	/**
	 * Milliseconds between seek bar updates while playing.
	 */
	private static final int ProgressInterval = 1000;
	/**
	 * Each tick flips the elapsed-time view between visible and invisible; it is started on
	 * Playing, Stopped and Preparing and stopped on Paused and in onDestroy.
	 */
	private BlinkTimer blinkTask = new BlinkTimer
	(
		new Runnable()
		{
			@Override
			public void run()
			{
				if (timeCurrentView != null)
				{
					if (blinkVisible)
						timeCurrentView.setVisibility(View.VISIBLE);
					else
						timeCurrentView.setVisibility(View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);
	private boolean blinkVisible = false;

	/**
	 * Created with the activity on its thread, so runnables posted from info callbacks run there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Copies the service position into the bar and time text, then reposts itself only while the
	 * service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					boolean isPlaying = audioService.isPlaying();
					if (isPlaying)
						seekBar.postDelayed(progressUpdater, ProgressInterval);
				}
			}
		}
	};

	/**
	 * Request code used to recognise the return from the system write-settings screen.
	 */
	private static final int CHANGE_WRITE_SETTINGS = 50;

	/**
	 * Display rotation recorded in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
}
