/*
 * Reads a promo-code reply: an error message, a logo file name and a message to display.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class PromoCodeResponse {
    private String message;

    @SerializedName("LOGO1")
    private String logo;

    @SerializedName("MSG1")
    private String messageOne;

    public String getErrorMessage() {
        return message;
    }

    public String getLogo() {
        // The logo name is joined to the promo base URL; an empty or missing name gives null.
        return !TextUtils.isEmpty(logo) ? "http://promo.example/" + logo : null;
    }

    public String getMessage() {
        return messageOne;
    }

    public boolean hasSomethingToDisplay() {
        return !TextUtils.isEmpty(getMessage()) || !TextUtils.isEmpty(getLogo());
    }

    /**
     * Any non-empty message counts as an error, so the code is accepted only when message is empty
     * or absent.
     */
    public boolean isCorrect() {
        return TextUtils.isEmpty(getErrorMessage());
    }
}
