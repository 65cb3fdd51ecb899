/*
 * Relative layout that, whenever its own size changes, makes an attached list view redraw its
 * rows.
 */
package com.tornetia.smartcare.android.t3.views;

import android.content.Context;
import android.widget.ListView;
import android.widget.RelativeLayout;

public class ResizableRelativeLayout extends RelativeLayout {

    private ListView menu;

    public ResizableRelativeLayout(Context context) {
        super(context);
    }

    public void setMenu(ListView menu) {
        this.menu = menu;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (menu != null) {
            // With no menu set, a resize does nothing extra. Otherwise the redraw is queued to run
            // later on the UI thread instead of inside the size-change callback.
            post(new Runnable() {
                @Override
                public void run() {
                    menu.invalidateViews();
                }
            });
        }
    }
}
