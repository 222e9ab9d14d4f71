package com.ralnotor.troposphere.interfaces;

/**
 * Takes the back presses of the activity while it is its back handler.
 */
public interface BackHandler {
    void backPressed();
}
