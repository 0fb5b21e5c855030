/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through broadcasts in the default category. Each step records a
 * PlaylistStatus in two places: the volatile field and private shared preferences. Because of
 * that, the static helpers such as isExpanding can read progress from any ContextWrapper without a
 * service instance. A loaded or expanded playlist is kept in the static currentPlaylist, which
 * later EXPAND and SAVE requests read, so EXPAND needs an earlier LOAD or setCurrentPlaylist call.
 * CANCEL is acted on in onStartCommand, on the main thread, by flagging the loader and expander
 * that the worker checks.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208512_PlaylistManager extends IntentService {

	private static final String SPF =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager";
	private static final String SPF_STATUS = "STATUS";

	private static final String ACTION_LOAD =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_SAVED =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.ERROR";
	private static final String ACTION_PLAYLIST_LOADED =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED =
		"com.norridex.de.passaros.offline.bara.Audio208512.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static final String EXTRA_FILENAME =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * One day is 24 × 60 × 60 × 1000 = 86,400,000 ms; this is used when a LOAD intent carries no
	 * max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static so the playlist outlives each short-lived service instance; onHandleIntent sets it
	 * only after a successful load or expansion, before the matching broadcast is sent.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch these fields
	 * while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the last status set; broadcastError and onDestroy read this field rather
	 * than the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio208512_PlaylistManager() {
		super("Audio208512_PlaylistManager");
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static final void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. If open
	 * leaves the loader cancelled, no status is set here; if failed, ERROR_LOADING is set. The time is taken before open,
	 * so the time open takes does not count toward the age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// With a max age of 86,400,000, a file stamped 90,000,000 ms before timeNow is
					// too old and becomes STALE. A stamp later than timeNow gives a negative age
					// and is STALE too. A maxAgeMillis of zero or less skips the age test.
					final long playlistAge = timeNow - loader.timestamp;
					if (maxAgeMillis > 0L &&
						(playlistAge < 0L || playlistAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a playlist that passed the age test is built; a stale one is never
						// converted.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus call from any service
	 * instance, and gives UNKNOWN when nothing is stored. A stored name that matches no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static final PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		final SharedPreferences spf = context.getSharedPreferences(
			SPF, Context.MODE_PRIVATE);
		if (spf != null && spf.contains(SPF_STATUS)) {
			retval = PlaylistStatus.valueOf(spf.getString(SPF_STATUS,
				PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	private void setStatus(final PlaylistStatus s) {
		status = s;
		final SharedPreferences spf = getSharedPreferences(
			SPF, Context.MODE_PRIVATE);
		if (spf != null) {
			SharedPreferences.Editor editor = spf.edit();
			if (editor != null) {
				editor.putString(SPF_STATUS, s.name());
				// commit writes synchronously, so a getStatus call made right afterwards from
				// another thread already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
	 * null or empty filename, or an IOException all end in ERROR_SAVING and an error broadcast
	 * instead.
	 */
	private void savePlaylist(final Playlist playlist,
			final String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The writer goes into the loader field, and while status is SAVING onDestroy does not
			// cancel it, so a save is not cut short when the service is destroyed.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent i = new Intent();
					if (i != null) {
						i.setAction(ACTION_PLAYLIST_SAVED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(i);
					}
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The reason sent is the status field, so callers must set the failure status before calling.
	 * The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(final String filename,
			final String playlistId) {
		final Intent i = new Intent();
		if (i != null) {
			i.setAction(ACTION_ERROR);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				i.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			sendBroadcast(i);
		}
	}

	static final boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static final boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		/* Stop a loader (unless saving) or an expander that is still active. */
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				long maxAge =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel takes priority over any result. Next comes a built playlist.
					// Otherwise PLAYLIST_NOT_LOADED carries the status loadPlaylist left, which is
					// STALE, NOT_FOUND or ERROR_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						final Intent i = new Intent();
						if (i != null) {
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so a receiver can already read it through
							// getCurrentPlaylist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					} else {
						final Intent i = new Intent();
						if (i != null) {
							i.setAction(ACTION_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(i);
						}
					}
				} else { // blank or null playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist the last load or expansion left in the static field;
				// without one the request ends in ERROR_EXPANDING.
				final Playlist original = currentPlaylist;
				String filename = null;
				Playlist expanded = null;
				boolean save = false;
				String originalId = null;
				if (original != null) {
					originalId = original.id;
					/* Getting general source data. */
					final int idsRes = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					final int titlesRes = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					final int descsRes = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesRes = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					/* Getting filename and whether to save after expanding. */
					filename = intent.getStringExtra(EXTRA_FILENAME);
					if (!"".equals(filename)) {
						save =
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
					}

					// A cancel that arrived before expansion stops here, before any expander is
					// created.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources r = getResources();
						if (r != null) {
							/* Creating expander and expanding original playlist. */
							expander =
								new Playlist.PlaylistExpander(original.id,
									original.name);
							if (expander != null) {
								// The four extras name string-array resources, and expand receives
								// the arrays in the order ids, titles, descriptions, types.
								final String ids[] =
									r.getStringArray(idsRes);
								final String titles[] =
									r.getStringArray(titlesRes);
								final String descs[] =
									r.getStringArray(descsRes);
								final String types[] =
									r.getStringArray(typesRes);
								/* Carrying over playlist data to the expander. */
								expander.description = original.description;
								expander.info = original.info;
								expander.creator = original.creator;
								expander.image = original.image;
								expanded =
									expander.expand(ids, titles, descs, types).build();
							}
						}
					}
					// A cancel during expansion is checked first, so a partial result is dropped
					// and currentPlaylist keeps the original.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expanded != null) {
							final Intent i = new Intent();
							if (i != null) {
								i.setAction(ACTION_PLAYLIST_EXPANDED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = expanded;
								i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(i);
							}
						}
						// PLAYLIST_EXPANDED is broadcast before the save starts, so receivers can
						// see EXPANDED followed by SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expanded, filename);
						}
					} else { // expanded == null
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					}
				} else { // no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the static currentPlaylist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// The worker reads this flag together with the loader and expander cancel states
				// when it decides the outcome.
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
		return super.onStartCommand(intent, flags, startId);
	}

}
