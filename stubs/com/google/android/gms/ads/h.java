// Stand-in for Google Mobile Ads' initialisation (shrunk name): nothing to set up.
package com.google.android.gms.ads;

import android.content.Context;

public class h {
    public static void a(Context context, String appId) {
    }
}
