/*
 * Immutable ad dimensions in dp; for example, width 320 and height 50 print as 320x50.
 */
package com.ralnotor.troposphere.ads;

/**
 * An ad size in dp.
 */
public class AdViewSize {
    public final int width;
    public final int height;

    public AdViewSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
