/*
 * Runs playlist load, expand and save requests as queued intents on a background worker and
 * reports each outcome through broadcasts. A load reads a file and keeps the result only if its
 * timestamp is within a maximum age, storing it as the static current playlist. An expand rebuilds
 * that current playlist from four string array resources and can save it afterwards, while a save
 * writes the current playlist to a file. Each status change goes to shared preferences, so the
 * static query methods can report progress from any context. A cancel intent is acted on in
 * onStartCommand, before the queue, and flags the running loader or expander.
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

/*
 * This class manages loading, and saving playlists
 *
 * Loading and saving a playlist can take time and must be
 * done in a non GUI thread so in order to load a playlist a new intent is
 * fired and a Broadcast event is received once the playlist has been loaded.
 *
 */
public class Audio208514_PlaylistManager extends IntentService {

    /**
     * Shared preferences file that holds the last status under STATUS_PREF; setStatus writes it
     * and readStatus reads it.
     */
    private static final String PREFS_TAG = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager";
    private static final String STATUS_PREF = "STATUS";

    /**
     * Actions of the incoming work intents; onHandleIntent dispatches on these, while the cancel
     * action is acted on in onStartCommand.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.action.CANCEL";

    /**
     * Actions of the outgoing broadcasts; each is sent with CATEGORY_DEFAULT and carries a
     * filename or playlist id extra, so receivers can tell requests apart.
     */
    private static final String PLAYLIST_SAVED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.ERROR";
    private static final String PLAYLIST_LOADED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208514.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys; the four resource id extras name string arrays read in the expand branch, and
     * the max age extra is in milliseconds.
     */
    private static final String PLAYLIST_FILENAME_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_STATUS_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_MAX_AGE_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_FILES_RES_ID_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACKTYPES_RES_ID_EXTRA = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANSION = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default maximum playlist age of one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long MAX_PLAYLIST_AGE_MS = 86400000L;

    /**
     * Static, so the loaded or expanded playlist outlives this service instance and can be read
     * through getCurrentPlaylist or replaced through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it mirrors the value last written to preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Set by a cancel intent in onStartCommand and checked by the load and expand branches;
     * nothing in this class sets it back to false.
     */
    private volatile boolean cancelled = false;

