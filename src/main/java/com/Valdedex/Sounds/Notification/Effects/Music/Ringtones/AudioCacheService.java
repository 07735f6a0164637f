/*
 * Keeps an in-memory audio cache map from URL to stored file and status, and drives background
 * services that download files, save the map, load it and update other cache files. Requests
 * arrive as onStartCommand actions or as direct calls through the LocalBinder and the
 * AudioCacheApi methods. Downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, and a finished download that belongs to another cache file goes to
 * AudioCacheUpdater. Four inner receivers, registered in onCreate and unregistered in onDestroy,
 * turn those services' local broadcasts into status changes on currentMap and into this service's
 * own broadcasts. pendingUrls and pendingCount follow downloads in flight; when the count drops to
 * zero the map is saved if it changed and the foreground notification is removed.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Works both as a started service, through the actions in onStartCommand, and as a bound one,
 * whose callers reach the AudioCacheApi methods below directly through the binder.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /*
        Actions handled by this service
     */

    private static final String ACTION_START =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START";

    private static final String AUDIO_CACHE_SAVE_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE";

    private static final String AUDIO_CACHE_LOAD_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE";

    private static final String AUDIO_CACHE_SET_ITEM_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM";

    private static final String AUDIO_CACHE_DOWNLOAD_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD";

    private static final String AUDIO_CACHE_DELETE_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE";

    /**
     * Action of the intent that hands a finished download for a non-current cache file to
     * AudioCacheUpdater.
     */
    private static final String AUDIO_CACHE_UPDATER_DOWNLOADED_ACTION =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED";

    /*
        Intent extras
     */

    private static final String EXTRA_FROM_URI =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";

    private static final String EXTRA_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME";

    private static final String EXTRA_KEY =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.KEY";

    private static final String EXTRA_PATH =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PATH";

    private static final String EXTRA_MERGE_AND_DELETE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE";

    private static final String EXTRA_FILE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILE";

    private static final String EXTRA_STATUS =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED";

    private static final String EXTRA_OVERWRITE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";

    private static final String EXTRA_AUTOPLAY =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY";

    private static final String EXTRA_AUTOPLAY_INTENT =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT";

    /**
     * Travels with every download request and comes back in the downloader's broadcasts, so the
     * receiver can tell whether a download was started for the cache file that is current now.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";

    private static final String EXTRA_TIMESTAMP =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";

    /**
     * Sent to the downloader as the Accept header value for every download.
     */
    private static final String MIME_TYPE_AUDIO_ANY = "audio/*";

    /**
     * Listed as the only unacceptable MIME type, so the downloader receives a one-element list.
     */
    private static final String MIME_TYPE_HTML = "text/html";

    /**
     * The same id is used to create the channel in onCreate and to build every progress
     * notification, so the two must stay equal.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /*
        Broadcast intents from AudioCache
     */

    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR";

    private static final String BROADCAST_DOWNLOADING =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING";

    private static final String BROADCAST_DOWNLOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED";

    private static final String BROADCAST_SAVED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED";

    private static final String BROADCAST_DELETED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED";

    private static final String BROADCAST_ALREADY_IN_CACHE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE";

    private static final String BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED";

    private static final String BROADCAST_LOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED";

    /**
     * Sent by statusListener for each status change, with the status enum name in EXTRA_STATUS and
     * the key in EXTRA_FILE.
     */
    private static final String BROADCAST_STATUS_CHANGE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE";


    /*
        Broadcast intents received from FileDownloader
     */

    private static final String FILEDOWNLOADER_BROADCAST_DOWNLOADING =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";

    private static final String FILEDOWNLOADER_BROADCAST_DOWNLOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";

    private static final String FILEDOWNLOADER_BROADCAST_PROGRESS =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";

    private static final String FILEDOWNLOADER_BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";

    private static final String FILEDOWNLOADER_BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    /*
        Broadcast intents received from AudioCacheSaver
     */

    private static final String AUDIOCACHESSAVER_BROADCAST_SAVED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED";

    private static final String AUDIOCACHESSAVER_BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED";

    private static final String AUDIOCACHESSAVER_BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR";

    /*
        Broadcast intents received from AudioCacheLoader
     */

    private static final String AUDIOCACHESLOADER_BROADCAST_LOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED";

    private static final String AUDIOCACHESLOADER_BROADCAST_FILE_NOT_FOUND =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND";

    private static final String AUDIOCACHESLOADER_BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED";

    private static final String AUDIOCACHESLOADER_BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR";

    /*
        Broadcast intents received from AudioCacheUpdater
     */

    private static final String AUDIOCACHEUPDATER_BROADCAST_SAVED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED";

    private static final String AUDIOCACHEUPDATER_BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED";

    private static final String AUDIOCACHEUPDATER_BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR";


    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this instance, so bound callers call the
        // AudioCacheApi methods on the running service.
        return new LocalBinder<>(this);
    }

    /*
        Receivers for the broadcasts of the FileDownloader, AudioCacheSaver,
        AudioCacheLoader, and AudioCacheUpdater
     */

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Exactly one of the branches below runs for each broadcast; actions that match none
            // are ignored.
            String action = intent.getAction();

            // current is true only when the download was requested for the file that is
            // currentFileName at the moment the broadcast arrives. A download started before a
            // switchCache call therefore counts as not current, even if the same map is still in
            // use.
            boolean current = false;
            String intentCurrentFileName =
                    intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            if (intentCurrentFileName != null &&
                intentCurrentFileName.equals(currentFileName)) {
                current = true;
            }

            /*
                Handle DOWNLOADING notifications from the FileDownloader and
                broadcast them to the listeners
             */

            if (FILEDOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {

                // If the download is beginning, set the status to DOWNLOADING

                /*
                    Get the URL that is being downloaded and make sure it is valid
                 */
                String url = intent.getStringExtra(EXTRA_FROM_URI);

                // Broadcasts for empty URLs, or for URLs that are neither current nor tracked by
                // currentMap, are dropped without any effect.
                if (url != null && url.length() > 0 &&
                        (current || currentMap.isTracked(url))) {

                    String to = intent.getStringExtra(EXTRA_TO_PATH);

                    // Set status to DOWNLOADING
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                    // download already added this URL, and the Set ignores a duplicate, so this
                    // only matters for a download that was not started through download().
                    addPendingUrl(url);

                    // Broadcast DOWNLOADING message
                    Intent downloadIntent = new Intent();
                    downloadIntent.setAction(BROADCAST_DOWNLOADING);
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadIntent.putExtra(EXTRA_FROM_URI, url);
                    downloadIntent.putExtra(EXTRA_TO_PATH, to);
                    broadcastManager.sendBroadcast(downloadIntent);
                }
            }

            /*
                Handle DOWNLOADED notifications from the FileDownloader, and
                save the downloaded file path in AudioCache
             */

            else if (FILEDOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {

                // If the download was completed successfully

                // Make sure the URL is valid
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {

                    // Marks the item stored and DOWNLOADED in currentMap only when it belongs to
                    // this cache; the updater block further down can still run for the same
                    // broadcast.
                    if (current || currentMap.isTracked(url)) {

                        // Set it as downloaded in the cache
                        // Get the path, where file was saved
                        String to = intent.getStringExtra(EXTRA_TO_PATH);

                        // Set to downloaded
                        currentMap.setStored(url, true);

                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        /*
                            If autoplay intent was passed to the downloader, send it.
                         */
                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                            // The PendingIntent travelled through the downloader unchanged; if its
                            // creator has cancelled it, the CanceledException is swallowed and
                            // only autoplay is skipped.
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException cex) {
                                }
                            }
                        }

                        /*
                            Forward DOWNLOADED broadcast from FileDownloader.
                         */
                        boolean dec = true;
                        // dec decides whether this download lowers pendingCount: a current
                        // download always does, and a non-current one only does while its URL is
                        // still in pendingUrls. The test has to run before the URL is removed
                        // below, or isDownloading would always be false.
                        if (!current && !isDownloading(url)) {
                            dec = false;
                        }

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                // The set is set back to null when it empties; isDownloading and
                                // addPendingUrl both handle null.
                                pendingUrls = null;
                            }
                        }

                        broadcastDownloaded(url, to);

                        if (dec) {
                            --pendingCount;
                            // Clamped so the count never stays negative. Example: two downloads
                            // queued raise pendingCount to 2; the first DOWNLOADED lowers it to 1
                            // and nothing else happens; the second lowers it to 0, which saves the
                            // map if it changed and removes the notification.
                            if (pendingCount <= 0) {
                                pendingCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }

                    // A download for another cache file is forwarded to AudioCacheUpdater, which
                    // records it under that file name. The forward needs a non-empty cache file
                    // name, URL and target path, and it also runs when currentMap happens to track
                    // the URL.
                    if (!current) {

                        // Let updater save new downloaded item and set to downloaded.
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (intentCurrentFileName != null && !intentCurrentFileName.isEmpty() &&
                                url != null && !url.isEmpty() &&
                                to != null && !to.isEmpty()) {
                            Intent serviceIntent = new Intent(AUDIO_CACHE_UPDATER_DOWNLOADED_ACTION,
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // Copies every extra of the downloader broadcast, autoplay flag
                                // and intent included, before the cache file name, key and path
                                // extras set below.
                                serviceIntent.putExtras(intent.getExtras());
                            }

                            serviceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                    intentCurrentFileName);

                            serviceIntent.putExtra(EXTRA_KEY, url);
                            serviceIntent.putExtra(EXTRA_PATH, to);

                            // Started as a foreground service, since the app may be in the
                            // background when the download ends.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }

            }

            /*
                Handle PROGRESS notifications from the FileDownloader
             */

            else if (FILEDOWNLOADER_BROADCAST_PROGRESS.equals(action)) {

                // If download is continuing, update the progress notification

                /*
                    Get the URL that is being downloaded and make sure it is valid
                 */
                String url = intent.getStringExtra(EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                        (current || currentMap.isTracked(url))) {

                    // Both values default to 0 when the downloader leaves them out.
                    long progress = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES, 0);
                    long total = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES, 0);

                    String to = intent.getStringExtra(EXTRA_TO_PATH);
                    // Shows only the last path part, cut at the last '/' or, when there is none,
                    // at the last '\'. Example: "/data/files/audio/abc.mp3" gives "abc.mp3"; a
                    // path with neither separator is shown whole.
                    String fileName = "";
                    if (to != null) {
                        fileName = to;
                        int index = fileName.lastIndexOf('/');
                        if (index < 0) {
                            index = fileName.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            fileName = fileName.substring(index + 1);
                        }
                    }

                    /*
                        Update the foreground notification
                     */

                    Notification notification = getNotificationBuilder().
                            setContentText(fileName).
                            setProgress((int) total, (int) progress, false).
                            build();
                    // Posting with the same id that startForeground used replaces the ongoing
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            /*
                Handle CANCELLED notifications from the FileDownloader
             */

            else if (FILEDOWNLOADER_BROADCAST_CANCELLED.equals(action)) {

                /*
                    Receive the CANCELLED notification, and mark the item as cancelled
                 */

                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0 &&
                        (current || currentMap.isTracked(url))) {

                    // Set status
                    currentMap.setStatus(url, CacheItem.Status.CANCELLED);

                    // Same counting rule as for DOWNLOADED, but here pendingUrls is only cleared
                    // when dec is true, so a non-current URL that is no longer pending leaves the
                    // set untouched.
                    boolean dec = true;
                    if (!current && !isDownloading(url)) {
                        dec = false;
                    }
                    if (dec) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            /*
                Handle ERROR notifications from the FileDownloader
             */

            else if (FILEDOWNLOADER_BROADCAST_ERROR.equals(action)) {

                /*
                    Receive the ERROR notification, and broadcast an error notification
                 */

                String url = intent.getStringExtra(EXTRA_FROM_URI);

                if (url != null && url.length() > 0 &&
                        (current || currentMap.isTracked(url))) {

                    // Set status
                    currentMap.setStatus(url, CacheItem.Status.ERROR);

                    // Forward error message
                    String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // When the downloader sent a message, listeners find its text in EXTRA_FILE;
                    // broadcastError sends an empty EXTRA_FILE instead.
                    if (error != null && error.length() > 0) {

                        // Use error string in message
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(BROADCAST_ERROR);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_FILE, error);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {

                        // Use generic error message
                        broadcastError();
                    }

                    // Same counting rule as for CANCELLED: a current download always lowers
                    // pendingCount, and a non-current one only while its URL is still pending.
                    boolean dec = true;
                    if (!current && !isDownloading(url)) {
                        dec = false;
                    }
                    if (dec) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

        }

    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Results come back keyed by EXTRA_KEY, which the FileDownloaderReceiver set to the
            // URL when it forwarded the download.
            String action = intent.getAction();

            /*
                Handle SAVED notifications from the AudioCacheUpdater.
             */

            if (AUDIOCACHEUPDATER_BROADCAST_SAVED.equals(action)) {

                String url = intent.getStringExtra(EXTRA_KEY);

                if (url != null && url.length() > 0) {

                    String path = intent.getStringExtra(EXTRA_PATH);

                    /*
                        If autoplay intent was sent to the updater, send it.
                     */
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {

                        // The autoplay extras reached the updater because the whole downloader
                        // broadcast was copied into its intent.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                            }
                        }
                    }


                    /*
                        Report the item as downloaded
                     */

                    if (isDownloading(url)) {

                        // The URL is still pending when only the updater handled this download,
                        // because neither current nor tracked by currentMap, so
                        // FileDownloaderReceiver left it in pendingUrls.
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // This download ends here, so it lowers pendingCount exactly like a
                        // DOWNLOADED broadcast from the downloader.
                        broadcastDownloaded(url, path);

                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A URL that is no longer pending, for example one that
                        // FileDownloaderReceiver already counted because currentMap tracks it,
                        // gets only the broadcast, so pendingCount is not lowered a second time.
                        broadcastDownloaded(url, path);
                    }
                }
            }

            /*
                Handle CANCELLED notifications from the AudioCacheUpdater.
             */

            else if (AUDIOCACHEUPDATER_BROADCAST_CANCELLED.equals(action)) {

                // Cancelled and failed updates broadcast nothing; they only release the pending
                // URL and the count, so the notification can still go away.
                String url = intent.getStringExtra(EXTRA_KEY);

                if (url != null && url.length() > 0) {

                    if (isDownloading(url)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            /*
                Handle ERROR notifications from the AudioCacheUpdater.
             */

            else if (AUDIOCACHEUPDATER_BROADCAST_ERROR.equals(action)) {

                String url = intent.getStringExtra(EXTRA_KEY);

                if (url != null && url.length() > 0) {

                    if (isDownloading(url)) {

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        --pendingCount;
                        if (pendingCount <= 0) {
                            pendingCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }

    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Every branch acts only when the result is for savingFileName; results for any other
            // name are ignored.
            String action = intent.getAction();

            /*
                Handle SAVED notifications from the AudioCacheSaver
             */

            if (AUDIOCACHESSAVER_BROADCAST_SAVED.equals(action)) {

                // If the cache was successfully saved

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {

                    // lastSaveTime moves only on a successful save, to the time the save started,
                    // so changes made while it ran stay pending. A cancelled or failed save
                    // leaves hasPendingChanges true.
                    lastSaveTime = saveStartTime;

                    // Broadcast SAVED message to activities
                    Intent savedIntent = new Intent();
                    // Tells listeners which cache file finished saving.
                    savedIntent.setAction(BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing the name lets startSaver accept a new save of the same file.
                    savingFileName = "";

                    // A load queued in pendingFileName starts only after the running save ends,
                    // and the same happens after a cancelled or failed save below.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        // Cleared here even when loadCache skipped the request because that file
                        // was already being loaded.
                        pendingFileName = "";
                    }
                }
            }

            /*
                Handle CANCELLED notifications from the AudioCacheSaver
             */

            else if (AUDIOCACHESSAVER_BROADCAST_CANCELLED.equals(action)) {

                /*
                    Receive the CANCELLED notification, and broadcast CANCEL
                    notification
                 */

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            /*
                Handle ERROR notifications from the AudioCacheSaver
             */

            else if (AUDIOCACHESSAVER_BROADCAST_ERROR.equals(action)) {

                /*
                    Receive the ERROR notification, and broadcast an error notification
                 */

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

        }

    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED runs in one of two modes: merge-and-delete, which folds another file's map
            // into the current one, or a plain load of the current or awaited file.
            String action = intent.getAction();

            /*
                Handle LOADED notifications from the AudioCacheLoader
             */

            if (AUDIOCACHESLOADER_BROADCAST_LOADED.equals(action)) {

                // If the cache was successfully loaded

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {

                    /*
                        The caller wanted us to load the cache, then merge, and delete it
                        automatically.
                     */
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                        // merged stays false when the file is the current one or when no map is
                        // registered under its name; neither case broadcasts LOADED.
                        boolean merged = false;

                        /*
                            Merge the loaded cache with the current one and delete its file,
                            unless it is the current cache.
                         */
                        if (fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // getCache returns null when nothing is registered under the name, and
                            // then nothing is merged.
                            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
                            if (loadedCache != null) {

                                // The loaded map takes over both listeners, so its status and
                                // delete events reach this service once it becomes currentMap.
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;

                                if (loadedCache != currentMap && currentMap != null) {
                                    // Entries of the old current map are merged into the loaded
                                    // map, which then replaces it and is registered under the
                                    // current file name, not under the name it was loaded from.
                                    loadedCache.merge(currentMap);
                                }
                                currentMap = loadedCache;

                                AudioCacheService.putCache(currentFileName, currentMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, the place where the cache file is looked for.
                                File cacheFile = getFileStreamPath(fileName);
                                String path = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    // The merged file is deleted in the background and its result
                                    // is ignored; its entries already live in currentMap.
                                    new FileDeleter(new FileDeleter.DeleteCallback() {

                                        @Override
                                        public void onComplete(boolean success) {
                                            // Nothing to report for the merged file
                                        }
                                    }
                                    ).execute(path);
                                }

                                // Once recorded, isNotFound reports true for this name, because
                                // its contents now live in the current cache.
                                AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                                // Drops the merged file's own registry entry; its map stays
                                // registered under currentFileName.
                                if (fileName.length() > 0 && AudioCacheService.caches != null) {
                                    AudioCacheService.caches.remove(fileName);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {

                            // Moving lastChangeTime makes hasPendingChanges true, so the next
                            // saveIfChanged writes the merged map.
                            lastChangeTime = System.currentTimeMillis();

                            // Broadcast LOADED message to activities
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {

                        // overwrite true merges the entries of the previous currentMap into the
                        // loaded map before it becomes current.
                        switchCache(fileName, true);

                        if (fileName.equals(pendingFileName)) {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        // Broadcast LOADED message to activities
                        broadcastLoaded(fileName);

                        // Clearing the name lets loadCache accept a new load of the same file
                        // later.
                        loadingFileName = "";
                    }
                }
            }

            /*
                Handle CANCELLED notifications from the AudioCacheLoader
             */

            else if (AUDIOCACHESLOADER_BROADCAST_CANCELLED.equals(action)) {

                /*
                    Receive the CANCELLED notification, and broadcast a cancelled notification
                 */

                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Only the load this service is waiting for is reported; a cancelled merge load
                // leaves loadingFileName untouched.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            /*
                Handle FILE_NOT_FOUND notifications from the AudioCacheLoader
             */

            else if (AUDIOCACHESLOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                /*
                    When merging, just mark the file as not found.
                 */
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                    // A merge source that does not exist is recorded as not found, and nothing is
                    // broadcast.
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);

                } else {

                    /*
                        Broadcast an error message.
                     */

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // A missing file for a plain load is reported to listeners as a generic
                        // error.
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            /*
                Handle ERROR notifications from the AudioCacheLoader
             */

            else if (AUDIOCACHESLOADER_BROADCAST_ERROR.equals(action)) {

                /*
                    Receive the ERROR notification, and broadcast an error notification
                 */

                String fileName = intent.getStringExtra(EXTRA_FILENAME);

                /*
                    Errors while merging are not reported.
                 */
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {

                } else {

                    /*
                        Broadcast an error message.
                     */

                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on; this one is low importance, hidden on the
        // lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a null or EMPTY map with a fresh one of the default size, so the AudioCacheApi
        // methods have a map to work on.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // Set here rather than in the field initializer, because statusListener sends through
        // broadcastManager, which is only assigned above.
        currentMap.statusListener = statusListener;

        // Each null check keeps a receiver from being registered twice; onDestroy nulls the fields
        // again after unregistering.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter(FILEDOWNLOADER_BROADCAST_DOWNLOADED);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_DOWNLOADING);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_PROGRESS);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_CANCELLED);
            downloaderFilter.addAction(FILEDOWNLOADER_BROADCAST_ERROR);
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter(AUDIOCACHESSAVER_BROADCAST_SAVED);
            saverFilter.addAction(AUDIOCACHESSAVER_BROADCAST_CANCELLED);
            saverFilter.addAction(AUDIOCACHESSAVER_BROADCAST_ERROR);
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // A fresh empty name means startSaver accepts the first save and no stale name can
                // match a saver result.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter(AUDIOCACHESLOADER_BROADCAST_LOADED);
            loaderFilter.addAction(AUDIOCACHESLOADER_BROADCAST_FILE_NOT_FOUND);
            loaderFilter.addAction(AUDIOCACHESLOADER_BROADCAST_CANCELLED);
            loaderFilter.addAction(AUDIOCACHESLOADER_BROADCAST_ERROR);
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Cleared for the same reason for loads; loadCache rejects only a name equal to
                // loadingFileName.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter(AUDIOCACHEUPDATER_BROADCAST_SAVED);
            updaterFilter.addAction(AUDIOCACHEUPDATER_BROADCAST_CANCELLED);
            updaterFilter.addAction(AUDIOCACHEUPDATER_BROADCAST_ERROR);
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {

        // The receivers are removed first, so no downloader, saver, loader or updater result can
        // touch the map while it is being released.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save starts after the saver receiver is gone, so this instance no longer hears its
        // result; the map is placed in the static registry for the saver by startSaver.
        saveIfChanged();

        // Detaches both listeners, because the map can outlive the service in the static registry
        // and would otherwise keep calling into the destroyed instance.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Every intent handled here needs an action; the chain compares it against each action
        // constant in turn.
        String action = intent.getAction();

        /*
            Initialize, do nothing
         */
        if (action.equals(ACTION_START)) {
        }

        /*
            Called when a save request is received.
            If this is already in progress, ignore the call here.
         */
        else if (action.equals(AUDIO_CACHE_SAVE_ACTION)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name falls back to currentFileName; when both are empty, startSaver
            // ignores the request.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0)
                {
                    fileName = currentFileName;
                }
            }

            // With ONLY_IF_CHANGED set, the save starts only if something changed after the last
            // successful save; without it the save always starts.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) ||
                    hasPendingChanges()) {
                saveCache(fileName);
            }
        }

        /*
            Called when a load request is received.
            If this is already in progress, ignore the call here.
         */
        else if (action.equals(AUDIO_CACHE_LOAD_ACTION)) {

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }
            // Uses the same fallback to currentFileName as a save request, and loadCache ignores
            // an empty name.
            loadCache(fileName);
        }

        /*
            Item updates need no handling here.
         */
        else if (action.equals(AUDIO_CACHE_SET_ITEM_ACTION)) {
        }

        else if (action.equals(AUDIO_CACHE_DOWNLOAD_ACTION)) {

            // The autoplay PendingIntent is read as a Parcelable extra and passed on; it may be
            // null.
            download(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        }

        else if (action.equals(AUDIO_CACHE_DELETE_ACTION)) {

            deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
        }

        // START_NOT_STICKY: the system does not restart the service after killing it, so requests
        // that were not handled are lost.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }



    /**
     * Static registry of maps by cache file name, shared across service instances; it is created
     * lazily by putCache and stays null until the first put.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * An empty name is ignored, and a null map removes the entry, since ConcurrentHashMap accepts
     * neither null keys nor null values.
     */
    public static void putCache(String fileName, AudioCacheMap cacheMap) {

        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(fileName, cacheMap);
                } else {
                    caches.remove(fileName);
                }
            }
        }

    }

    /**
     * Returns null for an empty name, before any put has happened, or when nothing is registered
     * under the name.
     */
    public static AudioCacheMap getCache(String fileName) {

        AudioCacheMap cacheMap = null;

        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                cacheMap = caches.get(fileName);
            }
        }

        return cacheMap;
    }

    private static final String SHARED_PREFS_NAME = "AudioCacheService";

    /**
     * Reads the flag that markNotFound writes under "notfound_" plus the name, and defaults to
     * false.
     */
    static boolean isNotFound(Context context, String fileName) {

        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }

        return false;
    }

    /**
     * apply writes the preference asynchronously, but isNotFound already sees the value in memory
     * right away.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {

            SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }



    /**
     * Capacity passed to every AudioCacheMap created by this service.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Time at which the last successful save started, set by the saver receiver from
     * saveStartTime.
     */
    private long lastSaveTime;

    private long saveStartTime;

    /**
     * Updated on each status change, on a merge and after a load.
     */
    private long lastChangeTime;

    /**
     * Both times start at 0, so this is false until the first change. Example: a save starts at
     * 2000 and a status changes at 2500 while it runs; SAVED sets lastSaveTime to 2000, which is
     * below 2500, so a save is still needed.
     */
    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Always saves currentMap under currentFileName; with no current file name, startSaver does
     * nothing.
     */
    private void saveIfChanged() {

        if (hasPendingChanges()) {
            startSaver(currentFileName, currentMap);
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * URLs whose download is in flight; kept null rather than empty once the last one is removed.
     */
    private Set<String> pendingUrls;

    private void addPendingUrl(String url) {
        if (pendingUrls == null) {
            // ArraySet suits the small number of downloads that run at once.
            pendingUrls = new ArraySet<String>();
        }
        pendingUrls.add(url);
    }

    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * The builder is created once and reused, so each call to setContentText or setProgress
     * changes it, and those values stay in later builds until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID).
                            setContentTitle(getString(R.string.status_downloading)).
                            setCategory(NotificationCompat.CATEGORY_SERVICE).
                            setSmallIcon(android.R.drawable.stat_sys_download).
                            setTicker("").
                            setOnlyAlertOnce(true).
                            setOngoing(true).
                            setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * pendingCount goes up once per download handed to FileDownloader, and down when a
     * terminal broadcast ends that download. The receivers clamp it so it never stays below zero.
     */
    private int pendingCount;


    /**
     * Counts one more download in flight and starts or refreshes the foreground notification; the
     * receivers lower the count again when the download ends.
     */
    private void showForeground(Notification notification) {
        ++pendingCount;
        startForeground(R.id.audio_download_notification, notification);
    }


    /**
     * Save the current cache to storage
     *
     * @param fileName the file name of the cache
     */
    void saveCache(String fileName) {
        // Always saves currentMap, even when the given name belongs to another cache file.
        startSaver(fileName, currentMap);
    }

    private AudioCacheApi.StatusListener statusListener =
            new AudioCacheApi.StatusListener() {

                @Override
                public void onStatusChanged(String key, CacheItem.Status status) {

                    // Any status change counts as a change to save, which is what saveIfChanged
                    // tests.
                    lastChangeTime = System.currentTimeMillis();

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_STATUS_CHANGE);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILE, key);
                    broadcastManager.sendBroadcast(statusIntent);


                    // Forwarded to callback only when it is set.
                    if (callback != null) {
                        callback.onStatusChanged(key, status);
                    }
                }


            };

    private AudioCacheMap.DeleteListener deleteListener =
            new AudioCacheMap.DeleteListener() {
                @Override
                public void onDeleted(String url, String path, boolean success) {

                    // Turns a map's delete report into a DELETED broadcast, or into an error whose
                    // message names the path that could not be deleted.
                    if (success) {
                        broadcastDeleted(url, path);
                    }
                    else {
                        String error = getString(R.string.unable_to_delete_file, path);
                        broadcastErrorFor(url, error);
                    }
                }
            };

    /**
     * Name of the cache file whose load is in flight; it stays null until onCreate sets it to
     * empty.
     */
    private String loadingFileName;

    /**
     * Name of the cache file whose save is in flight; startSaver refuses a second save of the same
     * name.
     */
    private String savingFileName;

    /**
     * A load waiting for the running save to end; the saver receiver starts it.
     */
    private String pendingFileName = "";

    /**
     * Empty until switchCache sets a name; while it is empty, saveIfChanged saves nothing.
     */
    String currentFileName = "";

    /**
     * deleteListener is initialized above in textual order, so it is already set when this map is
     * built; statusListener is only attached in onCreate.
     */
    AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    private AudioCacheApi.StatusListener callback;

    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        // Requires a non-empty name and a non-null map; only one save per file name runs at a
        // time.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMap != null) {
                if (!fileName.equals(savingFileName)) {
                    Intent saver = new Intent(this, AudioCacheSaver.class);
                    // The map is registered under the name before the saver starts, because the
                    // saver intent carries only the file name.
                    AudioCacheService.putCache(fileName, cacheMap);
                    saver.putExtra(EXTRA_FILENAME, fileName);
                    savingFileName = fileName;
                    // Recorded before the saver starts, so any change made during the save is
                    // later than the time the SAVED handler stores.
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, saver);
                }
            }
        }

    }

    /**
     * Start loading a cache from storage, unless it is already being loaded
     *
     * @param fileName the file name of the cache
     */
    void loadCache(String fileName) {

        // A load already running for the same name is not started twice; a load for another name
        // starts and replaces loadingFileName.
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                Intent loader = new Intent(this, AudioCacheLoader.class);
                loader.putExtra(EXTRA_FILENAME, fileName);
                loadingFileName = fileName;
                // Started as a plain service, unlike the saver and the updater.
                startService(loader);
                if (fileName.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }

    }

    /**
     * Makes fileName the current cache. When no map is registered for it yet, a new empty map is
     * registered and a load starts; the LOADED broadcast later comes back here with the registered
     * map.
     */
    void switchCache(String fileName, boolean overwrite) {

        AudioCacheMap map = getCache(fileName);
        if (map == null) {

            currentMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            currentMap.statusListener = statusListener;
            // Registered before the load starts, so the next switchCache for this name finds this
            // map and merges into it.
            putCache(fileName, currentMap);

            loadCache(fileName);
        }
        else {

            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            /*
                Merge the previous cache into this one
             */
            if (overwrite && currentMap != null && map != currentMap) {
                // Example: the current map has entry A and the loaded map has entry B; with
                // overwrite true the loaded map ends up with both before it becomes current.
                map.merge(currentMap);
            }

            currentMap = map;
        }

        // Set in both branches, even while the new map is still loading.
        currentFileName = fileName;
    }

    boolean isDownloading(String url) {
        // False for a null URL and when nothing is pending.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Download the URL in the background, and add it to the cache
     * @param url the URL to download
     * @param overwrite overwrite an existing cached version of this URL
     * @param autoplay automatically play the file if download succeeds
     * @param autoplayIntent pending intent that is sent once the file is available
     * @return true if enqueued, already downloading or already cached, false otherwise
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        boolean success = false;

        // A URL already in flight is not queued again, and this still counts as success.
        if (isDownloading(url)) {
            return true;
        }

        if (currentMap != null) {
            if (url != null && url.length() > 0) {

                // Already cached and still on disk, nothing to download
                if (!overwrite && currentMap.isCached(url)) {
                    String path = currentMap.getPath(url);
                    // A cached entry whose file has been removed from disk falls through and is
                    // downloaded again.
                    if (new File(path).exists()) {
                        currentMap.setStatus(url, CacheItem.Status.READY);
                        broadcastAlreadyInCache(url, path);
                        return true;
                    }
                }

                // Without a network nothing is queued, no notification is shown and false is
                // returned.
                if (NetworkUtil.isNetworkAvailable()) {

                    // Raises pendingCount before the download is handed off; the terminal
                    // broadcast for this URL lowers it again.
                    showForeground(getNotificationBuilder().setContentText("").build());

                    currentMap.setStatus(url, CacheItem.Status.QUEUED);

                    (new File(currentMap.getDirectory())).mkdirs();

                    // The generated name is stored first so that getPath returns the full target
                    // path passed on below.
                    String name = currentMap.generateFileName(url);
                    currentMap.setFileName(url, name);

                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra(EXTRA_FROM_URI, url);
                    downloader.putExtra(EXTRA_TO_PATH, currentMap.getPath(url));
                    downloader.putExtra(EXTRA_ACCEPT_HEADER,
                            MIME_TYPE_AUDIO_ANY);
                    downloader.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Lets the receiver decide later whether this download still belongs to the
                    // current cache file.
                    downloader.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
                    downloader.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        downloader.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    // The downloader always receives false here; the overwrite argument only
                    // decides whether the cached-file shortcut above is skipped.
                    downloader.putExtra(EXTRA_OVERWRITE, false);
                    ArrayList<String> unacceptables = new ArrayList<String>();
                    unacceptables.add(MIME_TYPE_HTML);
                    downloader.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES,
                            unacceptables);

                    startService(downloader);
                    // Added after the service start, so isDownloading turns true for this URL from
                    // now on.
                    addPendingUrl(url);
                    success = true;
                }
            }
        }

        return success;
    }

    public boolean enqueueDownload(String url) {
        // Plain download without overwrite and without autoplay.
        return download(url, false, false, null);
    }


    public String getCacheDirPath() {
        // Empty when there is no current map, for example after onDestroy.
        String cacheDir = "";
        if (currentMap != null) {
            cacheDir = currentMap.getDirectory();
        }
        return cacheDir;
    }

    /**
     * Generic error with an empty EXTRA_FILE, for failures that have no message or no specific
     * file.
     */
    void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    void broadcastErrorFor(String url, String error) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
        errorIntent.putExtra(EXTRA_FILE, url);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Assigned in onCreate; every broadcast method needs onCreate to have run first.
     */
    LocalBroadcastManager broadcastManager;

    void broadcastDownloaded(String url, String path) {
        Intent downloaderIntent = new Intent();
        downloaderIntent.setAction(BROADCAST_DOWNLOADED);
        downloaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloaderIntent.putExtra(EXTRA_FROM_URI, url);
        downloaderIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(downloaderIntent);
    }

    void broadcastAlreadyInCache(String url, String path) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction(BROADCAST_ALREADY_IN_CACHE);
        alreadyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        alreadyIntent.putExtra(EXTRA_FROM_URI, url);
        alreadyIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(alreadyIntent);
    }

    void broadcastLoaded(String fileName) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BROADCAST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    void broadcastDeleted(String url, String path) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(BROADCAST_DELETED);
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(EXTRA_FROM_URI, url);
        deletedIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    void broadcastCancelled(String fileName) {

        Intent cancelledSave = new Intent();
        cancelledSave.setAction(BROADCAST_CANCELLED);
        cancelledSave.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledSave.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(cancelledSave);
    }

    /**
     * Returns true whenever currentMap has the URL cached, before the background deletion
     * finishes; a failure is reported later as an error broadcast.
     */
    public boolean deleteCache(final String url) {

        boolean success = false;

        if (currentMap != null) {
            if (url != null && url.length() > 0) {
                if (currentMap.isCached(url)) {
                    final String path = currentMap.getPath(url);

                    if (path != null && path.length() > 0)
                    {
                        // A file already gone from disk is only marked as not stored and READY,
                        // without a DELETED broadcast.
                        if ((new File(path)).exists()) {
                            new FileDeleter(new FileDeleter.DeleteCallback() {

                                @Override
                                public void onComplete(boolean success) {

                                    if (success) {
                                        // On success the entry stays tracked but is marked as not
                                        // stored and READY, so a later download fetches it again.
                                        currentMap.setStored(url, false);
                                        currentMap.setStatus(url, CacheItem.Status.READY);
                                        broadcastDeleted(url, path);
                                    }
                                    else {
                                        String error = getString(R.string.unable_to_delete_file, path);
                                        broadcastErrorFor(url, error);
                                    }
                                }
                            }
                            ).execute(path);
                        }
                        else {
                            currentMap.setStored(url, false);
                            currentMap.setStatus(url, CacheItem.Status.READY);
                        }
                    }
                    success = true;
                }
            }
        }

        return success;
    }

    public CacheItem getItem(String url) {
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(url);
        } else {
            // Callers get an empty item instead of null when no map exists.
            item = CacheItem.empty();
        }
        return item;
    }

    public boolean isTracked(String url) {
        // Tracked and cached are separate questions put to the map; both answer false when there
        // is no map.
        boolean tracked = false;
        if (currentMap != null) {
            tracked = currentMap.isTracked(url);
        }
        return tracked;
    }

    public boolean isCached(String url) {
        boolean locallyAvailable = false;
        if (currentMap != null) {
            locallyAvailable = currentMap.isCached(url);
        }
        return locallyAvailable;
    }

    public String getPath(String url) {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getPath(url);
        }
        return path;
    }

    public String getFileName(String url) {
        String fileName = "";
        if (currentMap != null) {
            fileName = currentMap.getFileName(url);
        }
        return fileName;
    }

    /**
     * These setters write straight to currentMap and do nothing when it is null, as after
     * onDestroy.
     */
    public void setProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setProgress(key, progress, status);
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setStored(String key, boolean stored) {
        if (currentMap != null) {
            currentMap.setStored(key, stored);
        }
    }
}
