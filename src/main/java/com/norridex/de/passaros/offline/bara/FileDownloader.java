/*
 * Runs each download request in turn on the IntentService worker thread, while cancel requests are
 * marked at once in a static set shared by the main thread and that worker. onHandleIntent writes
 * the body to a .part file through download, renames it to TO_PATH and broadcasts the outcome; a
 * cancel intent waits its turn in the same queue and then clears its URI's mark. So a cancel stops
 * that URI's download when it is running or queued ahead of the cancel, but not one queued after
 * it.
 */
package com.norridex.de.passaros.offline.bara;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to the file TO_PATH, one request after the other, and broadcasts DOWNLOADING
 * (with PROGRESS in percent), then DOWNLOADED, CANCELLED or ERROR (with ERROR_MESSAGE). The file is
 * written beside its path and moved there once complete. The action
 * "...FileDownloader.action.CANCEL" with FROM_URI stops that URI's running or queued download.
 */
public class FileDownloader extends IntentService
{
	private static final String CANCEL = "com.norridex.de.passaros.offline.bara.FileDownloader.action.CANCEL";

	/** URIs whose cancel request has come in and has not been handled in turn yet. */
	private static final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// The cancel is noted at once, so a download that runs now or is queued before it sees it.
		if (intent != null && CANCEL.equals(intent.getAction()))
			cancelled.add(intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI"));
		// Cancel intents still go into the queue, where their turn clears the mark.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String from_uri = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI");
		if (CANCEL.equals(intent.getAction()))
		{
			cancelled.remove(from_uri);
			return;
		}
		String to_path = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", false);
		File part = new File(to_path + ".part");
		try
		{
			// A URI already marked before its turn is not fetched and is reported CANCELLED, as is
			// a download that returns false.
			if (!cancelled.contains(from_uri) && download(intent, from_uri, to_path, part))
			{
				// Renaming only after a full download keeps TO_PATH from ever holding a partial
				// file.
				if (!part.renameTo(new File(to_path)))
					throw new IOException("Unable to write " + to_path);
				Intent i = result("DOWNLOADED", from_uri, to_path);
				i.putExtra("com.norridex.de.passaros.offline.bara.extra.AUTOPLAY", autoplay);
				sendBroadcast(i);
			}
			else
				sendBroadcast(result("CANCELLED", from_uri, to_path));
		}
		catch (IOException | RuntimeException e)
		{
			Intent i = result("ERROR", from_uri, to_path);
			i.putExtra("com.norridex.de.passaros.offline.bara.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
			sendBroadcast(i);
		}
		finally
		{
			// After a successful rename the .part file is gone and this does nothing; after a
			// cancel or an error it drops the partial data.
			part.delete();
		}
	}

	/** Returns false when the download was cancelled before it ended. */
	private boolean download(Intent intent, String from_uri, String to_path, File part) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)new URL(from_uri).openConnection();
		connection.setConnectTimeout(30000);
		connection.setReadTimeout(60000);
		try
		{
			String accept = intent.getStringExtra("com.norridex.de.passaros.offline.bara.extra.ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Any status outside 200 to 299 fails: 404 / 100 gives 4.
			if (code / 100 != 2)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + from_uri);
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.norridex.de.passaros.offline.bara.extra.UNACCEPTABLE_MIME_TYPES");
			String type = connection.getContentType();
			// Only the media type is compared, so "text/html; charset=UTF-8" is checked as
			// "text/html".
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim()))
				throw new IOException("Unacceptable content type " + type + ": " + from_uri);
			// This is -1 when the server sends no length; progress then stays at the first 0
			// broadcast.
			long length = connection.getContentLength();
			part.getParentFile().mkdirs();
			progress(from_uri, to_path, 0);
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(part);
			try
			{
				byte[] buffer = new byte[8192];
				long done = 0;
				int percent = 0;
				for (int n; (n = in.read(buffer)) > 0; )
				{
					if (cancelled.contains(from_uri))
						return false;
					out.write(buffer, 0, n);
					done += n;
					// With length 1,000,000, the first update comes once done reaches 100,000, say
					// 105,000 giving 10, and the next at 20 or more; the long product avoids
					// overflow.
					if (length > 0 && done * 100 / length >= percent + 10)
						progress(from_uri, to_path, percent = (int)(done * 100 / length));
				}
			}
			finally
			{
				out.close();
				in.close();
			}
			// A cancel that comes after the last chunk still counts.
			return !cancelled.contains(from_uri);
		}
		finally
		{
			connection.disconnect();
		}
	}

	private void progress(String from_uri, String to_path, int percent)
	{
		Intent i = result("DOWNLOADING", from_uri, to_path);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.PROGRESS", percent);
		sendBroadcast(i);
	}

	private Intent result(String broadcast, String from_uri, String to_path)
	{
		Intent i = new Intent("com.norridex.de.passaros.offline.bara.FileDownloader.broadcast." + broadcast);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.FROM_URI", from_uri);
		i.putExtra("com.norridex.de.passaros.offline.bara.extra.TO_PATH", to_path);
		return i;
	}
}
