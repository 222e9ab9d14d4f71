/** Stand-in for the Google Mobile Ads SDK (ad service not rebuilt): a banner request holding its custom targeting extras. */
package com.google.android.gms.ads.doubleclick;

import android.os.Bundle;

public final class PublisherAdRequest {
    final Bundle extras;

    private PublisherAdRequest(Bundle extras) {
        this.extras = extras;
    }

    public static final class Builder {
        private final Bundle extras = new Bundle();

        public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle networkExtras) {
            extras.putAll(networkExtras);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(new Bundle(extras));
        }
    }
}
