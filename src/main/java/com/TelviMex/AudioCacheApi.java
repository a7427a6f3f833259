/*
 * Declares the per-URI cache calls a client makes, and the listener through which status changes
 * come back.
 */
package com.TelviMex;

import android.app.PendingIntent;

/** What AudioCacheService offers a bound client, keyed by the track's URI. */
public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap calls this for a new key or for a changed status, passing the URI as the
		 * key.
		 */
		void onStatusChanged(String key, CacheItem.Status status);
	}

	void setItemStatus(String uri, CacheItem.Status status);

	void setItemStatus(String uri, int extraResult, CacheItem.Status status);

	void setItemProgress(String uri, int progress);

	boolean downloadIfMissing(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean deleteCachedFile(String fromUri);

	void setItemFlag(String uri, boolean flag);

	CacheItem getItem(String uri);

	boolean isItemReady(String uri);

	boolean isItemCached(String uri);

	String getCacheDirectory();

	String getItemFileName(String uri);

	String getItemPath(String uri);
}
