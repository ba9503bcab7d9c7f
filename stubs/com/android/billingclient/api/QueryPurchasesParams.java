// Stand-in for the Play billing library: the Play Store's billing service is not here.
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        /**
         * Ignored; the Play library's build() requires it.
         */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
