package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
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
                // From Q the media store refuses a _data path and hands out the file itself.
                Uri ringtoneUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? insertSound(item, folder, ringtoneType)
                        : registerSound(copySound(item, folder, ringtoneType), item, ringtoneType);
                RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);

                result = new Intent(BROADCAST_RINGTONE_SET);
            } catch (IOException | SecurityException e) {
                e.printStackTrace();
                result = new Intent(BROADCAST_ERROR);
            }
            result.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(result);
        }
    }

    /**
     * Before Q: the copy keeps the sound's file name, so setting the same sound again overwrites
     * it rather than filling the folder. A copy that fails halfway is deleted.
     */
    private File copySound(AudioItem item, String folder, int ringtoneType) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(getDirectoryType(ringtoneType));
        directory.mkdirs();
        if (!directory.isDirectory()) {
            throw new IOException("No directory " + directory);
        }
        File file = new File(directory, getFileName(item));
        OutputStream out = new FileOutputStream(file);
        try {
            try {
                copyTo(item, folder, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            throw e;
        }
        return file;
    }

    private static String getFileName(AudioItem item) {
        return new File(AudioItem.getUriKey(item.uri)).getName();
    }

    /**
     * An asset is read from folder/uri, as the player reads it; a web file is downloaded.
     */
    private void copyTo(AudioItem item, String folder, OutputStream out) throws IOException {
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
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * From Q: the media store makes the file in the type's public folder and the sound is written
     * through its uri. An earlier copy of the same name is removed first, so setting the same
     * sound again doesn't fill the folder; a row that fails to fill is removed.
     */
    private Uri insertSound(AudioItem item, String folder, int ringtoneType) throws IOException {
        String name = getFileName(item);
        String relativePath = getDirectoryType(ringtoneType) + "/";
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Cursor earlier = resolver.query(contentUri, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{relativePath, name}, null);
        if (earlier != null) {
            try {
                while (earlier.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, earlier.getLong(0)), null, null);
                }
            } finally {
                earlier.close();
            }
        }

        ContentValues values = getSoundValues(name, item, ringtoneType);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        Uri ringtoneUri = resolver.insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("Media store refused " + name);
        }
        try {
            OutputStream out = resolver.openOutputStream(ringtoneUri);
            if (out == null) {
                throw new IOException("No stream for " + ringtoneUri);
            }
            try {
                copyTo(item, folder, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            resolver.delete(ringtoneUri, null, null);
            throw e;
        }
        return ringtoneUri;
    }

    /**
     * An earlier row for the same path is removed first: the media store keeps one row per file
     * and would refuse the insert.
     */
    private Uri registerSound(File file, AudioItem item, int ringtoneType) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = getSoundValues(file.getName(), item, ringtoneType);
        values.put(MediaStore.MediaColumns.DATA, path);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        if (ringtoneUri == null) {
            throw new IOException("Media store refused " + path);
        }
        return ringtoneUri;
    }

    private static ContentValues getSoundValues(String name, AudioItem item, int ringtoneType) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return values;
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
