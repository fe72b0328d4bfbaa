/*
 * Keeps the created Application in a static field so getInstance() works from anywhere in the
 * process; until onCreate runs, it returns null.
 */
package com.caldarix.syakir.hosting_web;

import android.app.Application;

/**
 * The app's Application; gives code without a Context (such as a ContentProvider's messages)
 * access to the application context.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication instance;

    public static AndromoApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
