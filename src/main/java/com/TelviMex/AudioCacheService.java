/*
 * Keeps a map of downloaded audio files keyed by their source URI, starts downloads through a
 * separate downloader service, and saves or loads that map through saver and loader services,
 * talking to all of them and to the app by local broadcasts. A download request marks the item
 * QUEUED, raises a foreground notification and starts the downloader. The downloader's replies
 * update the item's status and are sent on under this service's own actions, and when the last
 * tracked download ends the map is saved if it changed and the notification is removed. A static
 * registry keyed by filename passes maps between this service and the saver, loader and updater,
 * which receive only a filename. Change and save timestamps decide whether a save is due, and the
 * saving and loading names stop a second request for a file already in progress. Receivers are
 * registered in onCreate and unregistered in onDestroy, which also saves a changed map.
 */
package com.TelviMex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The active map is held in cache and its filename in currentKey; both are swapped together by
 * switchCache, and currentKey is stamped on every download so the replies can be matched to this
 * map.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Assigned in onCreate; every incoming and outgoing event goes through it, so the broadcast
	 * helpers and receivers can only work after onCreate has run.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Null means not registered: onCreate registers it only while null, and onDestroy sets it back
	 * to null after unregistering, so it is never registered twice.
	 */
	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Empty means no backing file. SAVE_CACHE and LOAD_CACHE fall back to it when no filename is
	 * given, and saveIfChanged saves under it.
	 */
	String currentKey = "";
	/**
	 * Process-wide registry shared by every instance, created lazily by putCache. A
	 * ConcurrentHashMap rejects null keys and values, which is why putCache filters both before
	 * touching it.
	 */
	private static Map<String, AudioCacheMap> caches;

	public AudioCacheService()
	{
	}

	/** callback from AudioCacheMap when a cached file was deleted */
	private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener()
	{
		// On success the key goes out as FROM_URI and the path as TO_PATH in a DELETED broadcast;
		// on failure an ERROR broadcast carries a localized message naming the path.
		@Override
		public final void onDeleted(final String key, final String path, final boolean success)
		{
			if (success) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in source order, so deleteCallback above is already set when this map
	 * is built. The status listener is attached only later, in onCreate.
	 */
	AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

	/**
	 * The single size passed to every AudioCacheMap built here, including the placeholder made by
	 * switchCache.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}

	/** event callback from AudioCacheMap to event broadcaster */
	private StatusListener statusListener = new StatusListener()
	{
		// The timestamp feeds hasUnsavedChanges, so any status change makes the next saveIfChanged
		// write the map. The event goes out as STATUS_CHANGE and also reaches the API listener
		// when one is set.
		@Override
		public void onStatusChanged(String key, CacheItem.Status status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastStatusChanged(key, status);
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Null or empty keys are ignored. A null map removes the key instead of storing null, which
	 * the ConcurrentHashMap would reject. For example, putCache("a", null) drops any map under
	 * "a".
	 */
	static public void putCache(String key, AudioCacheMap theCache)
	{
		if ((key != null) && (key.length() > 0)) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (theCache != null) {
					caches.put(key, theCache);
				} else {
					caches.remove(key); // no value, just remove any existing key
				}
			}
		}
	}

	/**
	 * Reads the flag "notfound_" + key from the private preferences file "AudioCacheService"; for
	 * key "old" that is "notfound_old". The key must not be null, and an empty key returns false
	 * without any lookup.
	 */
	static boolean isNotFound(Context context, String key)
	{
		if (key.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				return prefs.getBoolean("notfound_" + key, false);
			}
		}
		return false;
	}

	/**
	 * Returns null for a null or empty key, before any map has been registered, or when nothing is
	 * stored under the key.
	 */
	static public AudioCacheMap getCache(String key)
	{
		if ((key != null) && (key.length() > 0) && (caches != null)) {
			return caches.get(key);
		}
		return null;
	}

	/**
	 * Writes the flag that isNotFound reads. apply() stores it asynchronously, so a read straight
	 * after may still see the old value if the process dies before the write finishes.
	 */
	static private void markNotFound(Context context, String key)
	{
		if ((key != null) && (key.length() > 0)) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + key, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Saves only when a change came after the last confirmed save, and always under currentKey;
	 * startSaving then ignores an empty currentKey.
	 */
	private void saveIfChanged()
	{
		if (hasUnsavedChanges()) {
			startSaving(currentKey, cache);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Clients that bind get this instance through the binder and call the AudioCacheApi
		// methods on it directly, without going through intents.
		return new ServiceBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind, rather than onBind, when a client binds
		// again after all clients have unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// On API 26 and later, notifications need a channel. The id "audio_cache" must match the
		// one in getNotificationBuilder; the channel is low importance, hidden on the lock screen,
		// and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// add a notification channel for the service
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// if no cache, create one to get a delete callback for initial events
		if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
			// EMPTY is treated like null here, so the service always starts with a map of its own
			// that has the delete callback attached.
			cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
		}
		// Without this, status changes would not be timestamped or broadcast, and the map would
		// never count as changed.
		cache.statusListener = statusListener;

		// listen for notifications from file downloader
		if (downloaderReceiver == null) {
			// Each receiver is created and registered only when its field is null, so running this
			// block again cannot register a duplicate.
			IntentFilter filter = new IntentFilter("com.TelviMex.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.TelviMex.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.TelviMex.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.TelviMex.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.TelviMex.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// listen for notifications from other services
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TelviMex.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.TelviMex.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.TelviMex.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset to empty so the first startSaving, which skips a filename equal to this
				// value, is not blocked by a stale name.
				savingFileName = "";
			}
		}

		// listen for notifications from cache loader
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TelviMex.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.TelviMex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.TelviMex.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.TelviMex.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				// Same reset for the loader: startLoading skips a name equal to loadingFileName.
				loadingFileName = "";
			}
		}

		// listen for notifications from cache updater
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.TelviMex.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.TelviMex.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.TelviMex.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// stop listening for other services
		if (downloaderReceiver != null) {
			// The four receivers are unregistered before saving, so the saver's reply to the save
			// below is not handled by this instance.
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// save cache if it changed
		saveIfChanged();

		// stop listening for cache changes
		if (cache != null) {
			// The map may still be held in the static registry after this service is gone, so its
			// callbacks are cleared to keep it from calling into a destroyed service.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Expects an intent with an action; START_NOT_STICKY below means the system does not
		// recreate the service after it is killed unless start requests are still pending.
		final String action = intent.getAction();
		if (action.equals("com.TelviMex.AudioCache.action.START")) {
			// no initial action
		} else if (action.equals("com.TelviMex.AudioCache.action.SAVE_CACHE")) {
			// get filename from intent
			String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
			// With no filename and no currentKey, the name stays null or empty, and saveCache and
			// startLoading then do nothing.
			if (((filename == null) || (filename.length() == 0))
			 && (currentKey != null) && (currentKey.length() > 0)) {
				filename = currentKey;
			}
			// Defaults to false, so a plain SAVE_CACHE always writes; with true it writes only
			// when hasUnsavedChanges reports a change.
			final boolean onlyIfChanged = intent.getBooleanExtra("com.TelviMex.extra.ONLY_IF_CHANGED", false);
			if ((!onlyIfChanged) || hasUnsavedChanges()) {
				saveCache(filename);
			}
		} else if (action.equals("com.TelviMex.AudioCache.action.LOAD_CACHE")) {
			// get filename from intent
			String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
			if (((filename == null) || (filename.length() == 0))
			 && (currentKey != null) && (currentKey.length() > 0)) {
				filename = currentKey;
			}
			startLoading(filename);
		} else if (action.equals("com.TelviMex.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.TelviMex.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.TelviMex.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.TelviMex.extra.AUTOPLAY", false);
			// The autoplay PendingIntent is passed through unchanged; it is sent later, when the
			// downloader or updater reports the file as downloaded.
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TelviMex.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.TelviMex.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		// don't keep the service alive any longer than necessary
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * startSaving registers the current map under this filename before starting the saver, so
	 * saving under a new name also adds a registry entry.
	 */
	final void saveCache(String filename)
	{
		startSaving(filename, cache);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.DOWNLOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FROM_URI", fromUri);
		in.putExtra("com.TelviMex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(in);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.DELETED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FROM_URI", fromUri);
		in.putExtra("com.TelviMex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * FILE is set to an empty string here, while broadcastErrorMessage sets it to a key, so
	 * receivers can tell a general failure from one tied to an item.
	 */
	final void broadcastError()
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FILE", "");
		broadcastManager.sendBroadcast(in);
	}

	final void broadcastErrorMessage(String key, String message)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.ERROR");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.ERROR_MESSAGE", message);
		in.putExtra("com.TelviMex.extra.FILE", key);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * The status travels as its enum constant name, so a receiver can turn it back with
	 * CacheItem.Status.valueOf.
	 */
	final void broadcastStatusChanged(String key, CacheItem.Status status)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.STATUS_CHANGE");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.STATUS", status.name());
		in.putExtra("com.TelviMex.extra.FILE", key);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * These setters do nothing once onDestroy has set cache to null.
	 */
	public final void setItemStatus(String uri, CacheItem.Status status)
	{
		if (cache != null) {
			cache.setStatus(uri, status);
		}
	}

	public final void setItemStatus(String uri, int extraResult, CacheItem.Status status)
	{
		if (cache != null) {
			cache.setStatus(uri, extraResult, status);
		}
	}

	public final void setItemProgress(String uri, int progress)
	{
		if (cache != null) {
			cache.setProgress(uri, progress);
		}
	}

	/**
	 * Sent instead of DOWNLOADED when download finds the file already present, so no foreground
	 * notification or pending entry is created.
	 */
	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.ALREADY_IN_CACHE");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FROM_URI", fromUri);
		in.putExtra("com.TelviMex.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * Both times start at 0, so any status change makes this true. For example, a change at 1000
	 * ms with a save confirmed at 900 ms means a save is due, and a save confirmed at 1200 ms
	 * clears it.
	 */
	private boolean hasUnsavedChanges()
	{
		return (lastChangeTime > lastSaveTime);
	}

	private NotificationManager notificationManager;
	/**
	 * Goes up once per download started by download(), and down once per DOWNLOADED, CANCELLED or
	 * ERROR that counts as tracked. It is clamped at 0, and reaching 0 saves the map and leaves
	 * the foreground.
	 */
	private int foregroundCount; // compare against number of foreground tasks
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused, so progress updates change the same notification instead of stacking
	 * new ones; the channel id matches the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Always uses the same notification id, so several downloads share one notification while the
	 * count rises.
	 */
	private void startForegroundNotification(Notification notification)
	{
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	// track pending downloads locally for countdown consistency
	private Set<String> pendingDownloads = null;
	/**
	 * Created on first use; being a set, adding the same URI from download and again from the
	 * DOWNLOADING reply stores it once. Each completion handler sets it back to null when it
	 * empties.
	 */
	private void addPendingDownload(String key)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(key);
	}
	/**
	 * False for a null key or while no downloads are pending.
	 */
	final boolean isPending(String key)
	{
		return ((pendingDownloads != null)
		  && (key != null) && pendingDownloads.contains(key));
	}

	// change tracking
	private long lastChangeTime;
	private long lastSaveTime;
	private AudioCacheApi.StatusListener listener;

	/**
	 * A download without overwrite or autoplay; it returns early when the file is already cached.
	 */
	public final boolean downloadIfMissing(String fromUri)
	{
		return this.download(fromUri, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, when the file is already cached and present,
	 * or when a download was started. It returns false with no cache, an empty URI, or no network
	 * connection.
	 */
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent)
	{
		// Checked first, so a second request for a URI in flight returns true without starting
		// another download or raising the count.
		if (isPending(fromUri)) {
			// already being downloaded
			return true;
		}

		if (cache == null) {
			return false;
		}
		if ((fromUri == null) || (fromUri.length() == 0)) {
			return false;
		}

		// check to see if file is already in cache
		if (!overwrite) {
			if (cache.isCached(fromUri)) {
				String toPath = cache.getPath(fromUri);
				// A cached entry whose file is missing falls through and is downloaded again.
				if ((new File(toPath)).exists()) {
					cache.setStatus(fromUri, CacheItem.Status.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					return true;
				}
			}
		}

		// check to see if connected
		if (!ConnectivityChecker.isConnected()) {
			return false;
		}

		// Set before the path is assigned, so listeners see QUEUED as soon as the request is
		// accepted.
		cache.setStatus(fromUri, CacheItem.Status.QUEUED);

		// start download
		File dir = new File(cache.getDirectory());
		// The result of mkdirs is ignored; it returns false when the directory already exists,
		// which is the usual case.
		dir.mkdirs(); // ensure the dir exists
		String toPath = cache.newPath(fromUri);
		// The new path is stored before the download starts, so the replies and getItemPath can
		// find where the file is being written.
		cache.setPath(fromUri, toPath);
		Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.TelviMex.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.TelviMex.extra.TO_PATH", cache.getPath(fromUri));
		downloadIntent.putExtra("com.TelviMex.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.TelviMex.extra.AUTOPLAY", autoplay);
		// The downloader echoes this back. If the active cache has changed by the time DOWNLOADED
		// arrives, the reply no longer matches currentKey and is passed on to the updater.
		downloadIntent.putExtra("com.TelviMex.extra.AUDIO_CACHE_FILENAME", currentKey);
		downloadIntent.putExtra("com.TelviMex.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.TelviMex.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		// The downloader is always told not to overwrite; the overwrite argument only skips the
		// already-cached check above.
		downloadIntent.putExtra("com.TelviMex.extra.OVERWRITE", false);
		ArrayList<String> list = new ArrayList<String>();
		list.add("text/html"); // not a music file
		downloadIntent.putStringArrayListExtra("com.TelviMex.extra.UNACCEPTABLE_MIME_TYPES", list);
		// Raised only for a download that starts, since only its outcome lowers the count.
		startForegroundNotification(getNotificationBuilder()
			.setContentText("")
			.build());
		// The service goes into the foreground before the downloader starts.
		startService(downloadIntent);

		// Recorded only after a successful start; this is what makes the reply count as tracked
		// and lower foregroundCount.
		addPendingDownload(fromUri);

		return true;
	}

	public final boolean deleteCachedFile(final String fromUri)
	{
		// Returns true for any cached item, even when its path is empty and nothing is done; it
		// returns false when the item is not cached or the device is offline.
		if ((cache == null) || (fromUri == null) || (fromUri.length() == 0)) {
			return false;
		}
		if (!ConnectivityChecker.isConnected()) {
			return false;
		}
		if (cache.isCached(fromUri)) {
			final String path = cache.getPath(fromUri);
			if ((path != null) && (path.length() > 0)) {
				if (!((new File(path)).exists())) {
					// already deleted, only update the cache
					cache.setCached(fromUri, false);
					cache.setStatus(fromUri, CacheItem.Status.READY);
				} else {
					// delete the file, then update the cache and broadcast
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
							@Override
							public void onFinished(boolean success)
							{
								// FileDeleteTask runs asynchronously, so the map is updated only
								// once the deletion result arrives.
								if (success) {
									// file deleted, clean up and broadcast
									cache.setCached(fromUri, false);
									cache.setStatus(fromUri, CacheItem.Status.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
				}
			}
			return true;
		}
		return false;
	}

	public final void setItemFlag(String uri, boolean flag)
	{
		if (cache != null) {
			cache.setCached(uri, flag);
		}
	}

	public final CacheItem getItem(String uri)
	{
		if (cache != null) {
			return cache.getItem(uri);
		}
		// After onDestroy, the item getters return an empty item or an empty string rather than
		// null.
		return CacheItem.empty();
	}

	/** @return true if the cache is not null and it contains this item. */
	public final boolean isItemReady(String uri)
	{
		if (cache != null) {
			return cache.contains(uri);
		}
		return false;
	}

	/** @return true if the item corresponds to a cached file. */
	public final boolean isItemCached(String uri)
	{
		if (cache != null) {
			return cache.isCached(uri);
		}
		return false;
	}

	public final String getCacheDirectory()
	{
		if (cache != null) {
			return cache.getDirectory();
		}
		return "";
	}

	public final String getItemFileName(String uri)
	{
		if (cache != null) {
			return cache.getFileName(uri);
		}
		return "";
	}

	public final String getItemPath(String uri)
	{
		if (cache != null) {
			return cache.getPath(uri);
		}
		return "";
	}

	/**
	 * Names the file the loader is working on, or is empty when idle. A matching LOADED,
	 * CANCELLED, FILE_NOT_FOUND or ERROR reply clears it.
	 */
	private String loadingFileName;
	private AudioCacheLoaderReceiver loaderReceiver;

	final void broadcastLoaded(String filename)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.LOADED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(in);
	}

	final void broadcastCancelled(String filename)
	{
		Intent in = new Intent();
		in.setAction("com.TelviMex.AudioCache.broadcast.CANCELLED");
		in.addCategory(Intent.CATEGORY_DEFAULT);
		in.putExtra("com.TelviMex.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(in);
	}

	/**
	 * If newKey has no registered map, an empty one is registered and loading starts, so the cache
	 * is empty until the load finishes. If a map exists, it is adopted, and with load true the old
	 * current map is merged into it. For example, switchCache("b", true) with "b" registered and
	 * "a" current merges a into b and makes b current.
	 */
	final void switchCache(String newKey, boolean load)
	{
		AudioCacheMap newCache = getCache(newKey);
		if (newCache == null) {
			newCache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
			newCache.statusListener = statusListener;
			putCache(newKey, newCache);
			// Asynchronous: the placeholder becomes current at once, and the LOADED handler calls
			// switchCache again with the filename once it matches currentKey.
			startLoading(newKey); // asynchronous
		} else {
			newCache.deleteListener = deleteCallback;
			newCache.statusListener = statusListener;
			if ((load) && (cache != null) && (newCache != cache)) {
				newCache.mergeFrom(cache);
			}
		}

		// The previous map is not removed from the registry, so it stays there under its own key
		// if it was registered.
		cache = newCache;
		currentKey = newKey;
	}

	final void startLoading(String filename)
	{
		// Skips an empty name and a name already being loaded, so repeated LOAD_CACHE requests
		// start the loader once.
		if ((filename != null) && (filename.length() > 0)
			&& (!filename.equals(loadingFileName))) {

			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.TelviMex.extra.FILENAME", filename);
			loadingFileName = filename;

			startService(intent);
			// Starting the deferred load directly stops the saver receiver from starting it a
			// second time.
			if (filename.equals(pendingLoad)) {
				pendingLoad = "";
			}
		}
	}

	/**
	 * Handles the loader's replies. Only a load matching currentKey or loadingFileName, or a
	 * merge-and-delete load, changes anything here.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.TelviMex.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				if ((filename != null) && (filename.length() > 0)) {
					final boolean mergeAndDelete = intent.getBooleanExtra("com.TelviMex.extra.MERGE_AND_DELETE", false);
					// Merge and delete: the map loaded under another filename is adopted, the
					// current map is merged into it, and it is registered under currentKey. Its
					// file is then deleted, flagged not found and removed from the registry. For
					// example, with currentKey "main" and filename "old", the items of "old" end
					// up in the "main" map.
					if (mergeAndDelete) {
						boolean matched = false;
						// adopt the loaded cache and delete its file
						if ((filename != null) && (filename.length() > 0)
							&& (!filename.equals(currentKey))) {
							final AudioCacheMap newCache = AudioCacheService.getCache(filename);
							if (newCache != null) {
								matched = true;
								if (newCache != null) {
									newCache.deleteListener = deleteCallback;
									newCache.statusListener = statusListener;
									if ((newCache != cache) && (cache != null)) {
										newCache.mergeFrom(cache);
									}
									cache = newCache;
									// Registering under currentKey means the next save of
									// currentKey writes the merged map.
									AudioCacheService.putCache(currentKey, cache);
								}
								// getFileStreamPath resolves the name inside the app's private
								// files directory, where the loaded file lives.
								final File file = getFileStreamPath(filename);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override public void onFinished(boolean success) { }
									}).execute(path);
								} // clean filemap regardless of outcome
								AudioCacheService.markNotFound(AudioCacheService.this, filename);
								if ((filename != null) && (filename.length() > 0) && (caches != null)) {
									caches.remove(filename);
								}
							}
						}
						if (matched) {
							// Marks the merged map as changed so the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentKey)) {
						// The registered map for this name is adopted, and switchCache merges the
						// items of the current map into it.
						switchCache(filename, true); // assign callbacks
						if (filename.equals(pendingLoad)) {
							pendingLoad = "";
						}
						// A freshly loaded map counts as changed, so it is saved again at the next
						// saveIfChanged.
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					} else if (filename.equals(loadingFileName)) {
						// loaded by name only: the map stays registered under filename for a later
						// switchCache
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
			} else if ("com.TelviMex.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				// Replies for any other name are ignored, so an old request cannot clear the name
				// of a newer load.
				if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.TelviMex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.TelviMex.extra.MERGE_AND_DELETE", false);
				// For a merge-and-delete load, a missing file is only flagged, so isNotFound
				// reports it; nothing is broadcast.
				if (mergeAndDelete) {
					AudioCacheService.markNotFound(AudioCacheService.this, filename);
					// broadcast nothing for filecache
				} else if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.TelviMex.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.TelviMex.extra.MERGE_AND_DELETE", false);
				// Merge-and-delete errors are dropped without any broadcast; other errors produce
				// the generic ERROR only for the load in flight.
				if (mergeAndDelete) {
					// broadcast nothing for filecache
				} else if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Turns the downloader's replies into item status changes and this service's own broadcasts,
	 * and manages the foreground count.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			final String audioCacheFilename = intent.getStringExtra("com.TelviMex.extra.AUDIO_CACHE_FILENAME");
			// True when the download was started for the map that is current now. A reply that
			// does not match is still handled when the current map already holds the URI.
			final boolean matchesThisService = ((audioCacheFilename != null) && (audioCacheFilename.equals(currentKey)));

			// receive notifications and broadcast them to app for immediate GUI response.
			if ("com.TelviMex.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((matchesThisService) || (cache.contains(fromUri))) {
						final String toPath = intent.getStringExtra("com.TelviMex.extra.TO_PATH");
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// Adding the URI here makes its later outcome count as tracked, even for a
						// download this instance did not start.
						addPendingDownload(fromUri);
						Intent in = new Intent();
						in.setAction("com.TelviMex.AudioCache.broadcast.DOWNLOADING");
						in.addCategory(Intent.CATEGORY_DEFAULT);
						in.putExtra("com.TelviMex.extra.FROM_URI", fromUri);
						in.putExtra("com.TelviMex.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(in);
					}
				}
			}
			if ("com.TelviMex.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((matchesThisService) || (cache.contains(fromUri))) {
						final String toPath = intent.getStringExtra("com.TelviMex.extra.TO_PATH");
						cache.setCached(fromUri, true);
						cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.TelviMex.extra.AUTOPLAY", false);
						// Sent only when autoplay was requested; a PendingIntent cancelled in the
						// meantime is silently skipped.
						if (autoplay) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TelviMex.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// the autoplay intent was cancelled
								}
							}
						}
						boolean fromList = true;
						// Only downloads that raised the count may lower it. A reply for another
						// cache that was never pending here leaves foregroundCount alone.
						if ((!matchesThisService) && (!isPending(fromUri))) {
							fromList = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (fromList) {
							foregroundCount--;
							// The last tracked download has ended: the map is saved if it changed,
							// and stopForeground(true) also removes the notification.
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								// save cache if any cached items changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Runs even when the block above handled the reply, because the map named in
					// the reply still needs the file recorded. All the downloader's extras are
					// copied, plus the cache name, key and path.
					if (!matchesThisService) {
						// download belongs to another cache: let the updater record it there
						final String toPath = intent.getStringExtra("com.TelviMex.extra.TO_PATH");
						if ((audioCacheFilename != null) && (!audioCacheFilename.isEmpty())
							&& (fromUri != null) && (!fromUri.isEmpty())
							&& (toPath != null) && (!toPath.isEmpty())) {
							Intent in = new Intent("com.TelviMex.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								in.putExtras(intent.getExtras());
							}
							in.putExtra("com.TelviMex.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
							in.putExtra("com.TelviMex.extra.KEY", fromUri);
							in.putExtra("com.TelviMex.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, in);
						}
					}
				}
			} else if ("com.TelviMex.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((matchesThisService) || (cache.contains(fromUri))) {
						long progressBytes = intent.getLongExtra("com.TelviMex.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.TelviMex.extra.TOTAL_BYTES", 0);

						String filename = "";
						String toPath = intent.getStringExtra("com.TelviMex.extra.TO_PATH");
						if (toPath != null) {
							// The file name is taken after the last slash, falling back to a
							// backslash; for example "/x/y/song.mp3" gives "song.mp3", and a path
							// with neither keeps the whole string.
							int lastSlash = toPath.lastIndexOf('/');
							if (lastSlash < 0) {
								lastSlash = toPath.lastIndexOf('\\');
							}
							filename = ((lastSlash >= 0) ? toPath.substring(lastSlash + 1) : toPath);
						}
						// The byte counts are cast to int for the progress bar, so sizes above
						// Integer.MAX_VALUE wrap. A total of 0 with progress 0 shows no progress
						// bar.
						Notification progress = getNotificationBuilder()
							.setContentText(filename)
							.setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, progress);
					}
				}
			} else if ("com.TelviMex.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((matchesThisService) || (cache.contains(fromUri))) {
						// Unlike DOWNLOADED, this path does not set the cached flag; only the
						// status changes.
						cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
						boolean fromList = false;
						if ((matchesThisService) || isPending(fromUri)) {
							fromList = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (fromList) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								// save cache if any cached items changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if ("com.TelviMex.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.TelviMex.extra.FROM_URI");
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if ((matchesThisService) || (cache.contains(fromUri))) {
						cache.setStatus(fromUri, CacheItem.Status.ERROR);
						final String message = intent.getStringExtra("com.TelviMex.extra.ERROR_MESSAGE");
						// A message from the downloader goes out with the URI; with none, the
						// generic ERROR is sent.
						if ((message != null) && (!message.isEmpty())) {
							broadcastErrorMessage(fromUri, message);
						} else {
							broadcastError();
						}
						boolean fromList = false;
						if ((matchesThisService) || (isPending(fromUri))) {
							fromList = true;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						if (fromList) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								// save cache if any cached items changed
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Names the file the saver is writing, or is empty when idle; startSaving skips this name
	 * until a SAVED, CANCELLED or ERROR reply clears it.
	 */
	private String savingFileName;
	/**
	 * A filename whose load waits for a save to finish; any saver reply starts it and clears it,
	 * and startLoading clears it when it starts that name itself.
	 */
	private String pendingLoad = "";
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Registers the map before starting the saver, because the saver is given only the filename
	 * and must find the map in the registry. A null map, an empty name, or a name already being
	 * saved is skipped.
	 */
	private void startSaving(String filename, AudioCacheMap item)
	{
		// skip if the saver is already writing this file
		if ((filename != null) && (filename.length() > 0)
			&& (item != null) && (!filename.equals(savingFileName))) {

			Intent writer = new Intent(this, AudioCacheSaver.class);
			AudioCacheService.putCache(filename, item);
			writer.putExtra("com.TelviMex.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, writer);
		}
	}

	/**
	 * Handles the saver's replies only for the file in flight, so a late reply for an older save
	 * does not clear a newer one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.TelviMex.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					// This is the time the reply arrives, not the time the save started;
					// hasUnsavedChanges compares changes against it.
					lastSaveTime = System.currentTimeMillis();
					Intent in = new Intent();
					in.setAction("com.TelviMex.AudioCache.broadcast.SAVED");
					in.addCategory(Intent.CATEGORY_DEFAULT);
					in.putExtra("com.TelviMex.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(in);
					savingFileName = "";
					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.TelviMex.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastCancelled(filename);
					savingFileName = "";
					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.TelviMex.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.TelviMex.extra.FILENAME");
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastError();
					savingFileName = "";
					if ((pendingLoad != null) && (pendingLoad.length() > 0)) {
						startLoading(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Receives the updater's result for a download recorded in another cache. SAVED follows the
	 * DOWNLOADED handling above, except that this map's status is not touched; CANCELLED and ERROR
	 * only release a pending key and send nothing.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.TelviMex.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.TelviMex.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					final String toPath = intent.getStringExtra("com.TelviMex.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.TelviMex.extra.AUTOPLAY", false);
					if (autoplay) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.TelviMex.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// the autoplay intent was cancelled
							}
						}
					}
					boolean fromList = true;
					// Only a key still pending here lowers the count, matching the single
					// increment made when the download started.
					if ((!isPending(key))) {
						fromList = false;
					}
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, toPath);
					if (fromList) {
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if any cached items changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.TelviMex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.TelviMex.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					// Keys that were never pending here are ignored, so the count cannot drop
					// below the number of downloads actually started.
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if any cached items changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.TelviMex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.TelviMex.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					if (isPending(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							// save cache if any cached items changed
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
