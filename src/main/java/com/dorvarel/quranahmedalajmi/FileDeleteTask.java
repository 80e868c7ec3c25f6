/*
 * Deletes every given path on a background thread and passes one combined result to an optional
 * listener on the main thread.
 */
package com.dorvarel.quranahmedalajmi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and tells the listener whether all went.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        for (String path : paths) {
            // The non-short-circuit &= keeps deleting after a failure. A path that does not exist
            // counts as a failure, and a call with no paths reports true.
            deleted &= new File(path).delete();
        }
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null) {
            listener.onDeleted(deleted);
        }
    }
}
