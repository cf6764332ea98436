package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Playback on each screen, started as the launcher starts it, with AudioService
 * bound for real and Robolectric's MediaPlayer told each media's duration; then the end-of-track
 * rules.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackTest
{
    private static final int ASSET_MS = 4000;
    private static final int REMOTE_MS = 6000;
    /** A live stream does not end; the stand-in serves one connection for ten minutes. */
    private static final int LIVE_MS = 600000;

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {
            { Audio600338.class }, { Audio601240.class }, { Audio601241.class }, { Audio601242.class } });
    }

    private final Class<? extends Activity> screenClass;
    private Application app;
    private AudioService service;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private ShadowMediaPlayer lastPlayer;

    public PlaybackTest(Class<? extends Activity> screenClass)
    {
        this.screenClass = screenClass;
    }

    @Before
    public void startScreen() throws Exception
    {
        start(new Intent());
    }

    /** A new process: the services, then the screen as the launcher starts it, with the given extras. */
    private void start(Intent extras) throws Exception
    {
        Launcher.serve();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // as in a new process
        app = RuntimeEnvironment.getApplication();
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        service = Robolectric.setupService(AudioService.class);
        // The screens bind AudioService with its START or PLAY intent; anything else bound is the cache.
        for (String action : new String[] { "com.velnoVel.audio.action.START", AudioService.ACTION_PLAY }) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, AudioService.class),
                new ComponentName(app, AudioService.class), service.onBind(null));
        }
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screenClass).putExtras(extras);
        controller = Robolectric.buildActivity(screenClass, launch).setup();
        screen = controller.get();
        pump();
        Playlist playlist = service.getPlaylist();
        assertNotNull("the screen's playlist reached the service", playlist);
        // The device knows each medium's duration from its file.
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.isAsset()) {
                try (AssetFileDescriptor afd = app.getAssets().openFd(playlist.folder + "/" + item.url)) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + afd.getStartOffset()), new MediaInfo(ASSET_MS, 0));
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
            } else {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.url), new MediaInfo(item.type.isLive() ? LIVE_MS : REMOTE_MS, 0));
            }
        }
    }

    /** Runs the main looper and the services the screen started (AudioService, the playlist manager). */
    private void pump()
    {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(next, 0, 1);
            } else if (name.endsWith("_PlaylistManager")) {
                try {
                    Launcher.run(next);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private void pass(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        pump();
    }

    private void click(int id)
    {
        screen.findViewById(id).performClick();
        pump();
    }

    private void tapRow(int row)
    {
        RecyclerView list = Launcher.list(screen);
        Launcher.layout(list, 1600);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    /** The screens' context menu entries carry the action as group id and the row as item id. */
    private void contextMenu(int group, int row)
    {
        contextMenuUnpumped(group, row);
        pump();
    }

    private void contextMenuUnpumped(int group, int row)
    {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private String text(int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private int rowOfType(PlaybackType type)
    {
        Playlist playlist = service.getPlaylist();
        for (int i = 0; i < playlist.size(); i++) {
            if (playlist.getItem(i).type == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    private String sharedText()
    {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** A tap on a row plays it; title, times and seek bar follow, play turns into pause. */
    @Test
    public void tapOnRowPlaysIt()
    {
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(0).title, text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ASSET_MS, seekBar.getMax());
        assertEquals("0:04", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        pass(1000);
        assertTrue(seekBar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    /** Pause, play resumes, seek, next, previous, stop; another list's playing moves only the cursor. */
    @Test
    public void controlsDrivePlayback()
    {
        tapRow(0);
        pass(1000);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        int pausedAt = service.getPosition();
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue("resumed, not restarted", service.getPosition() >= pausedAt);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2500, true);
        pump();
        assertEquals(2500, service.getPosition());
        click(R.id.next);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        click(R.id.prev);
        assertEquals(service.getPlaylist().getItem(0), service.getCurrentItem());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        assertEquals(0, seekBar.getProgress());

        Playlist ours = service.getPlaylist();
        Playlist other = new Playlist(Collections.singletonList(ours.getItem(0)));
        other.id = "another screen";
        service.setPlaylist(other);
        click(R.id.next);
        assertEquals(1, ours.getCurrentIndex());
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
    }

    /** The context menu's play, play now, pause, reset position and stop act on that row. */
    @Test
    public void contextMenuActsOnRow()
    {
        contextMenu(14, 1);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        contextMenu(16, 1);
        assertTrue(service.isPaused());
        service.seekTo(1500);
        contextMenu(18, 1);
        assertEquals(0, service.getPosition());
        contextMenu(17, 1);
        assertEquals(AudioService.PlayerState.Stopped, service.getState());
        contextMenu(15, 0);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(0), service.getCurrentItem());
    }

    /** When a track ends the next one starts. */
    @Test
    public void trackEndStartsNext()
    {
        tapRow(0);
        pass(ASSET_MS);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
    }

    /** Share sends the "listening to" text, with the address of a remote track. */
    @Test
    public void shareSendsListeningToWithAddress()
    {
        int row = rowOfType(PlaybackType.REMOTE);
        AudioItem remote = service.getPlaylist().getItem(row);
        tapRow(row);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals(app.getString(R.string.listening_to, remote.title) + " " + remote.url, sharedText());
        contextMenu(4, row);
        assertTrue(sharedText().contains(remote.url));
    }

    /**
     * Download then play, the service having no playlist in memory (as after a restart): it sends
     * the load intent and plays the row once the playlist is handed on (by the manager, or by the
     * screen that expands it when there is no file).
     */
    @Test
    public void downloadThenPlayLoadsThePlaylistFirst() throws Exception
    {
        int row = rowOfType(PlaybackType.REMOTE);
        String id = service.getPlaylist().id;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextMenuUnpumped(11, row);
        PendingIntent playAfterDownload = null;
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.hasExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT)) {
                playAfterDownload = started.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            }
        }
        service.setPlaylist(null);
        playAfterDownload.send();
        pump();
        assertEquals(id, service.getPlaylist().id);
        assertTrue(service.isPlaying());
        assertEquals(service.getPlaylist().getItem(row), service.getCurrentItem());
    }

    /** Repeat one: the ended track starts again. */
    @Test
    public void repeatOneRestartsTrack()
    {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        tapRow(0);
        ShadowMediaPlayer first = lastPlayer;
        lastPlayer.invokeCompletionListener();
        pump();
        assertNotEquals(first, lastPlayer);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /** The last track's end stops playback; with repeat all the list wraps round to the first. */
    @Test
    public void lastTrackEndStopsOrWraps()
    {
        int last = service.getPlaylist().size() - 1;
        tapRow(last);
        lastPlayer.invokeCompletionListener();
        pump();
        assertEquals(AudioService.PlayerState.Stopped, service.getState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapRow(last);
        lastPlayer.invokeCompletionListener();
        pump();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /** Shuffle with repeat all: track ends walk the shuffled order through every row and back. */
    @Test
    public void shuffleWalksEveryRow()
    {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        tapRow(0);
        Set<Integer> played = new HashSet<>();
        int size = service.getPlaylist().size();
        for (int i = 0; i < size; i++) {
            played.add(service.getPlaylist().getCurrentIndex());
            lastPlayer.invokeCompletionListener();
            pump();
        }
        assertEquals(size, played.size());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    /** Shuffle set before a restart still plays in a shuffled order, not in row order. */
    @Test
    public void shuffleSurvivesARestart() throws Exception
    {
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        controller.pause().stop().destroy();
        start(new Intent());
        tapRow(0);
        click(R.id.next);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylist().playlistMode);
        assertNotNull("a play order", ReflectionHelpers.getField(service.getPlaylist(), "order"));
    }

    /** A screen started with "AutoPlayTrack" plays that row once its playlist is there. */
    @Test
    public void autoPlayTrackOnLaunchPlaysIt() throws Exception
    {
        controller.pause().stop().destroy();
        start(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /** The current time shows steadily while playing and blinks while paused. */
    @Test
    public void currentTimeBlinksOnlyWhilePaused()
    {
        tapRow(0);
        for (int i = 0; i < 4; i++) {
            pass(500);
            assertTrue(shown(R.id.time_current));
        }
        click(R.id.pause);
        boolean hidden = false;
        for (int i = 0; i < 4; i++) {
            pass(500);
            hidden |= !shown(R.id.time_current);
        }
        assertTrue("blinks while paused", hidden);
        click(R.id.play);
        assertTrue(shown(R.id.time_current));
    }

    /** A pause while the track prepares leaves it paused once prepared; play then starts it. */
    @Test
    public void pauseWhilePreparingHolds()
    {
        int row = rowOfType(PlaybackType.REMOTE);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(service.getPlaylist().urlAt(row)), new MediaInfo(REMOTE_MS, 1000));
        tapRow(row);
        assertEquals(AudioService.PlayerState.Preparing, service.getState());
        click(R.id.pause);
        pass(1000);
        assertTrue(service.isPaused());
        assertFalse(lastPlayer.isReallyPlaying());
        click(R.id.play);
        assertTrue(service.isPlaying());
    }
}
