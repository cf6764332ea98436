/*
 * Checks the playlist manager's file rules through its static status and current-playlist
 * accessors, which persist between the steps of a test. A file whose timestamp is made older than
 * a day must give STALE on LOAD and then an EXPAND; loading a file never written must throw; and a
 * CANCEL must stop both a LOAD and an EXPAND that is blocked on its fetch. For the last, the test
 * builds the manager with Robolectric, calls its onHandleIntent by reflection, and serves the
 * remote list from a local socket it controls, so the cancel is sure to arrive while the fetch is
 * open.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;

/** The playlist file's rules: its age, a missing file, and CANCEL. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aFileOlderThanADayIsExpandedAgain() throws Exception
    {
        // Launcher.start leaves a saved playlist file behind, which is then read back whole as
        // JSON (the \A delimiter makes the file one token).
        Launcher.start("Audio601242").get().finish();
        String file = app.getFileStreamPath("Audio601242_playlist.json").getPath();
        JSONObject json = new JSONObject(new Scanner(new java.io.File(file), "UTF-8").useDelimiter("\\A").next());
        // 25 × 60 × 60 × 1000 = 90,000,000 ms, an hour past one day, so the rewritten file counts
        // as stale.
        json.put("timestamp", System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(json.toString().getBytes("UTF-8"));
        }

        Launcher.launch("Audio601242");
        // LOAD runs first and records STALE; only after it comes EXPAND.
        assertTrue(Launcher.runNext().getAction().endsWith("LOAD"));
        assertEquals(PlaylistStatus.STALE, Audio601242_PlaylistManager.readStatus(app));
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
    }

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileRaisesFileNotFound() throws Exception
    {
        // No file of that name has been written in this test, so load must throw.
        new Playlist.PlaylistLoader().load(app, "Audio600338_playlist.json");
    }

    /**
     * CANCEL during a load drops what was read; CANCEL while the expansion waits for the remote
     * list (here on a socket that answers only then) stops it. Either way the manager's
     * current playlist stays as it was.
     */
    @Test
    public void cancelStopsALoadAndAnExpansionUnderWay() throws Exception
    {
        // A playlist built with only its id set becomes the manager's current playlist; the final
        // assertSame checks that neither cancelled job replaced it.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = Audio601240.class.getName();
        final Playlist template = builder.build();
        Audio601240_PlaylistManager.setCurrentPlaylist(template);
        final Method work = Audio601240_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        Intent cancel = new Intent("com.velnoVel.Audio601240.PlaylistManager.CANCEL");

        // CANCEL is handled before the LOAD, so the load drops what it read and records
        // CANCELLED_LOADING.
        Audio601240_PlaylistManager loader = Robolectric.buildService(Audio601240_PlaylistManager.class).create().get();
        loader.onStartCommand(cancel, 0, 1);
        work.invoke(loader, new Intent("com.velnoVel.Audio601240.PlaylistManager.LOAD")
                .putExtra("com.velnoVel.PlaylistManager.extra.FILENAME", "Audio601240_playlist.json"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio601240_PlaylistManager.getStatus(app));

        // Launcher stops serving so this socket can take the address the remote list is fetched
        // from; accept returns only once the expansion has connected.
        Launcher.stopServing();
        try (ServerSocket silent = new ServerSocket(8765, 5, InetAddress.getByName("127.0.0.1"))) {
            final Audio601240_PlaylistManager expander = Robolectric.buildService(Audio601240_PlaylistManager.class).create().get();
            final Intent expand = new Intent("com.velnoVel.Audio601240.PlaylistManager.EXPAND")
                    .putExtra("com.velnoVel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio601240_track_files)
                    .putExtra("com.velnoVel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio601240_track_titles)
                    .putExtra("com.velnoVel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio601240_track_descriptions)
                    .putExtra("com.velnoVel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio601240_track_types);
            // The expansion blocks on its fetch until the socket answers, so it must run on its
            // own thread.
            Thread worker = new Thread(() -> {
                try {
                    work.invoke(expander, expand);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
            worker.start();
            Socket fetch = silent.accept();
            // CANCEL is sent while the fetch waits; the empty 200 answer then releases it, and
            // join makes sure onHandleIntent has returned before the status is read.
            expander.onStartCommand(cancel, 0, 2);
            fetch.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("US-ASCII"));
            fetch.close();
            worker.join();
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio601240_PlaylistManager.getStatus(app));
        assertSame(template, Audio601240_PlaylistManager.getCurrentPlaylist());
    }
}
