/*
 * Moves a prayer row between the database and memory, on top of the fields MiniPrayer supplies.
 * newInstance reads a Cursor through DatabaseHelper.getHashtable, copying text columns directly
 * and parsing numeric ones only when non-empty. getContentValues writes them all back under the
 * same names. Child prayers are kept as a JSON array of MiniPrayer in sub_prayers, the same
 * encoding Day uses for prayers. monthId, dayRalriliaId and parentPrayerRalriliaId carry the links
 * to other records.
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
 * A stored prayer row. title, fileName, ralriliaId, type and position are fields inherited from
 * MiniPrayer.
 */
public class Prayer extends MiniPrayer {

    /**
     * Each link id stays 0 when its column is empty, and getContentValues writes that 0 back
     * rather than omitting the column.
     */
    private long id, monthId, dayRalriliaId, parentPrayerRalriliaId, updateTimestamp;
    private String description;
    /**
     * Null when sub_prayers is empty; otherwise a fixed-size list from Arrays.asList.
     */
    private List<MiniPrayer> subPrayers;

    public static Prayer newInstance(Cursor cursor) {
        Hashtable<String, String> values = DatabaseHelper.getHashtable(cursor);
        Prayer prayer = new Prayer();
        // Inherited fields are assigned directly. Note that the column is spelled filename while
        // the field is fileName.
        prayer.fileName = values.get("filename");
        prayer.description = values.get("description");
        prayer.title = values.get("title");
        String sId = values.get("_id");
        if (!TextUtils.isEmpty(sId))
            prayer.id = Long.parseLong(sId);
        String sRalriliaId = values.get("ralrilia_id");
        if (!TextUtils.isEmpty(sRalriliaId))
            prayer.ralriliaId = Long.parseLong(sRalriliaId);
        String sMonthId = values.get("month_id");
        if (!TextUtils.isEmpty(sMonthId))
            prayer.monthId = Long.parseLong(sMonthId);
        String sDayRalriliaId = values.get("day_ralrilia_id");
        if (!TextUtils.isEmpty(sDayRalriliaId))
            prayer.dayRalriliaId = Long.parseLong(sDayRalriliaId);
        String sParentPrayer = values.get("parent_prayer_ralrilia_id");
        if (!TextUtils.isEmpty(sParentPrayer))
            prayer.parentPrayerRalriliaId = Long.parseLong(sParentPrayer);
        String sType = values.get("type");
        // type and position are parsed as int, and the other ids as long. Non-numeric text throws
        // NumberFormatException, since only emptiness is checked.
        if (!TextUtils.isEmpty(sType))
            prayer.type = Integer.parseInt(sType);
        String sPosition = values.get("position");
        if (!TextUtils.isEmpty(sPosition))
            prayer.position = Integer.parseInt(sPosition);
        String sUpdateTimestamp = values.get("update_timestamp");
        if (!TextUtils.isEmpty(sUpdateTimestamp))
            prayer.updateTimestamp = Long.parseLong(sUpdateTimestamp);
        String sSubPrayers = values.get("sub_prayers");
        if (!TextUtils.isEmpty(sSubPrayers)) {
            // Children come back as MiniPrayer, not Prayer, so they carry only the inherited
            // fields and no id, description or links.
            MiniPrayer[] subprayers = Ralrilia.GSON.fromJson(sSubPrayers, MiniPrayer[].class);
            prayer.subPrayers = Arrays.asList(subprayers);
        }
        return prayer;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        // An unsaved prayer with id 0 leaves _id out, so the insert does not carry 0 as its key.
        if (id > 0)
            values.put("_id", id);
        values.put("ralrilia_id", ralriliaId);
        values.put("type", type);
        values.put("title", title);
        values.put("description", description);
        values.put("position", position);
        values.put("filename", fileName);
        // A null list omits the column, while an empty list is written as "[]". That text is
        // non-empty, so it reads back as an empty list rather than null.
        if (subPrayers != null)
            values.put("sub_prayers", Ralrilia.GSON.toJson(subPrayers));
        values.put("update_timestamp", updateTimestamp);
        values.put("month_id", monthId);
        values.put("day_ralrilia_id", dayRalriliaId);
        // The three link columns are always written, so a prayer whose parent was never set is
        // stored with parent_prayer_ralrilia_id 0.
        values.put("parent_prayer_ralrilia_id", parentPrayerRalriliaId);
        return values;
    }

    public long getDayRalriliaId() {
        return dayRalriliaId;
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public long getMonthId() {
        return monthId;
    }

    public long getParentPrayerRalriliaId() {
        return parentPrayerRalriliaId;
    }

    public List<MiniPrayer> getSubPrayers() {
        return subPrayers;
    }

    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public void setDayRalriliaId(long dayRalriliaId) {
        this.dayRalriliaId = dayRalriliaId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMonthId(long monthId) {
        this.monthId = monthId;
    }

    public void setParentPrayerRalriliaId(long parentPrayerRalriliaId) {
        this.parentPrayerRalriliaId = parentPrayerRalriliaId;
    }

    public void setSubPrayers(List<MiniPrayer> subPrayers) {
        this.subPrayers = subPrayers;
    }

    public void setUpdateTimestamp(long updateTimestamp) {
        this.updateTimestamp = updateTimestamp;
    }
}
