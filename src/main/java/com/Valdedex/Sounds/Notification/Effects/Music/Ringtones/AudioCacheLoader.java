package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder off the main thread and publishes the map with
 * AudioCacheService.putCache, where the service picks it up on LOADED. Every result echoes the
 * file name and MERGE_AND_DELETE, which tells the service what to do with the map.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    private static final String EXTRA_MERGE_AND_DELETE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_LOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";

    private static final String BROADCAST_FILE_NOT_FOUND =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The map gets no delete listener here: the service attaches its own when it takes the map.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.read(getFileStreamPath(fileName),
                    AudioCacheService.getDefaultCacheSize(), null);
            AudioCacheService.putCache(fileName, cacheMap);
            action = BROADCAST_LOADED;
        } catch (FileNotFoundException fnfex) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            action = BROADCAST_ERROR;
        }

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        resultIntent.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
