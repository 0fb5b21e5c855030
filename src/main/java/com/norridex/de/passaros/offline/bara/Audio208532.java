/*
 * Activity that lists a fixed set of audio tracks, drives playback through a bound AudioService
 * and keeps its playlist in step with a playlist manager service. On create it either builds the
 * playlist at once from resource arrays or, for expandable lists, asks the manager to load a saved
 * JSON file; the manager's broadcasts then install the result, hand it to the audio service and
 * refresh the RecyclerView. onStart binds the audio service and registers three broadcast
 * receivers, and onStop undoes all of this and saves the playlist. Repeat and shuffle modes live
 * in one named preferences file and are applied to both the local and the service playlist.
 * Setting a track as ringtone, notification or alarm sound can need two permission steps, bridged
 * by the pendingType and pendingIndex fields.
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

/**
 * Acts as click listener for the playback control buttons and as the playlist adapter's callback
 * for row clicks and long-press track menus, so all user input on the screen flows into the
 * methods below.
 */
public class Audio208532 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackMenuListener, PlaylistAdapter.ItemClickListener {

	// Persistent/static state

	private static boolean initialized = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Reads the repeat mode from the same named preferences file that setRepeatMode writes,
	 * defaulting to OFF. valueOf throws IllegalArgumentException for a stored name that matches no
	 * constant and never returns null, so the fallback chain below runs only when
	 * getSharedPreferences itself returns null.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		// Fallback order: the local playlist's mode, then the service's mode, then OFF.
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
	 * Mirror of loadRepeatMode for the shuffle mode, stored under "PLAYLIST_MODE" with SEQUENTIAL
	 * as default; the same valueOf rule applies, so the fallback runs only without a preferences
	 * object.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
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
	 * Builds the share text for a track. Example: title "Song", artist "A", no album, year "1999"
	 * gives "Song (A, 1999)", plus " " and the uri when showsUri() is true; with no title the uri
	 * is used alone. The result is always passed through the listening_to format, even when the
	 * inner text is empty.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String text = "";
		if ((audioItem != null) && (audioItem.title != null) && (audioItem.title.length() > 0)) {
			text = audioItem.title;
			boolean hasArtist = ((audioItem.artist != null) && (audioItem.artist.length() > 0));
			boolean hasAlbum = ((audioItem.album != null) && (audioItem.album.length() > 0));
			boolean hasYear = ((audioItem.year != null) && (audioItem.year.length() > 0));
			// The parenthesis is added only when at least one of artist, album and year is
			// non-empty, and commas join only the parts that are present, so "Song (1999)" and
			// "Song (Album, 1999)" are both possible.
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";
				if (hasArtist) {
					text += audioItem.artist;
					if (hasAlbum) {
						text += ", " + audioItem.album;
					}
					if (hasYear) {
						text += ", " + audioItem.year;
					}
				} else if (hasAlbum) {
					text += audioItem.album;
					if (hasYear) {
						text += ", " + audioItem.year;
					}
				} else if (hasYear) {
					text += audioItem.year;
				}
				text += ")";
			}
			if (audioItem.showsUri()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += audioItem.uri;
			}
		} else if ((audioItem != null) && (audioItem.uri != null) && (audioItem.uri.length() > 0)) {
			text = audioItem.uri;
		}
		text = getString(R.string.listening_to, text);
		return text;
	}
	/**
	 * Setting types 1, 2 and 3 stand for ringtone, notification and alarm sound and double as the
	 * permission request code, so onRequestPermissionsResult can map the answer back to a type.
	 * The pair is stored first because the dialog and permission callbacks run later and read it
	 * from the fields.
	 */
	private void applySoundSetting(int settingType, int index)
	{
		pendingType = settingType;
		pendingIndex = index;
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Only the positive button goes on to request storage permission, reusing
				// pendingType as request code; every other button clears the pending pair.
				DialogInterface.OnClickListener onAnswerListener = new DialogInterface.OnClickListener() {
					public final void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE :
							android.support.v4.app.ActivityCompat.requestPermissions(Audio208532.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
							break;
						default :
						case DialogInterface.BUTTON_NEGATIVE :
							pendingType = -1;
							pendingIndex = -1;
							break;
						}
					}
				};
				// Dismissing the dialog without an answer also clears the pair, so a later
				// onActivityResult or permission result cannot act on a stale index.
				DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
					public final void onCancel(DialogInterface dialogInterface) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), onAnswerListener, onCancelListener);
			} else {
				// No explanation needed, we can request the permission.
				android.support.v4.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingType);
				// Result comes in a callback defined below.
			}
		} else {
			// Permission already granted: the sound is set at once; a type outside 1 to 3 does
			// nothing, and the pending pair is cleared in both cases.
			switch (settingType) {
			case 1 : setSoundForTrack(index, RingtoneManager.TYPE_RINGTONE); break;
			case 2 : setSoundForTrack(index, RingtoneManager.TYPE_NOTIFICATION); break;
			case 3 : setSoundForTrack(index, RingtoneManager.TYPE_ALARM); break;
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}
	/**
	 * Shows a modal prompt whose answer listener tells the buttons apart by its which argument;
	 * the cancel listener covers dismissal with no answer, so callers must clear any pending state
	 * in both.
	 */
	private void showConfirmDialog(String prompt, DialogInterface.OnClickListener onAnswerListener, DialogInterface.OnCancelListener onCancelListener)
	{
		(new AlertDialog.Builder(this)).b(prompt)
			.a(onAnswerListener)
			.b(onAnswerListener)
			.setOnCancelListener(onCancelListener)
			.b().show();
	}
	/**
	 * Asks the playlist manager service to load the saved playlist JSON, passing maxAge under the
	 * MAX_AGE_MILLISECS extra (onCreate and onRestart pass one day or 0). The outcome comes back
	 * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylistFile(long maxAge)
	{
		Intent loadPlaylistIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.LOAD", null, this, Audio208532_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208532_playlist.json");
		loadPlaylistIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadPlaylistIntent); // onReceive(PLAYLIST_LOADED) will finish the job.
	}
	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist rather than through
	 * the intent, so it must be set before the service is started.
	 */
	private void savePlaylistFile()
	{
		// Save the old playlist
		Intent savePlaylistIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.SAVE", null, this, Audio208532_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208532_playlist.json");
		Audio208532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent); // ignore onReceive(PLAYLIST_SAVED)
	}
	/**
	 * If the options menu does not exist yet, only the progressActionPending flag is set;
	 * onCreateOptionsMenu sees it and shows the spinner once the refresh item exists.
	 */
	private void showRefreshItem() {
		// Tell the user we're doing something.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			progressActionPending = false;
		} else {
			progressActionPending = true;
		}
	}
	/**
	 * Clears both the spinner and the pending flag, so a later menu creation does not bring the
	 * spinner back.
	 */
	void hideRefreshItem() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressActionPending = false;
	}
	/**
	 * Stores the first fully visible row under "listIndex" (findFirstCompletelyVisibleItemPosition
	 * returns -1 when no row is fully visible, which is saved as 0), plus the player state and
	 * current track. These go to the activity's own getPreferences file, not the named file that
	 * holds the modes; commit writes synchronously.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null) {
			int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (newIndex == -1) {
				newIndex = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", newIndex);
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
	 * Builds a placeholder playlist with the saved modes and hands it to the manager, which fills
	 * it from the four resource arrays, saves it because of SAVE_AFTER_EXPANDING, and replies with
	 * PLAYLIST_EXPANDED. The key string must match the one used in onCreate for the two paths to
	 * describe the same playlist.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio208532_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208532/playlist_684916_633959_208532";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Playlist oldPlaylist = expander.build();
		Audio208532_PlaylistManager.setCurrentPlaylist(oldPlaylist);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208532_track_files);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208532_track_titles);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208532_track_descriptions);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208532_track_types);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", "Audio208532_playlist.json");
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent); // onReceive(PLAYLIST_EXPANDED) will finish the job.
		// Tell the user we're doing something.
		showRefreshItem();
	}
	/**
	 * The first call creates the adapter; later calls swap the new playlist into the existing
	 * adapter so the RecyclerView keeps its state. The scroll position saved as "listIndex" by
	 * savePlaybackPosition is then restored.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio208532);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				int newIndex = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(newIndex);
				}
			}
			// With refreshPending set, the first track starts when the service is stopped, or
			// paused while holding a different playlist; a paused copy of this playlist is left
			// alone.
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean ownPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !ownPlaylistPlaying)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}
	// Activity methods

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	/**
	 * The parent activity class names come from a resource array rather than code.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio208532_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	protected void onUserLeaveHint()
	{
	}
	/**
	 * Stops the blink timer and cancels any track-info lookup with interruption; the audio service
	 * binding itself is released in onStop, here only the reference is dropped.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (blinkController != null)
		{
			blinkController.stop();
		}
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	/**
	 * Saves the list position on every pause so refreshPlaylistView can restore it, and resets the
	 * flag that onRetainCustomNonConfigurationInstance sets during a configuration change.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackPosition();
		retainingInstance = false;
	}
	/**
	 * Before API 23 writing system settings needs no runtime grant, so the check only runs on 23
	 * and later through Settings.System.canWrite.
	 */
	private boolean canWriteSystemSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (!android.provider.Settings.System.canWrite(this) ) {
				canWrite = false;
			}
		}
		return canWrite;
	}
	/**
	 * Remembers the pending sound setting, then asks the user to open the system screen for
	 * granting write-settings access to this package. Request code 50 brings the user back to
	 * onActivityResult, which resumes applySoundSetting; declining or cancelling clears the
	 * pending pair.
	 */
	private void requestWriteSettings(int settingType, int index) {
		pendingType = settingType;
		pendingIndex = index;
		DialogInterface.OnClickListener onAnswerListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE :
					Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
					startActivityForResult(intent, 50);
					break;
				default :
				case DialogInterface.BUTTON_NEGATIVE :
					pendingType = -1;
					pendingIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			public final void onCancel(DialogInterface dialogInterface) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), onAnswerListener, onCancelListener);
	}
	/**
	 * After the write-settings screen the grant is rechecked; if present, applySoundSetting runs
	 * again and may still ask for storage permission, so one menu choice can need two grants.
	 * Without it the pending pair is dropped. Other request codes only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSystemSettings()) {
				if ((pendingType != -1) && (pendingIndex != -1)) {
					applySoundSetting(pendingType, pendingIndex);
				}
			} else {
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * The request code equals the setting type chosen in applySoundSetting. An empty grantResults
	 * array, which Android delivers when the request is interrupted, counts as denied. The pending
	 * pair is cleared afterwards on every path, so each answer is used at most once.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3 :
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default :
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingType = -1;
		pendingIndex = -1;
	}
	/**
	 * Maps a RingtoneManager type to its display name for toasts; callers pass only TYPE_RINGTONE,
	 * TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE :
			name = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION :
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM :
			name = getString(R.string.alarm_sound);
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}
	/**
	 * Checks in order: external storage mounted, playlist present, index valid, track not a live
	 * stream, and a phone radio present when a ringtone is requested; each failure shows its own
	 * toast. On success SetRingtoneService receives the item, the playlist folder and the type and
	 * does the work in the background.
	 */
	private void setSoundForTrack(int index, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", audioItem);
						ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
						startService(ringtoneIntent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Treats the device as having a phone unless TelephonyManager reports PHONE_TYPE_NONE; a
	 * missing TelephonyManager counts as a phone.
	 */
	private boolean hasPhone() {
		boolean hasPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				hasPhone = false;
			}
		}
		return hasPhone;
	}
	/**
	 * Reuses one Toast so quick toggles of shuffle or repeat replace the text instead of queuing
	 * several toasts; null or empty text is ignored.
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
	// Flags that are read but never changed.
	private static boolean isAutoStartEnabled() {
		return false;
	}
	private static boolean isProgressDebugEnabled() {
		return false;
	}
	private static boolean isPlaybackDebugEnabled() {
		return true;
	}
	private static boolean isNowPlayingDebugEnabled() {
		return true;
	}
	/**
	 * True only with a bound cache service, a non-empty url and an existing file at the cache's
	 * local path for that url.
	 */
	private boolean isCachedFilePresent(String url) {
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getLocalPath(url)).exists();
	}
	/**
	 * False for a null url; otherwise true unless the url equals the last stream address whose
	 * stats lookup failed with code -1 or -3.
	 */
	private boolean differsFromLastBad(String url) {
		return url != null && !url.equals(lastBadHtml);
	}
	/**
	 * Hands newPlaylist to the audio service while keeping the service's current track. If the
	 * service's list differs from the local one and is not the same playlist as newPlaylist, the
	 * method returns without touching the service, so another playlist keeps playing.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service list's own index is trusted only when its item matches the
					// service's current item; otherwise the current item is looked up in
					// newPlaylist first as an item, then by uri, and an item that is not found
					// leaves the index unset.
					int currentIndex = serviceList.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index of -1 or one past the end of newPlaylist is never applied, so the
					// new list keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copying the service state keeps the playerState stored by savePlaybackPosition
				// in line with what the service is doing.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}
	/**
	 * Applies the mode to the service and the local playlist, updates the icon and persists the
	 * mode under "REPEAT_MODE" in the named file read by loadRepeatMode. Menu callers pass a null
	 * notification, so only the control button shows a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}
	/**
	 * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the active
	 * tint; OFF and any other value show the plain icon in the inactive tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			switch (repeatMode) {
			case ONE_TRACK :
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS :
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
				repeat.setColorFilter(primaryColor);
				repeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default :
			case OFF :
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * The service list is captured before the local one changes so both can be compared
	 * afterwards. SHUFFLE reorders the local list; SEQUENTIAL only sets the mode field and
	 * reorders nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification) {
		Playlist serviceList = null;
		if (audioService != null) {
			serviceList = audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service list is reshuffled only when hasSameOrder reports it differs from the local
		// list, or when there is no local list at all.
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist != null)) {
					if (serviceList.hasSameOrder(playlist) == false) {
						serviceList.shuffle();
					}
				} else {
					serviceList.shuffle();
				}
			}
		}
		// The mode is persisted under "PLAYLIST_MODE" so loadShuffleMode, the options menu and the
		// toggle button all read the same value.
		updateShuffleIcon(shuffleMode);
		SharedPreferences sharedPrefs = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.AudioActivity", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (notification != null && notification.length() > 0) {
			showToast(notification);
		}
	}
	/**
	 * SHUFFLE only switches to the active tint and keeps the current drawable; SEQUENTIAL and any
	 * other value reset the drawable and use the inactive tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			switch (shuffleMode) {
			case SHUFFLE :
				shuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
				break;
			default :
			case SEQUENTIAL :
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}
	/**
	 * Reads the persisted modes each time the menu opens, so the check marks also follow changes
	 * made with the control buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu subMenu = shuffleMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				int shuffleMenuItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem check = subMenu.findItem(shuffleMenuItemId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu subMenu = repeatMenuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int repeatMenuItemId;
				switch (repeatMode) {
				case ONE_TRACK :
					repeatMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS :
					repeatMenuItemId = R.id.repeat_mode_all;
					break;
				default :
				case OFF :
					repeatMenuItemId = R.id.repeat_mode_off;
					break;
				}
				MenuItem check = subMenu.findItem(repeatMenuItemId);
				if (check != null) {
					check.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Shuffle choices return false so super also sees the item; repeat choices count as handled
	 * only when a playlist exists. Refresh saves the list position before expanding so
	 * refreshPlaylistView can restore it afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_on :
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			result = false;
			break;
		case R.id.shuffle_mode_off :
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			result = false;
			break;
		case R.id.repeat_mode_off :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_single :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
			break;
		case R.id.repeat_mode_all :
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
			break;
		case R.id.refresh :
			// Save this so user can see where playlist is
			savePlaybackPosition();
			expandPlaylist();
			// getEventName and getActivityTitleForAnalytics are called here for their return
			// values only, which are not used.
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
			break;
		case R.id.goto_current_track :
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
			break;
		case R.id.stop :
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			result = true;
			break;
		// Share prefers the service's now-playing text, skipping the no_track placeholder, and
		// appends the uri when showsUri() allows it; without a service track it describes the
		// local current item, and as a last resort the app name.
		case R.id.share :
			{
				String shareTitle = "";
				// Send track title and stream URL to the specified application. 
				if ((audioService != null) && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
						shareTitle = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if ((currentItem != null) && currentItem.showsUri()) {
						if (shareTitle.length() > 0) {
							shareTitle += " ";
						}
						shareTitle += currentItem.uri;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem shareItem = playlist.getCurrentItem();
					shareTitle = describeTrack(shareItem);
				}
				if (shareTitle.length() == 0) {
					shareTitle = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareTitle);
				startActivity(shareIntent);
			}
			result = true;
			break;
		}
		return result || super.onOptionsItemSelected(item);
	}
	/**
	 * Share is either shown as an action or removed. The refresh item is kept only when
	 * needRefreshAction is set, which onCreate does for expandable playlists, and its reference is
	 * stored so showRefreshItem can put the spinner on it, including a spinner requested before
	 * the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareVisible) {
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
				showRefreshItem();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
		return result;
	}
	/**
	 * Track menu items carry the action in the group id and the track index in the item id, as
	 * added by onCreateTrackMenu. Item id -1 goes straight to super. Groups 1 to 3 set sounds, 4
	 * shares, 6 shows track info, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds, 11 and 12
	 * download, 13 cancels a download and 19 deletes a cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean result = true;
		int index = item.getItemId();
		switch (index) {
		case -1 :
			result = super.onContextItemSelected(item);
			break;
		default :
			switch(item.getGroupId()) {
			case 1 :
				// The write-settings grant is checked first; requestWriteSettings later comes back
				// through onActivityResult to applySoundSetting, which handles storage permission.
				if (ringtoneEnabled) {
					if (!canWriteSystemSettings()) {
						requestWriteSettings(1, index);
					} else {
						applySoundSetting(1, index);
					}
				}
				break;
			case 2 :
				if (notificationEnabled) {
					if (!canWriteSystemSettings()) {
						requestWriteSettings(2, index);
					} else {
						applySoundSetting(2, index);
					}
				}
				break;
			case 3 :
				if (alarmEnabled) {
					if (!canWriteSystemSettings()) {
						requestWriteSettings(3, index);
					} else {
						applySoundSetting(3, index);
					}
				}
				break;
			case 4 :
				// Share text comes from describeTrack; a null item or a missing playlist shows an
				// error toast and starts no activity.
				if (shareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null) {
							String url = describeTrack(shareItem);
							if (url.length() == 0) {
								url = getString(R.string.listening_to, AppInfo.getAppName(this, defaultNameResId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, url);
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
			case 14 :
			case 15 :
				{
					playTrack(index);
					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			// The item is parked in pendingTrackItem and progress dialog 3 is shown;
			// onPrepareDialog for that id starts the actual lookup.
			case 6 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Pause and stop act only when the service is playing this activity's playlist and the
			// index is valid; auto-play is turned off first.
			case 16 :
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			// Rewind: when this playlist is playing, the service seeks to 0 and the cached
			// progress is reset; otherwise only the cached progress is reset, which needs a bound
			// cache service. The list is redrawn so rows show the new progress.
			case 18 :
				if ((audioService != null) && (playlist != null)) {
					boolean needRedraw = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index)) {
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							String url = playlist.getUri(index);
							cacheService.setProgress(url, 0);
						}
						needRedraw = true;
					}
					else if (cacheService != null) {
						String url = playlist.getUri(index);
						cacheService.setProgress(url, 0);
						needRedraw = true;
					}
					if (needRedraw) {
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 17 :
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isValidIndex(index))) {
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			// Download-and-play is offered only for downloadable items that are not live streams.
			// A bound cache service is called directly; otherwise an intent to AudioCacheService
			// carries the uri with AUTOPLAY true. Group 12 does the same with AUTOPLAY false.
			case 11 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true);
							} else {
								Intent downloadAndPlayIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadAndPlayIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
								downloadAndPlayIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
								startService(downloadAndPlayIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
				}
				break;
			case 12 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, false);
							} else {
								Intent downloadIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
				}
				break;
			// Cancelling a download has no intent fallback, so it works only while the cache
			// service is bound.
			case 13 :
				if ((playlist != null) && (cacheService != null)) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Deleting uses the bound cache service when available, otherwise a DELETE intent to
			// AudioCacheService with the uri.
			case 19 :
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteItem(audioItem.uri);
						} else {
							Intent deleteIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			default :
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}
	/**
	 * Inflates the playback controls into their stub and wires every control button to onClick
	 * before the playlist exists, so those buttons have to cope with a null playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio208532_activity_title);
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			controlsStub.setInflatedId(View.NO_ID);
			View controls = controlsStub.inflate();
			if (controls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton previous = (ImageButton)this.findViewById(R.id.prev);
		if (previous != null) {
			previous.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)this.findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		// -1 marks the field as unset; it is filled once and later passed to AppInfo.getAppName
		// for share text.
		if (defaultNameResId == -1) {
			defaultNameResId = AppInfo.getDefaultColor(this);
		}
		boolean trackInfoPending;
		// Restored state brings back the track-info dialog contents, the status text and the
		// refresh-action flags; a restored pendingTrackItem or an open dialog marks track info as
		// pending.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrackItem != null) ? true : showingTrackInfo;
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
			progressActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		refreshPending = false;
		// When the manager is idle, an expandable playlist is loaded from its saved file, with a
		// one-day max age or 0 when track info is shown or pending. Otherwise the playlist is
		// built synchronously from the four resource arrays with the same key that expandPlaylist
		// uses.
		if (!Audio208532_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio208532_track_types, R.array.Audio208532_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				loadPlaylistFile((!showingTrackInfo && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208532/playlist_684916_633959_208532";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio208532_track_files, R.array.Audio208532_track_titles, R.array.Audio208532_track_descriptions, R.array.Audio208532_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = loadShuffleMode();
				resourceExpander.repeatMode = loadRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		} else {
			// The manager is busy: its result arrives through the receiver registered in onStart.
			// A fresh start recomputes the expandable flags, a restored one keeps the saved
			// values, and the spinner is shown while expansion runs.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio208532_track_types, R.array.Audio208532_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio208532_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		// Hardware volume keys control the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.rotation = display.getRotation();
		}
		// -1 means no swatch color yet, so applyToolbarColors takes the tints from the toolbar
		// theme.
		applyToolbarColors(-1);
	}
	/**
	 * Dialog 2 shows track info in a view kept in trackInfoView so onPrepareDialog can fill it;
	 * answering or cancelling clears showingTrackInfo so the dialog is not brought back after
	 * recreation. Dialog 3 is an indeterminate progress dialog shown while a lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2 :
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).a().a(trackInfoView).a(new DialogInterface.OnClickListener() {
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
		case 3 :
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the lookup and removes the dialog, so the
				// next showDialog(3) builds a fresh one and runs onPrepareDialog again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
		default :
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}
	/**
	 * For dialog 2, each optional section (artist, album, year, stream stats, description) shows
	 * its heading, divider and text only when its string is non-empty and is set to GONE
	 * otherwise; an empty title is replaced by the track_has_no_title text.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The scroll position is applied in a posted runnable so the new text is
						// laid out first; trackInfoScrollY is the saved value or 0 for a fresh
						// lookup.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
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
			// Dialog 3 starts the lookup for pendingTrackItem. Live streams fetch stream stats
			// through HtmlTask unless their address last failed, in which case the dialog switches
			// to empty metadata at once.
			final AudioItem audioItem = this.pendingTrackItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					if (differsFromLastBad(audioItem.uri)) {
						this.pendingTrackItem = audioItem;
						HtmlTask shoutcastTask = new HtmlTask(new HtmlTask.ItemCallback() {
							@Override
							public void onResult(TrackResult metadata) {
								showTrackInfo(audioItem, metadata);
							}
							// Codes -1 and -3 keep the stream's address, so it isn't asked again.
							@Override
							public void onError(String html, int code) {
								if (code == -1 || code == -3) {
									lastBadHtml = html;
								}
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{audioItem.uri});
					} else {
						showTrackInfo(audioItem, TrackResult.empty());
					}
				} else {
					// Files and assets go through a TrackInfoCallback whose UI work is posted to
					// the handler, which belongs to the main thread because it was created with
					// the activity.
					this.pendingTrackItem = audioItem;
					TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo info) {
							final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										// An empty or missing metadata title falls back to the
										// item's own title; the stats section is cleared and the
										// description always comes from the item.
										trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = audioItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					// Asset paths join the playlist folder and uri: folder "a" with uri "b.mp3"
					// opens "a/b.mp3", while a null or empty folder uses the uri alone. If opening
					// fails, the dialog still appears with the item's own title and description
					// through fillTrackInfo with empty metadata.
					if (audioItem.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String url = audioItem.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										fillTrackInfo(audioItem, TrackResult.empty());
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						// Items that are not assets pass their uri string to FileTrackInfoTask.
						FileTrackInfoTask urlTask = new FileTrackInfoTask(trackInfoListener);
						trackInfoTask = urlTask;
						urlTask.execute(new String[]{audioItem.uri});
					}
				}
			} else if (handler != null) {
				// Nothing is pending, for example after a restore without a parked item, so the
				// progress dialog is simply removed.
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
	 * Only a result that is not the TrackResult.empty() instance, compared by reference, is
	 * treated as real data. Its song title goes below the item title after two line separators,
	 * and the stats block lists online state, current and unique listeners, peak, maximum and
	 * bitrate on separate lines. Artist, album and year are always cleared.
	 */
	private void fillTrackInfo(AudioItem audioItem, TrackResult metadata) {
		if (metadata != null && metadata != TrackResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = audioItem.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.online != 0
							? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = audioItem.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}
	/**
	 * Clears the lookup state on the calling thread straight away, then switches from the progress
	 * dialog to the info dialog on the handler's thread.
	 */
	void showTrackInfo(final AudioItem audioItem, final TrackResult metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(audioItem, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					differsFromLastBad(audioItem.uri);
				}
			});
		}
	}
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	/**
	 * Only expandable playlists react: status EXPANDED triggers a new expansion, SAVED reloads the
	 * file with a one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio208532_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	/**
	 * Binds the audio service only once: bindRequested is set before onServiceConnected arrives so
	 * a second onStart cannot bind twice. The three receivers are created and registered once here
	 * and unregistered in onStop. refreshProgress runs now and again after the service connects,
	 * since the seek bar stays disabled without a service.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent audioIntent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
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
			IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		refreshProgress();
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it. Unbinding
	 * also covers a bind that was requested but not yet connected. Cached title and seek-bar views
	 * are dropped so the next start looks them up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio208532_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistFile();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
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
		progressBar = null;
		hideRefreshItem();
	}
	/**
	 * Marks a configuration change in progress; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}
	/**
	 * Keys here mirror the ones read in onCreate. The dialog's scroll offset is read live from its
	 * ScrollView only while the info dialog is showing; otherwise the last stored value is kept in
	 * memory but not saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		if (pendingTrackItem != null) {
			state.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		state.putString("LastBad7Html", lastBadHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
		state.putBoolean("StartProgressWhenActionReady", progressActionPending);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}
	// Reconciles the cache state of the playlist's items with the player.
	final class CacheStatusTask extends AsyncTask {
		/**
		 * Background task that walks the playlist and brings the cache entries in line with the
		 * player, returning whether anything changed; host must be set before execute because
		 * doInBackground reads everything through it. The loop stops early once the task is
		 * cancelled.
		 */
		Audio208532 host;
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result;
			if ((host.playlist != null) && (host.cacheService != null)) {
				// A downloaded flag survives only when isWifi() is true and the cached file
				// exists; a QUEUED entry starts downloading only when isMobile() is true and the
				// item is downloadable and not a live stream.
				boolean wifiAllowed = NetworkUtils.isWifi();
				boolean mobileAllowed = NetworkUtils.isMobile();
				if (host.audioService != null) {
					boolean ownPlaylistPlaying = host.playlist.isSameAs(host.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so only an item that isSameAs reports equal to it could
					// count as current.
					AudioItem currentItem = ownPlaylistPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
					int size = host.playlist.size();
					result = false;
					for (int i = 0; (i < size) && !isCancelled(); i += 1) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (host.cacheService.contains(url)) {
								CacheItem cacheItem = host.cacheService.getItem(url);
								if (cacheItem.downloaded && !(wifiAllowed && host.isCachedFilePresent(url))) {
									// Reset downloaded flag
									host.cacheService.setDownloaded(url, false);
									result = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (mobileAllowed && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										host.cacheService.startDownload(item.uri, false, false);
									}
								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING entry that is not the current track
									// of this playlist is reset to STOPPED, so at most the current
									// row keeps a playing state.
									if (!ownPlaylistPlaying || !isCurrent) {
										host.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and untouched when stopped.
							if (ownPlaylistPlaying && isCurrent) {
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										result = true;
									} else {
										host.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										result = true;
									}
								} else if (host.audioService.isPaused()) {
									host.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									result = true;
								}
							}
						}
					}
				} else {
					// Without an audio service only the downloaded flags are checked.
					int size = host.playlist.size();
					result = false;
					for (int i = 0; (i < size) && !isCancelled(); i += 1) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (host.cacheService.contains(url) && host.cacheService.getItem(url).downloaded && !(wifiAllowed && host.isCachedFilePresent(url))) {
								// Reset downloaded flag
								host.cacheService.setDownloaded(url, false);
								result = true;
							}
						}
					}
				}
			} else {
				if (host.playlist != null) {
					AudioCacheService service = host.cacheService;
				}
				result = false;
			}
			Boolean resultObject = new Boolean(result);
			return resultObject;
		}
		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean flaggedAsChanged = (Boolean)resultObject;
			// Skips the redraw when the task was cancelled or reported no change.
			if (!isCancelled() && flaggedAsChanged.booleanValue() && (host.playlistView != null)) {
				RecyclerView.Adapter adapter = host.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
	// Audio Player interface implementation
	@Override
	public final void onItemClick(int index)
	{
		// Negative indexes are ignored, so no track starts and no analytics name is built.
		if (index >= 0) {
			playTrack(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	// Playlist context menu implementation
	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int index)
	{
		// Each item stores the track index as its item id and the action as its group, which
		// onContextItemSelected decodes. An invalid index adds no items, and the ringtone entry is
		// omitted on devices without a phone radio.
		boolean canPlay = (playlist != null) && playlist.isValidIndex(index);
		if (canPlay) {
			AudioItem track = playlist.getItem(index);
			if (track != null) {
				menu.setHeaderTitle(track.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}
	/**
	 * Compares with isSameAs rather than object identity, so a reloaded copy of the same playlist
	 * still counts as playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean result = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
		return result;
	}
	/**
	 * Exactly one of play and pause is visible: pause only while playing or preparing this
	 * activity's playlist, play in every other case.
	 */
	private void updatePlayPauseVisibility(boolean playingOrPreparing)
	{
		boolean showPause = playingOrPreparing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)this.findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Always returns "audio_event"; the callers in this class ignore the result.
	 */
	static private String getEventName() {
		String ACTIVITY_NAME = "Audio";
		String TASK_NAME = "event";
		String result = ACTIVITY_NAME.toLowerCase() + "_" + TASK_NAME;
		return result;
	}
	/**
	 * Play hands the local playlist to the service and plays its current index, or 0 when there is
	 * no playlist. Previous and next go to the service only when it plays this playlist; otherwise
	 * they just move the local cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null) {
						trackIndex = playlist.getCurrentIndex();
					}
					playIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				String action = null;
				if (isPlayingThisPlaylist) {
					action = audioService.getPrevAction();
					Intent prevIntent = new Intent(action, null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				boolean isPlayingThisPlaylist = isPlayingThisPlaylist();
				if (isPlayingThisPlaylist) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);			
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles from the persisted mode rather than from the playlist, so the
				// button and the menu stay consistent.
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
				case OFF : 
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK :
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;			
				case ALL_TRACKS :
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}
	// Android activity state associated with this class
	int defaultNameResId = -1;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private String statusText;
	private View trackInfoView = null;
	/**
	 * The trackInfo fields hold the info dialog's contents and survive recreation through
	 * onSaveInstanceState.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private boolean needRefreshAction;
	private boolean progressActionPending;
	/**
	 * The track whose info lookup is running; saved as a parcelable so onCreate can treat the
	 * lookup as pending after recreation.
	 */
	AudioItem pendingTrackItem;
	private boolean refreshPending;
	/**
	 * The running lookup, cancelled on destroy or when the progress dialog is cancelled, and
	 * cleared when its result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Written from the stream lookup's error callback and read before the next lookup starts;
	 * volatile so both sides see the latest value.
	 */
	volatile String lastBadHtml;
	private CacheInfo selectedPlayer;
	private MenuItem refreshMenuItem;
	private Playlist playlist;
	// Handling of duration display
	private SeekBar progressBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private PlayerType playerType = PlayerType.STREAM;
	// Playlist options
	private Toast toast = null;
	/**
	 * Placeholder tints until applyToolbarColors replaces them from the toolbar theme or swatch.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private int toolbarColor;
	private boolean playlistExpandable;
	private int rotation = -1;
	private final Handler handler = new Handler();
	// Service connections
	private AudioService audioService;
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean retainingInstance;
	private AudioServiceReceiver audioServiceReceiver;
	private CacheStatusTask cacheStatusTask;
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * -1 means nothing pending; both fields are set before any permission prompt and cleared on
	 * every end of the flow.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private SetRingtoneReceiver ringtoneReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareVisible = true;
	/**
	 * On connect the local playlist adopts the service's list when isSameAs matches, so activity
	 * and service share one object; a service with no or an empty list receives the local one
	 * instead. Auto-start stays off because isAutoStartEnabled returns false. Icons are redrawn
	 * from the persisted modes, and a paused service starts the time blink.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			refreshProgress();
			isProgressDebugEnabled();
			if (audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.start();
				}
			}			
			if ((playlist != null) && (audioService != null)) {				
				Playlist serviceList = audioService.getPlaylist();
				if ((serviceList != null) && (serviceList.size() != 0)) {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setAutoPlay(isAutoStartEnabled());
						isAutoStartEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(isAutoStartEnabled());
				}
				isAutoStartEnabled();
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			serviceBound = false;
		}
	};
	/**
	 * On connect the cache service is pointed at this activity's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
			cacheService.selectFile("Audio208532_cache.dat");
			isAutoStartEnabled();
		}
		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			selectedPlayer = null;
			isAutoStartEnabled();
		}
	};
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isAutoStartEnabled();
		}
	}
	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			boolean ownPlaylistPlaying = isPlayingThisPlaylist();
			if (!ownPlaylistPlaying) {
				return;
			}
			if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action)) {
				String playerStateName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
				intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must always
				// send one of the PlaybackState names.
				AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
				switch (playerState) {
				// Stopped resets the seek bar and time, shows play, stops the blink and clears the
				// title unless it already shows the no_track placeholder.
				case Stopped :
					if (progressBar == null) {
						progressBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseVisibility(false);
					if ((blinkController != null) && (currentTimeView != null)) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing :
					isPlaybackDebugEnabled();
					refreshProgress();
					updatePlayPauseVisibility(true);
					if ((blinkController != null) && (currentTimeView != null)) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					break;
				// Paused starts the blink timer so the current time flashes; every other state
				// stops it and forces the time visible.
				case Paused :
					updatePlayPauseVisibility(false);
					if (blinkController != null) {
						blinkController.start();
					}
					break;
				case Preparing :
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseVisibility(true);
					if ((blinkController != null) && (currentTimeView != null)) {
						blinkController.stop();
						currentTimeView.setVisibility(View.VISIBLE);
					}
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;
				}
				// Rows are redrawn after any state change so the per-track indicators follow the
				// player.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int seekPos = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormatter.format(seekPos));
				} else {
					isProgressDebugEnabled();
				}
			} else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingDebugEnabled();
				String nowPlaying = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder; while the service is stopped and
				// the title already shows something other than the placeholder, the title is
				// cleared instead.
				if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
					nowPlaying = getString(R.string.no_track);
				} else {
					if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				setTrackTitle(nowPlaying);
			} else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	// Play Track
	private void playTrack(int index) {
		// Moves the local cursor first, then reads the item through the adapter, so nothing plays
		// before the adapter exists. Clearing titleView makes the next refreshProgress set the
		// title from the service. An unbound service is bound with the same play intent; a bound
		// one refreshes progress at once.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = (AudioItem)adapter.getItem(index);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", index);
			startService(playIntent);
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshProgress();
			}
		}
	}
	/**
	 * statusText is kept even when the view is missing, because it is saved in the instance state
	 * and reapplied in onCreate.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (titleView == null) {
			titleView = (TextView)this.findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}
	/**
	 * Each tick flips the current-time view between visible and invisible; it runs only while
	 * paused, and every other state stops it and forces the view visible.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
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
	private boolean blinkVisible = false;
	/**
	 * textColor -1 takes the active tint from the toolbar theme; any other value is used as is.
	 * The inactive tint is derived from the theme and the active tint, or equals the active tint
	 * when the theme attribute is missing. Shuffle and repeat start in the inactive tint until
	 * their update methods run.
	 */
	private void applyToolbarColors(int textColor)
	{
		if (textColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeTint = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, toolbarThemeId));
			}
		} else {
			activeTint = textColor;
		}
		inactiveTint = activeTint;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveTint = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, toolbarThemeId), activeTint);
		}
		ImageView play = (ImageView)this.findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView)this.findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView)this.findViewById(R.id.track_title);
		if (title != null) {
			title.setTextColor(activeTint);
		}
		TextView current = (TextView)this.findViewById(R.id.time_current);
		if (current != null) {
			current.setTextColor(activeTint);
		}
		ImageView prev = (ImageView)this.findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)this.findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)this.findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)this.findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView total = (TextView)this.findViewById(R.id.time_total);
		if (total != null) {
			total.setTextColor(activeTint);
		}
	}
	/**
	 * A background of -1 leaves the controls' background unchanged; the text color is passed on,
	 * where -1 falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{		
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controlsContentView = (LinearLayout)this.findViewById(R.id.music_controls);
			if (controlsContentView != null) {
				controlsContentView.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(textColor);
	}
	/**
	 * ownPlaylistPlaying is computed before the playlist field is replaced, so it compares the
	 * service with the old list; a service holding no list counts as playing ours.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Always cue up old playlist, if any
				boolean ownPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The loaded list gets the persisted modes, is synced with the service, shown, and
				// saved again; the service receives it only when it was playing the old list or
				// had none.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist oldPlaylist = Audio208532_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					savePlaylistFile();
					if (ownPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isPlaybackDebugEnabled();
					refreshProgress();
					isProgressDebugEnabled();
					if ((audioService != null) && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
					isAutoStartEnabled();
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Create a new one
				expandPlaylist();
			} else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Always cue up old playlist, if any
				boolean ownPlaylistPlaying = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Same as the loaded case without a save, since the manager already saved after
				// expanding; the spinner is hidden even when no playlist came back.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist oldPlaylist = Audio208532_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist != null) {
					playlist = oldPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (ownPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					isAutoStartEnabled();
				}
				hideRefreshItem();
			} else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Passive notification. No action needed.
			} else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING hides the spinner; other error statuses leave the screen as
				// it is.
				String statusName = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING :
						hideRefreshItem();
						break;
					default :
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
			if (!"com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Polls the service position once a second and reposts itself only while the service is
	 * playing, so the chain ends by itself after pause or stop. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null) {
				if (progressBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						progressBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						progressBar.setProgress(seekPos);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					isProgressDebugEnabled();
				}
			}
		}
	};
	// Status
	private void refreshProgress()
	{
		// The seek bar is looked up again on each call and enabled only when the service plays
		// this playlist. Its maximum is the track duration, and the title is set from the service
		// only when titleView was cleared.
		progressBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (progressBar != null) {
			if ((audioService != null) && isPlayingThisPlaylist()) {
				progressBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					progressBar.setMax(duration);
					if (titleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						progressBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
					} else {
						progressBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTimeText(TimeFormatter.format(totalTime));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						progressBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				} else {
					progressBar.setProgress(0);
				}
				// Only drags by the user seek, and the service seeks only while it is playing this
				// playlist; the time label follows the drag in any case.
				progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}					
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {};					
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {};
				});
				updatePlayPauseVisibility(audioService.isPlaying());
			} else {
				progressBar.setEnabled(false);
			}
		}
	}
}
