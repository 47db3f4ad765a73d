/*
 * Stand-in billing product details (see IabHelper): the product's formatted price.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class SkuDetails {

    private String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
