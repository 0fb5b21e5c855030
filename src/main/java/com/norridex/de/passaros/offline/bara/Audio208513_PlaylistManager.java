/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping one static
 * current playlist that all three actions share. Progress is reported two ways: a status saved in
 * private SharedPreferences, which the static helpers read, and broadcasts sent for each result.
 * LOAD reads a file and publishes it as current if it is recent enough. EXPAND rebuilds the
 * current playlist from four string-array resources and can then save it. SAVE writes the current
 * playlist. CANCEL is handled in onStartCommand on the main thread, where it flags or cancels the
 * loader and expander that the worker checks.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.Activity;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208513_PlaylistManager extends IntentService {

	/**
	 * Static, so it is shared with callers through getCurrentPlaylist and setCurrentPlaylist. It
	 * is replaced only by a successful LOAD or EXPAND, and it is the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Loader from the latest load or save. It is volatile because onStartCommand and onDestroy
	 * mark it cancelled from the main thread while the worker thread may still be using it.
	 */
	private volatile Playlist.PlaylistLoader
		storage;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent, and read by the worker thread between steps.
	 */
	private volatile boolean
		cancelled;

	/**
	 * Copy of the persisted status. broadcastError and the PLAYLIST_NOT_LOADED broadcast read it,
	 * so the status must be set before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio208513_PlaylistManager() {
		super("Audio208513_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or the file is missing or
	 * unreadable. On cancel the status is left as it was; on failure it becomes ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist p = null;
		long ageMillis;

		storage = new Playlist.PlaylistLoader();
		if (storage != null) {
			try {
				// Taken before the load, so the age is measured from when loading started.
				long now = System.currentTimeMillis();
				storage.load(this, filename);
				if (storage.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load returns without touching status, so the caller decides how to
				// report it.
				if (storage.isCancelled() || storage.isFailed())
					return p;
				// A playlist older than maxAge (or dated in the future) is stale
				ageMillis = now - storage.timestamp;
				// A maxAge of zero or less turns the check off. For example, with maxAge 86400000
				// and a file saved 25 hours ago, ageMillis is 90000000, which is more than maxAge,
				// so the result is STALE and null is returned.
				if (0 < maxAge && (ageMillis < 0 || ageMillis > maxAge)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					p = storage.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	/**
	 * If nothing is stored, the result is UNKNOWN. Stored values come only from setStatus, which
	 * writes the enum name that valueOf reads back.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus statusPref = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(
			"com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager", Activity.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
			statusPref = PlaylistStatus.valueOf(
				settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return statusPref;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	private void savePlaylist(Playlist p, String filename) {

		// Checked before status becomes SAVING, so an empty request reports ERROR_SAVING straight
		// away.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(p);
		if (storage == null)
			return;

		try {
			storage.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Uses commit, which writes synchronously, so a readStatus call made just after this returns
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences settings = getSharedPreferences(
			"com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager", Activity.MODE_PRIVATE);
		if (settings == null)
			return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null)
			return;
		editor.putString("STATUS", s.name());
		editor.commit();
	}

	/**
	 * Sends the status held at call time, plus a filename or playlist id when one is known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == readStatus(cw);
	}

	/**
	 * Reads the persisted value, so any component with a context can ask without reaching the
	 * running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return PlaylistStatus.LOADING == s || PlaylistStatus.EXPANDING == s;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return PlaylistStatus.SAVING == s || PlaylistStatus.EXPANDING == s;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Only a running load is marked cancelled. While status is SAVING the loader is left to
		// finish writing.
		if (status != PlaylistStatus.SAVING && storage != null) {
			if (storage.isRunning())
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if ("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
			// By default a loaded file may be at most 86400000 ms old, which is 24 hours.
			long maxAge = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
				86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist p = loadPlaylist(filename, maxAge);
			// Any of three cancel signals counts: the service flag, the loader, or an expander
			// left over from an earlier EXPAND.
			if (!cancelled && (storage == null || !storage.isCancelled())
				&& (expander == null || !expander.isCancelled())) {
				// Here status already holds the reason, such as NOT_FOUND, STALE or ERROR_LOADING,
				// and the broadcast passes it on.
				if (p == null) {
					Intent intent2 = new Intent();
					intent2.setAction("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					intent2.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
					intent2.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent2);
				} else {
					if (p != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast is sent, so receivers calling
						// getCurrentPlaylist get the new playlist. The status stays FRESH.
						currentPlaylist = p;
						intent2.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(intent2);
					}
				}
			} else {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
		} else if ("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.EXPAND".equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);
			String playlistId = null;
			Playlist p = null;

			// Read once into a local, so later changes to currentPlaylist do not affect this
			// expansion.
			Playlist curP = currentPlaylist;
			if (curP != null) {
				playlistId = curP.id;

				int filesId = intent.getIntExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String saveAfterLoadingFilename = intent
					.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// Saving needs both a non-empty filename and the SAVE_AFTER_EXPANDING flag set to
				// true.
				boolean saveAfterLoading = (!"".equals(saveAfterLoadingFilename))
					&& intent.getBooleanExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, curP.id);
				} else if (curP != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(
							curP.id, curP.name);
						if (expander != null) {

							String files[] = res.getStringArray(filesId);
							String titles[] = res.getStringArray(titlesId);
							String descriptions[] = res
								.getStringArray(descriptionsId);
							String trackTypes[] = res
								.getStringArray(trackTypesId);

							// Metadata is copied from the current playlist, so the expanded
							// playlist keeps its name, category, description and version.
							expander.name = curP.name;
							expander.category = curP.category;
							expander.description = curP.description;
							expander.version = curP.version;

							p = expander
								.expand(files, titles, descriptions, trackTypes)
								.build();
						}
					}
				}

				// The order matters. An early cancel has already been reported. A cancel during
				// expansion wins over any result. Only after those is a built playlist treated as
				// success.
				if (status == PlaylistStatus.CANCELLED_EXPANDING) {
					// Already reported by the cancelled check above.
				} else if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (p != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (p != null) {
						Intent intent2 = new Intent();
						intent2.setAction("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = p;
						intent2.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID",
							p.id);
						sendBroadcast(intent2);
					}
					// Runs after the PLAYLIST_EXPANDED broadcast. Saving replaces storage and
					// moves the status on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
					if (saveAfterLoading) {
						savePlaylist(p, saveAfterLoadingFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else {
				// With no current playlist there is nothing to expand, so no playlist id is sent.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
			// When currentPlaylist is null, savePlaylist reports ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if ("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}

	}

	/**
	 * Runs on the main thread as soon as an intent arrives, even while the worker is busy, so a
	 * cancel reaches a load or expansion already under way. The CANCEL intent is still queued by
	 * the call to super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.norridex.de.passaros.offline.bara.Audio208513.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;

				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
