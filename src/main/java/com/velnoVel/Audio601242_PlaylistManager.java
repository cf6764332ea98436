/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast. It also records its progress as a status name in private shared
 * preferences, which other components poll through readStatus and the is-helpers. onHandleIntent
 * dispatches on the intent action. Load goes through loadPlaylist; expand takes the static current
 * playlist, resolves it against string-array resources and may chain into savePlaylist; save
 * writes the current playlist. The static currentPlaylist is the hand-off between actions, so a
 * load must come before expand or save, and cancellation arrives through onStartCommand on the
 * main thread.
 */
package com.velnoVel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio601242_PlaylistManager extends IntentService {
    /**
     * Preferences file holding the status under the key "STATUS"; the writer in persistStatus and
     * the static reader in readStatus must use this same name.
     */
    private static final String PREFERENCES_NAME = "com.sampledev.Audio601242.PlaylistManager";

    // IntentService can perform these actions via startService(Intent).
    // Extras are the parameters to be used for this action.
    static final String ACTION_LOAD_PLAYLIST = "com.velnoVel.Audio601242.PlaylistManager.action.LOAD";
    static final String ACTION_SAVE_PLAYLIST = "com.velnoVel.Audio601242.PlaylistManager.action.SAVE";
    static final String ACTION_EXPAND_PLAYLIST = "com.velnoVel.Audio601242.PlaylistManager.action.EXPAND";
    /**
     * Handled in onStartCommand before the intent is queued, so it takes effect while another
     * intent is still being processed.
     */
    static final String ACTION_CANCEL_ASYNC_OP = "com.velnoVel.Audio601242.PlaylistManager.action.CANCEL";

    // Extras that can be passed for the actions above.
    static final String EXTRA_FILENAME = "com.velnoVel.PlaylistManager.extra.FILENAME";
    /**
     * A load without this extra uses a limit of one day; createLoadIntent passes 0, which
     * loadPlaylist treats as no limit.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured by the expand action only when EXTRA_FILENAME is not the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four ids name string arrays; an absent extra yields 0, which is passed unchanged to
     * getStringArray.
     */
    static final String EXTRA_FILES_RES_ID = "com.velnoVel.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.velnoVel.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Extras that can be returned by this service after broadcasting these actions when the async operation is done.
    static final String EXTRA_PLAYLIST_ID = "com.velnoVel.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Carries status.name(), so receivers can turn it back into the enum with
     * PlaylistStatus.valueOf.
     */
    static final String EXTRA_ASYNC_OP_STATUS_NAME = "com.velnoVel.PlaylistManager.extra.STATUS";

    /**
     * Sent for every failed or cancelled operation, together with the status and whichever of
     * filename or playlist id is known at that point.
     */
    static final String BROADCAST_ASYNC_ERROR = "com.velnoVel.Audio601242.PlaylistManager.broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.velnoVel.Audio601242.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Static so that it outlives a single service instance; a successful load or expansion stores
     * it, and the expand and save actions read it from here.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save; each new operation replaces it, and the cancel
     * paths reach the running operation through it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Once set by a cancel intent it stays set for this instance, so load and expand requests
     * still queued behind it report as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio601242_PlaylistManager() {
        // The IntentService superclass uses this name for its worker thread.
        super("Audio601242_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // While a save is in progress the loader is left alone, so the save runs to completion;
        // otherwise a load is cancelled by writing its state field directly.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If called with an 'cancel async op' intent, cancel any loading/saving operation in
        // progress.
        if (intent != null && ACTION_CANCEL_ASYNC_OP.equals(intent.getAction())) {
            // Runs on the main thread, so the worker sees the flag and the cancelled loader or
            // expander while it is still inside an operation.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Only asks the service to stop; the cancel intent is still queued below, and
            // onHandleIntent ignores it.
            stopSelf();
        }
        // Passing every intent on keeps the IntentService queueing and start-id bookkeeping
        // intact.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Blocks the worker thread until the loader finishes; on a null result the status
                // set inside loadPlaylist explains why.
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // The result is dropped if any cancel signal arrived: the instance flag, the
                // loader's own state, or an expander cancelled earlier in this instance.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent bcastIntent = new Intent();
                            bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist already get the new playlist.
                            setCurrentPlaylist(playlist);
                            bcastIntent.putExtra(EXTRA_FILENAME, filename);
                            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // Service can now die.

                    } else {
                        final Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        bcastIntent.putExtra(EXTRA_ASYNC_OP_STATUS_NAME, status.name());
                        bcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    // A cancelled load is reported through the error broadcast with
                    // CANCELLED_LOADING, not through PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Retrieve the "template" playlist to be expanded (i.e. the unresolved references).
                final Playlist templatePlaylist = getCurrentPlaylist();
                if (templatePlaylist == null) {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                final String templateId = templatePlaylist.id;

                // Extract the extras from the intent.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // The flag counts only when the filename is not the empty string; a null filename
                // still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Check that everything went well while preparing for the expansion, then expand.
                if (cancelled) {
                    // Expansion was cancelled before we could start.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                } else if (templatePlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expand runs, so onStartCommand or onDestroy
                        // can cancel it mid-expansion.
                        expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Set the references to unresolve.
                            expander.files = templatePlaylist.files;
                            expander.titles = templatePlaylist.titles;
                            expander.descriptions = templatePlaylist.descriptions;
                            expander.trackTypes = templatePlaylist.trackTypes;

                            // Blocks until expand returns; build then produces the new Playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Checked after expand because a cancel can arrive while it runs; a cancelled
                // expansion discards any result.
                if (expander != null && expander.isCancelled()) {
                    // Expansion was cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templateId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // Got the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Notify receiver's we have an expanded playlist.
                    final Intent bcastIntent = new Intent();
                    if (expandedPlaylist != null) {
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the template as the current one, so a
                        // later save action writes the expanded version.
                        setCurrentPlaylist(expandedPlaylist);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                    // Runs in the same intent on the same thread, so the SAVED or error broadcast
                    // always follows the EXPANDED broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                } else {
                    // Couldn't expand the playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templateId);
                }
            }

            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the last load or expansion stored; if none has run, the playlist
                // is null and savePlaylist reports ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }

            else if (ACTION_CANCEL_ASYNC_OP.equals(action)) {
                // Nothing to do, all relevant actions are done by onStartCommand().
            }
        }
    }

    /**
     * Loads the playlist with the name specified by 'plFileName'.
     * Returns the loaded playlist if the operation is successfull, null if the playlist cannot be loaded
     * or is older than 'age'.
     *
     * @param plFileName Name of the playlist file to load.
     * @param age        Maximum age in milliseconds, 0 or less for no limit.
     * @return the loaded Playlist, or null.
     */
    private Playlist loadPlaylist(String plFileName, long age) {
        Playlist playlist = null;

        // Initialize the playlist loader.
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile == null) {
            return null;
        }

        try {
            // Taken before the load, so the time spent loading does not count toward the file's
            // age.
            long now = System.currentTimeMillis();
            this.playlistFile.load(this, plFileName);
            // A cancelled load returns null without changing the status, which stays LOADING; the
            // caller then reports the cancellation itself.
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                // Loading was cancelled or failed.
                if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: with age one day (86,400,000 ms) and a timestamp 90,000,000 ms before now,
            // diff exceeds age, so the status becomes STALE and null is returned. A timestamp in
            // the future gives a negative diff and is also STALE unless age is 0 or less.
            long diff = now - playlistFile.timestamp;
            if (age <= 0 || (diff >= 0 && diff <= age)) {
                // We now have the playlist filename, try to load it.
                playlist = playlistFile.getPlaylist(this);
                // Playlist both loaded and, presumably, still fresh.
                setStatus(PlaylistStatus.FRESH);
                // AudioService learns of the load before the caller sends its broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } else {
                // The playlist has been loaded (but is not parsed) and is flagged as too old.
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException e) {
            // Playlist file not found.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            // FileNotFoundException is caught first as NOT_FOUND; any other IOException ends as
            // ERROR_LOADING.
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        // Non-null only on the fresh path; stale, missing, failed and cancelled loads all return
        // null.
        return playlist;
    }

    /**
     * Save the playlist object 'playlist' to file with name 'plFileName'.
     *
     * @param playlist   Playlist object to save.
     * @param plFileName Filename to save to.
     */
    private void savePlaylist(Playlist playlist, String plFileName) {
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if (playlist != null && plFileName != null && !"".equals(plFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the field with a saving loader makes onDestroy, which sees SAVING, leave
            // the operation alone.
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null)
                return;
            try {
                this.playlistFile.save(this, plFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(plFileName);
                // Returning here skips the error status and the error broadcast that follow.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Oops something went wrong!
        setStatus(PlaylistStatus.ERROR_SAVING);
        // The filename is added to the broadcast only when it is non-null.
        broadcastError(plFileName, null);
    }

    /**
     * Every status change is also persisted, so readStatus can see it from other components and
     * after this instance is gone.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The key must match the "STATUS" key used in readStatus.
        persistStatus("STATUS", status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        // We need an Editor object to make preference changes.
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, this.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // Stored as the enum name and committed synchronously on the worker thread, so the
                // stored status already matches by the time the broadcast that follows goes out.
                editor.putString(key, status.name());
                // Commit the edits!
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFERENCES_NAME, context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * This helper and the two below it reflect the last persisted status, not whether a worker is
     * running right now.
     */
    static boolean isExpanding(ContextWrapper context) {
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

    /**
     * An explicit intent aimed at this service; the max age of 0 takes loadPlaylist's no-limit
     * branch (age <= 0).
     */
    static Intent createLoadIntent(Context context, String plFileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio601242_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, plFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);	// No age limit.
        return intent;
    }

    private void broadcastSaved(String plFileName) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, plFileName);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Reads the status field, so callers must call setStatus before this method for the broadcast
     * to carry the right reason.
     */
    private void broadcastError(String plFileName, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ASYNC_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_ASYNC_OP_STATUS_NAME, status.name());
        if (plFileName != null)
            bcastIntent.putExtra(EXTRA_FILENAME, plFileName);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Begins every ACTION_ and BROADCAST_ string, but not the EXTRA_ keys.
     */
    public static String getActionPrefix() {
        return "com.velnoVel.Audio601242.PlaylistManager.";
    }
}
