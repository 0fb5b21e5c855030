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
 * This is a service used to manage the running of long-running playlist-related tasks on a background thread.
 */
public class Audio208520_PlaylistManager extends IntentService
{

	// Intent actions that will make this service do things
	static final String ACTION_LOAD_PLAYLIST = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.action.CANCEL";

	// When finished, we make one of these broadcasts to notify any listeners
	static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager.broadcast.ERROR";

	// Here are all the things we can put in Intents to supply data to the
	// service and broadcasts
	static final String EXTRA_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
	static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// We persist the current status of the service across invocations and save
	// it under this key so we can remember it
	private static final String STATUS_PREFS_KEY = "STATUS";
	static final String EXTRA_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";

	// Volatile variables for keeping track of the current status of the
	// service, any loader or expander we might currently be running, and any
	// play list we might currently have loaded/expanded
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * onStartCommand writes these fields on the main thread while onHandleIntent reads them on the
	 * worker thread, which is why they are volatile.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives this service instance. A later EXPAND or SAVE intent works on
	 * whatever playlist an earlier LOAD or EXPAND left here.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set only by ACTION_CANCEL and never cleared on this instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor
	 */
	public Audio208520_PlaylistManager()
	{
		// The name is given to the single worker thread on which onHandleIntent runs, one intent
		// at a time.
		super("Audio208520_PlaylistManager");
	}

	/**
	 * Static getter for the current playlist.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Static setter for the current playlist.
	 * 
	 * @param p
	 *            the current playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	/**
	 * Load a playlist from a file and write out detailed status.
	 * 
	 * @param filename
	 *            the name of the file that contains the playlist.
	 * @param maxPlaylistAgeMillisecs
	 *            the maximum age of the playlist in milliseconds (beyond which
	 *            this method will not actually load the playlist file but will
	 *            report back that it is stale).
	 * @return the loaded playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs)
	{

		Playlist newPlaylist = null;

		// Load the playlist from the file
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the time spent reading the file does not
				// count towards the playlist's age.
				long now = System.currentTimeMillis();

				playlistFile.load(Audio208520_PlaylistManager.this, filename);

				// A cancelled load writes no status here and returns null, so the status stays as
				// the caller left it. A failed load writes ERROR_LOADING and returns null.
				if (!playlistFile.isCancelled() && !playlistFile.isFailed())
				{

					long age = now - playlistFile.timestamp;
					// A maximum age of zero or less turns the check off. A negative age means a
					// timestamp in the future, and that also counts as stale.
					if (maxPlaylistAgeMillisecs > 0 && (age < 0 || age > maxPlaylistAgeMillisecs))
					{

						writeStatus(PlaylistStatus.STALE);

					}
					else
					{

						newPlaylist = playlistFile.toPlaylist(Audio208520_PlaylistManager.this);

						writeStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{

				// This catch must stay before the IOException catch, because FileNotFoundException
				// is a subclass of IOException.
				writeStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{

				e.printStackTrace();

				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return newPlaylist;
	}

	/**
	 * Save a loaded/expanded playlist to a file.
	 * 
	 * @param playlist
	 *            the playlist.
	 * @param filename
	 *            the filename to save the playlist to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{

		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{

			writeStatus(PlaylistStatus.SAVING);

			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null)
			{

				try
				{
				
					playlistFile.save(this, filename);

					// Let's remember that we did actually save it before going
					// any further...
					writeStatus(PlaylistStatus.SAVED);

					// Notify the world that the playlist is saved
					{
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						sendBroadcast(broadcastIntent);
					}
					// Returning here skips the error status and error broadcast below.
					return;
				}

				catch (IOException e)
				{

					e.printStackTrace();
				}
			}
		}
		// Reached on invalid arguments or on an IOException from save.
		writeStatus(PlaylistStatus.ERROR_SAVING);

		broadcastError(filename, null);
	}

	/**
	 * Read the current status of the playlist manager.
	 * 
	 * @param ctw
	 *            the context, in the form of a {@link ContextWrapper}.
	 * @return the current status of the {@link Audio208520_PlaylistManager}.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get the status value out of the shared preferences
		SharedPreferences sharedPrefs = ctw.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			if (sharedPrefs.contains(STATUS_PREFS_KEY))
			{
				String statusString = sharedPrefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a stored name that is no longer a
				// constant, so PlaylistStatus constants must not be renamed while old values may
				// be stored.
				status = PlaylistStatus.valueOf(statusString);
			}
		}
		return status;
	}

	/**
	 * Write the current status of the playlist manager.
	 * 
	 * @param status
	 *            the {@link PlaylistStatus} code for the playlist manager.
	 */
	private void writeStatus(PlaylistStatus status)
	{
		// broadcastError and the NOT_LOADED broadcast read this field, so writeStatus must run
		// before them.
		this.status = status;

		// Store the status value in the shared preferences
		SharedPreferences sharedPrefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208520.PlaylistManager",
				Context.MODE_PRIVATE);

