package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track info lookups, so the screen can keep any of them in one field and cancel it.
 * It also holds the metadata reading that the two file tasks share.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, StreamInfo> {

    /**
     * Points the retriever at the file the task was given. The file tasks override it; a task
     * that reads no file has none to point at.
     */
    void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException {
        throw new IOException("No metadata for " + source);
    }

    /**
     * Reads the metadata of the task's file. A file the retriever can't read gives
     * StreamInfo.empty().
     */
    StreamInfo retrieve(Params source) {
        StreamInfo info = StreamInfo.empty();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setDataSource(retriever, source);
            info = readMetadata(retriever);
        } catch (IOException | RuntimeException e) {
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
     * Reads a retriever whose data source is set. The song title is "artist - title" when both
     * are known; the bitrate is given in bits per second and kept in kbps, as a status page
     * gives it. A file with neither gives StreamInfo.empty(), which the screen shows as no data.
     */
    static StreamInfo readMetadata(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String bitrateText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        String songTitle = (title != null) ? title.trim() : "";
        if (artist != null && artist.trim().length() > 0) {
            songTitle = (songTitle.length() > 0) ? artist.trim() + " - " + songTitle : artist.trim();
        }

        int bitrate = 0;
        if (bitrateText != null) {
            try {
                bitrate = Integer.parseInt(bitrateText.trim()) / 1000;
            } catch (NumberFormatException e) {
                // An unreadable bitrate counts as unknown.
            }
        }

        if (songTitle.length() == 0 && bitrate == 0) {
            return StreamInfo.empty();
        }
        StreamInfo info = new StreamInfo(songTitle);
        info.bitrate = bitrate;
        return info;
    }
}
