package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The playlist manager's progress, stored by name in its SharedPreferences so the screen can tell
 * after a restart whether a load, expansion or save is still going on or how it ended.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
