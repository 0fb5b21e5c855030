/*
 * Keeps a table of audio downloads keyed by source URI and answers the CacheInfo calls of bound
 * clients by forwarding them to that table. Saving, loading and downloading are handed to the
 * AudioCacheSaver, AudioCacheLoader and FileDownloader services. Their results come back as
 * broadcasts to three inner receivers registered in onCreate. Those receivers update the table and
 * rebroadcast matching AudioCache.broadcast actions. The fields savingFileName, loadingFileName
 * and pendingFileName are shared by these receivers and by selectFile, so a switch to another
 * cache file first saves the loaded table and loads the new one only after the save's outcome
 * arrives. The table's listener turns every status change into a STATUS_CHANGE broadcast and also
 * passes it to the client listener.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Most CacheInfo methods forward to cache and return a fallback value when it is null, which it is
 * after onDestroy. Work can be requested through bound calls or through start intents, and both
 * paths lead to the same private and package methods.
 */
public class AudioCacheService extends Service implements CacheInfo
{
	private final Handler mainHandler = new Handler();
	
	/**
	 * Name of the file whose table is now held in cache. It stays empty until a LOADED broadcast
	 * arrives, selectFile compares against it, and onDestroy saves the table under it.
	 */
	private String loadedCacheName = "";
	/**
	 * Name of the save in flight. saveCache drops a second request for this same name, and the
	 * saver receiver ignores any outcome whose FILENAME differs from it.
	 */
	private String savingFileName;
	private String loadingFileName;
	/**
	 * File that selectFile wants loaded once the current save reports an outcome. An empty value
	 * means nothing is waiting.
	 */
	private String pendingFileName = "";
	private boolean saving;
	private boolean loading;
	
	/**
	 * Every CacheInfo forwarder reads this table. A LOADED broadcast replaces it with the
	 * parcelled table, and onDestroy sets it to null.
	 */
	private CacheInfo cache = new AudioCacheMap();
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Only one client listener is held. It gets each status change of the current table after the
	 * STATUS_CHANGE broadcast has been sent.
	 */
	private CacheInfo.CacheListener listener;
	
