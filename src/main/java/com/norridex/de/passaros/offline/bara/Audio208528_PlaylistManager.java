/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on its worker thread, while a CANCEL intent is caught earlier in onStartCommand on the main
 * thread so it can interrupt the job already running. Progress and outcomes are recorded as a
 * PlaylistStatus, both in the volatile field and in a private SharedPreferences file, so other
 * components can query them through the static readStatus helpers. The loaded or expanded playlist
 * is kept in a static field shared across the process, and results go out as broadcasts carrying
 * the filename, playlist id or status name. EXPAND works on whatever LOAD or setCurrentPlaylist
 * last stored, so a playlist must be loaded first.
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

//
// Manages loading, expanding and saving of Playlist files.
//
public class Audio208528_PlaylistManager extends IntentService {
    // The currently loaded playlist (only one may be loaded at a time).
    private static Playlist currentPlaylist;

    // The object the manager uses to load and save a playlist.
    private volatile Playlist.PlaylistLoader loader;

    // The object the manager uses to expand playlist items into ready-to-play tracks.
    private volatile Playlist.PlaylistExpander expander;

    // When a request to cancel the current operation is received, this field must be set to
    // true to preempt future phases of the operation.
    private volatile boolean cancelled;

    // Controller object, such as the UI, can check the status of manager operations to see if
    // the manager is busy or has completed (and, if error occurred, to know what exactly
    // happened).
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * IntentService needs a no-argument constructor; the name passed up labels its worker thread.
     */
    public Audio208528_PlaylistManager()
        { super("Audio208528_PlaylistManager"); }

    /**
     * Returns the playlist only when loading finished without cancel or failure and the file's
     * timestamp is recent enough; otherwise returns null with the reason left in status. An
     * ageMilliseconds of zero or less accepts any age. Example: with a limit of 86,400,000 ms, a
     * file stamped 90,000,000 ms before loadTime is STALE, and one stamped after loadTime
     * (negative delta) is STALE too.
     */
    private Playlist loadPlaylist(final String filename, final long ageMilliseconds) {
        Playlist lpl = null;
        // Stored in the field rather than a local so that CANCEL and onDestroy can mark this load
        // as cancelled while it runs.
        loader = new Playlist.PlaylistLoader();
        try {
            if (loader != null) {
                // The reference time is taken before loading, so time spent reading does not add
                // to the file's measured age.
                final long loadTime = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancelled load leaves status untouched here; onHandleIntent detects it through
                // loader.isCancelled() and records CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long delta = loadTime - loader.timestamp;

                    if (ageMilliseconds <= 0 || (delta >= 0 && delta <= ageMilliseconds)) {
                        lpl = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return lpl;
    }

    /**
     * The playlist lives in a static field, so it outlives each service instance and is what
     * EXPAND and SAVE operate on.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Reads the status last persisted by setStatus, returning UNKNOWN when nothing was stored yet;
     * it needs only a ContextWrapper, not the service instance. A stored name matching no constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                context.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager",
                    Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * A null playlist or a null or empty filename fails at once; otherwise success broadcasts
     * PLAYLIST_SAVED with the filename, and an IOException falls through to ERROR_SAVING and an
     * ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // The loader is rebuilt around the playlist being saved, replacing any loader from an
            // earlier load; onDestroy leaves it running because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);

                    // Returning here skips the ERROR_SAVING path that follows the try block.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists it synchronously with commit(), so a readStatus
     * call from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(
                "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString("STATUS", newStatus.name());
                prefsEd.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status name, so callers set the failure status before
     * calling this; filename and playlistId extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    /**
     * These checks read the persisted status, so they reflect the last step recorded by setStatus,
     * not the state of a running loader or expander.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus ps = readStatus(context);
        return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() { super.onCreate(); }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, but a save in progress
        // is left alone; a running or pending expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning()) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD sets LOADING, then loads FILENAME with MAX_AGE_MILLISECS as the age limit,
            // which defaults to 1000*60*60*24 = 86,400,000 ms, one day.
            if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.LOAD".equals(action)) {
                Playlist lpl;

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                final long maxAge    = intent.getLongExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        1000*60*60*24);

                // A missing or empty filename fails before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    lpl = loadPlaylist(filename, maxAge);

                    // A cancel seen through the flag, the loader, or an expander left from an
                    // earlier EXPAND turns the result into CANCELLED_LOADING, even when a playlist
                    // was returned.
                    if (!cancelled
                            && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (lpl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current before the broadcast is sent, so a
                            // receiver calling getCurrentPlaylist already sees it.
                            setCurrentPlaylist(lpl);
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // The STATUS extra carries the reason loadPlaylist recorded, such as
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a full playlist from currentPlaylist plus four string-array
                // resources whose ids come from the intent; an id extra that is absent defaults to
                // 0.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = currentPlaylist;
                Playlist lpl = null;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    final int filesId       = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId      = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId   = intent.getIntExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename    = intent.getStringExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding = false;

                    // A null FILENAME passes this check and, if saving was requested, ends in
                    // ERROR_SAVING inside savePlaylist.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(
                            "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            // The new expander is stored in the field so that CANCEL and onDestroy
                            // can reach it while expand runs.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                // The arrays are passed in matching order; getStringArray throws
                                // Resources.NotFoundException for an id that does not exist, such
                                // as a defaulted 0.
                                String[] trackFiles = resources.getStringArray(filesId);
                                String[] trackTitles = resources.getStringArray(titlesId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);

                                // Metadata not covered by the resource arrays is copied from the
                                // loaded playlist so the built result keeps it.
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.image = playlist.image;
                                lpl = expander.expand(trackFiles, trackTitles,
                                        trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked first, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if build produced a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);
                    } else if (lpl != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (lpl != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with LOAD, the expanded playlist replaces the current one before
                            // receivers are told.
                            setCurrentPlaylist(lpl);
                            broadcastIntent.putExtra(
                                    "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", lpl.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the EXPANDED broadcast, so receivers see that first
                        // and then PLAYLIST_SAVED or an ERROR broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(lpl, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes whatever playlist is current; with none set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(
                        "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"));
            } else if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, which lets CANCEL reach work already
     * running in onHandleIntent. The CANCEL intent is still passed to super, so it later reaches
     * onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.norridex.de.passaros.offline.bara.Audio208528.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

                if (expander != null) expander.cancel();

                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
