/*
 * Runs playlist work queued as Intents on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND builds a full playlist from the last loaded one plus
 * string-array resources, and SAVE writes the last playlist to a file. CANCEL is handled on the
 * main thread in onStartCommand by flagging the service and cancelling the current loader or
 * expander, which the worker checks once its step returns. Each stage goes through setStatus,
 * which also persists the status to shared preferences so the static readStatus helpers can see
 * it. Results go out as local broadcasts, and the static lastPlaylist carries a playlist from one
 * request to the next.
 */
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
 * Service that loads, expands and saves playlists as requested by Intents and reports
 * the results through local broadcasts.
 */
public class Audio601241_PlaylistManager extends IntentService {
    /**
     * The action and broadcast names used below all begin with this prefix.
     */
    public static String getActionPrefix() {
        return "com.velnoVel.Audio601241.PlaylistManager.";
    }
    /**
     * Both are volatile because the worker thread assigns them while onStartCommand and onDestroy
     * read them on the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Set on the main thread by CANCEL and polled on the worker thread; nothing in this class sets
     * it back to false.
     */
    private volatile boolean cancelled;

    // Last loaded or expanded playlist metadata. Just remember the last one.
    private static Playlist lastPlaylist = null;

    /**
     * Associates last playlist with the service in memory
     * @param lastPlaylist The last playlist to be loaded
     */
    static void setLastPlaylist(Playlist lastPlaylist) {
        Audio601241_PlaylistManager.lastPlaylist = lastPlaylist;
    }

    /**
     * The last playlist loaded.
     * @return The last playlist loaded
     */
    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    public Audio601241_PlaylistManager() {
        super("Audio601241_PlaylistManager");
    }

    public void onCreate() {
        super.onCreate();
        // Must be set here because every broadcast method uses it, and onCreate runs before any
        // intent reaches onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // While the status is SAVING the loader holds a playlist being saved, so only a load gets
        // marked cancelled; a pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending()  || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so CANCEL takes effect at once
        // instead of waiting behind the LOAD or EXPAND it is meant to stop; the intent is still
        // queued and onHandleIntent ignores it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.velnoVel.Audio601241.PlaylistManager.action.CANCEL".equals(action)) {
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
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Requests run one at a time in arrival order, so a SAVE or EXPAND queued after a LOAD
        // sees the lastPlaylist that the LOAD set.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.velnoVel.Audio601241.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                long maxAge = intent.getLongExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing max age means one day, while createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit; a null or empty filename fails straight
                // away with ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading returns and takes precedence, so a
                    // playlist that finished loading just as CANCEL arrived is still reported as
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastLoaded(filename, playlist);
                    } else {
                        // No playlist was loaded; report the status that loading ended with
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra("com.velnoVel.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.velnoVel.Audio601241.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist loaded earlier or set through setLastPlaylist; without
                // one it reports ERROR_EXPANDING with neither filename nor playlist id.
                Playlist compressedPlaylist = lastPlaylist;
                if (compressedPlaylist != null) {
                    String playlistId = compressedPlaylist.id;
                    // Each of the four ids must name a string-array resource; an absent extra
                    // yields 0.
                    int filesResId =intent.getIntExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId =intent.getIntExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId =intent.getIntExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =intent.getIntExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
                    // A null filename is not excluded here, but savePlaylist rejects it and
                    // reports ERROR_SAVING after the expansion has already been broadcast.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else {
                        Resources res = this.getResources();
                        if (res != null) {
                            // The expander goes into the field before expand runs so that CANCEL
                            // or onDestroy can reach it mid-expansion; the compressed playlist's
                            // metadata is copied across so the built playlist keeps it.
                            expander = new Playlist.PlaylistExpander(compressedPlaylist.id, compressedPlaylist.folder);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.description = compressedPlaylist.description;
                                expander.category = compressedPlaylist.category;
                                expander.author = compressedPlaylist.author;
                                expander.version = compressedPlaylist.version;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after expand returns, because a cancel arriving during expansion may
                    // still let expand and build return a playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the expanded playlist. broadcastExpanded then
                        // makes it the last playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The expanded playlist is saved directly, so the status runs EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.velnoVel.Audio601241.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.velnoVel.PlaylistManager.extra.FILENAME");
                // Saves whatever lastPlaylist holds; if nothing was loaded or expanded it is null
                // and savePlaylist reports ERROR_SAVING.
                savePlaylist(lastPlaylist, filename);
            } else if ("com.velnoVel.Audio601241.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before load so that a concurrent CANCEL can mark it cancelled.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started. With the default one-day limit of 86,400,000 ms, a file stamped two
                // days earlier gives an age of 172,800,000 ms and is reported STALE; a timestamp
                // in the future gives a negative age and is also STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A loader that was cancelled without failing leaves the status at LOADING and
                // returns null; onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now-loader.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * The playlist is wrapped in a new loader that replaces the field; since the status is SAVING,
     * onDestroy leaves this loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is written through at once with commit, which writes synchronously, so
     * readStatus called from another component sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }
    private void saveStatus(String statusKey, PlaylistStatus newStatus) {
        SharedPreferences prefs = this.getSharedPreferences("com.sampleaudio.Audio601241.PlaylistManager", Audio601241_PlaylistManager.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor pref = prefs.edit();
            if (pref != null) {
                pref.putString(statusKey, newStatus.name());
                pref.commit();
            }
        }
    }

    /**
     * Reads the last status saved by the playlist manager from shared preferences.
     * @return The status from shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.sampleaudio.Audio601241.PlaylistManager", Audio601241_PlaylistManager.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        // These read the persisted status, so they reflect the last status written, even by a
        // service instance that is no longer running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 switches off the staleness check, so any playlist file that loads is
        // accepted however old it is.
        Intent result = new Intent("com.velnoVel.Audio601241.PlaylistManager.action.LOAD", null, context, Audio601241_PlaylistManager.class);
        result.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
        result.putExtra("com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return result;
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Broadcast receivers get only the id, so the playlist itself is handed over by making
            // it lastPlaylist, which getLastPlaylist returns.
            lastPlaylist = playlist;
            broadcast.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
            broadcast.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastExpanded(Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // As with a load, the expanded playlist becomes lastPlaylist, so a later SAVE writes
            // the expanded form.
            lastPlaylist = newPlaylist;
            broadcast.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
            broadcaster.sendBroadcast(broadcast);
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.velnoVel.Audio601241.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled; filename and
        // playlist id are added only when known.
        broadcast.putExtra("com.velnoVel.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.velnoVel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcast);
    }

}
