/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService and reports each outcome as a broadcast. onHandleIntent picks the work by action:
 * LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND builds a new
 * playlist from the current one plus four resource string arrays through a
 * Playlist.PlaylistExpander and can then save it, and SAVE writes the current playlist. Every step
 * records a PlaylistStatus both in a field and in private SharedPreferences, so other components
 * can poll it through the static helpers. CANCEL is acted on in onStartCommand, on the main
 * thread, so it can flag a loader or expander while the worker is still busy.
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

public class Audio208527_PlaylistManager extends IntentService {
        private static final String NAME = "Audio208527_PlaylistManager";

        /**
         * Added to every broadcast, so a receiver's intent filter has to list this category to
         * match, since each category on an Intent must appear in the filter.
         */
        private static final String CATEGORY_DEFAULT = "android.intent.category.DEFAULT";
        /**
         * Actions accepted by onHandleIntent; CANCEL takes effect in onStartCommand instead.
         */
        private static final String ACTION_LOAD = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.LOAD";
        private static final String ACTION_EXPAND = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.EXPAND";
        private static final String ACTION_SAVE = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.SAVE";
        private static final String ACTION_CANCEL = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.action.CANCEL";


        /**
         * ERROR carries the current status name and, when known, the file name or playlist id;
         * NOT_LOADED carries the status and file name.
         */
        private static final String BROADCAST_PLAYLIST_LOADED = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_LOADED";
        private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        private static final String BROADCAST_PLAYLIST_EXPANDED = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        private static final String BROADCAST_PLAYLIST_SAVED = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.PLAYLIST_SAVED";
        private static final String BROADCAST_ERROR = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager.broadcast.ERROR";


        /**
         * Senders must use these exact keys; their prefix differs from the action and broadcast
         * names.
         */
        private static final String EXTRA_STATUS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS";
        private static final String EXTRA_PLAYLIST_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID";
        private static final String EXTRA_FILENAME = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME";
        private static final String EXTRA_MAX_AGE_MILLISECS = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String EXTRA_FILES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID";
        private static final String EXTRA_TITLES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID";
        private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String EXTRA_TRACK_TYPES_RES_ID = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

        /**
         * The status is stored under KEY_STATUS as the enum constant's name and parsed back with
         * valueOf in readStatus.
         */
        private static final String PREFERENCES_NAME = "com.norridex.de.passaros.offline.bara.Audio208527.PlaylistManager";
        private static final String KEY_STATUS = "STATUS";

        /**
         * Volatile because onStartCommand and onDestroy read and change these on the main thread
         * while onHandleIntent uses them on the worker thread.
         */
        private volatile Playlist.PlaylistLoader loader;
        private volatile Playlist.PlaylistExpander expander;
        /**
         * Only ever set to true here, so it stays set for the rest of this service instance and
         * later LOAD or EXPAND intents handled by it report cancellation.
         */
        private volatile boolean cancelled;
        /**
         * Read by onDestroy on the main thread to leave a loader alone while a save is in
         * progress.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /**
         * Static, so it outlives each service instance: the playlist stored by a LOAD or EXPAND is
         * what a later EXPAND or SAVE works on.
         */
        private static Playlist currentPlaylist;

        static Playlist getCurrentPlaylist() {
                return currentPlaylist;
        }

        /**
         * Returns null when the file is missing, unreadable, stale, cancelled or failed. When the
         * loader cancels without throwing, the status stays as the caller set it.
         */
        private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
                Playlist result = null;
                // A new loader on each call replaces the field, so a cancel reaches the loader
                // that is in use right now.
                this.loader = new Playlist.PlaylistLoader();

                if (this.loader != null) {
                        try {
                                // Taken before loading, so a file stamped while the load runs gets
                                // a negative age and is rejected unless the max age is
                                // non-positive.
                                long now = System.currentTimeMillis();
                                this.loader.load(this, fileName);
                                // When the loader reports cancelled but not failed, neither branch
                                // runs and no status is written here.
                                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                                        // With the default max age of 86,400,000 ms and a
                                        // timestamp 90,000,000 ms before now, fileAge is
                                        // 90,000,000, so the status becomes STALE and null is
                                        // returned.
                                        long fileAge = now - this.loader.timestamp;
                                        // A non-positive max age accepts a file of any age
                                        if (maxAgeMilliSecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMilliSecs)) {
                                                result = this.loader.toPlaylist(this);
                                                setStatus(PlaylistStatus.FRESH);
                                        } else {
                                                setStatus(PlaylistStatus.STALE);
                                        }
                                } else if (this.loader.isFailed()) {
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
         * Gives UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if
         * the stored text is not a PlaylistStatus name.
         */
        static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
                PlaylistStatus status = PlaylistStatus.UNKNOWN;
                SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

                if (preferences != null && preferences.contains(KEY_STATUS)) {
                        status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
                }

                return status;
        }

