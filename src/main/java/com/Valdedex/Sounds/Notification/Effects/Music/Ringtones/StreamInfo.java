package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track info lookup found: a song title, a bitrate and, for a live stream, the figures of
 * its server's status page. The screen tells "found nothing" by identity with empty(), so every
 * task hands back that one instance instead of a blank one of its own.
 */
public class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo("");

    public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

    private final String songTitle;

    /**
     * A null title is stored as "", so the screen can test its length without a null check.
     */
    StreamInfo(String songTitle) {
        this.songTitle = (songTitle != null) ? songTitle : "";
    }

    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }
}
