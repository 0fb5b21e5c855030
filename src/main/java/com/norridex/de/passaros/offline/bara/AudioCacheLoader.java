package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the table that AudioCacheSaver wrote to the app's private file FILENAME and broadcasts
 * "...AudioCacheLoader.broadcast.LOADED" with FILENAME and the table in AUDIO_CACHE, or ERROR with
 * FILENAME. A file not written yet loads as an empty table.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
		AudioCacheMap cache = new AudioCacheMap();
		Intent i = new Intent("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.LOADED");
		try
		{
			DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
			try
			{
				cache.read(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (FileNotFoundException e)
		{
			// nothing saved under this name yet
		}
		catch (IOException | RuntimeException e)
		{
			i.setAction("com.norridex.de.passaros.offline.bara.AudioCacheLoader.broadcast.ERROR");
		}
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", filename);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUDIO_CACHE", cache);
		sendBroadcast(i);
	}
}
