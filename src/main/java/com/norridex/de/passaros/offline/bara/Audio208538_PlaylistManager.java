/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, chosen by each
 * intent's action, and reports each outcome by broadcast. The working playlist is a static field,
 * so EXPAND and SAVE act on whatever an earlier LOAD or EXPAND left there. Every status change
 * goes both to a field and to private SharedPreferences under "STATUS", which the static query
 * methods read back. A CANCEL intent is caught in onStartCommand, before it is queued, to flag
 * cancellation, stop the running loader or expander and stop the service.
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

public class Audio208538_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a service instance while the process lives; it is set only by a
     * successful LOAD or EXPAND or by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist  currentPlaylist;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because onStartCommand and onDestroy reach the loader and expander from the main
     * thread while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * In-memory copy of the last stored status; the STATUS extra of error and not-loaded
     * broadcasts is taken from it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio208538_PlaylistManager() {
        super("Audio208538_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns a playlist only when loading succeeded and the file is young enough, otherwise null
     * with the reason stored. Example: with the default maxAgeMillis of 86400000 and a timestamp
     * 90000000 ms old, elapsedTime exceeds the limit, STALE is stored and null is returned. A
     * maxAgeMillis of zero or less turns the age check off.
     */
    private Playlist loadPlaylist( String playlistFilename, long maxAgeMillis ) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // Taken before loading, so time spent reading the file does not count toward its
                // age.
                long now = System.currentTimeMillis();
                loader.load( this, playlistFilename );
                // A loader that was cancelled without failing stores nothing here; the caller then
                // stores CANCELLED_LOADING.
                if ( !loader.isCancelled() && !loader.isFailed() ) { // a playlist was loaded:
                    long fileTime = loader.timestamp;
                    long elapsedTime = now - fileTime;
                    // A negative elapsed time, meaning a timestamp in the future, is treated as
                    // outdated too.
                    if ( maxAgeMillis > 0
                          && ( elapsedTime < 0 || elapsedTime > maxAgeMillis
                         ) ) { // the playlist is outdated:
                        storeStatus( PlaylistStatus.STALE );
                    } else { // the playlist is fresh:
                        playlist = loader.toPlaylist( this );
                        storeStatus( PlaylistStatus.FRESH );
                    }
                } else if ( loader.isFailed() ) {
                    storeStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException fnf ) {
                storeStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException io ) {
                io.printStackTrace();
                storeStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works without a running service; UNKNOWN is returned when
     * nothing was ever stored. A stored string that matches no constant makes valueOf throw.
     */
    static PlaylistStatus readStatus( ContextWrapper ctx ) {
        PlaylistStatus st = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            if ( prefs.contains( "STATUS" ) ) {
                st = PlaylistStatus.valueOf( prefs.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
            }
        }
        return st;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING plus an error
     * broadcast, as does an IOException from save. The success path returns early so those two
     * error steps are skipped.
     */
    private void savePlaylist( Playlist playlist, String playlistFilename ) {
        if ( playlist != null && playlistFilename != null && !"".equals( playlistFilename ) ) {
            storeStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader == null ) {
                return;
            }
            try {
                loader.save( this, playlistFilename );
                storeStatus( PlaylistStatus.SAVED );
                // broadcast a message that the playlist has been properly saved:
                Intent intent = new Intent();
                intent.setAction( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_SAVED" );
                intent.addCategory( Intent.CATEGORY_DEFAULT );
                intent.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", playlistFilename );
                sendBroadcast( intent );
                return;
            } catch ( IOException io ) {
                io.printStackTrace();
            }
        }
        storeStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( playlistFilename, null );
    }

    /**
     * The field is set before the preference so broadcasts built right after see the new value;
     * commit writes synchronously, so readStatus in another component sees it once this returns.
     */
    private void storeStatus( PlaylistStatus st ) {
        status = st;
        SharedPreferences prefs = getSharedPreferences( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager", Context.MODE_PRIVATE );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( "STATUS", st.name() );
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra always comes from the status field, so callers store the failure status
     * first; FILENAME and PLAYLIST_ID are added only when non-null.
     */
    private void broadcastError( String playlistFileName, String playlistName ) {
        // broadcast a message indicating the cause of the failure:
        Intent intent = new Intent();
        intent.setAction( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.ERROR" );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name() );
        if ( playlistFileName != null ) {
            intent.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", playlistFileName );
        }
        if ( playlistName != null ) {
            intent.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistName );
        }
        sendBroadcast( intent );
    }

    /**
     * Like the two checks below, this reflects the last stored status, which may belong to a job
     * that has already ended.
     */
    static boolean isExpanding( ContextWrapper ctx ) {
        PlaylistStatus st = readStatus( ctx );
        return st == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus st = readStatus( ctx );
        return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper ctx ) {
        PlaylistStatus st = readStatus( ctx );
        return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while a save is under way; otherwise a still-running load is
        // marked cancelled, and a pending or running expansion is cancelled.
        if ( status != PlaylistStatus.SAVING && loader != null && loader.isRunning() ) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        // Intents arrive here one at a time on the worker thread, in the order they were queued.
        if ( intent != null ) {
            final String action = intent.getAction();
            // The LOAD branch stores LOADING first. If the loader ends cancelled without throwing,
            // loadPlaylist stores nothing else and the cancellation check below stores
            // CANCELLED_LOADING; a failed loader stores ERROR_LOADING.
            if ( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.LOAD".equals( action ) ) {
                storeStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );
                // When the extra is absent the limit is 86400000 ms, that is, 24 hours.
                final long maxAgeMillis
                        = intent.getLongExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L );
                if ( filename != null && !"".equals( filename ) ) {
                    Playlist playlist = loadPlaylist( filename, maxAgeMillis );
                    // The expander checked here can be left over from an earlier EXPAND handled by
                    // this instance, so a cancelled expansion also makes this load report
                    // CANCELLED_LOADING.
                    if ( cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled() ) {
                        storeStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    } else if ( playlist != null ) {
                        if ( playlist != null ) {
                            // broadcast a message that the playlist has been successfully loaded:
                            Intent i = new Intent();
                            i.setAction( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Set before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the newly loaded playlist.
                            currentPlaylist = playlist;
                            i.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
                            sendBroadcast( i );
                        }
                    } else {
                        // broadcast a message that the playlist has not been loaded:
                        Intent i = new Intent();
                        i.setAction( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        // Carries the reason stored by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name() );
                        i.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename );
                        sendBroadcast( i );
                    }
                } else {
                    // Reached for a null or empty filename; a null one is left out of the error
                    // broadcast.
                    storeStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );
                }
            } else if ( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.EXPAND".equals( action ) ) {
                // Expansion works on the playlist left by an earlier LOAD or EXPAND; with none,
                // ERROR_EXPANDING is broadcast with no filename or id.
                storeStatus( PlaylistStatus.EXPANDING );
                Playlist playlist = currentPlaylist;
                if ( playlist != null ) {
                    final String playlistName = playlist.id;

                    // Each of these four ids must name a string-array resource; each defaults to 0
                    // when its extra is absent.
                    int filesResId = intent.getIntExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0 );
                    int titlesResId = intent.getIntExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0 );
                    int descriptionsResId = intent.getIntExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
                    int trackTypesResId = intent.getIntExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
                    final String filename = intent.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );
                    // A null filename passes the empty test here, so a requested save then fails
                    // in savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals( filename ) && intent.getBooleanExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );
                    Playlist expandedPlaylist = null;
                    // A CANCEL that arrived before this job started stops it before any expansion
                    // work is done.
                    if ( cancelled ) {
                        storeStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlist.id );
                    } else if ( playlist != null ) {
                        Resources res = getResources();
                        if ( res != null ) {
                            // The expander starts from the current id and name, and the copied
                            // description, version, lastModified and items carry over into the
                            // built playlist alongside the entries taken from the four arrays.
                            expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );
                            if ( expander != null ) {
                                String fileNames[] = res.getStringArray( filesResId );
                                String titles[] = res.getStringArray( titlesResId );
                                String descriptions[] = res.getStringArray( descriptionsResId );
                                String trackTypes[] = res.getStringArray( trackTypesResId );
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expander.lastModified = playlist.lastModified;
                                expander.items = playlist.items;
                                expandedPlaylist = expander.expand( fileNames, titles, descriptions, trackTypes ).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancelled expander wins over any result, so a playlist built before
                    // cancellation is dropped.
                    if ( expander != null && expander.isCancelled() ) {
                        storeStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, playlistName );
                    } else if ( expandedPlaylist != null ) {
                        storeStatus( PlaylistStatus.EXPANDED );
                        if ( expandedPlaylist != null ) {
                            // broadcast a message that the playlist has been successfully expanded:
                            Intent i = new Intent();
                            i.setAction( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Replaced before the optional save, so savePlaylist writes the
                            // expanded playlist and later SAVE actions see it too.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id );
                            sendBroadcast( i );
                        }
                        if ( saveAfterExpanding ) {
                            savePlaylist( expandedPlaylist, filename );
                        }
                    } else if ( status != PlaylistStatus.CANCELLED_EXPANDING ) {
                        storeStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, playlistName );
                    }
                } else {
                    storeStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.SAVE".equals( action ) ) {
                // savePlaylist stores SAVING again for valid input; a null currentPlaylist or
                // filename ends in ERROR_SAVING.
                storeStatus( PlaylistStatus.SAVING );
                final String filename = intent.getStringExtra( "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME" );
                savePlaylist( currentPlaylist, filename );
            } else if ( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.CANCEL".equals( action ) ) {
                // do nothing here
            }
        }
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( "com.norridex.de.passaros.offline.bara.Audio208538.PlaylistManager.action.CANCEL".equals( action ) ) {
                cancelled = true;
                if ( loader != null ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;   // stop the process that was running
                }
                if ( expander != null ) {
                    expander.cancel();   // stop the process that was running
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The call to super queues the intent for onHandleIntent, where CANCEL reaches the branch
        // that does nothing.
        return super.onStartCommand( intent, flags, startId );
    }

}
