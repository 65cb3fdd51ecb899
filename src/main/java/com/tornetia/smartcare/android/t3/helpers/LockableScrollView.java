/*
 * A ScrollView with a flag that, when cleared, makes it refuse touches on its own surface and stop
 * taking touches away from its children. Every constructor sets the flag, so the starting state is
 * the same however the view is built.
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched off. It starts enabled.
 */
public class LockableScrollView extends ScrollView
{
	/**
	 * Read on every touch event, so a change in mid-gesture affects only the events that follow.
	 */
	private boolean scrollable;
	
    public LockableScrollView(Context context) 
    {
        super(context);
        scrollable = true;
    }
    
    public LockableScrollView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        scrollable = true;
    }
    
    public LockableScrollView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        scrollable = true;
    }
    
    public void setIsScrollable(boolean b) 
    {
    	scrollable = b;
    }
    
    public boolean getIsScrollable()
    {
    	return scrollable;
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent ev) 
    {
        // Only DOWN and UP are gated. MOVE, CANCEL and every other action always reach the base
        // class.
        switch (ev.getAction()) 
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_UP:
        	// While disabled, refusing ACTION_DOWN means the rest of that gesture is normally not
        	// delivered here, so it does not scroll.
        	if (scrollable)
        	{
        		return super.onTouchEvent(ev);
        	}
        	else
        	{
        		return false;
        	}
        // Moves pass through even while disabled. It is the refused DOWN that normally keeps them
        // from arriving.
        default:
        	return super.onTouchEvent(ev);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) 
    {
    	// While disabled, touches are never intercepted, so child views receive them.
    	if (scrollable)
    	{
    		return super.onInterceptTouchEvent(ev);
    	}
    	else
    	{
    		return false;
    	}
    }
}
