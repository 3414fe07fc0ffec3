// Stand-in for Google Play Billing's purchases query listener (shrunk names).
package com.android.billingclient.api;

import java.util.List;

public interface h {
    void a(int responseCode, List<g> purchases);
}
