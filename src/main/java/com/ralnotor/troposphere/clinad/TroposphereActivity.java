/*
 * Subclass of com.ralnotor.troposphere.TroposphereActivity, adding no members of its own.
 */
package com.ralnotor.troposphere.clinad;

public class TroposphereActivity extends com.ralnotor.troposphere.TroposphereActivity {
}
