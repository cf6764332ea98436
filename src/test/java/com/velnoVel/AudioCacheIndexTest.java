/*
 * Tests AudioCacheService's index files on a new service for each test, with the static cacheMaps
 * cleared as if the process had just started. Each test calls the service directly (selectCache,
 * setStatus, mergeAndDelete, download, or a broadcast), and the service starts helper
 * IntentServices for the file and network work. runStartedServices runs those helpers in order on
 * their worker loopers and then delivers their broadcasts, so file writes and status updates are
 * finished before the assertions. Clearing cacheMaps again partway through a test makes the next
 * selectCache read from disk.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.velnoVel.CacheItem.CacheStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

/**
 * The cache's own rules: its index file audio_cache.dat saved, loaded again, the screens' older
 * files merged in; and a web page where audio was asked for is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheIndexTest
{
    private static final String URL_A = "http://127.0.0.1:8765/audio/sunrise.ogg";
    private static final String URL_B = "http://127.0.0.1:8765/audio/news_jingle.ogg";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp()
    {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null); // as in a new process
        // Without this a map loaded by an earlier test would still be in memory and would hide
        // what is on disk.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        // Only create() is run; the tests call the service's methods directly instead of binding
        // to it or starting it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    @After
    public void tearDown()
    {
        // The service is destroyed so that the next setUp works with a new instance only.
        controller.destroy();
    }

    /** Runs each helper service that was started, in order, then delivers their broadcasts. */
    private static void runStartedServices(Application app)
    {
        Intent intent;
        // The loop runs until nothing is left, because a helper's handling or broadcast can start
        // another helper that also has to run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Each intent gets its own new service built with that intent; startCommand queues it
            // on the service's worker looper.
            IntentService service = (IntentService) Robolectric.buildService(classOf(intent), intent).create().startCommand(0, 1).get();
            // onHandleIntent runs on the private mServiceLooper, so that looper is idled first;
            // idling the main looper then delivers the broadcasts the work sent.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends IntentService> classOf(Intent intent)
    {
        try {
            // The cast is unchecked, so a started component that is not an IntentService fails at
            // the cast in runStartedServices; a class that can't be found fails the test as an
            // AssertionError.
            return (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aSavedIndexLoadsBack() throws Exception
    {
        cache.selectCache("audio_cache.dat");
        runStartedServices(app); // no file yet
        cache.setStatus(URL_A, CacheStatus.DOWNLOADED);
        cache.setValid(URL_A, true);
        // Status, valid flag and progress 4200 are all set, so the reload can show that each one
        // is kept.
        cache.setProgress(URL_A, 4200);
        cache.selectCache("other_cache.dat"); // the outgoing index is saved under its name
        // The save of audio_cache.dat only takes place when the helper runs here, before the maps
        // are dropped.
        runStartedServices(app);

        // With cacheMaps null, the next selectCache has to read audio_cache.dat from the file and
        // can't reuse the map in memory.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        cache.selectCache("audio_cache.dat");
        runStartedServices(app);

        CacheItem item = cache.getCacheItem(URL_A);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertTrue(item.valid);
        assertEquals(4200, item.progress);
    }

    @Test
    public void whatWasRecordedBeforeAnIndexIsNamedIsKeptInTheFirstOneSelected() throws Exception
    {
        // The status is set before any index is named; no file exists yet, so the selection keeps
        // this entry and does not replace it.
        cache.setStatus(URL_A, CacheStatus.DOWNLOADED);
        cache.selectCache("audio_cache.dat");
        runStartedServices(app); // no file yet
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(URL_A).status);
    }

    @Test
    public void aScreensOldIndexIsMergedOnceAndDeleted() throws Exception
    {
        // The old index is written straight into the app's files under a screen's file name, with
        // both addresses marked downloaded.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setStatus(URL_A, CacheStatus.DOWNLOADED);
        old.setStatus(URL_B, CacheStatus.DOWNLOADED);
        old.write(app, "Audio600338_cache.dat");
        cache.selectCache("audio_cache.dat");
        runStartedServices(app);
        cache.setStatus(URL_B, CacheStatus.ERROR); // the current index wins over the old one

        // The call only starts the work; the merge and the file's deletion happen when the started
        // helper runs.
        cache.mergeAndDelete("Audio600338_cache.dat");
        runStartedServices(app);

        // URL_A comes only from the old file, while URL_B was in both and keeps the current
        // index's ERROR.
        assertEquals(CacheStatus.DOWNLOADED, cache.getCacheItem(URL_A).status);
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(URL_B).status);
        assertFalse(app.getFileStreamPath("Audio600338_cache.dat").exists());
        // The file is gone, so a second merge starts no helper at all.
        cache.mergeAndDelete("Audio600338_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aDownloadForAnotherIndexIsRecordedInThatFile() throws Exception
    {
        cache.selectCache("audio_cache.dat");
        runStartedServices(app);
        // This broadcast takes the place of the downloader's DOWNLOADED event and names
        // other_cache.dat, not the selected audio_cache.dat.
        Intent downloaded = new Intent(FileDownloader.BROADCAST_PREFIX + "DOWNLOADED")
                .putExtra(AudioCacheService.EXTRA_FROM_URI, URL_A)
                .putExtra(AudioCacheService.EXTRA_TO_PATH, "/tmp/a.ogg")
                .putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, "other_cache.dat");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        // The main looper delivers the broadcast to the service; the write into other_cache.dat
        // that it starts runs next.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices(app);

        // Reading the file back checks what reached disk, not the service's map.
        CacheItem item = AudioCacheMap.read(app, "other_cache.dat").getItem(URL_A);
        assertEquals(CacheStatus.DOWNLOADED, item.status);
        assertEquals("/tmp/a.ogg", item.filePath);
        // The selected index does not gain the address, since the event belonged to the other
        // file.
        assertFalse(cache.isTracked(URL_A));
    }

    @Test
    public void aWebPageInsteadOfAudioEndsInErrorWithNoFile() throws Exception
    {
        // Port 0 lets the system pick a free port, so this server doesn't clash with anything on
        // 8765.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            byte[] page = "<html>Sign in first</html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // The reply has status 200, so the refusal has to come from the HTML type or body and
            // not from an HTTP error.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // Downloads need mounted external storage; with it unmounted no download starts at all, as
        // DownloadCacheTest shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String url = "http://127.0.0.1:" + portal.getAddress().getPort() + "/audio/track.ogg";
        try {
            cache.download(url);
            runStartedServices(app);
        } finally {
            // Stopping in finally frees the port even when the download run throws.
            portal.stop(0);
        }
        assertEquals(CacheStatus.ERROR, cache.getCacheItem(url).status);
        // getFilePath still gives the path the copy would have had, and no file may exist there.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }
}
