package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads one URL per intent, in turn, on its worker thread. The file is written under a
 * temporary name and renamed when complete, so the cache never points at a partial file.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL";

    private static final String EXTRA_FROM_URI =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI";

    private static final String EXTRA_TO_PATH =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH";

    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME";

    private static final String EXTRA_OVERWRITE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE";

    private static final String EXTRA_ACCEPT_HEADER =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER";

    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES";

    private static final String EXTRA_PROGRESS_BYTES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES";

    private static final String EXTRA_TOTAL_BYTES =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES";

    private static final String EXTRA_ERROR_MESSAGE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String BROADCAST_DOWNLOADING =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING";

    private static final String BROADCAST_PROGRESS =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS";

    private static final String BROADCAST_DOWNLOADED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED";

    private static final String BROADCAST_CANCELLED =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED";

    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR";

    /**
     * PROGRESS is sent at most once per this many bytes, so the notification is not flooded.
     */
    private static final int PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * URLs cancelled by the screen. onStartCommand adds them on the main thread at once, and the
     * worker thread reads them between reads of a download and before starting a queued one.
     */
    private final Set<String> cancelledUrls = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is recorded here, not in onHandleIntent, because the worker is busy with the very
     * download to stop and would reach a queued CANCEL only after it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            if (url != null) {
                cancelledUrls.add(url);
            }
        }
        // The CANCEL intent is still queued; onHandleIntent then clears the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String url = intent.getStringExtra(EXTRA_FROM_URI);

        // Every download queued before the CANCEL has been handled by now, so the mark is
        // dropped and a later download of the URL runs.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUrls.remove(url);
            return;
        }
        if (cancelledUrls.contains(url)) {
            broadcast(BROADCAST_CANCELLED, intent);
            return;
        }
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // Without overwrite, a file already at the target is taken as the download.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && new File(toPath).exists()) {
            broadcastDownloaded(intent);
            return;
        }
        broadcast(BROADCAST_DOWNLOADING, intent);

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = connect(url, intent.getStringExtra(EXTRA_ACCEPT_HEADER));
            int responseCode = connection.getResponseCode();
            if (responseCode / 100 != 2) {
                broadcastError(intent, getString(R.string.error_download_failed,
                        responseCode + " " + connection.getResponseMessage()));
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();
            ArrayList<String> unacceptableMimeTypes =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptableMimeTypes != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    broadcastError(intent, getString(R.string.error_unacceptable_mime_type, mimeType));
                    return;
                }
            }

            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long reportedBytes = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (cancelledUrls.contains(url)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    if (progressBytes - reportedBytes >= PROGRESS_STEP_BYTES) {
                        reportedBytes = progressBytes;
                        Intent progressIntent = createBroadcast(BROADCAST_PROGRESS, intent);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                    }
                }
            }

            if (cancelled) {
                partFile.delete();
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }

            // renameTo does not replace an existing file everywhere, so the old one goes first.
            File toFile = new File(toPath);
            toFile.delete();
            if (!partFile.renameTo(toFile)) {
                throw new IOException(toPath);
            }

            broadcastDownloaded(intent);
        } catch (IOException ioex) {
            partFile.delete();
            String message = ioex.getMessage();
            if (message == null) {
                message = ioex.getClass().getSimpleName();
            }
            broadcastError(intent, getString(R.string.error_download_failed, message));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection connect(String url, String acceptHeader) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        return connection;
    }

    /**
     * Every result names the URL, the target path and the cache file, so AudioCacheService can
     * tell whether it belongs to its current cache.
     */
    private Intent createBroadcast(String action, Intent request) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        broadcastIntent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        broadcastIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return broadcastIntent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createBroadcast(action, request));
    }

    /**
     * DOWNLOADED carries all the request's extras, so the autoplay flag and intent reach the
     * cache service.
     */
    private void broadcastDownloaded(Intent request) {
        Intent downloadedIntent = createBroadcast(BROADCAST_DOWNLOADED, request);
        downloadedIntent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(downloadedIntent);
    }

    private void broadcastError(Intent request, String message) {
        Intent errorIntent = createBroadcast(BROADCAST_ERROR, request);
        errorIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }
}
