package com.elvavex.iwanfals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that keeps aspect ratio when scaled.
 */

public class AspectRatioImageView extends ImageView {

    /**
     * Bit 0x1 of the adjust attribute adjusts the width and bit 0x2 the height, so a value of 3
     * scales the image to fit both axes.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * This is -1 when the attribute is absent, which turns off the ancestor-size limit in
     * onMeasure.
     */
    private final int targetViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust bound flags: 1 = width, 2 = height
        adjustWidth = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x000) & 0x001) == 0x001;
        adjustHeight = (a.getInt(R.styleable.AspectRatioImageView_adjust, 0x000) & 0x002) == 0x002;
        targetViewId = a.getResourceId(R.styleable.AspectRatioImageView_targetView, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // This must come after the last read, because the TypedArray cannot be used once recycled.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get the padding.
        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        // Get the desired area size.
        double areaWidth = ((double) MeasureSpec.getSize(widthMeasureSpec)) - hPadding;
        double areaHeight = ((double) MeasureSpec.getSize(heightMeasureSpec)) - vPadding;

        boolean done = false;
        
        // if adjusting to target view size, exclude padding
        if (targetViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View targetView = null;
            // The search starts at the direct parent, so this view never matches itself, and the
            // nearest matching ancestor wins.
            // The window root's parent is not a View, so the walk ends there.
            for (ViewParent walker = getParent(); walker instanceof View; walker = walker.getParent())
            {
                if (((View) walker).getId() == targetViewId) {
                    targetView = (View) walker;
                    break;
                }
            }
            
            if (targetView != null) {
                ViewGroup.LayoutParams params = targetView.getLayoutParams();
                if (params != null) {
                    double targetWidth;
                    // A fixed layout size wins. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are not
                    // positive, so the measured size is used instead.
                    if (params.width > 0) {
                        targetWidth = (double) params.width;
                    }
                    else {
                        targetWidth = (double) targetView.getMeasuredWidth();
                    }
                    // For example, a target 600 wide with widthRatio 0.5 and 20 px of padding
                    // leaves 280 px.
                    targetWidth *= widthRatio;
                    targetWidth -= hPadding;
        
                    double targetHeight;
                    if (params.height > 0) {
                        targetHeight = (double) params.height;
                    }
                    else {
                        targetHeight = (double) targetView.getMeasuredHeight();
                    }
                    targetHeight *= heightRatio;
                    targetHeight -= vPadding;

                    // The target can only shrink the area, never grow it. A non-positive target
                    // size leaves the spec size in place.
                    if (targetWidth > 0 && areaWidth > targetWidth) {
                        areaWidth = targetWidth;
                    }
                    if (targetHeight > 0 && areaHeight > targetHeight) {
                        areaHeight = targetHeight;
                    }
                }
            }
        }
            
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();

                // Check for divide by zero error
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scale to fit the area on both axes
                    double scale = Math.min(Math.abs(areaWidth / intrinsicWidth), Math.abs(areaHeight / intrinsicHeight));
                    // Adding 0.5 before the int cast rounds to the nearest pixel. Both specs
                    // become EXACTLY, so the parent's modes are ignored.
                    widthSize = (int) (intrinsicWidth * scale + 0.5) + hPadding;
                    heightSize = (int) (intrinsicHeight * scale + 0.5) + vPadding;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
                    done = true;
                }
            }
            else if (adjustWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                
                // Check for divide by zero error
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();

                    // Calculate the ratio
                    double ratio = areaWidth * intrinsicHeight / intrinsicWidth;

                    // Allow super to deal with the mode that has been set for the width.
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (ratio + 0.5) + vPadding, MeasureSpec.EXACTLY));
                    done = true;
                }
            }
            else if (adjustHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                
                // Check for divide by zero error
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();

                    // Calculate the ratio
                    double ratio = areaHeight * intrinsicWidth / intrinsicHeight;

                    // Allow super to deal with the mode that has been set for the height.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (ratio + 0.5) + hPadding, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    done = true;
                }
            }
        }

        // This path runs when there is no drawable, no adjust flag, or a non-positive intrinsic
        // size; a ColorDrawable reports -1.
        if (!done) {
            // Fall back on the default implementation
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
