package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
		Context context = AndromoApplication.getAppContext();
		if (context == null)
			return false;
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}
}
