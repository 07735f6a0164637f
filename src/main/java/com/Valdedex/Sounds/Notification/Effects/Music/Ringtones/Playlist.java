package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen with the player's position in them and the play modes. The activity
 * and AudioService each hold one, so the fields are public for them to compare and copy. Built by
 * Builder from resource arrays, by Expander in the playlist manager, or from a file by Storage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackMode { AUTOMATIC }

    /**
     * AUTOMATIC: a track ended by itself, so ONE_TRACK repeats it; MANUAL: the user asked for the
     * next one.
     */
    public enum Trigger { MANUAL, AUTOMATIC }

    private static Random random;

    public String id, title, description, artwork, genre, tags;
    /**
     * The asset folder of the tracks, taken from the id (see folderOf).
     */
    public String folder;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder = new ArrayList<>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
    public String ownerClassName;
    public int currentIndex = -1;
    public AudioService.State playerState = AudioService.State.Stopped;

    private Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
    }

    /**
     * Takes over the playlist that storage loaded; the storage is not used again afterwards.
     */
    public Playlist(Storage storage, Context context) {
        Playlist loaded = storage.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        artwork = loaded.artwork;
        genre = loaded.genre;
        tags = loaded.tags;
        folder = loaded.folder;
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        playbackMode = loaded.playbackMode;
        ownerClassName = loaded.ownerClassName;
        currentIndex = loaded.currentIndex;
        playerState = loaded.playerState;
    }

    /**
     * Assets live in a folder named like the screen, and the id is "folder/name", e.g.
     * "Audio470281/playlist_0" gives "Audio470281".
     */
    private static String folderOf(String id) {
        return (id != null) ? id.substring(0, Math.max(0, id.lastIndexOf('/'))) : null;
    }

    /**
     * Whether the playlist goes through the playlist manager (load, expand, save) or is built in
     * place from the resource arrays; expanding only makes sense with a network connection.
     */
    public static boolean isExpandable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = (connectivityManager != null) ? connectivityManager.getActiveNetworkInfo() : null;
        return (activeNetwork != null) && activeNetwork.isConnected();
    }

    /**
     * One Random for all playlists, made on first use; synchronized because the activity and the
     * services may call it from different threads.
     */
    public static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Two instances are the same playlist when they share the id, even if one was reloaded or
     * expanded since.
     */
    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && EqualsUtil.equal(id, other.id);
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < size());
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * An invalid index gives -1, "no current track", so currentIndex is always usable.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Makes a new random play order of all the tracks; the order is kept (and saved) so next and
     * previous walk the same sequence back and forth.
     */
    public void shuffle() {
        ensureInitialized();
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        Collections.shuffle(order, random);
        shuffleOrder = order;
    }

    /**
     * A shuffle order that doesn't fit the tracks (a playlist built or reloaded in SHUFFLE mode,
     * or with another number of tracks) is made anew.
     */
    private List<Integer> getPlayOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if ((shuffleOrder == null) || (shuffleOrder.size() != size())) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int index = 0; index < size(); index++) {
            order.add(index);
        }
        return order;
    }

    /**
     * Returns the new current index, or -1 (leaving the current one) when play should stop after
     * the last track. From no current track it starts at the first in order.
     */
    public int next(Trigger trigger) {
        if ((trigger == Trigger.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        List<Integer> order = getPlayOrder();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) || order.isEmpty()) {
                return -1;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * Going back from the first track wraps only with ALL_TRACKS; otherwise it stays on the first.
     */
    public int previous() {
        List<Integer> order = getPlayOrder();
        if (order.isEmpty()) {
            return currentIndex;
        }
        int position = order.indexOf(currentIndex);
        if (position > 0) {
            position--;
        } else if ((position == 0) && (repeatMode == RepeatMode.ALL_TRACKS)) {
            position = order.size() - 1;
        } else {
            position = 0;
        }
        currentIndex = order.get(position);
        return currentIndex;
    }

    /**
     * The resource arrays run in parallel; a shorter titles, descriptions or types array leaves
     * that field null (ASSET for the type) instead of failing.
     */
    private static AudioItem createTrack(int index, String[] files, String[] titles, String[] descriptions, String[] types) {
        return new AudioItem(elementAt(titles, index), files[index], elementAt(descriptions, index),
                AudioItem.Type.parse(elementAt(types, index)));
    }

    private static String elementAt(String[] array, int index) {
        return ((array != null) && (index < array.length)) ? array[index] : null;
    }

    /**
     * Builds a playlist at once on the calling thread, for the screen (offline, or as the shell
     * that the playlist manager expands).
     */
    public static class Builder {

        public enum Source { STATIC }

        public String id;
        public Source source = Source.STATIC;
        public PlaybackMode playbackMode = PlaybackMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        private final List<AudioItem> items = new ArrayList<>();

        /**
         * Building from arrays needs no context; the parameter keeps the usual Android builder form.
         */
        public Builder(Context context) {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for (int index = 0; (files != null) && (index < files.length); index++) {
                items.add(createTrack(index, files, titles, descriptions, types));
            }
        }

        public Playlist build() {
            Playlist playlist = new Playlist(id, null);
            playlist.items = new ArrayList<>(items);
            playlist.playbackMode = playbackMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.ownerClassName = ownerClassName;
            return playlist;
        }
    }

    /**
     * Builds a playlist on the playlist manager's worker thread; the manager cancels it from the
     * main thread (state is volatile for that), and build stops between tracks once cancelled.
     */
    public static class Expander {

        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description, artwork, genre, tags;
        public volatile State state = State.PENDING;
        private final String id, title;
        private final List<String[][]> trackArrays = new ArrayList<>();

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Only records the arrays; the work happens in build, where it can be cancelled.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            trackArrays.add(new String[][] {files, titles, descriptions, types});
            return this;
        }

        /**
         * Returns null when cancelled before or during the build.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = State.RUNNING;
            Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.tags = tags;
            for (String[][] arrays : trackArrays) {
                for (int index = 0; (arrays[0] != null) && (index < arrays[0].length); index++) {
                    if (isCancelled()) {
                        return null;
                    }
                    playlist.items.add(createTrack(index, arrays[0], arrays[1], arrays[2], arrays[3]));
                }
            }
            state = State.DONE;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return (state == State.CANCELLED);
        }
    }

    /**
     * Saves a playlist to, and loads one from, a JSON file in the app's files folder, so a launch
     * within a day can skip the expansion. The timestamp in the file tells the manager its age.
     */
    public static class Storage {

        public enum State { PENDING, RUNNING, SUCCEEDED, CANCELLED, FAILED }

        public volatile State state = State.PENDING;
        public long timestamp;
        /**
         * The playlist to save, or the one loaded (null until a load succeeds).
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return (state == State.CANCELLED);
        }

        /**
         * Throws FileNotFoundException when there is no file, so the manager can tell "never
         * saved" from "unreadable". Returns early, leaving CANCELLED, when cancelled between tracks.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject(readFile(context, filename));
                Playlist loaded = new Playlist(readString(json, "id"), readString(json, "title"));
                loaded.description = readString(json, "description");
                loaded.artwork = readString(json, "artwork");
                loaded.genre = readString(json, "genre");
                loaded.tags = readString(json, "tags");
                loaded.folder = readString(json, "folder");
                JSONArray items = json.getJSONArray("items");
                for (int index = 0; index < items.length(); index++) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject itemJson = items.getJSONObject(index);
                    AudioItem item = new AudioItem(readString(itemJson, "title"), readString(itemJson, "uri"),
                            readString(itemJson, "description"), readEnum(itemJson, "type", AudioItem.Type.class));
                    item.album = readString(itemJson, "album");
                    item.artist = readString(itemJson, "artist");
                    item.year = readString(itemJson, "year");
                    loaded.items.add(item);
                }
                JSONArray shuffleOrder = json.optJSONArray("shuffleOrder");
                loaded.shuffleOrder = (shuffleOrder != null) ? new ArrayList<Integer>() : null;
                for (int index = 0; (shuffleOrder != null) && (index < shuffleOrder.length()); index++) {
                    loaded.shuffleOrder.add(shuffleOrder.getInt(index));
                }
                loaded.shuffleMode = readEnum(json, "shuffleMode", ShuffleMode.class);
                loaded.repeatMode = readEnum(json, "repeatMode", RepeatMode.class);
                loaded.playbackMode = readEnum(json, "playbackMode", PlaybackMode.class);
                loaded.ownerClassName = readString(json, "ownerClassName");
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.playerState = readEnum(json, "playerState", AudioService.State.class);
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                state = State.SUCCEEDED;
            } catch (IOException | JSONException | IllegalArgumentException failure) {
                state = State.FAILED;
                throw (failure instanceof IOException) ? (IOException) failure
                        : new IOException("Cannot parse playlist file " + filename, failure);
            }
        }

        /**
         * Stamps the file with the current time, which load reads back as timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", nameOf(item.type)));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp)
                        .put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre).put("tags", playlist.tags).put("folder", playlist.folder)
                        .put("items", items)
                        .put("shuffleOrder", (playlist.shuffleOrder != null) ? new JSONArray(playlist.shuffleOrder) : null)
                        .put("shuffleMode", nameOf(playlist.shuffleMode)).put("repeatMode", nameOf(playlist.repeatMode))
                        .put("playbackMode", nameOf(playlist.playbackMode))
                        .put("ownerClassName", playlist.ownerClassName).put("currentIndex", playlist.currentIndex)
                        .put("playerState", nameOf(playlist.playerState));
                OutputStream output = new FileOutputStream(context.getFileStreamPath(filename));
                try {
                    output.write(json.toString().getBytes("UTF-8"));
                } finally {
                    output.close();
                }
                state = State.SUCCEEDED;
            } catch (IOException | JSONException failure) {
                state = State.FAILED;
                throw (failure instanceof IOException) ? (IOException) failure
                        : new IOException("Cannot write playlist file " + filename, failure);
            }
        }

        private static String readFile(Context context, String filename) throws IOException {
            InputStream input = new FileInputStream(context.getFileStreamPath(filename));
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    content.write(buffer, 0, count);
                }
                return content.toString("UTF-8");
            } finally {
                input.close();
            }
        }

        /**
         * JSONObject drops a key put with null, so a missing key reads back as null.
         */
        private static String readString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        private static <E extends Enum<E>> E readEnum(JSONObject json, String key, Class<E> enumClass) throws JSONException {
            String name = readString(json, key);
            return (name != null) ? Enum.valueOf(enumClass, name) : null;
        }

        private static String nameOf(Enum<?> value) {
            return (value != null) ? value.name() : null;
        }
    }
}
