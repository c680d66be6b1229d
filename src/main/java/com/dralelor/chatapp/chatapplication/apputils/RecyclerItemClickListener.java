/*
 * Adds item tap and long-press callbacks to a RecyclerView by feeding its intercepted touch events
 * to a GestureDetector. A completed single tap makes onInterceptTouchEvent report the child under
 * the touch to onItemClick and consume the event. A long press is reported to onItemLongClick from
 * the detector's callback.
 */
package com.dralelor.chatapp.chatapplication.apputils;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener clickListener;
    GestureDetector gestureDetector;
    public interface OnItemClickListener{
        void onItemClick(View view, int position);
        void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener){
        clickListener = listener;

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes the detector's onTouchEvent return true on the finger-up of
                // a tap, which is the signal the intercept method waits for.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());

                if(child != null && clickListener  != null){
                    clickListener.onItemLongClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

        View child = rv.findChildViewUnder(e.getX(), e.getY());

        // Because of the order of these checks, the detector only sees events that land on a child
        // while a listener is set.
        if(child != null && clickListener  != null && gestureDetector.onTouchEvent(e)){
            clickListener.onItemClick(child, rv.getChildAdapterPosition(child));
            return true;
        }

        return false;


    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

}
