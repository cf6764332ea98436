/*
 * Checks how a screen's start, its refresh item and a player's play request lead to the playlist
 * manager's LOAD and EXPAND intents, and how a cancel during an expansion is reported. Each test
 * launches through Launcher and then steps the queued work one intent at a time with
 * Launcher.runNext, asserting on each action's suffix, so the order LOAD before EXPAND is itself
 * checked. The second and third tests reach AudioService's static running reference and the
 * manager's onHandleIntent by reflection, to drive the same work directly.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * On the screens whose playlist holds a remote list: the first start expands it in the
 * background (the refresh item shows progress), shows the rows and saves the file; a start within
 * a day loads the file instead; the refresh item expands again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistExpansionTest
{
    /**
     * Screens are named by string; the name prefixes resource names, the saved file name and the
     * broadcast action built below.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Audio601240"}, {"Audio601242"}});
    }

    private final String screen;

    public PlaylistExpansionTest(String screen)
    {
        this.screen = screen;
    }

    @Test
    public void expandsOnFirstStartThenLoadsTheSavedFile() throws Exception
    {
        // The first step must be LOAD; with no saved file it leads on to EXPAND, and the refresh
        // item's action view stays expanded until that EXPAND has run.
        ActivityController<? extends Activity> controller = Launcher.launch(screen);
        Activity activity = controller.get();
        assertTrue(Launcher.runNext().getAction().endsWith("LOAD"));
        MenuItem refresh = Launcher.menu(activity).findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        List<String> rows = Launcher.rows(activity);
        // The screen's track_files array counts the rows before expansion, so more rows than it
        // lists means the remote list added rows.
        int listed = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_files", "array", activity.getPackageName())).length;
        assertTrue(rows.size() > listed);
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
        controller.pause().stop().destroy();
        Launcher.settle();

        // Every intent the second start queues is run; none may be EXPAND, because the file saved
        // moments ago is less than a day old.
        activity = Launcher.launch(screen).get();
        for (Intent intent; (intent = Launcher.runNext()) != null; ) {
            assertFalse(intent.getAction().endsWith("EXPAND"));
        }
        // Rows loaded from the file must equal the expanded rows, in the same order.
        assertEquals(rows, Launcher.rows(activity));
        // Refresh expands again whatever the file's age.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
    }

    /** The player, on another screen's list, asked for a row of this screen's remote list, plays it once expanded. */
    @Test
    public void aWaitingPlayerPlaysFromTheExpandedPlaylist() throws Exception
    {
        ActivityController<? extends Activity> controller = Launcher.launch(screen);
        Activity activity = controller.get();
        // The LOAD intent is kept so it can be handed to the player below as a PendingIntent.
        Intent load = Launcher.runNext();
        assertTrue(load.getAction().endsWith("LOAD")); // no file yet: the screen asks for EXPAND
        // The player is taken from AudioService's static weak reference to its running instance
        // rather than by binding.
        WeakReference<AudioService> running = ReflectionHelpers.getStaticField(AudioService.class, "running");
        AudioService player = running.get();
        // The player is given Audio601241's playlist, so the request below names a playlist it
        // does not hold.
        player.setPlaylist(new Playlist.PlaylistExpander(activity).withResources(activity, R.array.Audio601241_track_files,
                R.array.Audio601241_track_titles, R.array.Audio601241_track_descriptions, R.array.Audio601241_track_types).build());
        // The row index equals the count of the screen's listed files, the first index past the
        // unexpanded list; with 3 files listed, row 3 exists only after expansion.
        int row = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_files", "array", activity.getPackageName())).length;
        // The request carries this screen's playlist id and the LOAD PendingIntent; as the ids
        // differ, the player must fire the load, which leads to EXPAND, and play the row only once
        // the expanded playlist arrives.
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, row)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, activity.getClass().getName())
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(activity, 0, load, 0)), 0, 1);
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
        assertEquals(activity.getClass().getName(), player.getPlaylist().id);
        assertEquals(player.getPlaylist().getItem(row), player.getCurrentItem());
        controller.pause().stop().destroy();
    }

    /** A cancel that comes once the expansion has started, before it expands, is reported once, as cancelled. */
    @Test
    public void anEarlyCancelIsReportedOnceAsCancelled() throws Exception
    {
        Activity activity = Launcher.start(screen).get();
        // Each ERROR broadcast adds one status, so a repeated report would show as a second entry.
        final List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.velnoVel." + screen + ".PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                errors.add(intent.getStringExtra("com.velnoVel.PlaylistManager.extra.STATUS"));
            }
        }, filter);
        // Refresh queues an EXPAND; the loop discards started services without running them until
        // it reaches that intent.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        Intent expand;
        while (!(expand = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getAction().endsWith("EXPAND")) {
        }
        // The manager class comes from the intent's component, so the same code serves both
        // screens.
        Class<? extends Service> type = Class.forName(expand.getComponent().getClassName()).asSubclass(Service.class);
        Service manager = Robolectric.buildService(type, expand).create().get();
        // CANCEL goes through onStartCommand before onHandleIntent runs the EXPAND, so the
        // expansion has been queued but has not yet expanded when the cancel arrives.
        manager.onStartCommand(new Intent(expand.getAction().replace("EXPAND", "CANCEL"), null, activity, type), 0, 2);
        Method work = type.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // The expansion runs synchronously on this thread; Launcher.idle then lets the broadcast
        // reach the receiver.
        work.invoke(manager, expand);
        Launcher.idle();
        assertEquals(Arrays.asList("CANCELLED_EXPANDING"), errors);
    }
}
