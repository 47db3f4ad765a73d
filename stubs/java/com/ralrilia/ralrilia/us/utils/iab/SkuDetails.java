/*
 * Stand-in billing product details (see IabHelper): the product's formatted price, which no store
 * gives here.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class SkuDetails {

    public String getPrice() {
        return null;
    }
}
