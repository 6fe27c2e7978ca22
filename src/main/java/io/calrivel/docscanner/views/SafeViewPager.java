/*
 * Passes touch interception and touch handling to the superclass, prints any Exception either one
 * throws, and then returns true, reporting the event as intercepted or consumed.
 */
package io.calrivel.docscanner.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.g.v;
import android.view.MotionEvent;

/**
 * Pager that catches exceptions thrown while handling touch events.
 */
public class SafeViewPager extends v {

    public SafeViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {
            // After a failure, returning true claims the event instead of passing it on.
            e.printStackTrace();
        }
        return true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return true;
    }
}
