/*
 * Tracks where a page sits in a repeating cycle from 0 up to the ad interval, where reaching the
 * interval marks an ad slot. A non-positive interval disables ads, and every method then returns
 * -1 or false.
 */
package com.ralnotor.troposphere.layer;

/**
 * Helper class to determine ad position in layer
 */
class AdPositioner {
    private int mAdInterval;

    AdPositioner(int adInterval) {
        this.mAdInterval = adInterval;
    }

    int getInitialPosition() {
        if (mAdInterval > 0) {
            return (int) Math.ceil((double) mAdInterval / 2);
        } else {
            return -1;
        }
    }

    int getNextPosition(int position) {
        if (mAdInterval <= 0) return -1;
        // Wraps after the interval: with interval 3, successive positions run 1, 2, 3, 0, 1.
        return position + 1 > mAdInterval ? 0 : position + 1;
    }

    boolean isAdPosition(int position) {
        return position == mAdInterval && mAdInterval > 0;
    }

    int getPrevPosition(int position) {
        if (mAdInterval <= 0) return -1;
        return position == 0 ? mAdInterval : position - 1;
    }
}
