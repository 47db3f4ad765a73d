/*
 * Stand-in billing purchase (see IabHelper): the token and time of an owned product.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class Purchase {

    private String mToken;
    private long mPurchaseTime;

    public String getToken() {
        return mToken;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }
}
