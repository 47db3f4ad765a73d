/*
 * Maps each kind of prayer item to a server group id, an app-side type code from Commons and a
 * drawable icon. MainResponse compares a parsed group id with getId and stores getValue on the
 * prayers it builds.
 */
package com.ralrilia.ralrilia.us.data.model;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.R;

public enum PrayerType {
    PDF(1250, Commons.PRAYER_PDF, R.drawable.arrow_gray_small),
    MENU(1251, Commons.PRAYER_MENU, R.drawable.more_icon),
    /**
     * MainResponse.Item.getType gives this value not through an id match but when a MENU item's
     * first child is an MP3 item.
     */
    MENU_MP3(Integer.MIN_VALUE, Commons.PRAYER_MENU_MP3, R.drawable.music_icon),//menu that contains mp3 files
    HTML(1252, Commons.PRAYER_HTML, R.drawable.arrow_gray_small),
    MP3(1253, Commons.PRAYER_MP3, R.drawable.play_icon),
    ART_COMMENTARY(444700, Commons.PRAYER_ART_COMMENTARY, R.drawable.art_commentary_icon);

    private int id;
    private int value;
    private int resourceId;

    PrayerType(int id, int value, int resourceId) {
        this.id = id;
        this.value = value;
        this.resourceId = resourceId;
    }

    public int getId() {
        return id;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getValue() {
        return value;
    }
}
