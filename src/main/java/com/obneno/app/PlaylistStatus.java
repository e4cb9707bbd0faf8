/*
 * Statuses for the manager's load, expand and save phases: in progress, finished, failed or
 * cancelled, plus freshness results.
 */
package com.obneno.app;

/**
 * The playlist managers' progress, persisted under its name in shared preferences.
 */
enum PlaylistStatus {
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
