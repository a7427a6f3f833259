package com.TelviMex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in another cache file, as a foreground service: KEY becomes cached
 * at PATH with status DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the registered one, else the
 * file's, else a new one), and that file is written. Broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		AudioCacheSaver.goForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (!"com.TelviMex.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra("com.TelviMex.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.TelviMex.extra.KEY");
		final String path = intent.getStringExtra("com.TelviMex.extra.PATH");
		Intent in = new Intent("com.TelviMex.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				try (InputStream input = openFileInput(filename)) {
					map.readFrom(input);
				} catch (FileNotFoundException e) {
					// no file yet: start from the new map
				}
			}
			map.setPath(key, path);
			map.setCached(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
				map.writeTo(out);
			}
			in.setAction("com.TelviMex.AudioCacheUpdater.broadcast.SAVED");
			in.putExtra("com.TelviMex.extra.PATH", path);
			in.putExtra("com.TelviMex.extra.AUTOPLAY", intent.getBooleanExtra("com.TelviMex.extra.AUTOPLAY", false));
			in.putExtra("com.TelviMex.extra.AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra("com.TelviMex.extra.AUTOPLAY_INTENT"));
		} catch (IOException | JSONException e) {
			// broadcast ERROR
		}
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
