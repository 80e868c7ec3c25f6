/*
 * Subclasses decide what the Radio screen does when a track info lookup succeeds with its text,
 * fails or is cancelled. They also supply a message resource.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * What the Radio screen does with the outcome of a track info lookup.
 */
public abstract class TrackInfoCallback {

    /**
     * The lookup's text, a statistics line as TrackMetadata.parse reads it.
     */
    public abstract void runOnSuccess(String extracted);

    public abstract void runOnFailure();

    public abstract void runOnCancelled();

    /**
     * The message for a lookup whose text could not be read.
     */
    protected abstract int getSuccessResource();
}
