/*
 * Builds an AspectRatioImageView from a hand-made attribute set and gives it a 200x100 drawable.
 * It then places the view in a 600x400 FrameLayout that carries the id named by parentViewId,
 * measures the frame exactly, and checks the size the view settles on.
 */
package com.velnoVel;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView, built from its XML attributes, inside an ancestor of known size. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    @Test
    public void keepsTheDrawablesRatioInsideTheAncestorsShare()
    {
        Context context = RuntimeEnvironment.getApplication();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScaleBy, "width|height")
                .addAttribute(R.attr.parentViewId, "@id/music_controls")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.25")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(context, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        // A 200x100 intrinsic size makes the drawable 2:1, the ratio the asserted 200x100 result
        // keeps.
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);

        FrameLayout ancestor = new FrameLayout(context);
        // The frame's id matches the parentViewId attribute, which ties this frame to the ancestor
        // whose share the view takes.
        ancestor.setId(R.id.music_controls);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(600, 400));
        ancestor.addView(view);
        // The view's measured size stays 0 until a measure pass reaches it, so the frame is
        // measured with fixed 600x400 specs and measures its child in turn.
        ancestor.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY));

        // Its share of the ancestor is 300x100; a 2:1 drawable fills its height: 200x100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
