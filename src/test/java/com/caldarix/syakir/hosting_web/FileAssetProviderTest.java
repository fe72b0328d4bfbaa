/*
 * Checks that FileAssetProvider serves a bundled asset through the app's ContentResolver. A query
 * row must describe the asset, a descriptor's stream must yield its bytes, and a path with no
 * asset must throw FileNotFoundException. The expected bytes are read straight from AssetManager,
 * so the comparison is against the packaged file.
 */
package com.caldarix.syakir.hosting_web;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {
    /**
     * Asset path, used both after the provider's authority and with AssetManager.open.
     */
    static final String TRACK = "Audio499980/playlist_936861_714959_499980/track_one.wav";

    @Test
    public void servesTheAppsAssets() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.caldarix.syakir.hosting_web.FileAssetProvider/" + TRACK);
        byte[] bytes = RuntimeEnvironment.getApplication().getAssets().open(TRACK).readAllBytes();
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("track_one.wav", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE must match the byte count read from the asset.
            assertEquals(bytes.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", c.getString(c.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(uri, "r")) {
            assertArrayEquals(bytes, fd.createInputStream().readAllBytes());
        }
        // Appending to the file's path names an asset that does not exist.
        Uri missing = Uri.withAppendedPath(uri, "missing.wav");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message must be the unable_to_open_file string formatted with the requested URI.
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }
}
