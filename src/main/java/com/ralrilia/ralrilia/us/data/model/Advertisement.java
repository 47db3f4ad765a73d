/*
 * Holds the details of one advertisement. All seven fields are set once in the constructor and
 * only read through getters; there are no setters, so a different advertisement means a new
 * instance.
 */
package com.ralrilia.ralrilia.us.data.model;

public class Advertisement {

    private int duration;
    private long endDate;
    private String imageUrl;
    private String redirectUrl;
    private long startDate;
    private String type;
    private boolean isInterstitial;

    /**
     * The parameter order differs from the field order: imageUrl, startDate, endDate, redirectUrl,
     * duration, type, then isInterstitial. Callers must follow it, since several neighbouring
     * arguments share a type.
     */
    public Advertisement(String imageUrl, long startDate, long endDate, String redirectUrl, int duration, String type, boolean isInterstitial) {
        this.imageUrl = imageUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.redirectUrl = redirectUrl;
        this.duration = duration;
        this.type = type;
        this.isInterstitial = isInterstitial;
    }

    public int getDuration() {
        return duration;
    }

    public long getEndDate() {
        return endDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public long getStartDate() {
        return startDate;
    }

    public String getType() {
        return type;
    }

    public boolean isInterstitial() {
        return isInterstitial;
    }
}
