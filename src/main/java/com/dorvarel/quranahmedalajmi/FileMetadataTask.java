/*
 * Opens the first uri given to execute with MediaMetadataRetriever and turns its title and bitrate
 * into the line that the base class delivers. Any runtime failure gives null, which the base class
 * reports as a failed lookup.
 */
package com.dorvarel.quranahmedalajmi;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads a remote or local file's tags.
 */
public class FileMetadataTask extends MetadataTask<String> {

    FileMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    FileMetadataTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected String doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Uris starting with "http" use the overload that takes request headers, here an empty
            // map; every other uri is read as a local path.
            if (uris[0].startsWith("http")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return describe(retriever);
        } catch (RuntimeException e) {
            // Bad sources and a non-numeric bitrate surface as runtime exceptions and become null.
            return null;
        } finally {
            try {
                // release() is guarded so that a failure there cannot replace the result already
                // being returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
