// Stand-in for Google Mobile Ads' interstitial (shrunk names as the app calls them): not the real SDK.
// A load succeeds at once; a shown interstitial is closed at once (listener c()).
package com.google.android.gms.ads;

import android.content.Context;

public class g {
    private a_2 listener = new a_2();
    private boolean loaded;

    public g(Context context) {
    }

    public void a(String adUnitId) {
    }

    public void a(a_2 listener) {
        this.listener = listener;
    }

    public void a(c_2 request) {
        loaded = true;
        listener.a();
    }

    public boolean a() {
        return loaded;
    }

    public void b() {
        listener.c();
    }
}
