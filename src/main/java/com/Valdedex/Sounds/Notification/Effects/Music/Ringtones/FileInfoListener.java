package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives what AssetInfoTask or UriInfoTask read from a sound file, on the main thread.
 */
public interface FileInfoListener {

    void onFileInfo(StreamInfo result);
}
