package com.TelviMex;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, as a
 * foreground service, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** A service started with startForegroundService goes foreground at once. */
	static void goForeground(Service service)
	{
		service.startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download)
			.build());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException | JSONException e) {
				// result stays ERROR
			}
		}
		Intent in = new Intent("com.TelviMex.AudioCacheSaver.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
