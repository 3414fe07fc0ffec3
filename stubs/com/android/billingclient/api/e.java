// Stand-in for Google Play Billing's purchase flow parameters and their builder (shrunk names).
package com.android.billingclient.api;

public class e {

    public static Builder h() {
        return new Builder();
    }

    public static class Builder {
        public Builder a(String sku) {
            return this;
        }

        public Builder b(String skuType) {
            return this;
        }

        /**
         * Both setters ignore their arguments, so this gives params with no sku or type, unlike
         * the library's builder, which keeps them.
         */
        public e a() {
            return new e();
        }
    }
}
