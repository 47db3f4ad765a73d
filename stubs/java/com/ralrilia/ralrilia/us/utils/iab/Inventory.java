/*
 * Stand-in billing inventory (see IabHelper): no store answers, so it holds no product details
 * and owns no purchase.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class Inventory {

    public SkuDetails getSkuDetails(String sku) {
        return null;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return false;
    }

    public boolean hasDetails(String sku) {
        return false;
    }
}
