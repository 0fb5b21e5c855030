/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast carrying filename, playlist
 * id or status extras. The last playlist loaded or expanded is kept in a static field; EXPAND
 * reads it and SAVE writes it out, so LOAD normally has to succeed before either has anything to
 * work on. Every status change is also written to private SharedPreferences, which lets the static
 * query methods read progress from any context. A CANCEL intent acts at once on the main thread
 * through onStartCommand by flagging the active loader and expander, and the worker checks those
 * flags when its current step returns.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208510_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service and by callers of the static accessors; it is
     * replaced only after a successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * In-memory copy of the last status set; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * send its name, so it must be updated before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set on the main thread by a CANCEL intent and never cleared, so every later LOAD, and every
     * later EXPAND with a current playlist, handled by this instance reports a cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Volatile because the worker thread creates the loader while onStartCommand and onDestroy on
     * the main thread read it and change its state.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Returns a playlist only when the file was read and is fresh enough; every other outcome
     * returns null and leaves the reason in status. Age is measured from a time taken before
     * reading: with the default limit of 86,400,000 ms, a file stamped two hours earlier gives
     * diff 7,200,000 and is FRESH, while one stamped 25 hours earlier, or stamped later than now
     * (negative diff), is STALE. A maxAgeMilliSecs of zero or less accepts any age.
     */
    private Playlist loadPlaylist(final String filename, 
            final long maxAgeMilliSecs) {
        Playlist playlistLoaded = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On a cancelled read, the status is left as the caller set it; on a failed read it
                // becomes ERROR_LOADING. Either way null is returned.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long diff = now - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || (diff >= 0 && diff <= maxAgeMilliSecs)) {
                        playlistLoaded = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // NOT_FOUND is kept apart from ERROR_LOADING, and the LOAD handler forwards
                // whichever was set in its PLAYLIST_NOT_LOADED broadcast.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlistLoaded;
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any context even while the service
     * is not running, and gives UNKNOWN if none was ever stored. The stored string must be a
     * PlaylistStatus constant name, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Announces success with PLAYLIST_SAVED and returns early so the error path below does not
     * also run; a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, 
            final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent done = new Intent();
                    done.setAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    done.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(done);
                    return;
                } 
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    public Audio208510_PlaylistManager() {
        super("Audio208510_PlaylistManager");
    }
    
    /**
     * commit writes before returning rather than in the background, which is acceptable because
     * every caller runs on the worker thread.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }
    
    /**
     * Sends the current status name, so callers set the specific failure or cancellation status
     * first; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(final String filename, 
            final String playlistId) {
        Intent error = new Intent();
        error.setAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(error);
    }

    /**
     * These checks reflect the last persisted status, which outlives the service, so a value such
     * as EXPANDING stays until a later operation overwrites it.
     */
    static boolean isExpanding(final ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // During SAVING the loader is the one writing the file, so its state is left unchanged;
        // otherwise a load still running is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(final Intent intent, 
            final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // expander while the worker is still busy with an earlier intent. The intent is still
        // handed to super afterwards and later reaches the empty CANCEL branch of onHandleIntent.
        if (intent != null && "com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.CANCEL"
                .equals(intent.getAction())) {
            cancelled = true;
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

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.LOAD"
                    .equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                // Defaults to 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, when the extra is
                // absent.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 
                        * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliSecs);
                    // Cancellation is checked first, so a playlist read before a CANCEL arrived is
                    // discarded rather than published. The expander tested here may be one left
                    // from an earlier EXPAND handled by this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || 
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistLoaded != null) {
                        if (playlistLoaded != null) {
                            Intent done = new Intent();
                            done.setAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist changes only on success, so a failed or
                            // cancelled LOAD keeps the previous one available to EXPAND and SAVE.
                            currentPlaylist = playlistLoaded;
                            done.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", 
                                    filename);
                            sendBroadcast(done);
                        }
                    } else {
                        // Reached for outcomes such as STALE, NOT_FOUND or ERROR_LOADING; the
                        // status extra tells receivers which one loadPlaylist recorded.
                        Intent done = new Intent();
                        done.setAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        done.addCategory(Intent.CATEGORY_DEFAULT);
                        done.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", 
                                status.name());
                        done.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", 
                                filename);
                        sendBroadcast(done);
                    }
                } else {
                    // A null or empty filename counts as a load error without creating a loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.EXPAND"
                    .equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on whatever playlist the last LOAD or EXPAND published; with none, the
                // request ends in ERROR_EXPANDING and an error broadcast with no playlist id.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist playlistExpanded = null;
                String playlistId = null;
                String savePlaylistToFilename = null;
                boolean savePlaylist = false;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;
                    // All four ids must name string-array resources, because each is passed
                    // straight to getStringArray below.
                    filesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    savePlaylistToFilename = intent.getStringExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                    // A missing filename still requests saving, which then reports a save error.
                    savePlaylist = !"".equals(savePlaylistToFilename) && intent.getBooleanExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Checked before any resources are read, so a CANCEL received while an earlier
                    // intent was running stops this one at once.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlistToExpand
                                    .id, playlistToExpand.name);
                            if (expander != null) {
                                String[] fileNames = res
                                        .getStringArray(filesResId);
                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);
                                expander.description = playlistToExpand.description;
                                expander.author = playlistToExpand.author;
                                expander.category = playlistToExpand.category;
                                expander.comment = playlistToExpand.comment;
                                playlistExpanded = expander.expand(fileNames, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander's cancel flag is checked before the result, so a CANCEL
                    // received during expansion reports CANCELLED_EXPANDING even if a playlist was
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlistExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlistExpanded != null) {
                            Intent done = new Intent();
                            done.setAction("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            done.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlistExpanded;
                            done.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", 
                                    playlistExpanded.id);
                            sendBroadcast(done);
                        }
                        // Saving starts only after PLAYLIST_EXPANDED is sent, so receivers see
                        // that broadcast first and then PLAYLIST_SAVED or an error; status moves
                        // from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(playlistExpanded, 
                                    savePlaylistToFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.SAVE"
                    .equals(action)) {
                // Writes whatever playlist is current; a null playlist or a missing filename makes
                // savePlaylist report ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"));
            } else if ("com.norridex.de.passaros.offline.bara.Audio208510.PlaylistManager.action.CANCEL"
                    .equals(action)) {
            }
        }
    }
}
