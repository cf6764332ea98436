package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.BindException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import stubs.StandInServer;

/**
 * Track info on each screen, started as the launcher starts it, with a fresh
 * stand-in Shoutcast-style server (stubs/) on the playlists' port and the files' tags given to
 * Robolectric's MediaMetadataRetriever as the device would read them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Audio600338"}, {"Audio601240"}, {"Audio601241"}, {"Audio601242"}});
    }

    private final String name;
    private final String sep = System.getProperty("line.separator");
    private StandInServer server;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public TrackInfoTest(String name)
    {
        this.name = name;
    }

    @Before
    public void startScreen() throws Exception
    {
        Launcher.stopServing();
        server = serve();
        // The info tasks run at once on execute; their results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        controller = Launcher.start(name);
        screen = controller.get();
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    /** A fresh stand-in server on the playlists' port (waiting while another run on this machine holds it). */
    private static StandInServer serve() throws Exception
    {
        for (int tries = 1; ; tries++) {
            try {
                return new StandInServer(8765, new File("stubs/server/media"), 32).start();
            } catch (BindException e) {
                if (tries == 300) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    private PlaylistAdapter rows()
    {
        return (PlaylistAdapter) Launcher.list(screen).getAdapter();
    }

    private AudioItem row(PlaybackType type)
    {
        for (int i = 0; i < rows().getItemCount(); i++) {
            if (rows().getItem(i).type == type) {
                return rows().getItem(i);
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    /** "Track info" from the row's context menu (group 6 on every screen, the row as item id). */
    private Dialog trackInfo(AudioItem item) throws Exception
    {
        RoboMenuItem menuItem = new RoboMenuItem();
        menuItem.setGroupId(6);
        for (int i = 0; i < rows().getItemCount(); i++) {
            if (rows().getItem(i) == item) {
                menuItem.setItemId(i);
            }
        }
        screen.onContextItemSelected(menuItem);
        Launcher.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static String text(Dialog dialog, int id)
    {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static void tags(DataSource source, String artist, String album, String year)
    {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    private static void assertTags(Dialog dialog, AudioItem item, String artist, String album, String year)
    {
        assertEquals(item.title, text(dialog, R.id.title_text));
        assertEquals(artist, text(dialog, R.id.artist_text));
        assertEquals(album, text(dialog, R.id.album_text));
        assertEquals(year, text(dialog, R.id.year_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(item.description, text(dialog, R.id.description_text));
    }

    /** An asset's and a remote file's tags, with the row's title and description. */
    @Test
    public void fileTagsInDialog() throws Exception
    {
        tags(DataSource.toDataSource("asset"), "Velno Studio", "Bundled", "2020");
        AudioItem asset = row(PlaybackType.ASSET);
        Dialog dialog = trackInfo(asset);
        assertTags(dialog, asset, "Velno Studio", "Bundled", "2020");
        dialog.dismiss();
        // Robolectric's showDialog prepares a managed dialog only when it creates it (the platform
        // prepares it on every show), so the dismissed one is dropped.
        screen.removeDialog(2);

        AudioItem remote = row(PlaybackType.REMOTE);
        tags(DataSource.toDataSource(remote.url), "Velno Remote", "Downloads", "2021");
        assertTags(trackInfo(remote), remote, "Velno Remote", "Downloads", "2021");
    }

    /** The live stream's figures as the stand-in server counts them, and its song title. */
    @Test
    public void liveStreamFiguresInDialog() throws Exception
    {
        try (InputStream listener = new URL("http://127.0.0.1:8765/live").openStream()) {
            AudioItem live = row(PlaybackType.LIVE);
            Dialog dialog = trackInfo(live);
            assertEquals(live.title + sep + sep + "Velno Live", text(dialog, R.id.title_text));
            assertEquals(screen.getString(R.string.metadata_status_online) + sep
                    + screen.getString(R.string.metadata_current_listeners, 1, 1) + sep
                    + screen.getString(R.string.metadata_peak_listeners, 1) + sep
                    + screen.getString(R.string.metadata_max_listeners, 32) + sep
                    + screen.getString(R.string.metadata_bitrate, 8), text(dialog, R.id.shoutcast_text));
            assertEquals(live.description, text(dialog, R.id.description_text));
        }
    }

    /** With the server down, title and description alone, and that address isn't asked again. */
    @Test
    public void statisticsUnavailable() throws Exception
    {
        server.stop();
        AudioItem live = row(PlaybackType.LIVE);
        Dialog dialog = trackInfo(live);
        assertEquals(live.title, text(dialog, R.id.title_text));
        assertEquals(null, text(dialog, R.id.shoutcast_text));
        assertEquals(live.description, text(dialog, R.id.description_text));
        dialog.dismiss();

        server = serve();
        assertEquals(live.title, text(trackInfo(live), R.id.title_text));
        assertEquals(0, server.statsRequests());
    }

    /** An open track-info dialog comes back with the same contents when the screen is recreated. */
    @Test
    public void dialogSurvivesRotation() throws Exception
    {
        tags(DataSource.toDataSource("asset"), "Velno Studio", "Bundled", "2020");
        AudioItem asset = row(PlaybackType.ASSET);
        trackInfo(asset);
        controller.recreate();
        Launcher.settle();
        // Robolectric keeps managed dialogs out of the saved state, so the test plays the
        // platform's restore of the open dialog 2 (Activity.restoreManagedDialogs: create, prepare, show).
        controller.get().showDialog(2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTags(dialog, asset, "Velno Studio", "Bundled", "2020");
    }

    /** A fetch still running when the screen is recreated comes back, before the playlist has loaded again. */
    @Test
    public void pendingFetchSurvivesRotation() throws Exception
    {
        tags(DataSource.toDataSource("asset"), "Velno Studio", "Bundled", "2020");
        AudioItem asset = row(PlaybackType.ASSET);
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        trackInfo(asset);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        controller.recreate();
        // The platform's restore of the open progress dialog 3, while the playlist manager's load is still queued.
        controller.get().showDialog(3);
        Launcher.settle();
        assertTags(ShadowDialog.getLatestDialog(), asset, "Velno Studio", "Bundled", "2020");
    }
}
