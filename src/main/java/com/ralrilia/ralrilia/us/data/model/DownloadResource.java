/*
 * Tracks one downloadable file by its path, together with its month id, size, server time and the
 * time of the last download attempt. It moves this record to and from the database. newInstance
 * builds it from a Cursor via DatabaseHelper.getHashtable, parsing numeric columns only when their
 * text is non-empty. getContentValues writes the fields back under the same names.
 */
package com.ralrilia.ralrilia.us.data.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.ralrilia.ralrilia.us.data.database.DatabaseHelper;

import java.util.Hashtable;

public class DownloadResource {

    /**
     * All of these start at 0 and stay 0 when their column is empty. lastDownloadTry remains 0
     * until setLastDownloadTry is called.
     */
    private long id, monthId, size, serverTime, lastDownloadTry;
    private String path;

    /**
     * Path is the only value the constructor takes; every other field comes from setters or
     * newInstance.
     */
    public DownloadResource(String path) {
        this.path = path;
    }

    public static DownloadResource newInstance(Cursor cursor) {
        Hashtable<String, String> values = DatabaseHelper.getHashtable(cursor);
        // The path is read first through the constructor and is null when the column is missing.
        // Only emptiness is checked before the parse calls below, so non-numeric text throws
        // NumberFormatException.
        DownloadResource resource = new DownloadResource(values.get("path"));
        String sId = values.get("_id");
        if (!TextUtils.isEmpty(sId))
            resource.id = Long.parseLong(sId);
        String sMonthId = values.get("month_id");
        if (!TextUtils.isEmpty(sMonthId))
            resource.monthId = Long.parseLong(sMonthId);
        String sSize = values.get("size");
        if (!TextUtils.isEmpty(sSize))
            resource.size = Long.parseLong(sSize);
        String sServerTime = values.get("server_time");
        if (!TextUtils.isEmpty(sServerTime))
            resource.serverTime = Long.parseLong(sServerTime);
        String sLastDownloadTry = values.get("last_download_try");
        if (!TextUtils.isEmpty(sLastDownloadTry))
            resource.lastDownloadTry = Long.parseLong(sLastDownloadTry);
        return resource;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // A resource with id 0 has no row yet, so _id is omitted. For example, new
        // DownloadResource("x") yields values with path "x" and zeros for the other four columns,
        // but no _id.
        if (id > 0)
            values.put("_id", id);
        values.put("path", path);
        values.put("month_id", monthId);
        values.put("size", size);
        values.put("server_time", serverTime);
        // lastDownloadTry is written even when 0, so saving a freshly built resource stores 0 in
        // that column.
        values.put("last_download_try", lastDownloadTry);
        return values;
    }

    public long getId() {
        return id;
    }

    public long getLastDownloadTry() {
        return lastDownloadTry;
    }

    public long getMonthId() {
        return monthId;
    }

    public String getPath() {
        return path;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getSize() {
        return size;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLastDownloadTry(long lastDownloadTry) {
        this.lastDownloadTry = lastDownloadTry;
    }

    public void setMonthId(long monthId) {
        this.monthId = monthId;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
