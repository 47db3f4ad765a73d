/*
 * Converts the published-month list into Month models, each with its own Cover. getMonths returns
 * null, not an empty list, when the wrapper or its list is missing, and otherwise one Month per
 * entry in server order. The cover image path uses year and monthNum as its folder name.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import com.google.gson.annotations.SerializedName;
import com.ralrilia.ralrilia.us.data.model.Cover;
import com.ralrilia.ralrilia.us.data.model.Month;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MonthsResponse {
    @SerializedName("publicationPubliees")
    private Publication publications;

    public List<Month> getMonths() {
        if (publications != null && publications.publication != null) {
            List<Month> months = new ArrayList<>();
            for (MonthResponse monthResponse : publications.publication) {
                Month month = monthResponse.getMonth();
                months.add(month);
            }

            return months;
        }

        return null;
    }

    private class Publication {
        @SerializedName("publicationPubliee")
        private List<MonthResponse> publication;
    }

    private class MonthResponse {
        private int vol;
        private int no;
        private String month;
        private int monthNum;
        private int year;
        @SerializedName("android_product_id")
        private String productId;
        private String coverFile;
        private String coverName;
        @SerializedName("focusXpos")
        private float focusX;
        @SerializedName("focusYpos")
        private float focusY;
        @SerializedName("coverUpdatedOnTimeStamp")
        private long coverServerTime;
        @SerializedName("updatedOnTimeStamp")
        private long serverTime;

        public Month getMonth() {
            Month month = new Month();

            Cover cover = new Cover();
            cover.setName(coverName);
            // A 0,0 focus leaves the cover's focus unset.
            if (focusX != 0 || focusY != 0) {
                cover.setFocusX(focusX);
                cover.setFocusY(focusY);
            }
            cover.setServerTime(coverServerTime);

            month.setCover(cover);

            // Clearing the fields first zeroes the time of day, so the timestamp is midnight on
            // the first of the month in the default time zone. monthNum is 1-based and Calendar
            // months are 0-based: 3 becomes Calendar.MARCH.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(year, monthNum - 1, 1);

            month.setMonthTimestamp(c.getTimeInMillis());
            month.setYear(year);
            // Needs the month name to be present; a missing name makes toLowerCase throw a
            // NullPointerException.
            month.setMonth(this.month.toLowerCase());
            month.setProductId(productId);
            month.setMonthNumber(monthNum);
            month.setVol(vol);
            month.setNo(no);
            month.setServerTime(serverTime);

            // Without coverFile the cover gets no path.
            if (coverFile != null) {
                // monthNum is not zero-padded, so March gives a folder ending in _3.
                String subChannel = year + "_" + monthNum;
                cover.setPath(String.format("mediaChannels/ANDROID/FR/%s/images/%s", subChannel, coverFile));
            }

            return month;
        }
    }
}
