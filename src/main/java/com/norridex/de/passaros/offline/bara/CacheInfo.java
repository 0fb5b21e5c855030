package com.norridex.de.passaros.offline.bara;

/**
 * The offline cache of remote tracks, keyed by the track's remote URI: each entry holds its
 * state, whether its file is downloaded, its stored progress and the local file's path.
 * AudioCacheMap holds the table; AudioCacheService hands every call on to its current map.
 */
public interface CacheInfo
{
	/** Told of each change of an entry's state. */
	interface CacheListener
	{
		void onStatusChanged(String from_uri, CacheItem.CacheState status);
	}

	/** The entry, or an empty item (state NONE) when there is none. */
	CacheItem getItem(String from_uri);
	/** The directory the downloaded files go to (Context.getCacheDir() is another thing). */
	String getCacheDirectory();
	void setListener(CacheListener listener);
	void setProgress(String from_uri, int progress);
	void setProgressStatus(String from_uri, int progress, CacheItem.CacheState status);
	void setStatus(String from_uri, CacheItem.CacheState status);
	void setLocalPath(String from_uri, String to_path);
	void setDownloaded(String from_uri, boolean downloaded);
	boolean contains(String from_uri);
	/** True for an entry whose file is downloaded. */
	boolean isCached(String from_uri);
	CacheItem.CacheState getStatus(String from_uri);
	/** The local file's path, "" when there is no entry. */
	String getLocalPath(String from_uri);
	/** The local file's path when it is downloaded, else "": the file to play in place of the URI. */
	String getCachedFile(String from_uri);
	/** A new path in the cache directory for the URI's file. */
	String generatePath(String from_uri);
}
