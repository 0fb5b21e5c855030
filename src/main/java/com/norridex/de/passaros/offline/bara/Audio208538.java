/*
 * Shows an audio playlist in a RecyclerView with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback through a bound AudioService while an AudioCacheService handles
 * downloads. The playlist is either built at once from resource arrays or, when expandable, loaded
 * and expanded by the Audio208538_PlaylistManager service, whose results come back as broadcasts
 * handled by PlaylistManagerReceiver. onStart binds the player service and registers three
 * receivers, and onStop saves, unbinds and unregisters them, so AudioServiceReceiver updates the
 * UI only between those calls. Shuffle and repeat modes are stored in SharedPreferences and pushed
 * to both the local and the service playlist. Context-menu actions set a track as ringtone,
 * notification or alarm sound after a two-stage permission flow, share it, show its info in a
 * managed dialog, or manage its cache entry.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the control buttons and as the row-click and row-menu listener
 * that PlaylistAdapter calls with a track index; most state lives in instance fields that
 * lifecycle callbacks, service connections and broadcast receivers read and write on the main
 * thread.
 */
public class Audio208538 extends AndromoActivity
		implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable asks
	 * it with the argument "material".
	 */
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	private static boolean sEnabledByDefault = true;

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * Yields "audio_event" by lower-casing the type name and appending a suffix.
	 */
	private static String getAnalyticsEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio208538_activity_title);
	}

	@Override
	public String [] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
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
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A statusBarColor of -1 means no swatch color, so the controls bar keeps its background;
	 * cardViewColor goes to applyColorScheme, where -1 likewise falls back to the toolbar theme
	 * color.
	 */
	@Override
	protected void onToolbarSwatchReady(int statusBarColor, int cardViewColor)
	{
		if (statusBarColor != -1)
		{
			mToolbarColor = statusBarColor;
			// Looked up on each call; when the layout has no such LinearLayout the background step
			// is skipped.
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(mToolbarColor);
			}
		}
		applyColorScheme(cardViewColor);
	}

	private int mToolbarColor;
	/**
	 * -1 marks the accent color as not yet chosen; onCreate replaces it with
	 * AppInfo.getDefaultColor, and it is later passed to AppInfo.getAppName for share text.
	 */
	int mAccentColor = -1;
	/**
	 * Keys for the instance-state Bundle; each is written in onSaveInstanceState and read back in
	 * onCreate so the track-info dialog, status text and refresh spinner survive recreation.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATUS_TEXT = "StatusText";
	private static final String PROGRESS_PENDING = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

	// Permission request codes
	private static final int REQ_WRITE_STORAGE_PERMISSION_RINGTONE = 1;
	/**
	 * Each storage request code doubles as the permission type: it is stored in
	 * mPendingPermissionType, passed to requestPermissions and mapped back to a RingtoneManager
	 * type in onRequestPermissionsResult, so the three values must stay distinct.
	 */
	private static final int REQ_WRITE_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQ_WRITE_STORAGE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen opened with startActivityForResult; kept
	 * apart from the storage codes 1 to 3 so onActivityResult can recognise it.
	 */
	private static final int REQ_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Remember which sound type and track the user picked while a permission dialog or the
	 * settings screen is open; -1 in either means nothing is pending, and the callbacks reset both
	 * once the request is answered or refused.
	 */
	private int mPendingPermissionType = -1;
	private int mPendingTrackIndex = -1;

	/**
	 * Second stage of the set-as-sound flow, reached once write-settings access exists. Without
	 * the storage grant it asks the system, first through a rationale dialog when Android says one
	 * should be shown; the answer arrives in onRequestPermissionsResult under the permissionType
	 * code. With the grant already held it calls setAsSound at once. Example: permissionType 2 and
	 * trackIndex 5 with permission granted runs setAsSound(5, TYPE_NOTIFICATION).
	 */
	private void requestWriteStoragePermission(int permissionType, int trackIndex)
	{
		// Stored before any dialog so the positive button and the permission result can find the
		// choice after this method returns.
		mPendingPermissionType = permissionType;
		mPendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			 PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field rather than the parameter because this
									// runs later, when the dialog button is pressed.
									ActivityCompat.requestPermissions(Audio208538.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											mPendingPermissionType);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								// A negative press, or any other button, abandons the request and
								// clears the pending choice.
								default:
									mPendingPermissionType = -1;
									mPendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							// Dismissing the dialog without a button also abandons the request.
							@Override
							public void onCancel(DialogInterface dialog) {
								mPendingPermissionType = -1;
								mPendingTrackIndex = -1;
							}
						});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		}
		else
		{
			// We have permission, so proceed with saving
			switch (permissionType)
			{
			// Maps the request code back to the RingtoneManager sound type; an unknown code falls
			// through and sets nothing.
			case REQ_WRITE_STORAGE_PERMISSION_RINGTONE:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQ_WRITE_STORAGE_PERMISSION_NOTIFICATION:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQ_WRITE_STORAGE_PERMISSION_ALARM:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared because this path finished synchronously and no permission callback will
			// consume the pending values.
			mPendingPermissionType = -1;
			mPendingTrackIndex = -1;
		}
	}

    /**
     * Name of the SharedPreferences file holding the shuffle and repeat modes; getShuffleMode,
     * getRepeatMode, setShuffleMode and setRepeatMode all use it, so the modes persist across
     * launches.
     */
    private static final String mSettingsPrefsName = "com.norridex.de.passaros.offline.bara.AudioActivity";

	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Reads the stored shuffle mode name, defaulting to SEQUENTIAL when none was saved; an
	 * unrecognised stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences settings = getSharedPreferences(mSettingsPrefsName, Context.MODE_PRIVATE);
        if (settings != null)
        {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(PLAYLIST_MODE,
            		Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // valueOf returns a constant or throws, so this chain of the local playlist, then the
        // service, then SEQUENTIAL is reached only when getSharedPreferences gave null.
        if (null == shuffleMode)
        {
        	if (mPlaylist != null)
        	{
        		shuffleMode = mPlaylist.shuffleMode;
        	}
        	else if (mAudioService != null)
        	{
        		shuffleMode = mAudioService.getShuffleMode();
        	}
        	else
        	{
        		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
        }

		return shuffleMode;
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF as the default when nothing was
	 * saved.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;

        SharedPreferences settings = getSharedPreferences(mSettingsPrefsName, Context.MODE_PRIVATE);
        if (settings != null)
        {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(REPEAT_MODE,
            		Playlist.RepeatMode.OFF.name()));
        }

        if (null == repeatMode)
        {
        	if (mPlaylist != null)
        	{
        		repeatMode = mPlaylist.repeatMode;
        	}
        	else if (mAudioService != null)
        	{
        		repeatMode = mAudioService.getRepeatMode();
        	}
        	else
        	{
        		repeatMode = Playlist.RepeatMode.OFF;
        	}
        }

		return repeatMode;
	}

	/**
	 * Text shown in the track-info dialog, filled by setTrackInfoText, read by onPrepareDialog and
	 * written to saved state so a recreated activity can redraw the dialog; the scroll offset
	 * restores the description's position.
	 */
	int mTrackInfoScrollY;
	String mTrackInfoTitle;
	String mTrackInfoAlbum;
	String mTrackInfoArtist;
	String mTrackInfoYear;
	String mTrackInfoShoutcast;
	String mTrackInfoDescription;
	/**
	 * Content view of the track-info dialog, created in onCreateDialog and reused by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View mTrackInfoView;
	/**
	 * True from showTrackInfo until the dialog's button or cancel; it decides whether
	 * onPrepareDialog fills the view and whether onCreate passes a zero max age to loadPlaylist.
	 */
	boolean mShowingTrackInfo;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask mTrackInfoTask;
	/**
	 * Track whose info is being fetched; set before showDialog so onPrepareDialog knows what to
	 * look up, and parcelled into saved state so a recreated activity can restart the lookup.
	 */
	AudioItem mPendingTrackItem;
	/**
	 * isNewBadHtml compares stream URIs against this; a match makes the track-info flow show empty
	 * info instead of querying the stream. volatile makes every read see the latest write from any
	 * thread.
	 */
	volatile String mLastBadHtml;
	/**
	 * The playlist shown by the adapter; it may be swapped for the service's own instance when
	 * both describe the same list, so the two then share current index and state.
	 */
	private Playlist mPlaylist;
	private String mStatusText;
	/**
	 * Set in onServiceConnected and nulled in onDestroy; onServiceDisconnected leaves it in place,
	 * so a null check alone does not prove a live binding.
	 */
	private AudioService mAudioService;
	private AudioCacheService mAudioCacheService;
	/**
	 * Bound flag and cached info for AudioCacheService; both are reset when that service
	 * disconnects.
	 */
	private boolean mIsBoundCache;
	private CacheInfo mCachedInfo;
	private AudioServiceReceiver mAudioServiceReceiver;
	private SetRingtoneReceiver mSetRingtoneReceiver;
	private PlaylistManagerReceiver mPlaylistManagerReceiver;
	private CacheSyncTask mCacheSyncTask;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it gates the refresh menu item, saving in onStop and reloading in onRestart.
	 */
	private boolean mPlaylistExpandable;
	private MenuItem mRefreshItem;
	/**
	 * Whether the options menu keeps the refresh item; onCreateOptionsMenu removes it when false.
	 */
	private boolean mNeedRefreshAction;
	private boolean mRetaining;
	/**
	 * When true, the first track is played as soon as both the playlist and the player service are
	 * ready, either on connection or on the next adapter update; onCreate sets it false.
	 */
	private boolean mPendingRefresh;
	protected RecyclerView mRecyclerView;
	protected LinearLayoutManager mLayoutManager;
	/**
	 * File the playlist manager loads from, saves to and writes after expanding.
	 */
	private static final String PLAYLIST_JSON_FILE = "Audio208538_playlist.json";
	/**
	 * 86400000 ms is 24 hours, the maximum age of a saved playlist that loadPlaylist accepts in
	 * the normal case.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLIS = 86400000L;
	/**
	 * ARGB colors with alpha 0xdf over white, used until applyColorScheme resolves theme colors;
	 * mBaseColor marks active controls and mTintColor inactive mode indicators.
	 */
	private int mBaseColor = 0xdfffffff;
	private int mTintColor = 0xdfffffff;
	private ImageButton mPlayButton;
	private ImageButton mPauseButton;

	private SeekBar mSeekBar;
	private TextView mCurrentTimeText;
	private TextView mTotalTimeText;
	private TextView mTrackTitleText;
	/**
	 * mIsBindingPlayerService is set before bindService so onStart does not bind twice while a
	 * connection is pending; onStop unbinds when either flag is set and clears both.
	 */
	private boolean mIsBoundPlayerService = false;
	private boolean mIsBindingPlayerService = false;
	private Toast mToast = null;
	/**
	 * Created on the thread that constructs the activity, so posted runnables run on the main
	 * thread where dialogs may be shown.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Keys in the activity's own preferences, written by saveListPosition; LIST_INDEX is read back
	 * by updatePlaylistAdapter to restore the scroll position.
	 */
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static final String LIST_INDEX = "listIndex";

	/**
	 * Reconciles the activity with the player service once bound. An empty service playlist
	 * receives ours with autoplay off. A service playlist that isSameAs ours replaces the local
	 * instance and the adapter's, so both share one current index. A different playlist is left
	 * alone, and the UI then treats ours as not playing.
	 */
	private ServiceConnection mAudioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mAudioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			mIsBoundPlayerService = true;

			// Update UI to reflect current state
			updateSeekBar();

			// A service already paused when we connect restarts the blinking time, which onStop
			// had stopped.
			if (mAudioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			if ((null != mPlaylist) && (null != mAudioService))
			{
				Playlist servicePlaylist = mAudioService.getPlaylist();
				if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
				{
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
				}
				else
				{
					if (mPlaylist.isSameAs(servicePlaylist))
					{
						mPlaylist = servicePlaylist;
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// A refresh requested before the service was bound plays from the first track now
				// that the service exists.
				if (mPendingRefresh)
				{
					playTrack(0);
					mPendingRefresh = false;
				}
			}

			// Shuffle and repeat icons are redrawn once the service's playlist is settled.
			updateModeIndicators();
		}

		// Only the bound flag is cleared; mAudioService keeps its last reference until onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mIsBoundPlayerService = false;
		}
	};

	/**
	 * When bound, stores the cache service and selects the cache file named for this activity.
	 */
	private ServiceConnection mCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			mAudioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			mIsBoundCache = true;

			mAudioCacheService.selectFile("Audio208538_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			mIsBoundCache = false;
			mCachedInfo = null;
		}
	};

	/**
	 * Feature switches for the track context menu; onCreateTrackMenu adds an entry only when its
	 * switch is on and onContextItemSelected checks it again before acting. mShareOptionVisible
	 * decides whether the toolbar share item is kept.
	 */
	private boolean mRingtoneEnabled = true;
	private boolean mNotificationEnabled = true;
	private boolean mAlarmEnabled = true;
	private boolean mShareEnabled = true;
	private boolean mShareOptionVisible = true;

	/**
	 * Negative indexes are ignored; any other index starts playback through playTrack.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Player type read from PodcastPreferences in onStart.
	 */
	private PlayerType mStreamMode = PlayerType.STREAM;

	/**
	 * Builds the long-press menu for one row. Every entry carries the action in its group id and
	 * the track index in its item id, which onContextItemSelected decodes; an invalid index yields
	 * an empty menu. The ringtone entry also needs telephony, and the info entry needs a non-null
	 * item.
	 */
	@Override
	public final void onCreateTrackMenu(ContextMenu contextMenu, int trackIndex)
	{
		if ((mPlaylist != null) && mPlaylist.isValidIndex(trackIndex))
		{
			AudioItem item = mPlaylist.getItem(trackIndex);
			if (item != null)
			{
				contextMenu.setHeaderTitle(item.title);
				contextMenu.add(
						CONTEXT_MENU_GROUP_TRACK_INFO,
						trackIndex,
						0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (mRingtoneEnabled && hasTelephony())
			{
				contextMenu.add(
						CONTEXT_MENU_GROUP_RINGTONE,
						trackIndex,
						0,
						R.string.audio_context_menu_ringtone);
			}
			if (mNotificationEnabled)
			{
				contextMenu.add(
						CONTEXT_MENU_GROUP_NOTIFICATION,
						trackIndex,
						0,
						R.string.audio_context_menu_notification_sound);
			}
			if (mAlarmEnabled)
			{
				contextMenu.add(
						CONTEXT_MENU_GROUP_ALARM,
						trackIndex,
						0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (mShareEnabled)
			{
				contextMenu.add(
						CONTEXT_MENU_GROUP_SHARE,
						trackIndex,
						0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Decodes a context-menu choice: the item id is the track index and the group id the action.
	 * An id of -1 and unknown groups go to the superclass; every known group reports the selection
	 * as handled even when its guard skips the work.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled;
		int idx = item.getItemId();
		if (idx != -1)
		{
			switch (item.getGroupId())
			{
			// Sound assignment is a two-stage flow: write-settings access first, through the
			// system screen and onActivityResult, then the storage permission in
			// requestWriteStoragePermission, which finally calls setAsSound. Example: ringtone on
			// track 3 without settings access stores type 1 and index 3 and opens the settings
			// prompt.
			case CONTEXT_MENU_GROUP_RINGTONE:
				if (mRingtoneEnabled)
				{
					// Setting a ringtone needs WRITE_SETTINGS first
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_PERMISSION_RINGTONE, idx);
					}
					else
					{
						requestWriteStoragePermission(REQ_WRITE_STORAGE_PERMISSION_RINGTONE, idx);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_NOTIFICATION:
				if (mNotificationEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_PERMISSION_NOTIFICATION, idx);
					}
					else
					{
						requestWriteStoragePermission(REQ_WRITE_STORAGE_PERMISSION_NOTIFICATION, idx);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_ALARM:
				if (mAlarmEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(REQ_WRITE_STORAGE_PERMISSION_ALARM, idx);
					}
					else
					{
						requestWriteStoragePermission(REQ_WRITE_STORAGE_PERMISSION_ALARM, idx);
					}
				}
				break;
			// Shares the row's now-playing text as plain text; a missing playlist or item shows an
			// error toast and starts nothing.
			case CONTEXT_MENU_GROUP_SHARE:
				if (mShareEnabled)
				{
					Intent shareIntent = null;
					
					if (mPlaylist != null)
					{
						AudioItem trackItem = mPlaylist.getItem(idx);
						if (trackItem != null)
						{
							String nowPlayingText = getNowPlayingText(trackItem);
							if (nowPlayingText.length() == 0)
							{
								nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
							}
			
							shareIntent = new Intent(android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
						}
						else
						{
							Toast.makeText(this, (R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
	
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			// Only records the track and opens the progress dialog; onPrepareDialog for
			// DIALOG_GETTING_TRACK_INFO starts the actual lookup.
			case CONTEXT_MENU_GROUP_TRACK_INFO:
				if (mPlaylist != null)
				{
					AudioItem trackItem = mPlaylist.getItem(idx);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						mPendingTrackItem = trackItem;
						
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Live streams and items that are not downloadable are skipped. A bound cache service
			// starts the download directly; otherwise the same request goes out as a DOWNLOAD
			// command intent, which also starts the service. The AUTOPLAY extra is true here,
			// unlike background caching below.
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(idx);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.startDownload(audioItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			// Same as download-and-play but with the AUTOPLAY extra false, so the track is only
			// stored.
			case CONTEXT_MENU_GROUP_BACKGROUND_CACHE:
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(idx);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.startDownload(audioItem.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the choice does nothing.
			case CONTEXT_MENU_GROUP_CANCEL_CACHE:
				if ((mPlaylist != null) && (mAudioCacheService != null))
				{
					AudioItem audioItem = mPlaylist.getItem(idx);
					if (audioItem != null)
					{
						mAudioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case CONTEXT_MENU_GROUP_TRACK_CLICK:
				playTrack(idx);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_GROUP_PLAY:
				playTrack(idx);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop apply only when the service holds this playlist and the row is its
			// current track; pressing them on another row has no effect.
			case CONTEXT_MENU_GROUP_PAUSE:
				if ((mAudioService != null) && (mPlaylist != null) &&
					mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(idx))
				{
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
					startService(new Intent(mAudioService.getPauseAction(), null, Audio208538.this, mAudioService.getClass()));
				}
				break;
			case CONTEXT_MENU_GROUP_STOP:
				if ((mAudioService != null) && (mPlaylist != null) &&
					mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(idx))
				{
					mAudioService.startIndex = 0;
					mAudioService.setAutoPlay(false);
					startService(new Intent(mAudioService.getStopAction(), null, Audio208538.this, mAudioService.getClass()));
				}
				break;
			// Rewinds a track to zero. When the service is on this row it seeks to 0 and also
			// clears the stored progress; for other rows only the cache's stored progress is
			// reset, which needs the cache service. The list is redrawn only if something was
			// reset.
			case CONTEXT_MENU_GROUP_RESET_POSITION:
				if ((mAudioService != null) && (mPlaylist != null))
				{
					boolean positionReset;
					if (mPlaylist.isSameAs(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(idx))
					{
						mAudioService.startIndex = 0;
						mAudioService.setAutoPlay(false);
						mAudioService.seekTo(0);
						if (mAudioCacheService != null)
						{
							mAudioCacheService.setProgress(mPlaylist.getUri(idx), 0);
						}
						positionReset = true;
					}
					else if (mAudioCacheService != null)
					{
						mAudioCacheService.setProgress(mPlaylist.getUri(idx), 0);
						positionReset = true;
					}
					else
					{
						positionReset = false;
					}

					if (positionReset)
					{
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the cached copy, directly through the bound cache service or through a
			// DELETE command intent.
			case CONTEXT_MENU_GROUP_DELETE_FROM_CACHE:
				if (mPlaylist != null)
				{
					AudioItem audioItem = mPlaylist.getItem(idx);
					if (audioItem != null)
					{
						if (mAudioCacheService != null)
						{
							mAudioCacheService.deleteItem(audioItem.uri);
						}
						else
						{
							Intent cancelIntent = new Intent("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							cancelIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", audioItem.uri);
							startService(cancelIntent);
						}
					}
				}
				break;
			// Returns the superclass's answer directly, bypassing the handled flag set after the
			// switch.
			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	/**
	 * Group ids select the action in onContextItemSelected; they must differ from each other,
	 * since the item id is already taken by the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_BACKGROUND_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_CANCEL_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_TRACK_CLICK = 14;
	private static final int CONTEXT_MENU_GROUP_PLAY = 15;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * A device reporting PHONE_TYPE_NONE cannot take calls, so ringtone entries are hidden and
	 * refused; a missing TelephonyManager is treated as having telephony.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return true;
	}

	/**
	 * Ids for the activity's managed dialogs: showDialog creates each once through onCreateDialog
	 * and refreshes it through onPrepareDialog on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Hands a track to SetRingtoneService after checks in this order: external storage mounted,
	 * playlist present, valid index, not a live stream, and telephony for ringtones. Each failure
	 * shows a toast, naming the sound type where relevant. The service gets the item, the playlist
	 * folder and the RingtoneManager type.
	 */
	private void setAsSound(int trackIndex, int type)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			// We need external storage to set the ringtone or notification sound
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
					Toast.LENGTH_LONG).show();
		}
		else if (mPlaylist != null)
		{
			AudioItem trackItem = mPlaylist.isValidIndex(trackIndex) ?
				mPlaylist.getItem(trackIndex) :
				null;
			if (trackItem == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else if (trackItem.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
			}
			else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
				// Pass Playlist item
				ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_ITEM", trackItem);
				// Pass Playlist Context
				ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.AUDIO_FOLDER", mPlaylist.folder);
				ringtoneIntent.putExtra("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_TYPE", type);
				startService(ringtoneIntent);
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns a RingtoneManager type into display text for error toasts; any type other than
	 * ringtone, notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type)
	{
		String typeString;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * True when the refresh spinner was requested before the options menu existed;
	 * onCreateOptionsMenu shows it once mRefreshItem is set, and the flag is saved across
	 * recreation.
	 */
	private boolean mProgressPending;

	/**
	 * Replaces the refresh item with a progress view, or defers that until the menu is inflated.
	 */
	private void showRefreshAction()
	{
		if (mRefreshItem != null)
		{
			mRefreshItem.setActionView(R.layout.refresh_progress);
			mProgressPending = false;
		}
		else
		{
			// Signal we need to show it ASAP after the menu has been inflated and the action is ready
			mProgressPending = true;
		}
	}

	/**
	 * Restores the plain refresh item and drops any deferred request, so a spinner asked for
	 * earlier does not appear later.
	 */
	void hideRefreshAction()
	{
		if (mRefreshItem != null)
		{
			mRefreshItem.setActionView(null);
		}

		mProgressPending = false;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist if it is no older than
	 * maxAgeMillis. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
	 * makes PlaylistManagerReceiver expand the playlist from resources.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.LOAD", null,
										this,
										Audio208538_PlaylistManager.class);
		loadIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
		loadIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Sets up the controls, list and saved state, then gets a playlist. If the playlist manager is
	 * idle, an expandable playlist is requested through loadPlaylist while a plain one is built at
	 * once from resource arrays. If the manager is already busy, no new request starts; its result
	 * arrives by broadcast once onStart registers the receivers.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio208538_activity_title);

		// Inflates the music controls into the stub; View.NO_ID keeps the id of the inflated
		// layout's root instead of replacing it with the stub's.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View inflated = controlsStub.inflate();
			if (null == inflated)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Buttons are cached only if not already found; every control button routes its taps to
		// onClick.
		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}
		if (mPlayButton != null)
		{
			mPlayButton.setOnClickListener(this);
		}
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			mPauseButton.setOnClickListener(this);
		}
		ImageButton button;
		button = (ImageButton)findViewById(R.id.prev);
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

		// Fixed size tells RecyclerView that adapter changes do not alter the list's own
		// dimensions.
		mRecyclerView = (RecyclerView)findViewById(R.id.recycler);
		mRecyclerView.setHasFixedSize(true);

		// use a linear layout manager
		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);

		if (mAccentColor == -1)
		{
			mAccentColor = AppInfo.getDefaultColor(this);
		}

		// Flag we set when we're retrieving or showing track info
		boolean isGettingTrackInfo;

		if (savedInstanceState != null)
		{
			mShowingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			mLastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			mPendingTrackItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A parcelled pending track means a lookup was in progress; otherwise the flag follows
			// whether the info dialog was showing.
			isGettingTrackInfo = (mPendingTrackItem != null) ? true : mShowingTrackInfo;
			mTrackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			mTrackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			mTrackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			mTrackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			mTrackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			mTrackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			mTrackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			mStatusText = savedInstanceState.getString(STATUS_TEXT);
			// The restored title is put back in the controls bar at once.
			if (mStatusText != null)
			{
				setTrackTitle(mStatusText);
			}
			mProgressPending = savedInstanceState.getBoolean(PROGRESS_PENDING);
			mNeedRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			mPlaylistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		else
		{
			isGettingTrackInfo = false;
		}

		// Cleared here; no refresh is pending for a new activity instance.
		mPendingRefresh = false;
		if (!Audio208538_PlaylistManager.isLoadingOrExpanding(this))
		{
			mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio208538_track_types, R.array.Audio208538_track_files);
			if (mPlaylistExpandable)
			{
				mNeedRefreshAction = true;
				// Normally a saved playlist up to a day old is accepted; with the track-info
				// dialog showing or pending the max age passed is 0. Example: a first launch with
				// no saved state passes 86400000.
				long cachePeriod = !mShowingTrackInfo && !isGettingTrackInfo ?
						PLAYLIST_MAX_AGE_MILLIS : 0;
				loadPlaylist(cachePeriod);
			}
			else
			{
				// Builds the playlist synchronously from the track resource arrays with the stored
				// shuffle and repeat modes, then shows it.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio208538/playlist_684916_633959_208538";
				Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
						R.array.Audio208538_track_files,
						R.array.Audio208538_track_titles,
						R.array.Audio208538_track_descriptions,
						R.array.Audio208538_track_types);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				mPlaylist = resourceExpander.build();

				updatePlaylistAdapter();
			}
		}
		else
		{
			// Flags are computed only on a fresh start; after recreation they came from the saved
			// state.
			if (savedInstanceState == null)
			{
				mPlaylistExpandable = Playlist.isExpandable(this, R.array.Audio208538_track_types, R.array.Audio208538_track_files);
				mNeedRefreshAction = mPlaylistExpandable;
			}

			// An expansion already running keeps the spinner visible; PLAYLIST_EXPANDED or an
			// expansion error hides it.
			if (Audio208538_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in mLastRotation.
		Display rotatedDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (rotatedDisplay != null)
		{
			mLastRotation = rotatedDisplay.getRotation();
		}
		
		// -1 makes applyColorScheme take its colors from the toolbar theme.
		applyColorScheme(-1);
	}

	private int mLastRotation = -1;

	/**
	 * True only for a non-null URI that differs from mLastBadHtml. Example: with mLastBadHtml
	 * null, "x" gives true; once mLastBadHtml is "x", "x" gives false and the stream is not
	 * queried again.
	 */
	private boolean isNewBadHtml(String html)
	{
		boolean isNewBadHtml = ((html != null) &&
							    (!html.equals(mLastBadHtml)));
		return isNewBadHtml;
	}

	/**
	 * Creates each managed dialog once. The track-info dialog inflates mTrackInfoView, which
	 * onPrepareDialog fills, and both its button and its cancel clear mShowingTrackInfo. The
	 * progress dialog's cancel stops the lookup and removes the dialog, so the next showDialog
	 * creates it afresh.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				mTrackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.a()
					.a(mTrackInfoView)
					.a(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							mShowingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							mShowingTrackInfo = false;
						}
					})
					.b();
				break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Acts only while a lookup task exists; the pending item is dropped with
						// it.
						if (mTrackInfoTask != null)
						{
							mTrackInfoTask.cancel(true);
							mTrackInfoTask = null;
							mPendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Handles toolbar items. Each branch sets handled, and the superclass is consulted only when
	 * handled is false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			// Share text comes from the service when it has a track, from the playlist's current
			// item otherwise, and falls back to the app name. Example: service title "Song" with a
			// URI the item shows gives the listening_to text for "Song", a space and the URI.
			case R.id.share:
			{
				String nowPlaying = "";

				if ((mAudioService != null) && mAudioService.hasTrack())
				{
					String trackTitle = mAudioService.getNowPlayingText();
					// The placeholder no_track text is not shared; the title part then stays
					// empty.
					if ((trackTitle != null) && (trackTitle.length() > 0) &&
						!trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}

					AudioItem audioItem = mAudioService.getCurrentItem();
					if ((audioItem != null) && audioItem.showsUri())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying = nowPlaying + " ";
						}
						nowPlaying = nowPlaying + audioItem.uri;
					}
				}
				else if ((mPlaylist != null) && (mPlaylist.getCurrentIndex() != -1))
				{
					nowPlaying = getNowPlayingText(mPlaylist.getCurrentItem());
				}

				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, mAccentColor));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				handled = true;
			}
			break;

			case R.id.stop:
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, Audio208538.this, mAudioService.getClass()));
				}
				handled = true;
				break;

			// The scroll position is saved first so updatePlaylistAdapter can return to it after
			// the expanded playlist arrives.
			case R.id.refresh:
				this.saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
				
			// The mode changes but handled stays false, so the superclass also sees the item.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;

			// Repeat items are handled only once a playlist exists; without one the superclass
			// decides.
			case R.id.repeat_mode_off:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_single:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			case R.id.repeat_mode_all:
				if (mPlaylist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
				{
					handled = false;
				}
				break;

			// Always reports that there is no current track.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, (R.string.no_current_track), Toast.LENGTH_LONG).show();
				handled = true;
			}
			break;

			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Shows a message with two buttons; callers pass one click listener that switches on which,
	 * treating BUTTON_POSITIVE as consent and anything else as refusal, plus a cancel listener for
	 * dismissal without a button.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
		    .b(message)
			.a(onClickListener)
			.b(onClickListener)
			.setOnCancelListener(onCancelListener)
			.b().show();
	}

	/**
	 * Blink phase of the elapsed-time text while paused: each tick shows the text when the phase
	 * is true and hides it when false, then flips the phase.
	 */
	private boolean mBlinkOn = false;
	private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run()
		{
			if (mCurrentTimeText != null)
			{
				if (mBlinkOn)
				{
					mCurrentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					mCurrentTimeText.setVisibility(View.INVISIBLE);
				}
				mBlinkOn = !mBlinkOn;
			}
		}
	});

	private void startBlinking()
	{
		if (mBlinker != null)
		{
			mBlinker.start();
		}
	}

	/**
	 * Forces the time text visible after stopping, so a tick that hid it does not leave it hidden;
	 * nothing happens before the text view is known.
	 */
	private void stopBlinking()
	{
		if ((mBlinker != null) && (mCurrentTimeText != null))
		{
			mBlinker.stop();
			mCurrentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Selects a track and asks the service to play it. The index is set on the local playlist even
	 * when playback cannot start; the play intent needs an adapter item and a service.
	 * mTrackTitleText is nulled so the next updateSeekBar rereads the title from the service.
	 * Without a binding the same intent also binds the service.
	 */
	private void playTrack(int playIdx)
	{
		if (mPlaylist != null)
		{
			mPlaylist.setCurrentIndex(playIdx);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(playIdx) : null;

		if ((audioItem != null) &&
			(mAudioService != null))
		{
			mAudioService.setPlaylist(mPlaylist);
			mAudioService.startIndex = 0;
			mAudioService.setAutoPlay(false);
			Intent intent = new Intent(mAudioService.getPlayAction(), null, Audio208538.this, mAudioService.getClass());
			intent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX", playIdx);
			startService(intent);
			mTrackTitleText = null;
			if (!mIsBoundPlayerService)
			{
				mIsBindingPlayerService = true;
				bindService(intent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * The playlist travels through the manager's static setCurrentPlaylist rather than the intent,
	 * so it must be set before the SAVE command starts.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.SAVE", null, Audio208538.this, Audio208538_PlaylistManager.class);
		saveIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);

		Audio208538_PlaylistManager.setCurrentPlaylist(mPlaylist);
		startService(saveIntent);
	}

	/**
	 * Starts a fresh expansion from the track resource arrays. A new playlist carrying the key and
	 * stored modes is set on the manager before the command, which saves the result to the JSON
	 * file and broadcasts PLAYLIST_EXPANDED; the spinner shows until then.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio208538_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio208538/playlist_684916_633959_208538";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio208538_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", R.array.Audio208538_track_files);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio208538_track_titles);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio208538_track_descriptions);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio208538_track_types);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", PLAYLIST_JSON_FILE);
		expandIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	/**
	 * Resolves two colors and paints the controls. A baseColor of -1 takes the toolbar theme color
	 * when the attribute resolves, otherwise keeps the previous base. mTintColor is the theme's
	 * secondary color derived from the base, used for inactive shuffle and repeat icons, while
	 * buttons and time texts use the base.
	 */
	private void applyColorScheme(int baseColor)
	{
		if (baseColor == -1)
		{
			int tintTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (tintTheme != 0)
			{
				mBaseColor = ThemeUtils.toColor(ThemeUtils.resolveThemeValue(this, tintTheme));
			}
		}
		else
		{
			mBaseColor = baseColor;
		}

		// Tint starts equal to the base so it is defined even when the theme attribute is missing.
		mTintColor = mBaseColor;
		int tintTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (tintTheme != 0)
		{
			mTintColor = ThemeUtils.toSecondaryColor(ThemeUtils.resolveThemeValue(this, tintTheme), mBaseColor);
		}

		ImageView buttonView;
		buttonView = (ImageView)findViewById(R.id.play);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.pause);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(mBaseColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(mBaseColor);
		}
		buttonView = (ImageView)findViewById(R.id.prev);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.next);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView)findViewById(R.id.indicator_repeat);
		if (buttonView != null)
		{
			buttonView.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(mBaseColor);
		}
	}


	/**
	 * Records the text even when no view exists yet, so onSaveInstanceState can keep it.
	 */
	private void setTrackTitle(String title)
	{
		mStatusText = title;
		if (mTrackTitleText == null)
		{
			mTrackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (mTrackTitleText != null)
		{
			mTrackTitleText.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (mCurrentTimeText == null)
		{
			mCurrentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (mCurrentTimeText != null)
		{
			mCurrentTimeText.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (mTotalTimeText == null)
		{
			mTotalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (mTotalTimeText != null)
		{
			mTotalTimeText.setText(text);
		}
	}

	/**
	 * Puts the seek bar and elapsed time back to zero, finding the seek bar first if onStop
	 * cleared it.
	 */
	private void resetSeekBar()
	{
		if (mSeekBar == null)
		{
			mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (mSeekBar != null)
		{
			mSeekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Builds listening-to text for a track. A titled item becomes its title plus a bracketed list
	 * of the non-empty artist, album and year, then the URI if the item shows it. Example: title
	 * "Song", artist "A", album "B" gives "Song (A, B)". An untitled item uses its URI, and a null
	 * item formats an empty string.
	 */
	private String getNowPlayingText(AudioItem audioItem)
	{
		String nowPlaying = "";
		if (audioItem != null)
		{
			nowPlaying = audioItem.title;
			if ((nowPlaying != null) && (nowPlaying.length() > 0))
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;

				final boolean hasArtist = ((artist != null) && (artist.length() > 0));
				final boolean hasAlbum = ((album != null) && (album.length() > 0));
				final boolean hasYear = ((year != null) && (year.length() > 0));
				if (hasArtist || hasAlbum || hasYear)
				{
					nowPlaying = nowPlaying + " (";
					if (hasArtist)
					{
						nowPlaying = nowPlaying + artist;
						if (hasAlbum)
						{
							nowPlaying = nowPlaying + ", " + album;
						}
						if (hasYear)
						{
							nowPlaying = nowPlaying + ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							nowPlaying = nowPlaying + album;
							if (hasYear)
							{
								nowPlaying = nowPlaying + ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								nowPlaying = nowPlaying + year;
							}
						}
					}
					nowPlaying = nowPlaying + ")";
				}

				// A space separates the URI from any text before it.
				if (audioItem.showsUri())
				{
					if (nowPlaying.length() > 0)
					{
						nowPlaying = nowPlaying + " ";
					}
					nowPlaying = nowPlaying + audioItem.uri;
				}
			}
			else
			{
				final String url = audioItem.uri;
				if ((url != null) && (url.length() > 0))
				{
					nowPlaying = audioItem.uri;
				}
				else
				{
					nowPlaying = "";
				}
			}
		}

		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}


	/**
	 * Shows exactly one of play and pause when both views exist, and reports not playing whenever
	 * the service holds another playlist, so these buttons do not follow that playlist's playback.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying = isPlaying && isCurrentPlaylistPlaying();

		if (mPlayButton == null)
		{
			mPlayButton = (ImageButton)findViewById(R.id.play);
		}

		if (mPlayButton != null)
		{
			if (isPlaying)
			{
				mPlayButton.setVisibility(View.GONE);
			}
			else
			{
				mPlayButton.setVisibility(View.VISIBLE);
			}
		}
		if (mPauseButton == null)
		{
			mPauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (mPauseButton != null)
		{
			if (isPlaying)
			{
				mPauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				mPauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resyncs the seek bar with the service. It is enabled only while the service holds this
	 * playlist; a position or duration of -1 shows as 0:00. While playing it schedules
	 * mProgressUpdater one second later, and it sets a listener that seeks only for user drags on
	 * this playlist.
	 */
	private void updateSeekBar()
	{
		// Looked up on every call because onStop clears mSeekBar.
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		if (mSeekBar != null)
		{
			if ((mAudioService != null) &&
				isCurrentPlaylistPlaying())
			{
				mSeekBar.setEnabled(true);

				if (mAudioService.hasTrack())
				{
					mSeekBar.setMax(mAudioService.getDuration());

					// The title is read from the service only when the cached view was cleared, as
					// playTrack and onStop do.
					if (null == mTrackTitleText)
					{
						setTrackTitle(mAudioService.getNowPlayingText());
					}
					int currentPos = mAudioService.getPosition();
					if (currentPos != -1)
					{
						mSeekBar.setProgress(currentPos);
						setCurrentTimeText(TimeFormatter.format(currentPos));
					}
					else
					{
						mSeekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = mAudioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (mAudioService.isPlaying())
					{
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				}
				else
				{
					mSeekBar.setProgress(0);
				}

				mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && (mAudioService != null))
						{
							if (isCurrentPlaylistPlaying())
							{
								mAudioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(mAudioService.isPlaying());
			}
			else
			{
				mSeekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Moves the seek bar and elapsed time once a second; it reposts itself only while the service
	 * plays, so pausing or stopping ends the chain.
	 */
	private Runnable mProgressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (mAudioService != null)
			{
				if (mSeekBar != null)
				{
					int pos = mAudioService.getPosition();
					if (pos != -1)
					{
						mSeekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						mSeekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (mAudioService.isPlaying())
					{
						mSeekBar.postDelayed(mProgressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Turns player broadcasts into UI updates, but only while the service holds this playlist;
	 * broadcasts about another playlist are dropped. The STATE extra must name an
	 * AudioService.PlaybackState constant, or valueOf throws.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (isCurrentPlaylistPlaying())
			{
				if ("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED".equals(action))
				{
					String state = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.STATE");
					intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state))
					{
						// Preparing clears the position and shows pause early, so the buttons
						// react before audio starts.
						case Preparing:
							if (mAudioService != null)
							{
								setTrackTitle(mAudioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopBlinking();

							if (mSeekBar != null)
							{
								mSeekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						// Stopped blanks the title unless it already shows the no_track text.
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();

							if ((null != mStatusText) &&
								!mStatusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;

						case Playing:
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

					// Rows are redrawn after every state change so they can reflect the new
					// playback state.
					RecyclerView.Adapter adapter;
					adapter = mRecyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED".equals(action))
				{
					if (mSeekBar != null)
					{
						int position = intent.getIntExtra("com.norridex.de.passaros.offline.bara.extra.SEEK_POSITION", 0);
						mSeekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					// An empty text becomes no_track; while the service is stopped a real text is
					// replaced by an empty title unless the current title is no_track.
					String extra = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.NOW_PLAYING_TEXT");
					if ((extra == null) || (extra.length() == 0))
					{
						extra = getString(R.string.no_track);
					}
					else if ((mAudioService != null) &&
							(mAudioService.getState() == AudioService.PlaybackState.Stopped))
					{
						if ((null != mStatusText) &&
							!mStatusText.equals(getString(R.string.no_track)))
						{
							extra = "";
						}
					}
					setTrackTitle(extra);
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.norridex.de.passaros.offline.bara.broadcast.ERROR".equals(action))
				{
					String error = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
					if (error != null)
					{
						setTrackTitle(error);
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
			if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR".equals(action)) {
			}
		}

	}

	/**
	 * Fills the dialog fields from a stream lookup. A null result, or the one returned by
	 * TrackResult.empty() compared by reference, leaves only the item title. Otherwise the song
	 * title follows after a blank line, and five stream lines give status, listeners, peak,
	 * maximum and bitrate. Artist, album and year are cleared in every case.
	 */
	private void setTrackInfoText(AudioItem item, TrackResult info)
	{
		if ((info == null) || (info == TrackResult.empty()))
		{
			// Track info failed
			mTrackInfoTitle = item.title;
			mTrackInfoShoutcast = "";
		}
		else
		{
			String newLine = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
			{
				mTrackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
			}
			else
			{
				mTrackInfoTitle = item.title;
			}
			mTrackInfoShoutcast = (info.online != 0 ?
					getString(R.string.metadata_status_online) :
					getString(R.string.metadata_status_offline)) + newLine;

			mTrackInfoShoutcast += getString(
					R.string.metadata_current_listeners,
					info.currentListeners, info.uniqueListeners) + newLine;
			mTrackInfoShoutcast += getString(
					R.string.metadata_peak_listeners,
					info.peakListeners) + newLine;
			mTrackInfoShoutcast += getString(
					R.string.metadata_max_listeners,
					info.maxListeners) + newLine;
			mTrackInfoShoutcast += getString(
					R.string.metadata_bitrate,
					info.bitrate);
		}
		mTrackInfoArtist = "";
		mTrackInfoAlbum = "";
		mTrackInfoYear = "";
		mTrackInfoDescription = item.description;
	}

	/**
	 * Ends a lookup and shows the result. The task fields are cleared at once, and the dialog work
	 * is posted to mHandler so it runs on the main thread in order: drop the progress dialog, fill
	 * the fields, scroll to the top, set the flag and show.
	 */
	void showTrackInfo(final AudioItem item, final TrackResult info)
	{
		mTrackInfoTask = null;
		mPendingTrackItem = null;
		if (mHandler != null)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio208538.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfoText(item, info);
					mTrackInfoScrollY = 0;

					mShowingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Routes control taps. Previous and next go to the service when it holds this playlist;
	 * otherwise they only move the local playlist's current index and redraw the list. The repeat
	 * button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int buttonId = view.getId();
			if (buttonId == R.id.play)
			{
				if (mAudioService != null)
				{
					// The service is given this playlist before playing, and the index sent is the
					// playlist's current one, or 0 without a playlist.
					mAudioService.setPlaylist(mPlaylist);
					mAudioService.startIndex = 0;
					Intent playIntent = new Intent(mAudioService.getPlayAction(), null, this, mAudioService.getClass());
					playIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.TRACK_INDEX",
							(mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0);
					playIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (buttonId == R.id.pause)
			{
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getPauseAction(), null, Audio208538.this, mAudioService.getClass()));
				}
			}
			else if (buttonId == R.id.stop)
			{
				if (mAudioService != null)
				{
					startService(new Intent(mAudioService.getStopAction(), null, Audio208538.this, mAudioService.getClass()));
				}
			}
			else if (buttonId == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(mAudioService.getPrevAction(), null, Audio208538.this, mAudioService.getClass()));
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.previous();
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (buttonId == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					startService(new Intent(mAudioService.getNextAction(), null, Audio208538.this, mAudioService.getClass()));
				}
				else
				{
					if (mPlaylist != null)
					{
						mPlaylist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, (R.string.error_no_playlist), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (buttonId == R.id.indicator_shuffle)
			{
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat)
			{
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
			}
		}
	}

	/**
	 * Write-settings access is a runtime check only from API 23; earlier versions report true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * First stage of the set-as-sound flow: explains the need, then opens the system
	 * write-settings screen for this package; onActivityResult continues with the pending choice.
	 */
	private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
		mPendingPermissionType = permissionType;
		mPendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.norridex.de.passaros.offline.bara"));
							startActivityForResult(intent, REQ_WRITE_SETTINGS_PERMISSION);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							mPendingPermissionType = -1;
							mPendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						mPendingPermissionType = -1;
						mPendingTrackIndex = -1;
					}
				});
	}

	/**
	 * On return from the settings screen the permission is checked again rather than trusting
	 * resultCode; with access granted and a choice pending, the storage stage starts.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (mPendingPermissionType != -1 && mPendingTrackIndex != -1) {
					requestWriteStoragePermission(mPendingPermissionType, mPendingTrackIndex);
				}
			} else {
				mPendingPermissionType = -1;
				mPendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Uses the stored track index, since the result carries only the request code. Pending values
	 * are cleared for every code, including ones passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQ_WRITE_STORAGE_PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQ_WRITE_STORAGE_PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQ_WRITE_STORAGE_PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(mPendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		mPendingPermissionType = -1;
		mPendingTrackIndex = -1;
	}

	/**
	 * Share is forced into the toolbar or removed; refresh exists only for expandable playlists,
	 * and a spinner requested earlier is shown now that mRefreshItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (mShareOptionVisible)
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
		
		if (mNeedRefreshAction)
		{
			mRefreshItem = menu.findItem(R.id.refresh);
			if (mProgressPending)
			{
				showRefreshAction();
			}
		}
		else
		{
			mRefreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Checks the submenu entries that match the stored modes each time the menu opens; an unknown
	 * repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem submenuItem;

		submenuItem = menu.findItem(R.id.shuffle_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				MenuItem currentShuffleItem =
					submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
							R.id.shuffle_mode_off :
							R.id.shuffle_mode_on);
				if (currentShuffleItem != null)
				{
					currentShuffleItem.setChecked(true);
				}
			}
		}

		submenuItem = menu.findItem(R.id.repeat_mode);
		if (submenuItem != null)
		{
			SubMenu submenu = submenuItem.getSubMenu();
			if (submenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId;
				switch (repeatMode)
				{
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
						break;
				}

				MenuItem currentRepeatItem = submenu.findItem(repeatId);
				if (currentRepeatItem != null)
				{
					currentRepeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}


	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's player
	 * state and current index. commit writes synchronously, so the value is in place for the
	 * adapter update that follows a refresh.
	 */
	private void saveListPosition()
	{
		if (mLayoutManager != null)
		{
			int scrollIdx = mLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollIdx == -1)
			{
				scrollIdx = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor prefsEditor = preferences.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt(LIST_INDEX, scrollIdx);

					if (mPlaylist != null)
					{
						prefsEditor.putString(PLAYER_STATE, mPlaylist.playerState.name());
						prefsEditor.putInt(CURRENT_TRACK, mPlaylist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Fills or starts the managed dialogs before each show. For track info, each section's
	 * heading, divider and value are shown only when its text is non-empty. For the progress
	 * dialog it starts the lookup suited to the pending track.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView titleView;
		if (id == DIALOG_TRACK_INFO)
		{
			if (mShowingTrackInfo && mTrackInfoView != null)
			{
				titleView = (TextView)mTrackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					if ((mTrackInfoTitle != null) && (mTrackInfoTitle.length() > 0))
					{
						titleView.setText(mTrackInfoTitle);
					}
					else
					{
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView;
				View lineView;
				TextView valueView;
				headingView = mTrackInfoView.findViewById(R.id.artist_heading);
				lineView = mTrackInfoView.findViewById(R.id.artist_line);
				valueView = (TextView)mTrackInfoView.findViewById(R.id.artist_text);
				if ((mTrackInfoArtist != null) && (mTrackInfoArtist.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null)
					{
						valueView.setText(mTrackInfoArtist);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = mTrackInfoView.findViewById(R.id.album_heading);
				lineView = mTrackInfoView.findViewById(R.id.album_line);
				valueView = (TextView)mTrackInfoView.findViewById(R.id.album_text);
				if ((mTrackInfoAlbum != null) && (mTrackInfoAlbum.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null)
					{
						valueView.setText(mTrackInfoAlbum);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = mTrackInfoView.findViewById(R.id.year_heading);
				lineView = mTrackInfoView.findViewById(R.id.year_line);
				valueView = (TextView)mTrackInfoView.findViewById(R.id.year_text);
				if ((mTrackInfoYear != null) && (mTrackInfoYear.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null)
					{
						valueView.setText(mTrackInfoYear);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = mTrackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = mTrackInfoView.findViewById(R.id.shoutcast_line);
				valueView = (TextView)mTrackInfoView.findViewById(R.id.shoutcast_text);
				if ((mTrackInfoShoutcast != null) && (mTrackInfoShoutcast.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null)
					{
						valueView.setText(mTrackInfoShoutcast);
						valueView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}

				headingView = mTrackInfoView.findViewById(R.id.description_heading);
				lineView = mTrackInfoView.findViewById(R.id.description_line);
				valueView = (TextView)mTrackInfoView.findViewById(R.id.description_text);
				if ((mTrackInfoDescription != null) && (mTrackInfoDescription.length() > 0))
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (valueView != null)
					{
						valueView.setText(mTrackInfoDescription);
						valueView.setVisibility(View.VISIBLE);

						// Scrolling is posted so it runs after layout, when the description has a
						// height to scroll within.
						final ScrollView scrollView = (ScrollView)mTrackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
							    @Override
							    public void run()
								{ scrollView.scrollTo(0, mTrackInfoScrollY); }
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (valueView != null)
					{
						valueView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			final AudioItem trackItem = mPendingTrackItem;
			if (trackItem != null)
			{
				// A live stream is queried by HtmlTask unless its URI matches the last bad one, in
				// which case empty info shows at once.
				if (trackItem.type.isLiveStream())
				{
					// Only query a stream again when it didn't fail the last time
					if (isNewBadHtml(trackItem.uri))
					{
						mPendingTrackItem = trackItem;
						HtmlTask htmlTask = new HtmlTask(new Audio208538_TrackResultCallback(this, trackItem));
						mTrackInfoTask = htmlTask;
						htmlTask.execute(trackItem.uri);
					}
					else
					{
						showTrackInfo(trackItem, TrackResult.empty());
					}
				}
				else
				{
					mPendingTrackItem = trackItem;
					// Bundled assets are opened inside the playlist folder. Example: folder
					// "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder uses the
					// URI alone. A failed open posts empty info instead of a lookup.
					if (trackItem.isAsset())
					{
						AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(new Audio208538_TrackInfoHandler(this, trackItem));
						mTrackInfoTask = assetInfoTask;
						try {
							String uri = trackItem.uri;
							String folder = (mPlaylist != null) ? mPlaylist.folder : null;
							String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;
							assetInfoTask.execute(getAssets().openFd(path));
						} catch (IOException ioException) {
							ioException.printStackTrace();
							mTrackInfoTask = null;
							mPendingTrackItem = null;

							if (mHandler != null)
							{
								mHandler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(trackItem, TrackResult.empty());
									}
								});
							}
						}
					}
					else
					{
						// Other tracks are examined by FileTrackInfoTask using their URI.
						FileTrackInfoTask remoteTask = new FileTrackInfoTask(new Audio208538_TrackInfoHandler(this, trackItem));
						mTrackInfoTask = remoteTask;
						remoteTask.execute(trackItem.uri);
					}
				}
			}
			else if (mHandler != null)
			{
				// With no pending track the progress dialog is removed on a later pass of the main
				// thread's handler.
				mHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	
	/**
	 * True whenever the service holds a playlist that isSameAs this one, whatever its playback
	 * state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return ((mAudioService != null) && (mPlaylist != null) && (mPlaylist.isSameAs(mAudioService.getPlaylist())));
	}

	/**
	 * True only with a bound cache service, a non-empty URI and an existing local file at the
	 * service's path.
	 */
	private boolean isCacheFileSaved(String uri)
	{
		return (mAudioCacheService != null) && (uri != null) && (uri.length() > 0) &&
			new File(mAudioCacheService.getLocalPath(uri)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its place. When the service's
	 * playlist differs but is the same list, the service's current item is located in the new
	 * playlist, first by item, then by URI, and made current. A service playlist of a different
	 * list leaves the service untouched.
	 */
	private void syncServicePlaylist(Playlist playlist)
	{
		if ((mAudioService != null) && (playlist != null))
		{
			Playlist servicePlaylist = mAudioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(mPlaylist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}

					// Find the track the service is playing in the new playlist
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item there is the one it is
					// playing. Example: index 3 holding another item triggers a search, and a
					// search result of -1 leaves the current index unchanged.
					if ((position == -1) ||
						!AudioItem.areSame(servicePlaylist.getItem(position), mAudioService.getCurrentItem()))
					{
						AudioItem currentItem = mAudioService.getCurrentItem();
						if (currentItem != null)
						{
							position = playlist.indexOf(currentItem);
							if (position == -1)
							{
								position = playlist.indexOf(currentItem.uri);
							}
						}
						else
						{
							position = -1;
						}
					}

					if (playlist.isValidIndex(position))
					{
						playlist.setCurrentIndex(position);
					}
				}

				// Copies the service's playback state into the new playlist.
				playlist.playerState = mAudioService.getState();
			}

			mAudioService.setPlaylist(playlist);
			mAudioService.startIndex = 0;
		}
	}

	/**
	 * Adopts playlists produced by the playlist manager. For LOADED and EXPANDED, whether the
	 * service is current is judged against the previous mPlaylist before it is replaced; stored
	 * modes then override those in the new playlist, which is synced, shown and, if current, given
	 * to the service. NOT_LOADED falls back to expansion, and an expansion error hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// A service with no playlist counts as current, so it receives the new one; a null
				// service or one on another list does not.
				boolean serviceIsCurrent = true;
				if ((mAudioService == null) ||
					((mAudioService.getPlaylist() != null) && !mAudioService.getPlaylist().isSameAs(mPlaylist)))
				{
					serviceIsCurrent = false;
				}

				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio208538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = playlistRepeatMode;
					mPlaylist.shuffleMode = playlistShuffleMode;
					syncServicePlaylist(mPlaylist);

					updatePlaylistAdapter();
					updateModeIndicators();
					// A freshly loaded playlist is written back through the manager.
					savePlaylist();

					// If we're adopting this playlist,
					//   set it on the player service as well
					if (serviceIsCurrent)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}

					updateSeekBar();
					if ((mAudioService != null) && isCurrentPlaylistPlaying() && (mAudioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean serviceIsCurrent = true;
				if ((mAudioService == null) ||
					((mAudioService.getPlaylist() != null) && !mAudioService.getPlaylist().isSameAs(mPlaylist)))
				{
					serviceIsCurrent = false;
				}

				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				
				Playlist newPlaylist = Audio208538_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					mPlaylist = newPlaylist;
					mPlaylist.repeatMode = playlistRepeatMode;
					mPlaylist.shuffleMode = playlistShuffleMode;
					syncServicePlaylist(mPlaylist);

					updatePlaylistAdapter();

					updateModeIndicators();

					// If we're adopting this playlist,
					//   set it on the player service as well
					if (serviceIsCurrent)
					{
						mAudioService.setPlaylist(mPlaylist);
						mAudioService.startIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				hideRefreshAction();
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String extra = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS");
				if (extra != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(extra);
					switch (status)
					{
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

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Sequential mode shows the shuffle icon in the inactive tint; shuffle keeps the current icon
	 * and paints it in the base color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null)
		{
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleImage.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both playlists and stores it. The service's playlist reshuffles
	 * only if its order differs from ours, so when both are the same object it is not shuffled
	 * twice. A toast appears only for button taps, since the menu passes null text.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String displayText)
	{
		Playlist servicePlaylist;
		
		if (mPlaylist != null)
		{
			mPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				mPlaylist.shuffle();
			}
		}

		servicePlaylist = (mAudioService != null) ? mAudioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
				(mPlaylist != null ? !servicePlaylist.hasSameOrder(mPlaylist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences settings = getSharedPreferences(mSettingsPrefsName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(PLAYLIST_MODE, shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if ((displayText != null) &&
			(displayText.length() > 0))
		{
			showToast(displayText);
		}
	}

	/**
	 * Sets the repeat mode on the service and the local playlist, redraws the icon and stores the
	 * mode name for the next launch.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayText)
	{
		if (mAudioService != null)
		{
			mAudioService.setRepeatMode(repeatMode);
		}
		if (mPlaylist != null)
		{
			mPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences settings = getSharedPreferences(mSettingsPrefsName, Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor prefsEditor = settings.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(REPEAT_MODE, repeatMode.name());
				prefsEditor.commit();
			}
		}

		if ((displayText != null) &&
			(displayText.length() > 0))
		{
			showToast(displayText);
		}
	}

	/**
	 * Reuses one Toast so quick taps replace its text instead of queueing several messages.
	 */
	private void showToast(String displayText)
	{
		if ((displayText != null) &&
			(displayText.length() > 0))
		{
			if (mToast == null)
			{
				mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (mToast != null)
			{
				mToast.setText(displayText);
				mToast.show();
			}
		}
	}

	/**
	 * OFF shows the repeat icon in the inactive tint, ONE_TRACK a single-track icon in the base
	 * color, and ALL_TRACKS the repeat icon in the base color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImage != null)
		{
			switch (repeatMode)
			{
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatImage.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatImage.setColorFilter(mBaseColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row. A
	 * pending refresh plays the first track when the service is stopped, or paused on a different
	 * playlist, and is then cleared.
	 */
	private void updatePlaylistAdapter()
	{
		if (mRecyclerView != null)
		{
			if (mRecyclerView.getAdapter() == null)
			{
				mRecyclerView.setAdapter(new PlaylistAdapter(this,
						this, this,
						mPlaylist,
						R.layout.audio_list_row_audio208538));
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter)mRecyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(mPlaylist);
				}
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				int listIndex = preferences.getInt(LIST_INDEX, 0);
				if (mLayoutManager != null)
				{
					mLayoutManager.scrollToPosition(listIndex);
				}
			}

			if (mPendingRefresh && (mPlaylist != null) && (mAudioService != null))
			{
				boolean isSamePlaylist = mPlaylist.isSameAs(mAudioService.getPlaylist());
				if (mAudioService.isStopped() ||
					(mAudioService.isPaused() && !isSamePlaylist))
				{
					playTrack(0);
				}
				mPendingRefresh = false;
			}
		}
	}

	/**
	 * Brings cache records in line with preferences and playback on a background thread, checking
	 * isCancelled before each item. It returns whether anything changed, and onPostExecute then
	 * redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio208538 activity;

		@Override
		protected Boolean doInBackground(Void... unused) {
			boolean modifiedCache;

			if ((activity.mPlaylist != null) && (activity.mAudioCacheService != null))
			{
				// Local files count as kept only when caching is available; autoResume restarts
				// queued downloads.
				boolean keepLocalCacheFiles = CachePreferences.isCacheAvailable();
				boolean autoResume = CachePreferences.isAutoDownloadEnabled();
				if (activity.mAudioService != null)
				{
					boolean isCurrentPlaylist = activity.mPlaylist.isSameAs(activity.mAudioService.getPlaylist());
					// With the service on another list, comparisons use AudioItem.empty() instead
					// of the service's item.
					AudioItem currentItem = isCurrentPlaylist ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

					int numItems = activity.mPlaylist.size();
					modifiedCache = false;
					for (int i = 0; (i < numItems) && !isCancelled(); i++) {
						AudioItem audioItem = activity.mPlaylist.getItem(i);
						if (audioItem != null) {
							String fromUri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(currentItem);

							if (activity.mAudioCacheService.contains(fromUri)) {
								final CacheItem cacheItem = activity.mAudioCacheService.getItem(fromUri);
								// A record marked downloaded is reset unless local files are kept
								// and the file really exists.
								if (cacheItem.downloaded && !(keepLocalCacheFiles && activity.isCacheFileSaved(fromUri)))
								{
									activity.mAudioCacheService.setDownloaded(fromUri, false);
									modifiedCache = true;
								}

								CacheItem.CacheState cacheStatus = cacheItem.state;
								// Queued downloads resume when allowed; a PLAYING or STREAMING
								// mark on a track the service is not playing becomes STOPPED.
								if (autoResume && (cacheStatus == CacheItem.CacheState.QUEUED))
								{
									if (audioItem.isDownloadable() &&
										!audioItem.type.isLiveStream())
									{
										activity.mAudioCacheService.startDownload(audioItem.uri, false, false);
									}
								} else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
										cacheStatus == CacheItem.CacheState.STREAMING) &&
										(!isCurrentPlaylist || !isCurrentTrack)) {
									activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
									modifiedCache = true;
								}
							}

							// Synchronize the playback state of the current track
							if (isCurrentPlaylist && isCurrentTrack)
							{
								// The current track's mark follows the service: STREAMING or
								// PLAYING while playing, PAUSED while paused; other states leave
								// it as is.
								if (activity.mAudioService.isPlaying())
								{
									if (activity.mAudioService.isStreaming())
									{
										activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										modifiedCache = true;
									}
									else
									{
										activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										modifiedCache = true;
									}
								}
								else if (activity.mAudioService.isPaused())
								{
									activity.mAudioCacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									modifiedCache = true;
								}
							}
						}
					}
				}
				else
				{
					// If we are not attached to a service, ensure current files in the cache match current preferences
					int numItems = activity.mPlaylist.size();
					// Without the player service only the downloaded flags are checked against the
					// preferences.
					modifiedCache = false;
					for (int i = 0; (i < numItems) && !isCancelled(); i++)
					{
						AudioItem audioItem = activity.mPlaylist.getItem(i);
						if (audioItem != null)
						{
							String fromUri = audioItem.uri;
							if (activity.mAudioCacheService.contains(fromUri) &&
								activity.mAudioCacheService.getItem(fromUri).downloaded &&
								!(keepLocalCacheFiles && activity.isCacheFileSaved(fromUri)))
							{
								activity.mAudioCacheService.setDownloaded(fromUri, false);
								modifiedCache = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.mPlaylist != null)
				{
					AudioCacheService service = activity.mAudioCacheService;
				}
				modifiedCache = false;
			}
			
			return new Boolean(modifiedCache);
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Redraws only when the task finished uncancelled and changed something.
		 */
		@Override
		protected void onPostExecute(Boolean modifiedCache)
		{
			if (!isCancelled() && modifiedCache && (activity.mRecyclerView != null))
			{
				RecyclerView.Adapter adapter = activity.mRecyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that a configuration change is retaining state; onPause resets the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		mRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}


	/**
	 * Saves the track-info and menu state read back in onCreate. While the info dialog shows, the
	 * scroll offset is read from the live view so the description reopens at the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		if (mPendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, mPendingTrackItem);
		}
		outState.putString(LAST_BAD_HTML, mLastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, mShowingTrackInfo);
		if (mShowingTrackInfo && (mTrackInfoView != null))
		{
			View contentView = mTrackInfoView.findViewById(R.id.scrollview);
			if (contentView != null)
			{
				mTrackInfoScrollY = contentView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, mTrackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, mTrackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, mTrackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, mTrackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, mTrackInfoDescription);
        outState.putBoolean(PROGRESS_PENDING, mProgressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);
		outState.putString(STATUS_TEXT, mStatusText);
	}

	/**
	 * The list position is saved on every pause so a later adapter update can restore it.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		saveListPosition();
		mRetaining = false;
	}

	/**
	 * On return to a stopped activity, an expandable playlist is refreshed by status: EXPANDED
	 * expands again, SAVED reloads with the one-day limit, and other statuses do nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (mPlaylistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio208538_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(PLAYLIST_MAX_AGE_MILLIS);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Binds the player service unless bound or binding, registers each receiver once, and resyncs
	 * the seek bar; onStop undoes each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		mStreamMode = PodcastPreferences.getPlayerType(this);

		if (!mIsBoundPlayerService && !mIsBindingPlayerService)
		{
			mIsBindingPlayerService = true;
			Intent startIntent = new Intent("com.norridex.de.passaros.offline.bara.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.PLAYER_TYPE", 0);
			bindService(startIntent, mAudioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are registered only while started, so broadcasts sent while the activity is
		// stopped are not seen here.
		if (mAudioServiceReceiver == null)
		{
			IntentFilter filter1 = new IntentFilter("com.norridex.de.passaros.offline.bara.broadcast.STATE_CHANGED");
	        filter1.addAction("com.norridex.de.passaros.offline.bara.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.broadcast.POSITION_CHANGED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.broadcast.TRACK_CHANGED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);

			mAudioServiceReceiver = new AudioServiceReceiver();
			if (mAudioServiceReceiver != null)
			{
				registerReceiver(mAudioServiceReceiver, filter1);
			}
		}

		if (mSetRingtoneReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.norridex.de.passaros.offline.bara.SetRingtoneService.RINGTONE_SET");
			filter1.addAction("com.norridex.de.passaros.offline.bara.SetRingtoneService.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			mSetRingtoneReceiver = new SetRingtoneReceiver();
			if (mSetRingtoneReceiver != null) {
				registerReceiver(mSetRingtoneReceiver, filter1);
			}
		}

		if (mPlaylistManagerReceiver == null) {
			IntentFilter filter1 = new IntentFilter("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter1.addAction("com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.ERROR");
			filter1.addCategory(Intent.CATEGORY_DEFAULT);
			mPlaylistManagerReceiver = new PlaylistManagerReceiver();
			if (mPlaylistManagerReceiver != null) {
				registerReceiver(mPlaylistManagerReceiver, filter1);
			}
		}

		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters the receivers and stops the blink. Cached view references
	 * are cleared so the next start finds them again, and hideRefreshAction drops any deferred
	 * spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (mPlaylistExpandable && !Audio208538_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (mCacheSyncTask != null)
		{
			mCacheSyncTask.cancel(true);
			mCacheSyncTask = null;
		}

		// A pending bind is also undone, since the connection is registered when bindService is
		// called.
		if (mIsBoundPlayerService || mIsBindingPlayerService)
		{
			unbindService(mAudioServiceConnection);
			mIsBoundPlayerService = false;
			mIsBindingPlayerService = false;
		}

		if (mAudioServiceReceiver != null) {
			unregisterReceiver(mAudioServiceReceiver);
			mAudioServiceReceiver = null;
		}

		if (mSetRingtoneReceiver != null) {
			unregisterReceiver(mSetRingtoneReceiver);
			mSetRingtoneReceiver = null;
		}

		if (mPlaylistManagerReceiver != null) {
			unregisterReceiver(mPlaylistManagerReceiver);
			mPlaylistManagerReceiver = null;
		}

		// The blink restarts when the service reconnects in onStart.
		if (mBlinker != null)
		{
			mBlinker.stop();
		}

		mTrackTitleText = null;
		mSeekBar = null;

		hideRefreshAction();
	}

	/**
	 * Cancels a running track-info lookup and drops the references to the pending item and the
	 * service.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (mTrackInfoTask != null)
		{
			mTrackInfoTask.cancel(true);
			mTrackInfoTask = null;
		}
		mPendingTrackItem = null;
		mAudioService = null;
	}

}
