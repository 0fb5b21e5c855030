/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a saved playlist
 * file and keeps it if it is new enough. EXPAND builds a fuller playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Results go to the
 * static currentPlaylist, which EXPAND and SAVE read. Each step persists its status in
 * SharedPreferences so the static is* queries can see it from any Context, and outcomes are
 * announced by broadcast. CANCEL is caught in onStartCommand on the main thread, before it joins
 * the queue.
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

public class Audio208532_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance of the service and outlives a single job; LOAD and
     * EXPAND set it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it, so it stays true for this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status, kept in step with the persisted value by setStatus and
     * read when building error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status;

    public Audio208532_PlaylistManager() {
        super("Audio208532_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the playlist only when the load succeeded, was not cancelled and passed the age
     * check; otherwise it returns null and the status says why, except a cancelled load that did
     * not fail, which leaves LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age counts from the start of the load. Example: a file
                // stamped one hour earlier gives age 3,600,000 ms, under the default limit of
                // 86,400,000 ms, so it is FRESH; a maxAgeMillis of 0 accepts any age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // A positive max age rejects playlists that are older than it or dated in the future
                    if (maxAgeMillis <= 0L || age >= 0L && age <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException filenotfoundexception) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioexception) {
                ioexception.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /* package */ static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
     * Otherwise a loader wrapping the playlist writes the file, then SAVED is stored and
     * PLAYLIST_SAVED is broadcast with the filename. An IOException gives ERROR_SAVING and an
     * error broadcast instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean flag = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            flag = false;
        }
        if (!flag) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(intent);
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reports the status field, so setStatus must run first for the broadcast to carry the right
     * failure; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(intent);
    }

    /* package */ static boolean isExpanding(ContextWrapper contextwrapper) {
        boolean flag;
        if (getStatus(contextwrapper) == PlaylistStatus.EXPANDING)
            flag = true;
        else
            flag = false;
        return flag;
    }

    /* package */ static boolean isLoadingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.LOADING) {
            if (playliststatus != PlaylistStatus.EXPANDING)
                flag = false;
        }
        return flag;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING) {
            if (playliststatus != PlaylistStatus.EXPANDING)
                flag = false;
        }
        return flag;
    }

    public void onCreate() {
        super.onCreate();
    }

    /**
     * A running loader is marked cancelled unless the stored status is SAVING, and a running or
     * pending expander is cancelled, so the worker thread's later checks report the job as
     * cancelled.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Each job first stores its in-progress status so the static queries report it while the job
     * runs. Each LOAD, EXPAND or SAVE then ends with a final status and one broadcast, plus the
     * save broadcast when an expanded playlist is also saved.
     */
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String action = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to one day (24 × 60 × 60 × 1000 ms).
                long maxAgeMillis = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence, so even a loaded playlist is dropped and
                    // CANCELLED_LOADING is reported.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        loadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    } else {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Here status holds STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist.
                        notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever LOAD or an earlier EXPAND left behind; with
                // nothing there it fails at once.
                Playlist source = currentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = source.id;
                    // Each id defaults to 0 when absent; callers must supply all four for
                    // getStringArray to resolve them.
                    int filesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        playlist = null;
                    } else if (source == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null)
                            playlist = null;
                        else {
                            // The new playlist takes the source's id and name plus the descriptive
                            // fields copied below, and the four arrays are passed to expand.
                            expander = new Playlist.PlaylistExpander(source.id, source.name);
                            if (expander == null)
                                playlist = null;
                            else {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                expander.description = source.description;
                                expander.category = source.category;
                                expander.creator = source.creator;
                                expander.image = source.image;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        // Skips a second broadcast when the early cancel branch has already
                        // reported.
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandedIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(expandedIntent);
                        }
                        // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename
                        // is not empty.
                        String saveFilename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                        if (!"".equals(saveFilename) && intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                            savePlaylist(playlist, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"));
            } else
                "com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL can reach a job already
     * running. It raises the flag, cancels the live loader and expander and stops the service, and
     * the intent is still handed to super.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