        static void setCurrentPlaylist(Playlist playlist) {
                currentPlaylist = playlist;
        }

        /**
         * A null playlist or a null or empty file name ends in ERROR_SAVING and an error
         * broadcast, which omits the file name when it is null.
         */
        private void savePlaylist(Playlist playlist, String fileName) {
                if (playlist == null || fileName == null || "".equals(fileName)) {
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                        return;
                }

                // Stored before writing so that onDestroy leaves this loader uncancelled while the
                // save runs.
                setStatus(PlaylistStatus.SAVING);
                this.loader = new Playlist.PlaylistLoader(playlist);

                if (this.loader == null) {
                        return;
                }

                try {
                        this.loader.save(this, fileName);
                        // SAVED and the SAVED broadcast follow only when save returns without an
                        // IOException.
                        setStatus(PlaylistStatus.SAVED);

                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcast.addCategory(CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(broadcast);
                } catch (IOException e) {
                        e.printStackTrace();
                        setStatus(PlaylistStatus.ERROR_SAVING);
                        broadcastError(fileName, null);
                }
        }

        /**
         * commit writes synchronously, so the stored status already matches the field when the
         * broadcast that follows goes out and a receiver calls readStatus.
         */
        private void setStatus(PlaylistStatus status) {
                this.status = status;
                SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);

                if (preferences != null) {
                        SharedPreferences.Editor editor = preferences.edit();

                        if (editor != null) {
                                editor.putString(KEY_STATUS, status.name());
                                editor.commit();
                        }
                }
        }

