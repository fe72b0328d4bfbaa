/*
 * Maps a stored download-mode name to a DownloadMode, so callers always get a value and never
 * null. The name is read from a private preferences file.
 */
package com.caldarix.syakir.hosting_web;

import android.content.Context;

/** Reads the stored podcast download mode. */
public final class PodcastPreferences {
    private static final String PREFS_NAME = "PodcastPreferences";
    private static final String KEY_DOWNLOAD_MODE = "DOWNLOAD_MODE";

    private PodcastPreferences() {
    }

    /** The stored mode, or STREAM when none (or an unknown name) is stored. */
    public static DownloadMode getDownloadMode(Context context) {
        String name = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DOWNLOAD_MODE, null);
        if(name != null) {
            try {
                // valueOf needs the exact constant name, case included; any other string lands in
                // the catch.
                return DownloadMode.valueOf(name);
            } catch(IllegalArgumentException e) {
                // An unknown stored name falls back to the default.
            }
        }

        return DownloadMode.STREAM;
    }
}
