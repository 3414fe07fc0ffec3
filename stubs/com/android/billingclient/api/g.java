// Stand-in for Google Play Billing's purchase (shrunk names): a() the sku, d() the token.
package com.android.billingclient.api;

public class g {
    private String sku;
    private String token;

    public g(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String a() {
        return sku;
    }

    public String d() {
        return token;
    }
}
