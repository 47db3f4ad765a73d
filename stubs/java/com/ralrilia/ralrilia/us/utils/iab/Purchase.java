/*
 * Stand-in billing purchase (see IabHelper): the token and time of an owned product. The stand-in
 * never owns one, so both are empty.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class Purchase {

    public String getToken() {
        return null;
    }

    public long getPurchaseTime() {
        return 0;
    }
}
