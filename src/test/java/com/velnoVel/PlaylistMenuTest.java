/*
 * Checks, on each of the four screens, the shuffle and repeat settings, the "go to current track"
 * item and the long-press menu on a row. Every test starts its screen through Launcher.start and
 * acts on the real views, the options menu and the dialog that opens, judging the results by
 * toasts, indicator images and menu check marks. The settings test destroys the screen and starts
 * it again, so it also checks that both settings are stored, not just shown.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Each screen, started from its launcher entry: shuffle and repeat, "go to current
 * track", and a row's context menu.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistMenuTest
{
    @Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Arrays.asList(new Object[][] {{"Audio600338"}, {"Audio601240"}, {"Audio601241"}, {"Audio601242"}});
    }

    private final String screen;

    public PlaylistMenuTest(String screen)
    {
        this.screen = screen;
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenuAreKept() throws Exception
    {
        ActivityController<? extends Activity> controller = Launcher.start(screen);
        Activity activity = controller.get();
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        // The colour filter is taken before the click and compared after, to see the shuffle
        // indicator change.
        Object look = shuffle.getColorFilter();
        shuffle.performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertNotEquals(look, shuffle.getColorFilter());
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        // The drawable is compared by identity, since the repeat indicator changes by swapping its
        // image.
        look = repeat.getDrawable();
        repeat.performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertNotSame(look, repeat.getDrawable());
        // Rebuilding the options menu lets its check marks pick up what the indicator click
        // changed.
        activity.invalidateOptionsMenu();
        Launcher.idle();
        assertTrue(Launcher.menu(activity).findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        activity.invalidateOptionsMenu();
        Launcher.idle();
        assertTrue(Launcher.menu(activity).findItem(R.id.repeat_mode_all).isChecked());

        // A fresh start must read both settings back: shuffle, set by its indicator, and repeat
        // all, chosen from the menu after the indicator chose repeat one.
        controller.pause().stop().destroy();
        Activity again = Launcher.start(screen).get();
        assertTrue(Launcher.menu(again).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(Launcher.menu(again).findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void goToCurrentTrackScrollsToItOrSaysThereIsNone() throws Exception
    {
        Activity activity = Launcher.start(screen).get();
        // Nothing is playing after a fresh start, so the item can only say there is no current
        // track.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        RecyclerView list = Launcher.list(activity);
        int last = list.getAdapter().getItemCount() - 1;
        // Launcher.rows is called for its effect on the list, not its result; the next line needs
        // a child at index last.
        Launcher.rows(activity);
        list.getChildAt(last).performClick();
        Launcher.idle();
        // Scrolling back to the top and laying out at 60 pixels puts the last row out of view; the
        // toast reset makes the count below cover only this step.
        list.scrollToPosition(0);
        Launcher.layout(list, 60);
        ShadowToast.reset();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        Launcher.layout(list, 60);
        // The item must have brought the last row into view without any toast.
        assertEquals(last, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void longPressOpensTheRowsContextMenu() throws Exception
    {
        Activity activity = Launcher.start(screen).get();
        Launcher.rows(activity);
        List<String> asset = Arrays.asList(activity.getString(R.string.audio_context_menu_track_info),
                activity.getString(R.string.audio_context_menu_ringtone),
                activity.getString(R.string.audio_context_menu_notification_sound),
                activity.getString(R.string.audio_context_menu_alarm_sound),
                activity.getString(R.string.audio_context_menu_share),
                activity.getString(R.string.audio_context_menu_play),
                activity.getString(R.string.audio_context_menu_play_now),
                activity.getString(R.string.audio_context_menu_pause),
                activity.getString(R.string.audio_context_menu_stop),
                activity.getString(R.string.audio_context_menu_reset_position));
        assertEquals(asset, contextMenu(activity, 0));
        // A remote file adds its download entries; the first such row follows the assets.
        PlaylistAdapter adapter = (PlaylistAdapter) Launcher.list(activity).getAdapter();
        // The scan takes the first downloadable row in adapter order, which the comment above
        // expects just after the assets.
        int remote = 0;
        while (!adapter.getItem(remote).isDownloadable()) {
            remote++;
        }
        // A downloadable row shows the asset entries in the same order, then the four download
        // entries.
        List<String> download = new ArrayList<>(asset);
        download.addAll(Arrays.asList(activity.getString(R.string.audio_context_menu_download_and_play),
                activity.getString(R.string.audio_context_menu_download),
                activity.getString(R.string.audio_context_menu_cancel_download),
                activity.getString(R.string.audio_context_menu_delete)));
        assertEquals(download, contextMenu(activity, remote));
    }

    /**
     * Scrolls the row into view, long-presses it and returns the titles of the latest dialog's
     * list, in order; performLongClick must return true, meaning the press was handled.
     */
    private static List<String> contextMenu(Activity activity, int row) throws Exception
    {
        Launcher.list(activity).scrollToPosition(row);
        Launcher.idle();
        RecyclerView list = Launcher.list(activity);
        assertTrue(list.getLayoutManager().findViewByPosition(row).performLongClick());
        Launcher.idle();
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        return titles;
    }
}
