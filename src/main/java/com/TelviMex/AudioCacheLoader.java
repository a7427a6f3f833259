package com.TelviMex;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into a new map, registers it under FILENAME and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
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
		final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		String result;
		try (InputStream in = openFileInput(filename)) {
			map.readFrom(in);
			AudioCacheService.putCache(filename, map);
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			result = "ERROR";
		}
		Intent in = new Intent("com.TelviMex.AudioCacheLoader.broadcast." + result);
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FILENAME", filename);
		in.putExtra("com.TelviMex.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.TelviMex.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(in);
	}
}
