package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, artist and bitrate of a sound in the app's assets, off the main thread.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final FileInfoListener listener;

    public AssetInfoTask(FileInfoListener listener) {
        this.listener = listener;
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor descriptor) {
        retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
    }

    /**
     * The descriptor is closed here: the screen opens it only to hand it over.
     */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            return retrieve(descriptors[0]);
        } finally {
            try {
                descriptors[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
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
