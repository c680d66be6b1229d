/*
 * Blocks touches to a RecyclerView's items while disabled: onInterceptTouchEvent claims every
 * event when enabled is false, and the empty onTouchEvent then drops them. setEnabled switches
 * this at any time.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

public class TouchLockListener implements RecyclerView.OnItemTouchListener {

    boolean enabled = true;

    public TouchLockListener(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent motionEvent) {
        return !enabled;
    }

    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
