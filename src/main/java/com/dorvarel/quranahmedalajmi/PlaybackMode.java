/*
 * Declares the two modes as constants with no fields or behaviour.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * How a podcast episode that is not in the cache is played: streamed, or downloaded first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}
