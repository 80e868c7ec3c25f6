/*
 * Lists the states for loading, expanding and saving a playlist, with in-progress, done, error and
 * cancelled forms, plus UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.dorvarel.quranahmedalajmi;

/**
 * The playlist managers' status. The names are stored in preferences, so they must not change.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
