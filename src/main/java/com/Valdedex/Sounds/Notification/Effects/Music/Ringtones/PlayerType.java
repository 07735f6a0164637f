package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets a track: straight from its source.
 */
public enum PlayerType {
    STREAM
}