    public Audio208514_PlaylistManager() {
        super("Audio208514_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Returns null unless the file loads and is young enough. The status becomes FRESH, STALE,
     * NOT_FOUND or ERROR_LOADING. If the loader reports an error without throwing, the status
     * becomes ERROR_LOADING. If it reports cancelled, the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename,long ms) {

        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
            try {
                // The time is taken before loading and compared with the loader's timestamp after
                // loading, so elapsed is the age of the data when the request started.
                long now = System.currentTimeMillis();
                loader.load(this,filename);
                if(!loader.isCancelled() && !loader.isFailed()) {
                    long elapsed = now - loader.timestamp;
                    // An ms of zero or less accepts any age; otherwise the age must lie between 0
                    // and ms. Example: ms = 86,400,000 and a timestamp two hours old gives elapsed
                    // 7,200,000, so the result is FRESH; a timestamp 25 hours old, or one later
                    // than now, gives STALE and a null result.
                    if(ms <= 0 || elapsed >= 0 && elapsed <= ms) {
                        result = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else
                        setStatus(PlaylistStatus.STALE);
                } else if(loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fn) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return result;
    }

    /**
     * Reads the persisted status, so callers outside the service see progress; an absent key gives
     * UNKNOWN. setStatus stores enum names, which valueOf maps back; valueOf throws on any string
     * that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {

        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_TAG, Context.MODE_PRIVATE);
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        if(prefs != null && prefs.contains(STATUS_PREF)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF,PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist;}

    /**
     * Saves synchronously on the calling worker thread. Success sets SAVED and sends
     * PLAYLIST_SAVED with the filename; a null playlist, a null or empty filename, or an
     * IOException sets ERROR_SAVING and sends the error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave,String filename) {

        // can't save without a playlist to save or filename
        if(playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The save goes through the loader field, which a cancel intent can mark CANCELLED;
            // onDestroy leaves the loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if(loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(PLAYLIST_SAVED_ACTION);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(PLAYLIST_FILENAME_EXTRA,filename);
                sendBroadcast(broadcast);
                // The return skips the error reporting below, which is reached only after invalid
                // input or a failed write.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns; the
     * field and the preference change together on every transition.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_TAG,Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF,newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends PLAYLIST_ERROR with the current status name, which tells receivers which failure or
     * cancellation occurred; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_ERROR_ACTION);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(PLAYLIST_STATUS_EXTRA,status.name());
        if(filename != null) {
            broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if(playlistId != null)
            broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        sendBroadcast(broadcast);
    }

    /**
     * These queries read the persisted status rather than the field, so any context can use them
     * without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper wrapper) { return readStatus(wrapper) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        final PlaylistStatus s = readStatus(wrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save is left to finish its file write; a running load is marked CANCELLED, which the
        // load branch turns into CANCELLED_LOADING.
        if(status != PlaylistStatus.SAVING) {
            // does not apply to save
            if (loader != null && loader.isRunning())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expander that is running or still pending is cancelled, so the expand branch reports
        // CANCELLED_EXPANDING.
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so a save
     * queued after an expand sees the expanded current playlist.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        if(workIntent != null) {
            // could be loading a new playlist
            final String action = workIntent.getAction();

            if(PLAYLIST_LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // the max age defaults to one day; zero or less means don't care
                // how old the file is
                long ms = workIntent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA, MAX_PLAYLIST_AGE_MS);
                // A missing or empty filename skips loading and reports ERROR_LOADING through the
                // error broadcast.
                if(filename != null && !"".equals(filename)){
                    final Playlist p = loadPlaylist(filename, ms);

                    // a cancel may have arrived while loading
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Cancellation takes priority over a result: even a successfully loaded
                        // playlist is dropped and never becomes current.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(p != null) {
                        // NOT ERROR CASE BROADCAST LOADED
                        if(p != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after a fresh, uncancelled
                            // load.
                            currentPlaylist = p;
                            broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Stale, missing and unreadable files get their own PLAYLIST_NOT_LOADED
                        // action; the error broadcast is used here only for cancellation and a
                        // missing filename.
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(PLAYLIST_STATUS_EXTRA, status.name());
                        broadcast.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                        sendBroadcast(broadcast);

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if(PLAYLIST_EXPAND_ACTION.equals(action)) {
                // could be expanding the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works from a snapshot of the static playlist; with none loaded, the
                // branch reports ERROR_EXPANDING with a null id.
                final Playlist playlistToExpand = currentPlaylist;
                Playlist newPlaylist = null;
                String playlistId = (playlistToExpand != null ? playlistToExpand.id : null);

                if(playlistToExpand != null) {
                    // Each of the four extras must carry the id of a string array resource, since
                    // all four are passed to getStringArray below.
                    int res_files = workIntent.getIntExtra(PLAYLIST_FILES_RES_ID_EXTRA,0);
                    int res_titles = workIntent.getIntExtra(PLAYLIST_TITLES_RES_ID_EXTRA,0);
                    int res_descriptions =
                            workIntent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID_EXTRA,0);
                    int res_types =
                            workIntent.getIntExtra(PLAYLIST_TRACKTYPES_RES_ID_EXTRA,0);
                    final String saveFilename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                    // A null filename passes the empty check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING; an empty filename or a false flag skips saving.
                    final boolean saveAfter = !"".equals(saveFilename)
                            && workIntent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANSION,false);
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(playlistToExpand != null) {
                        Resources res = getResources();
                        if(res != null) {
                            // The expander copies the id, name, expand mode, category and owner
                            // class of the source playlist, so the rebuilt playlist keeps its
                            // identity.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id,playlistToExpand.name);
                            if(expander != null) {
                                String files[] = res.getStringArray(res_files);
                                String titles[] = res.getStringArray(res_titles);
                                String descriptions[] = res.getStringArray(res_descriptions);
                                String types[] = res.getStringArray(res_types);
                                expander.expandMode = playlistToExpand.expandMode;
                                expander.name = playlistToExpand.name;
                                expander.category = playlistToExpand.category;
                                expander.ownerClassName = playlistToExpand.ownerClassName;
                                newPlaylist = expander.expand(files,titles,descriptions,types).build();
                            }
                        }
                    }

                    // a cancel may have arrived while expanding
                    if((expander != null && expander.isCancelled())) {
                        // A cancel during expansion discards newPlaylist, so the current playlist
                        // stays as it was before expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newPlaylist != null) {
                        // EXPANDED is set before the broadcast; with saveAfter the status then
                        // moves on to SAVING, and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // NOT ERROR CASE BROADCAST LOADED
                        if(newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast
                            // is sent, so receivers can already read it through
                            // getCurrentPlaylist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
                            sendBroadcast(broadcast);
                        }

                        // if the use requested a save after expansion we can
                        // do that here because we are in the background thread
                        // and can do it synchronously
                        if(saveAfter)
                            savePlaylist(newPlaylist,saveFilename);
                    } else if(!cancelled) {
                        // The !cancelled guard prevents a second error broadcast, since a cancel
                        // flagged before expansion was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if(PLAYLIST_SAVE_ACTION.equals(action)) {
                // could be saving the current playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the static current playlist holds at this point; if it is null,
                // savePlaylist reports ERROR_SAVING.
                final Playlist currentToSave = currentPlaylist;
                final String filename = workIntent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                savePlaylist(currentToSave,filename);
            } else if(PLAYLIST_CANCEL_ACTION.equals(action)){
                // handled within on start command
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as each intent arrives, before it is queued, so a cancel
            // reaches the loader and expander while the worker is still busy with an earlier
            // intent.
            if(PLAYLIST_CANCEL_ACTION.equals(action)) {
                // cancel any running loader or expander and stop this service
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if(expander != null) {
                    expander.cancel();
                }

                // stopSelf leads to onDestroy, which cancels the loader or expander again and
                // quits the worker's looper, so intents still waiting in the queue are dropped.
                stopSelf();
            }
        }
        // The super call hands every intent to the worker queue, the cancel intent included, and
        // onHandleIntent does nothing for the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
