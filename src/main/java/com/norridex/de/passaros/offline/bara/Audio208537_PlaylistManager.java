/*
 * Runs playlist loading, expansion from string-array resources, and saving as background work, and
 * reports each outcome by broadcast. Cancel requests are handled at once in onStartCommand on the
 * main thread, while onHandleIntent processes LOAD, EXPAND and SAVE one at a time on the worker
 * thread. Every status change goes through setStatus into a volatile field and into shared
 * preferences, so the static query methods can read it without a service instance. The playlist
 * last loaded or expanded sits in a static field that EXPAND and SAVE read and that other classes
 * reach through getPlaylist and setPlaylist.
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

public class Audio208537_PlaylistManager extends IntentService {
	/** Static Members **/

	private static Playlist currentPlaylist = null;

	/** Data Members **/

	private volatile boolean cancelled;

	/**
	 * Holds the last value passed to setStatus. broadcastError copies it into every error
	 * broadcast, and onDestroy checks it for SAVING. It is volatile because onDestroy and
	 * onStartCommand run on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Each load and each save creates a new loader here. After a save it is the saving loader,
	 * which onDestroy leaves alone while the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Only EXPAND sets this, and it is kept afterwards, so a later LOAD still checks whether that
	 * earlier expander was cancelled.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/** Static Methods **/

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the preferences store rather than the field, so code without the service instance can
	 * query it. A store never written to yields UNKNOWN, and the stored value stays after the
	 * service stops.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/** Constructors **/

	public Audio208537_PlaylistManager() {
		super("Audio208537_PlaylistManager");
	}

	/** Override Methods **/

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A running save is not marked cancelled when the service is torn down; a running load is
		// stopped by setting its state directly.
		if (status != PlaylistStatus.SAVING && loader != null
				&& loader.isRunning()) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			// This is set on the main thread before the worker reaches the queued CANCEL intent,
			// so a LOAD or EXPAND already running sees it when it checks its results.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		// The CANCEL intent is still queued here, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.LOAD"
					.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent
						.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long millisecs = intent.getLongExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				// A missing or empty name fails at once with ERROR_LOADING, and no load is tried.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							millisecs);
					// Cancellation outranks the load result: even a playlist that did load is
					// dropped, and the status becomes CANCELLED_LOADING.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						final Intent completedIntent = new Intent();
						completedIntent
								.setAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completedIntent.putExtra(
								"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS",
								status.name());
						completedIntent.putExtra(
								"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(completedIntent);
					} else if (playlist != null) {
						final Intent completedIntent = new Intent();
						completedIntent
								.setAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_LOADED");
						completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						completedIntent.putExtra(
								"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
								filename);
						sendBroadcast(completedIntent);
					}
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.EXPAND"
					.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion works on whatever playlist an earlier LOAD or setPlaylist left. With
				// none, it reports ERROR_EXPANDING with no extras.
				final Playlist original = currentPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The id is captured before expansion so the error broadcasts below still name
					// the playlist being expanded.
					final String originalId = original.id;
					// Callers must supply all four array ids. Resources.getStringArray throws
					// NotFoundException for an id that names no array, including the default 0.
					final int filesArrayId = intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID",
							0);
					final int titlesArrayId = intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID",
							0);
					final int descriptionsArrayId = intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
							0);
					final int tracktypesArrayId = intent.getIntExtra(
							"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID",
							0);

					final String filename = intent
							.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
					// A missing filename still gives true here when the flag is set. savePlaylist
					// then rejects the null name and reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						final Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(original.id,
									original.name);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesArrayId);
								final String[] titles = res
										.getStringArray(titlesArrayId);
								final String[] descriptions = res
										.getStringArray(descriptionsArrayId);
								final String[] tracktypes = res
										.getStringArray(tracktypesArrayId);

								// The expander is seeded with the original's description, version,
								// items and timestamp before the four arrays are passed to expand.
								expander.description = original.description;
								expander.version = original.version;
								expander.items = original.items;
								expander.lastModified = original.lastModified;

								playlist = expander.expand(files, titles,
										descriptions, tracktypes).build();
							}
						}
					}

					// A cancelled expander is reported as cancelled even if build returned a
					// playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent completedIntent = new Intent();
							completedIntent
									.setAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// This is set before saving, so the shared playlist is the expanded
							// one whether or not the save succeeds.
							currentPlaylist = playlist;
							completedIntent
									.putExtra(
											"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID",
											playlist.id);
							sendBroadcast(completedIntent);
						}

						// Saving moves the status on from EXPANDED to SAVING, then to SAVED or
						// ERROR_SAVING.
						if (save) {
							savePlaylist(playlist, filename);
						}
					}
				}
			} else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.SAVE"
					.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent
						.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/** Private Methods **/

	private Playlist loadPlaylist(String filename, long millisecs) {
		// Returns null unless the file loads, is not cancelled or failed, and is fresh enough.
		// Cancelled loads leave the status at LOADING; failed loads set ERROR_LOADING.
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The current time is read before the load, so time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled()
						&& !loader.isFailed()) {
					final long age = now - loader.timestamp;

					// A limit of zero or less turns the age check off. With the one-day default of
					// 86,400,000, a file stamped 90,000,000 ms before now is older than the limit,
					// so the status becomes STALE and null is returned. A timestamp in the future
					// gives a negative age and is also treated as stale.
					if (millisecs > 0 && (age < 0 || age > millisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name skips straight to the ERROR_SAVING report at the
		// end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				final Intent completedIntent = new Intent();
				completedIntent
						.setAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.PLAYLIST_SAVED");
				completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				completedIntent.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
						filename);
				sendBroadcast(completedIntent);
				// This return skips the error report below; only an IOException from save falls
				// through to it.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is written first, so a broadcast sent right after carries the new status. commit
	 * writes synchronously, so getStatus sees the value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences settings = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager",
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * setStatus must run before this call, since the status extra is read from the field at send
	 * time. The filename and id extras are added only when non-null, so receivers must treat them
	 * as optional.
	 */
	private void broadcastError(String filename, String originalId) {
		final Intent completedIntent = new Intent();
		completedIntent
				.setAction("com.norridex.de.passaros.offline.bara.Audio208537.PlaylistManager.broadcast.ERROR");
		completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		completedIntent.putExtra(
				"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			completedIntent.putExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (originalId != null) {
			completedIntent.putExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID",
					originalId);
		}
		sendBroadcast(completedIntent);
	}
}
