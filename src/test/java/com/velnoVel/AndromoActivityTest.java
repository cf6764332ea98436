package com.velnoVel;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The base activity's part of a screen's options menu. */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest
{
    @Test
    public void screensOptionsMenuEndsInTheBaseWithoutCallingBack() throws Exception
    {
        Activity screen = Launcher.start("Audio601240").get();
        // The screen's onCreateOptionsMenu(Menu) ends with super.onCreateOptionsMenu(inflater, menu,
        // false); a base that called back into it would never return and leave no menu.
        assertNotNull(Launcher.menu(screen).findItem(R.id.goto_current_track));
    }
}
