package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
     * An address the retriever can't read gives StreamInfo.empty().
     */
    @Override
    protected StreamInfo doInBackground(String... urls) {
        StreamInfo info = StreamInfo.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            info = readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return info;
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
