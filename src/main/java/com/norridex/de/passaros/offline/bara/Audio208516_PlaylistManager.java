/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * from a file, EXPAND builds a full playlist from the current one plus string-array resources, and
 * SAVE writes the current playlist to a file. Results go out as broadcasts, and each status change
 * is also stored in SharedPreferences so other components can poll it through the static queries.
 * The static current playlist links the actions: LOAD sets it, EXPAND reads and replaces it, and
 * SAVE writes it. CANCEL is handled on the main thread in onStartCommand, so it can reach a job
 * the worker is still running.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio208516_PlaylistManager extends IntentService
{
  private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
  /**
   * Static, so it outlives any one service instance and can be seen by other classes in the
   * package; EXPAND and SAVE fail unless a LOAD or setCurrentPlaylist has filled it first.
   */
  private static Playlist currentPlaylist = null;
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Never reset within an instance, so once CANCEL arrives it stays true for this instance's
   * lifetime.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  
  public Audio208516_PlaylistManager()
  {
    super("Audio208516_PlaylistManager");
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      //
      // LOAD the playlist
      //
      if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.LOAD".equals(action))
      {
        // Set the status
        setStatus(PlaylistStatus.LOADING);

        // Get the extras
        String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
        // The default maximum age is one day; a value of zero or below turns off the age check in
        // loadPlaylist.
        long maxAge = intent.getLongExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            DateUtils.DAY_IN_MILLIS);
        
        // A missing filename sends an ERROR broadcast with no FILENAME extra, while an empty one
        // sends the empty string as that extra.
        if (filename == null || "".equals(filename))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else
        {
          Playlist playlist = loadPlaylist(filename, maxAge);
          // The expander is checked as well as the loader because an expander left over from an
          // earlier EXPAND in this instance stays in the field.
          if (cancelled || (loader != null && loader.isCancelled()) || 
              (expander != null && expander.isCancelled()))
          {
            // The task was cancelled
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else
          {
            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, and the NOT_LOADED
            // broadcast carries that status name. A successful load leaves the status at FRESH.
            if (playlist != null)
            {
              if (playlist != null)
              {
                // Broadcast PLAYLIST_LOADED
                Intent broadcast = new Intent();
                broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is set before sending, so receivers that call
                // getCurrentPlaylist see the new value.
                Audio208516_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcast);
              }
            }
            else
            {
              // Broadcast PLAYLIST_NOT_LOADED
              Intent broadcast = new Intent();
              broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
              broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(broadcast);
            }
          }
        }
      }
      
      //
      // EXPAND the playlist
      //
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        
        Playlist compressedPlaylist = Audio208516_PlaylistManager.getCurrentPlaylist();
        Playlist playlist = null;
        if (compressedPlaylist != null)
        {
          String playlistID = compressedPlaylist.id;
          // All four ids default to 0; they are resolved with Resources.getStringArray, which
          // throws for an id that does not exist, so callers must supply valid ids.
          int filesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra(
              "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra(
              "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test, so the flag can be true with no
          // filename; savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
              "com.norridex.de.passaros.offline.bara.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          
          // This early exit runs before any expander is built, so a CANCEL that arrived first
          // skips the work.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, compressedPlaylist.id);
            return;
          }
          else
          {
            if (compressedPlaylist != null)
            {
              Resources resources = this.getResources();
              if (resources != null)
              {
                // Stored in the field so that a CANCEL on the main thread, or onDestroy, can
                // cancel this expansion while it runs.
                expander = new Playlist.PlaylistExpander(compressedPlaylist.id, 
                    compressedPlaylist.name);
                if (expander != null)
                {
                  // Expand the playlist files
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  Playlist.PlaylistExpander currentExpander = expander;
                  currentExpander.name = compressedPlaylist.name;
                  currentExpander.description = compressedPlaylist.description;
                  currentExpander.info = compressedPlaylist.info;
                  currentExpander.category = compressedPlaylist.category;
                  // The four arrays are passed side by side to expand, and build produces the
                  // finished playlist.
                  playlist = currentExpander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }
            
          // Only the expander's own flag is checked here; a CANCEL that set just the cancelled
          // field during expansion goes unnoticed.
          if (expander != null && expander.isCancelled())
          {
            // The task was cancelled
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else
          {
            if (playlist != null)
            {
              // The status becomes EXPANDED before the broadcast. If saving follows, it then
              // changes to SAVING and then SAVED or ERROR_SAVING.
              setStatus(PlaylistStatus.EXPANDED);
              
              if (playlist != null)
              {
                // Broadcast PLAYLIST_EXPANDED
                Intent broadcast = new Intent();
                broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                Audio208516_PlaylistManager.setCurrentPlaylist(playlist);
                broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                sendBroadcast(broadcast);
              }
              
              if (saveAfterExpanding)
              {
                // The save runs on the same worker thread after the broadcast, so receivers may
                // read the playlist before it is written.
                savePlaylist(playlist, filename);
              }
            }
            else
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistID);
            }
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      
      //
      // SAVE the playlist
      //
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // If no playlist has been loaded or expanded, savePlaylist gets null and reports
        // ERROR_SAVING.
        Playlist playlist = Audio208516_PlaylistManager.getCurrentPlaylist();
        String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME");
        savePlaylist(playlist, filename);
      }
      
      //
      // CANCEL loading/expanding
      // Does nothing here, but is dealt with in onStartCommand()
      //
      else if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.CANCEL".equals(action))
      {
        // Do nothing, handle this in onStartCommand()
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
   * even while the worker is busy. The intent is still passed to super and queued, which is why
   * onHandleIntent has an empty CANCEL branch.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startid)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.action.CANCEL".equals(action))
      {
        this.cancelled = true;
        if (loader != null)
        {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null)
        {
          expander.cancel();
        }
        // Stops the service without a start id, so it stops even if other intents are still
        // queued.
        this.stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startid);
  }

  @Override
  public void onDestroy()
  {
    // The loader is spared while SAVING because savePlaylist puts its saving loader in the same
    // field, and a write in progress is left to finish.
    if (status != PlaylistStatus.SAVING && loader != null && loader.isRunning())
    {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning()))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns a playlist only when the load succeeds and the file is fresh enough. In every other
   * case it returns null and leaves the reason in the status, except a cancelled load, which keeps
   * LOADING for the caller's cancellation check.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMs)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null)
    {
      try
      {
        // The time is read before the load, so age is measured from when loading began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed())
        {
          long age = now - loader.timestamp;
          // Example: with maxAgeMs at 86,400,000 and a timestamp 90,000,000 ms before now, age is
          // greater than the limit, so the status is STALE. A timestamp in the future gives a
          // negative age and is also treated as stale.
          if (maxAgeMs > 0 && (age < 0 || age > maxAgeMs))
          {
            // Expired
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            // Try to load the playlist
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
        else if (loader.isFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException fnfe)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Success broadcasts PLAYLIST_SAVED and returns early. Invalid input or an IOException falls
   * through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if (playlist != null && filename != null && !"".equals(filename))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from LOAD. While the status is SAVING, onDestroy leaves this
      // loader alone.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null)
      {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        // Broadcast PLAYLIST_SAVED with the filename extra
        Intent broadcast = new Intent();
        broadcast.setAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
        this.sendBroadcast(broadcast);
        return;
      }
      catch (IOException ioe)
      {
        ioe.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * These static queries read the stored status rather than the field, so they work without a
   * service instance. They return the last status written, even if it was written by an instance
   * that has since been destroyed.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    boolean isExpanding = false;
    PlaylistStatus status = readStatus(context);
    isExpanding = status == PlaylistStatus.EXPANDING;
    return isExpanding;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    boolean isLoading = false;
    PlaylistStatus status = readStatus(context);
    isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    return isLoading;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    boolean isSaving = false;
    PlaylistStatus status = readStatus(context);
    isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    return isSaving;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager", 
        Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS))
    {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(
          prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * Updates both the in-memory field, which broadcastError reads, and the stored copy. commit
   * writes the value before returning, so a readStatus call that follows sees the new value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(
        "com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Reads the status field instead of taking it as a parameter, so callers call setStatus first,
   * as each caller here does.
   */
  private void broadcastError(String filename, String playlistID)
  {
    // Broadcast ERROR with the status and, if given, the filename and playlist ID
    Intent error = new Intent();
    error.setAction("com.norridex.de.passaros.offline.bara.Audio208516.PlaylistManager.broadcast.ERROR");
    error.addCategory(Intent.CATEGORY_DEFAULT);
    error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.STATUS", status.name());
    if (filename != null)
    {
      error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistID != null)
    {
      error.putExtra("com.norridex.de.passaros.offline.bara.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    }
    this.sendBroadcast(error);
  }
}
