// Stand-in for the Play billing library: the Play Store's billing service is not here.
package com.android.billingclient.api;

// The products the stand-in sells, all subscriptions: id, formatted price, price in micros, currency.
final class Catalogue {
    static final String[][] PRODUCTS = {
        {"monthly", "€2.99", "2990000", "EUR"},
        {"yearly", "€24.99", "24990000", "EUR"},
    };
}
