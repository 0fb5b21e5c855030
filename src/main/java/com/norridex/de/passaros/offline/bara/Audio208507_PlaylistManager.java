/*
 * Runs playlist load, expand and save requests one at a time on the background worker thread of an
 * Android IntentService, dispatching on the intent action in onHandleIntent. A loaded or expanded
 * playlist is kept in one static field that EXPAND and SAVE then read, so a LOAD or an EXPAND must
 * run first. Every step records a status through setStatus, which keeps it in memory and in shared
 * preferences, where the static isExpanding, isLoadingOrExpanding and isSavingOrExpanding queries
 * read it back. Results and failures are reported as broadcasts carrying the file name, playlist
 * id or status. A CANCEL intent is acted on at once in onStartCommand, which sets flags that the
 * worker checks after each step.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Manages loading, expanding, saving and broadcast events for local playlists.
 * <br/><br/><p>The current status is persisted to shared preferences on every change.
 */
public class Audio208507_PlaylistManager extends IntentService {

	/**
	 * Static, so the playlist outlives a single service instance and can be reached through the
	 * package-level getter and setter; LOAD and EXPAND replace it, while EXPAND and SAVE read it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark this loader
	 * cancelled while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader fileStore;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent in onStartCommand; the LOAD and EXPAND paths check it after or
	 * before their work.
	 */
	private volatile boolean cancelled;

