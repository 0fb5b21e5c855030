package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists in a background thread.<br/>
 * <br/>
 * The status of the last operation is saved in this service's
 * {@link SharedPreferences} so that it can be retrieved anytime with
 * {@link #getStatus(ContextWrapper)}, and the last loaded or expanded playlist
 * instance is made available through static {@link #getCurrentPlaylist()}.
 * 
 * Broadcasts are sent when a playlist has been loaded, not loaded, expanded
 * or saved, and with action {@link #BROADCAST_ERROR} when an operation failed
 * or was cancelled.
 * 
 * Cancellation: starting this service with an intent of action
 * {@link #ACTION_CANCEL} cancels the current loading or expanding operation
 * and stops the service.
 */
public class Audio208535_PlaylistManager extends IntentService {

	/**
	 * PACKAGE prefixes every action and broadcast name and is also the name of the
	 * SharedPreferences file that holds the status.
	 */
	public static final String PACKAGE = "com.norridex.de.passaros.offline.bara.Audio208535.PlaylistManager";
	public static final String ACTION_LOAD = PACKAGE + ".action.LOAD";
	public static final String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
	public static final String ACTION_SAVE = PACKAGE + ".action.SAVE";
	public static final String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
	public static final String BROADCAST = PACKAGE + ".broadcast";
	public static final String PLAYLIST_LOADED = BROADCAST + ".PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = BROADCAST + ".PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = BROADCAST + ".PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = BROADCAST + ".PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST + ".ERROR";
	public static final String EXTRA_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age in milliseconds of a saved playlist still acceptable to
	 * use (otherwise a status of {@link PlaylistStatus#STALE} is set).
	 * Defaults to one day.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * True if the expanded playlist should be saved automatically to the
	 * file given by {@link #EXTRA_FILENAME}.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Playlist ID (String), added to the broadcast intents
	 * {@link #PLAYLIST_EXPANDED} and, when known, {@link #BROADCAST_ERROR}.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
	/**
	 * Static, so it is shared by every service instance and caller in the process and is lost when
	 * the process ends.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Loader instance saved to allow cancellation during loading or saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Expander instance saved to allow cancellation during expanding.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread in
	 * onHandleIntent. Nothing here sets it back to false, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the status; setStatus also persists it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio208535_PlaylistManager() {
		super("Audio208535_PlaylistManager");
	}

	/**
	 * @return The last loaded or expanded playlist instance, or null. It can be
	 * set quickly with {@link #setCurrentPlaylist(Playlist)}.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. On cancel or
	 * failure without an exception the status is left as the caller set it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long parcelMaxAgeMillis) {
		Playlist result = null;
		// Stored in the field before load() starts, so onStartCommand can cancel it from the main
		// thread while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from the start of the load, so time spent reading does not
				// count. Example: saved at 1000, start at 5000, age 4000; with a max age of 3600
				// the result is STALE.
				long timeAtLoadStart = System.currentTimeMillis();
				loader.load(Audio208535_PlaylistManager.this, filename);
				if (!loader.isCancelled() &&
					!loader.isFailed()) {
					long age = timeAtLoadStart - loader.timestamp;
					// A max age of zero or less turns the check off. A save time later than now
					// also counts as stale.
					if (parcelMaxAgeMillis > 0 &&
						(age < 0 || // date is in the future
						age > parcelMaxAgeMillis)) { // too old
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(Audio208535_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before its superclass IOException, or this
				// catch would not compile.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * @param context Context whose shared preferences hold the status.
	 * @return The status saved by the last {@link #setStatus(PlaylistStatus)} call,
	 * or {@link PlaylistStatus#UNKNOWN}.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The file name and the "STATUS" key must match those used in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Sets a playlist for use in the {@link #getCurrentPlaylist()} function.
	 * This method allows manual restoration of a previously saved currentPlaylist
	 * after testing for {@link #getCurrentPlaylist()} returning null.
	 * @param playlist The playlist instance, or null.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio208535_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Sets the status and saves it persistently in the shared preferences.
	 * @param status As in field {@link #status}.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit() writes synchronously, so the new status is stored before any broadcast
				// that follows.
				prefsEditor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
		// without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Reuses the loader field, so ACTION_CANCEL also reaches a save. onDestroy does not cancel
		// it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(Audio208535_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent done = new Intent();
				done.setAction(PLAYLIST_SAVED);
				done.addCategory(Intent.CATEGORY_DEFAULT);
				done.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(done);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Sends a broadcast of action {@link #BROADCAST_ERROR} to notify of
	 * cancellation or an error, with the current status as extra
	 * {@link #EXTRA_STATUS}.
	 * @param filename Added as extra {@link #EXTRA_FILENAME} if not null.
	 * @param playlistId Added as extra {@link #EXTRA_PLAYLIST_ID} if not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status field, so callers must call setStatus before this.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(Audio208535_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}

	/**
	 * @param context As in {@link #getStatus(ContextWrapper)}.
	 * @return true if the saved status is {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context As in {@link #getStatus(ContextWrapper)}.
	 * @return true if the saved status is {@link PlaylistStatus#LOADING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * @param context As in {@link #getStatus(ContextWrapper)}.
	 * @return true if the saved status is {@link PlaylistStatus#SAVING} or
	 * {@link PlaylistStatus#EXPANDING}.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a load is cancelled here; a loader used for saving is left running.
		if ((status != PlaylistStatus.SAVING) &&
			loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
			(expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. ACTION_CANCEL is acted on
	 * earlier, in onStartCommand.
	 */
	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default is 24 * 1000 * 60 * 60 = 86,400,000 ms, one day.
				long parcelMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
					24 * 1000 * 60 * 60);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, parcelMaxAgeMillis);
					// Checked before the null result, because a cancelled load also returns null
					// and would otherwise be reported as PLAYLIST_NOT_LOADED.
					if (cancelled || // Loading was cancelled ...
						(loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) { // ...while loading or expanding
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra tells why: STALE, NOT_FOUND or ERROR_LOADING.
						Intent cancelled = new Intent();
						cancelled.setAction(PLAYLIST_NOT_LOADED);
						cancelled.addCategory(Intent.CATEGORY_DEFAULT);
						cancelled.putExtra(EXTRA_STATUS, status.name());
						cancelled.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(cancelled);
					} else if (playlist != null) {
						Intent done = new Intent();
						done.setAction(PLAYLIST_LOADED);
						done.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on a successful load; the status stays FRESH from
						// loadPlaylist.
						currentPlaylist = playlist;
						done.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(done);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist left by an earlier load or setCurrentPlaylist call.
				Playlist p = Audio208535_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					String playlistId = p.id;
					// All four resource ids are required; with the default 0, getStringArray
					// throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean expandAndSave = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							// Stored in the field before expand() runs, so onStartCommand can
							// cancel it.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] mp3s = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypesStr = r.getStringArray(trackTypesResId);
								// Copy current playlist metadata
								expander.description = p.description;
								expander.version = p.version;
								expander.lastModified = p.lastModified;
								expander.ownerClassName = p.ownerClassName;
								playlist = expander.expand(mp3s, titles, descriptions, trackTypesStr).build();
							}
						}
					}
					// Cancellation is checked before the null result for the same reason as in
					// loading.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Already reported by the check before expanding.
					} else if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent done = new Intent();
							done.setAction(PLAYLIST_EXPANDED);
							done.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one, so a later
							// ACTION_SAVE saves the expanded version.
							currentPlaylist = playlist;
							done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(done);
						}
						if (expandAndSave) {
							// Runs after the EXPANDED broadcast and moves the status on to SAVED
							// or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			// Saving of the current playlist
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio208535_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can cancel work that
		// onHandleIntent is doing. The intent still goes to super and reaches onHandleIntent,
		// where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels a pending or running loader (unless
			// saving) and expander again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
