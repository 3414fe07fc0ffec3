// Stand-in for Google Play Billing's purchases updated listener (shrunk names).
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void a(int responseCode, List<g> purchases);
}
