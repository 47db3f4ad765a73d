/*
 * Maps a day row between the database and memory. newInstance reads a Cursor through
 * DatabaseHelper.getHashtable, parsing each numeric column only when its text is non-empty, so
 * absent columns stay 0. getContentValues writes the fields back under the same column names. The
 * prayers list is stored as a JSON array of MiniPrayer through Ralrilia.GSON, and Month also
 * embeds a whole Day as JSON in its special_menu column.
 */
package com.ralrilia.ralrilia.us.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Day entity class.
 */
public class Day {

    private int dayOfMonth, monthOfYear, year;
    /**
     * Stays null when the prayers column is empty. When loaded, it comes from Arrays.asList, so it
     * is fixed-size and add or remove throws UnsupportedOperationException.
     */
    private List<MiniPrayer> prayers;
    private String label, name;
    private long id, ralriliaId, monthId, updateTimestamp;

    public static Day newInstance(Cursor cursor) {
        Hashtable<String, String> values = DatabaseHelper.getHashtable(cursor);
        Day day = new Day();
        day.label = values.get("label");
        day.name = values.get("name");
        String sId = values.get("_id");
        // Only emptiness is checked; non-numeric text reaches Long.parseLong and throws
        // NumberFormatException out of newInstance.
        if (!TextUtils.isEmpty(sId))
            day.id = Long.parseLong(sId);
        String sRalriliaId = values.get("ralrilia_id");
        if (!TextUtils.isEmpty(sRalriliaId))
            day.ralriliaId = Long.parseLong(sRalriliaId);
        String sMonthId = values.get("month_id");
        if (!TextUtils.isEmpty(sMonthId))
            day.monthId = Long.parseLong(sMonthId);
        String sDayOfMonth = values.get("day_of_month");
        if (!TextUtils.isEmpty(sDayOfMonth))
            day.dayOfMonth = Integer.parseInt(sDayOfMonth);
        String sMonth = values.get("month_of_year");
        if (!TextUtils.isEmpty(sMonth))
            day.monthOfYear = Integer.parseInt(sMonth);
        String sYear = values.get("year");
        if (!TextUtils.isEmpty(sYear))
            day.year = Integer.parseInt(sYear);
        String sUpdateTimestamp = values.get("update_timestamp");
        if (!TextUtils.isEmpty(sUpdateTimestamp))
            day.updateTimestamp = Long.parseLong(sUpdateTimestamp);
        String sPrayers = values.get("prayers");
        if (!TextUtils.isEmpty(sPrayers)) {
            // A stored "[]" is non-empty text, so it yields an empty list rather than null.
            MiniPrayer[] subprayers = Ralrilia.GSON.fromJson(sPrayers, MiniPrayer[].class);
            day.prayers = Arrays.asList(subprayers);
        }
        return day;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // An id of 0 means the day has no row yet, so _id is left out of the values rather than
        // written as 0. For example, id 42 puts "_id" = 42.
        if (id > 0)
            values.put("_id", id);
        // The remaining scalar columns are always written, so unset values go to the database as 0
        // or null.
        values.put("ralrilia_id", ralriliaId);
        values.put("label", label);
        values.put("name", name);
        values.put("day_of_month", dayOfMonth);
        values.put("month_of_year", monthOfYear);
        values.put("year", year);
        values.put("update_timestamp", updateTimestamp);
        values.put("month_id", monthId);
        // A null list leaves the prayers column out entirely, so an update keeps whatever prayers
        // the row already holds instead of clearing them.
        if (prayers != null)
            values.put("prayers", Ralrilia.GSON.toJson(prayers));
        return values;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public long getRalriliaId() {
        return ralriliaId;
    }

    public long getMonthId() {
        return monthId;
    }

    public int getMonthOfYear() {
        return monthOfYear;
    }

    public String getName() {
        return name;
    }

    public List<MiniPrayer> getPrayers() {
        return prayers;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public int getYear() {
        return year;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRalriliaId(long ralriliaId) {
        this.ralriliaId = ralriliaId;
    }

    public void setMonthId(long monthId) {
        this.monthId = monthId;
    }

    public void setMonthOfYear(int monthOfYear) {
        this.monthOfYear = monthOfYear;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPrayers(List<MiniPrayer> prayers) {
        this.prayers = prayers;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
