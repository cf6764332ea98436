package com.velnoVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND, SAVE and CANCEL actions one at a time on its worker
 * thread. Each step's status is written to SharedPreferences so other components can read it
 * through getStatus, and results go out as local broadcasts.
 */
public class Audio601240_PlaylistManager extends IntentService
{
	/**
	 * Static, so it outlives a single service instance. Only a successful LOAD or EXPAND replaces
	 * it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist p) { currentPlaylist = p; }
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	private void setStatus(PlaylistStatus status) {
		currentStatus = status;
		saveStatus("STATUS", currentStatus);
	}

	/**
	 * commit() writes synchronously, so a getStatus call made after setStatus returns sees the new
	 * value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("com.velnoVel.Audio601240.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Gets the last status saved by the service.
	 *
	 * @param context The context to be used in obtaining the Status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// This reads the persisted value, so it reports the last status written even when the
		// service is no longer running.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.velnoVel.Audio601240.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws if the stored name is not a current PlaylistStatus constant.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * Indicates whether an expand intent is processing.
	 *
	 * @param context The context to be used in obtaining the Status
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether a load or expand intent is processing.
	 *
	 * @param context The context to be used in obtaining the Status
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Indicates whether a save or expand intent is processing.
	 *
	 * @param context The context to be used in obtaining the Status
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Every action and broadcast string is built from this prefix, so changing it changes all of
	 * them.
	 */
	public static String getActionPrefix() { return "com.velnoVel.Audio601240.PlaylistManager."; }

	/**
	 * Creates an intent to load the specified filename into the PlaylistManager.
	 *
	 * @param context  The context to be used in creating the Intent
	 * @param filename The name of the filename to load into the Playlist.
	 * @return The intent suitable for starting in a call to context.startService()
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(getActionPrefix() + "LOAD", null, context, Audio601240_PlaylistManager.class);
		i.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. Intents without this extra
		// get the 24-hour default, 86,400,000 ms.
		i.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}


	public Audio601240_PlaylistManager() {
		super("Audio601240_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so a loader that is saving is left to finish. Only
		// loaders doing a load are marked cancelled.
		if (currentStatus != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * this same Service, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "LOAD").equals(action)) {
			// Status is set before every broadcastError call, because broadcastError reports the
			// current currentStatus.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A CANCEL arriving during the load wins over any result, and the current playlist is
			// left unchanged. An earlier cancelled expander also makes this load report cancelled.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Status here is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still
			// LOADING when the loader was cancelled or failed.
			if (playlist == null) {
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra("com.velnoVel.PlaylistManager.extra.STATUS", currentStatus.name());
				i.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				return;
			}
			if (playlist != null) {
				Intent i = new Intent();
				i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Set before the broadcast so receivers calling getCurrentPlaylist see the new
				// playlist.
				setCurrentPlaylist(playlist);
				i.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
				i.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				broadcastManager.sendBroadcast(i);
			}
		} else if ((getActionPrefix() + "EXPAND").equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on the playlist left by an earlier LOAD or EXPAND.
			Playlist playlist = getCurrentPlaylist();
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistID = playlist.id;
			// All four resource ids are required. A missing extra gives 0, which getStringArray
			// rejects with Resources.NotFoundException.
			int filesResID = intent.getIntExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResID = intent.getIntExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResID = intent.getIntExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResID = intent.getIntExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, but savePlaylist then fails with ERROR_SAVING.
			boolean save = !"".equals(filename) && intent.getBooleanExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources r = getResources();
				if (r != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.folder);
					if (expander != null) {
						String[] items = r.getStringArray(filesResID);
						String[] titles = r.getStringArray(titlesResID);
						String[] descriptions = r.getStringArray(descsResID);
						String[] types = r.getStringArray(typesResID);
						// Position and modes are carried over so the expanded playlist resumes at
						// the same track.
						expander.trackIndex = playlist.getCurrentIndex();
						expander.repeatMode = playlist.repeatMode;
						expander.playlistMode = playlist.playlistMode;
						expander.trackPosition = playlist.trackPosition;
						expandedPlaylist = expander.expand(items, titles, descriptions, types).build();
					}
				}
			}
			// A cancel during expand or build is reported even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// let the audio service know the playlist has been expanded
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					Audio601240_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
					i.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// Without saving, the status stays EXPANDED. With saving, it ends as SAVED or
				// ERROR_SAVING.
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				} else {
					return;
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
		} else if ((getActionPrefix() + "SAVE").equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
			// A null current playlist or an empty filename ends in ERROR_SAVING.
			savePlaylist(playlist, filename);
		} else if ((getActionPrefix() + "CANCEL").equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ((getActionPrefix() + "CANCEL").equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns null when the load is cancelled, fails, is stale or is missing, and on I/O errors.
	 * FRESH is set only on success.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so time spent reading does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return playlist;
				}
				long diff = now - loader.timestamp;
				// With a max age of 86,400,000 ms and a timestamp 25 hours old, diff is 90,000,000
				// and the playlist is STALE. A timestamp in the future gives diff < 0 and is also
				// STALE.
				if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the LOADED broadcast is sent.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Moves an expanded playlist from EXPANDED to SAVING, so onDestroy leaves this loader
		// running.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * The filename and playlist id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velnoVel.PlaylistManager.extra.STATUS", this.currentStatus.name());
		if (filename != null) {
			i.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			i.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);
	}

}
