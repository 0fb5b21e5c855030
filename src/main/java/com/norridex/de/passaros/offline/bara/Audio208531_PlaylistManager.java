/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a broadcast that carries the filename or playlist
 * id. A load or expand stores its result in the static currentPlaylist. Later expand and save
 * intents read it from there, so they need a playlist already set by a load, an expand or
 * setCurrentPlaylist. Each step records a PlaylistStatus in a field and in private shared
 * preferences, where the static getStatus and is…Expanding helpers read it from any context. A
 * cancel intent is caught in onStartCommand before it is queued; it flags the running loader and
 * expander and stops the service.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208531_PlaylistManager extends IntentService {

	/**
	 * Base for every action and broadcast name, and for the preferences file name, which is this
	 * prefix followed by ".PlaylistManager".
	 */
	private static final String GLOBAL_PREFS_KEY_PREFIX = "com.norridex.de.passaros.offline.bara.Audio208531";

	private static final String STATIC_CLASS_NAME = "PlaylistManager";
	
	private static final String ACTION_PREFIX = "." + STATIC_CLASS_NAME + ".action"; 
	
	private static final String BROADCAST_PREFIX = "." + STATIC_CLASS_NAME + ".broadcast";

	/**
	 * For example, ACTION_LOAD is the prefix followed by ".PlaylistManager.action.LOAD";
	 * onHandleIntent compares the intent action against these names with equals.
	 */
	public static final String ACTION_LOAD = GLOBAL_PREFS_KEY_PREFIX + ACTION_PREFIX + ".LOAD";
	
	public static final String ACTION_SAVE = GLOBAL_PREFS_KEY_PREFIX + ACTION_PREFIX + ".SAVE";

	public static final String ACTION_EXPAND = GLOBAL_PREFS_KEY_PREFIX + ACTION_PREFIX + ".EXPAND";
	
	public static final String ACTION_CANCEL = GLOBAL_PREFS_KEY_PREFIX + ACTION_PREFIX + ".CANCEL";

	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT, so receivers must filter on these exact
	 * action names.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = GLOBAL_PREFS_KEY_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_LOADED";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = GLOBAL_PREFS_KEY_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = GLOBAL_PREFS_KEY_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_SAVED";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = GLOBAL_PREFS_KEY_PREFIX + BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

	public static final String BROADCAST_ERROR = GLOBAL_PREFS_KEY_PREFIX + BROADCAST_PREFIX + ".ERROR";

	// Extras do not carry the "Audio208531" part of the prefix
	public static final String EXTRA_PREFIX = "com.norridex.de.passaros.offline.bara." + STATIC_CLASS_NAME + ".extra";
	
	/**
	 * Holds PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";

	/**
	 * Read as a long, defaulting to one day, which is 24 * 60 * 60 * 1000 = 86,400,000 ms; zero or
	 * a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";

	/**
	 * Resource IDs of string arrays, read with a default of 0 and passed to
	 * Resources.getStringArray during expansion.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";

	/**
	 * An empty filename turns saving off; a missing one still attempts the save, which then ends
	 * in ERROR_SAVING inside savePlaylist.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread, so volatile makes the write visible. It is never reset for this instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Replaced by each load or save so that cancel and onDestroy reach the one in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * This instance's copy of the last status; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance within the process; written on the worker
	 * thread without locking.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio208531_PlaylistManager.currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no "STATUS" key exists; valueOf throws IllegalArgumentException if the
	 * stored text names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(GLOBAL_PREFS_KEY_PREFIX + "." + STATIC_CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(GLOBAL_PREFS_KEY_PREFIX + "." + STATIC_CLASS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field, so callers set the status first; filename and id extras are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		sendBroadcast(intent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * The status persists in preferences, so these helpers report the last recorded step, even
	 * after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public Audio208531_PlaylistManager() {
		super("Audio208531_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
        // A loader that is saving is left alone; a loading one is marked CANCELLED.
        if (status != PlaylistStatus.SAVING
        		&& loader != null
        		  && (loader.isRunning()
        			|| loader.isRunning())) {
        	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null
        		  && (expander.isPending()
        			|| expander.isRunning())) {
        	expander.cancel();
        }

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				// A missing or empty filename is reported as ERROR_LOADING without reading
				// anything.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// A cancel that arrives during the read wins: the result becomes
					// CANCELLED_LOADING even if a playlist was read.
					if (!cancelled && !((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
						if (playlist != null) {
							if (playlist != null) {
								
								Intent broadcastLoaded = new Intent();
								broadcastLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastLoaded.addCategory(Intent.CATEGORY_DEFAULT);

								// Set before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist; the status stays FRESH
								// from loadPlaylist.
								Audio208531_PlaylistManager.currentPlaylist = playlist;

								broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
						        sendBroadcast(broadcastLoaded);
							}
						} else {
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent broadcastNotLoaded = new Intent();
							broadcastNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastNotLoaded.putExtra(Audio208531_PlaylistManager.EXTRA_STATUS, status.name());
							broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcastNotLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied to a local so that a concurrent setCurrentPlaylist cannot change the
				// source midway through expansion.
				final Playlist current = currentPlaylist;
				if (current != null) {
					final String playlistId = current.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					final Resources resources = cancelled ? null : current != null ? getResources() : null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null && resources != null) {
						// Stored in the field so that a cancel or onDestroy can stop it; the
						// metadata is copied onto it before expand runs.
						expander = new Playlist.PlaylistExpander(current.id, current.name);
						if (expander != null) {
							final String[] pageFileNames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.name = current.name;
							expander.author = current.author;
							expander.description = current.description;
							expander.genre = current.genre;
							expandedPlaylist = expander.expand(pageFileNames, titles, descriptions, trackTypes).build();
						}
					}
					
					// Cancellation is checked before success, so a cancelled expansion neither
					// replaces currentPlaylist nor broadcasts EXPANDED, even if it built a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							Intent broadcastExpanded = new Intent();
							broadcastExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastExpanded.addCategory(Intent.CATEGORY_DEFAULT);

							Audio208531_PlaylistManager.currentPlaylist = expandedPlaylist;

							broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        sendBroadcast(broadcastExpanded);
						}
						
						// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
						// followed by either SAVED or an error.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Reached when no current playlist exists; the error carries neither a
					// filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// savePlaylist checks the playlist and filename and sets SAVING again itself.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a new loader kept in the field, and onDestroy skips it while the
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastSaved = new Intent();
					broadcastSaved.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastSaved.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastSaved.putExtra(EXTRA_FILENAME, filename);
			        sendBroadcast(broadcastSaved);
				} catch (IOException ioe2) {
					ioe2.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	
	/**
	 * Returns a playlist only with status FRESH. Otherwise it returns null with the status STALE,
	 * NOT_FOUND or ERROR_LOADING, or still LOADING when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
        if (loader != null) {
			try {
			   // Taken before the read, so time spent loading does not count toward the age.
			   long now = System.currentTimeMillis();
			   loader.load(this, filename);
			   if (!loader.isCancelled()
					 && !loader.isFailed()) {
					// Example: a timestamp of 1,000 and a now of 5,000 give an age of 4,000, which
					// passes the default one-day limit; a timestamp later than now gives a
					// negative age, which is STALE unless the max age is ≤ 0.
					long age = now - loader.timestamp;
					// A non-positive max age accepts any stored playlist
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches the worker's loader and
	 * expander while onHandleIntent is still busy. The cancel intent is then still queued through
	 * super, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


}
