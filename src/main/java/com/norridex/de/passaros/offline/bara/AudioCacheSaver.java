/*
 * Persists an AudioCacheMap passed in an intent to a private app file and announces the outcome by
 * broadcast. As an IntentService it handles one request at a time on its worker thread.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE table to the app's private file FILENAME and broadcasts
 * "...AudioCacheSaver.broadcast.SAVED", or ERROR, with FILENAME. AudioCacheLoader reads it back.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME");
		AudioCacheMap cache = (AudioCacheMap)intent.getParcelableExtra("com.norridex.de.passaros.offline.bara.extra.AUDIO_CACHE");
		// The result starts as ERROR, so a missing or null AUDIO_CACHE extra also broadcasts ERROR
		// and leaves the file untouched.
		String result = "ERROR";
		if (cache != null)
		{
			try
			{
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
				try
				{
					cache.write(out);
				}
				finally
				{
					out.close();
				}
				result = "SAVED";
			}
			catch (IOException e)
			{
				// A failed write or close removes the partial file. AudioCacheLoader then finds no
				// file and loads an empty table instead of a truncated one.
				deleteFile(filename);
			}
		}
		Intent i = new Intent("com.norridex.de.passaros.offline.bara.AudioCacheSaver.broadcast." + result);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FILENAME", filename);
		sendBroadcast(i);
	}
}
