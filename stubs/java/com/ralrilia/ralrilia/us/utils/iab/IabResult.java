/*
 * Stand-in billing result (see IabHelper): a response code, 0 meaning success, and its message.
 */
package com.ralrilia.ralrilia.us.utils.iab;

public class IabResult {

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (" + mResponse + ")";
    }
}
