/*
 * Records what the app publishes under the "media" authority so tests can inspect it. Insert keeps
 * a copy of the values and returns the uri with the row's list index as its id. Update and delete
 * use that id to find the row, and openFile opens a cache file named after the same index. Tests
 * call install before the app saves, then read rows and file(n).
 */
package com.torbetro.still;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The phone's MediaStore for tests: keeps each published item's values and bytes. */
public class Gallery extends ContentProvider {
    /**
     * The position in this list is the id that insert hands out, so the first insert gets id 0.
     */
    final List<ContentValues> rows = new ArrayList<>();

    static Gallery install() { return Robolectric.setupContentProvider(Gallery.class, "media"); }

    File file(int row) { return new File(getContext().getCacheDir(), "gallery-" + row); }

    @Override public boolean onCreate() { return true; }
    /**
     * The values are copied, so later changes by the caller leave the recorded row as it was.
     */
    @Override public Uri insert(Uri uri, ContentValues values) { rows.add(new ContentValues(values)); return ContentUris.withAppendedId(uri, rows.size() - 1); }
    @Override public int update(Uri uri, ContentValues values, String where, String[] args) { rows.get((int) ContentUris.parseId(uri)).putAll(values); return 1; }
    /**
     * The slot is set to null rather than removed, so the ids of later rows still point at their
     * rows.
     */
    @Override public int delete(Uri uri, String where, String[] args) { rows.set((int) ContentUris.parseId(uri), null); return 1; }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // file(row) is also what tests read, so bytes written through this descriptor come back
        // from gallery.file(n).
        return ParcelFileDescriptor.open(file((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
    }
    @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
}
