/** Stand-in for the Google Mobile Ads SDK (ad service not rebuilt): names the network whose extras a request carries. */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
