package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norridex.de.passaros.offline.bara.Playlist.PlaylistExpander;
import com.norridex.de.passaros.offline.bara.Playlist.PlaylistLoader;
import com.norridex.de.passaros.offline.bara.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists in the 
 * background and reports the results through broadcasts.
 * 
 * @see IntentService
 */
public class Audio208524_PlaylistManager extends IntentService {
	// Playlist most recently loaded or expanded
	private static Playlist currentPlaylist = null;
	// Expander - used to expand playlists from resource arrays
	private volatile PlaylistExpander expander;
	// Loader - used to load/save playlists
	private volatile PlaylistLoader loader;
	// State variables
	private volatile boolean cancelled;
	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an {@code Audio208524_PlaylistManager}.
	 */
	public Audio208524_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio208524_PlaylistManager");
	}

	/**
	 * Gets the currently-cached playlist.
	 * 
	 * @return the cached playlist (will be {@code null} if no playlist is yet cached)
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Loads a playlist.
	 * <p>
	 * Instantiates a new {@link PlaylistLoader} and sets the status depending
	 * on whether or not the requested file was successfully loaded and the resulting playlist
	 * was fresh enough to be used.
	 * 
	 * @param filename The playlist file.
	 * @param maxAge The maximum age of the playlist, in milliseconds.
	 * @return The loaded playlist, which may be null.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Stays null when the playlist is stale, missing or unreadable, or when the loader reports
		// done or an error.
		Playlist loadedPlaylist = null;
		// Instantiate playlist loader
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Compute age of playlist
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Skip when the loader reports done or an error
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With the one-day default of 86400000 ms, a file modified 25 hours ago gives
					// an age of 90000000 ms and is STALE. A maxAge of 0 or less accepts any age.
					long age = now - loader.timestamp;
					// A positive maximum age rejects playlists that are 
					// too old or dated in the future
					if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * Gets the current status of the manager by reading the shared preference.
	 * 
	 * @param context The context used to read the preferences.
	 * @return The stored status, or {@code UNKNOWN} if none is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The file name and "STATUS" key must match those written in setStatus.
		SharedPreferences prefs = context.getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager",
				Context.MODE_PRIVATE
		);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that names no constant, so
			// renaming a PlaylistStatus constant breaks reading a stored status.
			status = PlaylistStatus.valueOf(
					prefs.getString(
							"STATUS", 
							PlaylistStatus.UNKNOWN.name()
					)
			);
		}
		return status;
	}

	/**
	 * Sets the cached playlist.
	 * 
	 * @param playlist The playlist to cache.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Does the actual work of saving a playlist.
	 * <p>
	 * Instantiates a new {@link PlaylistLoader} to help with the actual saving operation, 
	 * sets the status depending on whether or not we were able to save the playlist, and 
	 * finally broadcasts an alert to interested parties that the save has completed.
	 * 
	 * @param playlist The playlist to save.
	 * @param filename The playlist filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				// SAVED is set only once save returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(savedIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only if something went sideways
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status of the playlist manager and persists it to a 
	 * {@code SharedPreferences} file.
	 * 
	 * @param status The new status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before persisting, so broadcastError sends the new status even if the
		// preferences cannot be written.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager", 
				MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus callers see the new status as soon
				// as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast indicating the particular error that occurred.
	 * 
	 * @param filename The filename. Optional.
	 * @param playlistId The playlist ID. Optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status the caller set just before, which tells receivers what failed.
		errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Indicates whether or not the manager is currently expanding a playlist.
	 * 
	 * @param context The context used to read the stored status.
	 * @return Whether or not the manager is currently expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so any component with a context can ask without reaching the
		// service instance.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Indicates whether or not the manager is currently loading a playlist, per the 
	 * {@code SharedPreferences} file used for storing the status.
	 * 
	 * @param context The context used to read the stored status.
	 * @return Whether or not the manager is currently loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Indicates whether or not the manager is currently saving a playlist.
	 *
	 * @param context The context used to read the stored status.
	 * @return Whether or not the manager is currently saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is under way
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && loader.isRunning()) {
				loader.state = LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Performs the heavy work (e.g., loading, saving, expanding) for the requesting thread.
	 * 
	 * @param intent The intent to dispatch.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				long maxAgeMillis = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && (!"".equals(filename))) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Checked after loading. A CANCEL flag, a loader reporting done, or a
					// cancelled expander yields CANCELLED_LOADING even if a playlist was built.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						// The status sent is the one loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						if (playlist == null) {
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(notLoadedIntent);
						}
						else {
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The cache is updated before the broadcast, so receivers calling
								// getCurrentPlaylist get this playlist.
								currentPlaylist = playlist;
								loadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(loadedIntent);
							}
						}
					}
				}
				else {
					// Reached for a missing or empty filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Playlist to expand
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					// Kept so error broadcasts can name the playlist after expansion.
					String id = playlistToExpand.id;
					// Resource IDs of the string arrays used for expansion
					int filesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// Save the expanded playlist?
					String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty check, so with the flag set savePlaylist
					// runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = 
							((!"".equals(filename)) && intent.getBooleanExtra(
									"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
									false)
							);
					// The expanded playlist
					Playlist expandedPlaylist = null;
					// The flag is only ever set to true, so it applies to every later request this
					// instance handles.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						// Resources
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(
									playlistToExpand.id, 
									playlistToExpand.name
							);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(
										descriptionsResId
								);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copy settings from the playlist being expanded
								expander.expandMode = playlistToExpand.expandMode;
								expander.ownerClassName = playlistToExpand.ownerClassName;
								expander.shuffleMode = playlistToExpand.shuffleMode;
								expander.repeatMode = playlistToExpand.repeatMode;
								expandedPlaylist = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// Checked before the result, so a cancel arriving from onStartCommand during
					// expansion wins over a built playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The cache is replaced before broadcasting, so receivers see the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Runs after the EXPANDED broadcast. The status then moves on to SAVING
						// and SAVED or ERROR_SAVING, with its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the cached playlist. An empty cache ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a CANCEL can reach a loader or expander
	 * the worker thread is still running.
	 */
	@Override
	public int onStartCommand(Intent command, int flags, int startId) {
		if (command != null) {
			if ("com.norridex.de.passaros.offline.bara.Audio208524.PlaylistManager.action.CANCEL".equals(command.getAction())) {
				// Volatile, so the worker thread sees it at its next check.
				cancelled = true;
				// Stop any loader or expander in progress
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// Passing every command on queues it, CANCEL included, for onHandleIntent, where CANCEL
		// does nothing.
		return super.onStartCommand(command, flags, startId);
	}
}
