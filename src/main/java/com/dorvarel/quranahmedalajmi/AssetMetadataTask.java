/*
 * Reads an asset's tags with MediaMetadataRetriever on a background thread and turns them into
 * text through MetadataTask's describe. Both constructors forward their callback to the base
 * class.
 */
package com.dorvarel.quranahmedalajmi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;


/**
 * Reads the tags of a file among the app's assets, and closes its descriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    AssetMetadataTask(MetadataTask.Callback callback) {
        super(callback);
    }

    @Override
    protected String doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor passed is read, using its offset and length inside the
            // packed asset.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return describe(retriever);
        } catch (RuntimeException e) {
            // Any runtime failure, such as an unreadable or non-media file, gives null rather than
            // a description.
            return null;
        } finally {
            // Release and close run whether reading succeeded or failed. An error while closing is
            // swallowed, so it cannot replace the result.
            try {
                retriever.release();
                files[0].close();
            } catch (Exception ignored) {
            }
        }
    }
}
