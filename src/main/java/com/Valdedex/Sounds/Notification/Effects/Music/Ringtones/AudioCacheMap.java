package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a CacheItem per URL, oldest first, kept to a capacity. Every method is
 * synchronized because AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater read and write
 * maps on their worker threads while the main thread changes them.
 */
public class AudioCacheMap {

    /**
     * A shared stand-in that AudioCacheService replaces with a map of its own. Its capacity of 0
     * drops anything added, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Hears the deletions made by the map itself, when entries past the capacity are dropped.
     */
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    public volatile DeleteListener deleteListener;

    public volatile AudioCacheApi.StatusListener statusListener;

    private final int capacity;

    /**
     * Insertion order, so the first entries are the oldest and go first past the capacity.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * True when the file is stored and named; whether it still exists is not checked.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded && item.fileName.length() > 0;
    }

    /**
     * A copy, so a worker thread never sees an entry change under it.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.status : CacheItem.Status.NONE;
    }

    /**
     * The listener hears only real changes, so setting the same status twice marks nothing.
     */
    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = entry(key);
        if (item.status != status) {
            item.status = status;
            AudioCacheApi.StatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setStored(String key, boolean stored) {
        entry(key).downloaded = stored;
    }

    /**
     * The full path of the entry's file, "" while it has no file name.
     */
    public synchronized String getPath(String key) {
        String fileName = getFileName(key);
        return (fileName.length() > 0) ? getDirectory() + "/" + fileName : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.fileName : "";
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    /**
     * The same URL always gives the same name, so a new download replaces the old file. The
     * extension is kept because players and ringtone pickers go by it.
     */
    public String generateFileName(String url) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        String name = UUID.nameUUIDFromBytes(url.getBytes(Charset.forName("UTF-8"))).toString();
        return (extension.length() > 0) ? name + "." + extension : name;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Valdedex.Sounds.Notification.Effects.Music.Ringtones/files/audio_cache").getPath();
    }

    public synchronized void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        entry(key).progress = progress;
        setStatus(key, status);
    }

    /**
     * Other's entries win and are added to this map as copies, so the two maps never share an
     * item. Other's lock is released before this one is taken, so two maps merging into each
     * other cannot deadlock.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                items.put(entry.getKey(), copyOf(entry.getValue()));
            }
            trim();
        }
    }

    /**
     * Writes the entries as a JSON array, oldest first, so reading keeps their age order.
     */
    public void write(File file) throws IOException {
        String text;
        synchronized (this) {
            JSONArray array = new JSONArray();
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("key", entry.getKey())
                            .put("downloaded", item.downloaded)
                            .put("status", item.status.name())
                            .put("fileName", item.fileName)
                            .put("progress", item.progress));
                }
            } catch (JSONException jex) {
                throw new IOException(jex);
            }
            text = array.toString();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Throws FileNotFoundException when there is no file, and IOException when it can't be read
     * or parsed.
     */
    public static AudioCacheMap read(File file, int capacity, DeleteListener deleteListener)
            throws IOException {
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        AudioCacheMap map = new AudioCacheMap(capacity, deleteListener);
        try {
            JSONArray array = new JSONArray(new String(bytes, "UTF-8"));
            for (int i = 0; i < array.length(); ++i) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.downloaded = entry.getBoolean("downloaded");
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                item.fileName = entry.getString("fileName");
                item.progress = entry.getInt("progress");
                map.items.put(entry.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }

    /**
     * Gets the entry, adding it as the newest when the URL is untracked.
     */
    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim();
        }
        return item;
    }

    /**
     * Drops the oldest entries past the capacity. A stored file goes with its entry, or it would
     * stay on storage with nothing pointing at it; the listener hears each such deletion.
     */
    private void trim() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            String key = oldest.next().getKey();
            boolean stored = isCached(key);
            String path = getPath(key);
            oldest.remove();
            if (stored) {
                File file = new File(path);
                boolean success = !file.exists() || file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleted(key, path, success);
                }
            }
        }
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.downloaded = item.downloaded;
        copy.status = item.status;
        copy.fileName = item.fileName;
        copy.progress = item.progress;
        return copy;
    }
}
