/*
 * Runs the cache service, its downloader and loader, and the sound screen's cache entries against
 * a local WebStreamHost that serves files from a temporary folder. setUp clears the static map
 * store, takes the app and the service from a ServiceHost, and registers one receiver for every
 * broadcast of the three senders. It then writes the served files and starts the server, and
 * tearDown stops it. Results are read mostly from the broadcasts collected in heard, through
 * heard(action) and log(), and from the maps and files the service keeps. Most steps that start
 * work are followed by host.run() before their assertions.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.WebStreamHost;

/** The cache service, its helper services and the screen's cache entries. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Action and extra names are built from this prefix; it ends in a dot, so each suffix is
     * appended without one.
     */
    private static final String PACKAGE = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.";
    private static final String URI = PACKAGE + "extra.FROM_URI", TO = PACKAGE + "extra.TO_PATH",
            NAME = PACKAGE + "extra.FILENAME";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Every broadcast the test receiver got, in arrival order; heard(action) searches it from the
     * end and log() renders all of it.
     */
    private final List<Intent> heard = new ArrayList<>();
    /**
     * The download notification as it stood at the latest PROGRESS broadcast, so its text and
     * maximum can still be read after the service has left the foreground.
     */
    private Notification progress;
    private ServiceHost host;
    private Application app;
    private AudioCacheService cache;
    private WebStreamHost web;
    /**
     * The server root with a trailing slash; test URLs are base plus a file name, and log() strips
     * base again to leave the bare name.
     */
    private String base;

    @Before
    public void setUp() throws IOException {
        // The maps outlive a test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        host = new ServiceHost();
        app = host.app;
        cache = host.get(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String sender : new String[] {"AudioCache", "FileDownloader", "AudioCacheLoader"}) {
            // Eleven names times three senders gives 33 actions, each of the form PACKAGE + sender
            // + ".broadcast." + name, e.g. PACKAGE + "AudioCache.broadcast.DOWNLOADED".
            for (String name : ("ERROR DOWNLOADING PROGRESS DOWNLOADED CANCELLED SAVED DELETED "
                    + "ALREADY_IN_CACHE LOADED FILE_NOT_FOUND STATUS_CHANGE").split(" ")) {
                filter.addAction(PACKAGE + sender + ".broadcast." + name);
            }
        }
        // After the service's receiver, which updates the notification on PROGRESS.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
                if (intent.getAction().endsWith("PROGRESS")) {
                    progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification);
                }
            }
        }, filter);
        File folder = tmp.newFolder();
        for (String name : new String[] {"a.wav", "b.wav", "c.wav", "page.html"}) {
            // a.wav gets 100000 zero bytes and the other files 2000; the download test checks the
            // 100000, and the downloader test adds 2000 + 1.
            Files.write(new File(folder, name).toPath(), new byte[name.startsWith("a") ? 100000 : 2000]);
        }
        // page.html exists on the server, so fetching it fails on its type, text/html, rather than
        // as a missing file.
        web = new WebStreamHost(folder);
        web.start();
        base = web.getBaseUrl() + "/";
    }

    @After
    public void tearDown() {
        web.stop();
    }

    @Test
    public void downloadRepeatHtmlRefusalAndDelete() {
        // Downloads a.wav, asks for it again, asks for an HTML page and then deletes a.wav,
        // checking the broadcast, the map status and the files after each request.
        String url = base + "a.wav", page = base + "page.html";
        start(request("DOWNLOAD").putExtra(URI, url));
        // The cached copy lives in the service's cache directory, under the name the current map
        // generates from the URL.
        File file = new File(cache.getCacheDirPath(), cache.currentMap.generateFileName(url));
        // Path and size are joined into one string, so a single assertion checks both where the
        // file went and that all 100000 bytes arrived.
        assertEquals(file.getPath() + " 100000", heard("AudioCache.DOWNLOADED").getStringExtra(TO) + " " + file.length());
        assertTrue(cache.isCached(url) && cache.currentMap.getStatus(url) == DOWNLOADED);
        // The notification read here is the PROGRESS snapshot: its text is the file name and its
        // maximum is the file size.
        assertEquals(file.getName() + " 100000", progress.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                + progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertTrue(shadowOf(cache).isForegroundStopped());

        start(request("DOWNLOAD").putExtra(URI, url));
        // A repeated request answers ALREADY_IN_CACHE with the same path, and the foreground state
        // stays stopped.
        assertEquals(file.getPath(), heard("AudioCache.ALREADY_IN_CACHE").getStringExtra(TO));
        assertTrue(shadowOf(cache).isForegroundStopped());
        start(request("DOWNLOAD").putExtra(URI, page));
        // The ERROR message is the app's unacceptable-type string filled with text/html; the map
        // marks the page ERROR and keeps no file for it.
        assertEquals(app.getString(R.string.error_unacceptable_mime_type, "text/html"),
                heard("AudioCache.ERROR").getStringExtra(PACKAGE + "extra.FILE"));
        assertEquals(ERROR, cache.currentMap.getStatus(page));
        assertFalse(new File(cache.getPath(page)).exists());

        start(request("DELETE").putExtra(URI, url));
        assertFalse(file.exists() || cache.isCached(url));
        assertEquals(file.getPath(), heard("AudioCache.DELETED").getStringExtra(TO));
    }

    @Test
    public void saveLoadMergeAndUpdater() throws IOException {
        String a = base + "a.wav", b = base + "b.wav", c = base + "c.wav";
        // a.dat on disk holds a as DOWNLOADED, while b is set QUEUED in memory before host.run()
        // lets the load finish. Both entries survive, so a load adds to the map instead of
        // replacing it.
        writeMap("a.dat", a);
        cache.switchCache("a.dat", false);
        cache.setStatus(b, QUEUED); // while the load runs
        host.run();
        assertEquals("a.dat", heard("AudioCache.LOADED").getStringExtra(NAME));
        assertEquals(DOWNLOADED, cache.currentMap.getStatus(a));
        assertEquals(QUEUED, cache.currentMap.getStatus(b));

        cache.setProgress(b, 1234);
        // SAVE_CACHE writes the current file, a.dat, and reading it back shows b's progress of
        // 1234.
        start(request("SAVE_CACHE"));
        assertEquals("a.dat", heard("AudioCache.SAVED").getStringExtra(NAME));
        assertEquals(1234, read("a.dat").getItem(b).progress);

        // The loader reports a missing file as FILE_NOT_FOUND and the two-byte unreadable file as
        // ERROR, each broadcast naming the file; besides these, two AudioCache ERROR broadcasts
        // are expected by this point.
        start(request("LOAD_CACHE").putExtra(NAME, "none.dat"));
        assertEquals("none.dat", heard("AudioCacheLoader.FILE_NOT_FOUND").getStringExtra(NAME));
        Files.write(app.getFileStreamPath("bad.dat").toPath(), "[{".getBytes());
        start(request("LOAD_CACHE").putExtra(NAME, "bad.dat"));
        assertEquals("bad.dat", heard("AudioCacheLoader.ERROR").getStringExtra(NAME));
        assertEquals(2, heard.stream().filter(i -> i.getAction().equals(PACKAGE + "AudioCache.broadcast.ERROR")).count());
        // A file that isn't the current one becomes current once it has loaded.
        writeMap("d.dat", base + "d.wav");
        start(request("LOAD_CACHE").putExtra(NAME, "d.dat"));
        assertEquals("d.dat", heard("AudioCache.LOADED").getStringExtra(NAME));
        // d.dat is now current, with d.wav DOWNLOADED from the file, and b's progress of 1234 is
        // still present, so the loaded file was merged into the map held in memory.
        assertEquals(Arrays.asList("d.dat", DOWNLOADED, 1234), Arrays.asList(cache.currentFileName,
                cache.currentMap.getStatus(base + "d.wav"), cache.getItem(b).progress));

        // A download that ends after the service moved to another file is recorded in its own file.
        cache.switchCache("other.dat", false);
        // c starts downloading under other.dat's map, and the switch back to a.dat happens before
        // host.run() lets the download finish.
        cache.download(c, false, true, autoplay());
        cache.switchCache("a.dat", false);
        host.run();
        AudioCacheMap other = read("other.dat");
        // other.dat on disk records c as cached and DOWNLOADED with its file present, while
        // a.dat's map does not track c. The DOWNLOADED broadcast names c, and the autoplay
        // PendingIntent given to download() is sent.
        assertTrue(other.isCached(c) && other.getStatus(c) == DOWNLOADED && new File(other.getPath(c)).exists());
        assertFalse(cache.isTracked(c));
        assertEquals(c, heard("AudioCache.DOWNLOADED").getStringExtra(URI));
        assertTrue(autoplaySent());
    }

    @Test
    public void screenBindingContextEntriesAndSyncTask() throws Exception {
        String a = base + "a.wav", b = base + "b.wav", c = base + "c.wav", stream = base + "stream";
        // The screen's own cache file holds old.wav; on launch the service moves to
        // audio_cache.dat, takes that entry in and deletes the old file.
        writeMap("Audio470281_cache.dat", base + "old.wav");
        ActivityController<Audio470281> screen = launchWith("a.wav", "b.wav", "c.wav", "stream");
        Audio470281 activity = screen.get();
        // The bound service moved to the shared file and took in the screen's old one.
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertEquals(DOWNLOADED, cache.currentMap.getStatus(base + "old.wav"));
        assertFalse(app.getFileStreamPath("Audio470281_cache.dat").exists());

        select(activity, 12, 0); // CONTEXT_DOWNLOAD
        host.run();
        File file = new File(cache.getPath(a));
        assertTrue(file.exists() && cache.isCached(a));
        // Row 1 is downloaded and played: b ends up cached and the player plays the playlist's
        // second track, index 1.
        select(activity, 11, 1); // CONTEXT_DOWNLOAD_AND_PLAY
        host.run();
        AudioService player = host.get(AudioService.class);
        assertTrue(cache.isCached(b) && player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        // Reset puts a's progress, set to 5000 here, back to 0, and the change shows without a
        // host.run().
        cache.setProgress(a, 5000);
        select(activity, 18, 0); // CONTEXT_RESET
        assertEquals(0, cache.getItem(a).progress);
        select(activity, 19, 1); // CONTEXT_REMOVE_FROM_CACHE
        host.run();
        assertFalse(new File(cache.getPath(b)).exists() || cache.isCached(b));

        // Driven by hand, so the cancel reaches the downloader while the stream downloads.
        select(activity, 12, 3);
        // The download request is taken from the started-service queue instead of being run by the
        // host; the cancel queued next is taken the same way for the second onStartCommand.
        Intent download = shadowOf(app).getNextStartedService();
        select(activity, 13, 3); // CONTEXT_CANCEL_DOWNLOAD
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // A FileDownloader built here gets the download with start id 1. awaitFile waits for its
        // .part file, so the transfer is under way before the cancel, start id 2, is delivered.
        downloader.onStartCommand(download, 0, 1);
        File part = awaitFile(cache.getPath(stream) + ".part");
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // Idling the downloader's worker looper lets it finish handling the cancel; the stream
        // then ends CANCELLED, with neither the .part file nor a finished file left.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        host.run();
        assertEquals(CANCELLED, cache.currentMap.getStatus(stream));
        assertFalse(part.exists() || new File(cache.getPath(stream)).exists());

        // The screen comes back and binds the service again, which runs the cache sync task.
        cache.setStored(b, true);
        // b is marked stored just above although its file was deleted, and c is queued here. After
        // the screen rebinds and the sync runs, a keeps its file, b no longer counts as cached,
        // and c ends up cached with its file.
        cache.setStatus(c, QUEUED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.pause().stop().restart().resume();
        host.run();
        assertTrue(file.exists() && cache.isCached(a));
        assertFalse(cache.isCached(b));
        assertTrue(cache.isCached(c) && new File(cache.getPath(c)).exists());
    }

    /** The player takes a downloaded web sound from its file, with its server gone. */
    @Test
    public void downloadedSoundPlaysFromItsFile() throws Exception {
        ActivityController<Audio470281> screen = launchWith("a.wav", "b.wav", "c.wav", "stream");
        // a is downloaded and then the server is stopped, so from here only a cached copy can
        // still be played.
        select(screen.get(), 12, 0); // CONTEXT_DOWNLOAD
        host.run();
        web.stop();
        AudioService player = host.get(AudioService.class);
        // b was never downloaded, so the player gets its web URL and streams it.
        assertEquals(DataSource.toDataSource(base + "b.wav"), tap(screen.get(), 1));
        assertTrue(player.isStreaming());
        // a plays from its cached path, not streamed, and after the sync that the rebind runs, a's
        // status is PLAYING.
        assertEquals(DataSource.toDataSource(cache.getPath(base + "a.wav")), tap(screen.get(), 0));
        assertTrue(player.isPlaying() && !player.isStreaming());
        screen.pause().stop().restart().resume(); // binds again, which runs the sync task
        host.run();
        assertEquals(PLAYING, cache.currentMap.getStatus(base + "a.wav"));
    }

    @Test
    public void mapCapacityMergeListenersAndFileNames() throws IOException {
        // With 2 as its first argument, this map holds two entries at most, as the trace below
        // shows; putting it in the static store lets switchCache take it as is.
        AudioCacheService.putCache("small.dat", new AudioCacheMap(2, null));
        cache.switchCache("small.dat", false); // the map gets the service's listeners
        AudioCacheMap map = cache.currentMap;
        map.setFileName("a", "a.wav");
        File file = new File(map.getPath("a"));
        Files.write(Files.createDirectories(file.getParentFile().toPath()).resolve("a.wav"), new byte[1]);
        map.setStored("a", true);
        // Setting the same QUEUED status twice produces one broadcast: the log has a single
        // STATUS_CHANGE for a QUEUED.
        map.setStatus("a", QUEUED);
        map.setStatus("a", QUEUED);
        map.setStatus("b", QUEUED);
        map.setStatus("a", DOWNLOADING); // a stays the oldest
        // The log shows DELETED a before c's STATUS_CHANGE, so the eviction happens as c is added.
        map.setStatus("c", QUEUED); // so a goes, with its file
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setProgress("c", 9, DOWNLOADED);
        other.setStatus("d", QUEUED);
        map.merge(other); // other's entries win, as copies; b goes, with no file to delete
        // Changing other's c after the merge leaves the map's c at progress 9 and DOWNLOADED, as
        // the assertions below check.
        other.setProgress("c", 1);
        // Local broadcasts reach the test receiver through the main looper, so it is idled before
        // log() is read; the merge itself adds nothing to the log.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATUS_CHANGE a QUEUED", "STATUS_CHANGE b QUEUED", "STATUS_CHANGE a DOWNLOADING",
                "DELETED a", "STATUS_CHANGE c QUEUED"), log());
        assertFalse(file.exists() || map.isTracked("b") || !map.isTracked("d"));
        assertEquals(9, map.getItem("c").progress);
        assertEquals(DOWNLOADED, map.getStatus("c"));

        // Generated names are the same for the same URL, keep the extension, differ when only the
        // directory differs, and contain no dot when the URL's last part has none.
        String name = map.generateFileName("http://h/x/a.mp3");
        assertTrue(name.endsWith(".mp3") && name.equals(map.generateFileName("http://h/x/a.mp3")));
        assertNotEquals(name, map.generateFileName("http://h/y/a.mp3"));
        assertFalse(map.generateFileName("http://h/stream").contains("."));
    }

    @Test
    public void downloaderRefusalQueuedCancelAndKeptFile() throws Exception {
        File folder = tmp.newFolder();
        Files.write(new File(folder, "c.wav").toPath(), new byte[1]);
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Looper worker = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // With the worker looper paused, all five commands are handed over before the worker runs
        // any of them.
        shadowOf(worker).pause();
        downloader.onStartCommand(fetch(folder, "missing.wav"), 0, 1);
        downloader.onStartCommand(fetch(folder, "b.wav"), 0, 2);
        downloader.onStartCommand(cancel("b.wav"), 0, 3);
        downloader.onStartCommand(fetch(folder, "b.wav"), 0, 4); // after its CANCEL was handled
        downloader.onStartCommand(fetch(folder, "c.wav"), 0, 5); // not told to overwrite
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();

        // The first b fetch is dropped by its cancel without a DOWNLOADING, and the second one
        // runs. c.wav already exists, so it gets DOWNLOADED without a DOWNLOADING and keeps its
        // one byte.
        assertEquals(Arrays.asList("DOWNLOADING missing.wav", "ERROR missing.wav", "CANCELLED b.wav",
                "DOWNLOADING b.wav", "DOWNLOADED b.wav", "DOWNLOADED c.wav"), log());
        // heard.get(1) is the ERROR for missing.wav, and its message holds the server's 404 Not
        // Found status.
        assertEquals(app.getString(R.string.error_download_failed, "404 Not Found"),
                heard.get(1).getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
        // b comes from the server at 2000 bytes and c stays at the single byte written above, so
        // the sum is 2001.
        assertEquals(2000 + 1, new File(folder, "b.wav").length() + new File(folder, "c.wav").length());
    }

    /**
     * Saves a playlist of the given files as URL tracks titled by file name, under the screen's
     * playlist id and file name, then launches the screen through the host.
     */
    private ActivityController<Audio470281> launchWith(String... files) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = "Audio470281/playlist_0";
        builder.setTracks(Arrays.stream(files).map(file -> base + file).toArray(String[]::new), files, null,
                new String[] {"URL", "URL", "URL", "URL"});
        new Playlist.Storage(builder.build()).save(app, "Audio470281_playlist.json");
        return host.launch(null);
    }

    /** Taps a row and returns what the player was handed. */
    private DataSource tap(Audio470281 activity, int row) {
        ((RecyclerView) ServiceHost.layOut(activity).findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.run();
        // Reads the data source from the service's MediaPlayer shadow, so the test sees whether
        // the player got a web URL or a cached file path.
        return shadowOf((MediaPlayer) ReflectionHelpers.getField(host.get(AudioService.class), "mediaPlayer"))
                .getDataSource();
    }

    private static void select(Audio470281 activity, int group, int position) {
        // The row goes in as the item id and the command as the group id, and
        // onContextItemSelected receives both.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private Intent request(String action) {
        return new Intent(PACKAGE + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    private void start(Intent intent) {
        // host.run() follows every start, so the caller asserts only after the host has run the
        // work the command started.
        app.startService(intent);
        host.run();
    }

    private Intent fetch(File folder, String file) {
        // The request goes straight to FileDownloader and writes to folder/file, with no cache
        // service in between.
        return new Intent(app, FileDownloader.class).putExtra(URI, base + file).putExtra(TO, folder + "/" + file);
    }

    private Intent cancel(String file) {
        return new Intent(PACKAGE + "FileDownloader.action.CANCEL", null, app, FileDownloader.class).putExtra(URI, base + file);
    }

    private PendingIntent autoplay() {
        // A broadcast PendingIntent with the action "autoplay"; autoplaySent() looks for that
        // action among the app's sent broadcasts.
        return PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "autoplay".equals(i.getAction()));
    }

    private void writeMap(String fileName, String downloadedUrl) throws IOException {
        // A map with a single DOWNLOADED entry, written under the app's files directory, where the
        // tests name cache files for the service and loader.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setStatus(downloadedUrl, DOWNLOADED);
        map.write(app.getFileStreamPath(fileName));
    }

    private AudioCacheMap read(String fileName) throws IOException {
        return AudioCacheMap.read(app.getFileStreamPath(fileName), 8, null);
    }

    /** The downloader works on its own thread; this waits until it writes the file. */
    private static File awaitFile(String path) throws InterruptedException {
        File file = new File(path);
        // Polls up to 500 times at 10 ms each, about five seconds, before the assertion fails.
        for (int i = 0; i < 500 && !file.exists(); i++) {
            Thread.sleep(10);
        }
        assertTrue(file.exists());
        return file;
    }

    /** What was broadcast, e.g. "CANCELLED b.wav" or "STATUS_CHANGE a QUEUED". */
    private List<String> log() {
        List<String> log = new ArrayList<>();
        for (Intent intent : heard) {
            // Keeps the action's last segment, e.g. "...AudioCache.broadcast.CANCELLED" gives
            // "CANCELLED", so senders are not told apart. It then adds the URI without base, or
            // otherwise the FILE and STATUS extras.
            log.add(intent.getAction().replaceAll(".*\\.", "") + " " + (intent.hasExtra(URI)
                    ? intent.getStringExtra(URI).replace(base, "")
                    : intent.getStringExtra(PACKAGE + "extra.FILE") + " " + intent.getStringExtra(PACKAGE + "extra.STATUS")));
        }
        return log;
    }

    /** The last broadcast of a sender, e.g. "AudioCache.DELETED". */
    private Intent heard(String action) {
        for (int i = heard.size() - 1; i >= 0; i--) {
            // "AudioCache.DELETED" becomes PACKAGE + "AudioCache.broadcast.DELETED"; the search
            // runs backwards, so the latest match is returned.
            if (heard.get(i).getAction().equals(PACKAGE + action.replace(".", ".broadcast."))) {
                return heard.get(i);
            }
        }
        fail("not broadcast: " + action);
        return null;
    }
}
