package com.android.billingclient.api;

import java.util.List;

// Stand-in for the Play billing library: the Play Store's billing service is not here.
public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
