/*
 * Base class for tasks that produce a track's statistics line in the background. Subclasses supply
 * doInBackground, and onPostExecute routes the line to the one callback set by the constructor
 * used. Each constructor nulls the other field, so at most one callback is set, and cancellation
 * reaches only a TrackInfoCallback.
 */
package com.dorvarel.quranahmedalajmi;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Looks up a track's metadata off the main thread. The result is a statistics line as
 * TrackMetadata.parse reads it, or null when the lookup failed. A TrackInfoCallback gets the
 * line itself; a Callback gets it parsed.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, String> {

    public interface Callback {
        void onMetadataReceived(TrackMetadata metadata);
    }

    private final TrackInfoCallback trackInfoCallback;
    private final Callback callback;

    MetadataTask(TrackInfoCallback trackInfoCallback) {
        this.trackInfoCallback = trackInfoCallback;
        this.callback = null;
    }

    MetadataTask(Callback callback) {
        this.trackInfoCallback = null;
        this.callback = callback;
    }

    /**
     * A file's tags in the statistics line's form: no listeners, on air, its bitrate and title.
     */
    static String describe(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        // With neither tag present there is nothing to report, so null marks the lookup as failed.
        if (title == null && bitrate == null) {
            return null;
        }
        // The retriever gives bitrate in bits per second, written here in thousands, so "128000"
        // becomes 128. A non-numeric bitrate throws NumberFormatException. A missing title leaves
        // the last field empty.
        return "0,1,0,0,0," + (bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0) + "," + (title != null ? title : "");
    }

    @Override
    protected void onPostExecute(String line) {
        if (trackInfoCallback != null) {
            if (line != null) {
                trackInfoCallback.runOnSuccess(line);
            } else {
                trackInfoCallback.runOnFailure();
            }
        } else if (callback != null) {
            // A Callback always receives an object: a failed lookup gives TrackMetadata.empty()
            // instead of null.
            callback.onMetadataReceived(line != null ? TrackMetadata.parse(line) : TrackMetadata.empty());
        }
    }

    @Override
    protected void onCancelled(String line) {
        if (trackInfoCallback != null) {
            trackInfoCallback.runOnCancelled();
        }
    }
}
