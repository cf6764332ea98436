package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The app's start: starts the screen named by the system property "screen" (all four without it)
 * from its launcher entry under Robolectric and prints its title and rows, e.g.
 * mvn -q test -Dtest=StartScreenTest -Dscreen=Audio600338
 * The screen shows its title, a row per track (title and description) and the controls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartScreenTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        String screen = System.getProperty("screen", "");
        return screen.isEmpty() ? Arrays.asList(new Object[][] {{"Audio600338"}, {"Audio601240"}, {"Audio601241"}, {"Audio601242"}})
                : Arrays.asList(new Object[][] {{screen}});
    }

    private final String screen;

    public StartScreenTest(String screen)
    {
        this.screen = screen;
    }

    @Test
    public void showsTitleRowsAndControls() throws Exception
    {
        Activity activity = Launcher.start(screen).get();
        List<String> rows = Launcher.rows(activity);
        System.out.println(activity.getTitle());
        for (String row : rows) {
            System.out.println("  " + row);
        }
        int id = activity.getResources().getIdentifier(screen + "_activity_title", "string", activity.getPackageName());
        assertEquals(activity.getString(id), activity.getTitle().toString());
        int size = ((PlaylistAdapter) Launcher.list(activity).getAdapter()).getItemCount();
        assertTrue(size > 0);
        assertEquals(size, rows.size());
        for (int i = 0; i < size; i++) {
            AudioItem item = ((PlaylistAdapter) Launcher.list(activity).getAdapter()).getItem(i);
            assertEquals(item.title + " | " + item.description, rows.get(i));
        }
        assertTrue(activity.findViewById(R.id.play).isShown() || activity.findViewById(R.id.pause).isShown());
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
    }
}
