/*
 * Converts between raw pixels and density-scaled units using the display density, which is read
 * once when the converter is built.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;

public final class PixelConverter
{
	private final float density;

	public PixelConverter(Context context)
	{
		if (context == null)
		{
			throw new IllegalArgumentException("context is null");
		}

		float density = context.getResources().getDisplayMetrics().density;

		// Also catches NaN, because NaN > 0 is false; any such density falls back to 1.
		if (!(density > 0.0f))
		{
			density = 1.0f;
		}

		this.density = density;
	}

	public int toScaled(int px)
	{
		// With a density of 2.0, 75 px becomes 37.5, which rounds to 38.
		return Math.round(px / this.density);
	}

	public int toUnscaled(int px)
	{
		return Math.round(px * this.density);
	}
}
