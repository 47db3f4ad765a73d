/*
 * Holds a server reply's data, message and numeric status.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

public class ForgotPasswordResponse {
    private String data;
    private String message;
    private int status;

    public String getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }

    public boolean isCorrect() {
        // Success needs a positive status whose decimal text starts with 20: 200 and 201 pass,
        // while 2, 404 and 2000 give 2, 404 and 2000 as text, so only 2000 also passes.
        return status > 0 && String.valueOf(status).startsWith("20");
    }
}
