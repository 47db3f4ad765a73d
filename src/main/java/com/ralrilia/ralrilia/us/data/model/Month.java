/*
 * Persists a month record. newInstance turns a Cursor row, read through
 * DatabaseHelper.getHashtable, into a Month, and getContentValues turns it back into ContentValues
 * under the same column names. Numeric columns are parsed only when their text is non-empty, so
 * missing ones read as 0. The cover column holds a Cover and special_menu holds a Day, both as
 * JSON through Ralrilia.GSON. is_free_version is stored as Commons.TRUE or Commons.FALSE and read
 * back with Utils.getBooleanFromString.
 */
package com.ralrilia.ralrilia.us.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralrilia.ralrilia.us.Commons;
import com.ralrilia.ralrilia.us.Ralrilia;
import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;
import com.ralrilia.ralrilia.us.utils.Utils;

import java.util.Hashtable;

/**
 * Month entity class.
 */
public class Month {

    /**
     * Defaults to false and stays false when the is_free_version column is empty.
     */
    private boolean isFreeVersion;
    /**
     * Both nested objects stay null when their JSON columns are empty, and getContentValues then
     * leaves those columns out.
     */
    private Cover cover;
    private Day specialMenu;
    private int vol, no, year, monthNumber;
    private int state, position;
    private long id, serverTime, monthTimestamp, updateTimestamp;
    /**
     * These three text columns are copied without parsing, so each is null when its column is
     * missing.
     */
    private String productId, monthPrice, month;

    public static Month newInstance(Cursor cursor) {
        Hashtable<String, String> values = DatabaseHelper.getHashtable(cursor);
        Month month = new Month();
        month.month = values.get("month");
        month.productId = values.get("product_id");
        month.monthPrice = values.get("month_price");
        String sId = values.get("_id");
        // Only emptiness is guarded; a non-numeric value in any of these columns throws
        // NumberFormatException from the parse call.
        if (!TextUtils.isEmpty(sId))
            month.id = Long.parseLong(sId);
        String sMonthTimestamp = values.get("month_timestamp");
        if (!TextUtils.isEmpty(sMonthTimestamp))
            month.monthTimestamp = Long.parseLong(sMonthTimestamp);
        String sServerTime = values.get("server_time");
        if (!TextUtils.isEmpty(sServerTime))
            month.serverTime = Long.parseLong(sServerTime);
        String state = values.get("state");
        if (!TextUtils.isEmpty(state))
            month.state = Integer.parseInt(state);
        String sYear = values.get("year");
        if (!TextUtils.isEmpty(sYear))
            month.year = Integer.parseInt(sYear);
        String sMonthNumber = values.get("month_number");
        if (!TextUtils.isEmpty(sMonthNumber))
            month.monthNumber = Integer.parseInt(sMonthNumber);
        String sVol = values.get("vol");
        if (!TextUtils.isEmpty(sVol))
            month.vol = Integer.parseInt(sVol);
        String sNo = values.get("no");
        if (!TextUtils.isEmpty(sNo))
            month.no = Integer.parseInt(sNo);
        String sPosition = values.get("position");
        if (!TextUtils.isEmpty(sPosition))
            month.position = Integer.parseInt(sPosition);
        String sUpdateTimestamp = values.get("update_timestamp");
        if (!TextUtils.isEmpty(sUpdateTimestamp))
            month.updateTimestamp = Long.parseLong(sUpdateTimestamp);
        String sCover = values.get("cover");
        if (!TextUtils.isEmpty(sCover))
            month.cover = Ralrilia.GSON.fromJson(sCover, Cover.class);
        String sSpecialMenu = values.get("special_menu");
        // The Day is rebuilt from its JSON by Ralrilia.GSON, not through Day.newInstance, so its
        // shape follows what getContentValues serialized rather than the day table's columns.
        if (!TextUtils.isEmpty(sSpecialMenu))
            month.specialMenu = Ralrilia.GSON.fromJson(sSpecialMenu, Day.class);
        String sIsFreeVersion = values.get("is_free_version");
        // Paired with the Commons.TRUE or Commons.FALSE written by getContentValues, so the read
        // side must accept exactly those values.
        if (!TextUtils.isEmpty(sIsFreeVersion))
            month.isFreeVersion = Utils.getBooleanFromString(sIsFreeVersion);
        return month;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // A month with id 0 has no row yet, so _id is left out instead of being stored as 0.
        if (id > 0)
            values.put("_id", id);
        values.put("month", month);
        values.put("product_id", productId);
        values.put("month_price", monthPrice);
        values.put("year", year);
        values.put("month_number", monthNumber);
        values.put("vol", vol);
        values.put("no", no);
        values.put("state", state);
        // A null cover or special menu leaves its column out, so an update keeps the stored JSON
        // rather than clearing it.
        if (cover != null)
            values.put("cover", Ralrilia.GSON.toJson(cover));
        if (specialMenu != null)
            values.put("special_menu", Ralrilia.GSON.toJson(specialMenu));
        values.put("position", position);
        // The boolean is stored as one of the two Commons constants rather than as a raw boolean,
        // keeping the column in the form newInstance decodes.
        values.put("is_free_version", isFreeVersion ? Commons.TRUE : Commons.FALSE);
        values.put("server_time", serverTime);
        values.put("month_timestamp", monthTimestamp);
        // Every scalar column is written on each save, so unset timestamps and counters go out as
        // 0.
        values.put("update_timestamp", updateTimestamp);
        return values;
    }

    public Cover getCover() {
        return cover;
    }

    public long getId() {
        return id;
    }

    public String getMonth() {
        return month;
    }

    public int getMonthNumber() {
        return monthNumber;
    }

    public String getMonthPrice() {
        return monthPrice;
    }

    public long getMonthTimestamp() {
        return monthTimestamp;
    }

    public int getNo() {
        return no;
    }

    public int getPosition() {
        return position;
    }

    public String getProductId() {
        return productId;
    }

    public long getServerTime() {
        return serverTime;
    }

    public Day getSpecialMenu() {
        return specialMenu;
    }

    public int getState() {
        return state;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public int getVol() {
        return vol;
    }

    public int getYear() {
        return year;
    }

    public boolean isFreeVersion() {
        return isFreeVersion;
    }

    public void setCover(Cover cover) {
        this.cover = cover;
    }

    public void setFreeVersion(boolean freeVersion) {
        isFreeVersion = freeVersion;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setMonthNumber(int monthNumber) {
        this.monthNumber = monthNumber;
    }

    public void setMonthPrice(String monthPrice) {
        this.monthPrice = monthPrice;
    }

    public void setMonthTimestamp(long monthTimestamp) {
        this.monthTimestamp = monthTimestamp;
    }

    public void setNo(int no) {
        this.no = no;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setSpecialMenu(Day specialMenu) {
        this.specialMenu = specialMenu;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }

    public void setVol(int vol) {
        this.vol = vol;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