	/**
	 * In-memory copy of the last status; broadcastError and the PLAYLIST_NOT_LOADED broadcast read
	 * it, while outside callers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio208507_PlaylistManager() {
		super("Audio208507_PlaylistManager");
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null unless the read was neither cancelled nor failed and the file is young enough.
	 * It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING; after a cancelled read the
	 * status stays LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist playlist = null;
		this.fileStore = new Playlist.PlaylistLoader();
		if (this.fileStore != null) {
			try {
				// The time is taken before the load, so time spent reading the file does not count
				// toward its age.
				long now = System.currentTimeMillis();
				this.fileStore.load(this, fileName);

				// Leaving the status alone lets onHandleIntent see the cancelled loader and set
				// CANCELLED_LOADING itself.
				if (this.fileStore.isCancelled()) {
				}
				else if (this.fileStore.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				else {
					// Age is measured from the timestamp the loader read. For example, with
					// maxAgeInMillis 3600000 and a file stamped two hours earlier, the age is
					// 7200000, which is over the limit, so the result is STALE.
					long ageInMillis = now - this.fileStore.timestamp;
					// A maxAgeInMillis of zero or less turns off the age check. A negative age,
					// meaning a timestamp later than now, counts as STALE.
					if (maxAgeInMillis <= 0 || (ageInMillis >= 0 && ageInMillis <= maxAgeInMillis)) {
						playlist = this.fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Uses the same preferences file and "STATUS" key that setStatus writes. When no status
		// has been saved yet, the method returns UNKNOWN, and a stored name matching no enum
		// constant makes valueOf throw.
		SharedPreferences prefs = ctx.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {		
		loadedPlaylist = playlist;
	}

	/**
	 * Sets SAVING, then SAVED or ERROR_SAVING. It broadcasts PLAYLIST_SAVED with the file name on
	 * success and an error broadcast otherwise.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist, for example a SAVE sent before any LOAD or EXPAND, ends here as
		// ERROR_SAVING.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.fileStore = new Playlist.PlaylistLoader(playlist);
		if (this.fileStore == null) {
			return;
		}
		try {
			this.fileStore.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			// This broadcast is sent only after save returns without an IOException.
			Intent ii = new Intent();
			ii.setAction("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.PLAYLIST_SAVED");
			ii.addCategory(Intent.CATEGORY_DEFAULT);
			ii.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", fileName);
			sendBroadcast(ii);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Records the new status and persists it to shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager", ContextWrapper.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit is synchronous, so isLoadingOrExpanding, isSavingOrExpanding and isExpanding see the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Both arguments are optional and may be null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent ii = new Intent();
		ii.setAction("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.ERROR");
		ii.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries the status just set by the caller, so receivers can tell which step
		// failed, such as ERROR_SAVING or CANCELLED_EXPANDING.
		ii.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", this.status.name());
		if (fileName != null) {
			ii.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			ii.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(ii);
	}

	/**
	 * @param ctx object of a class that extends ContextWrapper
	 * @return true if currently busy expanding a playlist
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// These queries read the persisted status, not the instance field, so they work from any
		// ContextWrapper without a reference to the running service.
		PlaylistStatus status = readStatus(ctx);
		boolean isLoading = false;
		if (status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	/**
	 * @param ctx object of a class that extends ContextWrapper
	 * @return true if currently busy either loading or expanding a playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean isLoading = false;
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		return isLoading;
	}

	/**
	 * @param ctx object of a class that extends ContextWrapper
	 * @return true if currently busy either saving or expanding a playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		boolean isSaving = false;
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		return isSaving;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that a save in progress can finish. A
		// running or pending expander is always cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.fileStore != null) {
				if (this.fileStore.isRunning()) {
					this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent ii) {
		if (ii != null) {
			final String action = ii.getAction();
			if ("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = ii.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				Playlist playlist = null;
				// The default of 86400000 ms is 24 hours. For example, a file saved 25 hours ago,
				// with no MAX_AGE extra, comes back STALE and leads to PLAYLIST_NOT_LOADED.
				final long maxAgeInMillis = ii.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeInMillis);
					// Any of the three cancel signals sends this request to CANCELLED_LOADING,
					// even when loadPlaylist did return a playlist.
					if (!this.cancelled && (this.fileStore == null || !this.fileStore.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.PLAYLIST_LOADED");
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is stored before the broadcast, so a
								// receiver that reacts by sending EXPAND or SAVE finds it.
								loadedPlaylist = playlist;
								localIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", fileName);
								sendBroadcast(localIntent);
							}
						}
						else {
							// Status here comes from loadPlaylist, so receivers can tell STALE,
							// NOT_FOUND or ERROR_LOADING apart.
							Intent localIntent = new Intent();
							localIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", this.status.name());
							localIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(localIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else {
					// A missing or empty file name is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Reading the static field once into a local keeps this expansion working on one
				// source, even if the field is replaced during it.
				Playlist src = loadedPlaylist;
				String srcPlaylistId = null;
				if (src != null) {
					srcPlaylistId = src.id;
					final Resources res = getResources();

					// Any resource id extra that is missing comes back as 0.
					final int filesResId = ii.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = ii.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = ii.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = ii.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String destinationFileName = ii.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
					// Saving is requested only through the SAVE_AFTER_EXPANDING extra. A non-empty
					// destination file name is needed for the save to succeed.
					final boolean isSaveAfterExpanding = !"".equals(destinationFileName) && ii.getBooleanExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					final boolean cancelledBeforeExpanding = this.cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
					}
					else if (src != null && res != null) {
						this.expander = new Playlist.PlaylistExpander(src.id, src.name);

						if (this.expander != null) {
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(trackTypesResId);

							this.expander.description = src.description;
							this.expander.version = src.version;
							this.expander.items = src.items;

							this.expander.lastModified = src.lastModified;

							// The four resource arrays are passed in the order files, titles,
							// descriptions, track types. The expander also carries over the
							// source's description, version, items and lastModified.
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
					// Cancellation is checked before the result, so a playlist built by an
					// expander cancelled mid-way is dropped and never stored.
					if (cancelledBeforeExpanding) {
						// Already reported by the cancelled path above.
					}
					else if (this.expander != null && this.expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the source as the shared playlist
							// before the broadcast and before any save.
							loadedPlaylist = playlist;
							localIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(localIntent);
						}
						// The save runs after the expand broadcast, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (isSaveAfterExpanding) {
							savePlaylist(playlist, destinationFileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, srcPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again or replaces it with ERROR_SAVING when there is no
				// loaded playlist or no file name.
				setStatus(PlaylistStatus.SAVING);
				final String destinationFileName = ii.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
				savePlaylist(loadedPlaylist, destinationFileName);
			}
			else if ("com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent ii, int flags, int startId) {
		// IntentService queues intents for the worker thread. Handling CANCEL here on the main
		// thread lets it take effect while an earlier request is still running. The intent still
		// goes on to super, so it is queued too and then ignored by onHandleIntent.
		if (ii != null && "com.norridex.de.passaros.offline.bara.Audio208507.PlaylistManager.action.CANCEL".equals(ii.getAction())) {
			this.cancelled = true;
			if (this.fileStore != null) {
				this.fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}				
		return super.onStartCommand(ii, flags, startId);
	}
}
