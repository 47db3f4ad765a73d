/*
 * Wraps the reply's account object and forwards its message and success check, giving null and
 * false when account is absent.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

public class CreateAccountResponse {
    private ForgotPasswordResponse account;

    public String getMessage() {
        return account != null ? account.getMessage() : null;
    }

    public boolean isCorrect() {
        return account != null && account.isCorrect();
    }
}
