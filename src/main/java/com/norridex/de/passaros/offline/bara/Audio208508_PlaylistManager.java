/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread and reports each outcome by broadcast. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can query progress through
 * readStatus and the isLoadingOrExpanding-style helpers. The playlist in use lives in a static
 * field: load and expand replace it, and expand and save read it. Cancel intents are handled in
 * onStartCommand on the main thread. There they set a flag and mark the active loader or expander,
 * and the worker checks these after its job returns.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.norridex.de.passaros.offline.bara.Playlist.PlaylistExpander;
import com.norridex.de.passaros.offline.bara.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208508_PlaylistManager extends IntentService {
  /**
   * Action strings the service accepts; ACTION_CANCEL is acted on in onStartCommand, the others in
   * onHandleIntent.
   */
  final static String ACTION_BASE = "com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.action.";
  final static String ACTION_LOAD = ACTION_BASE + "LOAD";
  final static String ACTION_EXPAND = ACTION_BASE + "EXPAND";
  final static String ACTION_SAVE = ACTION_BASE + "SAVE";
  final static String ACTION_CANCEL = ACTION_BASE + "CANCEL";
  final static String BROADCAST_BASE = "com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager.broadcast.";
  /**
   * Preferences file holding the last status under PREF_STATUS, readable by other components
   * through readStatus even after the service has stopped.
   */
  final static String SHARED_PREF_NAME = "com.norridex.de.passaros.offline.bara.Audio208508.PlaylistManager";
  final static String PREF_STATUS = "STATUS";
  final static String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
  final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
  final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
  final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
  final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
  final static String EXTRA_BASE = "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.";
  final static String EXTRA_STATUS = EXTRA_BASE + "STATUS";
  final static String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
  final static String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
  final static String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
  final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
  final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
  final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
  final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
  final static String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

  /**
   * 86,400,000 ms, the max age ACTION_LOAD uses when the intent carries no
   * EXTRA_MAX_AGE_MILLISECS.
   */
  final static long MAX_AGE_ONE_DAY = 1000L * 60 * 60 * 24; // 1 day
    
  /**
   * Static, so the playlist outlives a service instance; callers reach it through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;

  /**
   * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile boolean cancelled = false;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;

  public Audio208508_PlaylistManager() {
    super("Audio208508_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns the playlist only when the load neither failed nor was cancelled and is young enough,
   * else null with the reason left in status. Example: with a one-day limit, a timestamp two hours
   * before now gives FRESH. A timestamp three days old, or one after now (negative age), gives
   * STALE. A maxAgeMillis of 0 or less skips the age check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // Taken before loading, so time spent reading the file does not count toward the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load sets no status here; onHandleIntent detects it through
        // loader.isCancelled and reports CANCELLED_LOADING.
        if (!loader.isCancelled() && !loader.isFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfex) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioex) {
        ioex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Falls back to UNKNOWN when no status was ever written; a stored string that is not a
   * PlaylistStatus name makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sp = wrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (sp != null && sp.contains(PREF_STATUS)) {
      status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  static void setCurrentPlaylist(Playlist aPlaylist) {
    currentPlaylist = aPlaylist;
  }
  
  /**
   * On success it broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or empty
   * filename, or an IOException instead ends in ERROR_SAVING plus an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent intent = new Intent();
          intent.setAction(BROADCAST_PLAYLIST_SAVED);
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(intent);
        } catch (IOException ioex) {
          ioex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }
  
  /**
   * Keeps the field and the preference in step; commit writes synchronously, so a readStatus call
   * right afterwards sees the new value.
   */
  private void setStatus(PlaylistStatus aStatus) {
    status = aStatus;
    SharedPreferences sp = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, aStatus.name());
        editor.commit();
      }
    }
  }
 
  /**
   * Sends the current status field as the reason, so callers must set the failure status before
   * calling this.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }
  
  /**
   * These helpers read the persisted status, not the field, so any component can use them without
   * a handle to the service.
   */
  static boolean isExpanding(ContextWrapper wrapper) {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper wrapper) {
    PlaylistStatus status = readStatus(wrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  public void onDestroy() {
    // A save in progress is left to finish; otherwise a running loader is marked CANCELLED, and a
    // running or pending expander is cancelled.
    if (status != PlaylistStatus.SAVING
      && loader != null && (loader.isRunning() || loader.isRunning())) {
      loader.state = PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Written before reading the file so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_ONE_DAY);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
          // The cancel check comes first because a cancelled load also returns null and would
          // otherwise be reported as NOT_LOADED.
          if (cancelled
            || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before broadcasting so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = newPlaylist;
              newIntent.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(newIntent);
            }
          } else {
            Intent newIntent = new Intent();
            newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Status here is STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
            newIntent.putExtra(EXTRA_STATUS, status.name());
            newIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(newIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist newPlaylist = null;
        // Works on whatever the last load, expand or setCurrentPlaylist left; with none, the
        // result is ERROR_EXPANDING.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = playlist.id;
          // A missing resource-id extra defaults to 0, which getStringArray cannot resolve, so
          // callers must supply all four.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId =
              intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename disables saving but a missing one does not: a null filename with the
          // flag set reaches savePlaylist, which reports ERROR_SAVING.
          boolean save =
            !"".equals(filename)
            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              Resources res = getResources();
              if (res != null) {
                // The expander starts from the current playlist's id, name, metadata and items,
                // receives the four resource arrays, and build yields the new playlist.
                expander = new PlaylistExpander(playlist.id, playlist.name);
                if (expander != null) {
                  String[] files = res.getStringArray(filesResId);
                  String[] titles = res.getStringArray(titlesResId);
                  String[] descriptions = res.getStringArray(descriptionsResId);
                  String[] trackTypes = res.getStringArray(trackTypesResId);
                  expander.description = playlist.description;
                  expander.version = playlist.version;
                  expander.lastModified = playlist.lastModified;
                  expander.items = playlist.items;
                  newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
          // Checked first so a cancel arriving during expansion is reported as CANCELLED_EXPANDING
          // even when a playlist was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            if (newPlaylist != null) {
              Intent newIntent = new Intent();
              newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              newIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              newIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
              sendBroadcast(newIntent);
            }
            // Saving runs only after EXPANDED is broadcast; savePlaylist then moves status on to
            // SAVED or ERROR_SAVING.
            if (save) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
        Playlist playlist = currentPlaylist;
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here on the main thread because onHandleIntent would see the cancel only after the
    // running job ended; the intent still goes to super, and onHandleIntent ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      // Asks the system to stop the service, which then runs onDestroy.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
