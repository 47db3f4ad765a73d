/*
 * Each insert hands out the next row id and creates an empty file named after that id in the cache
 * directory. openFile opens that file in the requested mode, update reports whether the file
 * exists, and delete removes it. install registers the provider under the "media" authority, so it
 * has to run before the app inserts an image.
 */
package com.ralrilia.ralrilia.us.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The device's media store, which Robolectric does not have: images inserted into it get a row id
 * and a file of their own.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Last row id handed out. It starts at 0, so the first insert gets 1, and since it only grows,
     * deleted ids are not handed out again.
     */
    private int mLastId;

    public static void install() {
        Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
    }

    private File file(Uri uri) {
        // parseId reads the last path segment, so a row URI ending in 5 maps to cache/media-5; a
        // URI without a numeric last segment makes parseId throw.
        return new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, ++mLastId);
        try {
            file(row).createNewFile();
        } catch (IOException e) {
            // A null URI tells the caller that no row was created.
            return null;
        }
        return row;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing besides the file is stored, so update changes no values and counts the row as
        // matched only when its file exists.
        return file(uri).exists() ? 1 : 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return file(uri).delete() ? 1 : 0;
    }
}
