/*
 * Reports touch gestures on the list to an optional callbacks object before the list itself
 * handles them. A down event records the finger's y and announces the gesture, and each move
 * reports the current vertical scroll offset. An up or cancel compares the last y with the
 * recorded one to tell which way the finger went.
 */
package com.wellaren.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView that tells its callbacks when a finger goes down and, when it lifts, which way it
 * moved the list.
 */
public class ObservableListView extends ListView {
    private ObservableScrollViewCallbacks callbacks;
    private float downY;

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    callbacks.onDownMotionEvent();
                    break;
                case MotionEvent.ACTION_MOVE:
                    callbacks.onScrollChanged(computeVerticalScrollOffset(), false, true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float moved = ev.getY() - downY;
                    // A finger going from y 400 to 150 gives moved -250 and UP; an unmoved finger
                    // gives STOP.
                    callbacks.onUpOrCancelMotionEvent(moved < 0 ? ScrollState.UP : moved > 0 ? ScrollState.DOWN : ScrollState.STOP);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
