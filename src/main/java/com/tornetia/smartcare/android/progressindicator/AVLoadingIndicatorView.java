/*
 * Draws a three-dot busy animation that keeps redrawing itself. Each draw picks the dot to enlarge
 * from the uptime clock and schedules the next draw one frame later, so the animation needs no
 * timer and no state of its own.
 */
package com.tornetia.smartcare.android.progressindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

/**
 * Busy indicator: three dots in the given color, one of them enlarged in turn while shown.
 */
public class AVLoadingIndicatorView extends View {

	private static final long FRAME_MILLIS = 200;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AVLoadingIndicatorView(Context context, int color) {
		super(context);
		paint.setColor(color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The outer dots sit 3 radii from the centre and reach 4 radii, so width/12 leaves a
		// margin. For example, a 120x60 view gives min(10, 10) = 10, with dots at x = 30, 60 and
		// 90.
		float radius = Math.min(getWidth() / 12f, getHeight() / 6f);
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		// This steps every 200 ms and cycles 0, 1, 2. For example, an uptime of 1000 ms gives 5 %
		// 3 = 2, the right-hand dot.
		int active = (int) ((SystemClock.uptimeMillis() / FRAME_MILLIS) % 3);
		for (int i = 0; i < 3; i++) {
			float scale = i == active ? 1f : 0.6f;
			canvas.drawCircle(centerX + (i - 1) * radius * 3, centerY, radius * scale, paint);
		}
		// Draws the next frame while the view stays visible
		postInvalidateDelayed(FRAME_MILLIS);
	}
}
