package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the ringtone, notification sound or alarm on its worker thread: copies the
 * sound into the public folder of that type, registers it with the media store and makes it the
 * default. The screen hears the outcome as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String EXTRA_AUDIO_ITEM =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_URI";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR_MESSAGE";

    private static final String BROADCAST_RINGTONE_SET =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET";
    private static final String BROADCAST_ERROR =
            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR";

    private static final int TIMEOUT_MILLIS = 15000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Every failure (a missing asset, a failed download or write, a refused insert, a missing
     * permission) ends in the ERROR broadcast, so the screen always hears back.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int ringtoneType = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            Intent result;
            try {
                File file = copySound(item, folder, ringtoneType);
                Uri ringtoneUri = registerSound(file, item, ringtoneType);
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

                result = new Intent(BROADCAST_RINGTONE_SET);
                result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri);
                result.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                result = new Intent(BROADCAST_ERROR);
                result.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.set_ringtone_failed));
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * The copy keeps the sound's file name, so setting the same sound again overwrites it rather
     * than filling the folder. An asset is read from folder/uri, as the player reads it; a web
     * file is downloaded. A copy that fails halfway is deleted.
     */
    private File copySound(AudioItem item, String folder, int ringtoneType) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("No directory " + directory);
        }
        File file = new File(directory, new File(AudioItem.getUriKey(item.uri)).getName());

        HttpURLConnection connection = null;
        InputStream in;
        if (item.isUrl()) {
            connection = (HttpURLConnection) new URL(item.uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            in = connection.getInputStream();
        }
        else {
            String assetPath = item.uri;
            if (folder != null && !"".equals(folder)) {
                assetPath = folder + "/" + assetPath;
            }
            in = getAssets().open(assetPath);
        }

        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        return file;
    }

    /**
     * An earlier row for the same path is removed first: the media store keeps one row per file
     * and would refuse the insert.
     */
    private Uri registerSound(File file, AudioItem item, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("Media store refused " + path);
        }
        return ringtoneUri;
    }

    /**
     * The caller passes only the three types it offers; anything else is taken as a ringtone.
     */
    private static String getDirectoryType(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
