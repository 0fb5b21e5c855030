/*
 * Runs playlist work on an IntentService worker thread, taking LOAD, EXPAND and SAVE action
 * intents and reporting each outcome as a broadcast that carries filename, playlist id or status
 * extras. The current playlist lives in a static field that a successful load or expand replaces
 * and that SAVE and EXPAND read, so EXPAND needs an earlier LOAD. Every status change is committed
 * to private shared preferences, which lets the static query helpers read progress from any
 * context. CANCEL is acted on in onStartCommand on the main thread, which flags the service and
 * the active loader or expander and then stops the service.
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

public class Audio208509_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives any one service instance and can be read or replaced through the
	 * package-level getter and setter.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand and onDestroy write them on the main thread
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load and save, so a cancel only reaches the loader currently in use.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    
    public Audio208509_PlaylistManager() {
		super( "Audio208509_PlaylistManager" );
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Returns null unless the file opened, was neither cancelled nor failed, and is fresh enough.
	 * On a cancel after opening no status is set, so it stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long ageLimit ) {

        Playlist playlist = null;

		// Stored in the field before load starts so that a CANCEL arriving meanwhile can mark this
		// loader cancelled.
		store = new Playlist.PlaylistLoader();
		if ( store != null ) {
			try {
				// Taken before loading, so age is measured from the start of the load; for
				// example, a timestamp 1000 ms older than this gives age 1000, which passes the
				// default limit, while a timestamp later than this gives a negative age and STALE
				// unless the limit is non-positive.
				long currentTime = System.currentTimeMillis();
				store.load( this, filename );
				if ( !store.isCancelled() && !store.isFailed() ) {
					long age = ( currentTime - store.timestamp );
					// A non-positive limit means any age is accepted
					if ( ( ageLimit <= 0 ) || ( age >= 0 && age <= ageLimit ) ) {
						playlist = store.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				} else if ( store.isFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			} catch ( FileNotFoundException e ) {
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

        return playlist;

	}

	/**
	 * Reads the same preferences file and key that setStatus writes; with no stored key it returns
	 * UNKNOWN, and valueOf throws if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus( final ContextWrapper context ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager", Context.MODE_PRIVATE );
		if ( prefs != null && prefs.contains( "STATUS" ) )
			status = PlaylistStatus.valueOf(
					prefs.getString( "STATUS",
					PlaylistStatus.UNKNOWN.name() ) );
		return status;
	}

	static void setLoadedPlaylist( final Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only success returns early with SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist( final Playlist playlist, final String filename ) {
		if ( playlist != null && filename != null && !"".equals( filename ) ) {
			setStatus( PlaylistStatus.SAVING );
			store = new Playlist.PlaylistLoader( playlist );
			if ( store == null ) {
				return;
			}
			try {
				store.save( this, filename );
				setStatus( PlaylistStatus.SAVED );
				Intent broadcast = new Intent();
				broadcast
						.setAction( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_SAVED" );
				broadcast.addCategory( Intent.CATEGORY_DEFAULT );
				broadcast.putExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
				sendBroadcast( broadcast );
				return;
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * as soon as this returns.
	 */
	private void setStatus( final PlaylistStatus status ) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager", Context.MODE_PRIVATE );
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				editor.putString( "STATUS",
						status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra carries the current status name so receivers can tell which kind of failure
	 * or cancel occurred; filename and id are added only when non-null.
	 */
	private void broadcastError( final String filename, final String id ) {
		Intent broadcast = new Intent();
		broadcast.setAction( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.ERROR" );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name() );
		if ( filename != null )
			broadcast.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
		if ( id != null )
			broadcast.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", id );
		sendBroadcast( broadcast );
	}

	static boolean isExpanding( final ContextWrapper context ) {
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		PlaylistStatus status = readStatus( context );
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * During SAVING the loader is left alone so an in-progress save is not marked cancelled; the
	 * expander is cancelled either way.
	 */
	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING ) {
			if ( store != null && ( store.isRunning() || store.isRunning() ) )
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( final Intent intent ) {
		if ( intent == null )
			return;
		String action = intent.getAction();
		if ( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.LOAD".equals( action ) ) {
			// Set before the extras are read so status queries report LOADING for the whole load.
			setStatus( PlaylistStatus.LOADING );
			final String filename = intent
					.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );
			// Without the extra, a saved playlist older than 86400000 ms (24 hours) is treated as
			// stale.
			final long ageLimit = intent.getLongExtra(
					"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
					86400000L );
			if ( filename != null && !"".equals( filename ) ) {

				Playlist loaded = loadPlaylist( filename, ageLimit );

                // Loading counts only if no cancel reached the service flag, the loader or the
                // expander; since the flag is never cleared, later LOADs in the same instance also
                // report CANCELLED_LOADING.
                if ( !cancelled && (store == null || !store.isCancelled() )
                        && (expander == null || !expander.isCancelled() ))
				{
					if ( loaded != null ) {
						if ( loaded != null ) {
							Intent broadcast = new Intent();
							broadcast
									.setAction( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_LOADED" );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							loadedPlaylist = loaded;
							broadcast.putExtra(
									"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
							sendBroadcast( broadcast );
						}
					} else {
						// The STATUS extra carries the reason loadPlaylist recorded, such as STALE
						// or NOT_FOUND.
						Intent broadcast = new Intent();
						broadcast
								.setAction( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						broadcast.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS",
								status.name() );
						broadcast.putExtra(
								"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
						sendBroadcast( broadcast );
					}
				}
				else
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}

			} else {
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
		} else if ( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.EXPAND".equals( action ) ) {

			setStatus( PlaylistStatus.EXPANDING );

			Playlist expanded = null;

			Playlist loaded = getLoadedPlaylist();
			if ( loaded != null ) {

				// Kept so error broadcasts after expansion can still name the playlist.
				String id = loaded.id;

				// Callers must supply all four array resource ids; each extra falls back to 0 when
				// absent.
				int filesResId = intent.getIntExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0 );
				int titlesResId = intent.getIntExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0 );
				int descriptionsResId = intent.getIntExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
				int trackTypesResId = intent.getIntExtra(
						"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

				String filename = intent
						.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );

				// A null filename still passes the empty check here, so with the flag set it
				// reaches savePlaylist and ends in ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals( filename )
						&& intent
								.getBooleanExtra(
										"com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
										false );

				// Checked before any resources are read, so a cancel received during an earlier
				// intent skips the expansion entirely.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, loaded.id );
					return;
				} else if ( loaded != null ) {
					Resources res = getResources();
					if ( res != null ) {
						// Stored in the field before expand runs so onStartCommand or onDestroy
						// can cancel it mid-way.
						expander = new Playlist.PlaylistExpander( loaded.id, loaded.name );
						if ( expander != null ) {
							String[] files = res.getStringArray( filesResId );
							String[] titles = res.getStringArray( titlesResId );
							String[] descriptions = res.getStringArray( descriptionsResId );
							String[] trackTypes = res.getStringArray( trackTypesResId );
							// The expander starts from the loaded playlist's description, version,
							// items and modification time before the four arrays are applied.
							Playlist.PlaylistExpander playlistExpander = expander;
							playlistExpander.description = loaded.description;
							playlistExpander.version = loaded.version;
							playlistExpander.items = loaded.items;
							playlistExpander.lastModified = loaded.lastModified;
							expanded = playlistExpander.expand(
									files,
									titles,
									descriptions,
									trackTypes ).build();
						}
					}
				}

				// A cancel takes precedence over any playlist that was built.
				if ( expander != null && expander.isCancelled() ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, id );
				} else if ( expanded != null ) {
					setStatus( PlaylistStatus.EXPANDED );
					if ( expanded != null ) {
						Intent broadcast = new Intent();
						broadcast
								.setAction( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the broadcast so receivers calling getLoadedPlaylist get
						// the expanded playlist.
						loadedPlaylist = expanded;
						broadcast
								.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", expanded.id );
						sendBroadcast( broadcast );
					}
					// Runs after the EXPANDED broadcast, so status then moves on to SAVING and
					// SAVED or ERROR_SAVING.
					if ( saveAfterExpanding )
						savePlaylist( expanded, filename );
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, id );
				}
			} else {
				// Reached when no playlist has been loaded, so the error carries neither filename
				// nor id.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		} else if ( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.SAVE".equals( action ) ) {
			setStatus( PlaylistStatus.SAVING );
			final String filename = intent
					.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );
			// Saves whatever playlist is currently held; if none, savePlaylist reports
			// ERROR_SAVING.
			savePlaylist( loadedPlaylist, filename );
		} else if ( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.CANCEL".equals( action ) ) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		// This runs on the main thread as the intent arrives, so a CANCEL takes effect while the
		// worker is still busy with an earlier intent; the intent is still passed to super and
		// queued.
		String action = intent == null ? null : intent.getAction();
		if ( "com.norridex.de.passaros.offline.bara.Audio208509.PlaylistManager.action.CANCEL".equals( action ) ) {
			cancelled = true;
			if (store != null) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
