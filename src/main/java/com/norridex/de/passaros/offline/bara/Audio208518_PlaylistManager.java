/*
 * Background service that loads, expands and saves one shared playlist, handling one request
 * intent at a time on a worker thread. Each request sets a PlaylistStatus that is kept both in a
 * field and in private SharedPreferences, so the static getStatus and is...OrExpanding helpers can
 * report progress to other components. Outcomes are announced by broadcasts carrying the filename,
 * the playlist id or the status name. A load puts its result in the static currentPlaylist, an
 * expand builds a larger playlist from it using string-array resources and may then save it, and a
 * save writes currentPlaylist to a file. Cancel requests are caught in onStartCommand and set
 * flags that the worker checks.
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

public class Audio208518_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the last status under the STATUS key; setStatus writes it and
     * getStatus reads it.
     */
    private static final String SHARED_PREFS_NAME = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * Actions this service accepts; LOAD, EXPAND and SAVE run in onHandleIntent, while CANCEL
     * takes effect in onStartCommand.
     */
    private static final String PLAYLIST_LOAD_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_EXPAND_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_SAVE_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.SAVE";
    private static final String PLAYLIST_CANCEL_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent back, each with CATEGORY_DEFAULT; ERROR and NOT_LOADED also carry the
     * status name in the STATUS extra.
     */
    private static final String PLAYLIST_LOADED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_ACTION = "com.norridex.de.passaros.offline.bara.Audio208518.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts.
     */
    private static final String PLAYLIST_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PLAYLIST_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist shared by all requests: load and expand replace it, expand and save read it, and
     * other code reaches it through the static accessors.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work in
     * progress on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by a cancel request; checked after a load returns and before an expand starts.
     */
    private volatile boolean cancelled;

    public Audio208518_PlaylistManager() {
        super("Audio208518_PlaylistManager");
    }

    static final Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static final void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status from preferences, so it answers for any component with a context, even when
     * no service instance exists; it returns UNKNOWN when nothing has been stored yet.
     */
    static final PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(STATUS)) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, since an expand may end with a save.
     */
    static final boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static final boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static final boolean isExpanding(final ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in use for a save is left running; a running load is marked CANCELLED, which
        // loadPlaylist treats as an error once load returns.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if ((loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null) {
            // Pending as well as running expanders are cancelled here.
            if ((expander.isRunning() || expander.isPending())) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (PLAYLIST_LOAD_ACTION.equals(action)) {
                // Set before any work so isLoadingOrExpanding reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);
                final long maxAge = intent.getLongExtra(PLAYLIST_MAX_AGE_MILLISECS, 86400000L); // 1 day

                // A null or empty filename fails at once with ERROR_LOADING; the error broadcast
                // has a filename extra only when the name was empty rather than null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                } else {
                    // By the time loadPlaylist returns, it has set FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Playlist result = loadPlaylist(filename, maxAge);

                    // Any cancel signal, whether the service flag or the loader's or expander's
                    // own state, turns the outcome into CANCELLED_LOADING whatever the result.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        // A null result without a cancel means stale, missing or unreadable; the
                        // status extra tells which.
                        if (result == null) {
                            final Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra(PLAYLIST_STATUS, status.name());
                            notLoadedIntent.putExtra(PLAYLIST_FILENAME, filename);

                            sendBroadcast(notLoadedIntent);
                        } else if (result != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(PLAYLIST_LOADED_ACTION);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before broadcasting so receivers can fetch it with
                            // getCurrentPlaylist.
                            currentPlaylist = result;

                            loadedIntent.putExtra(PLAYLIST_FILENAME, filename);

                            sendBroadcast(loadedIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                }
            } else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
                // Set first so isExpanding and both is...OrExpanding checks cover the whole
                // expand, including any save that follows.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Read once into a local so this request works on one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist playlist = currentPlaylist;

                boolean getTitles = false;
                boolean cancelReported = false;
                String playlistId = null;
                String filename = null;

                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id is 0 when its extra is absent.
                    final int filesResId = intent.getIntExtra(PLAYLIST_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(PLAYLIST_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(PLAYLIST_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(PLAYLIST_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(PLAYLIST_FILENAME);
                    // Save after expanding only when asked. An empty filename turns this off, but
                    // a null one does not, and savePlaylist then reports ERROR_SAVING.
                    getTitles = !"".equals(filename) && intent.getBooleanExtra(PLAYLIST_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before expanding started is reported here and flagged,
                    // so the checks below do not report it again.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        cancelReported = true;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel from onStartCommand or onDestroy can
                            // reach it during expand.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                            if (expander != null) {
                                final String[] fileUrls = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Carries the source playlist's metadata over to the expanded one.
                                expander.creator = playlist.creator;
                                expander.info = playlist.info;
                                expander.comment = playlist.comment;
                                expander.image = playlist.image;

                                // A cancel that arrives during expand is detected after it
                                // returns, through expander.isCancelled in the checks below.
                                result = expander.expand(fileUrls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Outcomes are checked in this order: no playlist, cancel already reported, cancel
                // during expanding, no result, then success; error broadcasts carry the playlist
                // id when one was known.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else if (cancelReported) {
                    // Already reported as CANCELLED_EXPANDING above.
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    broadcastError(null, playlistId);
                } else if (result == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, playlistId);
                } else if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    if (result != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before broadcasting so receivers, and the save that may follow,
                        // see the expanded playlist.
                        currentPlaylist = result;

                        expandedIntent.putExtra(PLAYLIST_ID, result.id);

                        sendBroadcast(expandedIntent);
                    }

                    // The status then moves on from EXPANDED to SAVING and then to SAVED or
                    // ERROR_SAVING, each with its own broadcast.
                    if (getTitles) {
                        savePlaylist(result, filename);
                    }
                }
            } else if (PLAYLIST_SAVE_ACTION.equals(action)) {
                // Set here as well as in savePlaylist, so a save with a null playlist or filename
                // still passes through SAVING before ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(PLAYLIST_FILENAME);

                // Saves whatever currentPlaylist holds now; a null playlist leads to ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel
        // reaches work already running on the worker thread instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if (PLAYLIST_CANCEL_ACTION.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is passed on as well, so it is queued and reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads through a new loader kept in the field, then sorts the outcome: a cancelled or failed
     * load gives ERROR_LOADING, an old one STALE, a missing file NOT_FOUND, otherwise FRESH with
     * the built playlist. Only FRESH returns non-null.
     */
    private final Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so time spent loading does not count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);

                // A cancel on this path is reported as CANCELLED_LOADING by the caller.
                if (loader.isCancelled() || loader.isFailed()) {
                    result = null;

                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = (now - loader.timestamp);
                    // A maxAge of zero or less turns the check off, and a negative age, meaning a
                    // timestamp in the future, counts as stale. Example: now 1,000,000 and
                    // timestamp 900,000 give age 100,000, fresh under the one-day default of
                    // 86,400,000.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        result = null;

                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.toPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Saves through a loader wrapping the playlist and broadcasts SAVED on success; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an error
     * broadcast.
     */
    private final void savePlaylist(final Playlist playlist, final String filename) {
        boolean saved = false;

        if (playlist != null && (filename != null && !"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the loader field, which is why onDestroy skips it while the status is
            // SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);

                    saved = true;
                    setStatus(PlaylistStatus.SAVED);

                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(PLAYLIST_SAVED_ACTION);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(PLAYLIST_FILENAME, filename);

                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    /**
     * Reads the status field, so callers must call setStatus first; the filename and id extras are
     * added only when non-null.
     */
    private final void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(PLAYLIST_ERROR_ACTION);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(PLAYLIST_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID, playlistId);
        }

        sendBroadcast(errorIntent);
    }

    /**
     * commit writes synchronously, so the new status is stored before any following broadcast, and
     * a receiver calling getStatus sees it.
     */
    private final void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;

        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(STATUS, newStatus.name());
                prefsEditor.commit();
            }
        }
    }
}
