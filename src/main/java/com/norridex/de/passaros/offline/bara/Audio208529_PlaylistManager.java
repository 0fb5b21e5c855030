/*
 * Runs playlist jobs (load from a file, expand with resource string arrays, save to a file,
 * cancel) on an IntentService worker thread, one queued intent at a time, and reports each outcome
 * by broadcast. The loaded or expanded playlist lives in a static field that outlives service
 * instances and is shared with callers through the static getter and setter. EXPAND and SAVE act
 * on that field, so a LOAD or a setCurrentPlaylist call must come first, or they report
 * ERROR_EXPANDING or ERROR_SAVING. Each step's status is kept in memory and also written to
 * private SharedPreferences under "STATUS", so other components can poll it through the static
 * read helpers without a reference to the service. CANCEL is caught in onStartCommand on the main
 * thread, where it sets flags that the worker checks once its current step returns.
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

public class Audio208529_PlaylistManager extends IntentService {
    
    /**
     * Static, so it outlives any one service instance; onHandleIntent replaces it only when a load
     * or an expansion produces a playlist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Last status set by setStatus, read back by broadcastError and by the PLAYLIST_NOT_LOADED
     * broadcast; it is volatile because onDestroy reads it on the main thread while onHandleIntent
     * writes it on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander in current use are kept in fields so that onStartCommand and
     * onDestroy can mark them cancelled from the main thread while the worker is inside them.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a CANCEL intent and not cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns the playlist only when the file loads without cancellation or failure and is young
     * enough. Otherwise it returns null and leaves the reason in status (STALE, NOT_FOUND or
     * ERROR_LOADING), or leaves status as it was when the loader was cancelled. The new loader is
     * stored in playlistFile before loading, so a CANCEL that arrives mid-load reaches it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        
        Playlist result = null;
        long now, age;
        
        playlistFile = new Playlist.PlaylistLoader();
        
        if (playlistFile != null) {
            try {
                // The time is taken before load, so time spent reading the file does not count
                // toward the age.
                now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    age = now - playlistFile.timestamp;
                    
                    // A maxAgeMillis of zero or less turns the age check off. With the default of
                    // 86400000 (24 hours), a timestamp 90000000 ms before now is STALE and one
                    // 3600000 ms before now is FRESH; a timestamp later than now gives a negative
                    // age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }
    
    /**
     * Reads what setStatus writes, so the preferences name here must match the one there. A
     * missing key gives UNKNOWN, and a stored string that names no constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs;
        
        prefs = ctx.getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager", 
                Context.MODE_PRIVATE
        );
        
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())
            );
        }
        
        return result;
    }
    
    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename. Without them, or when save throws
     * IOException, it ends with ERROR_SAVING and an ERROR broadcast carrying the filename, which
     * may be null. On success status becomes SAVED and PLAYLIST_SAVED is broadcast with the
     * filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        
        Intent intent;
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the write, so onDestroy leaves the loader alone and
            // isSavingOrExpanding reports true while the write runs.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (saved) {
                setStatus(PlaylistStatus.SAVED);

                intent = new Intent();
                intent.setAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                
                sendBroadcast(intent);
            }
        }
        
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Updates the field first, then stores the name with commit, which writes synchronously, so a
     * readStatus call from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus value) {

        SharedPreferences prefs;
        SharedPreferences.Editor edit;
        
        status = value;

        prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager", 
                Context.MODE_PRIVATE
        );

        if (prefs != null && null != (edit = prefs.edit())) {
            edit.putString("STATUS", value.name());
            edit.commit();
        }
    }
    
    /**
     * The STATUS extra comes from the current status field, so callers set the failure status
     * before calling this. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        
        sendBroadcast(intent);
    }
    
    /**
     * These helpers read only the persisted status, so they work from any component with a
     * context, even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return (readStatus(ctx) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        
        boolean result = false;
        PlaylistStatus status = readStatus(ctx);
        
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            result = true;
        }
        
        return result;
    }
    
    /**
     * The string names the worker thread that IntentService creates.
     */
    public Audio208529_PlaylistManager() {
        super("Audio208529_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * While status is SAVING, the loader is left running; otherwise a running loader is marked
     * cancelled. A running or pending expander is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null 
                    && (playlistFile.isRunning())
            ) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        
        if (playlistExpander != null && (playlistExpander.isRunning() || 
                playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        
        super.onDestroy();
    }
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
     * while the worker is still busy with an earlier intent. The CANCEL intent is still passed to
     * super, so it is queued and later reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        if (null != intent && "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {

            cancelled = true;
            
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the worker thread once per queued intent, in arrival order. The action selects
     * LOAD, EXPAND or SAVE; any other action, or a null intent, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        
        String action, filename, playlistId;
        long maxAge;
        Playlist playlist = null;
        Intent broadcastIntent;
        Resources res;
        
        if (null != intent) {

            action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"
                );

                // The default of 86400000 ms is 24 hours.
                maxAge = intent.getLongExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L
                );

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAge);

                    // Checked before the result, so a playlist read just before a CANCEL is
                    // discarded rather than published. The expander check also sees an expander
                    // left over from an earlier EXPAND on this instance.
                    if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {

                        if (playlist != null) {

                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_LOADED"
                            );

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist changes only on success, so a failed or stale
                            // load keeps the previous one.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename
                            );
                            
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        broadcastIntent = new Intent();
                        
                        broadcastIntent.setAction(
                                "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        );

                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // Carries whatever status loadPlaylist left, for example STALE or
                        // NOT_FOUND.
                        broadcastIntent.putExtra(
                                "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name()
                        );
                        
                        broadcastIntent.putExtra(
                                "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename
                        );
                        
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as ERROR_LOADING, with no filename
                    // extra when the filename was null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.EXPAND".equals(action)) {
                // Works on the shared playlist; when there is none, the final else reports
                // ERROR_EXPANDING with neither a filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                
                if (original != null) {
                    playlistId = original.id;

                    int filesResId;
                    int titlesResId;
                    int descResId;
                    int typesResId;
                    boolean save = false;

                    filesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0
                    );

                    titlesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0
                    );

                    descResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0
                    );

                    typesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0
                    );

                    filename = intent.getStringExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"
                    );

                    save = intent.getBooleanExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                            false
                    );

                    // Only an empty filename turns saving off here; a null filename with save set
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    if ("".equals(filename)) {
                        save = false;
                    }

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                    } else if (original != null) {
                        res = getResources();

                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    original.id, original.name
                            );

                            if (playlistExpander != null) {
                                String[] files;
                                String[] titles;
                                String[] descs;
                                String[] types;
                                
                                files = res.getStringArray(filesResId);
                                titles = res.getStringArray(titlesResId);
                                descs = res.getStringArray(descResId);
                                types = res.getStringArray(typesResId);
                                // The metadata of the playlist being expanded is copied onto the
                                // expander before expand and build run.
                                playlistExpander.lastModified = original.lastModified;
                                playlistExpander.expandMode = original.expandMode;
                                playlistExpander.format = original.format;
                                playlistExpander.version = original.version;

                                playlist = playlistExpander.expand(
                                        files, titles, descs, types
                                ).build();
                            }
                        }
                    }

                    // Cancellation takes precedence over a built playlist, matching the LOAD
                    // branch. A cancellation already reported above is not reported again.
                    if (status == PlaylistStatus.CANCELLED_EXPANDING) {
                        // already reported
                    } else if (playlistExpander != null 
                            && playlistExpander.isCancelled()
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (playlist != null) {
                            broadcastIntent = new Intent();
                            
                            broadcastIntent.setAction(
                                    "com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );

                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later SAVE
                            // intent also writes the expanded version.
                            currentPlaylist = playlist;
                            
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id
                            );
                            
                            sendBroadcast(broadcastIntent);
                        }
                        
                        // Saving happens after the EXPANDED broadcast, so listeners get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error. Status then
                        // moves through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when getResources returned null or build produced no playlist.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again and saves whatever the shared playlist is at this
                // moment; with none, it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                filename = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"
                );
                
                savePlaylist(currentPlaylist, filename);
            } else if ("com.norridex.de.passaros.offline.bara.Audio208529.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

}
