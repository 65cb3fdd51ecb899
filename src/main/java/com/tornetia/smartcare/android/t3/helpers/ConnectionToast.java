/*
 * A full-width horizontal bar, 40 units tall as computed by PixelConverter, with a red background
 * and centered white text saying the connection is lost and being retried. The constructor builds
 * it, and callers toggle it with show() and hide().
 */
package com.tornetia.smartcare.android.t3.helpers;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Toast component which displays when there's no connection to the T3 service.
 */
public class ConnectionToast extends LinearLayout 
{
	private LinearLayout connectionBox;
	/**
	 * basic constructor.
	 * 
	 * @param context The current Android context.
	 */
	public ConnectionToast(Context context) {
		super(context);		
		PixelConverter converter = new PixelConverter(context);
		LayoutParams params = new LayoutParams(
				LayoutParams.FILL_PARENT,
				converter.toUnscaled(40));
		
		this.setLayoutParams(params);
		
		// Both gradient stops are the same opaque red, so the bar renders as a flat color.
		Drawable backgroundImage = new GradientDrawable(
			    Orientation.TOP_BOTTOM, 			    		
			    new int[]{0xffff0000,0xffff0000});
		this.setBackgroundDrawable(backgroundImage);
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER);
		TextView ctext = new TextView(context);
		ctext.setText("No internet connection. Retrying . . .");
		ctext.setTextColor(Color.WHITE);
		this.addView(ctext);		
	}       
    
	/**
	 * Shows the component.
	 */
	public void show() {		
		this.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hides the component.
	 */
	public void hide() {
		// GONE rather than INVISIBLE, so the hidden bar takes up no layout space.
		this.setVisibility(View.GONE);
	}  
}
