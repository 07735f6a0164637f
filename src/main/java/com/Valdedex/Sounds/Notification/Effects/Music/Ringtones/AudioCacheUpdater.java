package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the open one, so the download is
 * not lost when that file is opened again. Its SAVED broadcast echoes the request's extras, so
 * AudioCacheService can still send the autoplay intent.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_KEY =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";

    private static final String EXTRA_PATH =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";

    private static final String BROADCAST_SAVED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";

    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The map still held in AudioCacheService's caches is updated first, so a later save of it
     * does not drop this download; else the file's map, else a new one.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            AudioCacheSaver.showForeground(this, R.id.audio_cache_updater_notification);

            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            String path = intent.getStringExtra(EXTRA_PATH);
            String action = BROADCAST_ERROR;
            File cacheFile = getFileStreamPath(fileName);
            try {
                AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
                if (cacheMap == null) {
                    if (cacheFile.exists()) {
                        cacheMap = AudioCacheMap.read(cacheFile,
                                AudioCacheService.getDefaultCacheSize(), null);
                    } else {
                        cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                cacheMap.setFileName(key, new File(path).getName());
                cacheMap.setStored(key, true);
                cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                cacheMap.write(cacheFile);
                action = BROADCAST_SAVED;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }

            Intent resultIntent = new Intent(action);
            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
            resultIntent.putExtras(intent);
            LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

            stopForeground(true);
        }
    }
}
