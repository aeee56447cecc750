package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the SwipeMenuListView library (no registry serves it): one button of a row's menu,
 * with its background, width in pixels and icon.
 */
public class SwipeMenuItem {

    private final Context context;
    Drawable background;
    int width;
    /**
     * Unlike the library, no title, id or title color is kept.
     */
    Drawable icon;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public void setBackground(Drawable background) {
        this.background = background;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setIcon(int resId) {
        this.icon = context.getDrawable(resId);
    }
}
