/*
 * Keeps cache state per remote URI in a HashMap (status, progress, local path, downloaded flag)
 * and reports status changes to a single listener. Setters create an entry on first use through
 * entry(). Getters fall back to CacheItem.empty(), so reading never adds entries. The same fields
 * go to a DataOutput in write/read and to a Parcel in writeToParcel/CREATOR, in the same order, so
 * each pair must be changed together.
 */
package com.norridex.de.passaros.offline.bara;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The offline cache's table: remote URI to CacheItem. Parcelable, so it travels to AudioCacheSaver
 * and back from AudioCacheLoader; the same fields are written to and read from the index file.
 */
public class AudioCacheMap implements CacheInfo, Parcelable
{
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap()
	{
	}

	/**
	 * Returns the entry for from_uri, inserting a fresh CacheItem first if none exists. It is
	 * synchronized, so two setters racing on a new URI share one item.
	 */
	private synchronized CacheItem entry(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		if (item == null)
		{
			item = new CacheItem();
			items.put(from_uri, item);
		}
		return item;
	}

	@Override
	public synchronized CacheItem getItem(String from_uri)
	{
		CacheItem item = items.get(from_uri);
		// A URI that is not in the table yields CacheItem.empty() rather than null, so isCached,
		// getStatus and the others can read fields directly.
		return (item != null) ? item : CacheItem.empty();
	}
	@Override
	public String getCacheDirectory()
	{
		// Rebuilt on each call from external storage and this class's package name, giving
		// external storage plus Android/data/com.norridex.de.passaros.offline.bara/cache.
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/" + getClass().getPackage().getName() + "/cache").getPath();
	}
	@Override
	public void setListener(CacheListener listener)
	{
		this.listener = listener;
	}
	@Override
	public void setProgress(String from_uri, int progress)
	{
		entry(from_uri).progress = progress;
	}
	@Override
	public void setProgressStatus(String from_uri, int progress, CacheItem.CacheState status)
	{
		// Progress is stored before the status, so a listener notified of the new status already
		// finds the new progress in the entry.
		setProgress(from_uri, progress);
		setStatus(from_uri, status);
	}
	@Override
	public void setStatus(String from_uri, CacheItem.CacheState status)
	{
		CacheItem item = entry(from_uri);
		// Only a real change notifies the listener; setting the same state twice fires once.
		if (item.state != status)
		{
			item.state = status;
			// The local copy keeps the null check and the call on the same listener even if
			// setListener runs in between, since setListener is not synchronized.
			CacheListener l = listener;
			if (l != null)
				l.onStatusChanged(from_uri, status);
		}
	}
	@Override
	public void setLocalPath(String from_uri, String to_path)
	{
		entry(from_uri).localPath = to_path;
	}
	@Override
	public void setDownloaded(String from_uri, boolean downloaded)
	{
		entry(from_uri).downloaded = downloaded;
	}
	@Override
	public synchronized boolean contains(String from_uri)
	{
		return items.containsKey(from_uri);
	}
	@Override
	public boolean isCached(String from_uri)
	{
		return getItem(from_uri).downloaded;
	}
	@Override
	public CacheItem.CacheState getStatus(String from_uri)
	{
		return getItem(from_uri).state;
	}
	@Override
	public String getLocalPath(String from_uri)
	{
		return getItem(from_uri).localPath;
	}
	@Override
	public String getCachedFile(String from_uri)
	{
		CacheItem item = getItem(from_uri);
		// An entry that exists but is not downloaded returns "", which AudioService treats as
		// having no cached file.
		return item.downloaded ? item.localPath : "";
	}
	@Override
	public String generatePath(String from_uri)
	{
		String name = Uri.parse(from_uri).getLastPathSegment();
		name = Integer.toHexString(from_uri.hashCode()) + "_"
			+ ((name != null) ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "");
		return new File(getCacheDirectory(), name).getPath();
	}

	/** Writes the table as AudioCacheSaver stores it: count, then per entry its URI and fields. */
	final synchronized void write(DataOutput out) throws IOException
	{
		// Layout: an int count, then for each entry its URI, state name, downloaded flag, progress
		// and local path. read() expects exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
			out.writeUTF(item.localPath);
		}
	}

	final synchronized void read(DataInput in) throws IOException
	{
		// Read entries are merged into any already present. A count of zero or less reads nothing.
		// A state name unknown to CacheState throws IllegalArgumentException, which
		// AudioCacheLoader turns into its ERROR broadcast.
		for (int n = in.readInt(); n > 0; --n)
		{
			CacheItem item = entry(in.readUTF());
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			item.localPath = in.readUTF();
		}
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	/**
	 * Mirrors write(), except that the boolean travels as an int 1 or 0. The listener is not
	 * written, so a map rebuilt from a Parcel starts without one.
	 */
	@Override
	public synchronized void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet())
		{
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.state.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.localPath);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>()
	{
		@Override
		public AudioCacheMap createFromParcel(Parcel in)
		{
			AudioCacheMap map = new AudioCacheMap();
			for (int n = in.readInt(); n > 0; --n)
			{
				CacheItem item = map.entry(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				// Any non-zero int reads back as downloaded, matching the 1 or 0 written above.
				item.downloaded = in.readInt() != 0;
				item.progress = in.readInt();
				item.localPath = in.readString();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size)
		{
			return new AudioCacheMap[size];
		}
	};
}
