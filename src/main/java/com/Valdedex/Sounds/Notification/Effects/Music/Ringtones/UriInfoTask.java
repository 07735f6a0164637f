package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title, artist and bitrate of a sound file on the web, off the main thread.
 */
public class UriInfoTask extends TrackInfoTask<String> {

    private final FileInfoListener listener;

    public UriInfoTask(FileInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The form with headers is the one that takes a web URL (the plain one wants a file path).
     */
    @Override
    void setDataSource(MediaMetadataRetriever retriever, String url) {
        retriever.setDataSource(url, new HashMap<String, String>());
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        return retrieve(urls[0]);
    }

    /**
     * AsyncTask calls this only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(StreamInfo result) {
        if (listener != null) {
            listener.onFileInfo(result);
        }
    }
}
