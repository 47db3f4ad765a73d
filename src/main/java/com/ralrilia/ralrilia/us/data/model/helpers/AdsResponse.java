/*
 * Unwraps the parsed banner list into Advertisement objects: getAdvertisements builds one per
 * bandeau entry, in server order, and returns an empty list when bandeaux or its list is missing.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.data.model.Advertisement;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class AdsResponse {
    private Ads bandeaux;

    public List<Advertisement> getAdvertisements() {
        List<Advertisement> advertisements = new ArrayList<>();
        if (bandeaux != null && bandeaux.bandeau != null) {
            for (Ad ad : bandeaux.bandeau) {
                Advertisement advertisement = ad.getAdvertisement();
                advertisements.add(advertisement);
            }
        }

        return advertisements;
    }

    private class Ads {
        private List<Ad> bandeau;
    }

    private class Ad {
        private String attachementPath;
        private String startDate;
        private String endDate;
        private String link;
        private int duration;
        private String advertisementType;
        private String bannerType;

        public Advertisement getAdvertisement() {
            // Both stay 0 if parsing fails; if startDate parses but endDate does not, start keeps
            // its parsed value and end stays 0.
            long start = 0;
            long end = 0;

            try {
                start = Commons.DATE_FORMAT.parse(startDate).getTime();
                end = Commons.DATE_FORMAT.parse(endDate).getTime();
            } catch (Exception e) {
                Utils.handleException(e);
            }

            // Only the exact text INTERSTITIAL turns on full-screen mode; any other value, or
            // null, gives false.
            boolean fullScreenMode = "INTERSTITIAL".equals(bannerType);
            // attachementPath is appended to the backoffice base as it stands, with no extra
            // separator.
            return new Advertisement("https://backoffice.example:8443/" + attachementPath, start, end, link, duration, advertisementType, fullScreenMode);
        }
    }
}
