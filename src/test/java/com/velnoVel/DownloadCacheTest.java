/*
 * Runs each download-cache test on four screens, given by name in the parameters. Before each test
 * a local server is started on port 8765 for the playlists' addresses, the player and cache
 * services are created and bound, and the screen is launched from its launcher intent. The test
 * track is the first playlist item that is downloadable and not live. Each test picks context-menu
 * actions for that track, then runStartedServices plays the system's part: player and cache
 * commands go to the bound instances, other intents to new IntentServices. The tests then check
 * cache status, files, notifications and playback; quit() followed by launch() stands for a
 * restart.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velnoVel.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.BindException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StandInServer;

/** The download cache on each screen, for its remote track that isn't live, from the stand-in server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DownloadCacheTest
{
    // the screens' context-menu groups
    private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, DELETE = 19;
    /**
     * These are the files the server serves; downloadKeepsTheTrackAcrossARestart compares the
     * copy's size with the file here.
     */
    private static final File MEDIA = new File("stubs/server/media");

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        // The constructor loads each name as a class in com.velnoVel, so every test runs once per
        // screen.
        return Arrays.asList(new Object[][] {{"Audio600338"}, {"Audio601240"}, {"Audio601241"}, {"Audio601242"}});
    }

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final Class<? extends Activity> screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<?>> services = new ArrayList<>();
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private AudioCacheService cache;
    private AudioService player;
    private int track;
    private String url;

    @SuppressWarnings("unchecked")
    public DownloadCacheTest(String name) throws ClassNotFoundException
    {
        screen = (Class<? extends Activity>) Class.forName("com.velnoVel." + name);
    }

    @Before
    public void setUp() throws Exception
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // as in a new process
        Launcher.stopServing(); // the port is this test's
        server = serve(MEDIA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask background work runs at once on the calling thread rather than on an executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        launch();
    }

    @After
    public void tearDown()
    {
        // controller is null only when setUp failed before launch(), and then there is no screen
        // to shut down.
        if (controller != null) {
            quit();
        }
        server.stop();
    }

    /** Starts the stand-in server on the playlists' port, once another run has let it go. */
    private static StandInServer serve(File media) throws Exception
    {
        // Another run can still hold the port. Attempts 0 to 239 each sleep 500 ms after a
        // BindException, so the test waits about 120 seconds before attempt 240 rethrows.
        for (int attempt = 0; ; attempt++) {
            try {
                return new StandInServer(8765, media, 32).start();
            } catch (BindException e) {
                if (attempt == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    /** A new process: the two bound services, then the screen as the launcher starts it. */
    private void launch()
    {
        // Clearing cacheMaps makes the new cache service read audio_cache.dat from disk, so a
        // second launch() behaves like a new process.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        ServiceController<AudioCacheService> cacheService = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(app, AudioCacheService.class); // the plain bind; the others name AudioService
        // The intent-specific mapping answers this exact bind with the cache's binder; the
        // component-wide mapping on the next line gives every other bind the player's binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), cacheService.get().onBind(bind));
        ServiceController<AudioService> playerService = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), playerService.get().onBind(bind));
        // quit() destroys the services in this order: player first, then cache.
        services.addAll(Arrays.asList(playerService, cacheService));
        cache = cacheService.get();
        player = playerService.get();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
        // setup() takes the screen through create, start, postCreate, resume and visible, as a
        // real launch does.
        controller = Robolectric.buildActivity(screen, intent).setup();
        // The services the screen started during setup are run here, so the playlist is in place
        // before it is read.
        runStartedServices();
        Playlist playlist = ReflectionHelpers.getField(controller.get(), "playlist");
        // The empty loop stops at the first item that is downloadable and not live; each screen's
        // playlist has to contain one.
        for (track = 0; !playlist.getItem(track).isDownloadable() || playlist.getItem(track).type.isLive(); track++) {
        }
        url = playlist.urlAt(track);
    }

    private void quit()
    {
        // The screen goes through pause, stop and destroy before the services it is bound to are
        // torn down.
        controller.pause().stop().destroy();
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        services.clear();
    }

    /** Delivers each service start, as the system would, and the broadcasts that follow. */
    private void runStartedServices()
    {
        shadowOf(Looper.getMainLooper()).idle();
        // The main looper is idled after each intent, so broadcasts sent by one command arrive
        // before the next intent is taken.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Player and cache commands go to the instances made in launch(), the same objects
                // the assertions read.
                player.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) { // the host lists binds as well
                    cache.onStartCommand(intent, 0, 1);
                }
            } else {
                // Any other component is taken to be an IntentService and is run in a new
                // instance.
                runIntentService(intent);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static void runIntentService(Intent... intents)
    {
        try {
            Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(intents[0].getComponent().getClassName());
            ServiceController<? extends IntentService> service = Robolectric.buildService(type).create();
            Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
            shadowOf(worker).pause(); // every command is in before the work starts
            for (Intent intent : intents) {
                // When several intents are passed, as the cancel test does, they all reach the one
                // instance, in the given order, before its worker handles any of them.
                service.withIntent(intent).startCommand(0, 1);
            }
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
            // Destroying the service quits its worker looper; the next call builds a new instance.
            service.destroy();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void select(int group)
    {
        // The item id is the track's index, and the group picks the action, one of the screens'
        // context-menu groups.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }

    private File cachedFile()
    {
        // The path is asked of the cache each time, so the same call serves before and after the
        // file exists.
        return new File(cache.getFilePath(url));
    }

    @Test
    public void downloadKeepsTheTrackAcrossARestart() throws Exception
    {
        select(DOWNLOAD);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // Right after the menu choice the track is only QUEUED with its notification shown, since
        // no service has run yet.
        assertEquals(CacheStatus.QUEUED, cache.getCacheItem(url).status);

        runStartedServices();
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(cachedFile().getPath().startsWith(cache.getCacheDirectory()));
        assertEquals(new File(MEDIA, url.substring(url.indexOf("/audio/"))).length(), cachedFile().length());
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        quit();
        // After a restart the reloaded index must still mark the track cached, and the file must
        // still be on disk.
        launch();
        assertTrue(cache.isCached(url));
        assertTrue(cachedFile().exists());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedCopy()
    {
        select(DOWNLOAD_AND_PLAY);
        // The player can only prepare a source registered with ShadowMediaPlayer; registering the
        // cached path, 1000 ms long with no preparation delay, shows that playback uses the copy.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        runStartedServices();

        assertEquals(url, player.getCurrentItem().url);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        // isStreaming being false means the local file was played, not the remote address.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsTheDownloadAndLeavesNoFile()
    {
        select(DOWNLOAD);
        select(CANCEL_DOWNLOAD);
        // The first two started intents are the download and the cancel; they run together in one
        // instance, both queued before the worker starts.
        runIntentService(shadowOf(app).getNextStartedService(), shadowOf(app).getNextStartedService());
        runStartedServices();

        assertEquals(CacheStatus.CANCELLED, cache.getCacheItem(url).status);
        assertFalse(cachedFile().exists());
    }

    @Test
    public void deleteRemovesTheCopyAndItsDownloadedState()
    {
        select(DOWNLOAD);
        runStartedServices();
        File file = cachedFile();

        select(DELETE);
        runStartedServices();

        assertFalse(file.exists());
        assertFalse(cache.getCacheItem(url).valid);
        assertFalse(cache.isCached(url));
    }

    @Test
    public void aFailedOrRefusedDownloadLeavesNoFile() throws Exception
    {
        File empty = temp.newFolder();
        // Only live.ogg is copied, so the chosen track, which is never live, is missing from the
        // new folder.
        Files.copy(new File(MEDIA, "live.ogg").toPath(), new File(empty, "live.ogg").toPath());
        server.stop();
        server = serve(empty); // the track answers 404
        select(DOWNLOAD);
        runStartedServices();
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(url).status);
        assertFalse(cachedFile().exists());

        server.stop(); // the server is down
        select(DOWNLOAD);
        runStartedServices();
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(url).status);
        assertFalse(cachedFile().exists());
        // The server is started again, so tearDown's stop() and the next step find it running.
        server = serve(MEDIA);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The status is reset to NONE, so that a refused download shows as nothing changing;
        // otherwise the ERROR from the step before would remain.
        cache.setStatus(url, CacheStatus.NONE);
        select(DOWNLOAD);
        // With storage unmounted the download is refused at once: no service starts at all.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheStatus.NONE, cache.getCacheItem(url).status);
    }

    /** "Download" on a downloaded track leaves no notification; the next download is saved and its notification removed. */
    @Test
    public void downloadOfADownloadedTrackLeavesNoNotification()
    {
        select(DOWNLOAD);
        runStartedServices();
        // This DOWNLOAD is on a track that is already downloaded, and no notification may be left
        // behind.
        select(DOWNLOAD);
        runStartedServices();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));

        select(DELETE);
        runStartedServices();
        // The index file is deleted after DELETE, so that the next download can show it writes the
        // file again.
        assertTrue(app.getFileStreamPath("audio_cache.dat").delete());
        select(DOWNLOAD);
        runStartedServices();
        assertTrue(app.getFileStreamPath("audio_cache.dat").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlayOnADownloadedTrackPlaysIt()
    {
        select(DOWNLOAD);
        runStartedServices();
        // The cached path is known once the download is done; registering it lets the player
        // prepare the copy that DOWNLOAD_AND_PLAY then plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cachedFile().getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        select(DOWNLOAD_AND_PLAY);
        runStartedServices();

        assertEquals(url, player.getCurrentItem().url);
        assertEquals(AudioService.PlayerState.Playing, player.getState());
        assertFalse(player.isStreaming());
    }
}
