package com.velnoVel;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the bound screen's playlist with a MediaPlayer: an asset through its file descriptor, a
 * downloaded track from its file in the audio cache, a remote file or a live stream from its
 * address. Screens bind it, hand it their playlist and send it the actions below; it reports
 * through local broadcasts.
 */
public class AudioService extends Service
    implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    public static final String ACTION_PLAY = "com.velnoVel.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.velnoVel.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.velnoVel.audio.action.STOP";
    public static final String ACTION_PREV = "com.velnoVel.audio.action.PREV";
    public static final String ACTION_NEXT = "com.velnoVel.audio.action.NEXT";

    public static final String EXTRA_TRACK_INDEX = "com.velnoVel.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.velnoVel.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.velnoVel.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.velnoVel.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.velnoVel.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.velnoVel.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.velnoVel.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.velnoVel.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.velnoVel.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.velnoVel.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.velnoVel.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.velnoVel.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.velnoVel.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.velnoVel.broadcast.ERROR";

    /** The running instance, for the playlist managers' static hooks. */
    private static WeakReference<AudioService> running = new WeakReference<>(null);

    /**
     * Row to start once the awaited playlist arrives (see setAutoStart). The screens reset it to 0
     * whenever they hand over a playlist; a play request with no row falls back to it.
     */
    public int startIndex;
    private volatile boolean autoStart;
    private String awaitedPlaylistId;

    private volatile Playlist playlist;
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;
    /** A pause came while the track was preparing: it is left paused once prepared. */
    private volatile boolean pauseWhenPrepared;
    private volatile String trackTitle = "";
    private MediaPlayer player;
    private Handler handler;
    private AudioCacheService cacheService;

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).service.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheService = null;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        running = new WeakReference<>(this);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                list.previous();
                startTrack(list, list.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if ((list != null) && list.advance(Playlist.AdvanceReason.MANUAL)) {
                startTrack(list, list.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        unbindService(cacheConnection);
        if (running.get() == this) {
            running = new WeakReference<>(null);
        }
        super.onDestroy();
    }

    /**
     * Plays TRACK_INDEX of the playlist in memory. The download-then-play intent may find none, or
     * another one: it then asks the playlist's manager to load it and plays once the playlist is
     * handed on (onPlaylistLoaded, or setPlaylist by a screen), showing TITLE meanwhile.
     */
    private void onPlay(Intent intent)
    {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        Playlist list = playlist;
        if ((loadIntent != null) && ((list == null) || ((playlistId != null) && !playlistId.equals(list.id)))) {
            awaitedPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                trackTitle = title;
                sendNowPlayingText();
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                autoStart = false;
            }
            return;
        }
        if (list == null) {
            return;
        }
        if (index < 0) {
            index = list.getCurrentIndex();
        }
        if (index < 0) {
            index = startIndex;
        }
        // Play on the paused track resumes it.
        if ((state == PlayerState.Paused) && (index == list.getCurrentIndex()) && AudioItem.isSameTrack(list.getItem(index), currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        startTrack(list, index);
    }

    /**
     * Starts row index of list from its beginning. The player reports back in onPrepared.
     */
    private void startTrack(Playlist list, int index)
    {
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        list.setCurrentIndex(index);
        releasePlayer();
        currentItem = item;
        streaming = false;
        pauseWhenPrepared = false;
        trackTitle = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlayerState.Preparing);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        sendNowPlayingText();
        try {
            if (item.isAsset()) {
                String path = ((list.folder == null) || (list.folder.length() == 0)) ? item.url : list.folder + "/" + item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else if ((cacheService != null) && cacheService.isCached(item.url)) {
                player.setDataSource(cacheService.getFilePath(item.url));
            } else {
                streaming = true;
                player.setDataSource(item.url);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if ((mp == player) && (state == PlayerState.Preparing)) {
            if (pauseWhenPrepared) {
                setState(PlayerState.Paused);
                return;
            }
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist picks the next row by its repeat and shuffle modes; playback stops when it has
     * none.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Playlist list = playlist;
        if ((list != null) && list.advance(Playlist.AdvanceReason.COMPLETED)) {
            startTrack(list, list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail();
        return true;
    }

    private void fail()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_could_not_access_specified_track));
        broadcast(intent);
    }

    private void pause()
    {
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        } else if (state == PlayerState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(PlayerState.Stopped);
    }

    private void releasePlayer()
    {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist carries the state too, so its rows show playing or paused.
     */
    private void setState(PlayerState newState)
    {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.state = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
    }

    private void sendNowPlayingText()
    {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, trackTitle);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Called by a playlist manager on its worker thread after a load. Completes a pending
     * download-then-play for that playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded)
    {
        final AudioService service = running.get();
        if ((service == null) || (loaded == null)) {
            return;
        }
        service.handler.post(new Runnable() {
                @Override
                public void run()
                {
                    service.playlistArrived(loaded);
                }
            });
    }

    /**
     * Called by a playlist manager on its worker thread with the expanded playlist; treated as a
     * load.
     */
    public static void onPlaylistExpanded(Playlist expanded)
    {
        onPlaylistLoaded(expanded);
    }

    /**
     * Starts the awaited row when the awaited playlist arrives, from its manager or from a screen
     * that had it load the list itself.
     */
    private void playlistArrived(Playlist arrived)
    {
        if (autoStart && ((awaitedPlaylistId == null) || awaitedPlaylistId.equals(arrived.id)) && arrived.isValidIndex(startIndex)) {
            autoStart = false;
            playlist = arrived;
            startTrack(arrived, startIndex);
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (playlist != null) {
            playlistArrived(playlist);
        }
    }

    /**
     * false drops a pending start, so the service takes the screen's playlist without playing.
     */
    public void setAutoStart(boolean autoStart)
    {
        this.autoStart = autoStart;
    }

    public PlayerState getState()
    {
        return state;
    }

    /** A track is loaded, so its position and duration mean something. */
    public boolean hasTrack()
    {
        return (state == PlayerState.Playing) || (state == PlayerState.Paused);
    }

    /** Milliseconds, -1 when unknown. */
    public int getPosition()
    {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Milliseconds, -1 when unknown. */
    public int getDuration()
    {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int msec)
    {
        if (hasTrack()) {
            player.seekTo(msec);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, msec);
            broadcast(intent);
        }
    }

    /** The now-playing line: the track's title, or its address when it has none. */
    public String getTrackTitle()
    {
        return trackTitle;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPlaying()
    {
        return state == PlayerState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlayerState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlayerState.Stopped;
    }

    /** The current track comes from the network rather than a file on the device. */
    public boolean isStreaming()
    {
        return streaming;
    }

    public Playlist.PlaylistMode getPlaylistMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = repeatMode;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREV;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }
}
