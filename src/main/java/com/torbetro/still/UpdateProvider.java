/*
 * Exposes one cached file, update.apk, through a content URI. getType and openFile accept only the
 * path "/update.apk", and query, insert, update and delete do nothing, returning null or zero.
 */
package com.torbetro.still;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the downloaded update, content://com.torbetro.still.files/update.apk, read-only to the
 * installer that the update intent grants it to.
 */
public class UpdateProvider extends ContentProvider {
    /**
     * The well-known MIME type of an APK, so the receiving installer treats the file as a package.
     */
    static final String TYPE = "application/vnd.android.package-archive";

    @Override public boolean onCreate() { return true; }

    /**
     * Any other path has no type.
     */
    @Override public String getType(Uri uri) { return "/update.apk".equals(uri.getPath()) ? TYPE : null; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"/update.apk".equals(uri.getPath())) throw new FileNotFoundException(uri.toString());
        // Opens the file read-only whatever mode the caller asks for; if the file is absent, open
        // throws FileNotFoundException.
        return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), "update.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
}
