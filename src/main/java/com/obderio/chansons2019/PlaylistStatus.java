/*
 * Names the states of loading, expanding and saving a playlist, each with its end states, plus
 * UNKNOWN, FRESH, STALE and NOT_FOUND.
 */
package com.obderio.chansons2019;

/**
 * The last state of PlaylistManager's work, stored by name in its preferences.
 */
public enum PlaylistStatus {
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
