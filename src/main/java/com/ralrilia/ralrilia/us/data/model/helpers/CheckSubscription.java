/*
 * Holds the parsed subscription check: the list of subscribed periods and the free_month strings.
 * Period uses DATE_FORMAT, which reads month/year text, to parse its bounds.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.List;

public class CheckSubscription {
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM/yyyy");
    private List<Period> subscriptions;
    @SerializedName("free_month")
    private List<String> freeMonths;

    public List<String> getFreeMonths() {
        return freeMonths;
    }

    public List<Period> getSubscriptions() {
        return subscriptions;
    }
}
