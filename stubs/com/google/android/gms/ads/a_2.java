// Stand-in for Google Mobile Ads' listener (shrunk names): a() loaded, a(int) failed, b() opened, c() closed, d() left.
package com.google.android.gms.ads;

public class a_2 {
    public void a() {
    }

    public void a(int errorCode) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }
}
