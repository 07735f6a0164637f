/*
 * Checks how Audio470281_PlaylistManager loads, expands, saves and cancels the playlist file, how
 * the screen reacts to each outcome, and how AudioService plays a track from a playlist it asks
 * the manager to load. setUp listens on the local broadcast manager for the manager's five
 * broadcasts and records each as a short token in heard. send clears that list, starts the manager
 * with an intent and runs the host, so a test can compare the joined tokens. write saves a
 * playlist through Playlist.Storage and rewrites its timestamp to set its age, while read loads
 * the file back into a Playlist. readStatus gives the last outcome the manager recorded.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.*;
import android.view.MenuItem;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.*;
import java.nio.file.Files;
import java.util.*;

/** The expandable playlist on the screen, the playlist manager and AudioService; its rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefixes for the manager's actions, broadcasts and extras, and for AudioService's extras.
     */
    private static final String PACKAGE = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.",
            MANAGER = PACKAGE + "Audio470281.PlaylistManager.",
            MANAGER_EXTRA = PACKAGE + "PlaylistManager.extra.", EXTRA = PACKAGE + "extra.";
    private static final String FILE = "Audio470281_playlist.json", ID = "Audio470281/playlist_0";
    /**
     * Ages passed to write; the loads below treat an hour-old file as fresh and a file a day and
     * an hour old as stale.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * Titles the expansion from the resource arrays produces, in order.
     */
    private static final List<String> TITLES = Arrays.asList("Chime", "Bell", "Beep", "Drop");

    private ServiceHost host;
    /** The manager's broadcasts: NAME[:STATUS][@ with a playlist id]. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        // Each action filtered is MANAGER + "broadcast." + name.
        for (String name : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" ")) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // Cutting MANAGER plus the 10 characters of "broadcast." leaves the bare name, so
                // a load with a playlist id records as PLAYLIST_LOADED@ and an ERROR with status
                // CANCELLED_LOADING as ERROR:CANCELLED_LOADING.
                heard.add(intent.getAction().substring(MANAGER.length() + 10) + (status != null ? ":" + status : "")
                        + (intent.hasExtra(MANAGER_EXTRA + "PLAYLIST_ID") ? "@" : ""));
            }
        }, filter);
    }

    /**
     * The file names serve as both URIs and titles, which is why rows show names such as bell.wav
     * before any expansion.
     */
    private static Playlist playlist(String... files) {
        var builder = new Playlist.Builder(null);
        builder.id = ID;
        builder.setTracks(files, files, null, null);
        return builder.build();
    }

    /** Saves the file as the app does, dated ageMillis back. */
    private void write(Playlist playlist, long ageMillis) throws Exception {
        new Playlist.Storage(playlist).save(host.app, FILE);
        var file = host.app.getFileStreamPath(FILE).toPath();
        // Replaces the saved timestamp so the file looks ageMillis old; a negative age dates it in
        // the future.
        var json = new JSONObject(Files.readString(file)).put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.writeString(file, json.toString());
    }

    private Playlist read() throws Exception {
        var storage = new Playlist.Storage();
        storage.load(host.app, FILE);
        return new Playlist(storage, host.app);
    }

    private Intent intent(String action, String filename) {
        return new Intent(MANAGER + "action." + action, null, host.app, Audio470281_PlaylistManager.class)
                .putExtra(MANAGER_EXTRA + "FILENAME", filename);
    }

    /**
     * Sets an empty playlist as the loaded one and asks to expand it from the four track resource
     * arrays; the result matches TITLES.
     */
    private Intent expand(boolean save) {
        Audio470281_PlaylistManager.setLoadedPlaylist(playlist());
        return intent("EXPAND", FILE).putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", save)
                .putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio470281_track_files)
                .putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio470281_track_titles)
                .putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio470281_track_descriptions)
                .putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio470281_track_types);
    }

    /** Returns what the manager broadcast while the app handled the intent. */
    private String send(Intent intent) {
        heard.clear();
        // The tokens are read only after host.run, so broadcasts sent while handling the intent
        // are included.
        host.app.startService(intent);
        host.run();
        return String.join(" ", heard);
    }

    private String status() {
        return Audio470281_PlaylistManager.readStatus(host.app).name();
    }

    private static MenuItem refreshItem(Audio470281 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private static List<String> rows(Audio470281 activity) {
        // Lays out the activity first, since the RecyclerView has no child rows until then.
        ServiceHost.layOut(activity);
        var recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText() + "");
        }
        return titles;
    }

    @Test
    public void screenLoadsFreshFileAndRefreshShowsProgressUntilExpanded() throws Exception {
        write(playlist("bell.wav", "drop.wav"), HOUR);
        // The hour-old file loads as fresh, so the rows stay the two file names until a refresh.
        Audio470281 activity = host.launch(null).get();
        assertEquals("PLAYLIST_LOADED@", heard.get(0));
        assertEquals(Arrays.asList("bell.wav", "drop.wav"), rows(activity));
        MenuItem refresh = refreshItem(activity);
        assertFalse(refresh.isActionViewExpanded());
        // Selecting refresh expands its action view as a progress indicator; running the host
        // finishes the expansion and save, which collapses it and shows the full list.
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        heard.clear();
        host.run();
        assertEquals("[PLAYLIST_EXPANDED@, PLAYLIST_SAVED]", heard.toString());
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void screenExpandsStaleFileSavesOnStopAndRestarts() throws Exception {
        // A two-day-old file is stale, so the screen expands the list instead of showing bell.wav.
        write(playlist("bell.wav"), 2 * DAY);
        var controller = host.launch(null);
        var activity = controller.get();
        assertEquals(TITLES, rows(activity));
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        // Stopping the screen saves the expanded list with the tapped row 2 as current; item 3's
        // URI is drop.wav.
        controller.pause().stop();
        host.run();
        assertEquals(Arrays.asList("drop.wav", 2), Arrays.asList(read().getUri(3), read().getCurrentIndex()));

        // SAVED: the (changed) file is loaded again.
        write(playlist("drop.wav"), HOUR);
        // With status SAVED, the restart loads the file again and shows its single row.
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("drop.wav"), rows(activity));

        // EXPANDED: expands again.
        controller.pause().stop();
        // An expansion without saving leaves status EXPANDED and the file untouched, so the next
        // restart expands again instead of loading.
        send(expand(false));
        assertEquals("EXPANDED", status());
        heard.clear();
        controller.restart().resume();
        host.run();
        assertEquals("PLAYLIST_EXPANDED@", heard.get(0));
        assertEquals(TITLES, rows(activity));
    }

    @Test
    public void offlineBuildsTheListInPlace() {
        // With no active network the list is built without the manager: nothing is broadcast,
        // there is no refresh item and the status stays UNKNOWN.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        var controller = host.launch(null);
        assertEquals(TITLES, rows(controller.get()));
        assertNull(refreshItem(controller.get()));
        assertEquals(Arrays.asList(), heard);
        assertEquals("UNKNOWN", status());
    }

    @Test
    public void expandAndSaveWriteOnlyWhenAsked() throws Exception {
        // Without SAVE_AFTER_EXPANDING the expanded list, with descriptions from the resource
        // arrays, is kept only in memory and no file is written.
        assertEquals("PLAYLIST_EXPANDED@", send(expand(false)));
        assertEquals("A falling drop", Audio470281_PlaylistManager.getLoadedPlaylist().getItem(3).description);
        assertEquals("EXPANDED", status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());
        assertEquals("PLAYLIST_EXPANDED@ PLAYLIST_SAVED", send(expand(true)));
        assertEquals("SAVED", status());
        assertEquals(4, read().size());

        Audio470281_PlaylistManager.setLoadedPlaylist(playlist("beep.wav"));
        assertEquals("PLAYLIST_SAVED", send(intent("SAVE", FILE)));
        assertEquals("beep.wav", read().getUri(0));
        // A SAVE with no file name fails with ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING", send(intent("SAVE", null)));
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() throws Exception {
        write(playlist("bell.wav"), HOUR);
        var manager = Robolectric.buildService(Audio470281_PlaylistManager.class).create().get();
        // The manager's worker looper, read through its field, is paused so the three requests
        // queue without running.
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        manager.onStartCommand(intent("LOAD", FILE), 0, 1);
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        manager.onStartCommand(expand(true), 0, 3);
        // The manager has stopped itself while the worker is still paused.
        assertTrue(shadowOf(manager).isStoppedBySelf());
        // Draining the worker and then the main looper delivers what the queued load and expansion
        // report.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Each cancelled request reports once, and the expansion saves nothing.
        assertEquals("[ERROR:CANCELLED_LOADING, ERROR:CANCELLED_EXPANDING@]", heard.toString());
        assertEquals("CANCELLED_EXPANDING", status());
        assertEquals(1, read().size());

        // Beneath it: a cancelled Storage or Expander gives no playlist.
        var storage = new Playlist.Storage();
        // A Storage already cancelled loads nothing, leaving its timestamp at 0.
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.load(host.app, FILE);
        assertEquals(0L, storage.timestamp);
        var expander = new Playlist.Expander(ID, "T").addTracks(new String[] {"a.wav"}, null, null, null);
        expander.cancel();
        assertNull(expander.build());
    }

    @Test
    public void audioServicePlaysPendingRequestAndKeepsItsTrack() throws Exception {
        write(playlist("drop.wav", "beep.wav"), HOUR);
        AudioService service = host.get(AudioService.class);
        // The play request carries this pending load intent; sending it produces a PLAYLIST_LOADED
        // broadcast, after which track 1, beep.wav, plays.
        var load = PendingIntent.getService(host.app, 7,
                Audio470281_PlaylistManager.createLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE);
        assertEquals("PLAYLIST_LOADED@", send(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 1).putExtra(EXTRA + "PLAYLIST_ID", ID)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", load)));
        assertEquals("beep.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // Reloading with the tracks swapped moves the current index to beep.wav's new place, 0,
        // and keeps the Playing state.
        write(playlist("beep.wav", "drop.wav"), HOUR);
        send(intent("LOAD", FILE));
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        // After expansion there are four items and the current index is 2, the position of Beep in
        // TITLES.
        send(expand(false));
        assertEquals(Arrays.asList(4, 2), Arrays.asList(service.getPlaylist().size(), service.getPlaylist().getCurrentIndex()));
    }

    @Test
    public void loadReportsMissingAndUnreadableFilesAndChecksAge() throws Exception {
        // A missing file gives NOT_FOUND; a truncated JSON text gives ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(intent("LOAD", FILE)));
        Files.writeString(host.app.getFileStreamPath(FILE).toPath(), "{\"id\":");
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(intent("LOAD", FILE)));
        assertEquals("ERROR_LOADING", status());
        // Stale after a day or in the future (the screen test loads one within the day); any age
        // is fresh with a max age of 0.
        write(playlist("bell.wav"), DAY + HOUR);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(intent("LOAD", FILE)));
        write(playlist("bell.wav"), -HOUR);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(intent("LOAD", FILE)));
        assertEquals("STALE", status());
        // createLoadIntent loads the same future-dated file and the status becomes FRESH.
        assertEquals("PLAYLIST_LOADED@", send(Audio470281_PlaylistManager.createLoadIntent(host.app, FILE)));
        assertEquals("FRESH", status());
    }

    @Test
    public void fileKeepsEveryFieldOfPlaylistAndItems() throws Exception {
        // Sets every public field to a non-default value and adds a live-stream item with album,
        // artist and year before the save and load.
        Playlist p = playlist("a.wav");
        var web = new AudioItem("Web", "http://h/w.mp3", "On the web", AudioItem.Type.LIVE_STREAM);
        web.album = "Al"; web.artist = "Ar"; web.year = "1999";
        p.items.add(web);
        p.title = "T"; p.description = "D"; p.artwork = "Aw"; p.genre = "G"; p.tags = "Tg"; p.folder = "F";
        p.shuffleOrder = Arrays.asList(1, 0); p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.ownerClassName = "O"; p.currentIndex = 1; p.playerState = AudioService.State.Paused;
        Playlist.Storage saver = new Playlist.Storage(p), loader = new Playlist.Storage();
        saver.save(host.app, FILE);
        loader.load(host.app, FILE);
        Playlist back = new Playlist(loader, host.app);
        assertEquals(saver.timestamp, loader.timestamp);
        // Items compare by AudioItem.equals, over all their fields.
        for (Field field : Playlist.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(p), field.get(back));
            }
        }
    }
}
