/*
 * Deletes a batch of files on an AsyncTask worker thread and hands one combined result back on the
 * main thread through an optional callback.
 */
package com.elvavex.iwanfals;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and reports on the main thread whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Every path is tried even after a failure, and one failed delete, including a path that
        // does not exist, makes the whole result false.
        boolean success = true;
        for (String path : paths) {
            if (!new File(path).delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)
            callback.onDeleted(success);
    }
}
