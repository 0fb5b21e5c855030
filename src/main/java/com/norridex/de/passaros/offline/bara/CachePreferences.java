package com.norridex.de.passaros.offline.bara;

import android.os.Environment;

/**
 * When the offline cache can be used: downloads and deletes need the storage the cache lives on;
 * queued downloads are resumed while a network connection is up.
 */
public final class CachePreferences
{
	private CachePreferences()
	{
	}

	public static boolean isCacheAvailable()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isAutoDownloadEnabled()
	{
		return NetworkUtils.isWifi() || NetworkUtils.isMobile();
	}
}
