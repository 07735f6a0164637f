/*
 * Drives the Audio470281 screen under Robolectric together with the AudioService reached through a
 * ServiceHost, then checks Playlist navigation and TimeFormatter directly. Each screen test calls
 * start to launch the activity through the host. It then acts through helpers that click rows,
 * buttons, menu and context items, and asserts on the service's state and index and on the views.
 * Every action helper ends with host.run(), and idle first advances the main looper's virtual
 * clock, so timed behaviour such as a sound ending or a blinking label is reached without real
 * waiting. Some tests relaunch the screen on the same host to check what survives.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioService.State;
import com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Playlist.Trigger;

/**
 * Playing sounds through the screen and the host's services, then the rules. The tall screen lays
 * out all four rows; a launch plays the first; sounds last 4 s.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h900dp")
public class PlayerTest {

    /**
     * Created on the first start and reused by later ones, so a relaunch within one test talks to
     * the same host and its services as the first launch.
     */
    private ServiceHost host;
    /**
     * Kept so a test can tear the screen down with pause().stop().destroy() before relaunching.
     */
    private ActivityController<Audio470281> controller;
    private Audio470281 screen;

    /**
     * A null intent is a plain launch, which per the class note starts playing the first row.
     */
    private void start(Intent intent) {
        host = (host != null) ? host : new ServiceHost();
        controller = host.launch(intent);
        screen = controller.get();
    }

    private AudioService service() {
        return host.get(AudioService.class);
    }

    private State state() {
        return service().getState();
    }

    /**
     * This is the index the service's playlist holds, not the screen's highlighted row; the
     * selection test shows the two can differ.
     */
    private int index() {
        return service().getPlaylist().getCurrentIndex();
    }

    /**
     * Advances virtual time by millis and then runs the host, so delayed work such as the end of a
     * 4 s sound or the paused blink fires inside the test.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /**
     * Child views exist only for rows the RecyclerView has laid out, which is why the class runs
     * on the tall h900dp configuration where all four rows fit.
     */
    private View row(int position) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(position);
    }

    private void tap(int position) {
        row(position).performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.run();
    }

    /**
     * Builds a bare menu item whose id is the position and hands it straight to
     * onContextItemSelected; the group selects the kind of action.
     */
    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /**
     * Visibility of a row's state marker, used to tell which row is shown as playing.
     */
    private int rowState(int position) {
        return row(position).findViewById(R.id.row_state).getVisibility();
    }

    @Test
    public void tappingARowPlaysThatSound() {
        start(null);
        // Every prepared source now reports 65000 ms, which the total label shows as 1:05, since
        // 65 s is 1 minute and 5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        tap(2);
        assertEquals(State.Playing, state());
        assertEquals(2, index());
        assertEquals("Beep", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, rowState(2));
        assertEquals(View.GONE, rowState(0));
    }

    @Test
    public void notificationReopensTheScreenWithoutPlayingAgain() {
        start(null);
        // Row 3 is Drop, whose title the foreground notification must carry.
        tap(3);
        NotificationManager manager = screen.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(service()).getLastForegroundNotification();
        assertEquals(notification, shadowOf(manager).getAllNotifications().get(0));
        assertEquals("Drop", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio470281.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // 4100 ms passes the 4 s sound length, so the sound ends, the service stops and its
        // notification is removed.
        idle(4100);
        assertEquals(State.Stopped, state());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        controller.pause().stop().destroy();
        // Relaunching with the notification's own intent, which carries fromNotification, must
        // leave the stopped service stopped.
        start(reopen);
        assertEquals(State.Stopped, state());
    }

    @Test
    public void anEndedSoundMovesOnByRepeatAndShuffle() {
        start(null);
        // With repeat off, row 2 ending moves on to row 3; after repeat all is set, row 3 ending
        // wraps to row 0.
        tap(2);
        idle(4100);
        assertEquals(3, index());
        menu(R.id.repeat_mode_all);
        idle(4100);
        assertEquals(0, index());

        menu(R.id.shuffle_mode_on);
        // Reads the order that turning shuffle on produced, so the check doesn't depend on its
        // randomness: ending the third entry must start the fourth.
        List<Integer> order = service().getPlaylist().shuffleOrder;
        tap(order.get(2));
        idle(4100);
        assertEquals((int) order.get(3), index());
        assertEquals(State.Playing, state());
    }

    @Test
    public void aSoundThatCannotPlayShowsTheError() {
        start(null);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(4000, 0);
            // An I/O error is scheduled 1 ms into playback; idling 10 ms reaches it, and the title
            // then shows the error text naming Bell.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return info;
        });
        tap(1);
        idle(10);
        assertEquals(State.Stopped, state());
        assertEquals(screen.getString(R.string.audio_player_error_playing, "Bell"), text(R.id.track_title));
    }

    @Test
    public void pauseBlinksPlayResumesSeekMovesMenuStops() {
        start(null);
        // The launch already plays row 0, so pause takes effect at once.
        click(R.id.pause);
        assertEquals(State.Paused, state());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // While paused the elapsed time blinks: hidden at 600 ms, shown again 500 ms later.
        idle(600);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertEquals(State.Playing, state());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        int position = service().getCurrentPosition();
        // A change not made by the user must not seek, so the position stays where it was.
        listener.onProgressChanged(seekBar, 1000, false);
        assertEquals(position, service().getCurrentPosition());
        // A user change seeks; 2500 ms shows as 0:02, the whole seconds of 2.5 s.
        listener.onProgressChanged(seekBar, 2500, true);
        host.run();
        assertEquals(2500, service().getCurrentPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Stopping from the menu resets the time to 0:00 and clears row 0's playing marker.
        menu(R.id.stop);
        assertEquals(State.Stopped, state());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.GONE, rowState(0));
    }

    @Test
    public void previousAndNextGoThroughTheServiceOrMoveTheSelection() {
        start(null);
        // While the service plays this screen's playlist, next and prev change the service's
        // track.
        tap(1);
        click(R.id.next);
        assertEquals(2, index());
        click(R.id.prev);
        assertEquals(1, index());
        assertEquals("Bell", text(R.id.track_title));

        // Another playlist takes the service: the buttons only move this screen's selection.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "Other/playlist_1";
        service().setPlaylist(other.build());
        // From row 1, next only moves the bold highlight to row 2, and two prevs bring it to row
        // 0, while the service keeps playing the other list.
        click(R.id.next);
        assertTrue(isBold(2));
        assertFalse(isBold(1));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(isBold(0));
        assertEquals(State.Playing, state());
    }

    /**
     * A row counts as selected when its title is bold; a null typeface is the default style and
     * counts as not bold.
     */
    private boolean isBold(int position) {
        Typeface typeface = ((TextView) row(position).findViewById(R.id.row_title)).getTypeface();
        return typeface != null && typeface.getStyle() == Typeface.BOLD;
    }

    @Test
    public void contextEntriesPauseResetAndStopTheCurrentSound() {
        start(null);
        // Lets the launched sound run 1.5 s so that the later rewind to 0 is observable.
        idle(1500);
        // As asserted: group 16 entry 1 keeps playing and entry 0 pauses, group 18 entry 0 rewinds
        // to 0:00, and group 17 entry 0 stops.
        context(16, 1);
        assertEquals(State.Playing, state());
        context(16, 0);
        assertEquals(State.Paused, state());
        context(18, 0);
        assertEquals(0, service().getCurrentPosition());
        assertEquals("0:00", text(R.id.time_current));
        context(17, 0);
        assertEquals(State.Stopped, state());
    }

    @Test
    public void shuffleAndRepeatCycleAndComeBackOnTheNextLaunch() {
        start(null);
        // One shuffle click turns shuffle on; two repeat clicks step repeat from off through one
        // track to all, each with its own toast.
        toasts(R.id.indicator_shuffle, "Shuffle is on");
        toasts(R.id.indicator_repeat, "Repeating the current sound", "Repeating all sounds");
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());

        controller.pause().stop().destroy();
        // A new screen on the same host shows both modes checked in the options menu, so they
        // outlived the destroyed activity.
        start(null);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        // One more repeat click cycles from all back to off.
        toasts(R.id.indicator_repeat, "Repeat is off");
        toasts(R.id.indicator_shuffle, "Shuffle is off");
    }

    /**
     * Clicks the button once per text and checks each click's toast in order.
     */
    private void toasts(int button, String... texts) {
        for (String text : texts) {
            click(button);
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void goToCurrentTrackShowsItsMessage() {
        start(null);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playlistNextAndPreviousFollowRepeatAndShuffle() {
        // Playlist navigation without the service, on three tracks that start with no current
        // track.
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.setTracks(new String[] {"a", "b", "c"}, null, null, null);
        Playlist list = builder.build();
        // OFF: from no track to the first, none after the last, the first stays going back.
        assertEquals(0, list.previous());
        // next returns -1 past the last track and leaves the current index at 2.
        list.setCurrentIndex(2);
        assertEquals(-1, list.next(Trigger.AUTOMATIC));
        assertEquals(2, list.getCurrentIndex());
        assertEquals(1, list.previous());
        assertEquals(0, list.previous());
        assertEquals(0, list.previous());
        // ONE_TRACK repeats a track that ended; the user's next moves on.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertEquals(0, list.next(Trigger.AUTOMATIC));
        assertEquals(1, list.next(Trigger.MANUAL));
        // ALL_TRACKS wraps both ways, along the shuffle order when shuffling.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        // From the last track, a manual next wraps to 0 and previous wraps back to 2.
        assertEquals(0, list.next(Trigger.MANUAL));
        assertEquals(2, list.previous());
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = Arrays.asList(2, 0, 1);
        // With shuffle order 2, 0, 1 and no current track, next walks 2, 0, 1 and wraps to 2;
        // previous from 2, first in that order, wraps to 1, the last.
        list.setCurrentIndex(-1);
        assertEquals(2, list.next(Trigger.MANUAL));
        assertEquals(0, list.next(Trigger.MANUAL));
        assertEquals(1, list.next(Trigger.MANUAL));
        assertEquals(2, list.next(Trigger.AUTOMATIC));
        assertEquals(1, list.previous());
        // With repeat off, next from 1, last in the shuffle order, gives -1, and previous from 2,
        // first in the order, stays at 2.
        list.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, list.next(Trigger.MANUAL));
        list.setCurrentIndex(2);
        assertEquals(2, list.previous());
    }

    @Test
    public void formatTimeWritesZeroForNoTimeAndHours() {
        // A negative time prints as 0:00; 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so hours
        // add a leading field.
        assertEquals("0:00", TimeFormatter.formatTime(-1));
        assertEquals("1:02:05", TimeFormatter.formatTime(3725000));
    }
}
