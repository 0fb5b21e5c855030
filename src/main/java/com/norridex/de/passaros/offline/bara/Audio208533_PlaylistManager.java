/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, chosen by the intent action, and reports each outcome by broadcast. Each status change
 * is kept both in a volatile field and in private SharedPreferences, so the static query methods
 * can read progress without a service instance. A loaded or expanded playlist goes into a static
 * field that other code reads through getPlaylist, and it is stored there before the success
 * broadcast is sent. EXPAND works on that stored playlist, so a playlist must have been loaded or
 * set first; it can then save the result. CANCEL is caught in onStartCommand on the main thread
 * and flags the running loader or expander, and the worker checks those flags once its call
 * returns.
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

/**
 * Loads playlists from files, expands them with a
 * {@link Playlist.PlaylistExpander} and saves them, all on the worker thread of
 * this {@link IntentService}.
 *
 * @see Playlist
 * @see Playlist.PlaylistLoader
 * @see Playlist.PlaylistExpander
 */
public class Audio208533_PlaylistManager extends IntentService {

    /**
     * Holds the last status this instance set; volatile because the worker thread writes it while
     * onStartCommand and onDestroy run on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared, so any LOAD or EXPAND this instance
     * handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    // the playlist most recently loaded or expanded
    private static Playlist currentPlaylist;
    /**
     * Static, so the playlist outlives the service instance and can still be read after the
     * service stops.
     */
    static Playlist getPlaylist() { return currentPlaylist; }
    static void setPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Replaced on each load and each save, and kept in fields so that onStartCommand and onDestroy
     * can cancel the one in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio208533_PlaylistManager() {
        super("Audio208533_PlaylistManager");
    }

    /**
     * These static checks read the stored status rather than the field, so any ContextWrapper can
     * call them without a service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored string that does not name a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * commit writes synchronously, so the new status is already stored and visible to getStatus
     * before the broadcast that usually follows is sent.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", status.name());
                prefsEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // stop a running loader unless it is saving; a running expander is always stopped
        if (status!=PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD sets LOADING, then loadPlaylist settles it as FRESH, STALE, NOT_FOUND or
            // ERROR_LOADING.
            if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86400000 ms, i.e. 24 hours; a value of 0 or less
                // turns the age check off in loadPlaylist.
                long maxAge = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // A missing or empty filename fails at once; for null, the error broadcast has no
                // FILENAME extra, because broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist p = loadPlaylist(filename, maxAge);
                // Cancellation is only checked after loadPlaylist returns, because the load runs
                // to its end on this thread; an expander cancelled earlier in this instance also
                // counts.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    // A null result carries the current status name, which lets a receiver tell
                    // STALE, NOT_FOUND and error outcomes apart.
                    if (p==null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", this.status.name());
                        broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcast);
                    } else {
                        // send broadcast that playlist is loaded
                        if (p!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so a receiver calling
                            // getPlaylist gets the new one; the status stays at FRESH, as set in
                            // loadPlaylist.
                            setPlaylist(p);
                            broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs all four string array resource ids; an extra that is left out falls
                // back to 0, which is not a valid resource id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = currentPlaylist;
                Playlist p2 = null;
                String p_id = null;
                if (p!=null) {
                    p_id = p.id;
                    int filesId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                    // Saving needs both the flag and a filename that is not empty; a null filename
                    // passes this test and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename)
                            && intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else {
                        if (p != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // The expander is put in the field before expand runs, so a CANCEL
                                // that arrives meanwhile can reach it.
                                expander = new Playlist.PlaylistExpander(p.id, p.name);
                                if (expander!=null) {
                                    String[] files = res.getStringArray(filesId);
                                    String[] titles = res.getStringArray(titlesId);
                                    String[] descs = res.getStringArray(descsId);
                                    String[] types = res.getStringArray(typesId);
                                    Playlist.PlaylistExpander playlistExpander = expander;
                                    // Metadata that the constructor does not take is copied from
                                    // the source playlist, so the built playlist keeps it.
                                    playlistExpander.description = p.description;
                                    playlistExpander.category = p.category;
                                    playlistExpander.author = p.author;
                                    playlistExpander.version = p.version;
                                    p2 = playlistExpander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }
                    // A cancel during expand takes precedence over any result it produced.
                    if (expander!=null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p_id);
                    } else if (p2!=null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // send broadcast that playlist is expanded
                        if (p2!=null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting, as after a load.
                            setPlaylist(p2);
                            broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", p2.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING, then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (save) savePlaylist(p2, filename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, p_id);
                    }
                } else {
                    // No playlist is stored, so the error carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever getPlaylist would return; if none is stored, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"));
            } else if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only after a successful load that is not stale; every other outcome
     * returns null and leaves the status to tell which one it was.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader!=null) {
            try {
                // The time is taken before the load, so age is measured from the start of the
                // request. Example: with maxAge 86400000 and a loader.timestamp 25 hours old, age
                // is 90000000 > maxAge, so STALE; a timestamp in the future gives a negative age,
                // which is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled open leaves the status at LOADING, a failed one sets ERROR_LOADING;
                // both return null.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    if (maxAge>0 && (age<0 || age>maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = loader.toPlaylist(this);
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
        return p;
    }

    /**
     * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING before any loader is
     * made.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p==null || filename==null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader is rebuilt around the playlist and stored in the field; onDestroy skips the
        // loader while the status is SAVING, so this save is left to finish.
        loader = new Playlist.PlaylistLoader(p);
        if (loader!=null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * STATUS always comes from the instance field; filename and id are added only when they are
     * not null, so receivers have to check for them.
     */
    private void broadcastError(String filename, String p_id) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", this.status.name());
        if (filename!=null)
            broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        if (p_id!=null)
            broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", p_id);
        sendBroadcast(broadcast);
    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent runs queued intents one at
     * a time and would only see it after the current request had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.norridex.de.passaros.offline.bara.Audio208533.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // The intent is still passed on to super afterwards, and the CANCEL branch in
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
