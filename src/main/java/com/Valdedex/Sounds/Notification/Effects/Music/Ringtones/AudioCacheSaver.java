package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under a file name to that file in the app's
 * files folder, off the main thread, and reports SAVED or ERROR with the name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    private static final String BROADCAST_SAVED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";

    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showForeground(this, R.id.audio_cache_saver_notification);

        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_ERROR;
        AudioCacheMap cacheMap = AudioCacheService.getCache(fileName);
        if (cacheMap != null) {
            try {
                cacheMap.write(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        Intent resultIntent = new Intent(action);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        stopForeground(true);
    }

    /**
     * The saver and the updater are started with startForegroundService, so each must go
     * foreground, on the channel that AudioCacheService creates before it starts either.
     */
    static void showForeground(Service service, int notificationId) {
        service.startForeground(notificationId,
                new NotificationCompat.Builder(service, NOTIFICATION_CHANNEL_ID).
                        setContentTitle(service.getString(R.string.audio_cache_updating)).
                        setSmallIcon(android.R.drawable.stat_notify_sync).
                        setOngoing(true).
                        build());
    }
}
