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

public class Audio208520 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean sShowSplash = true;
	/**
	 * Holds -1 until onCreate fetches AppInfo.getDefaultColor once; the value is later passed to
	 * AppInfo.getAppName when share text falls back to the app name.
	 */
	int defaultColor = -1;
	private String statusText;
	/**
	 * The pending pair carries a ringtone request across a permission dialog or the system
	 * settings screen; -1 means nothing is pending. The type stored here is the menu group or
	 * request code 1 to 3, not the ringtone type, so it must go through setRingtoneWithPermission
	 * or onRequestPermissionsResult, which map 3 to 4.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Replaced in onStart by the value from PodcastPreferences, so this initial STREAM only lasts
	 * until the first start.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Static, so every instance of this activity shares one ParentChecker; isParentReachable asks
	 * it with the "material" argument.
	 */
	private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();
	private AudioService audioService;
	private Toast toast = null;

	/**
	 * themeColor tints the active controls and tintColor the shuffle and repeat indicators when
	 * they are off; applyThemeColors replaces both defaults before the screen is used.
	 */
	private int themeColor = 0xdfffffff;
	private int tintColor  = 0xdfffffff;
	private int toolbarColor;

	/**
	 * serviceBinding is set as soon as bindService is called, before the connection arrives, so
	 * onStart does not bind twice and onStop still unbinds a connection that is still in progress.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate both the items added in onCreateTrackMenu and the handling in
	 * onContextItemSelected, so turning one off removes the item and ignores a stale selection of
	 * it.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuOption = true;
	/**
	 * Flipped on each blink tick after it is applied, so the current-time label alternates between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private boolean cacheServiceBound;
	/**
	 * Null until cacheServiceConnection connects; menu actions fall back to starting
	 * AudioCacheService with intents when it is null, and CacheSyncTask does nothing without it.
	 */
	private AudioCacheService cacheService;
	private CacheSyncTask cacheSyncTask;
	private CacheInfo pendingLoadTask;

	/**
	 * Text shown by the track info dialog (id 2); these fields are written by fillStreamInfo or
	 * the track info callback, read by onPrepareDialog, and saved in onSaveInstanceState so the
	 * dialog can be rebuilt after recreation.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null only between showDialog(3) and the result. If
	 * it survives into a restored Bundle, onCreate loads the playlist with a max age of 0.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Stream address whose metadata fetch failed with code -1 or -3; declared volatile so a write
	 * from any thread is visible to later reads, and canFetchStreamInfo refuses this address.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * The activity's own playlist. After onServiceConnected finds an equivalent playlist in the
	 * service it refers to that very object, so index and state changes are shared with the
	 * player.
	 */
	private Playlist playlist;

	/**
	 * Created with the activity, so posted runnables run on the thread that built it; dialog work
	 * from task callbacks is routed through it.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * When the binding completes, this stores the service, refreshes the seek bar, shows the
	 * blinking time for a paused player and reconciles playlists. If the service has no playlist,
	 * or an empty one, it is given this screen's playlist. If it already holds an equivalent one
	 * (isSameAs), the activity and adapter switch to the service's object instead.
	 * getCacheCheckRequired returns false, so auto-play is turned off in both branches.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Assumes the binder is the ServiceBinder that AudioService returns; the service is
			// taken from its serviceReference.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			// A player that was already paused before binding gets the blinking time display
			// straight away, without waiting for a STATE_CHANGED broadcast.
			if(audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if(playlist!=null && audioService!=null) {
				Playlist matchedPlaylist = audioService.getPlaylist();
				if(matchedPlaylist == null || matchedPlaylist.size()==0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(getCacheCheckRequired());
				} else {
					// Adopting the service's object means later calls such as
					// playlist.setCurrentIndex or shuffle act on the list the service is playing
					// from, rather than on a copy.
					if(playlist.isSameAs(matchedPlaylist)) {
						playlist = matchedPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(getCacheCheckRequired());
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(matchedPlaylist);
					}
				}
				// Plays the first track once the service exists, then clears the flag so the
				// automatic start happens only once.
				if(pendingPlaylistRefresh) {
					playTrack(0);
					pendingPlaylistRefresh = false;
				}
			}

			updateModeIndicators();
		}

		// Only the flag is cleared; audioService keeps its last reference, and receivers and click
		// handlers test audioService, not serviceBound.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, it stores the cache service and selects the "Audio208520_cache.dat" file. On
	 * disconnect, it clears the bound flag and drops pendingLoadTask.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			cacheService.selectFile("Audio208520_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingLoadTask = null;
		}
	};

	// Toggles the current time label on and off while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView is looked up lazily by setCurrentTime, so a tick that comes before
			// the first time update finds it null and does nothing, leaving blinkVisible
			// unchanged.
			if(currentTimeView != null) {
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				// With blinkVisible false, the first tick hides the label and sets true; the next
				// shows it and sets false, and so on.
				blinkVisible = !blinkVisible;
			}
		}
	});

	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Polls the service once a second to move the seek bar and time label. A position of -1 means
	 * none is known and shows "0:00". It reposts itself only while isPlaying is true, so pausing
	 * or stopping ends the loop without an explicit cancel.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService!=null) {
				if (progressBar != null) {
					int currentTime = audioService.getPosition();

					if (currentTime != -1) {
						progressBar.setProgress(currentTime);
						setCurrentTime(formatTime(currentTime));
					} else {
						progressBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for an item: the title followed by the non-empty
	 * artist, album and year in parentheses, joined with ", ", then the uri when showsUri is true.
	 * For example title "T", no artist, album "B" and year "Y" gives "T (B, Y)". With no title,
	 * the uri alone is used without the showsUri check, and a null item or one with neither title
	 * nor uri gives "".
	 */
	private String describeItem(AudioItem item) {
		String text;
		if(item != null) {
			text = item.title;
			if(text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if(hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if(hasArtist) {
						details = details + artist;
						if(hasAlbum)
							details = details + ", " + album;
						if(hasYear)
							details = details + ", " + year;
					} else if(hasAlbum) {
						details = details + album;
						if(hasYear)
							details = details + ", " + year;
					} else if(hasYear) {
						details = details + year;
					}
					text = details + ")";
				}
				// The title is non-empty on this path, so the space separator is always added
				// before the uri.
				if(item.showsUri()) {
					if(text.length() > 0)
						text = text + " ";
					text = text + item.uri;
				}
			} else {
				String url = item.uri;
				if(url != null && url.length() > 0)
					text = item.uri;
				else
					text = "";
			}
		} else {
			text = "";
		}
		// A non-empty result is wrapped in the listening_to string; an empty one stays empty.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Records the request, then makes sure WRITE_EXTERNAL_STORAGE is granted before setting the
	 * sound. If the permission is already granted, the sound is set at once and the pending pair
	 * is cleared. Otherwise the permission is requested, after an explanation dialog when the
	 * platform asks for a rationale, and the rest happens in onRequestPermissionsResult.
	 */
	private void setRingtoneWithPermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;
		if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The request code is the pending menu code (1 to 3), so
								// onRequestPermissionsResult can tell which sound type to set when
								// the answer comes back.
								ActivityCompat.requestPermissions(Audio208520.this,
										new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// The platform needs no rationale here, so the system permission prompt is shown
				// directly; the result comes back under the same request code.
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		} else {
			// Maps the menu code to the ringtone type that setRingtone and getRingtoneTypeName
			// accept: 1 goes to 1, 2 goes to 2, and 3 goes to 4. Any other code sets nothing.
			switch(requestCode) {
				case 1:
					setRingtone(index, 1);
					break;
				case 2:
					setRingtone(index, 2);
					break;
				case 3:
					setRingtone(index, 4);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Fills the info-dialog fields for a live stream. With metadata, the title gets the current
	 * song after two line separators, and the stream section lists online status, current and
	 * unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
	 * cleared in every case, and the description comes from the item.
	 */
	private void fillStreamInfo(AudioItem item, TrackResult metadata) {
		// Compared by reference, not content. Only the exact object from TrackResult.empty()
		// counts as no data.
		if(metadata != null && metadata != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(metadata.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			else
				trackInfoTitle = item.title;
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Finishes a stream info request. Clearing the task and pending item first stops
	 * onSaveInstanceState from saving a finished fetch. The dialog work is posted to the handler,
	 * so it runs on the handler's thread even when the callback comes from elsewhere, and it swaps
	 * the progress dialog (3) for the info dialog (2).
	 */
	void showStreamInfo(final AudioItem item, final TrackResult metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillStreamInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					canFetchStreamInfo(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and uses themeColor. SEQUENTIAL and any other mode reset
	 * the shuffle icon and use tintColor, so the indicator looks inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(button != null) {
			switch(mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the activity's playlist (shuffling it for SHUFFLE), then to the
	 * service's playlist, stores the mode name under PLAYLIST_MODE and shows message when it is
	 * non-empty. The menu callers pass null, so they show no toast; the indicator button passes a
	 * text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = mode;
			if(mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist audioServicePlaylist;
		if(audioService!=null)
			audioServicePlaylist = audioService.getPlaylist();
		else
			audioServicePlaylist = null;

		if(audioServicePlaylist!=null) {
			audioServicePlaylist.shuffleMode = mode;

			// The service's list is reshuffled only when the activity has no playlist or
			// hasSameOrder says the two orders differ, so a list that already matches the
			// activity's freshly shuffled order is left alone.
			if(mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true))
				audioServicePlaylist.shuffle();
		}

		updateShuffleIndicator(mode);

		SharedPreferences activityPrefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
		if(activityPrefs!=null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if(editor!=null) {
				// The stored value is the enum name, which getShuffleMode turns back with valueOf;
				// commit writes synchronously before the toast.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * OFF and unknown modes show the plain repeat icon in tintColor; ONE_TRACK shows the
	 * repeat-one icon and ALL_TRACKS the plain icon, both in themeColor, so any active mode stands
	 * out.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if(view != null) {
			switch(mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sets the repeat mode on the service and on the activity's playlist when each exists, updates
	 * the indicator, stores the name under REPEAT_MODE in the same preferences file as the shuffle
	 * mode, and toasts message if it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(mode);
		if(playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIndicator(mode);

		SharedPreferences activityPrefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
		if(activityPrefs!=null) {
			SharedPreferences.Editor editor = activityPrefs.edit();
			if(editor!=null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Shows an AlertDialog with the given message; the callers' click listeners tell the buttons
	 * apart by the which argument, and dismissing the dialog goes to cancelListener, which clears
	 * the pending request.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).b(message).a(listener).b(listener).setOnCancelListener(cancelListener).b().show();
	}

	/**
	 * The stored preference wins: getString falls back to OFF's name, so a non-null preferences
	 * object always yields a mode, and valueOf throws IllegalArgumentException for a stored name
	 * that is not a RepeatMode. The playlist, then the service, then OFF are used only when no
	 * preferences object is returned.
	 */
	Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences activityPrefs =
				getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
		if(activityPrefs!=null) {
			repeatMode = Playlist.RepeatMode.valueOf(activityPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if(repeatMode==null) {
			if(playlist!=null) {
				repeatMode = playlist.repeatMode;
			} else if(audioService!=null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default name.
	 */
	Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences activityPrefs =
				getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", MODE_PRIVATE);
		if(activityPrefs!=null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(activityPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if(shuffleMode==null) {
			if(playlist!=null) {
				shuffleMode = playlist.shuffleMode;
			} else if(audioService!=null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * True only with a connected cache service, a non-empty url, and an existing file at the local
	 * path the cache service reports for that url.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getLocalPath(url)).exists();
	}

	/**
	 * False for a null url or for the one address recorded in lastBadHtml, so a stream that failed
	 * once is not fetched again.
	 */
	private boolean canFetchStreamInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	private static String formatTime(int time) {
		return TimeFormatter.format(time);
	}

	/**
	 * Asks the user to let the app change system settings before a sound can be set. The positive
	 * button opens the system write-settings screen for this package with request code 50; the
	 * pending pair stays set while that screen is open, and onActivityResult resumes from it. The
	 * negative button, other choices and cancel clear the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRingtoneType = requestCode;
		pendingTrackIndex = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
						startActivityForResult(intent, 50);
						break;
					}
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	// Hands the newly loaded playlist to the service, keeping its current track where possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Playlist.prepare is called first. When the service's list already isEqualTo the
		// activity's, only the player state is copied. Otherwise the new list is handed over only
		// if it isSameAs the service's list, and it takes over the current track. Callers assign
		// playlist before calling, so playlist and newPlaylist are the same object here. When the
		// service has no playlist, the new one is handed over directly.
		if(audioService!=null && newPlaylist!=null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist!=null) {
				Playlist.prepare();
				if(!servicePlaylist.isEqualTo((Object) playlist)) {
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					// The service's own index is trusted only if it points at the item the service
					// reports as current. Otherwise the current item is looked up in the new list,
					// first as an item and then by uri; for example an index of -1 with a current
					// item at position 5 of the new list gives 5.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex==-1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem audio = audioService.getCurrentItem();
						if(audio!=null) {
							trackIndex = newPlaylist.indexOf(audio);
							if(trackIndex==-1)
								trackIndex = newPlaylist.indexOf(audio.uri);
						} else {
							trackIndex = -1;
						}
					}

					// An index not found (-1) or out of range leaves the new list's current index
					// unchanged.
					if(newPlaylist.isValidIndex(trackIndex))
						newPlaylist.setCurrentIndex(trackIndex);
				}
				// Copies the service's playback state so the rows and savePosition reflect what
				// the player is doing.
				newPlaylist.playerState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reuses one Toast created with empty text, so a new message replaces the text of the shown
	 * toast instead of queuing another one; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Constant false; every caller passes it to setAutoPlay, so reconnecting or loading never
	 * starts playback through this flag.
	 */
	private static boolean getCacheCheckRequired() {
		return false;
	}

	/**
	 * A color of -1 means "use the theme": themeColor is read from the toolbar_theme attribute, or
	 * keeps its old value when that attribute resolves to 0. tintColor starts equal to themeColor
	 * and becomes a secondary color derived from the toolbar theme when it resolves. The play,
	 * pause, previous and next buttons and the three text labels get themeColor, and the shuffle
	 * and repeat indicators get tintColor. The indicator methods later retint these by mode.
	 */
	private void applyThemeColors(int color) {
		int toolbarTheme;
		if(color == -1) {
			toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(toolbarTheme != 0) {
				themeColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarTheme));
			}
		} else {
			themeColor = color;
		}
		tintColor = themeColor;

		toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0) {
			tintColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarTheme), themeColor);
		}

		ImageView view = (ImageView)findViewById(R.id.play);
		if(view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.pause);
		if(view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView)findViewById(R.id.track_title);
		if(text!=null) {
			text.setTextColor(themeColor);
		}
		text = (TextView)findViewById(R.id.time_current);
		if(text!=null)
			text.setTextColor(themeColor);

		view = (ImageView)findViewById(R.id.prev);
		if(view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.next);
		if(view!=null)
			view.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_shuffle);
		if(view!=null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView)findViewById(R.id.indicator_repeat);
		if(view!=null)
			view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		text = (TextView)findViewById(R.id.time_total);
		if(text!=null)
			text.setTextColor(themeColor);
	}

	/**
	 * Checks for sounds that cannot be set and shows a long toast for each: no mounted external
	 * storage, no playlist, an invalid index, a live stream, or a ringtone (type 1) on a device
	 * without telephony. Otherwise it starts SetRingtoneService with the item, the playlist folder
	 * and the type.
	 */
	private void setRingtone(int index, int type) {
		if("mounted".equals(Environment.getExternalStorageState())) {
			if(playlist != null) {
				AudioItem audio;
				if(playlist.isValidIndex(index))
					audio = playlist.getItem(index);
				else
					audio = null;

				if(audio != null) {
					if(audio.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if(!hasTelephony() && type == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audio);
						intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Accepts only the ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything
	 * else, so callers must pass the mapped type and not the menu code 3.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch(type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Stores the text in statusText so it can be saved across recreation and compared by the
	 * receiver. titleView is looked up again after playTrack or onStop clear it, and updateSeekBar
	 * treats a null titleView as a sign to refresh the text.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if(titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null)
			titleView.setText(text);
	}

	/**
	 * Turns service broadcasts into UI changes, and does nothing unless the service holds this
	 * screen's playlist, so playback started from another playlist leaves this screen alone.
	 * STATE_CHANGED must carry a PlaybackState name in its STATE extra, since valueOf throws on a
	 * null or unknown value.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String text;
			if(isPlayingCurrentPlaylist()) {
				if("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
					String stateExtra = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
					intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
					switch (state) {
						// Preparing shows the now-playing text and the pause button, stops
						// blinking, and resets the progress to zero before the new track's
						// position is known.
						case Preparing:
							if (audioService != null) {
								setStatusText(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);

							stopBlinking();

							if (progressBar != null)
								progressBar.setProgress(0);

							setCurrentTime("0:00");

							break;
						// Stopped clears the title unless it already shows the no_track text, so
						// that placeholder survives a stop.
						case Stopped:
							resetProgress();

							updatePlayPauseButtons(false);

							stopBlinking();

							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setStatusText("");
							}

							break;
						case Playing:
							// updateSeekBar reads duration and position again and restarts the
							// once-a-second progress polling, which ended itself when playback
							// paused.
							updateSeekBar();

							updatePlayPauseButtons(true);

							stopBlinking();

							break;
						case Paused:
							updatePlayPauseButtons(false);

							startBlinking();

							break;
						default:
							break;
					}

					// Every state change redraws the whole list so the rows show the new playback
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else if("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)){
					if (progressBar != null) {
						int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						progressBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
				} else if("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)){
					text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
					if(text==null || text.length()==0)
						text = getString(R.string.no_track);
					else {
						if(audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped) {
							if(statusText != null && !statusText.equals(getString(R.string.no_track))){
								text = "";
							}
						}
					}

					setStatusText(text);
				} else if(!"com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)
						&& "com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)){
					text = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
					if(text!=null) {
						setStatusText(text);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if(!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's one, a failed load starts an expansion from resources, and an expansion error
	 * stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field changes: the new list is pushed to the service
				// only if the service exists and either has no playlist or holds one equivalent to
				// the old activity playlist. A true value therefore implies audioService is
				// non-null when it is used below.
				boolean updateServicePlaylist = true;

				if(audioService==null
						|| audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist))
					updateServicePlaylist = false;

				// The modes are read before the field is replaced so the stored user choice, not
				// whatever the file had, is applied to the loaded list.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				// The manager hands the result over through its static current playlist, not
				// through the broadcast extras; a null result leaves the screen unchanged.
				Playlist playlistFromFile = Audio208520_PlaylistManager.getCurrentPlaylist();

				if(playlistFromFile!=null) {
					playlist = playlistFromFile;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					// Saving right after loading writes the list back with the modes just applied.
					savePlaylist();

					if(updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateSeekBar();

					if(audioService!=null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A load that found no usable saved file falls back to building the playlist from
				// resources through the manager.
				expandPlaylist();
			} else if("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handling as PLAYLIST_LOADED but without saving, since the expand request
				// already asks the manager to save, and without the seek bar and blink refresh;
				// the spinner stops even when no playlist came back.
				boolean updateServicePlaylist = true;

				if(audioService==null
						|| audioService.getPlaylist()!=null && !audioService.getPlaylist().isSameAs(playlist))
					updateServicePlaylist = false;

				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

				Playlist playlistFromFile = Audio208520_PlaylistManager.getCurrentPlaylist();

				if(playlistFromFile!=null) {
					playlist = playlistFromFile;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateModeIndicators();

					if(updateServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if(!"com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if(status!=null) {
					PlaylistStatus s = PlaylistStatus.valueOf(status);
					switch (s) {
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
	 * Set from Playlist.isExpandable on the track arrays; it decides between loading through the
	 * manager and building directly, and whether onStop saves and onRestart reloads. It is kept in
	 * the saved Bundle.
	 */
	private boolean playlistExpandable;
	private boolean pendingPlaylistRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingConfiguration;
	/**
	 * The manager saves the playlist it holds statically, so that is set before the SAVE intent is
	 * sent, naming Audio208520_playlist.json as the file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.SAVE", null
					, this, Audio208520_PlaylistManager.class);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208520_playlist.json");
		Audio208520_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Sets up the controls and list, restores the info-dialog and refresh state from the Bundle,
	 * and then obtains a playlist in one of three ways. If the manager is already loading or
	 * expanding, no new request is made. If the playlist is expandable, a load is requested.
	 * Otherwise the list is built synchronously from resources. Theme colors are applied last,
	 * once the views exist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewStub ctrlStub;

		setToolbarTitle(R.string.Audio208520_activity_title);
		ctrlStub = (ViewStub)findViewById(R.id.music_controls);
		if(ctrlStub != null) {
			ctrlStub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID lets the inflated controls keep their own id instead of taking the
			// stub's.
			ctrlStub.setInflatedId(View.NO_ID);
			View ctrls = ctrlStub.inflate();
			if(ctrls==null)
				ctrlStub.setVisibility(View.GONE);
		}

		if(playButton ==null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton !=null)
			playButton.setOnClickListener(this);
		if(pauseButton ==null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton !=null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton!=null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton!=null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton!=null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton!=null)
			repeatButton.setOnClickListener(this);

		// Used without a null check, so the layout must contain R.id.recycler; many later methods
		// also call recyclerView.getAdapter() directly.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(defaultColor==-1) {
			defaultColor = AppInfo.getDefaultColor(this);
		}

		boolean getTrackInfo = false;
		if(savedInstanceState!=null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must stay identical to the one written in
			// onSaveInstanceState, or the failed address is lost on recreation.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem !=null)
				getTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if(statusText !=null)
				setStatusText(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		pendingPlaylistRefresh = false;

		// A busy manager will broadcast its result later, so only the expandability flags are
		// computed (and only on a fresh start, keeping restored values otherwise) and the spinner
		// is resumed when an expansion is running.
		if(Audio208520_PlaylistManager.isLoadingOrExpanding(this)) {
			if(savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio208520_track_types, R.array.Audio208520_track_files);

			if (Audio208520_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208520_track_types, R.array.Audio208520_track_files);

			if(playlistExpandable) {
				needRefreshAction = true;
				// A max age of 0 is used when a track info dialog was open or being fetched,
				// otherwise 86400000 ms, which is one day; the result comes back as
				// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist((showingTrackInfo || getTrackInfo)?0L:86400000L);
			} else {
				// Builds the playlist synchronously from the file, title, description and type
				// arrays with the same key used by expandPlaylist, applying the stored shuffle and
				// repeat modes and this class's name as owner.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208520/playlist_684916_633959_208520";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio208520_track_files,
						R.array.Audio208520_track_titles, R.array.Audio208520_track_descriptions,
						R.array.Audio208520_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();

				refreshAdapter();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout llayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadInto(this, llayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display !=null) {
			// The rotation is recorded once here and not read again in this class.
			lastRotation = display.getRotation();
		}

		applyThemeColors(-1);
	}

	/**
	 * Whether the refresh action is kept in the options menu; set for expandable playlists and
	 * kept in the saved Bundle.
	 */
	private boolean needRefreshAction;

	/**
	 * Creates the adapter on the first call, with this activity as click and menu listener, and
	 * afterwards only swaps its playlist. It then scrolls to the position savePosition stored
	 * under "listIndex". If a refresh is pending and the service exists, track 0 is played when
	 * the player is stopped, or paused on another playlist (&& binds tighter than ||).
	 */
	private void refreshAdapter() {
		if(recyclerView!=null) {
			if(recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208520));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if(adapter != null)
					adapter.setPlaylist(playlist);
			}

			// restore position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				int index = prefs.getInt("listIndex", 0);

				if(layoutManager !=null)
					layoutManager.scrollToPosition(index);
			}

			if (pendingPlaylistRefresh && playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				boolean isPlaylistPlaying = playlist.isSameAs(servicePlaylist);

				if(audioService.isStopped() || audioService.isPaused() && !isPlaylistPlaying) {
					playTrack(0);
				}

				pendingPlaylistRefresh = false;
			}
		}
	}

	/**
	 * Asks the playlist manager to load Audio208520_playlist.json if it is not older than maxAge
	 * milliseconds.
	 */
	private void loadPlaylist(long maxAge) {
		Intent loadIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.LOAD", null
				, this, Audio208520_PlaylistManager.class);
		loadIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208520_playlist.json");
		loadIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Seeds the manager's static playlist with an expander-built list carrying the same key, modes
	 * and owner, then asks it to expand from the four resource arrays and save to the playlist
	 * file afterwards. The spinner starts now, or once the menu exists.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.EXPAND", null
				, getApplicationContext(), Audio208520_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208520/playlist_684916_633959_208520";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio208520_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208520_track_files);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208520_track_titles);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208520_track_descriptions);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208520_track_types);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208520_playlist.json");
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Stores the first fully visible row, falling back to 0 when none is, together with the
	 * playlist's player state name and current index, in this activity's own preferences;
	 * refreshAdapter reads "listIndex" back.
	 */
	private void savePosition() {
		if(layoutManager!=null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if(index == RecyclerView.NO_POSITION)
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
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
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, which onContextItemSelected reads back. The info entry
	 * needs a non-null item, and the ringtone entry needs telephony.
	 */
	@Override
	public void onCreateTrackMenu(ContextMenu menu, int index) {
		if(playlist != null && playlist.isValidIndex(index)) {
			AudioItem audio = playlist.getItem(index);
			if(audio != null) {
				menu.setHeaderTitle(audio.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(ringtoneMenuEnabled && hasTelephony())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if(notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if(alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if(shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches a context-menu action by group id, using the item id as the track index; an id of
	 * -1 and unknown groups go to the superclass. For groups 1 to 3, the write-settings permission
	 * comes first and the storage permission after, each through its own dialog flow.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		boolean handled;
		if(itemId != -1) {
			switch(item.getGroupId()) {
				case 1:
					if(ringtoneMenuEnabled) {
						if(canWriteSettings())
							setRingtoneWithPermission(1, itemId);
						else
							requestWriteSettingsPermission(1, itemId);
					}
					break;
				case 2:
					if(notificationMenuEnabled) {
						if(canWriteSettings())
							setRingtoneWithPermission(2, itemId);
						else
							requestWriteSettingsPermission(2, itemId);
					}
					break;
				case 3:
					if(alarmMenuEnabled) {
						if(canWriteSettings())
							setRingtoneWithPermission(3, itemId);
						else
							requestWriteSettingsPermission(3, itemId);
					}
					break;
				case 4:
					if(shareMenuEnabled) {
						Intent intent;
						if(playlist != null) {
							AudioItem audio = playlist.getItem(itemId);
							if(audio != null) {
								String message = describeItem(audio);
								if(message.length() == 0)
									message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								intent = null;
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							intent = null;
						}
						if(intent != null)
							startActivity(intent);
					}
					break;
				// Group 6 only records the item and shows the progress dialog; onPrepareDialog for
				// id 3 starts the actual fetch.
				case 6:
					if(playlist != null) {
						AudioItem audio = playlist.getItem(itemId);
						if(audio != null) {
							audio.type.isLiveStream();
							pendingTrackInfoItem = audio;
							showDialog(3);
						}
					}
					break;
				// Groups 11 and 12 start a cache download for a downloadable, non-live item, with
				// the third argument and the AUTOPLAY extra true for 11 and false for 12; without
				// a bound cache service the same request goes out as an intent.
				case 11:
					if(playlist != null) {
						AudioItem audio = playlist.getItem(itemId);
						if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.startDownload(audio.uri, false, true);
							} else {
								Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audio.uri);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
								startService(intent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					if(playlist != null) {
						AudioItem audio = playlist.getItem(itemId);
						if(audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
							if(cacheService != null) {
								cacheService.startDownload(audio.uri, false, false);
							} else {
								Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audio.uri);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case 13:
					if(playlist != null && cacheService != null) {
						AudioItem audio = playlist.getItem(itemId);
						if(audio != null)
							cacheService.cancelDownload(audio.uri);
					}
					break;
				case 14:
					playTrack(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrack(itemId);
					buildEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause (16) and stop (17) act only when the chosen row is the current track of
				// the playlist the service is playing, and auto-play is switched off first.
				case 16:
					if(audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if(audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Group 18 rewinds: the current track of the playing list is sought to 0, and its
				// stored cache progress is reset too; a track that is not playing only has its
				// cache progress reset. The list is redrawn when either happened.
				case 18:
					if(audioService != null && playlist != null) {
						boolean changed;
						if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
							audioService.startIndex = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if(cacheService != null)
								cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else if(cacheService != null) {
							cacheService.setProgress(playlist.getUri(itemId), 0);
							changed = true;
						} else {
							changed = false;
						}
						if(changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				// Group 19 deletes the cached copy through the bound cache service, or through a
				// DELETE intent to AudioCacheService when none is bound.
				case 19:
					if(playlist != null) {
						AudioItem audio = playlist.getItem(itemId);
						if(audio != null) {
							if(cacheService != null) {
								cacheService.deleteItem(audio.uri);
							} else {
								Intent intent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audio.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState; its button and cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running info task and removes the
	 * dialog, so the next showDialog(3) creates it anew.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface di, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						showingTrackInfo = false;
					}
				}).b();
				break;
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface di) {
						if(trackInfoTask != null) {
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if(shareMenuOption) {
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

		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed (startProgressWhenReady) is started now that the item is available.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(startProgressWhenReady)
				startRefreshAnimation();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Stops the blink timer and cancels any running info task, so their callbacks no longer act on
	 * this screen, then drops the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (blinkController != null) {
			blinkController.stop();
		}
		if(trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Checks the submenu entries that match the stored modes; any shuffle mode other than
	 * SEQUENTIAL checks the "on" entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if(menuItem!=null) {
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu!=null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				int itemId;

				switch(shuffleMode) {
					case SEQUENTIAL:
						itemId = R.id.shuffle_mode_off;
						break;
					default:
						itemId = R.id.shuffle_mode_on;
						break;
				}

				menuItem = submenu.findItem(itemId);
				if(menuItem!=null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if(menuItem!=null) {
			SubMenu submenu = menuItem.getSubMenu();
			if(submenu!=null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();

				int itemId;

				switch(repeatMode) {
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

				menuItem = submenu.findItem(itemId);
				if(menuItem!=null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		String message;
		Intent intent;

		switch(item.getItemId()) {
			// Prefers the service's now-playing text when it has a track, ignoring the no_track
			// placeholder and adding the uri when the current item shows it. Otherwise it
			// describes the playlist's current item. If both give nothing, the text names the app.
			case R.id.share:
				message = "";

				if(audioService!=null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if(title != null && title.length()>0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}

					AudioItem audio = audioService.getCurrentItem();
					if(audio!=null) {
						if(audio.showsUri()) {
							if(message.length()>0)
								message += " ";
							message += audio.uri;
						}
					}
				} else if(playlist!=null && playlist.getCurrentIndex()!=-1){
					message = describeItem(playlist.getCurrentItem());
				}

				if(message.length()==0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if(audioService!=null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.refresh:
				savePosition();

				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// The shuffle entries return false, so the superclass's onOptionsItemSelected is also
			// called; the repeat entries do the same only when there is no playlist.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist!=null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Lower-cases "Audio" and appends "_event", so the result is "audio_event".
	 */
	private static String buildEventName() {
		String eventName = "Audio";

		eventName = eventName.toLowerCase();

		eventName += "_event";

		return eventName;
	}

	/**
	 * Binds AudioService with a START intent and BIND_AUTO_CREATE, which creates the service if
	 * needed, unless a binding exists or is in progress. It then registers the three receivers
	 * once each and refreshes the seek bar, which stays disabled until the service connects.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if(!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null
					, this, AudioService.class);
			intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		if(audioServiceReceiver==null) {
			IntentFilter intentFilter =
					new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver!=null)
				registerReceiver(audioServiceReceiver, intentFilter);
		}

		if(ringtoneReceiver==null) {
			IntentFilter intentFilter =
					new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver!=null)
				registerReceiver(ringtoneReceiver, intentFilter);
		}

		if(playlistReceiver==null) {
			IntentFilter intentFilter =
					new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver!=null)
				registerReceiver(playlistReceiver, intentFilter);
		}

		updateSeekBar();
	}

	/**
	 * Play hands this screen's playlist to the service and starts it at the current index, or 0
	 * without a playlist. Previous and next go to the service when it holds this playlist;
	 * otherwise they only move the local playlist's cursor and redraw the list. Shuffle toggles,
	 * and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each change.
	 */
	@Override
	public void onClick(View view) {
		if(view!=null) {
			int id = view.getId();
			if(id==R.id.play) {
				if(audioService!=null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null
							, this, audioService.getClass());
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(intent);
					buildEventName();
					getActivityTitleForAnalytics();
				}
			} else if(id==R.id.pause) {
				if(audioService!=null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if(id==R.id.stop) {
				if(audioService!=null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if(id==R.id.prev) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.next) {
				if(isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if(id==R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if(shuffleMode ==Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if(id==R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
	 * Negative positions are ignored.
	 */
	@Override
	public void onItemClick(int track) {
		if(track >= 0) {
			playTrack(track);
			buildEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Marks the track current, then starts it only when the adapter has an item at that position
	 * and the service reference exists. The playlist is handed over with auto-play off and the
	 * TRACK_INDEX extra. titleView is cleared so updateSeekBar refreshes the title; a service
	 * reference left from a dropped connection is bound again with the play intent.
	 */
	private void playTrack(final int track) {
		if(playlist!=null)
			playlist.setCurrentIndex(track);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audio = null;
		if (adapter != null) {
			audio = (AudioItem) adapter.getItem(track);
		}
		if(audio!=null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null
					, this, audioService.getClass());
			intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", track);
			startService(intent);
			titleView = null;
			if(!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Fetches the seek bar again each time, because onStop clears it. The bar is enabled only
	 * while the service holds this playlist. Its maximum is the duration, a position or duration
	 * of -1 is shown as "0:00", and polling restarts while playing. User drags seek the player and
	 * update the time label.
	 */
	private void updateSeekBar() {
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(progressBar!=null) {
			if(audioService!=null && isPlayingCurrentPlaylist()) {
				progressBar.setEnabled(true);

				if(audioService.hasTrack()) {
					progressBar.setMax(audioService.getDuration());
					if(titleView==null)
						setStatusText(audioService.getNowPlayingText());

					int position = audioService.getPosition();

					if(position == -1) {
						progressBar.setProgress(0);
						setCurrentTime("0:00");
					} else {
						progressBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}

					int duration = audioService.getDuration();
					if(duration != -1)
						setTotalTime(TimeFormatter.format(duration));
					else
						setTotalTime("0:00");

					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, 1000);
					}
				} else
					progressBar.setProgress(0);

				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if(fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}

							setCurrentTime(formatTime(progress));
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
			} else {
				progressBar.setEnabled(false);
			}
		}
	}

	/**
	 * Set in onCreate and used by many methods without a null check on recyclerView.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private void setTotalTime(String timeString) {
		if(totalTimeView==null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if(totalTimeView!=null)
			totalTimeView.setText(timeString);
	}

	private void setCurrentTime(String timeString) {
		if(currentTimeView==null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView!=null)
			currentTimeView.setText(timeString);
	}

	/**
	 * Reports whether the service currently holds a playlist equivalent to this screen's
	 * (isSameAs), whatever the playback state; it is false before the service connects or when
	 * there is no playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean status = false;

		if(audioService!=null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSameAs(servicePlaylist)) {
					status = true;
				}
			}
		}

		return status;
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Forces the label visible after stopping the timer, so a blink that ended while hidden does
	 * not leave the time invisible.
	 */
	private void stopBlinking() {
		if(blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if(blinkController != null)
			blinkController.start();
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE is treated as a
	 * device that cannot hold a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void resetProgress() {
		if(progressBar == null)
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(progressBar != null)
			progressBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * The pause button shows only when the caller reports playing or preparing and the service
	 * holds this playlist; otherwise the play button shows. Exactly one of the two is visible when
	 * both exist.
	 */
	private void updatePlayPauseButtons(boolean playingOrPreparing) {
		boolean playing = false;
		if(playingOrPreparing && isPlayingCurrentPlaylist())
			playing = true;

		if(playButton ==null)
			playButton = (ImageButton) findViewById(R.id.play);
		if(playButton !=null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if(pauseButton ==null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton !=null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Request code 50 returns from the write-settings screen. If permission is now granted and a
	 * request is pending, the flow resumes at the storage-permission step; otherwise the pending
	 * pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 50) {
			if(canWriteSettings()) {
				if(pendingRingtoneType != -1 && pendingTrackIndex != -1)
					setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For dialog 2 each section (artist, album, year, stream, description) shows its heading,
	 * divider and text only when its value is non-empty, and an empty title shows
	 * track_has_no_title. For dialog 3 this starts the info fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if(id == 2) {
			if(showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if(titleText != null) {
					if(trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleText.setText(trackInfoTitle);
					else
						titleText.setText(getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0) {
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null) {
							// restore the scroll position once the text has been laid out
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if(id == 3) {
			final AudioItem audio = pendingTrackInfoItem;
			if(audio != null) {
				// Live streams use HtmlTask unless the address already failed, in which case the
				// dialog opens at once with empty metadata.
				if(audio.type.isLiveStream()) {
					if(canFetchStreamInfo(audio.uri)) {
						pendingTrackInfoItem = audio;
						HtmlTask metadataTask = new HtmlTask(new HtmlTask.ItemCallback() {
							@Override
							public void onResult(TrackResult metadata) {
								showStreamInfo(audio, metadata);
							}
							// Codes -1 and -3 keep the stream's address, so it isn't asked again.
							@Override
							public void onError(String url, int code) {
								if(code == -1 || code == -3)
									lastBadHtml = url;
							}
						});
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[]{audio.uri});
					} else {
						showStreamInfo(audio, TrackResult.empty());
					}
				} else {
					pendingTrackInfoItem = audio;
					// The callback runs when file tag reading finishes. It closes the progress
					// dialog and uses the tag title, falling back to the item's title. A null info
					// gives empty album, artist and year, while null fields inside info stay null,
					// and onPrepareDialog hides null values just like empty ones.
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
							if(info != null && info.title != null && info.title.length() > 0)
								trackInfoTitle = info.title;
							else
								trackInfoTitle = audio.title;
							trackInfoAlbum = info != null ? info.album : "";
							trackInfoArtist = info != null ? info.artist : "";
							trackInfoYear = info != null ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = audio.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};
					if(audio.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String url = audio.uri;
							String folder = playlist != null ? playlist.folder : null;
							// Assets are opened relative to the playlist folder when one is set,
							// for example folder "f" and uri "a.mp3" give "f/a.mp3"; an empty or
							// missing folder uses the uri as is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if(handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillStreamInfo(audio, TrackResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask urlTask = new FileTrackInfoTask(listener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{audio.uri});
					}
				}
			} else if(handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithPermission, and a grant sets the sound with the mapped
	 * type, 3 becoming 4; a denial sets nothing. The pending pair is cleared afterwards on every
	 * path, including the superclass's codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 1);
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 2);
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setRingtone(pendingTrackIndex, 4);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the info dialog
	 * only while it is showing, and the pending item only when a fetch is running.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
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
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds a bound or binding service, and unregisters and clears the receivers so
	 * onStart registers them again. The cached title and seek bar views are cleared so they are
	 * looked up again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable && !Audio208520_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if(cacheSyncTask!=null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if(serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if(audioServiceReceiver!=null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(ringtoneReceiver!=null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if(playlistReceiver!=null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleView = null;
		progressBar = null;

		stopRefreshAnimation();
	}

	/**
	 * The refresh action item, set in onCreateOptionsMenu. startProgressWhenReady remembers a
	 * spinner requested before that item existed, and it is saved across recreation.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Shows the progress layout in the refresh item if the menu exists; otherwise it only sets the
	 * flag that onCreateOptionsMenu acts on.
	 */
	private void startRefreshAnimation() {
		if(refreshMenuItem!=null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else
			startProgressWhenReady = true;
	}

	/**
	 * Clears the refresh item's progress view and forgets any deferred spinner request.
	 */
	void stopRefreshAnimation() {
		if(refreshMenuItem!=null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * The parent class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		String[] classes = getResources().getStringArray(R.array.activity_000_classes);
		return classes;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208520_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 leaves the music controls' background unchanged; bkColor goes to
	 * applyThemeColors, where -1 means the theme's toolbar color.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int bkColor) {
		if(color != -1) {
			toolbarColor = color;

			LinearLayout llayout = (LinearLayout)findViewById(R.id.music_controls);
			if(llayout!=null)
				llayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(bkColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Saves the list position and player state every time the screen leaves the foreground, so
	 * refreshAdapter can restore them.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePosition();
		retainingConfiguration = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * On return to the screen, an expandable playlist follows the manager's stored status:
	 * EXPANDED triggers another expansion, and SAVED a load with a one-day max age (86400000 ms).
	 * Other statuses leave the list unchanged.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if(playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = Audio208520_PlaylistManager.readStatus(this);

			if(status==PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if(status==PlaylistStatus.SAVED) {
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfiguration = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// Brings the cache state of every playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, because doInBackground dereferences it without a check.
		 */
		Audio208520 activity;

		/**
		 * Returns whether any cache entry was changed. For each playlist item the cache knows, it
		 * clears the downloaded flag when caching is off or the file is missing. When the service
		 * exists, it also restarts queued downloads if auto-download is on, and marks playing or
		 * streaming entries as STOPPED unless they are the service's current track of this
		 * playlist. The loops end early once the task is cancelled.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean playlistChanged;
			if(activity.playlist!=null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCacheAvailable();

				boolean resumeQueuedDownloads = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean isPlaylistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentTrack;

					// AudioItem.empty() stands for no current track when the service plays another
					// playlist, so every item counts as not current.
					if(isPlaylistActive)
						currentTrack = activity.audioService.getCurrentItem();
					else
						currentTrack = AudioItem.empty();

					String uri;
					CacheItem item;
					CacheItem.CacheState cacheState;

					int count = activity.playlist.size();
					playlistChanged = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audio = activity.playlist.getItem(index);
						if(audio!=null) {
							uri = audio.uri;
							boolean currentMatch = audio.isSameAs(currentTrack);

							if(activity.cacheService.contains(uri)) {
								item = activity.cacheService.getItem(uri);
								if (item.downloaded && !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
									activity.cacheService.setDownloaded(uri, false);
									playlistChanged = true;
								}
								cacheState = item.state;
								// Because of the else, a queued entry is never moved to STOPPED in
								// the same pass.
								if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if (audio.isDownloadable() && !audio.type.isLiveStream())
										activity.cacheService.startDownload(audio.uri, false, false);
								} else if ((cacheState == CacheItem.CacheState.PLAYING
										|| cacheState == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistActive || !currentMatch)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									playlistChanged = true;
								}
							}

							// The current track is marked STREAMING, PLAYING or PAUSED on every
							// run while playing or paused, so such a run reports a change and the
							// list is redrawn.
							if(isPlaylistActive && currentMatch) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					String uri;
					int count = activity.playlist.size();
					playlistChanged = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audio = activity.playlist.getItem(index);
						if(audio!=null) {
							uri = audio.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).downloaded
									&& !(cachingEnabled && activity.isCachedFileAvailable(uri))) {
								activity.cacheService.setDownloaded(uri, false);
								playlistChanged = true;
							}
						}
					}
				}
			} else {
				playlistChanged = false;
			}

			return new Boolean(playlistChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only when the task was not cancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if(!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
