/*
 * Parses a subscription period's started_on and expires_on text with CheckSubscription.DATE_FORMAT
 * into millisecond bounds.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import com.google.gson.annotations.SerializedName;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.concurrent.TimeUnit;

public class Period {
    @SerializedName("started_on")
    private String validFrom;
    @SerializedName("expires_on")
    private String validTo;

    // The period is widened by two days on each side
    public long getValidFrom() {
        // On a parse failure from stays Long.MAX_VALUE and getValidTo's to stays Long.MIN_VALUE,
        // so a failed parse gives a range no instant fits in.
        long from = Long.MAX_VALUE;
        try {
            from = CheckSubscription.DATE_FORMAT.parse(validFrom).getTime();
            from -= TimeUnit.DAYS.toMillis(2);
        } catch (Exception e) {
            Utils.handleException(e);
        }

        return from;
    }

    public long getValidTo() {
        long to = Long.MIN_VALUE;
        try {
            // With the MM/yyyy format the date parses to midnight on the first of that month, so
            // to ends two days after the expiry month starts, not after it ends.
            to = CheckSubscription.DATE_FORMAT.parse(validTo).getTime();
            to += TimeUnit.DAYS.toMillis(2);
        } catch (Exception e) {
            Utils.handleException(e);
        }

        return to;
    }
}
