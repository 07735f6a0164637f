package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's player settings. The player type is stored as the PlayerType name, and STREAM is the
 * default, so a fresh install plays tracks from their source.
 */
public class PodcastPreferences {

    private static final String PREFS_NAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
