/*
 * Handles one request at a time on the IntentService worker thread. It opens the connection,
 * rejects error codes and unwanted content types, and copies the body to the file while limiting
 * progress broadcasts. It deletes the partial file on failure or cancellation. The destroyed flag
 * is set by onDestroy on the main thread and polled between chunks.
 */
package com.TelviMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH and broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or
 * CANCELLED (the service was destroyed mid-download). Every broadcast carries the request's
 * extras.
 */
public class FileDownloader extends IntentService
{
	/**
	 * volatile so that the worker thread sees the main thread's write from onDestroy.
	 */
	private volatile boolean destroyed;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onDestroy()
	{
		destroyed = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
		final String toPath = intent.getStringExtra("com.TelviMex.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.TelviMex.extra.ACCEPT_HEADER");
		final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.TelviMex.extra.UNACCEPTABLE_MIME_TYPES");
		broadcast(intent, "DOWNLOADING");

		final File file = new File(toPath);
		HttpURLConnection connection = null;
		String error = null;
		boolean cancelled = false;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// This sends the request, so the Accept header must be set before it; request
			// properties cannot change once connected.
			final int code = connection.getResponseCode();
			String contentType = connection.getContentType();
			if (contentType != null) {
				// drop parameters such as "; charset=utf-8"
				contentType = contentType.split(";")[0].trim();
			}
			// Codes 400 and up are errors; e.g. a 404 with reason Not Found gives the message 404
			// Not Found.
			if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
				error = code + " " + connection.getResponseMessage();
			} else if ((unacceptable != null) && unacceptable.contains(contentType)) {
				error = contentType;
			} else {
				// This is -1 when the length is unknown, and it is sent as is in TOTAL_BYTES.
				final long totalBytes = connection.getContentLength();
				long progressBytes = 0;
				long lastProgressTime = 0;
				try (InputStream in = connection.getInputStream();
					OutputStream out = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
						// Checked after each read returns, so cancelling waits for the current
						// read.
						if (destroyed) {
							cancelled = true;
							break;
						}
						out.write(buffer, 0, count);
						progressBytes += count;
						// at most two progress broadcasts a second
						long now = System.currentTimeMillis();
						// lastProgressTime starts at 0, so the first chunk always sends progress;
						// after that, at most one goes out every 500 ms.
						if (now - lastProgressTime >= 500) {
							lastProgressTime = now;
							Intent progress = newBroadcast(intent, "PROGRESS");
							progress.putExtra("com.TelviMex.extra.PROGRESS_BYTES", progressBytes);
							progress.putExtra("com.TelviMex.extra.TOTAL_BYTES", totalBytes);
							LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
						}
					}
				}
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		// Cancellation is tested first, so it wins even if an error was also recorded.
		if (cancelled) {
			file.delete();
			broadcast(intent, "CANCELLED");
		} else if (error != null) {
			file.delete();
			Intent in = newBroadcast(intent, "ERROR");
			in.putExtra("com.TelviMex.extra.ERROR_MESSAGE", error);
			LocalBroadcastManager.getInstance(this).sendBroadcast(in);
		} else {
			broadcast(intent, "DOWNLOADED");
		}
	}

	private static Intent newBroadcast(Intent request, String event)
	{
		Intent in = new Intent("com.TelviMex.FileDownloader.broadcast." + event);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every request extra, so listeners can match a broadcast to its request by
		// FROM_URI or TO_PATH.
		in.putExtras(request);
		return in;
	}

	private void broadcast(Intent request, String event)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, event));
	}
}
