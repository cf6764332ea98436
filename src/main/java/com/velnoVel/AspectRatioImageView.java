package com.velnoVel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that keeps the aspect ratio of its drawable while its size is confined to a part of an ancestor
 * View container whose size may change because of layout or resizing of screen. <br>
 * <br>
 * If implemented in XML, supply these parameters :<br>
 *  - parentViewId : a reference to the id of the ancestor view container that may have changed size.<br>
 *  - widthRatio : the part of the container's width the view is confined to. If unspecified, default to 1.0 <br>
 *  - heightRatio : the part of the container's height the view is confined to. If unspecified, default to 1.0 <br>
 *  - scaleBy : width and/or height in which the view will be confined to and grow(or shrink) to. <br>
 * <br>
 * User control of the scales:
 *  when at least one ratio differs from 1.0, dimensions are confined to be inside
 *  width_ratio * parent_width and height_ratio * parent_height.
 * <br>
 * <br>
 * Note !
 * The safety net provided for specifying at least one dimension may not be enough for all
 * cases (most notably when you don't specify width nor height of the view container because each
 * one depend on the size of the others...) It is not guaranteed to work at all times. Be careful!<br>
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Inflation constructor; defStyleAttr 0 means no default style attribute is consulted.
     */
    public AspectRatioImageView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);

        // Get the custom attributes values
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyleAttr, 0);

        // scaleBy flags: 1 = width, 2 = height
        boolean scaleByWidth_ = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0) & 1) == 1;
        boolean scaleByHeight_ = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0) & 2) == 2;

        scaleByWidth = scaleByWidth_;
        scaleByHeight = scaleByHeight_;
        // View.NO_ID means no ancestor, which turns confinement off.
        parentViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        // TypedArray must be recycled after the last read and not read again afterwards.
        typedArray.recycle();
    }

    /**
     * Sizes the view to the drawable's aspect ratio inside the incoming spec. When set, that spec
     * is first shrunk to widthRatio/heightRatio of the ancestor. Without a drawable or scaleBy
     * flags, ImageView measures as usual.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec); // EXACTLY, AT_MOST, UNSPECIFIED
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);// EXACTLY, AT_MOST, UNSPECIFIED

        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        int paddingWidth = getPaddingLeft() + getPaddingRight();
        int paddingHeight = getPaddingTop() + getPaddingBottom();

        // confine size within this space
        double wSpec = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        // Content box without padding. All ratio maths works on this, and padding is added back on
        // the final EXACTLY specs.
        double hSpec = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // Confinement needs both an ancestor id and a ratio other than 1.0; otherwise the spec
        // sizes are kept.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0d || heightRatio != 1.0d))
        {
            // Walk up the ancestors only while they are views; the root's parent is not a View.
            ViewParent viewParent = getParent();
            // Stops at the nearest ancestor carrying the id. If none matches, the loop ends on a
            // non-View parent and nothing is confined.
            while (viewParent instanceof View && ((View) viewParent).getId() != parentViewId)
            {
                viewParent = viewParent.getParent();
            }
            View parent = viewParent instanceof View ? (View) viewParent : null;

            if (parent != null)
            {
                ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
                if (parentLayoutParams != null)
                {
                    double parentTotalWidth = -1;
                    double parentTotalHeight = -1;

                    // A fixed layout size (>0) wins. MATCH_PARENT and WRAP_CONTENT are negative,
                    // so the ancestor's last measured size is used, which may be 0 before its
                    // first measure pass.
                    if (parentLayoutParams.width > 0)
                    {
                        // E.g. width 600, ratio 0.5, padding 20: 600*0.5-20 = 280.
                        parentTotalWidth = parentLayoutParams.width * widthRatio - paddingWidth;
                    }
                    else
                    {
                        parentTotalWidth = parent.getMeasuredWidth() * widthRatio - paddingWidth;
                    }

                    if (parentLayoutParams.height > 0)
                    {
                        parentTotalHeight = parentLayoutParams.height * heightRatio - paddingHeight;
                    }
                    else
                    {
                        parentTotalHeight = parent.getMeasuredHeight() * heightRatio - paddingHeight;
                    }

                    // Confinement only shrinks the spec, never enlarges it; a result of 0 or less
                    // is ignored.
                    if (parentTotalWidth > 0d && wSpec > parentTotalWidth)
                    {
                        wSpec = parentTotalWidth;
                    }

                    if (parentTotalHeight > 0d && hSpec > parentTotalHeight)
                    {
                        hSpec = parentTotalHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            // Fit to scaling parameter by altering the values of ImageView
            // Scaling is done by multiplying every value by the same scale factor for ALL
            if (scaleByWidth && scaleByHeight)
            {
                double intrDWidth = d.getIntrinsicWidth(); // size of the Drawable set to the ImageView
                double intrDHeight = d.getIntrinsicHeight();

                // Drawables without an intrinsic size, such as color drawables, report -1;
                // ImageView's own measuring is then used.
                if (intrDWidth > 0d && intrDHeight > 0d)
                {
                    // The smaller scale fits both sides: box 400x300 and drawable 200x100 give
                    // scales 2 and 3, so 2 wins and the result is 400x200.
                    double scale = Math.min(Math.abs(wSpec / intrDWidth), Math.abs(hSpec / intrDHeight));

                    // Adding 0.5 before the int cast rounds to nearest for positive values.
                    int measureW = (int) (intrDWidth*scale + 0.5f);
                    int measureH = (int) (intrDHeight*scale + 0.5f);

                    // EXACTLY covers the whole view, so padding is added back to the content size.
                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measureW + paddingWidth, MeasureSpec.EXACTLY);
                    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measureH + paddingHeight, MeasureSpec.EXACTLY);

                    super.onMeasure(childWidthMeasureSpec, childHeightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

            }
            else if (scaleByWidth)
            {
                double intrDWidth = d.getIntrinsicWidth(); // size of the Drawable set to the ImageView

                if (intrDWidth > 0d)
                {
                    double intrDHeight = d.getIntrinsicHeight();
                    // Height follows from the width: wSpec 300 and drawable 200x100 give 150 plus
                    // padding. The width spec is passed on unchanged.
                    int measureH = (int) (wSpec * intrDHeight / intrDWidth + 0.5f);

                    int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(measureH + paddingHeight, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, childHeightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (scaleByHeight)
            {
                double intrDHeight = d.getIntrinsicHeight();

                if (intrDHeight > 0d)
                {
                    double intrDWidth = d.getIntrinsicWidth(); // size of the Drawable set to the ImageView
                    // Mirror of scaleByWidth: width follows from hSpec, and the height spec is
                    // passed on unchanged.
                    int measureW = (int) (hSpec * intrDWidth / intrDHeight + 0.5f);

                    int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(measureW + paddingWidth, MeasureSpec.EXACTLY);
                    super.onMeasure(childWidthMeasureSpec, heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else
            { // let ImageView take care of layout_width and layout_height.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    } // end of onMeasure

    /**
     * Read once from XML; final, so changing them needs a new view.
     */
    private final int parentViewId;
    private final boolean scaleByHeight;
    private final boolean scaleByWidth;
    private final double widthRatio;
    private final double heightRatio;
}
