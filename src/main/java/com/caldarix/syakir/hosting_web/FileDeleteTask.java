/*
 * Deletes files in AsyncTask's background and hands one combined result to the callback on the
 * main thread.
 */
package com.caldarix.syakir.hosting_web;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread. The callback gets true when none of the files is
 * left afterwards; a path whose file was already gone counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    private final TaskCallback callback;

    public interface TaskCallback {
        void onComplete(boolean deleted);
    }

    public FileDeleteTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Example: paths [a, b] where a is deleted but b refuses gives false. Null, empty or no
        // paths give true.
        boolean deleted = true;
        if(paths != null) {
            for(String path : paths) {
                if(path != null && path.length() > 0) {
                    File file = new File(path);
                    if(file.exists() && !file.delete()) {
                        deleted = false;
                    }
                }
            }
        }

        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if(this.callback != null) {
            // A null result counts as not deleted.
            this.callback.onComplete(deleted != null && deleted);
        }

    }
}
