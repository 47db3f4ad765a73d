/*
 * Turns one parsed month publication into app models. The reply nests Publications, Publication,
 * Elements and a list of Element. Each public method walks that list, keeps only elements whose
 * typeElement matches the wanted DayType, and delegates to Element, which recurses through nested
 * Items. COV elements give the cover, DAY elements the days, and DAY and SPM elements the prayers
 * and resources. formatResourcesPath rewrites file names in place, so callers that want full paths
 * from getDays, getPrayers, getSpecialMenu or getResources must call it first, and only once,
 * since each call prefixes again.
 */
package com.ralrilia.ralrilia.us.data.model.helpers;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.data.model.Cover;
import com.ralrilia.ralrilia.us.data.model.Day;
import com.ralrilia.ralrilia.us.data.model.DayType;
import com.ralrilia.ralrilia.us.data.model.MiniPrayer;
import com.ralrilia.ralrilia.us.data.model.Prayer;
import com.ralrilia.ralrilia.us.data.model.PrayerType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class MainResponse {

    private Publications publications;

    /**
     * COV elements are skipped here because getCover builds the cover path itself.
     */
    public void formatResourcesPath(String subChannel) {
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {
            for (Element element : publications.publication.elements.element) {
                if (DayType.DAY.equals(element.getDayType()) || DayType.SPM.equals(element.getDayType())) {
                    element.formatResources(subChannel);
                }
            }
        }
    }

    /**
     * Returns the cover of the first COV element, or null when there is none or any level of the
     * element list is missing.
     */
    public Cover getCover(String subChannel) {
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {
            for (Element element : publications.publication.elements.element) {
                if (DayType.COV.equals(element.getDayType())) {
                    return element.getCover(subChannel);
                }
            }
        }

        return null;
    }

    /**
     * Builds one Day per DAY element in list order, each stamped with the given update time and
     * month id; SPM elements are left to getSpecialMenu.
     */
    public List<Day> getDays(long updateTimestamp, long monthId) {
        List<Day> days = new ArrayList<>();
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {

            for (Element element : publications.publication.elements.element) {
                if (DayType.DAY.equals(element.getDayType())) {
                    Day day = element.getDay(updateTimestamp, monthId);
                    days.add(day);
                }
            }
        }

        return days;
    }

    /**
     * Flattens the prayers of DAY and SPM elements, nested items at every depth included, into one
     * list.
     */
    public List<Prayer> getPrayers(long updateTimestamp, long monthId) {
        List<Prayer> prayers = new ArrayList<>();
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {

            for (Element element : publications.publication.elements.element) {
                if (DayType.DAY.equals(element.getDayType()) || DayType.SPM.equals(element.getDayType())) {
                    prayers.addAll(element.getPrayers(updateTimestamp, monthId));
                }
            }
        }

        return prayers;
    }

    /**
     * Fills the caller's map from file path to server timestamp; paths already in the map keep
     * their value, so the first occurrence wins.
     */
    public void getResources(Map<String, Long> resources) {
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {

            for (Element element : publications.publication.elements.element) {
                if (DayType.DAY.equals(element.getDayType()) || DayType.SPM.equals(element.getDayType())) {
                    element.getResources(resources);
                }
            }
        }
    }

    /**
     * Returns the Day of the first SPM element, with -1 as both update time and month id, or null
     * when there is none.
     */
    public Day getSpecialMenu() {
        if (publications != null && publications.publication != null && publications.publication.elements != null &&
                publications.publication.elements.element != null) {
            for (Element element : publications.publication.elements.element) {
                if (DayType.SPM.equals(element.getDayType())) {
                    return element.getDay(-1, -1);
                }
            }
        }

        return null;
    }

    private class Publications {
        private Publication publication;
    }

    private class Publication {
        private Elements elements;
    }

    private class Elements {
        private List<Element> element;
    }

    /**
     * One publication entry; typeElement decides which DayType it counts as.
     */
    private class Element {
        @SerializedName("typeElement")
        private String type;

        @SerializedName("libelle")
        private String label;

        private long id;

        private String name;

        private String description;

        @SerializedName("dateElement")
        private String date;

        @SerializedName("pieceJointes")
        private Pieces pieces;

        private Items items;

        /**
         * Compares typeElement with the enum constant names exactly; an unknown or null type gives
         * null, which the DayType.X.equals checks never match.
         */
        public DayType getDayType() {
            for (DayType dayType : DayType.values()) {
                if (dayType.toString().equals(type)) {
                    return dayType;
                }
            }

            return null;
        }

        public Cover getCover(String subChannel) {
            Cover cover = new Cover();
            cover.setDescription(description);
            cover.setName(name);

            // Only the first attachment is used, and the focus point is copied only when a
            // coordinate is non-zero, so a 0,0 focus leaves the cover's focus unset.
            if (pieces != null && pieces.piece != null && pieces.piece.length > 0 && pieces.piece[0] != null &&
                    pieces.piece[0].path != null) {
                // For example subChannel abc and path a.jpg give
                // mediaChannels/ANDROID/FR/abc/images/a.jpg.
                cover.setPath(String.format("mediaChannels/ANDROID/FR/%s/images/%s", subChannel, pieces.piece[0].path));
                if (pieces.piece[0].focusX != 0 || pieces.piece[0].focusY != 0) {
                    cover.setFocusX(pieces.piece[0].focusX);
                    cover.setFocusY(pieces.piece[0].focusY);
                }
            }

            return cover;
        }

        public void formatResources(String subChannel) {
            if (items != null && items.item != null) {
                for (Item item : items.item) {
                    item.formatResources(subChannel);
                }
            }
        }

        public Day getDay(long updateTimestamp, long monthId) {
            Day day = new Day();
            day.setMonthId(monthId);
            day.setUpdateTimestamp(updateTimestamp);

            day.setRalriliaId(id);
            day.setLabel(label);
            day.setName(name);

            // A missing date leaves the day, year and month unset; a date that fails to parse is
            // ignored silently.
            if (!TextUtils.isEmpty(date)) {
                try {
                    Date d = Commons.DATE_FORMAT.parse(date);
                    Calendar c = Calendar.getInstance();
                    c.setTime(d);

                    day.setDayOfMonth(c.get(Calendar.DAY_OF_MONTH));
                    day.setYear(c.get(Calendar.YEAR));
                    // Calendar.MONTH is 0-based, so January stores 0.
                    day.setMonthOfYear(c.get(Calendar.MONTH));
                } catch (Exception e) {}
            }

            if (items != null && items.item != null) {
                List<MiniPrayer> prayers = new ArrayList<>();
                for (Item item : items.item) {
                    // Only direct children become mini prayers, and those whose group matches no
                    // PrayerType are dropped.
                    if (item.getType() != Commons.PRAYER_UNDEFINED) {
                        prayers.add(item.getMiniPrayer());
                    }
                }
                // Sorted by MiniPrayer's natural ordering, not by the order the server sent.
                Collections.sort(prayers);
                day.setPrayers(prayers);
            }

            return day;
        }

        public List<Prayer> getPrayers(long updateTimestamp, long monthId) {
            List<Prayer> prayers = new ArrayList<>();
            if (items != null && items.item != null) {
                for (Item item : items.item) {
                    // Top-level items get this element's id as their day id and 0 as parent prayer
                    // id, while nested items carry their parent's id.
                    prayers.addAll(item.getPrayers(updateTimestamp, monthId, id, 0));
                }
            }

            return prayers;
        }

        public void getResources(Map<String, Long> resources) {
            if (items != null && items.item != null) {
                for (Item item : items.item) {
                    item.getResources(resources);
                }
            }
        }
    }

    /**
     * One prayer node, which may hold CSS files, images and nested items of its own.
     */
    private class Item {
        @SerializedName("libelle")
        private String title;

        private String description;

        private ImageList imgList;

        private CSSList cssList;

        @SerializedName("ordre")
        private int order;

        private String fileName;

        @SerializedName("updatedOnTimeStamp")
        private long serverTime;

        private long id;

        private Items items;

        private Identifier itemGroup;

        /**
         * Finds the PrayerType whose id equals itemGroup.id and returns its value; a MENU whose
         * first child is an MP3 item reports MENU_MP3 instead, with later children not checked. No
         * group or no matching id gives PRAYER_UNDEFINED. Nothing is cached, so each call repeats
         * the lookup and, for menus, the first child's.
         */
        private int getType() {
            if (itemGroup != null) {
                for (PrayerType type : PrayerType.values()) {
                    if (type.getId() == itemGroup.id) {
                        if (type == PrayerType.MENU && items != null && items.item != null && items.item.size() > 0 && items.item.get(0).getType() == PrayerType.MP3.getValue()) {
                            return PrayerType.MENU_MP3.getValue();
                        }
                        return type.getValue();
                    }
                }
            }

            return Commons.PRAYER_UNDEFINED;
        }

        public void formatResources(String subChannel) {
            if (!TextUtils.isEmpty(fileName)) {
                // The folder follows the type: mp3, pdf or images for those three, and html for
                // every other case, menus and undefined items included.
                if (getType() == PrayerType.MP3.getValue()) {
                    fileName = String.format("mediaChannels/ANDROID/FR/%s/mp3/%s", subChannel, fileName);
                } else if (getType() == PrayerType.PDF.getValue()) {
                    fileName = String.format("mediaChannels/ANDROID/FR/%s/pdf/%s", subChannel, fileName);
                } else if (getType() == PrayerType.ART_COMMENTARY.getValue()) {
                    fileName = String.format("mediaChannels/ANDROID/FR/%s/images/%s", subChannel, fileName);
                } else {
                    fileName = String.format("mediaChannels/ANDROID/FR/%s/html/%s", subChannel, fileName);
                }
            }

            // CSS and image files always go under html, whatever the item type.
            if (cssList != null && cssList.css != null) {
                for (Resource resource : cssList.css) {
                    if (!TextUtils.isEmpty(resource.fileName)) {
                        resource.fileName = String.format("mediaChannels/ANDROID/FR/%s/html/%s", subChannel, resource.fileName);
                    }
                }
            }

            if (imgList != null && imgList.img != null) {
                for (Resource resource : imgList.img) {
                    if (!TextUtils.isEmpty(resource.fileName)) {
                        resource.fileName = String.format("mediaChannels/ANDROID/FR/%s/html/%s", subChannel, resource.fileName);
                    }
                }
            }

            // Children are rewritten recursively, each by its own type.
            if (items != null && items.item != null) {
                for (Item item : items.item) {
                    item.formatResources(subChannel);
                }
            }
        }

        public MiniPrayer getMiniPrayer() {
            MiniPrayer prayer = new MiniPrayer();
            prayer.setRalriliaId(id);

            prayer.setTitle(title);
            prayer.setFileName(fileName);

            prayer.setType(getType());

            prayer.setPosition(order);
            return prayer;
        }

        public List<Prayer> getPrayers(long updateTimestamp, long monthId, long parentMenuId, long parentPrayerId) {
            List<Prayer> prayers = new ArrayList<>();

            // An item of unknown type is dropped together with its whole subtree.
            if (getType() != Commons.PRAYER_UNDEFINED) {
                prayers.add(getPrayer(updateTimestamp, monthId, parentMenuId, parentPrayerId));

                if (items != null && items.item != null) {
                    for (Item item : items.item) {
                        // Children keep the same day id but take this item's id as parent prayer
                        // id, so the list runs in pre-order: this item first, then each child's
                        // subtree.
                        prayers.addAll(item.getPrayers(updateTimestamp, monthId, parentMenuId, id));
                    }
                }
            }

            return prayers;
        }

        /**
         * Unlike getPrayers, this ignores the item type, so items of unknown type still add their
         * files, and it recurses through every child.
         */
        public void getResources(Map<String, Long> resources) {
            // Only the first timestamp seen for a path is kept; a later duplicate with another
            // time does not replace it.
            if (!TextUtils.isEmpty(fileName) && !resources.containsKey(fileName)) {
                resources.put(fileName, serverTime);
            }

            if (cssList != null && cssList.css != null) {
                for (Resource resource : cssList.css) {
                    if (!TextUtils.isEmpty(resource.fileName) && !resources.containsKey(resource.fileName)) {
                        resources.put(resource.fileName, resource.serverTime);
                    }
                }
            }

            if (imgList != null && imgList.img != null) {
                for (Resource resource : imgList.img) {
                    if (!TextUtils.isEmpty(resource.fileName) && !resources.containsKey(resource.fileName)) {
                        resources.put(resource.fileName, resource.serverTime);
                    }
                }
            }

            if (items != null && items.item != null) {
                for (Item item : items.item) {
                    item.getResources(resources);
                }
            }
        }

        /**
         * Its sub-prayer list holds only direct children of known type, sorted, while deeper
         * levels appear as separate Prayer entries from getPrayers.
         */
        private Prayer getPrayer(long updateTimestamp, long monthId, long parentMenuId, long parentPrayerId) {
            Prayer prayer = new Prayer();
            prayer.setRalriliaId(id);
            prayer.setUpdateTimestamp(updateTimestamp);
            prayer.setMonthId(monthId);
            prayer.setDescription(description);
            prayer.setDayRalriliaId(parentMenuId);
            prayer.setParentPrayerRalriliaId(parentPrayerId);

            prayer.setTitle(title);
            prayer.setFileName(fileName);

            prayer.setPosition(order);

            prayer.setType(getType());

            if (items != null && items.item != null) {
                List<MiniPrayer> prayers = new ArrayList<>();
                for (Item item : items.item) {
                    if (item.getType() != Commons.PRAYER_UNDEFINED) {
                        prayers.add(item.getMiniPrayer());
                    }
                }
                Collections.sort(prayers);
                prayer.setSubPrayers(prayers);
            }

            return prayer;
        }
    }

    private class CSSList {
        private List<Resource> css;
    }

    private class ImageList {
        private List<Resource> img;
    }

    /**
     * A CSS or image file with its own server update time, used as its map value in getResources.
     */
    private class Resource {
        private String fileName;

        @SerializedName("updatedOnTimeStamp")
        private long serverTime;
    }

    private class Items {
        private List<Item> item;
    }

    /**
     * Group id compared with PrayerType.getId in getType.
     */
    private class Identifier {
        private int id;
    }

    private class Pieces {
        @SerializedName("pieceJointe")
        private Piece[] piece;
    }

    private class Piece {
        @SerializedName("name")
        private String path;
        @SerializedName("focusXpos")
        private float focusX;
        @SerializedName("focusYpos")
        private float focusY;
    }
}
