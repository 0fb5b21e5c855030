/*
 * Copies the canvas's maximum bitmap size into TextureLimits on the first draw, then turns its own
 * drawing off.
 */
package com.norridex.de.passaros.offline.bara;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // LinearLayout skips onDraw by default, so drawing is enabled to take the reading.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas c) {
        super.onDraw(c);
        if (Build.VERSION.SDK_INT >= 14 && c.isHardwareAccelerated()) {
            TextureLimits.maxWidth = c.getMaximumBitmapWidth();
            TextureLimits.maxHeight = c.getMaximumBitmapHeight();
        }

        // Later draws skip onDraw, so limits are read once; a first draw without hardware
        // acceleration leaves them unset.
        setWillNotDraw(true);
    }

}
