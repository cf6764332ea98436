/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and accepts it only if it is young enough. EXPAND builds a fuller playlist from
 * the current one plus four resource string arrays, and may then save it. SAVE writes the current
 * playlist to a file. Each step records its PlaylistStatus both in a field and in
 * SharedPreferences, so the static status queries can read it from any context, and results leave
 * as local broadcasts. A CANCEL intent is acted on in onStartCommand, outside the queue, by
 * flagging the loader, the expander and the service.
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

public class Audio600338_PlaylistManager extends IntentService
{
    /**
     * Requests this service accepts; all start with the prefix returned by getActionPrefix, and
     * only CANCEL is acted on before reaching the worker queue.
     */
    private static final String ACTION_LOAD = "com.velnoVel.Audio600338.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.velnoVel.Audio600338.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.velnoVel.Audio600338.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.velnoVel.Audio600338.PlaylistManager.action.CANCEL";

    /**
     * Local broadcasts sent back; NOT_LOADED and ERROR carry the status name in EXTRA_STATUS, so
     * the cause travels with them.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.velnoVel.Audio600338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.velnoVel.Audio600338.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.velnoVel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.velnoVel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.velnoVel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.velnoVel.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of the four string arrays handed to the expander; each defaults to 0 when the
     * extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.velnoVel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.velnoVel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.velnoVel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preferences file holding the last status under the key STATUS; saveStatus writes it and
     * loadStatus reads it.
     */
    private static final String SHARED_PREFERENCES_LABEL = "com.sampledev.Audio600338.PlaylistManager";