		if (sharedPrefs != null)
		{
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREFS_KEY, status.name());
				// commit writes synchronously, so readStatus called from other components sees the
				// new value at once. The preferences file name must match the one in readStatus.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error message back to any listeners.
	 * 
	 * @param filename
	 *            the filename.
	 * @param playlistId
	 *            the playlist Id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Notify the world that there has been a failure
		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the last status written, so callers write the error status first.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		sendBroadcast(broadcastIntent);
	}

	/**
	 * Return whether or not the playlist manager is currently expanding a
	 * playlist.
	 * 
	 * @param ctw
	 *            the context, in the form of a {@link ContextWrapper}.
	 * @return <code>true</code> if the playlist manager is currently expanding
	 *         the play list (otherwise, return <code>false</code>).
	 */
	static boolean isExpanding(ContextWrapper ctw)
	{
		// This reads the persisted status, which nothing resets when the service starts, so it
		// reflects the last status written.
		return readStatus(ctw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether or not the playlist manager is currently running.
	 * 
	 * @param ctw
	 *            the context, in the form of a {@link ContextWrapper}.
	 * @return <code>true</code> if the playlist manager is currently running to
	 *         either load or expand a playlist (otherwise, return
	 *         <code>false</code>).
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctw)
	{
		PlaylistStatus status = readStatus(ctw);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return whether or not the playlist manager is currently running.
	 * 
	 * @param ctw
	 *            the context, in the form of a {@link ContextWrapper}.
	 * @return <code>true</code> if the playlist manager is currently running to
	 *         either save or expand (and save) a playlist (otherwise, return
	 *         <code>false</code>).
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctw)
	{
		PlaylistStatus status = readStatus(ctw);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate()
	{
		// Always allow the super to do its work first
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy()
	{
		// Cancel anything we might be running
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isRunning()))
		{

			// The enclosing check skips this while status is SAVING, so shutting down does not
			// mark a save in progress as cancelled.
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{

			expander.cancel();
		}

		// Always allow the super to do its work last
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Do we have something to do?
		if (intent != null)
		{

			// Workout what to do by looking at what action we've been supplied
			String action = intent.getAction();

			// Load a playlist from a file
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{

				// LOADING is written first so that isLoadingOrExpanding reports true for the whole
				// load.
				writeStatus(PlaylistStatus.LOADING);

				// Get the filename
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. A value of zero or
				// less disables the staleness check.
				long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				Playlist newPlaylist = null;

				if (playlistFilename != null && !"".equals(playlistFilename))
				{
					// onStartCommand may have set the cancel flags while this load ran, so they
					// are checked before anything is broadcast.
					newPlaylist = loadPlaylist(playlistFilename, maxPlaylistAgeMillisecs);

					// If we've been cancelled or if the load or an expand
					// operation was cancelled, let's not go any further down
					// the lifecycle
					if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
							(expander != null && expander.isCancelled()))
					{

						// Update the status to show that we cancelled
						writeStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast the error
						broadcastError(playlistFilename, null);

					}
					else
					{
						Intent broadcastIntent;

						if (newPlaylist != null)
						{

							if (newPlaylist != null)
							{
								broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache it and include the filename in the
								// broadcast in case anyone else needs it.
								currentPlaylist = newPlaylist;
								// The playlist itself is not put in the broadcast. Listeners read
								// it through getCurrentPlaylist, which is set before the broadcast
								// is sent.
								broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

								sendBroadcast(broadcastIntent);
							}

						}
						else
						{
							broadcastIntent = new Intent();

							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, so listeners can tell why nothing loaded.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

							sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{

					// A null or empty filename lands here.
					writeStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(playlistFilename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{

				writeStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				// Always expand the currently loaded playlist
				playlist = currentPlaylist;

				// Expanding needs a playlist left by an earlier LOAD or EXPAND.
				if (playlist != null)
				{
					String playlistId = playlist.id;

					// A default of 0 is not a valid resource id, and getStringArray throws
					// Resources.NotFoundException for it, so callers must supply all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still allows saving.
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(playlistFilename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// If we've already been cancelled, let's not go any further
					final boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding)
					{
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast the error
						broadcastError(null, playlistId);

						// Don't expand any more.
						playlist = null;
					}
					// Process normally
					else if (playlist != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// A new expander replaces any earlier one. Current track, shuffle,
							// position and repeat are copied across so the expanded playlist keeps
							// the playback state.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander != null)
							{
								// Expand the playlist
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// Copy across the settings from the old playlist
								expander.items = playlist.items;
								expander.shuffleMode = playlist.shuffleMode;
								expander.lastModified = playlist.lastModified;
								expander.repeatMode = playlist.repeatMode;

								// The built playlist replaces the local reference, and it becomes
								// current only if the expander was not cancelled.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();

							}
							else
							{
								// This is a non-fatal error:
								playlist = null;
							}
						}
						else
						{
							// This is a non-fatal error:
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}

					// If the expansion was cancelled, let's not go any further
					// down the lifecycle
					if (!cancelledBeforeExpanding && expander != null && expander.isCancelled())
					{

						// Update the status to show that we cancelled
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast the error
						broadcastError(null, playlistId);

					}
					else if (!cancelledBeforeExpanding)
					{

						// A null playlist here means the expansion never ran.
						if (playlist != null)
						{
							// Update the status to show that we expanded OK...
							writeStatus(PlaylistStatus.EXPANDED);

							// Notify the world that the playlist is expanded
							Intent broadcastIntent;

							if (playlist != null)
							{
								broadcastIntent = new Intent();

								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Cache it and include the ID in the broadcast in
								// case
								// anyone else needs it.
								currentPlaylist = playlist;
								// currentPlaylist is assigned before sending, so listeners that
								// fetch it by this id get the expanded playlist.
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

								sendBroadcast(broadcastIntent);
							}

							// Now do the saving.
							if (saveAfterExpanding)
							{
								// Saving follows the EXPANDED broadcast, so the status moves on to
								// SAVING and then SAVED or ERROR_SAVING.
								savePlaylist(playlist, playlistFilename);
							}
						}
						else
						{
							writeStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// There is no playlist to expand
					writeStatus(PlaylistStatus.ERROR_EXPANDING);

					// No playlist id exists to report.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				// savePlaylist writes SAVING again, or ERROR_SAVING if it refuses a null playlist
				// or filename.
				writeStatus(PlaylistStatus.SAVING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, playlistFilename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Act on any cancellations first
		if (intent != null)
		{

			String action = intent.getAction();

			// This runs on the main thread before the intent is queued, so a cancel reaches work
			// already running on the worker thread. The queued CANCEL itself does nothing.
			if (ACTION_CANCEL.equals(action))
			{

				cancelled = true;

				// Cancel any playlist file load or save as well
				if (playlistFile != null)
				{
					// Unlike onDestroy, this also marks a save in progress as cancelled.
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// Cancel any expander
				if (expander != null)
				{
					expander.cancel();
				}

				// Shut the service down
				stopSelf();
			}

		}

		// Allow the super the opportunity to handle the intent
		return super.onStartCommand(intent, flags, startId);
	}
}
