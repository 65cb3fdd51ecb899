/*
 * Extends ScrollView only to pass every change of scroll position to one registered listener. It
 * hands over itself with the new and old offsets.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that tells a listener of every scroll, so the EULA dialog can see when the end is
 * reached.
 */
public class EulaScrollView extends ScrollView
{
	public interface ScrollViewListener
	{
		void onScrollChanged(EulaScrollView scrollView, int x, int y, int oldx, int oldy);
	}

	/**
	 * Holds a single listener: setting another replaces it, and setting null stops the forwarding.
	 */
	private ScrollViewListener scrollViewListener;

	public EulaScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener)
	{
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy)
	{
		// The base class updates first, so the view's scroll state is already current when the
		// listener runs.
		super.onScrollChanged(x, y, oldx, oldy);
		if (scrollViewListener != null)
		{
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
