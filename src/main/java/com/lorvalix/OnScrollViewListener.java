package com.lorvalix;

/**
 * Receives the scroll-position changes that ExampleScrollView forwards.
 */
public interface OnScrollViewListener {
	void onScrollChanged(ExampleScrollView v, int l, int t, int oldl, int oldt);
}
