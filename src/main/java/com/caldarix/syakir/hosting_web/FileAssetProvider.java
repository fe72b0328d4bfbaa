/*
 * Serves files packaged in the app's assets through a content provider, treating the URI path
 * without its leading slash as the asset name. openAssetFile and openTypedAssetFile return a
 * descriptor for that asset. query opens the same asset only to learn its length, then returns a
 * one-row cursor with display name, size when known, MIME type and data columns. onCreate must run
 * before any of these, because it fetches the AssetManager they all read. Insert, update and
 * delete change nothing, and getType reports image/jpeg for any URI.
 */
package com.caldarix.syakir.hosting_web;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    
    /**
     * Builds the user-visible message from a string resource with the URI filled in; both open
     * methods throw it when the asset cannot be opened.
     */
    private static String buildErrorMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }
    
    private AssetManager assetManager;
    
    public FileAssetProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assetManager = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // For a URI whose path is "/photos/a.jpg", getPath() gives "/photos/a.jpg" and
        // substring(1) gives "photos/a.jpg", the asset path.
        String fileName = uri.getPath().substring(1);
        if (fileName == null)
            throw new FileNotFoundException(buildErrorMessage(uri));
        try {
            // An asset that cannot be opened as a descriptor raises IOException, which is reported
            // to the caller as FileNotFoundException.
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        // Descriptor reads go through openAssetFile, which is overridden here and does not call
        // this method.
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        // Uses the same path-to-asset mapping as openAssetFile; mimeTypeFilter and opts are not
        // consulted.
        String fileName = uri.getPath().substring(1);
        if (fileName == null)
            throw new FileNotFoundException(buildErrorMessage(uri));
        try {
            return assetManager.openFd(fileName);
        } catch (IOException e) {
            throw new FileNotFoundException(buildErrorMessage(uri));
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String fileName = uri.getPath().substring(1);

        // Stays 0 when the asset cannot be opened, which selects the column set without SIZE.
        long fileSize = 0;
        if (fileName != null) {
            try {
                AssetFileDescriptor fd = assetManager.openFd(fileName);
                if (fd != null) {
                    // The descriptor is opened only to read its length, so it is closed at once; a
                    // failed close is ignored because the length is already known.
                    fileSize = fd.getLength();
                    try {
                        fd.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            } catch (IOException e) {
                // Ignore, file size will just be left unknown.
            }
        }
        
        String[] columns;
        // A zero size, whether unknown or a truly empty asset, leaves out the SIZE column rather
        // than report 0.
        if (fileSize == 0) {
            columns = new String[] {
                OpenableColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
            };
        } else {
            columns = new String[] {
                OpenableColumns.DISPLAY_NAME,
                OpenableColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE,
                MediaStore.MediaColumns.DATA
            };
        }

        MatrixCursor cursor = new MatrixCursor(columns);
        // Values follow the column order chosen above; the display name and DATA both hold the
        // last path segment, e.g. "a.jpg" for the path "/photos/a.jpg".
        cursor.addRow(fileSize == 0 ? new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() }
            : new Object[] { uri.getLastPathSegment(), fileSize, "image/jpeg", uri.getLastPathSegment() });
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

}
