package com.wellaren.view.observablescrollview;

/** Which way the content moved while the finger was down. */
public enum ScrollState {
    STOP, UP, DOWN
}
