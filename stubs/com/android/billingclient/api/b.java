// Stand-in for Google Play Billing's client (shrunk names as the app calls them): not the real library.
// It answers unpaid: it connects with 0, knows no purchases, and a launched purchase is never delivered.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

public class b {

    public static Builder a(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder a(i listener) {
            return this;
        }

        public b a() {
            return new b();
        }
    }

    public void a(d listener) {
        listener.a(0);
    }

    public void a(String skuType, h listener) {
        listener.a(0, new ArrayList<g>());
    }

    public int a(Activity activity, e params) {
        return 0;
    }
}