    public Audio600338_PlaylistManager()
    {
        super("Audio600338_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needs the service's Context, which is attached by the time onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a playlist loading still in progress (unless saving) and any playlist expanding still in progress.
     */
    @Override
    public void onDestroy()
    {
        // The loader is not flagged while SAVING, because savePlaylist has then replaced the field
        // with the loader doing the write.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        // The expander is cancelled whatever the status, if it is still pending or running.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the superclass queues the intent, so a
        // CANCEL reaches work already running on the worker thread; the fields it writes are
        // volatile so the worker sees them.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // The flag stays set for the rest of this service instance, so any LOAD or EXPAND
                // still queued ends as cancelled; SAVE never reads it.
                cancelled = true;

                if (playlistLoader != null)
                {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass; onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the maximum age is one day; createLoadIntent passes 0 instead,
                // which accepts any age.
                final long playlist_max_age_ms = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;

                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, playlist_max_age_ms);

                // Checked only after the load returns, so a cancelled load ends as
                // CANCELLED_LOADING even if loadPlaylist had already set FRESH and handed the
                // playlist to AudioService.
                if ( cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) )
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // broadcastLoaded also makes the playlist current; on null, status holds
                // NOT_FOUND, STALE or ERROR_LOADING as left by loadPlaylist, and the NOT_LOADED
                // broadcast carries it.
                if (playlist != null)
                    broadcastLoaded(filename, playlist);
                else
                    broadcastNotLoaded(filename); // stale, missing or unreadable file.
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // The template is the static current playlist, set by an earlier successful load
                // or expand; without one the expand fails at once.
                Playlist templatePlaylist = currentPlaylist;

                if (templatePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Kept so later error broadcasts still carry the template's id.
                String originalPlaylistId = templatePlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the extra set to true and a non-empty name; a null filename passes
                // this test, then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A CANCEL that arrived before this intent was dequeued stops here, before any
                // resource lookup.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                }
                else if (templatePlaylist != null)
                {
                    Resources res = getResources();
                    if (res != null)
                    {
                        // A new expander replaces any earlier one, so CANCEL and onDestroy act on
                        // this one; it starts from the template's id and folder and copies its
                        // descriptive fields.
                        playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.folder);

                        if (playlistExpander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            playlistExpander.description = templatePlaylist.description;
                            playlistExpander.artwork = templatePlaylist.artwork;
                            playlistExpander.author = templatePlaylist.author;
                            playlistExpander.category = templatePlaylist.category;

                            // The arrays go in files, titles, descriptions, track types order,
                            // matching the four resource-id extras.
                            playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A CANCEL during expand() is seen here, and whatever expand() returned is dropped
                // instead of broadcast.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (playlist != null)
                {
                    // EXPANDED is set before any save, so a failed save afterwards leaves
                    // ERROR_SAVING while the expanded playlist stays current.
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist; broadcastExpanded then makes it
                    // current.
                    AudioService.onPlaylistExpanded(playlist);
                    broadcastExpanded(playlist);

                    if (saveAfterExpanding)
                        savePlaylist(playlist, filename);
                }
                else
                {
                    // Failed to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }

            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this intent is handled; a null current
                // playlist or an empty filename gives ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp is within max_age_millisecs of now, where 0 or less accepts any age; otherwise it
     * returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(final String filename, long max_age_millisecs)
    {
        final Context context = this;
        Playlist playlist = null;

        // Stored in the field so CANCEL and onDestroy can flag this loader while load() runs.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // Taken before load(), so the age is measured from when the request started.
                long now_ms = System.currentTimeMillis();
                playlistLoader.load(context, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                {
                    playlist = null;
                    if (playlistLoader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else
                {
                    // For example, now 10,000 and timestamp 4,000 give an age of 6,000 ms, fresh
                    // under the one-day default; a timestamp later than now gives a negative age,
                    // which is stale unless the maximum is 0 or less.
                    long fileage_ms = now_ms - playlistLoader.timestamp;

                    if (max_age_millisecs <= 0 || (fileage_ms >= 0 && fileage_ms <= max_age_millisecs))
                    {
                        // Only a fresh playlist reaches AudioService here; it becomes the current
                        // playlist later, in broadcastLoaded.
                        playlist = playlistLoader.getPlaylist(context);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file reports NOT_FOUND rather than ERROR_LOADING.
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                playlist = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new loader built around the playlist and reports SAVED or ERROR_SAVING by
     * broadcast; a null playlist or a null or empty filename is refused before any write.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        boolean saved = false;
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, which is why onDestroy leaves it alone while SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null)
        {
            try
            {
                playlistLoader.save(this, filename);
                saved = true;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        if (saved)
        {
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written through to preferences at once; commit() returns only after
     * the write, so a static query made right after sees the new value.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences(SHARED_PREFERENCES_LABEL, Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the last status any instance wrote; returns UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper c)
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = c.getSharedPreferences(SHARED_PREFERENCES_LABEL, Context.MODE_PRIVATE);
        if (sp != null)
        {
            if (sp.contains("STATUS"))
                s = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return s;
    }

    static boolean isExpanding(ContextWrapper c)
    {
        return (loadStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper c)
    {
        PlaylistStatus current_status = loadStatus(c);
        // EXPANDING counts as loading here and as busy in isBusy, so either check treats an expand
        // as in progress.
        return (current_status == PlaylistStatus.LOADING || current_status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper c)
    {
        PlaylistStatus current_status = loadStatus(c);
        return (current_status == PlaylistStatus.SAVING || current_status == PlaylistStatus.EXPANDING );
    }

    public static String getActionPrefix() { return "com.velnoVel.Audio600338.PlaylistManager."; }

    /**
     * Builds an explicit LOAD intent whose maximum age of 0 accepts a file of any age.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio600338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, so getCurrentPlaylist already returns it when receivers
            // run; LocalBroadcastManager delivers only inside this process.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // On the LOAD path this is NOT_FOUND, STALE or ERROR_LOADING, so a stale file can be told
        // apart from a missing one.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist); // the expanded playlist becomes the current one.
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The status name is always included; the filename and the playlist id only when non-null, so
     * either may be absent.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    volatile private Playlist.PlaylistLoader playlistLoader;
    volatile private Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcastManager;
    volatile private boolean cancelled;

    /**
     * Static, so it outlives this service instance and is shared through the static getter and
     * setter; it is not written to preferences.
     */
    private static Playlist currentPlaylist;
}
