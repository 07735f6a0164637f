/*
 * Each test saves a four-row playlist through launch (0 Chime, 1 Missing, 2 the web song.mp3, 3
 * the live stream), picks Track info for one row and runs the host until the info dialog replaces
 * the progress dialog. Metadata for asset and web rows comes from ShadowMediaMetadataRetriever,
 * keyed by data source, which the tests fill before the lookup runs. The live stream's section
 * comes from WebStreamHost's status page, whose values the tests set with its setters. startWeb
 * serves a temporary folder before each test and stopWeb shuts it down after.
 * rejectsBrokenStatusPages calls the status-page parser directly, without the screen.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import host.WebStreamHost;

/**
 * "Track info" in a row's context menu shows the progress dialog, then the info dialog
 * with the sections that have content, for an asset sound, a file on the web and a live stream.
 * The rows come from the saved playlist file, which the screen loads.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Group id of the Track info item in the row's context menu.
     */
    private static final int CONTEXT_SHOW_TRACKINFO = 6;
    /**
     * Managed dialog id of the progress dialog, used with getDialogById and showDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Expected texts join lines with the platform separator; two in a row put a blank line between
     * the row title and its metadata.
     */
    private static final String NL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private WebStreamHost web;
    private String baseUrl;
    private ServiceHost host;
    private ActivityController<Audio470281> screen;
    private Audio470281 activity;

    @Before
    public void startWeb() throws Exception {
        File webFolder = folder.newFolder("web");
        // The bytes only need to exist to be served; the metadata comes from the shadow retriever.
        Files.write(new File(webFolder, "song.mp3").toPath(), new byte[] {1, 2, 3});
        web = new WebStreamHost(webFolder);
        web.start();
        baseUrl = web.getBaseUrl();
    }

    @After
    public void stopWeb() {
        // web is always started in startWeb, so no null check is needed.
        web.stop();
    }

    /** Saves an asset, a missing asset, a web file and a live stream where the screen loads them. */
    private void launch() throws Exception {
        host = new ServiceHost();
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.id = "Audio470281/playlist_0";
        builder.ownerClassName = Audio470281.class.getName();
        builder.setTracks(new String[] {"chime.wav", "missing.wav", baseUrl + "/song.mp3", baseUrl + "/stream"},
                new String[] {"Chime", "Missing", "Web song", "Radio"},
                new String[] {"A rising chime", "Not in the assets", "On the web", "Live"},
                new String[] {"ASSET", "ASSET", "URL", "LIVE_STREAM"});
        new Playlist.Storage(builder.build()).save(host.app, "Audio470281_playlist.json");
        screen = host.launch(null);
        activity = screen.get();
    }

    @Test
    public void assetSoundShowsItsMetadata() throws Exception {
        // Every asset descriptor maps to one data source, the one the task hands the retriever.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
        // The same "asset" key as the transform, so metadata added here matches the lookup.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        // Given in bits per second: 192000 shows as "Bitrate: 192 kbps".
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");

        Dialog info = showInfo(0);
        // Artist and title are joined as "Bells - Morning" below the row title.
        assertEquals("Chime" + NL + NL + "Bells - Morning", text(info, R.id.title_text));
        assertTrue(text(info, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
        assertEquals("A rising chime", text(info, R.id.description_text));
        // The artist line is hidden here, even though an artist was added.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void missingAssetShowsItsItem() throws Exception {
        // No metadata was added for this row, so only the item's own title and description show.
        Dialog info = showInfo(1);
        assertEquals("Missing", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Not in the assets", text(info, R.id.description_text));
    }

    /** The screen turns while an asset is looked up and comes back before its playlist does. */
    @Test
    public void turningDuringLookupShowsTheItem() throws Exception {
        launch();
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(CONTEXT_SHOW_TRACKINFO);
        activity.onContextItemSelected(item);
        // The screen is recreated while the lookup is still pending.
        screen.recreate();
        // Robolectric keeps no managed dialogs, so the one Android restores is shown here.
        screen.get().showDialog(DIALOG_GETTING_TRACK_INFO);
        // The lookup finishes after the recreation and its result must still reach the new screen.
        host.run();
        assertEquals("Chime", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void webFileReadsItsAddress() throws Exception {
        // The shadow retriever looks metadata up by data source, so this key, the URL with an
        // empty header map, must equal the one the lookup builds.
        DataSource source = DataSource.toDataSource(baseUrl + "/song.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tune");
        assertEquals("Web song" + NL + NL + "Tune", text(showInfo(2), R.id.title_text));
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        // The status line becomes "0,1,0,50,0,64,Band, The - Song": the title itself holds a
        // comma, so everything after the sixth comma must be kept.
        web.setSongTitle("Band, The - Song");
        web.setMaxListeners(50);
        web.setBitrate(64);

        Dialog info = showInfo(3);
        assertEquals("Radio" + NL + NL + "Band, The - Song", text(info, R.id.title_text));
        // Field by field: 0 listeners and 0 unique, status 1 shown as online, peak 0, max 50,
        // bitrate 64.
        assertEquals("Stream is online" + NL + "Listeners: 0 (0 unique)" + NL + "Peak listeners: 0" + NL
                + "Max listeners: 50" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
    }

    @Test
    public void failingStatusPageLeavesOutTheStreamSection() throws Exception {
        // The server is stopped before launch, so the status request fails.
        web.stop();
        Dialog info = showInfo(3);
        assertEquals("Radio", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals("Live", text(info, R.id.description_text));
    }

    @Test
    public void rejectsBrokenStatusPages() {
        // The first page has only six fields, with no song title; the second has no body tags; the
        // third has a non-numeric status. Each must return the shared empty instance.
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parseStatusPage("<html><body>5,1,9,50,4,128</body></html>"));
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parseStatusPage("<html>5,1,9,50,4,128,Song</html>"));
        assertSame(StreamInfo.empty(), ShoutcastInfoTask.parseStatusPage("<body>5,on,9,50,4,128,Song</body>"));
    }

    /** Picks "Track info" for a row: the progress dialog shows, then gives way to the info dialog. */
    private Dialog showInfo(int position) throws Exception {
        launch();
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(CONTEXT_SHOW_TRACKINFO);
        activity.onContextItemSelected(item);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog must be showing and registered under its managed id before the
        // lookup runs.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertSame(progress, shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));

        // run completes the lookup and shows the info dialog.
        host.run();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof AlertDialog && info.isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(activity).getDialogById(DIALOG_GETTING_TRACK_INFO));
        return info;
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Every read also checks visibility, so a hidden section fails the test instead of
        // yielding stale text.
        assertEquals(View.VISIBLE, view.getVisibility());
        return view.getText().toString();
    }
}
