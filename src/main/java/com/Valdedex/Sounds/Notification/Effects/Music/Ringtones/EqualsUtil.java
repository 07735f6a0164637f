package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Null-safe equality for comparing playlist fields; java.util.Objects needs API 19 and the app
 * runs from API 16.
 */
public class EqualsUtil {

    public static boolean equal(Object a, Object b) {
        return (a == b) || ((a != null) && a.equals(b));
    }
}
