package com.velnoVel;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the playlist screens. onCreate sets the content view through the screens'
 * setContentView() hook and shows or hides the action bar as isToolbarEnabled() says. The other
 * hooks are overridden by the screens; here they keep plain defaults.
 */
public class AndromoActivity extends AppCompatActivity
{
    /**
     * Answers whether the screen's parent activity can be reached, from the class names that
     * getParentClassNamesArray() gives. One instance is shared by every screen of a class.
     */
    public static class ParentChecker
    {
        /**
         * True when the array names a class, other than the activity's own, that this app has.
         * The style name is not used.
         */
        public boolean isReachable(AndromoActivity activity, String style)
        {
            for (String name : activity.getParentClassNamesArray()) {
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    /** Sets the action bar's title. */
    protected void setToolbarTitle(int resId)
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu). It calls Activity's own version, never the
     * screen's, which would call back here without end.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
    {
        return super.onCreateOptionsMenu(menu);
    }

    /** Sets the layout; each screen sets its own. */
    protected void setContentView()
    {
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    protected boolean isParentReachable()
    {
        return false;
    }

    public String[] getParentClassNamesArray()
    {
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    protected String getActivityTitleForAnalytics()
    {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics()
    {
        return "";
    }

    /**
     * Called with the toolbar's swatch and text colour, -1 for either meaning "not known". The base
     * has no palette, so it never calls this itself.
     */
    protected void onToolbarSwatchReady(int swatch, int textColor)
    {
    }

    /** Loads the screen's ads late; the screens add their own ad slot. */
    public void onDelayedAdLoad()
    {
    }
}
