package com.ralrilia.ralrilia.us.data.model;

/**
 * A prayer as a menu row: the fields stored in the days' and prayers' JSON lists. Prayer extends
 * it and sets these fields directly. The natural order is by position.
 */
public class MiniPrayer implements Comparable<MiniPrayer> {

    protected String title, fileName;
    protected long ralriliaId;
    protected int type, position;

    @Override
    public int compareTo(MiniPrayer other) {
        return Integer.compare(position, other.position);
    }

    public String getFileName() {
        return fileName;
    }

    public long getRalriliaId() {
        return ralriliaId;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setRalriliaId(long ralriliaId) {
        this.ralriliaId = ralriliaId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int type) {
        this.type = type;
    }
}
