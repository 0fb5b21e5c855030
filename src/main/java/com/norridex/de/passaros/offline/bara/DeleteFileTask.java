package com.norridex.de.passaros.offline.bara;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files named by execute(path...) off the main thread; the callback hears on the main
 * thread whether all of them are gone.
 */
public class DeleteFileTask extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public DeleteFileTask(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean success = true;
		for (String path : paths)
		{
			File f = new File(path);
			if (f.exists() && !f.delete())
				success = false;
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success)
	{
		if (callback != null)
			callback.onResult(success);
	}
}
