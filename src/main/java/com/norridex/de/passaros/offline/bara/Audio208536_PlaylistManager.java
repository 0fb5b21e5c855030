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
 * Handles the loading, expanding and saving of playlist data on a background thread.
 */
public class Audio208536_PlaylistManager extends IntentService {
	// The status of the current 'PlaylistManager' action.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// The 'Playlist.PlaylistLoader' which is currently loading or saving a playlist,
	// or null.
	private volatile Playlist.PlaylistLoader loader;
	// The 'Playlist.PlaylistExpander' which is currently expanding a playlist or null.	
	private volatile Playlist.PlaylistExpander expander;
	// True if the PlaylistManager has been cancelled; false otherwise.
	private volatile boolean cancelled;
	// The current playlist.
	private static Playlist currentPlaylist = null;
	/**
	 * Creates a 'PlaylistManager'.
	 */
	public Audio208536_PlaylistManager() {
		// The name labels the IntentService worker thread. onHandleIntent runs there one intent at
		// a time, so LOAD, EXPAND and SAVE never overlap.
		super("Audio208536_PlaylistManager");
	}
	/**
	 * Returns the current playlist.
	 * @return                 The current playlist or null.
	 */
	static Playlist getCurrentPlaylist() {
		// The playlist is static, so it outlives this service instance and is shared by every
		// caller in the process.
		return currentPlaylist;
	}
	/**
	 * Loads a playlist from a file.
	 * @param filename         The file name. Must not be null or blank.
	 * @param maxAge           The maximum age of the data in milliseconds. Older
	 *                         data will be discarded. Zero or negative means
	 *                         no limit. 
	 * @return                 The playlist or null if the playlist could not be
	 *                         or should not be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load the playlist only if it is fresh enough.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status unchanged, which is LOADING when called from
				// onHandleIntent; a failed one sets ERROR_LOADING. Both return null.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The time is taken before loading, so the load itself does not add to the
					// age. With maxAge 86400000 ms (24 h), data written 25 h earlier has age
					// 90000000 and is reported STALE.
					long age = now - loader.timestamp;
					// A timestamp later than now gives a negative age and counts as stale unless
					// maxAge is zero or negative.
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Returns the stored status of the 'PlaylistManager' application.
	 * @param c                The context used to read the preferences.
	 * @return                 The status.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = 
			c.getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager",
				Context.MODE_PRIVATE
			);
		// UNKNOWN is returned until a status has been written.
		if (preferences != null && preferences.contains("STATUS")) {
			// The stored text must equal a PlaylistStatus constant name, or valueOf throws
			// IllegalArgumentException. Renaming a constant therefore breaks values that were
			// stored earlier.
			status =
				PlaylistStatus.valueOf(
					(preferences.getString("STATUS",
									       PlaylistStatus.UNKNOWN.name()))
				);
		}
		return status;
	}
	/**
	 * Sets the current playlist.
	 * @param playlist         The playlist. May be null.
	 */
	static void setCurrentPlaylist(Playlist playlist) { 
		currentPlaylist = playlist;
	}
	/**
	 * Saves a playlist to a file.
	 * @param playlist         The playlist. Must be non-null.
	 * @param filename         The file name. Must not be null or blank.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, such as SAVE with no current playlist, is reported as ERROR_SAVING
		// rather than thrown.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is stored before the broadcast so receivers reading getStatus see it.
					setStatus(PlaylistStatus.SAVED);	
					// Successful.
					Intent broadcast = new Intent();
					broadcast.setAction(
						"com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager" +
						".broadcast.PLAYLIST_SAVED"
					);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
						filename
					);
					sendBroadcast(broadcast);		
				} catch (IOException ex) {
					// Unsuccessful.
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				} 
			}
		}
	}
	/**
	 * Sets the current status of the 'PlaylistManager' application and stores it
	 * in the preferences.
	 * @param s                  The new status.
	 */
	private void setStatus(PlaylistStatus s) {
		// The field is set first because broadcastError reads it. commit writes synchronously on
		// the worker thread, so the stored status is in place before any broadcast that follows.
		status = s;
		SharedPreferences preferences = 
			getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager",
				Context.MODE_PRIVATE
			);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", s.name());
				editor.commit();
			}
		}
	}
	/**
	 * Broadcasts an 'error' broadcast. 
	 * @param filename             The filename to include in the broadcast, or
	 * 							   null.
	 * @param playlistId           The playlist ID to include in the broadcast,
	 * 							   or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(
			"com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.broadcast.ERROR"
		);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);		
		// This carries the last status set, so callers set the error status before calling here.
		broadcast.putExtra(
			"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS",
			status.name()
		);
		if (filename != null) {
			broadcast.putExtra(
				"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
				filename
			);
		}
		if (playlistId != null) {
			broadcast.putExtra(
				"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID",
				playlistId
			);
		}
		sendBroadcast(broadcast);
	}
	/**
	 * Returns true if a playlist is being expanded.
	 * @param context The context used to read the status.
	 * @return        True if the stored status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if a playlist is currently loading or expanding.
	 * @param context The context used to read the status.
	 * @return        True if the stored status is LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns true if a playlist is currently saving or expanding.
	 * @param context The context used to read the status.
	 * @return        True if the stored status is SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	//////////////// OVERRIDDEN INTENTSERVICE METHODS ////////////////
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}
	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, a saving loader is left alone, so stopping the service does
		// not mark a save in progress as cancelled.
		if (status != PlaylistStatus.SAVING && 
			loader != null && loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = 
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// The default age limit is 86400000 ms, which is 24 hours. Zero or negative
				// disables the check.
				final long maxAge =
					intent.getLongExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L
					);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist.
					final Playlist p = loadPlaylist(filename, maxAge);
					// If we weren't cancelled, then fire a 'PLAYLIST_LOADED'
					// broadcast and set the current playlist.
					if (!cancelled && 
						(loader == null || !loader.isCancelled()) && 
						(expander == null || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								// Successfully loaded playlist.
								Intent broadcast = new Intent();
								broadcast.setAction(
									"com.norridex.de.passaros.offline.bara.Audio208536" +
									".PlaylistManager.broadcast.PLAYLIST_LOADED"
								);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before the broadcast so
								// receivers calling getCurrentPlaylist get the new one.
								currentPlaylist = p;
								broadcast.putExtra(
									"com.norridex.de.passaros.offline.bara" +
									".PlaylistManager.extra.FILENAME",
									filename
								);
								sendBroadcast(broadcast);
							}			
						} else {
							// Unable to load playlist; broadcast a
							// 'PLAYLIST_NOT_LOADED' broadcast.
							Intent broadcast = new Intent();
							broadcast.setAction(
								"com.norridex.de.passaros.offline.bara.Audio208536" +
								".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STATUS here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
							// when the loader reported cancellation.
							broadcast.putExtra(
								"com.norridex.de.passaros.offline.bara" +
								".PlaylistManager.extra.STATUS",
								status.name()
							);
							broadcast.putExtra(
								"com.norridex.de.passaros.offline.bara" +
								".PlaylistManager.extra.FILENAME",
								filename
							);
							sendBroadcast(broadcast);
						}
					} else {
						// Cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// No filename specified.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the playlist-specific expansion data resource IDs from the
				// intent and the current playlist.
				Playlist p = getCurrentPlaylist();
				if (p != null) {
					Intent broadcast;
					String playlistId = p.id;
					// Each resource ID defaults to 0, which is not a valid resource.
					// getStringArray then throws Resources.NotFoundException, so all four IDs must
					// be supplied.
					final int filesResId = 
						intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 
							0
						);
					final int titlesResId = 
						intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
							0
						);
					final int descriptionsResId = 
						intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0
						);
					final int trackTypesResId = 
						intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0
						);
					final String filename = 
						intent.getStringExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"
						);			
					// An empty FILENAME disables saving. A missing one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean save = 
						(!"".equals(filename)) &&
						intent.getBooleanExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false
						);
					// Expand the playlist using the resource arrays.
					Playlist expandedPlaylist = null; 
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						Resources r = getResources();
						if (r != null) {
							expander =
								new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = 
									r.getStringArray(descriptionsResId);
								String[] trackTypes = 
									r.getStringArray(trackTypesResId);
								expander.description = p.description;
								expander.version = p.version;
								expander.lastModified = p.lastModified;
								expander.ownerClassName = p.ownerClassName;
								expandedPlaylist = 
									expander.expand(
										files, 
										titles, 
										descriptions, 
										trackTypes
									).build();
							}
						}
					}
					// Cancellation is checked first, so a cancelled expansion never replaces the
					// current playlist even if it produced a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					// If we weren't cancelled, then fire a 'PLAYLIST_EXPANDED'
					// broadcast and set the current playlist.
					} else if (expandedPlaylist != null) {
						// Successfully expanded.
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							broadcast = new Intent();
							broadcast.setAction(
								"com.norridex.de.passaros.offline.bara.Audio208536" +
								".PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(
								"com.norridex.de.passaros.offline.bara" +
								".PlaylistManager.extra.PLAYLIST_ID",
								expandedPlaylist.id
							);
							sendBroadcast(broadcast);
						}
						// If necessary save the playlist.
						if (save) {
							// Saving moves the status on from EXPANDED to SAVING and then to SAVED
							// or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// Error expanding playlist; broadcast an 
						// 'ERROR' broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.SAVE".equals(action)) {
				// A null current playlist or a missing FILENAME ends as ERROR_SAVING with an ERROR
				// broadcast.
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);				
			} else if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so CANCEL
			// reaches the running job instead of waiting behind it. The volatile fields make these
			// writes visible to the worker.
			if ("com.norridex.de.passaros.offline.bara.Audio208536.PlaylistManager.action.CANCEL".equals(action)) {
				// The flag is never cleared, so later LOAD and EXPAND intents handled by this
				// instance end as cancelled.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
