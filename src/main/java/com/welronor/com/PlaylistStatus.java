package com.welronor.com;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE job stands. The managers keep it in their
 * shared preferences by name().
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
