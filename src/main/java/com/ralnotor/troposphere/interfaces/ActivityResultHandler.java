package com.ralnotor.troposphere.interfaces;

import android.content.Intent;

/**
 * Receives the result of an activity started for a request code registered with
 * TroposphereActivity.addActivityResultHandler.
 */
public interface ActivityResultHandler {
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
