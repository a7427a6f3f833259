/*
 * Backs the items with a LinkedHashMap in access order, so each get or put moves an entry to the
 * end and eviction takes the entry touched longest ago. Setters go through item(), which inserts a
 * default CacheItem for an unknown URI, while getters fall back to empty values without inserting.
 * All methods but getDirectory lock the map, and mergeFrom also locks the other map.
 */
package com.TelviMex;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by track URI, at most maxItems of them. Past that the least recently used
 * item is dropped, its cached file deleted and the deletion reported to deleteListener. The map
 * reads and writes itself as JSON.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With maxItems 0 each put evicts at once: the size becomes 1, which is above 0, so the new
	 * entry is removed again.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	AudioCacheApi.StatusListener statusListener;
	DeleteListener deleteListener;

	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int maxItems, DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
		// access order: the eldest entry is the least recently used one
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// LinkedHashMap asks this after each insertion; with maxItems 2, a third put gives
				// size 3 and drops the eldest.
				if (size() <= maxItems) {
					return false;
				}
				CacheItem item = eldest.getValue();
				// Uncached items and empty paths are dropped without deleting a file or telling
				// the listener.
				if (item.cached && (item.path.length() > 0)) {
					boolean success = (new File(item.path)).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDeleted(eldest.getKey(), item.path, success);
					}
				}
				// The entry goes even if the delete failed; the listener learns of that only
				// through success false.
				return true;
			}
		};
	}

	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized void setStatus(String uri, CacheItem.Status status)
	{
		// Read before item() inserts the URI, so a new item's first status is reported even when
		// it equals the default READY.
		boolean isNew = !items.containsKey(uri);
		CacheItem item = item(uri);
		if (isNew || (item.status != status)) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(uri, status);
			}
		}
	}

	public synchronized void setStatus(String uri, int extraResult, CacheItem.Status status)
	{
		item(uri).extraResult = extraResult;
		setStatus(uri, status);
	}

	public synchronized void setProgress(String uri, int progress)
	{
		item(uri).progress = progress;
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	public synchronized void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	public synchronized boolean isCached(String uri)
	{
		CacheItem item = items.get(uri);
		return ((item != null) && item.cached);
	}

	public synchronized String getPath(String uri)
	{
		CacheItem item = items.get(uri);
		return ((item != null) ? item.path : "");
	}

	public synchronized void setPath(String uri, String path)
	{
		item(uri).path = path;
	}

	/**
	 * A path in getDirectory() named after the URI's last segment, numbered when a file or another
	 * item already has it.
	 */
	public synchronized String newPath(String uri)
	{
		// E.g. a URI ending in song%20one.mp3 gives the segment song one.mp3, cleaned to
		// song_one.mp3; if that is taken, song_one-1.mp3 is tried, then song_one-2.mp3, and so on.
		String name = Uri.parse(uri).getLastPathSegment();
		if ((name == null) || (name.length() == 0)) {
			name = "audio";
		}
		name = name.replaceAll("[^A-Za-z0-9._-]", "_");
		int dot = name.lastIndexOf('.');
		// A leading dot gives dot 0, so .hidden stays whole as the base and has no extension.
		String base = ((dot > 0) ? name.substring(0, dot) : name);
		String extension = ((dot > 0) ? name.substring(dot) : "");
		String path = new File(getDirectory(), name).getAbsolutePath();
		// A name can be free on disk yet held by an item's path, or the reverse, so both are
		// checked.
		for (int n = 1; (new File(path)).exists() || isPathUsed(path); n++) {
			path = new File(getDirectory(), base + "-" + n + extension).getAbsolutePath();
		}
		return path;
	}

	private boolean isPathUsed(String path)
	{
		for (CacheItem item : items.values()) {
			if (path.equals(item.path)) {
				return true;
			}
		}
		return false;
	}

	public synchronized String getFileName(String uri)
	{
		return (new File(getPath(uri))).getName();
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "TelviMex").getAbsolutePath();
	}

	public synchronized CacheItem getItem(String uri)
	{
		CacheItem item = items.get(uri);
		// A new CacheItem on each miss, so changes to it never reach the map.
		return ((item != null) ? item : CacheItem.empty());
	}

	public synchronized void mergeFrom(AudioCacheMap other)
	{
		synchronized (other) {
			for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
				// Keys already here win; taken entries are the same CacheItem objects, so both
				// maps share them afterwards.
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	/** Writes the items as a JSON array, least recently used first. */
	public synchronized void writeTo(OutputStream out) throws IOException, JSONException
	{
		JSONArray array = new JSONArray();
		// Iterating does not count as access, so the order is kept, and readFrom's puts restore
		// it.
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			CacheItem item = entry.getValue();
			JSONObject json = new JSONObject();
			json.put("key", entry.getKey());
			json.put("status", item.status.name());
			json.put("cached", item.cached);
			json.put("path", item.path);
			json.put("progress", item.progress);
			json.put("extraResult", item.extraResult);
			array.put(json);
		}
		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Adds the items of a stream written by writeTo. */
	public synchronized void readFrom(InputStream in) throws IOException, JSONException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
			bytes.write(buffer, 0, count);
		}
		JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			CacheItem item = new CacheItem();
			item.status = CacheItem.Status.valueOf(json.getString("status"));
			item.cached = json.getBoolean("cached");
			item.path = json.getString("path");
			item.progress = json.getInt("progress");
			item.extraResult = json.getInt("extraResult");
			// Each put counts toward maxItems, so reading more entries than that keeps only the
			// last ones and deletes the files of evicted cached items.
			items.put(json.getString("key"), item);
		}
	}
}
