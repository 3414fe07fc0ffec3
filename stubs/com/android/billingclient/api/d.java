// Stand-in for Google Play Billing's state listener (shrunk names): a() disconnected, a(int) setup finished.
package com.android.billingclient.api;

public interface d {
    void a();

    void a(int responseCode);
}
