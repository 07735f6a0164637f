package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives what ShoutcastInfoTask read from a live stream's status page, on the main thread.
 */
public interface StreamInfoListener {

    void onStreamInfo(StreamInfo result);
}
