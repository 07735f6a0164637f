package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets a track: straight from its source, or from the download cache.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
