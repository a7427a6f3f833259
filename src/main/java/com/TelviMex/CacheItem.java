package com.TelviMex;

/**
 * One entry of an AudioCacheMap: the status of a track's download, whether its file is cached,
 * the file's path, the download progress and an extra result code.
 */
public class CacheItem
{
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public Status status = Status.READY;
	public boolean cached;
	public String path = "";
	public int progress;
	public int extraResult;

	static public CacheItem empty()
	{
		return new CacheItem();
	}
}
