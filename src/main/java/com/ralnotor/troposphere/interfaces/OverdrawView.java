package com.ralnotor.troposphere.interfaces;

/**
 * A page view that keeps room at its bottom for views docked over it.
 */
public interface OverdrawView {
    void setBottomOverdraw(int px);
}
