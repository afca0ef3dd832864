/*
 * Stand-in for Android-ObservableScrollView, which no registry serves: the direction of a scroll
 * gesture.
 */
package com.github.ksoichiro.android.observablescrollview;

public enum ScrollState {
    STOP, UP, DOWN
}