	/**@param new_cache the name of the file the current cache table is saved to */
	private void saveCache(String new_cache)
	{
		// Null or empty names are ignored, so onDestroy saves nothing when no table was ever
		// loaded.
		if (new_cache != null && new_cache.length() > 0)
		{
			// A request for the name already being saved is dropped until a SAVED, CANCELLED or
			// ERROR broadcast for it clears savingFileName. A different name starts a second save
			// while the first is still running.
			if (cache != null && !new_cache.equals(savingFileName))
			{
				Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				// The table travels as a parcelable extra, so the cast needs cache to be an
				// AudioCacheMap at this point.
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUDIO_CACHE", (AudioCacheMap)cache);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", new_cache);
				
				// The name is recorded before the saver starts, so the receiver can match the
				// outcome broadcast against it.
				saving = true;
				savingFileName = new_cache;
				AudioCacheService.this.startService(i);
			}
		}
	}
	
	@Override
	public final CacheItem getItem(String file_url)
	{
		// Without a table this returns CacheItem.empty() instead of null.
		return (cache != null) ? 
			(cache.getItem(file_url)) : (CacheItem.empty());
	}
	@Override
	public final String getCacheDirectory()
	{
		return (cache != null) ? 
			(cache.getCacheDirectory()) : ("");
	}
	
	/**
	 * Each of the three outcomes counts only when its FILENAME equals savingFileName, so outcomes
	 * from older saves are ignored. Each counted outcome is rebroadcast, clears the save state and
	 * then starts any pending load. For example, with a.dat loaded, selectFile("b.dat") sets
	 * pendingFileName to b.dat and saves a.dat. The SAVED broadcast for a.dat then clears
	 * savingFileName and calls loadCache("b.dat").
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String extra_status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_status != null && extra_status.equals(savingFileName))
				{
					Intent i;
					i = new Intent();
					i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.SAVED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", extra_status);
					sendBroadcast(i);
					saving = false;
					savingFileName = "";
					// savingFileName is cleared before the pending load starts. loadCache itself
					// clears pendingFileName when the names match, so the reset below is a second
					// guard.
					if (pendingFileName != null && pendingFileName.length() > 0)
					{
						loadCache(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String extra_friendly_name =
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_friendly_name != null)
				{
					if (extra_friendly_name.equals(savingFileName))
					{
						broadcastCancelled(extra_friendly_name);
						saving = false;
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String extra_error_message = 
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_error_message != null)
				{
					if (extra_error_message.equals(savingFileName))
					{
						// The generic error carries an empty FILE and not the name of the file
						// that failed to save.
						broadcastError();
						saving = false;
						savingFileName = "";
						if (pendingFileName != null && pendingFileName.length() > 0)
						{
							loadCache(pendingFileName);
							pendingFileName = "";
						}
					}
				}
			}
		}
    }
	
	/**
	 * Only LOADED replaces the table and loadedCacheName. CANCELLED and ERROR clear just the load
	 * state and leave pendingFileName as it is.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String extra_status = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_status != null && extra_status.equals(loadingFileName))
				{
					Intent i;
					loadedCacheName = extra_status;
					// The loaded table replaces the current one outright, and entries of the old
					// table are not merged into it.
					cache = (AudioCacheMap)intent.getParcelableExtra("com.norridex.de.passaros.offline.bara.extra.AUDIO_CACHE");
					// A pending request for this same file is already met by this load, so it is
					// dropped.
					if (extra_status.equals(pendingFileName))
						pendingFileName = "";
					// The listener is attached to the new table object, so its status changes
					// reach STATUS_CHANGE and the client listener just as the old table's did.
					cache.setListener(new CacheInfo.CacheListener() {
		        		@Override
						public void onStatusChanged(String from_uri, CacheItem.CacheState status)
						{
							broadcastStatusChange(from_uri, status);
							if (listener != null)
								listener.onStatusChanged(from_uri, status);
						}
					});
					i = new Intent();
					i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", extra_status);
					sendBroadcast(i);
					loading = false;
					loadingFileName = "";
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String extra_friendly_name = 
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_friendly_name != null)
				{
					if (extra_friendly_name.equals(loadingFileName))
					{
						broadcastCancelled(extra_friendly_name);
						loading = false;
						loadingFileName = "";
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String extra_error_message =
					intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
				if (extra_error_message != null)
				{
					if (extra_error_message.equals(loadingFileName))
					{
						broadcastError();
						loading = false;
						loadingFileName = "";
					}
				}
			}
		}
    }
	
	/**
	 * Maps FileDownloader outcomes onto the table entry for FROM_URI. Broadcasts for a null or
	 * empty URI, or for a URI not in the table, change nothing. DOWNLOADING and DOWNLOADED are
	 * rebroadcast with the same URI and path. CANCELLED only sets the entry's status here, with no
	 * AudioCache CANCELLED broadcast.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
				if (extra_from_uri != null)
				{
					if (extra_from_uri != null && extra_from_uri.length() > 0)
					{
						if (cache.contains(extra_from_uri))
						{
							String extra_to_path = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH");
							cache.setStatus(extra_from_uri, CacheItem.CacheState.DOWNLOADING);
							Intent i = new Intent();
							i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.DOWNLOADING");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", extra_from_uri);
							i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", extra_to_path);
							sendBroadcast(i);
						}
					}
				}
			}
			if ("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
				if (extra_from_uri != null)
				{
					if (extra_from_uri != null && extra_from_uri.length() > 0)
					{
						if (cache.contains(extra_from_uri))
						{   
							String extra_to_path = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH");
							// The entry is marked downloaded, and this is what isCached and the
							// next startDownload rely on to skip a new download.
							cache.setDownloaded(extra_from_uri, true);
							cache.setStatus(extra_from_uri, CacheItem.CacheState.DOWNLOADED);
							// AUTOPLAY comes from the value startDownload put on the
							// FileDownloader intent. It is passed through unchanged and defaults
							// to false.
							boolean extra_autoplay = 
								intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
							Intent i = new Intent();
							i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.DOWNLOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", extra_from_uri);
							i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", extra_to_path);
							i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", extra_autoplay);
							sendBroadcast(i);
						}
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
				if (extra_from_uri != null)
				{
					if (extra_from_uri != null && extra_from_uri.length() > 0)
					{
						if (cache.contains(extra_from_uri))
							cache.setStatus(extra_from_uri, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			else if ("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.ERROR".equals(action))
			{
				String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
				if (extra_from_uri != null)
				{
					if (extra_from_uri != null && extra_from_uri.length() > 0)
					{
						if (cache.contains(extra_from_uri))
						{
							cache.setStatus(extra_from_uri, CacheItem.CacheState.ERROR);
							String extra_error_message = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE");
							// A non-empty message is sent in the ERROR_MESSAGE extra of the ERROR
							// broadcast, with the URI as FILE. Without one, the generic error with
							// an empty FILE is sent.
							if (extra_error_message != null && extra_error_message.length() > 0)
							{
								Intent i = new Intent();
								i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.ERROR");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								i.putExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE", extra_error_message);
								i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILE", extra_from_uri);
								sendBroadcast(i);
							}
							else
								broadcastError();
						}
					}
				}
			}
		}
    }

	/**
	 * A new call replaces the previous listener, and null stops the forwarding.
	 */
	@Override
	public final void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	@Override
	public final void setProgress(String from_url, int progress)
	{
		// This setter and the ones below do nothing when there is no table.
		if (cache != null)
			cache.setProgress(from_url, progress);
	}
	@Override
	public final void setProgressStatus(String from_url, int progress, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setProgressStatus(from_url, progress, status);
	}
	@Override
	public final void setStatus(String from_url, CacheItem.CacheState status)
	{
		if (cache != null)
			cache.setStatus(from_url, status);
	}
	@Override
	public final void setLocalPath(String from_url, String to_path)
	{
		if (cache != null)
			cache.setLocalPath(from_url, to_path);
	}
	@Override
	public final void setDownloaded(String uri, boolean downloaded)
	{
		if (cache != null)
			cache.setDownloaded(uri, downloaded);
	}
	@Override
	public final boolean contains(String from_uri)
	{
		// These queries return false, NONE or an empty string when there is no table.
		return (cache != null) ? 
			(cache.contains(from_uri)) : (false);
	}
	@Override
	public final boolean isCached(String uri)
	{
		return (cache != null) ? 
			(cache.isCached(uri)) : (false);
	}
	@Override
	public final CacheItem.CacheState getStatus(String from_url)
	{
		return (cache != null) ? 
			(cache.getStatus(from_url)) : (CacheItem.CacheState.NONE);
	}
	@Override
	public final String getLocalPath(String from_url)
	{
		return (cache != null) ? 
			(cache.getLocalPath(from_url)) : ("");
	}
	@Override
	public final String getCachedFile(String from_url)
	{
		return (cache != null) ? 
			(cache.getCachedFile(from_url)) : ("");
	}
	@Override
	public final String generatePath(String from_url)
	{
		return (cache != null) ? 
			(cache.generatePath(from_url)) : ("");
	}
	
	/**
	 * The status is sent as its enum name, so receivers can turn it back with CacheState.valueOf.
	 */
	final void broadcastStatusChange(String from_uri, CacheItem.CacheState status)
	{
		Intent i = new Intent();
		i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.STATUS", status.name());
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILE", from_uri);
		sendBroadcast(i);
	}
	
	/**
	 * Sends the generic error with an empty FILE and no ERROR_MESSAGE. Saver and loader errors use
	 * it, and so do downloader errors that come without a message.
	 */
	final void broadcastError()
	{
		Intent i;
		i = new Intent();
		i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILE", "");
		sendBroadcast(i);
	}
	
	/**
	 * Works like saveCache: a request for the file already loading is dropped. A file equal to
	 * loadedCacheName is not checked here, so the LOAD_CACHE action can reload the current file.
	 */
	final void loadCache(String new_cache)
	{
		if (new_cache != null && new_cache.length() > 0)
		{
			if (cache != null && !new_cache.equals(loadingFileName))
			{
				Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", new_cache);
				loading = true;
				loadingFileName = new_cache;
				AudioCacheService.this.startService(i);
				// Clearing the pending name here stops a later save outcome from starting the same
				// load again.
				if (new_cache.equals(pendingFileName))
					pendingFileName = "";
			}
		}
	}
	
	/**
	 * Handles three cases. If nothing is loaded, the file loads at once. If another file is
	 * loaded, that file is saved first and this one is queued. Selecting the loaded file again
	 * drops any queued switch.
	 */
	public final void selectFile(String new_cache)
	{
		if (new_cache.length() > 0)
		{
			if (loadedCacheName == null || loadedCacheName.length() == 0)
				loadCache(new_cache);
			else if (!new_cache.equals(loadedCacheName))
			{
				// the new cache is loaded once the current one has been saved
				pendingFileName = new_cache;
				// If loadedCacheName is already being saved, saveCache drops this call, and the
				// queued load then waits for the outcome of that earlier save.
				saveCache(loadedCacheName);
			}
			else
				pendingFileName = "";
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Bound clients get this service object through ServiceBinder and call its public methods
		// directly.
		return new ServiceBinder<AudioCacheService>(AudioCacheService.this);
	}
	
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes Android call onRebind when clients bind again after all of them
		// have unbound.
		return true;
	}
	
	@Override
	public void onCreate()
	{
		// A fresh table replaces a missing one or the shared EMPTY instance.
		if (cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap();
		cache.setListener(new CacheInfo.CacheListener() {
    		@Override
			public void onStatusChanged(String from_uri, CacheItem.CacheState status)
			{
				broadcastStatusChange(from_uri, status);
				if (listener != null)
					listener.onStatusChanged(from_uri, status);
			}
		});
		// Each receiver is created and registered only if its field is still null, so registration
		// happens once per receiver, and the matching save or load state is reset at the same
		// time.
		if (downloaderReceiver == null)
        {
			IntentFilter filter;
			filter = new IntentFilter("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
	        if (downloaderReceiver != null)
	        {
	        	registerAppReceiver(downloaderReceiver, filter);
	        }
        }
		if (saverReceiver == null)
        {
			IntentFilter filter;
			filter = new IntentFilter("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
	        if (saverReceiver != null)
	        {
	        	registerAppReceiver(saverReceiver, filter);
	        	saving = false;
				savingFileName = "";
	        }
        }
		if (loaderReceiver == null)
        {
			IntentFilter filter;
			filter = new IntentFilter("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
	        if (loaderReceiver != null)
	        {
	        	registerAppReceiver(loaderReceiver, filter);
	        	loading = false;
				loadingFileName = "";
	        }
        }
	}
	
	/**
	 * From API 33 the receivers are registered as not exported, so only broadcasts from this app
	 * reach them. Older releases use the call without flags.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= 33)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		// START and SET_ITEM only make sure the service is running.
		if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.START"))
		{
			// nothing to do
		}
		else if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.SAVE_CACHE"))
		{
			String extra_filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
			// SAVE_CACHE and LOAD_CACHE fall back to the same default file name when FILENAME is
			// missing or empty.
			if (extra_filename == null || extra_filename.length() == 0)
				extra_filename = "com.norridex.de.passaros.offline.bara_cache.dat";
			saveCache(extra_filename);
		}
		else if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.LOAD_CACHE"))
		{
			String extra_filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
			if (extra_filename == null || extra_filename.length() == 0)
				extra_filename = "com.norridex.de.passaros.offline.bara_cache.dat";
			loadCache(extra_filename);
		}
		else if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.DOWNLOAD"))
		{
			String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
			boolean extra_overwrite = intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.extra.OVERWRITE", false);
			boolean extra_autoplay = intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
			startDownload(extra_from_uri, extra_overwrite, extra_autoplay);
		}
		else if (action.equals("com.norridex.de.passaros.offline.bara.AudioCache.action.DELETE"))
		{
			String extra_from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
			deleteItem(extra_from_uri);
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it unless
		// new start intents are pending.
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Receivers are unregistered first, then the loaded table is saved, and only then is cache set
	 * to null. saveCache reads cache, so it must run before that reset. savingFileName was cleared
	 * above, so this save is not dropped as a duplicate, but its outcome is no longer received.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null; 
		}
		if (saverReceiver != null)
		{
			unregisterReceiver(saverReceiver);
			saverReceiver = null; 
			saving = false;
			savingFileName = "";
		}
		if (loaderReceiver != null)
		{
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null; 
			loading = false;
			loadingFileName = "";
		}

		saveCache(loadedCacheName);
		// Detaching the listener stops the old table from calling back into this destroyed
		// service.
		if (cache != null)
			cache.setListener(null);
		cache = null;
	}
	
	final void broadcastCancelled(String extra_filename)
	{
		Intent i = new Intent();
		i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", extra_filename);
		sendBroadcast(i);
	}
	
	/**
	 * Only an entry in the DOWNLOADING state gets a CANCEL sent to FileDownloader, and entries in
	 * any other state are left alone. The CANCELLED status is set later, when FileDownloader's
	 * CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String from_uri)
	{
		if (cache != null && from_uri != null && from_uri.length() > 0)
		{
			CacheItem.CacheState status = cache.getStatus(from_uri);
			if (status == CacheItem.CacheState.QUEUED)
			{
				// queued downloads are not cancelled here
			}
			else if (status == CacheItem.CacheState.DOWNLOADING)
			{
				Intent fileIntent = new Intent("com.norridex.de.passaros.offline.bara.FileDownloader.action.CANCEL", null, 
						getApplicationContext(), FileDownloader.class);
				fileIntent.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", from_uri);
				startService(fileIntent);
			}
		}
	}
	
	/**
	 * Returns true when the file is already present or a download has been started. It returns
	 * false when there is no table, the URI is empty, or CachePreferences reports no cache
	 * storage. For example, with overwrite false and an entry that is cached and whose file
	 * exists, the status becomes READY and ALREADY_IN_CACHE is sent with no download. If the entry
	 * is marked cached but the file is gone, the code falls through and downloads it again.
	 */
	public final boolean startDownload(String from_uri, boolean overwrite_cache, boolean autoplay)
	{
		if (cache != null && from_uri != null && from_uri.length() > 0)
		{
			if (!overwrite_cache)
			{
				if (cache.isCached(from_uri))
				{
					String local_url;
					local_url = cache.getLocalPath(from_uri);
					File f;
					f = new File(local_url);
					if (f.exists())
					{
						cache.setStatus(from_uri, CacheItem.CacheState.READY);
						Intent i = new Intent();
						i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", from_uri);
						i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", local_url);
						i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", autoplay);
						sendBroadcast(i);
						return true;
					}
				}
			}
			if (CachePreferences.isCacheAvailable())
			{
				// The entry is set to QUEUED before FileDownloader is started, and
				// FileDownloader's DOWNLOADING broadcast later moves it on.
				cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
				File wwwpath;
				wwwpath = new File(cache.getCacheDirectory());
				// mkdirs is called on every download. It has no effect when the directory already
				// exists.
				wwwpath.mkdirs();
				// A new local path is generated and stored before the intent is built, and TO_PATH
				// is read back from the stored value.
				String local_url = cache.generatePath(from_uri);
				cache.setLocalPath(from_uri, local_url);
				Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", from_uri);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", cache.getLocalPath(from_uri));
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", autoplay);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.OVERWRITE", false);
				// FileDownloader is asked for audio and is given text/html as a type to reject.
				ArrayList<String> unacceptable_mimetypes = new ArrayList<String>();
				unacceptable_mimetypes.add("text/html");
				i.putStringArrayListExtra("com.norridex.de.passaros.offline.bara.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mimetypes);
				AudioCacheService.this.startService(i);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true whenever cache storage is available and the entry is cached, even before the
	 * delete finishes. That includes the case where the stored path is empty and nothing is
	 * changed. If the file is already gone, the entry is reset at once with no DELETED broadcast.
	 */
	public final boolean deleteItem(final String from_uri)
	{
		if (cache != null && from_uri != null && from_uri.length() > 0)
		{
			if (CachePreferences.isCacheAvailable())
			{
				if (cache.isCached(from_uri))
				{
					// there should be an entry in the cachehash for this local_url.
					final String local_url;
					local_url = cache.getLocalPath(from_uri);
					if (local_url != null && local_url.length() > 0)
					{
						File f;
						f = new File(local_url);
						if (f.exists())
						{
							DeleteFileTask delete_task;
							delete_task = new DeleteFileTask(new DeleteFileTask.DeleteCallback()
							{
								@Override
								public final void onResult(boolean success)
								{
									// On success the entry goes back to not downloaded and READY,
									// and DELETED is sent. On failure an ERROR carries a localized
									// message naming the path.
									if (success)
									{
										cache.setDownloaded(from_uri, false);
										cache.setStatus(from_uri, CacheItem.CacheState.READY);
										broadcastDeleted(from_uri, local_url);
									}
									else
									{
										String error_message = 
											getString(R.string.unable_to_delete_file, 
											local_url);
										broadcastError_filename(from_uri, error_message);
									}
								}
							});
							// The outcome arrives later through the callback above.
							delete_task.execute(local_url);
						}
						else
						{
							cache.setDownloaded(from_uri, false);
							cache.setStatus(from_uri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Sends the same ERROR action as broadcastError, but with a message and with the URI in FILE.
	 */
	void broadcastError_filename(final String from_uri, String error_message)
	{
		Intent i = new Intent();
		i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE", error_message);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILE", from_uri);
		sendBroadcast(i);
	}
	
	/**
	 * Uses the FROM_URI and TO_PATH extras, the same pair as the DOWNLOADED broadcast.
	 */
	void broadcastDeleted(final String from_uri, final String local_url)
	{
		Intent i = new Intent();
		i.setAction("com.norridex.de.passaros.offline.bara.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", from_uri);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", local_url);
		sendBroadcast(i);
	}
}
