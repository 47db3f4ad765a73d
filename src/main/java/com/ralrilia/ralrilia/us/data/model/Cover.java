/*
 * Holds a cover's name, path, description and server time, plus a two-value focus point. It has no
 * constructor of its own, so it is filled through setters or, as Month does, rebuilt from JSON by
 * Ralrilia.GSON.
 */
package com.ralrilia.ralrilia.us.data.model;

/**
 * Cover entity class.
 */
public class Cover {

    private String name, path, description;
    private long serverTime;
    /**
     * Both focus values start at 0.5, so a cover that never gets setFocusX or setFocusY keeps 0.5
     * for each.
     */
    private float focusX = 0.5f, focusY = 0.5f;

    public String getDescription() {
        return description;
    }

    public float getFocusX() {
        return focusX;
    }

    public float getFocusY() {
        return focusY;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public long getServerTime() {
        return serverTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setFocusX(float focusX) {
        this.focusX = focusX;
    }

    public void setFocusY(float focusY) {
        this.focusY = focusY;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setServerTime(long serverTime) {
        this.serverTime = serverTime;
    }
}
