/*
 * Extends ScrollView so that one registered listener hears of each scroll position change, after
 * the base class has handled it.
 */
package com.lorvalix;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ExampleScrollView extends ScrollView {
    private OnScrollViewListener mOnScrollViewListener;

    public ExampleScrollView(Context context) {
        super(context);
    }

    public ExampleScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExampleScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // With no listener set, scrolling behaves as in a plain ScrollView.
        if (mOnScrollViewListener != null) {
            mOnScrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
        }
    }

    public void setOnScrollViewListener(OnScrollViewListener l) {
        // Only one listener is kept; setting another replaces it.
        this.mOnScrollViewListener = l;
    }
}
