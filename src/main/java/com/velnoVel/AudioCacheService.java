/*
 * Keeps a map of downloaded audio files for each named cache, and starts helper services that
 * download files and load, save or update cache files. It relays their local broadcasts to the
 * app. Commands arrive as start intents handled in onStartCommand, or as calls on the instance
 * handed out by onBind. A download marks the URI QUEUED in the current map, puts the service in
 * the foreground and starts FileDownloader, whose broadcasts move the entry to DOWNLOADING and
 * then to DOWNLOADED, CANCELLED or ERROR. A static registry of maps, keyed by cache file name,
 * outlives any one instance; switching caches saves the current map, then takes the chosen map
 * from that registry or loads it. Status changes stamp lastActivityTime, and a save is due
 * whenever that is newer than the last SAVED reply.
 */
package com.velnoVel;

import android.annotation.SuppressLint;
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.velnoVel.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Audio Cache Service
 *
 * This Service downloads and keeps track of cached audio files.
 * It drives the sub-services FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * and relays their broadcasts.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

	// Constants
	public static final String BROADCAST_DOWNLOADING = "com.velnoVel.AudioCache.broadcast.DOWNLOADING";
	/**
	 * Actions of the local broadcasts this service sends through LocalBroadcastManager. Every
	 * broadcast this class sends adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list
	 * that category to match.
	 */
	public static final String BROADCAST_DOWNLOADED = "com.velnoVel.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.velnoVel.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_LOADED = "com.velnoVel.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.velnoVel.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DELETED = "com.velnoVel.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_STATUS_CHANGE = "com.velnoVel.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_ERROR = "com.velnoVel.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_CANCELLED = "com.velnoVel.AudioCache.broadcast.CANCELLED";

	// Intent extras for AudioCacheService broadcasts
	public static final String EXTRA_FROM_URI = "com.velnoVel.extra.FROM_URI";
	/**
	 * Extra keys shared by the broadcasts above and by the intents sent to FileDownloader, the
	 * loader and the saver. FROM_URI is the key of an entry in a cache map, and TO_PATH is that
	 * entry's local file.
	 */
	public static final String EXTRA_TO_PATH = "com.velnoVel.extra.TO_PATH";
	public static final String EXTRA_ACCEPT_HEADER = "com.velnoVel.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.velnoVel.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_OVERWRITE = "com.velnoVel.extra.OVERWRITE";
	public static final String EXTRA_FILENAME = "com.velnoVel.extra.FILENAME";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.velnoVel.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_STATUS = "com.velnoVel.extra.STATUS";
	public static final String EXTRA_FILE = "com.velnoVel.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.velnoVel.extra.ERROR_MESSAGE";

	// Intent extras for AudioCacheService commands
	public static final String COMMAND_START = "com.velnoVel.AudioCache.action.START";
	/**
	 * Actions handled by onStartCommand; START and SET_ITEM only start the service. The two
	 * AUTOPLAY keys come with DOWNLOAD and are passed on to FileDownloader, and the PendingIntent
	 * is fired when a reply carrying them comes back.
	 */
	public static final String COMMAND_SAVE_CACHE = "com.velnoVel.AudioCache.action.SAVE_CACHE";
	public static final String COMMAND_LOAD_CACHE = "com.velnoVel.AudioCache.action.LOAD_CACHE";
	public static final String COMMAND_SET_ITEM = "com.velnoVel.AudioCache.action.SET_ITEM";
	public static final String COMMAND_DOWNLOAD = "com.velnoVel.AudioCache.action.DOWNLOAD";
	public static final String COMMAND_DELETE = "com.velnoVel.AudioCache.action.DELETE";
	public static final String EXTRA_AUTOPLAY = "com.velnoVel.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.velnoVel.extra.AUTOPLAY_INTENT";

	// Class variables
	private static Map<String, AudioCacheMap> cacheMaps;

	// Instance variables
	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	/**
	 * Built on first use by getNotificationBuilder and then reused, so progress updates change the
	 * same builder and notification instead of making new ones.
	 */
	@Nullable private NotificationCompat.Builder notificationBuilder;
	/**
	 * Receivers for the four helper services. onCreate registers each one only while its field is
	 * null, and onDestroy unregisters it and sets the field back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Number of downloads started since the foreground notification was last dropped.
	 * showForegroundNotification raises it, and the end of a pending URI lowers it. It is clamped
	 * at zero, where the service saves if needed and leaves the foreground.
	 */
	private int activeDownloads;
	/**
	 * Times in milliseconds. lastActivityTime moves on each status change and each accepted load,
	 * and lastSaveTime moves on each matching SAVED reply; needsSave compares the two.
	 */
	private long lastSaveTime;
	private long lastActivityTime;
	/**
	 * Names of the cache file now loading or saving, or empty when none is. They stop a second
	 * load or save of the same name from starting, and they let the receivers ignore replies for
	 * other names.
	 */
	private String loadingFile;
	private String savingFile;
	/**
	 * Name of a cache to load once the running save reports back. The saver receiver starts that
	 * load and clears the field, and startLoader clears it when it loads that name directly.
	 */
	private String pendingLoadName = "";
	/**
	 * Name of the cache file the current map belongs to. It stays empty until the first
	 * selectCache, which merges into the new map instead of saving the old one.
	 */
	private String currentCacheName = "";
	/**
	 * URIs whose download is under way. The set is created on first use and set back to null once
	 * it is emptied, so null means no URI is pending.
	 */
	private Set<String> pendingUrls;

	// Activity callback listeners
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String from_uri, String to_path, boolean success) {
			if(success) {
				broadcastDeleted(from_uri, to_path); // tell activity
			}
			else {
				broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
			}
		}
	};
	/**
	 * Declared after deleteListener, so that listener is already set when this field initializer
	 * runs at construction. mapStatusListener is declared below and is still null here, which is
	 * why onCreate attaches it.
	 */
	@Nullable private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private StatusListener statusListener;
	/**
	 * Every status change in the current map stamps lastActivityTime, which makes needsSave true.
	 * It then sends STATUS_CHANGE to the app and forwards the change to statusListener when one is
	 * set.
	 */
	private StatusListener mapStatusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String from_uri, CacheStatus status) { // tell activity
			lastActivityTime = System.currentTimeMillis();
			broadcastStatus(from_uri, status); // tell activity
			if(statusListener != null) {
				statusListener.onStatusChanged(from_uri, status);
			}
		}
	};

	/**
	 * The size argument given to every AudioCacheMap built in this class: here in the field
	 * initializer, in onCreate and in switchCache.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	///////////////////////////////////////////////////////////////////////////////
	// AUDIO CACHE SERVICE METHODS                                               //
	///////////////////////////////////////////////////////////////////////////////

	@SuppressLint("ObsoleteSdkInt")
	@Override public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		AudioCacheMap.context = getApplicationContext();
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The channel id "audio_cache" must match the id given to NotificationCompat.Builder
		// below. Channels exist only from Android O on, and NotificationCompat ignores the id on
		// older versions. The channel has low importance, no lights, no vibration, no badge and is
		// hidden on the lock screen.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		// A map left as EMPTY, or none at all, is replaced with a fresh default map before the
		// status listener is attached to it.
		if(currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		currentMap.statusListener = mapStatusListener;

		// Register FileDownloader broadcast receiver
		if(downloaderReceiver == null) {
			// FileDownloader broadcasts are handled by FileDownloaderReceiver. The loader, saver
			// and updater blocks below follow the same pattern with their own action names.
			IntentFilter intentFilter = new IntentFilter("com.velnoVel.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.velnoVel.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.velnoVel.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.velnoVel.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.velnoVel.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		// Register AudioCacheSaver broadcast receiver
		if(saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velnoVel.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.velnoVel.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.velnoVel.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				savingFile = "";
			}
		}

		// Register AudioCacheLoader broadcast receiver
		if(loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velnoVel.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.velnoVel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.velnoVel.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.velnoVel.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}

		// Register AudioCacheUpdater broadcast receiver
		if(updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.velnoVel.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.velnoVel.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.velnoVel.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override public int onStartCommand(Intent command, int flags, int startId) {
		String commandAction = command.getAction();
		if(commandAction.equals(COMMAND_START)) {
			// nothing to do
		} else if(commandAction.equals(COMMAND_SAVE_CACHE)) {
			String fileName = command.getStringExtra(EXTRA_FILENAME);
			// A missing or empty name falls back to currentCacheName. If that is empty too,
			// startSaver or startLoader returns without doing anything.
			if((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fileName = currentCacheName;
			}
			boolean onlyIfChanged = command.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save runs only when a status change or load came after
			// the last SAVED reply. Without it, saveCache is always called.
			if(!onlyIfChanged || needsSave()) {
				saveCache(fileName);
			}
		} else if(commandAction.equals(COMMAND_LOAD_CACHE)) {
			String fileName = command.getStringExtra(EXTRA_FILENAME);
			if((fileName == null || fileName.length() == 0) && currentCacheName != null && currentCacheName.length() > 0) {
				fileName = currentCacheName;
			}
			startLoader(fileName);
		} else if(commandAction.equals(COMMAND_SET_ITEM)) {
			// nothing to do
		} else if(commandAction.equals(COMMAND_DOWNLOAD)) {
			String from_uri = command.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = command.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoplay = command.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayPendingIntent = command.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			// The autoplay PendingIntent may be null. enqueueDownload then still passes the flag
			// on, but has nothing to fire.
			enqueueDownload(from_uri, overwrite, autoplay, autoplayPendingIntent);
		} else if(commandAction.equals(COMMAND_DELETE)) {
			String from_uri = command.getStringExtra(EXTRA_FROM_URI);
			deleteCache(from_uri);
		}
		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// just to redeliver commands.
		return START_NOT_STICKY;
	}

	private void showForegroundNotification(@NonNull Notification notification) {
		// Each call counts one more active download. startForeground always uses the same id, so
		// the shown notification is replaced and there is only one however many downloads run.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Saves the current map under currentCacheName only when needsSave is true. An empty name
	 * makes startSaver return.
	 */
	private void saveIfNeeded() {
		if(needsSave()) {
			System.currentTimeMillis();
			startSaver(currentCacheName, currentMap);
		}
	}

	private void saveCache(@Nullable String fileName) {
		startSaver(fileName, currentMap);
	}

	private void startSaver(@Nullable String fileName, final AudioCacheMap cacheMap) {
		// Returns without starting anything for an empty name, a null map, or a name whose save is
		// still running. A second request for that name is dropped, not queued.
		if(fileName == null || fileName.length() <= 0 || cacheMap == null || fileName.equals(savingFile)) {
			return;
		}
		// Create an intent to save the cache
		Intent saverIntent = new Intent(this, AudioCacheSaver.class);
		// store the map under its file name
		putCacheMap(fileName, cacheMap);
		saverIntent.putExtra(EXTRA_FILENAME, fileName);
		// Set before the saver starts, so the saver receiver can match its reply. The receiver
		// clears it on SAVED, CANCELLED or ERROR for this name.
		savingFile = fileName;
		// startForegroundService is used here, whereas the loader is started with startService. On
		// Android O and later, AudioCacheSaver is then expected to call startForeground soon after
		// it starts.
		ContextCompat.startForegroundService(this, saverIntent);
	}

	final void startLoader(@Nullable String fileName) {
		// Empty names and a name already loading are ignored, so repeated load commands for the
		// same cache start only one loader.
		if(fileName == null || fileName.length() <= 0 || fileName.equals(loadingFile)) {
			return;
		}

		// Create an intent to load the caches
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(EXTRA_FILENAME, fileName);
		// Cleared by the loader receiver when it handles a reply for this name.
		loadingFile = fileName;
		startService(loaderIntent);

		// Loading the pending name directly makes the queued load of that name redundant.
		if(fileName.equals(pendingLoadName)) {
			pendingLoadName = "";
		}
	}

	public static void putCacheMap(@Nullable String fileName, @Nullable AudioCacheMap cacheMap) {
		// Null or empty names are ignored, and the registry is created on the first call. A null
		// map removes the entry, since ConcurrentHashMap refuses null values.
		if(fileName != null && fileName.length() > 0) {
			if(cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if(cacheMaps != null) {
				if(cacheMap != null) {
					cacheMaps.put(fileName, cacheMap);
				}
				else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	@Nullable public static AudioCacheMap getCacheMap(@Nullable String fileName) {
		// Returns null for an empty name, a registry not yet created, or a name with no entry.
		if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	public final void mergeAndDelete(@NonNull String fileName) {
		// Skips names already marked not found in the preferences, and skips the cache in use,
		// which the merge branch of the loader receiver also refuses.
		if(fileName.length() <= 0 || isMarkedNotFound(AudioCacheService.this, fileName) || fileName.equals(currentCacheName)) {
			return; // file does not exist, or currently in use
		}

		// Create an intent to load the caches
		Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
		loaderIntent.putExtra(EXTRA_FILENAME, fileName);
		// Unlike startLoader, this does not set loadingFile, so the merge load neither blocks nor
		// is blocked by a normal load. The loader receiver reads this flag from the reply to
		// choose its merge branch.
		loaderIntent.putExtra("com.velnoVel.extra.MERGE_AND_DELETE", true);
		startService(loaderIntent);
	}

	private void saveCurrentCache() {
		// Registers the map under its name before saving it, so switching back to this name later
		// finds the map in memory instead of loading it.
		putCacheMap(currentCacheName, currentMap);
		saveCache(currentCacheName);
	}

	private void switchCache(@NonNull String fileName, boolean merge) {
		// An unknown name gets an empty map that becomes current and is registered at once, then
		// loaded in the background. When the loader reports LOADED for this name, switchCache runs
		// again and takes whatever the registry then holds under it. The merge there is skipped if
		// that is still this same map. With merge, the new map starts with the outgoing map's
		// entries.
		AudioCacheMap cacheMap = getCacheMap(fileName);
		if(cacheMap == null) {
			// create and start loading the selected cache map immediately
			AudioCacheMap outgoingMap = currentMap;
			currentMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			if(merge && outgoingMap != null) {
				currentMap.merge(outgoingMap);
			}
			currentMap.statusListener = mapStatusListener; // tell activity
			putCacheMap(fileName, currentMap);
			startLoader(fileName);
		} else {
			// Listeners are set again because onDestroy clears them on the map it held, and that
			// map can still sit in the static registry.
			cacheMap.deleteListener = deleteListener;
			cacheMap.statusListener = mapStatusListener;
			if(merge && currentMap != null && cacheMap != currentMap) {
				cacheMap.merge(currentMap);
			}
			currentMap = cacheMap;
		}
		// Set only once the map is in place. The loader receiver accepts a normal LOADED reply
		// only when its name equals this value.
		currentCacheName = fileName;
	}

	public final void selectCache(@NonNull String fileName) {
		if(fileName.length() <= 0) {
			return;
		}

		// store current cache
		if(currentMap != null) {
			if(fileName.equals(currentCacheName)) {
				return; // already selected
			}

			// do not save if there is no current one yet
			if(currentCacheName == null || currentCacheName.length() <= 0) {
				switchCache(fileName, true);
				return;
			}
			saveCurrentCache();
		}

		// Also reached when currentMap is null, as after onDestroy, in which case nothing is saved
		// first.
		switchCache(fileName, false);
	}

	private boolean needsSave() {
		// Both times start at 0, so no save is due until the first status change or load. A SAVED
		// reply newer than the last activity makes this false again.
		return lastActivityTime > lastSaveTime;
	}

	private void addPending(@NonNull String from_uri) { // triggered by COMMAND_DOWNLOAD or DOWNLOADING
		if(pendingUrls == null) {
			// ArraySet keeps each URI once, so repeated DOWNLOADING broadcasts for one URI add
			// nothing more.
			pendingUrls = new android.support.v4.util.ArraySet<>();
		}
		pendingUrls.add(from_uri);
	}

	final boolean isPending(@Nullable String from_uri) {
		return pendingUrls != null && from_uri != null && pendingUrls.contains(from_uri);
	}

	public final boolean download(String from_uri) {
		// A plain download, with no overwrite and no autoplay.
		return enqueueDownload(from_uri, false, false, null);
	}

	@SuppressWarnings("SpellCheckingInspection")
	private NotificationCompat.Builder getNotificationBuilder() {
		// Created once. Callers set the content text, and for progress the bar, on this shared
		// builder before each build.
		if(notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true) // cannot be swiped away
					.setShowWhen(false);  // suppress default time set when notification is created
		}
		return notificationBuilder;
	}

	public final boolean enqueueDownload(String from_uri, boolean overwrite, boolean autoPlay, @Nullable PendingIntent autoPlayIntent) {
		// A URI already pending returns true without queuing a second download or raising the
		// counter.
		if(isPending(from_uri)) {
			return true;
		}

		// Returns false when there is no map or the URI is empty.
		if(currentMap == null || from_uri == null || from_uri.length() <= 0) {
			return false;
		}

		// A cached entry whose file still exists is not downloaded again: it is set READY,
		// ALREADY_IN_CACHE is broadcast, autoplay fires and the call returns true. A cached entry
		// whose file is gone falls through and is downloaded again.
		if(!overwrite && currentMap.isCached(from_uri)) {
			String toPath = currentMap.getFilePath(from_uri);
			// check that file actually exists before reporting that it was downloaded
			File file = new File(toPath);
			if(file.exists()) {
				// Update status in cache map
				currentMap.setStatus(from_uri, CacheStatus.READY);
				broadcastAlreadyInCache(from_uri, toPath);
				if(autoPlay && autoPlayIntent != null) {
					try {
						autoPlayIntent.send();
					} catch(PendingIntent.CanceledException ex) { /* ignore */ }
				}
				return true;
			}
		}
		// Unwritable storage returns false before anything in the map is changed.
		if(!CacheSettings.isStorageWritable()) {
			return false;
		}

		// put this into the queue and tell the activity of its new status
		currentMap.setStatus(from_uri, CacheStatus.QUEUED);

		// create the cache directory if necessary
		new File(currentMap.getDirectory()).mkdirs();
		// The path is created and stored in the map before the downloader starts, so TO_PATH below
		// reads it back from the map.
		String toPath = currentMap.createFilePath(from_uri);
		currentMap.setFilePath(from_uri, toPath);

		Intent downloaderIntent = new Intent(this, FileDownloader.class);
		downloaderIntent.putExtra(EXTRA_FROM_URI, from_uri);
		downloaderIntent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(from_uri));
		// The accept header and the list of refused MIME types go to FileDownloader. text/html is
		// the only type on that list.
		downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
		downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);

		downloaderIntent.putExtra("com.velnoVel.extra.AUDIO_CACHE_FILENAME", currentCacheName);  // redirect response to current cache service
		downloaderIntent.putExtra("com.velnoVel.extra.TIMESTAMP", System.currentTimeMillis());
		if(autoPlayIntent != null) {
			downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoPlayIntent);
		}
		downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
		ArrayList<String> mimeTypes = new ArrayList<>();
		mimeTypes.add("text/html");
		downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

		// The content text is reset to empty. The PROGRESS handling later fills in the file name
		// and byte counts on the same builder.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// Order: the service enters the foreground, then the downloader starts, and only then is
		// the URI marked pending. From that point the isPending check at the top stops repeat
		// requests.
		showForegroundNotification(notification);
		startService(downloaderIntent);
		addPending(from_uri);

		return true;
	}

	public final void cancelDownload(@Nullable String from_uri) {
		// Only QUEUED or DOWNLOADING entries get a CANCEL intent. This method does not change the
		// status itself; that happens when a CANCELLED broadcast reaches FileDownloaderReceiver.
		if(currentMap == null || from_uri == null || from_uri.length() <= 0) {
			return;
		}
		CacheStatus status = currentMap.getStatus(from_uri);
		if(status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
			Intent downloaderIntent = new Intent("com.velnoVel.FileDownloader.action.CANCEL", null, getApplicationContext(),
					FileDownloader.class);
			downloaderIntent.putExtra(EXTRA_FROM_URI, from_uri);
			downloaderIntent.putExtra("com.velnoVel.extra.TIMESTAMP", System.currentTimeMillis());
			downloaderIntent.putExtra("com.velnoVel.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			startService(downloaderIntent);
		}
	}

	public final boolean deleteCache(final String from_uri) {
		// Returns false when there is no map or URI, storage is unwritable, or the entry is not
		// cached. Otherwise it returns true once deletion is started or the entry is marked, and
		// the result of the delete arrives in the callback.
		if(currentMap == null || from_uri == null || from_uri.length() <= 0) {
			return false;
		}
		if(!CacheSettings.isStorageWritable()) {
			return false;
		}

		if(!currentMap.isCached(from_uri)) {
			return false;
		}

		final String to_path = currentMap.getFilePath(from_uri);
		// A cached entry with an empty path still returns true, with no change to the map.
		if(to_path != null && to_path.length() > 0) {
			File file = new File(to_path);
			if(file.exists()) {
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onDeleteResult(boolean success) {
						// On success the entry stays in the map, marked invalid and READY, and
						// DELETED is broadcast. On failure only an error naming the path is sent.
						if(success) {
							// mark as deleted in cache map
							currentMap.setValid(from_uri, false);
							currentMap.setStatus(from_uri, CacheStatus.READY);
							broadcastDeleted(from_uri, to_path); // tell activity
						} else {
							broadcastErrorMessage(from_uri, getString(R.string.unable_to_delete_file, to_path));
						}
					}
				}).execute(to_path);
			} else {
				// no need to delete file if it does not exist
				currentMap.setValid(from_uri, false);
				// A file that is already gone is only marked invalid and READY; no DELETED
				// broadcast is sent.
				currentMap.setStatus(from_uri, CacheStatus.READY);
			}
		}
		return true;
	}

	/**
	 * These accessors act on the current map. Once currentMap is null they fall back to "", an
	 * empty CacheItem, false, or doing nothing.
	 */
	public final String getCacheDirectory() {
		if(currentMap != null) {
			return currentMap.getDirectory();
		}
		return "";
	}

	public final CacheItem getCacheItem(final String from_uri) {
		if(currentMap != null) {
			return currentMap.getItem(from_uri);
		}
		return CacheItem.empty();
	}

	public final boolean isTracked(final String from_uri) {
		if(currentMap != null) {
			return currentMap.isTracked(from_uri);
		}
		return false;
	}

	public final boolean isCached(final String from_uri) {
		if(currentMap != null) {
			return currentMap.isCached(from_uri);
		}
		return false;
	}

	public final void setValid(final String from_uri, final boolean valid) {
		if(currentMap != null) {
			currentMap.setValid(from_uri, valid);
		}
	}

	public final void setProgress(@Nullable final String from_uri, final int progress) {
		if(currentMap != null) {
			currentMap.setProgress(from_uri, progress);
		}
	}

	public final void setStatus(@Nullable final String from_uri, final CacheStatus status) {
		if(currentMap != null) {
			currentMap.setStatus(from_uri, status);
		}
	}

	public final void setProgressAndStatus(@Nullable final String from_uri, final int progress, final CacheStatus status) {
		if(currentMap != null) {
			currentMap.setProgressAndStatus(from_uri, progress, status);
		}
	}

	public final String getFilePath(final String from_uri) {
		if(currentMap != null) {
			return currentMap.getFilePath(from_uri);
		}
		return "";
	}

	public final String getFileNameFor(final String from_uri) {
		if(currentMap != null) {
			return currentMap.getFileName(from_uri);
		}
		return "";
	}

	///////////////////////////////////////////////////////////////////////////////
	// SERVICE METHODS                                                           //
	///////////////////////////////////////////////////////////////////////////////

	@Override public void onDestroy() {

		// Receivers are unregistered and the load and save names cleared before the final save is
		// started.
		if(downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if(saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if(loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if(updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The final save runs only if there was activity after the last SAVED reply.
		saveIfNeeded();
		if(currentMap != null) {
			// Listeners are cleared because this map may still be held in the static registry
			// after this service is gone.
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;

		super.onDestroy();
	}

	@Override public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override public void onLowMemory() {
		super.onLowMemory();
	}

	//Called when the connection with the service is established
	@Override public IBinder onBind(Intent intent) {
		// The binder is handed this instance, so bound clients call the public methods above
		// directly.
		return new ServiceBinder<>(this);
	}

	//Called when the connection with the service disconnects
	@Override public boolean onUnbind(Intent intent) {
		return true;    // Will call onRebind
	}

	///////////////////////////////////////////////////////////////////////////////
	// FILE DOWNLOADER RECEIVER AND ASSOCIATED CALLBACKS                         //
	///////////////////////////////////////////////////////////////////////////////

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String cacheName = intent.getStringExtra("com.velnoVel.extra.AUDIO_CACHE_FILENAME");
			// The cache name echoed from the download request tells whether the download belongs
			// to the cache now in use. Each branch below also handles an entry the current map
			// tracks, even when the names differ.
			boolean inCurrentFile = cacheName != null && cacheName.equals(currentCacheName);

			if("com.velnoVel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				// Marks the entry DOWNLOADING, records the URI as pending, and relays DOWNLOADING
				// to the app with its target path.
				if(from_uri != null && from_uri.length() > 0 && (inCurrentFile || currentMap.isTracked(from_uri))) {
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					currentMap.setStatus(from_uri, CacheStatus.DOWNLOADING);
					addPending(from_uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction(BROADCAST_DOWNLOADING);
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra(EXTRA_FROM_URI, from_uri);
					downloadingIntent.putExtra(EXTRA_TO_PATH, to_path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}

			if("com.velnoVel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (inCurrentFile || currentMap.isTracked(from_uri))) {
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					// valid is set before the status change, so anything notified of DOWNLOADED
					// already finds the entry valid.
					currentMap.setValid(from_uri, true);
					currentMap.setStatus(from_uri, CacheStatus.DOWNLOADED);
					boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if(autoPlay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if(pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch(PendingIntent.CanceledException ex) { /* ignore */ }
						}
					}

					// stopOnEmpty must be read before the URI leaves pendingUrls. It is true for
					// downloads of the current cache and for pending ones.
					boolean stopOnEmpty = inCurrentFile || isPending(from_uri);
					if(pendingUrls != null) {
						pendingUrls.remove(from_uri);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					broadcastDownloaded(from_uri, to_path);
					// Example: two queued downloads give a count of 2. The first to end drops it
					// to 1 and the notification stays. The second drops it to 0, which starts a
					// save if needed and removes the foreground notification.
					if(stopOnEmpty) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
				// A download for another cache goes to AudioCacheUpdater with the original extras
				// plus the cache name, KEY and PATH. If the current map also tracked the URI, the
				// block above already removed it from pendingUrls, so the updater's SAVED reply
				// finds it not pending and leaves the counter alone. Otherwise that reply does the
				// decrement.
				if(!inCurrentFile) {
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					if(cacheName != null && !cacheName.isEmpty() && from_uri != null && !from_uri.isEmpty() && to_path != null && !to_path.isEmpty()) {
						// let the updater record the download in the cache it belongs to
						Intent downloadedIntent = new Intent("com.velnoVel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if(intent != null) {
							downloadedIntent.putExtras(intent.getExtras());
						}
						downloadedIntent.putExtra("com.velnoVel.extra.AUDIO_CACHE_FILENAME", cacheName);
						downloadedIntent.putExtra("com.velnoVel.extra.KEY", from_uri);
						downloadedIntent.putExtra("com.velnoVel.extra.PATH", to_path);
						ContextCompat.startForegroundService(AudioCacheService.this, downloadedIntent);
					}
				}
			}

			if("com.velnoVel.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (inCurrentFile || currentMap.isTracked(from_uri))) {
					long progress_bytes = intent.getLongExtra("com.velnoVel.extra.PROGRESS_BYTES", 0);
					long total_bytes = intent.getLongExtra("com.velnoVel.extra.TOTAL_BYTES", 0);
					String to_path = intent.getStringExtra(EXTRA_TO_PATH);
					// Example: "dir/a1.mp3" gives "a1.mp3". A path with only backslashes is split
					// at the last one, a path with neither separator is used whole, and a null
					// path leaves the text empty.
					String fileName = "";
					if(to_path != null) {
						int posA = to_path.lastIndexOf('/');
						if(posA < 0) {
							posA = to_path.lastIndexOf('\\');
						}
						if(posA >= 0) {
							fileName = to_path.substring(posA + 1);
						} else {
							fileName = to_path;
						}
					}

					// Missing byte counts give setProgress(0, 0, false), which shows no bar.
					// notify with the foreground notification's id updates that notification in
					// place.
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int) total_bytes, (int) progress_bytes, false)
							.build();
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}

			// Same pending and counter bookkeeping as DOWNLOADED, but with no broadcast of its own
			// beyond the status change.
			if("com.velnoVel.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (inCurrentFile || currentMap.isTracked(from_uri))) {
					currentMap.setStatus(from_uri, CacheStatus.CANCELLED);
					boolean stopOnEmpty = inCurrentFile || isPending(from_uri);
					if(pendingUrls != null) {
						pendingUrls.remove(from_uri);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if(stopOnEmpty) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}

			// A message from the downloader is relayed together with the URI. Without one,
			// broadcastError sends an empty file name and no message.
			if("com.velnoVel.FileDownloader.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
				if(from_uri != null && from_uri.length() > 0 && (inCurrentFile || currentMap.isTracked(from_uri))) {
					currentMap.setStatus(from_uri, CacheStatus.ERROR);
					String errorMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
					if(errorMsg != null && errorMsg.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction(BROADCAST_ERROR);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMsg);
						errorIntent.putExtra(EXTRA_FILE, from_uri);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean stopOnEmpty = inCurrentFile || isPending(from_uri);
					if(pendingUrls != null) {
						pendingUrls.remove(from_uri);
						if(pendingUrls.isEmpty()) {
							pendingUrls = null;
						}
					}
					if(stopOnEmpty) {
						activeDownloads--;
						if(activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfNeeded();
							stopForeground(true);
						}
					}
				}
			}

		}

	}

	final void broadcastDownloaded(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String from_uri, String to_path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from_uri);
		intent.putExtra(EXTRA_TO_PATH, to_path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatus(String from_uri, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as the name of the enum constant, for example "READY".
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, from_uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Used when no file is known: EXTRA_FILE is empty and no message is attached.
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String from_uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		intent.putExtra(EXTRA_FILE, from_uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	///////////////////////////////////////////////////////////////////////////////////
	// AUDIO CACHE LOADER RECEIVER AND SAVER RECEIVER                                //
	///////////////////////////////////////////////////////////////////////////////////

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.velnoVel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// LOADED replies without a name are dropped.
				if(fileName == null || fileName.length() <= 0) {
					return;
				}
				boolean mergeData = intent.getBooleanExtra("com.velnoVel.extra.MERGE_AND_DELETE", false);
				if(mergeData) {
					if(fileName == null || fileName.length() <= 0 || fileName.equals(currentCacheName)) {
						return; // file does not exist, or currently in use
					}
					// Only a map already in the registry under this name is merged. If none is
					// there, the reply changes nothing and no LOADED is sent.
					AudioCacheMap cacheMap = getCacheMap(fileName);
					if(cacheMap != null) {
						if(cacheMap != null) {
							cacheMap.deleteListener = deleteListener;
							cacheMap.statusListener = mapStatusListener;
							// The loaded map takes in the current map's entries and becomes
							// current. It is then stored under the current cache name, so its data
							// now belongs to that name.
							if(cacheMap != currentMap && currentMap != null) {
								cacheMap.merge(currentMap);
							}
							currentMap = cacheMap;
						}
						putCacheMap(currentCacheName, currentMap);

						// delete/forget from unused fileName
						File oldFile = getFileStreamPath(fileName);
						// getFileStreamPath points into the app's private files directory. The old
						// file there is deleted, and the result of the delete is ignored.
						final String delPath = oldFile.getAbsolutePath();
						if(oldFile.exists()) {
							new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
								@Override
								public void onDeleteResult(boolean success) {
									// result ignored
								}
							}).execute(delPath);
						}

						// remember not to load this again ever
						markNotFound(AudioCacheService.this, fileName);
						// clear cache from memory if loaded
						if(fileName != null && fileName.length() > 0 && cacheMaps != null) {
							// The not-found mark plus removal from the registry stop this name
							// from being merged or held in memory again. Nothing in this class
							// clears the mark.
							cacheMaps.remove(fileName);
						}

						// Stamping activity makes needsSave true, so the next save writes the
						// merged map under the current name.
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(fileName); // tell activity
					}
				} else {
					// Do not receive anything unless an item is selected
					if(!fileName.equals(currentCacheName)) {
						// A normal load is accepted only for the name switchCache made current;
						// replies for any other name are ignored.
						return;
					}
					// switchCache with merge takes the registry's map for this name, re-attaches
					// the listeners, and merges in the current map if it is a different object.
					AudioCacheService.this.switchCache(fileName, true);
					if(fileName.equals(pendingLoadName)) {
						pendingLoadName = "";
					}
					lastActivityTime = System.currentTimeMillis();
					broadcastLoaded(fileName); // tell activity

					// Cleared last, so the same name can be loaded again.
					loadingFile = "";
				}
			} else if("com.velnoVel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Replies for names other than loadingFile are ignored.
				if(fileName != null && fileName.equals(loadingFile)) {
					broadcastCancelled(fileName); // tell activity
					loadingFile = "";
				}
			} else if("com.velnoVel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.velnoVel.extra.MERGE_AND_DELETE", false);
				// A merge source that is not found is marked, so mergeAndDelete skips it from then
				// on. A normal load that is not found only reports an error.
				if(merge) {
					// merge failed, so remember not to try again
					markNotFound(AudioCacheService.this, fileName);
				} else if(fileName != null && fileName.equals(loadingFile)) {
					broadcastError(); // tell activity
					loadingFile = "";
				}
			} else if("com.velnoVel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean merge = intent.getBooleanExtra("com.velnoVel.extra.MERGE_AND_DELETE", false);
				// Errors from merge loads are not reported to the app.
				if(!merge && fileName != null && fileName.equals(loadingFile)) {
					broadcastError(); // tell activity
					loadingFile = "";
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("com.velnoVel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Only the reply for the save in progress counts. Setting lastSaveTime here makes
				// needsSave false until the next activity.
				if(fileName != null && fileName.equals(savingFile)) {
					lastSaveTime = System.currentTimeMillis();
					// tell activity
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFile = "";
					// A load waiting on this save starts now. All three outcomes do the same, so a
					// failed or cancelled save does not hold the load back.
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if("com.velnoVel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile)) {
					broadcastCancelled(fileName); // tell activity
					savingFile = "";
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			} else if("com.velnoVel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if(fileName != null && fileName.equals(savingFile)) {
					broadcastError(); // tell activity
					savingFile = "";
					if(pendingLoadName != null && pendingLoadName.length() > 0) {
						startLoader(pendingLoadName);
						pendingLoadName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if("com.velnoVel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from_uri = intent.getStringExtra("com.velnoVel.extra.KEY");
				if(from_uri == null || from_uri.length() <= 0) {
					return;
				}
				String to_path = intent.getStringExtra("com.velnoVel.extra.PATH");
				// Fires the autoplay PendingIntent when the reply carries both the flag and the
				// intent; a cancelled PendingIntent is ignored.
				boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				if(autoPlay) {
					PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
					if(pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch(PendingIntent.CanceledException ex) { /* ignore */ }
					}
				}
				// Only a URI still pending lowers the counter; the DOWNLOADED handling above
				// explains when it was already removed.
				boolean stopOnEmpty = isPending(from_uri);
				if(pendingUrls != null) {
					pendingUrls.remove(from_uri);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}
				// Relayed to the app as an ordinary DOWNLOADED, with KEY as the URI and PATH as
				// the file.
				broadcastDownloaded(from_uri, to_path);
				if(stopOnEmpty) {
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
			} else if("com.velnoVel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from_uri = intent.getStringExtra("com.velnoVel.extra.KEY");
				if(from_uri == null || from_uri.length() <= 0) {
					return;
				}
				// Cancel and error replies from the updater only do the pending and counter
				// bookkeeping; they change no status and send no broadcast.
				boolean stopOnEmpty = isPending(from_uri);
				if(pendingUrls != null) {
					pendingUrls.remove(from_uri);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}
				if(stopOnEmpty) {
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
			} else if("com.velnoVel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from_uri = intent.getStringExtra("com.velnoVel.extra.KEY");
				if(from_uri == null || from_uri.length() <= 0) {
					return;
				}
				boolean stopOnEmpty = isPending(from_uri);
				if(pendingUrls != null) {
					pendingUrls.remove(from_uri);
					if(pendingUrls.isEmpty()) {
						pendingUrls = null;
					}
				}
				if(stopOnEmpty) {
					activeDownloads--;
					if(activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfNeeded();
						stopForeground(true);
					}
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// NOT-FOUND MARKERS                                                         //
	///////////////////////////////////////////////////////////////////////////////

	// remember not to try again to merge, since it is not here
	private static void markNotFound(Context context, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			// One private preferences file holds a flag per name, keyed "notfound_" plus the name.
			// apply writes the change in the background.
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	private static boolean isMarkedNotFound(Context context, String fileName) {
		if(fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(prefs != null) {
				// Unmarked names read as false, as do null or empty names.
				return prefs.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

}
