// Stand-in for Google Mobile Ads' ad request and its builder: not the real SDK.
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        /**
         * The id is dropped here; the SDK's builder records it on the request.
         */
        public Builder addTestDevice(String testDeviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
