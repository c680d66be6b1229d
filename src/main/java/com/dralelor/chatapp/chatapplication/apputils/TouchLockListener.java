package com.dralelor.chatapp.chatapplication.apputils;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * Returns true for every event while disabled and false while enabled. setEnabled switches this at
 * runtime.
 */
public class TouchLockListener implements RecyclerView.l {

    boolean enabled = true;

    public TouchLockListener(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean a(RecyclerView view, MotionEvent motionEvent) {
        return !enabled;
    }

    @Override
    public void b(RecyclerView view, MotionEvent motionEvent) { }

    @Override
    public void a(boolean b) { }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

}
