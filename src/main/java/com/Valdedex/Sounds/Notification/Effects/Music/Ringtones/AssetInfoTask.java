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

    /**
     * The descriptor is closed here: the screen opens it only to hand it over. An asset the
     * retriever can't read gives StreamInfo.empty().
     */
    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... descriptors) {
        StreamInfo info = StreamInfo.empty();
        AssetFileDescriptor descriptor = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
            info = readMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                descriptor.close();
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
