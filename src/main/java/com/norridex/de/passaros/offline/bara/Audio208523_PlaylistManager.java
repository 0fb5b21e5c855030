/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports every outcome by broadcast: PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED,
 * PLAYLIST_SAVED, or ERROR with the status name. The working playlist lives in a static field, so
 * EXPAND and SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each
 * status change is also written to SharedPreferences, so the static query methods can read it from
 * any ContextWrapper without a service instance. CANCEL is handled in onStartCommand on the main
 * thread, which is why the cancel flag, loader and expander fields are volatile.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.Context;

import com.norridex.de.passaros.offline.bara.Playlist.PlaylistExpander;
import com.norridex.de.passaros.offline.bara.Playlist.PlaylistLoader;
import com.norridex.de.passaros.offline.bara.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208523_PlaylistManager extends IntentService {
	/**
	 * Only ever set to true, by a CANCEL intent; it is checked after a load and before an
	 * expansion.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the latest load or save so that onStartCommand and onDestroy can flag it
	 * cancelled from the main thread.
	 */
	private volatile PlaylistLoader storage;
	/**
	 * Holds the expander of the latest EXPAND request so that a cancel can reach it while expand()
	 * runs on the worker thread.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * In-memory copy of the last status, read by broadcastError and the not-loaded broadcast;
	 * setStatus keeps it equal to the persisted value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance that IntentService stops once its
	 * queue is empty.
	 */
	private static Playlist currentPlaylist;

	public Audio208523_PlaylistManager() {
		// The name given to super names the worker thread that runs onHandleIntent.
		super("Audio208523_PlaylistManager");
	}
	
	/**
	 * Get the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		// Returns null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Load, expand, or save a playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.action.LOAD".equals(action)) {
				Playlist result = null;
				setStatus(PlaylistStatus.LOADING);
				// Load the playlist; by default it must be at most one day old
				final String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; zero or a negative value turns the age
				// check off in loadPlaylist.
				final long maxAge = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					// The cancel check comes after the load because CANCEL can arrive while the
					// load runs, and a cancel that lands after a successful load still discards
					// the result. A cancelled load leaves the status at LOADING, so
					// CANCELLED_LOADING is set here.
					result = loadPlaylist(filename, maxAge);
					// Cancelled by the service, the loader or the expander
					if (cancelled || (storage != null && storage.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					// If we got a playlist, set it as current and notify listeners.
					else if (result != null) {
						if (result != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is installed before the broadcast so that a receiver
							// calling getCurrentPlaylist sees the new one.
							setCurrentPlaylist(result);
							loadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
							this.sendBroadcast(loadedIntent);
						}
					}
					// We were unable to load a playlist
					else {
						// Broadcast PLAYLIST_NOT_LOADED every time
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
						this.sendBroadcast(notLoadedIntent);
					}
				} else {
					// A null or empty filename never reaches the loader; the ERROR broadcast then
					// carries a FILENAME extra only if the filename was empty rather than null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expanded = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expand the populated playlist
				final Playlist cur = currentPlaylist;
				if (cur != null) {
					final String playlistId = cur.id;
					String filename;
					boolean saveAfterExpanding;
					// Each of the four ids defaults to 0 and is passed unchecked to
					// getStringArray, so the caller must supply all four.
					final int filesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
					// Only an empty filename forces saving off. An absent FILENAME extra is null,
					// so the flag keeps its requested value, and savePlaylist then reports
					// ERROR_SAVING.
					if ("".equals(filename))
						saveAfterExpanding = false;
					else
						saveAfterExpanding = intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// Before doing anything, see if we've been cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} 
					// If we've got a playlist, expand it
					else if (cur != null) {
						final Resources res = getResources();
						if (res != null) {
							// A new expander for every request, stored in the field before
							// expand() so that a CANCEL can stop it. The expand, repeat and
							// shuffle modes are copied from the source playlist.
							expander = new PlaylistExpander(cur.id, cur.name);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.expandMode = cur.expandMode;
								expander.repeatMode = cur.repeatMode;
								expander.shuffleMode = cur.shuffleMode;
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
								// Keeps the playback position: the expanded playlist starts at the
								// source playlist's current index.
								if (expanded != null) expanded.setCurrentIndex(cur.getCurrentIndex());
							}
						}
					}
					// If we've been cancelled, notify the UI
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					// We successfully expanded
					else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expanded);
							expandedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							this.sendBroadcast(expandedIntent);
						}
						// Save the expanded playlist if requested
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast. Listeners therefore
							// get two separate broadcasts, and the status moves EXPANDED, then
							// SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					}
					// We encountered an error
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist the ERROR broadcast carries neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save the populated playlist
				final String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// A null current playlist or a missing filename is reported as ERROR_SAVING by
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Set the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Package-private, so code in this package can install the playlist that a later EXPAND or
		// SAVE uses.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save the playlist to filename, AND broadcast PLAYLIST_SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// If the filename is non-null, the ERROR broadcast includes it.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again because the EXPAND path arrives here with status EXPANDED; onDestroy reads
		// SAVING to decide whether to leave the loader alone.
		setStatus(PlaylistStatus.SAVING);
		// Replaces any loader left by an earlier load; while the status is SAVING, onDestroy does
		// not flag this one cancelled.
		storage = new PlaylistLoader(playlist);
		if (storage != null) {
			try {
				storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent saveIntent = new Intent();
				saveIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.broadcast.PLAYLIST_SAVED");
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
				this.sendBroadcast(saveIntent);
			} catch (IOException e) {
				e.printStackTrace();
				// On an I/O failure no PLAYLIST_SAVED is sent; listeners get ERROR with
				// ERROR_SAVING and the filename.
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}		
	}
	
	/**
	 * Load a playlist, BUT ONLY if it's within maxAge.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist result = null;
		// Stored in the field before load() starts so that a CANCEL arriving mid-load can flag it.
		this.storage = new PlaylistLoader();
		long age = 0;
		if (this.storage != null) {
			try {
				// Taken before the load, so the time the load itself takes does not add to the
				// measured age.
				final long now = System.currentTimeMillis();
				storage.load(this, filename);
				// A cancelled load sets no status here; the caller's cancel check reports
				// CANCELLED_LOADING.
				if( storage.isCancelled() ) {
					// We were cancelled
				} else if( storage.isFailed() ) {
					// Loading failed
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example with the default 86400000 ms: a file saved 10 h ago gives age
					// 36000000, which is fresh, while one saved 30 h ago gives 108000000, which is
					// STALE and returns null. A timestamp later than now gives a negative age and
					// counts as stale unless maxAge is 0 or less.
					age = now - storage.timestamp;
					if( maxAge <= 0 || (age >= 0 && age <= maxAge) ) {
						// Fresh
						result = storage.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Stale
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Not found
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				// IO error
				setStatus(PlaylistStatus.ERROR_LOADING);
			}			
		}
		return result;
	}
	
	/**
	 * Set the current playlist status, writing to PlaylistManager's SharedPreferences.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it for the STATUS extra.
		this.status = newStatus;
		// Persist into SharedPreferences
		final SharedPreferences prefs = this.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null ) {
			final SharedPreferences.Editor ed = prefs.edit();
			if( ed != null ) {
				ed.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value as soon as
				// setStatus returns; blocking here is acceptable on the worker thread.
				ed.commit();
			}
		}
	}
	
	/**
	 * Get the current playlist status, reading PlaylistManager's SharedPreferences.
	 * @param context ContextWrapper
	 */
	final static PlaylistStatus getStatus(final ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet. A stored string must be a
		// PlaylistStatus name, since valueOf throws IllegalArgumentException otherwise.
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager", Context.MODE_PRIVATE);
		if( prefs != null && prefs.contains("STATUS") ) {
			res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return res;
	}

	/**
	 * Return true if a playlist auto-expansion is in progress.
	 */
	final static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so it also answers when no service instance exists.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if a playlist load or auto-expansion is in progress.
	 */
	final static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result;
		switch (status) {
			case LOADING:
			case EXPANDING:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Return true if a playlist save or auto-expansion is in progress.
	 */
	final static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		final boolean result;
		switch (status) {
			case SAVING:
			case EXPANDING:
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Broadcast an ERROR intent carrying the current status value.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// Callers call setStatus first, because the STATUS extra is taken from the field. FILENAME
		// and PLAYLIST_ID are added only when non-null.
		final Intent errorIntent = new Intent();
		errorIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
		if( filename != null )
			errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
		if( playlistId != null )
			errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.sendBroadcast(errorIntent);
	}
	
	/**
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		return;
	}

	/**
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel load
		if (this.status != PlaylistStatus.SAVING && this.storage != null
				&& storage.isRunning())
			storage.state = LoadState.CANCELLED;
		// Cancel expand
		if (this.expander != null
				&& (expander.isPending() || expander.isRunning())) {
			// Only a pending or running expander is cancelled. The load above is flagged only when
			// the status isn't SAVING, so a save still using the storage field is left to finish.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208523.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread while the worker may be inside load or expand. The
				// volatile flag and the direct cancels on the loader and expander let that work
				// stop early.
				cancelled = true;
				// Cancel load
				if (this.storage != null)
					storage.state = LoadState.CANCELLED;
				// Cancel expand
				if (this.expander != null)
					expander.cancel();
				// Stop service
				stopSelf();
			}
		}
		// super queues every intent, CANCEL included, for onHandleIntent, where CANCEL does
		// nothing; the other actions reach the worker only through this call.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
