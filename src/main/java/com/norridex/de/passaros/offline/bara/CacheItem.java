/*
 * A plain mutable record per cached track; fields start as in empty(): state NONE, not downloaded,
 * progress 0, empty path.
 */
package com.norridex.de.passaros.offline.bara;

/**
 * One entry of the offline cache (see CacheInfo).
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public int progress;
	public String localPath = "";

	/**
	 * Returns a new object each call, so changing it never touches another entry.
	 */
	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
