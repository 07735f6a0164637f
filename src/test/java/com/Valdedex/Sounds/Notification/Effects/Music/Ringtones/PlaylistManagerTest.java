package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 8: the screen's expandable playlist (load when fresh, else expand and save; refresh; save on
 * stop; restart; offline), the playlist manager's own intents and status, and AudioService's
 * part; then the age check, the file format and cancellation.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.";
    private static final String X = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.";
    private static final String FILE = "Audio470281_playlist.json", ID = "Audio470281/playlist_0";
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    private static final List<String> RES = Arrays.asList("Chime", "Bell", "Beep", "Drop");

    private ServiceHost host;
    private final List<Intent> heard = new ArrayList<>();

    @Before
    public void setUp() {
        host = new ServiceHost();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(P + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    private static Playlist playlist(String... files) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = ID;
        String[] titles = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            titles[i] = files[i].substring(0, 1).toUpperCase() + files[i].substring(1, files[i].indexOf('.'));
        }
        builder.setTracks(files, titles, null, null);
        return builder.build();
    }

    /** Saves the playlist file as the app does, then dates it ageMillis back. */
    private void write(Playlist playlist, long ageMillis) throws Exception {
        new Playlist.Storage(playlist).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - ageMillis);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Playlist read() throws Exception {
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(host.app, FILE);
        return new Playlist(storage, host.app);
    }

    private Intent intent(String action, String filename) {
        Intent intent = new Intent(P + "action." + action, null, host.app, Audio470281_PlaylistManager.class);
        return (filename != null) ? intent.putExtra(X + "FILENAME", filename) : intent;
    }

    private Intent expand(boolean save) {
        Audio470281_PlaylistManager.setLoadedPlaylist(playlist());
        return intent("EXPAND", FILE).putExtra(X + "SAVE_AFTER_EXPANDING", save)
                .putExtra(X + "FILES_RES_ID", R.array.Audio470281_track_files)
                .putExtra(X + "TITLES_RES_ID", R.array.Audio470281_track_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio470281_track_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio470281_track_types);
    }

    private void send(Intent intent) {
        heard.clear();
        host.app.startService(intent);
        host.run();
    }

    /** The broadcast names heard since the last send, with the status each carried. */
    private String heard() {
        StringBuilder text = new StringBuilder();
        for (Intent intent : heard) {
            String status = intent.getStringExtra(X + "STATUS");
            text.append(intent.getAction().substring(P.length() + 10)).append(status != null ? ":" + status : "").append(' ');
        }
        return text.toString().trim();
    }

    private PlaylistStatus status() {
        return Audio470281_PlaylistManager.readStatus(host.app);
    }

    private static List<String> rows(Audio470281 activity) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void screenLoadsFreshFile() throws Exception {
        write(playlist("bell.wav", "drop.wav"), HOUR);
        Audio470281 activity = host.launch(null).get();
        assertTrue(heard(), heard().startsWith("PLAYLIST_LOADED"));
        assertEquals(Arrays.asList("Bell", "Drop"), rows(activity));
    }

    @Test
    public void screenExpandsStaleFileAndSavesIt() throws Exception {
        write(playlist("bell.wav"), 2 * DAY);
        Audio470281 activity = host.launch(null).get();
        assertEquals(RES, rows(activity));
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist saved = read();
        assertEquals(4, saved.size());
        assertEquals("chime.wav", saved.getUri(0));
    }

    @Test
    public void refreshExpandsAgainWithProgressUntilTheAnswer() throws Exception {
        write(playlist("bell.wav", "drop.wav"), HOUR);
        ActivityController<Audio470281> controller = host.launch(null);
        Audio470281 activity = controller.get();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        heard.clear();
        host.run();
        assertTrue(heard(), heard().startsWith("PLAYLIST_EXPANDED"));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(RES, rows(activity));
        assertEquals(4, read().size());
    }

    @Test
    public void stopSavesWithCurrentTrackAndRestartExpandsOrReloads() throws Exception {
        ActivityController<Audio470281> controller = host.launch(null);
        Audio470281 activity = controller.get();
        rows(activity);
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(2).performClick();
        host.run();
        controller.pause().stop();
        host.run();
        Playlist saved = read();
        assertEquals(4, saved.size());
        assertEquals(2, saved.getCurrentIndex());

        // SAVED: the file is loaded again (here one that changed meanwhile).
        write(playlist("drop.wav"), HOUR);
        controller.restart().resume();
        host.run();
        assertEquals(Arrays.asList("Drop"), rows(activity));

        // EXPANDED: the resource arrays are expanded again.
        controller.pause().stop();
        send(expand(false));
        assertEquals(PlaylistStatus.EXPANDED, status());
        heard.clear();
        controller.restart().resume();
        host.run();
        assertTrue(heard(), heard().startsWith("PLAYLIST_EXPANDED"));
        assertEquals(RES, rows(activity));
    }

    @Test
    public void offlineBuildsTheListInPlace() {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ActivityController<Audio470281> controller = host.launch(null);
        assertEquals(RES, rows(controller.get()));
        assertNull(shadowOf(controller.get()).getOptionsMenu().findItem(R.id.refresh));
        controller.pause().stop();
        host.run();
        assertEquals("", heard());
        assertEquals(PlaylistStatus.UNKNOWN, status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());
    }

    @Test
    public void loadReportsMissingUnreadableAndUnnamedFiles() throws Exception {
        send(intent("LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", heard());
        assertEquals(FILE, heard.get(0).getStringExtra(X + "FILENAME"));
        Files.write(host.app.getFileStreamPath(FILE).toPath(), "{\"id\":".getBytes(StandardCharsets.UTF_8));
        send(intent("LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", heard());
        send(intent("LOAD", null));
        assertEquals("ERROR:ERROR_LOADING", heard());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void expandBuildsFromResourceArraysAndSavesOnlyWhenAsked() throws Exception {
        send(expand(false));
        assertEquals("PLAYLIST_EXPANDED", heard());
        assertEquals(ID, heard.get(0).getStringExtra(X + "PLAYLIST_ID"));
        Playlist expanded = Audio470281_PlaylistManager.getLoadedPlaylist();
        assertEquals(Arrays.asList("drop.wav", "A falling drop"), Arrays.asList(expanded.getUri(3), expanded.getItem(3).description));
        assertEquals(PlaylistStatus.EXPANDED, status());
        assertFalse(host.app.getFileStreamPath(FILE).exists());

        send(expand(true));
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", heard());
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(4, read().size());

        Audio470281_PlaylistManager.setLoadedPlaylist(null);
        send(intent("EXPAND", FILE));
        assertEquals("ERROR:ERROR_EXPANDING", heard());
    }

    @Test
    public void saveWritesTheHandedPlaylist() throws Exception {
        Audio470281_PlaylistManager.setLoadedPlaylist(playlist("beep.wav"));
        send(intent("SAVE", FILE));
        assertEquals("PLAYLIST_SAVED", heard());
        assertEquals(FILE, heard.get(0).getStringExtra(X + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals("beep.wav", read().getUri(0));
        send(intent("SAVE", null));
        assertEquals("ERROR:ERROR_SAVING", heard());
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() throws Exception {
        write(playlist("bell.wav"), HOUR);
        Audio470281_PlaylistManager manager = Robolectric.buildService(Audio470281_PlaylistManager.class).create().get();
        Looper worker = ReflectionHelpers.getField(manager, "mServiceLooper");
        shadowOf(worker).pause();
        manager.onStartCommand(intent("LOAD", FILE), 0, 1);
        manager.onStartCommand(intent("CANCEL", null), 0, 2);
        manager.onStartCommand(expand(true), 0, 3);
        assertTrue(shadowOf(manager).isStoppedBySelf());
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ERROR:CANCELLED_LOADING ERROR:CANCELLED_EXPANDING", heard());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(1, read().size());
    }

    @Test
    public void audioServiceTakesLoadedAndExpandedPlaylistKeepingItsTrack() throws Exception {
        AudioService service = host.get(AudioService.class);
        service.setPlaylist(playlist("chime.wav", "bell.wav", "beep.wav"));
        send(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 1));
        write(playlist("drop.wav", "beep.wav", "bell.wav"), HOUR);
        send(intent("LOAD", FILE));
        assertSame(Audio470281_PlaylistManager.getLoadedPlaylist(), service.getPlaylist());
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals(AudioService.State.Playing, service.getPlaylist().playerState);
        send(expand(false));
        assertEquals(4, service.getPlaylist().size());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playRequestForAnUnheldPlaylistPlaysOnceLoaded() throws Exception {
        write(playlist("drop.wav", "beep.wav"), HOUR);
        AudioService service = host.get(AudioService.class);
        PendingIntent load = PendingIntent.getService(host.app, 7,
                Audio470281_PlaylistManager.createLoadIntent(host.app, FILE), PendingIntent.FLAG_IMMUTABLE);
        send(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", 1)
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID", ID)
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT", load));
        assertEquals("PLAYLIST_LOADED", heard());
        assertEquals(ID, service.getPlaylist().id);
        assertEquals("beep.wav", service.getCurrentItem().uri);
        assertTrue(service.isPlaying());
    }

    @Test
    public void ageCheckAcceptsOnlyAPastDayUnlessAnyAgeIsAsked() throws Exception {
        write(playlist("bell.wav"), HOUR);
        send(intent("LOAD", FILE));
        assertEquals("PLAYLIST_LOADED", heard());
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("bell.wav", Audio470281_PlaylistManager.getLoadedPlaylist().getUri(0));
        write(playlist("bell.wav"), DAY + HOUR);
        send(intent("LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard());
        write(playlist("bell.wav"), -HOUR);
        send(intent("LOAD", FILE));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", heard());
        send(Audio470281_PlaylistManager.createLoadIntent(host.app, FILE));
        assertEquals("PLAYLIST_LOADED", heard());
    }

    @Test
    public void fileKeepsEveryFieldOfPlaylistAndItems() throws Exception {
        Playlist playlist = playlist("a.wav");
        AudioItem web = new AudioItem("Web", "http://h/w.mp3", "On the web", AudioItem.Type.LIVE_STREAM);
        web.album = "Al";
        web.artist = "Ar";
        web.year = "1999";
        playlist.items.add(web);
        playlist.title = "T";
        playlist.description = "D";
        playlist.artwork = "Aw";
        playlist.genre = "G";
        playlist.tags = "Tg";
        playlist.folder = "F";
        playlist.shuffleOrder = Arrays.asList(1, 0);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playbackMode = Playlist.PlaybackMode.MANUAL;
        playlist.ownerClassName = "O";
        playlist.currentIndex = 1;
        playlist.playerState = AudioService.State.Paused;
        Playlist.Storage saver = new Playlist.Storage(playlist);
        saver.save(host.app, FILE);
        Playlist.Storage loader = new Playlist.Storage();
        loader.load(host.app, FILE);
        Playlist back = new Playlist(loader, host.app);
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(Arrays.asList(ID, "T", "D", "Aw", "G", "Tg", "F", playlist.items, playlist.shuffleOrder,
                        Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS, Playlist.PlaybackMode.MANUAL, "O", 1, AudioService.State.Paused),
                Arrays.asList(back.id, back.title, back.description, back.artwork, back.genre, back.tags, back.folder, back.items,
                        back.shuffleOrder, back.shuffleMode, back.repeatMode, back.playbackMode, back.ownerClassName, back.currentIndex, back.playerState));
        assertNull(back.getItem(0).album);
    }

    @Test
    public void cancelledStorageAndExpanderGiveNoPlaylist() throws Exception {
        write(playlist("bell.wav"), HOUR);
        Playlist.Storage storage = new Playlist.Storage();
        storage.state = Playlist.Storage.State.CANCELLED;
        storage.load(host.app, FILE);
        assertTrue(storage.isCancelled());
        assertEquals(0, storage.timestamp);
        Playlist.Expander expander = new Playlist.Expander(ID, "T").addTracks(new String[] {"a.wav"}, null, null, null);
        expander.cancel();
        assertNull(expander.build());
        assertTrue(expander.isCancelled());
    }
}
