package com.wellaren.view.observablescrollview;

public interface ObservableScrollViewCallbacks {

    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    /** UP when the finger moved up (the content scrolled on), DOWN when it moved down. */
    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