        /**
         * Reports whatever status is current, so each caller sets the final status first.
         */
        private void broadcastError(String fileName, String playlistId) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_ERROR);
                broadcast.addCategory(CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                if (fileName != null) {
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                }
                if (playlistId != null) {
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                }
                sendBroadcast(broadcast);
        }

        /**
         * These helpers read the stored value, so a status written before the service stopped is
         * still reported afterwards, for example LOADING if the worker never reached a final
         * status.
         */
        static boolean isExpanding(ContextWrapper contextWrapper) {
                return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
        }

        static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = readStatus(contextWrapper);
                return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
        }

        static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
                PlaylistStatus status = readStatus(contextWrapper);
                return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
        }

        /**
         * The name is given to the IntentService worker thread.
         */
        public Audio208527_PlaylistManager() {
                super(NAME);
        }

        @Override
        public void onCreate() {
                super.onCreate();
        }

        @Override
        public void onDestroy() {
                // Writes the loader's state directly; skipped while SAVING so a save in progress
                // is not flagged as cancelled.
                if (this.status != PlaylistStatus.SAVING && this.loader != null && this.loader.isRunning()) {
                        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
                        this.expander.cancel();
                }

                super.onDestroy();
        }

        /**
         * Runs on the single worker thread, one queued intent at a time in arrival order.
         */
        @Override
        protected void onHandleIntent(Intent intent) {
                Playlist playlist;
                if (intent != null) {
                        String action = intent.getAction();
                        if (ACTION_LOAD.equals(action)) {
                                // Stored before the file name is checked, so an empty name still
                                // passes through LOADING on the way to ERROR_LOADING.
                                setStatus(PlaylistStatus.LOADING);
                                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                                // Defaults to 24 hours (24 × 60 × 60 × 1000 ms) when the extra is
                                // absent.
                                long maxAgeMilliSeconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);

                                if (fileName != null && !"".equals(fileName)) {
                                        playlist = loadPlaylist(fileName, maxAgeMilliSeconds);
                                        // Checked after loading, so a cancel during the load
                                        // discards any result; an expander left cancelled by an
                                        // earlier EXPAND in this instance also makes the load
                                        // count as cancelled.
                                        if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                                                setStatus(PlaylistStatus.CANCELLED_LOADING);
                                                broadcastError(fileName, null);
                                        } else if (playlist != null) {
                                                if (playlist != null) {
                                                        Intent broadcast = new Intent();
                                                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                                        broadcast.addCategory(CATEGORY_DEFAULT);
                                                        // The current playlist is replaced only on a
                                                        // successful load; the broadcast carries the file
                                                        // name, and receivers read the playlist through
                                                        // getCurrentPlaylist.
                                                        currentPlaylist = playlist;
                                                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                                                        sendBroadcast(broadcast);
                                                }
                                        } else {
                                                Intent broadcast = new Intent();
                                                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                                                broadcast.addCategory(CATEGORY_DEFAULT);
                                                // At this point the status is NOT_FOUND, STALE or
                                                // ERROR_LOADING.
                                                broadcast.putExtra(EXTRA_STATUS, this.status.name());
                                                broadcast.putExtra(EXTRA_FILENAME, fileName);
                                                sendBroadcast(broadcast);
                                        }
                                } else {
                                        // Reached when the file name extra is missing or empty.
                                        setStatus(PlaylistStatus.ERROR_LOADING);
                                        broadcastError(fileName, null);
                                }
                        } else if (ACTION_EXPAND.equals(action)) {
                                // Expansion starts from whatever playlist the last LOAD or EXPAND
                                // stored.
                                setStatus(PlaylistStatus.EXPANDING);
                                playlist = currentPlaylist;

                                if (playlist != null) {
                                        String expandedPlaylistId = playlist.id;
                                        // An absent extra gives 0, which getStringArray rejects
                                        // with Resources.NotFoundException, so each of the four
                                        // ids has to be supplied.
                                        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                                        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                                        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                                        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                                        String fileName = intent.getStringExtra(EXTRA_FILENAME);
                                        // "".equals(null) is false, so a missing file name with
                                        // the save flag still tries to save, and savePlaylist then
                                        // ends in ERROR_SAVING.
                                        boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                                        Playlist expandedPlaylist = null;
                                        // Snapshot of the flag before work starts; it lets the
                                        // checks below tell cancellation before expansion from
                                        // cancellation during it.
                                        boolean cancelledBeforeExpanding = this.cancelled;

                                        if (cancelledBeforeExpanding) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, playlist.id);
                                        } else if (playlist != null) {
                                                Resources res = getResources();
                                                if (res != null) {
                                                        // The expander gets the current playlist's id, name
                                                        // and four metadata fields, and the four resource
                                                        // arrays are passed to expand.
                                                        this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                                                        if (this.expander != null) {
                                                                String[] files = res.getStringArray(filesResId);
                                                                String[] titles = res.getStringArray(titlesResId);
                                                                String[] descriptions = res.getStringArray(descriptionsResId);
                                                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                                                this.expander.description = playlist.description;
                                                                this.expander.genre = playlist.genre;
                                                                this.expander.author = playlist.author;
                                                                this.expander.language = playlist.language;
                                                                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                                                        }
                                                }
                                        }

                                        // A cancel during expansion wins even when build returned
                                        // a playlist; that result is dropped and the current
                                        // playlist stays unchanged.
                                        if (!cancelledBeforeExpanding && this.expander != null && this.expander.isCancelled()) {
                                                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                                broadcastError(null, expandedPlaylistId);
                                        } else if (expandedPlaylist != null) {
                                                setStatus(PlaylistStatus.EXPANDED);
                                                if (expandedPlaylist != null) {
                                                        Intent broadcast = new Intent();
                                                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                                        broadcast.addCategory(CATEGORY_DEFAULT);
                                                        // The expanded playlist replaces the current one
                                                        // before the optional save, so savePlaylist writes
                                                        // the new version.
                                                        currentPlaylist = expandedPlaylist;
                                                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                                        sendBroadcast(broadcast);
                                                }
                                                if (shouldSave) {
                                                        savePlaylist(expandedPlaylist, fileName);
                                                }
                                        } else if (!cancelledBeforeExpanding) {
                                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                                broadcastError(null, expandedPlaylistId);
                                        }
                                } else {
                                        // Nothing has been loaded or expanded yet in this process.
                                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                                        broadcastError(null, null);
                                }
                        } else if (ACTION_SAVE.equals(action)) {
                                // With no current playlist, savePlaylist moves the status straight
                                // on to ERROR_SAVING.
                                setStatus(PlaylistStatus.SAVING);
                                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                        } else if (ACTION_CANCEL.equals(action)) {
                                // Cancel is handled in onStartCommand()
                        }
                }
        }

        /**
         * Called on the main thread for every start request before the intent is queued, which is
         * why CANCEL can act during a long load or expansion.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
                if (intent != null) {
                        String action = intent.getAction();
                        if (ACTION_CANCEL.equals(action)) {
                                // Unlike onDestroy, this flags the loader even during a save.
                                this.cancelled = true;

                                if (this.loader != null) {
                                        this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                                }

                                if (this.expander != null) {
                                        this.expander.cancel();
                                }

                                // stopSelf() without a start id stops the service even with
                                // intents still queued, and onDestroy then runs its own
                                // cancellation checks.
                                stopSelf();
                        }
                }

                // The CANCEL intent is still queued by the superclass; onHandleIntent does nothing
                // with it.
                return super.onStartCommand(intent, flags, startId);
        }
}
