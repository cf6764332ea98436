package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Job 2 on the screens whose playlist holds a remote list: the first start expands it in the
 * background (the refresh item shows progress), shows the rows and saves the file; a start within
 * a day loads the file instead; the refresh item expands again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandJobTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Audio601240"}, {"Audio601242"}});
    }

    private final String screen;

    public ExpandJobTest(String screen)
    {
        this.screen = screen;
    }

    @Test
    public void expandsOnFirstStartThenLoadsTheSavedFile() throws Exception
    {
        ActivityController<? extends Activity> controller = Launcher.launch(screen);
        Activity activity = controller.get();
        assertTrue(Launcher.runNext().getAction().endsWith("LOAD"));
        MenuItem refresh = Launcher.menu(activity).findItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
        assertFalse(refresh.isActionViewExpanded());
        List<String> rows = Launcher.rows(activity);
        int listed = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_files", "array", activity.getPackageName())).length;
        assertTrue(rows.size() > listed);
        assertTrue(activity.getFileStreamPath(screen + "_playlist.json").exists());
        controller.pause().stop().destroy();
        Launcher.settle();

        activity = Launcher.launch(screen).get();
        for (Intent intent; (intent = Launcher.runNext()) != null; ) {
            assertFalse(intent.getAction().endsWith("EXPAND"));
        }
        assertEquals(rows, Launcher.rows(activity));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(Launcher.runNext().getAction().endsWith("EXPAND"));
    }
}
