package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on its worker thread.
 * Progress is stored in SharedPreferences so the static queries below can read it from other
 * components without binding.
 */
public class Audio208532_PlaylistManager extends IntentService {

    /**
     * Static so the loaded or expanded playlist survives this service being destroyed. Only a
     * successful LOAD or EXPAND replaces it here.
     */
    private static Playlist currentPlaylist;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio208532_PlaylistManager() {
        super("Audio208532_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /* package */ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private Playlist loadPlaylist(String s, long l) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long l1 = System.currentTimeMillis();
                loader.load(this, s);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age is now minus the stored timestamp. For example, now 10,000 and timestamp
                    // 4,000 give an age of 6,000. With a max age of 5,000 that is STALE; with 0 or
                    // less any age is accepted.
                    long l2 = l1 - (loader).timestamp;
                    // A positive max age rejects playlists that are older than it or dated in the future
                    if (l <= 0L || l2 >= 0L && l2 <= l) {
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

    /* package */ static PlaylistStatus getStatus(ContextWrapper contextwrapper) {
        // The stored string must be a PlaylistStatus name, or valueOf throws. setStatus always
        // stores name().
        Object obj = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS")) {
            obj = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return ((PlaylistStatus) (obj));
    }

    /* package */ static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name reports ERROR_SAVING and sends the error
     * broadcast without writing anything.
     */
    private void savePlaylist(Playlist playlist, String s) {
        boolean flag = true;
        if (playlist == null || s == null || "".equals(s)) {
            flag = false;
        }
        if (!flag) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(s, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    (loader).save(this, s);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", s);
                    sendBroadcast(intent);
                } catch (IOException ioexception) {
                    ioexception.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(s, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously. Any broadcast sent afterwards therefore finds the new status
     * through getStatus.
     */
    private void setStatus(PlaylistStatus playliststatus) {
        status = playliststatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", playliststatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra reads the status field, so callers must call setStatus before this.
     */
    private void broadcastError(String s, String s1) {
        Intent intent = new Intent();
        intent.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
        if (s != null)
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", s);
        if (s1 != null)
            intent.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", s1);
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
        boolean flag1;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.LOADING) {
            PlaylistStatus playliststatus2 = PlaylistStatus.EXPANDING;
            if (playliststatus != playliststatus2)
                flag = false;
        }
        flag1 = flag;
        return flag1;
    }

    /* package */ static boolean isSavingOrExpanding(ContextWrapper contextwrapper) {
        boolean flag = true;
        boolean flag1;
        PlaylistStatus playliststatus = getStatus(contextwrapper);
        if (playliststatus != PlaylistStatus.SAVING) {
            PlaylistStatus playliststatus2 = PlaylistStatus.EXPANDING;
            if (playliststatus != playliststatus2)
                flag = false;
        }
        flag1 = flag;
        return flag1;
    }

    public void onCreate() {
        super.onCreate();
    }

    public void onDestroy() {
        // A loader that is saving is not flagged cancelled, so a write already under way is not
        // stopped halfway.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || (loader).isRunning()))
            (loader).state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isRunning() || (expander).isPending()))
            (expander).cancel();
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        if (intent != null) {
            String s = intent.getAction();
            if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.LOAD".equals(s)) {
                setStatus(PlaylistStatus.LOADING);
                String s1 = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                // The default max age is 86,400,000 ms, which is 24 hours.
                long l = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty file name fails before any loader is created.
                if (s1 == null || "".equals(s1)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(s1, null);
                } else {
                    playlist = loadPlaylist(s1, l);
                    // The cancel check comes first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(s1, null);
                    } else if (playlist != null) {
                        Intent intent8 = new Intent();
                        intent8.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent8.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = playlist;
                        intent8.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent8);
                    } else {
                        Intent intent7 = new Intent();
                        intent7.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        intent7.addCategory("android.intent.category.DEFAULT");
                        // This carries whatever status loadPlaylist left: STALE, NOT_FOUND,
                        // ERROR_LOADING, or still LOADING.
                        intent7.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
                        intent7.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", s1);
                        sendBroadcast(intent7);
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.EXPAND".equals(s)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist from an earlier LOAD. Without one it fails with
                // no file name or id.
                Playlist playlist1 = currentPlaylist;
                if (playlist1 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                } else {
                    // The source id is captured up front so the error broadcasts below still name
                    // the playlist that was being expanded.
                    String s2 = playlist1.id;
                    // All four ids must name string-array resources. A missing extra gives 0, and
                    // getStringArray then throws.
                    int i = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
                    int j = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int k = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int l1 = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, playlist1.id);
                        playlist = null;
                    } else if (playlist1 == null) {
                        playlist = null;
                    } else {
                        Resources resources = getResources();
                        if (resources == null)
                            playlist = null;
                        else {
                            expander = new Playlist.PlaylistExpander((playlist1).id, (playlist1).name);
                            if (expander == null)
                                playlist = null;
                            else {
                                String as[] = resources.getStringArray(i);
                                String as1[] = resources.getStringArray(j);
                                String as2[] = resources.getStringArray(k);
                                String as3[] = resources.getStringArray(l1);
                                (expander).description = (playlist1).description;
                                (expander).category = (playlist1).category;
                                (expander).creator = (playlist1).creator;
                                (expander).image = (playlist1).image;
                                Playlist.PlaylistExpander playlistexpander = expander;
                                playlist = playlistexpander.expand(as, as1, as2, as3).build();
                            }
                        }
                    }
                    if (cancelled || (expander != null && (expander).isCancelled())) {
                        if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError((String) null, s2);
                        }
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent intent4 = new Intent();
                            intent4.setAction("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            intent4.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(intent4);
                        }
                        // A null file name passes the empty check, and savePlaylist then reports
                        // ERROR_SAVING.
                        String s3 = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
                        if (!"".equals(s3) && intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                            savePlaylist(playlist, s3);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, s2);
                    }
                }
            } else if ("com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.SAVE".equals(s)) {
                // Saves the current playlist. If none has been loaded or expanded, this ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME"));
            } else
                "com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.CANCEL".equals(s);
        }
    }

    public int onStartCommand(Intent intent, int i, int j) {
        // Runs on the main thread before the intent is queued. A CANCEL handled only in
        // onHandleIntent would wait until the running job had finished.
        if (intent != null && "com.norridex.de.passaros.offline.bara.Audio208532.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                (loader).state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                (expander).cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, i, j);
    }
}
