/*
 * Subclasses the dot indicator with a transparent paint and an empty onDraw. It keeps its layout
 * space but never paints, and because the parent's onDraw never runs it never schedules redraws
 * either.
 */
package com.tornetia.smartcare.android.t3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.tornetia.smartcare.android.progressindicator.AVLoadingIndicatorView;

/**
 * Indicator that draws nothing, used where the animated indicator is not supported.
 */
public class AVNullView extends AVLoadingIndicatorView {

    public AVNullView(Context context) {
        super(context, Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
    }
}
