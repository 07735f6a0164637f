/*
 * Shows a playlist of audio tracks in a RecyclerView above a player control bar, and drives
 * playback by sending intents to a bound AudioService while mirroring that service's state through
 * local broadcasts. The playlist is either built at once from string-array resources or, when
 * expandable, loaded, expanded and saved by Audio470281_PlaylistManager, whose results arrive
 * through PlaylistManagerReceiver. A second bound service, AudioCacheService, tracks downloads;
 * each time it connects, CacheSyncTask checks every track's cache status against the files on
 * storage and against what the audio service is playing. Context-menu actions set a track as
 * ringtone, notification or alarm sound through SetRingtoneService after write-settings and
 * storage permission checks; they also share a track, show a track-info dialog or manage
 * downloads. Services are bound and receivers registered in onStart, and all are released in
 * onStop, so broadcast-driven UI updates only happen between those two calls.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio470281 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    // Request codes of the pending "set as" operation.
    private static final int SET_TYPE_RINGTONE = 1;
    private static final int SET_TYPE_NOTIFICATION = 2;
    private static final int SET_TYPE_ALARM = 3;

    /**
     * Passed to startActivityForResult for the system write-settings screen; onActivityResult
     * matches it to resume the set-as request stored in pendingSetType and pendingItemPosition.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO starts the asynchronous lookup, and its result replaces it with
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu group ids.
    private static final int CONTEXT_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACKINFO = 6;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_LOCAL = 14;
    private static final int CONTEXT_PLAY_STREAM = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESET = 18;
    private static final int CONTEXT_REMOVE_FROM_CACHE = 19;

    private static boolean initialized = true;
    /**
     * Static and shared by every instance; isParentReachable asks it whether the current theme is
     * the material one.
     */
    private static AndromoActivity.ThemeChecker themeHelper = new AndromoActivity.ThemeChecker();

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Views in the control bar are found lazily with findViewById and cached here. onStop clears
     * seekBar and trackTitleView so they are looked up again after the layout is back in use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only runs
     * while the activity is started. It ignores every broadcast while the service holds a
     * different playlist, so two audio screens do not fight over the same control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Don't respond to these messages from the audio service if we aren't playing the playlist.
            if (!isPlaylistPlaying()) {
                return;
            }

            // The state arrives as the name of an AudioService.State constant. Enum.valueOf throws
            // for any string that is not such a name, so the service must send exact constant
            // names.
            if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                AudioService.State newState = AudioService.State.valueOf(state);
                switch (newState) {
                    // A new track is loading: show its now-playing text, show the pause button,
                    // stop any blinking and reset the bar and the time to zero before the duration
                    // is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi reads the duration and position now that the track is
                    // prepared, and it schedules progressTicker to keep the bar moving.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // The time text blinks while paused, and the play button is shown so the user
                    // can resume.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    // seekBar may have been nulled by onStop and not looked up since, so it is
                    // fetched again before being reset. The title is cleared only when it is not
                    // already the no_track placeholder, which keeps the placeholder on screen.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change, whatever the state, so each row
                // can show the new playback status of its track.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatTime(position));
                }
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.State.Stopped &&
                                statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection for AudioService. onStart or playTrack binds it, and onStop unbinds it. The
     * binder is expected to be this app's LocalBinder; a different binder type would fail the
     * cast.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The service instance is taken from the binder's reference. Later code checks
            // audioService for null, so an empty reference leaves the activity in its idle state.
            audioService = (AudioService) ((LocalBinder)serviceBinder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // If the service has no playlist, it is given this activity's playlist without
            // autoplay. If it already holds the same playlist, the activity takes over the
            // service's instance (with its current index and state) and points the adapter at it.
            // If it holds another playlist, that one is left alone.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(newPlaylist);
                    }
                }

                // An explicit AutoPlayTrack from the launching intent wins over autoPlayOnLoad.
                // Both are consumed here, so a later reconnection does not replay; for example,
                // AutoPlayTrack=3 plays track 3 and then resets to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad) {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }

            // Icons are refreshed from the stored preference first, falling back to the playlist
            // or the service, so they match the menu checks in onPrepareOptionsMenu.
            updateShuffleIcon( getShuffleModeSetting() );
            updateRepeatIcon( getRepeatModeSetting() );
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy, and
            // onStop's unbind still runs because serviceBindRequested may be set.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService. On connect it makes "audio_cache.dat" the service's active
     * cache file, merges any per-activity cache file into it, and then starts a CacheSyncTask to
     * check track statuses against storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((LocalBinder)serviceBinder).serviceReference.get();
            cacheBound = true;

            AudioCacheService service = audioCacheService;
            String newFileName = "audio_cache.dat";
            if (newFileName.length() > 0) {
                // When the service already holds a map under another non-empty file name, that map
                // is stored and saved under its old name before switching, so its entries are not
                // lost. With no file name it switches directly, and with no map at all it switches
                // the other way.
                if ( service.currentMap != null) {
                    if ( ! newFileName.equals(service.currentFileName) ) {
                        if ( service.currentFileName == null || service.currentFileName.length() <= 0 ) {
                            service.switchCache(newFileName, true);
                        }
                        else {
                            AudioCacheService.putCache(service.currentFileName, service.currentMap);
                            service.saveCache(service.currentFileName);
                            service.switchCache(newFileName, false);
                        }
                    }
                }
                else {
                    service.switchCache(newFileName, false);
                }
            }

            service = audioCacheService;
            String filename = "Audio470281_cache.dat";
            // The per-activity cache file is handed to AudioCacheLoader only when the service
            // reports it as found and it is not already the active file. MERGE_AND_DELETE asks the
            // loader to fold it into the shared cache and remove it.
            if ( filename.length() > 0 && !AudioCacheService.isNotFound(service, filename) ) {
                if ( ! filename.equals(service.currentFileName) ) {
                    // Merge the activity's cache file into the shared cache.
                    Intent intent = new Intent(service, AudioCacheLoader.class);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                    service.startService(intent);
                }
            }

            // A new sync task starts on every connection, and onStop cancels it. The activity
            // field must be set before execute, because doInBackground reads everything through
            // it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio470281.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStatusTracker = null;
        }
    };

    /**
     * Each run flips currentTimeView between visible and invisible, with blinkVisible holding the
     * state the next run will apply. startBlinking and stopBlinking control the scheduling through
     * BlinkTask.
     */
    private BlinkTask blinkTask =
            new BlinkTask(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * Index of this class in the activity_000_classes array, found in onCreate, or -1 if absent.
     * Share actions use it to fetch the activity title as a fallback text.
     */
    int parentIndex = -1;
    /**
     * These hold a set-as request across the write-settings screen and the storage permission
     * dialog, with -1 meaning none is pending. Every cancel path and every completed path resets
     * both to -1.
     */
    private int pendingSetType = -1;
    private int pendingItemPosition = -1;
    /**
     * A single Toast is reused, so quick shuffle or repeat toggles replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * applyThemeColors replaces these starting values in onCreate when a toolbar theme is found,
     * and again in onToolbarSwatchReady. The shuffle and repeat icons read them on every update.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBindRequested is set as soon as bindService is called, so onStart does not bind a
     * second time before onServiceConnected arrives. onStop unbinds when either flag is set and
     * then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * These switches gate which context-menu actions are offered and handled, and whether share
     * appears as a toolbar action. All are true as written.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareAsAction = true;

    /**
     * State of the track-info dialog. The view is inflated in onCreateDialog; the text fields and
     * scroll offset are saved in onSaveInstanceState and restored in onCreate so the dialog
     * content survives recreation.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; a non-null value means a lookup is in progress and is
     * saved across recreation. trackInfoTask is the running lookup, which onDestroy and the
     * progress dialog's cancel listener can cancel.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * When a live stream's uri equals this value, isNewHtml returns false and the stream-status
     * query is skipped in favour of empty info. It is restored from and saved to the instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * progressActive records that the refresh animation was requested before the options menu
     * existed; onCreateOptionsMenu starts the animation once refreshMenuItem is available.
     */
    private MenuItem refreshMenuItem;
    private boolean progressActive;
    /**
     * Whether the refresh menu item is kept; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Mirrors the last text passed to setTrackTitle, even when the view was not found. Comparisons
     * against the no_track string decide whether a title may be overwritten, and it is restored
     * from saved state.
     */
    private String statusText;
    private boolean blinkVisible = false;
    /**
     * Created during field setup, on the thread that builds the activity, so posted runnables run
     * on that thread's looper. This is how track-info results reach dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * True only for a fresh launch not coming from a notification. refreshPlaylistView or
     * onServiceConnected consume it to start track 0 once.
     */
    private boolean autoPlayOnLoad;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once by
     * whichever of onServiceConnected and refreshPlaylistView acts first.
     */
    private int autoPlayTrack = -1;
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True when the playlist is loaded through Audio470281_PlaylistManager instead of the static
     * resource arrays. It controls saving in onStop, reloading in onRestart and the refresh
     * action.
     */
    private boolean playlistExpandable;
    private AudioCacheApi cacheStatusTracker;

    // Start playing a selected track.
    private void playTrack(int position) {

        if (playlist != null) {
            // Select the item at the position where the event took place.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;

        if (item != null) {
            if (audioService != null) {
                // Make sure the audio service playlist is up to date.
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoPlay(false);

                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, Audio470281.this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
                startService(serviceIntent);

                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;

                // Make sure any active service is bound to this activity.
                if (!serviceBound) {
                    // Marking the request first stops onStart from issuing a second bind before
                    // the connection callback arrives.
                    serviceBindRequested = true;
                    bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Looks up the seek bar again each time, because onStop clears it. When the service holds this
     * playlist, it shows duration, position and title, and a -1 position or duration shows 0:00.
     * Otherwise it resets the bar to a disabled idle state with the no_track title. progressTicker
     * keeps the bar moving after this call.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached, no title is recorded, or the placeholder is showing, so an error
                    // message written by the receiver is not overwritten.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.formatTime(position));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Schedules the first tick one second out; progressTicker then reposts
                        // itself while the service reports that it is playing.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only touches from the user move playback, and only while this playlist is the
                // service's. The time text follows the thumb in either case, so dragging gives
                // feedback even when nothing is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatTime(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether it is
     * playing, paused or stopped. "Playing" here means "loaded into the service".
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) );
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when isPlaying is true and this
     * playlist is the service's, so a different screen's playback leaves this control bar offering
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isThisEpisodePlaying = ( isPlaying && isPlaylistPlaying() );

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isThisEpisodePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isThisEpisodePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value, null included, restore the plain shuffle drawable tinted
     * with secondaryColor. SHUFFLE keeps the current drawable and tints it with accentColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistShuffleMode) {
        ImageButton shuffleIconView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIconView != null) {
            if (playlistShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleIconView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
            else if (playlistShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            }
            else {
                shuffleIconView.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * OFF uses the repeat drawable in secondaryColor, ONE_TRACK the repeat-one drawable in
     * accentColor, and ALL_TRACKS the repeat drawable ending in accentColor. The switch needs a
     * non-null mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode playlistRepeatMode) {
        ImageView repeatIconView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIconView != null) {
            switch (playlistRepeatMode) {
                case OFF:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(
                            ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    repeatIconView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIconView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIconView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Polls the service once a second while it plays. A -1 position is passed to the bar unchanged
     * and shows 0:00. The loop ends when playback stops or when seekBar has been cleared by
     * onStop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Runs its checks in order: external storage mounted, valid index, not a live stream, and for
     * RingtoneManager.TYPE_RINGTONE a phone radio present. Then it starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows a long toast naming the
     * ringtone type where the message has a slot for it.
     */
    private void setAsRingtone(int position, int ringtoneType) {
        if ( ! isStorageMounted() ) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if ( playlist.isValidIndex(position) ) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                // Devices without telephony cannot take a ringtone, so only that type is refused
                // with the wifi-only message; notification and alarm sounds still go through.
                if ( ! isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE ) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                            item);
                    setIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    setIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(setIntent);
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 (M), changing system sounds needs the separately granted WRITE_SETTINGS access,
     * checked with Settings.System.canWrite; earlier versions always return true.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value, so
     * callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * Applies the mode to the activity's playlist (reshuffling on SHUFFLE) and to the service's
     * playlist, updates the icon, stores the mode name under PLAYLIST_MODE and shows the optional
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msgText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The activity's order is reused only when the sizes agree or the service playlist
                // is empty, so the copied indices fit its items. For example, a 10-entry order
                // goes to a service playlist of 10 items, while one of 12 items is shuffled on its
                // own.
                boolean copiedFromPlaylist = false;

                // Reuse the activity playlist's shuffle order so both play the same sequence.
                if (playlist != null && playlist.shuffleOrder != null
                        && (audioServicePlaylist.items == null || audioServicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == audioServicePlaylist.items.size())) {
                    audioServicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copiedFromPlaylist = true;
                }

                if ( ! copiedFromPlaylist ) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        // commit writes synchronously, so getShuffleModeSetting called right after, from onClick
        // or onPrepareOptionsMenu, already sees the new mode.
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * The service is updated before the activity's playlist, then the icon and the REPEAT_MODE
     * preference follow. A null or empty msgText skips the toast, which is how the options-menu
     * path stays silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msgText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msgText != null && msgText.length() > 0) {
            showToast(msgText);
        }
    }

    /**
     * Null or empty text is ignored. Otherwise the shared toast is created once and its text
     * replaced, so repeated calls show the latest message.
     */
    private void showToast(String msgText) {
        if (msgText == null || msgText.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msgText);
            toast.show();
        }
    }

    /**
     * Only writable MEDIA_MOUNTED counts here, because setting a ringtone writes to storage;
     * CacheSyncTask also accepts read-only media, since it only checks that files exist.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * loadShuffleModePref falls back to SEQUENTIAL when the key is absent, so the playlist,
     * service and SEQUENTIAL fallbacks below are reached only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as the shuffle lookup: the preference (default OFF) first, then the playlist, the
     * service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * The same listener receives both buttons and must tell them apart by which; dismissing with
     * back or outside the dialog calls onCancel instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create();
        dialog.show();
    }

    /**
     * Stores the request first, so the write-settings screen's result can resume it. OK opens
     * ACTION_MANAGE_WRITE_SETTINGS for this package, and Cancel, back or a negative answer clears
     * the pending pair.
     */
    private void requestWriteSettings(final int setType, int itemPosition) {
        pendingSetType = setType;
        pendingItemPosition = itemPosition;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettingsIntent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI opens the settings page of this app rather than
                                // the general list.
                                Uri uri = Uri.parse(
                                        "package:com.Valdedex.Sounds.Notification.Effects.Music.Ringtones");
                                writeSettingsIntent.setData(uri);
                                startActivityForResult(writeSettingsIntent,
                                        WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSetType = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingSetType = -1;
                        pendingItemPosition = -1;
                    }
                }
        );
    }

    /**
     * The result code is not read; permission is checked again with canWriteSettings, because the
     * settings screen reports no grant. When granted, applyWithPermission may still ask for
     * storage permission before the sound is set.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        switch ( requestCode ) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if ( canWriteSettings() ) {
                    if ( pendingSetType != -1 && pendingItemPosition != -1 ) {
                        applyWithPermission(pendingSetType, pendingItemPosition);
                    }
                }
                else {
                    pendingSetType = -1;
                    pendingItemPosition = -1;
                }
                break;
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * All activities using this file share the shuffle and repeat preferences, unlike the scroll
     * position, which uses the per-activity getPreferences store.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Enum.valueOf throws if the stored string is not a ShuffleMode name, so only setShuffleMode
     * should write PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * The header uses the item's title, and track info is offered only when the item exists. Every
     * item carries the position as its item id, for onContextItemSelected to read back. Ringtone
     * is offered only with telephony, matching the check in setAsRingtone.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int position) {
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_SHOW_TRACKINFO, position,0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && isTelephonyAvailable()) {
            menu.add(CONTEXT_SET_AS_RINGTONE, position,0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(CONTEXT_SET_AS_NOTIFICATION_SOUND, position,0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(CONTEXT_SET_AS_ALARM_SOUND, position,0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_SHARE, position,0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the playlist position, and -1 goes to the base class. Handled groups return
     * true; any other group is passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Each set-as action detours through the write-settings screen when access is missing;
            // otherwise it goes straight to the storage permission check in applyWithPermission.
            case CONTEXT_SET_AS_RINGTONE:
                if (ringtoneAllowed) {
                    if ( ! canWriteSettings() ) {
                        requestWriteSettings(SET_TYPE_RINGTONE, position);
                    }
                    else {
                        applyWithPermission(SET_TYPE_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_SET_AS_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if ( ! canWriteSettings() ) {
                        requestWriteSettings(SET_TYPE_NOTIFICATION, position);
                    }
                    else {
                        applyWithPermission(SET_TYPE_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_SET_AS_ALARM_SOUND:
                if (alarmAllowed) {
                    if ( ! canWriteSettings() ) {
                        requestWriteSettings(SET_TYPE_ALARM, position);
                    }
                    else {
                        applyWithPermission(SET_TYPE_ALARM, position);
                    }
                }
                break;

            case CONTEXT_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    int msg = 0;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // formatTrackLabel returns "" for a track with neither title nor uri,
                            // in which case the text falls back to "listening to" plus the
                            // activity title from parentIndex.
                            String trackName = formatTrackLabel(audioItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this, parentIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                        }
                        else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    }
                    else {
                        msg = R.string.error_no_playlist;
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    else {
                        if ( msg != 0 ) {
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Storing the item and showing the progress dialog is enough: onPrepareDialog picks up
            // pendingTrackItem and starts the matching info task.
            case CONTEXT_SHOW_TRACKINFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Builds a PendingIntent that starts AudioService on this track once the download
            // finishes. It carries the playlist id, the playlist manager's action prefix, the
            // title and a nested PendingIntent to reload the saved playlist file, so the service
            // can rebuild the playlist without this activity.
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }

                // Start the podcast player, creating a pending intent to start
                // the player when the podcast has finished downloading.
                int requestCode = RequestCodeGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = audioItem.title;

                Intent playerIntent = new Intent(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY", null,
                        Audio470281.this, AudioService.class);
                playerIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", position);
                playerIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    playerIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                playerIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio470281_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playerIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                            title);
                }
                Intent loadIntent = Audio470281_PlaylistManager.createLoadIntent(
                        Audio470281.this, "Audio470281_playlist.json");
                playerIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Audio470281.this, RequestCodeGenerator.next(), loadIntent, 0));
                PendingIntent pendingPlayerIntent = PendingIntent.getService(
                        Audio470281.this, requestCode, playerIntent, 0);

                if ( pendingPlayerIntent == null ) {
                    Toast.makeText(Audio470281.this,
                            R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }

                // Queue item to be downloaded by the AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, pendingPlayerIntent);
                }
                else {
                    Intent intent = new Intent(
                            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                            pendingPlayerIntent);
                    startService(intent);
                }
                break;
            }

            // Queues a download with no autoplay, either through the bound service or, when
            // unbound, through a DOWNLOAD intent with AUTOPLAY false. Live streams and
            // non-downloadable items are skipped.
            case CONTEXT_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null || !audioItem.isDownloadable()) {
                    break;
                }
                if (audioItem.type.isLiveStream()) {
                    break;
                }

                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(audioItem.uri);
                }
                else {
                    // Queue item to be downloaded by the AudioCacheService.
                    Intent intent = new Intent(
                            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancels only when the cache service is bound and reports the url as QUEUED or
            // DOWNLOADING. The CANCEL intent to FileDownloader carries the url, the current time
            // and the active cache file name.
            case CONTEXT_CANCEL_DOWNLOAD: {
                if (playlist == null) {
                    break;
                }
                if (audioCacheService == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }

                AudioCacheService service = audioCacheService;
                String url = audioItem.uri;
                if (service.currentMap != null && url != null && url.length() > 0) {
                    CacheItem.Status status = service.currentMap.getStatus(url);
                    if (status == CacheItem.Status.QUEUED
                            || status == CacheItem.Status.DOWNLOADING) {
                        Intent intent =
                                new Intent(
                                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, service.getApplicationContext(), FileDownloader.class);
                        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", url);
                        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                System.currentTimeMillis());
                        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                service.currentFileName);
                        service.startService(intent);
                    }
                }
                break;
            }

            // Both play variants go through playTrack; whether the local copy or the stream is
            // used is left to the service.
            case CONTEXT_PLAY_LOCAL:
            case CONTEXT_PLAY_STREAM: {
                playTrack(position);
                break;
            }

            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service holds, so a menu opened on another row does nothing.
            case CONTEXT_PAUSE: {
                if (audioService == null || playlist == null) {
                    break;
                }
                if ( ! playlist.isSamePlaylist(audioService.getPlaylist()) || ! playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, Audio470281.this, audioService.getClass());
                startService(serviceIntent);
                break;
            }

            case CONTEXT_STOP: {
                if (audioService == null || playlist == null) {
                    break;
                }
                if ( ! playlist.isSamePlaylist(audioService.getPlaylist()) || ! playlist.isCurrentIndex(position)) {
                    break;
                }

                audioService.errorCount = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, Audio470281.this, audioService.getClass());
                startService(serviceIntent);
                break;
            }

            // For the current track of the active playlist, playback seeks to 0 and any stored
            // progress is cleared. For any other track, only the stored progress is cleared, which
            // needs the cache service. The list redraws only if something changed.
            case CONTEXT_RESET: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean changed = false;

                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    // Stop the player and reset it to the beginning.
                    audioService.errorCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(position), 0);
                    changed = true;
                }

                if (changed) {
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            // Deletes the cached file directly through the bound service, or with a DELETE intent
            // when the service is not bound.
            case CONTEXT_REMOVE_FROM_CACHE: {
                if (playlist == null) {
                    break;
                }
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem == null) {
                    break;
                }
                if (audioCacheService == null) {
                    Intent intent = new Intent(
                            "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                            audioItem.uri);
                    startService(intent);
                }
                else {
                    audioCacheService.deleteCache(audioItem.uri);
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * The pair is stored again because this is also called from onActivityResult. With storage
     * permission granted, the sound is set at once and the pair cleared. Otherwise the permission
     * is requested with setType as the request code, first showing the rationale dialog when
     * Android asks for one, and onRequestPermissionsResult completes the request.
     */
    private void applyWithPermission(int setType, int itemPosition) {
        pendingSetType = setType;
        pendingItemPosition = itemPosition;

        boolean needWritePermission =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED );
        if ( ! needWritePermission ) {
            switch ( setType ) {
                case SET_TYPE_RINGTONE:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case SET_TYPE_NOTIFICATION:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case SET_TYPE_ALARM:
                    setAsRingtone(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSetType = -1;
            pendingItemPosition = -1;
            return;
        }

        boolean showExplanation =
                ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (showExplanation) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch ( which ) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingSetType still equals the setType passed in, unless
                                    // the pair was cleared while the dialog was open.
                                    int requestCode = pendingSetType;
                                    ActivityCompat.requestPermissions(Audio470281.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            requestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel.
                                    pendingSetType = -1;
                                    pendingItemPosition = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingSetType = -1;
                            pendingItemPosition = -1;
                        }
                    }
            );
        }
        else {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    setType);
        }
    }

    /**
     * Maps the request code back to a RingtoneManager type and uses the stored position. The pair
     * is cleared after every result, including codes passed on to the base class, so a later
     * permission result cannot reuse a stale position.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[],
                                            int[] grantResults ) {
        switch ( requestCode ) {
            case SET_TYPE_RINGTONE:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SET_TYPE_NOTIFICATION:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SET_TYPE_ALARM:
                if ( grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtone(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults );
        }
        pendingSetType = -1;
        pendingItemPosition = -1;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the control bar and list, works out parentIndex, restores dialog and title state,
     * then reads the launch extras. It then chooses among three playlist sources: wait for a
     * running manager operation, load the cached expandable playlist, or build the static playlist
     * now.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio470281_activity_title);

        // The control-bar stub is inflated with music_controls. NO_ID leaves the inflated root's
        // own id in place; the stub is hidden if inflation yields nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(ViewStub.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevEpisodeButton = (ImageButton)findViewById(R.id.prev);
        if (prevEpisodeButton != null) {
            prevEpisodeButton.setOnClickListener(this);
        }

        ImageButton nextEpisodeButton = (ImageButton)findViewById(R.id.next);
        if (nextEpisodeButton != null) {
            nextEpisodeButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // playlistView is used without null checks from here on, so the layout must contain the
        // recycler. Fixed size lets content changes skip a full relayout of the view.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Finds this class among activity_000_classes by comparing the full class name with
        // package + "." + entry. For example, an entry "Audio470281" matches
        // "<package>.Audio470281" and gives its index; no match leaves -1.
        if (parentIndex == -1) {

            String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packageName = getPackageName() + ".";

            int index = -1;
            for ( int i = 0; i < parentClassNames.length; ++i ) {
                String searched = packageName + parentClassNames[i];
                if ( className.equals(searched) ) {
                    index = i;
                    break;
                }
            }

            parentIndex = index;
        }

        boolean gettingTrackInfo = false;
        // Keys must match those written in onSaveInstanceState. gettingTrackInfo becomes true when
        // the info dialog was showing or a lookup was pending, and it later sets the playlist load
        // age to 0.
        if ( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackItem != null ) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A restored instance (rotation) or a launch from the notification does not start playback
        // again.
        autoPlayOnLoad = ( savedInstanceState == null && ! fromNotification );

        // If a playlist expansion operation is in progress, immediately start showing
        // the refresh indicator.
        if ( Audio470281_PlaylistManager.isLoadingOrExpanding(this) ) {
            // On a fresh start the expandable flag is computed; on recreation the saved flags
            // stand. The spinner starts only while expanding, not while merely loading.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            if ( Audio470281_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        } else {
            // An expandable playlist is loaded from the saved JSON file, with a one-day age limit
            // (86,400,000 ms). The answer comes back through PLAYLIST_LOADED, or through
            // PLAYLIST_NOT_LOADED, which triggers a full expansion.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Try to load the playlist if there is a cache to load and it is not out of date.
                long maxTimestampAge = 24 * 60 * 60 * 1000; // One day in milliseconds.
                if ( showingTrackInfo || gettingTrackInfo ) {
                    maxTimestampAge = 0;
                }
                loadPlaylistIfStale(maxTimestampAge);
            }
            else {
                // The static playlist is built at once from four parallel string arrays (files,
                // titles, descriptions, types), with the same id and owner class as expandPlaylist
                // uses and the stored shuffle and repeat modes.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio470281/playlist_0";
                builder.source = Playlist.Builder.Source.STATIC;
                Resources res = getResources();
                String[] trackFilesArray = res.getStringArray(R.array.Audio470281_track_files);
                String[] trackTitlesArray = res.getStringArray(R.array.Audio470281_track_titles);
                String[] trackDescriptionsArray = res.getStringArray(R.array.Audio470281_track_descriptions);
                String[] trackTypesArray = res.getStringArray(R.array.Audio470281_track_types);

                builder.setTracks(trackFilesArray, trackTitlesArray, trackDescriptionsArray, trackTypesArray);

                builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
                builder.shuffleMode = getShuffleModeSetting();
                builder.repeatMode = getRepeatModeSetting();
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys control the music stream while this screen is shown, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the accent from the toolbar theme;
        // onToolbarSwatchReady may recolor later.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    /**
     * A swatchColor of -1 derives the accent as the contrast color of the toolbar theme's primary
     * color; any other value is used as given. The secondary color starts equal to the accent and
     * is derived from primary and accent when a toolbar theme exists. Transport buttons and time
     * and title texts get the accent, while shuffle and repeat get the secondary color.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getPrimaryColor(this, toolbarTheme));
            }
        } else {
            accentColor = swatchColor;
        }
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getPrimaryColor(this, toolbarTheme), accentColor);
        }

        ImageView themedButton = (ImageView) findViewById(R.id.play);
        if (themedButton != null) {
            themedButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        themedButton = (ImageView) findViewById(R.id.pause);
        if (themedButton != null) {
            themedButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView themedText = (TextView) findViewById(R.id.track_title);
        if (themedText != null) {
            themedText.setTextColor(accentColor);
        }
        themedText = (TextView) findViewById(R.id.time_current);
        if (themedText != null) {
            themedText.setTextColor(accentColor);
        }
        themedButton = (ImageView) findViewById(R.id.prev);
        if (themedButton != null) {
            themedButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        themedButton = (ImageView) findViewById(R.id.next);
        if (themedButton != null) {
            themedButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        themedButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (themedButton != null) {
            themedButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        themedButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (themedButton != null) {
            themedButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        themedText = (TextView) findViewById(R.id.time_total);
        if (themedText != null) {
            themedText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accent) {
        // A swatch of -1 means none, and the control bar keeps its background; the accent is
        // applied either way, and a -1 accent falls back to the theme-derived color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accent);
    }

    /**
     * Reads the player type, binds both services if not already bound or pending, registers the
     * three local receivers once, and then draws the UI. The first updatePlayerUi usually runs
     * before the connection callback and shows the idle state until onServiceConnected redraws.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {

            serviceBindRequested = true;
            Intent serviceIntent = new Intent(
                    "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START", null,
                    Audio470281.this, AudioService.class);
            serviceIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            Intent cacheIntent = new Intent(
                    "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START", null,
                    Audio470281.this, AudioCacheService.class);
            // cacheBound takes bindService's result, so a failed bind is neither unbound in onStop
            // nor retried until the next onStart.
            cacheBound = bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * The scroll offset is read from the live dialog view only while it is shown; otherwise the
     * last stored trackInfoScrollY is still saved.
     */
    @Override
    public void onSaveInstanceState(Bundle toSave) {
        super.onSaveInstanceState(toSave);

        if ( pendingTrackItem != null ) {
            toSave.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        toSave.putString("LastBad7Html", lastBadHtml);

        toSave.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollContent = trackInfoView.findViewById(R.id.scrollview);
            if (scrollContent != null) {
                trackInfoScrollY = scrollContent.getScrollY();
                toSave.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        toSave.putString("TrackInfoTitle", trackInfoTitle);
        toSave.putString("TrackInfoAlbum", trackInfoAlbum);
        toSave.putString("TrackInfoArtist", trackInfoArtist);
        toSave.putString("TrackInfoYear", trackInfoYear);
        toSave.putString("TrackInfoShoutcast", trackInfoShoutcast);
        toSave.putString("TrackInfoDescription", trackInfoDescription);

        toSave.putBoolean("StartProgressWhenActionReady", progressActive);
        toSave.putBoolean("NeedRefreshAction", needRefreshAction);
        toSave.putBoolean("PlaylistIsExpandable", playlistExpandable);
        toSave.putString("StatusText", statusText);
    }

    /**
     * Share is kept as a toolbar action or removed according to shareAsAction. The refresh item is
     * kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes; any shuffle mode
     * other than SEQUENTIAL checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int shuffleModeSubMenuItemId = 0;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeSubMenuItemId = R.id.shuffle_mode_off;
                } else {
                    shuffleModeSubMenuItemId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleModeSubMenu.findItem(shuffleModeSubMenuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeSubMenu = repeatModeItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                int repeatModeSubMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeSubMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeSubMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedItem = repeatModeSubMenu.findItem(repeatModeSubMenuItemId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                handled = true;
                break;

            // A prepared service supplies the text: "listening to" plus its now-playing text, then
            // the stream url for url items. Without one, the playlist's current item is formatted;
            // if both give nothing, the activity title is used. For example, now-playing "Song" on
            // a url item gives the listening_to text followed by a space and the url.
            case R.id.share: {
                String trackName = "";

                if (audioService != null && audioService.isPrepared()) {
                    String seekBarTitle = audioService.getNowPlayingText();
                    if (seekBarTitle != null && seekBarTitle.length() > 0 &&
                            ! seekBarTitle.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, seekBarTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrl()) {
                        if (trackName.length() > 0) {
                            trackName += ' ';
                        }
                        trackName += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackName = formatTrackLabel(currentItem);
                    }
                }

                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to, ActivityNames.getTitle(this, parentIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Stop goes to the service whichever playlist it holds, unlike the context-menu stop,
            // which checks the row.
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(), null, Audio470281.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
        }

        return ( handled || super.onOptionsItemSelected(item) );
    }

    /**
     * Play sends the playlist to the service and starts the current index (0 without a playlist).
     * Prev and next go to the service only while it holds this playlist; otherwise they just move
     * the local selection and redraw the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, Audio470281.this, audioService.getClass());
                serviceIntent.putExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, Audio470281.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, Audio470281.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // isPlaylistPlaying is true only with a non-null audioService.
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                // Without an active service playlist, only the local selection moves and nothing
                // plays.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);

                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored setting instead of the icon, so it stays right after
            // recreation.
            if (getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list position on every pause, so it can be restored when the playlist view is
     * refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle toLoad) {
        super.onRestoreInstanceState(toLoad);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all three receivers and drops cached views.
     * After this, no broadcast reaches the activity until onStart runs again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Only save the playlist if the expansion process is not active.
        if (playlistExpandable && ! Audio470281_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running info lookup and drops the service reference, so late callbacks find no
     * pending item.
     */
    @Override
    public void onDestroy() {
        if ( trackInfoTask != null ) {
            trackInfoTask.cancel( true );
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Coming back after onStop, an expandable playlist is expanded again when the manager's status
     * is EXPANDED, or reloaded under the one-day age rule when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if ( playlistExpandable ) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio470281_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxTimestampAge = 24 * 60 * 60 * 1000; // One day in milliseconds.
                loadPlaylistIfStale(maxTimestampAge);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return (themeHelper.isTheme(this, "material"));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio470281_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist is not placed in the intent; it is handed over with
     * Audio470281_PlaylistManager.setLoadedPlaylist before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.action.SAVE",
                null, this, Audio470281_PlaylistManager.class);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470281_playlist.json");
        Audio470281_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even when the view cannot be found yet, so the later placeholder
     * checks see the latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's id, modes and owner,
     * then passes the resource ids of the four track arrays, the file name and
     * SAVE_AFTER_EXPANDING. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio470281_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio470281/playlist_0";
        builder.playbackMode = Playlist.PlaybackMode.AUTOMATIC;
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.ownerClassName = getClass().getName();
        Audio470281_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio470281_track_files);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio470281_track_titles);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio470281_track_descriptions);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio470281_track_types);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470281_playlist.json");
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand instead.
     */
    private void loadPlaylistIfStale(long maxTimestampAgeMillisecs) {
        Intent intent = new Intent(
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.action.LOAD",
                null, this, Audio470281_PlaylistManager.class);
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio470281_playlist.json");
        intent.putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxTimestampAgeMillisecs);
        startService(intent);
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
     * row. Autoplay runs only when the service is stopped, or paused on a different playlist; a
     * pause the user made on this playlist is kept. autoPlayOnLoad is cleared here even when
     * nothing plays.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist);
            playlistView.setAdapter(adapter);
        }
        else {
            ((PlaylistAdapter)adapter).setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean alreadyActivePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped()
                        || audioService.isPaused() && ! alreadyActivePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean alreadyActivePlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped()
                        || audioService.isPaused() && ! alreadyActivePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnLoad = false;
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's view is kept in trackInfoView for onPrepareDialog to fill. Closing it by
     * OK or cancel clears showingTrackInfo, so it is not reopened after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                            .create();
                    break;
                }

            case DIALOG_GETTING_TRACK_INFO:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // dialog, so the next request creates a fresh one.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if ( trackInfoTask != null ) {
                                trackInfoTask.cancel( true );
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    break;
                }

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the info dialog, each section shows its text or hides its heading, divider and text when
     * empty; the title falls back to track_has_no_title. For the progress dialog, it starts the
     * lookup that suits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch ( id ) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    String content;

                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        content = trackInfoTitle;
                        if (content == null || content.length() <= 0) {
                            content = getString(R.string.track_has_no_title);
                        }
                        titleText.setText( content );
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    content = trackInfoArtist;
                    if (content == null || content.length() <= 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistDivider != null) {
                            artistDivider.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText( content );
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumDivider = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    content = trackInfoAlbum;
                    if (content == null || content.length() <= 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumDivider != null) {
                            albumDivider.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(content);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    content = trackInfoYear;
                    if (content == null || content.length() <= 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText( content );
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastSpacer = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    content = trackInfoShoutcast;
                    if (content == null || content.length() <= 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastSpacer != null) {
                            shoutcastSpacer.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastSpacer != null) {
                            shoutcastSpacer.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText( content );
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeading =
                            trackInfoView.findViewById(R.id.description_heading);
                    View descriptionSpacer =
                            trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    content = trackInfoDescription;
                    if (content == null || content.length() <= 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionSpacer != null) {
                            descriptionSpacer.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionSpacer != null) {
                            descriptionSpacer.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {

                            descriptionText.setText(content);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; scrolling at once would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            // A live stream queries its status page unless its uri was last recorded as bad, in
            // which case empty info is shown. An asset is opened through an AssetFileDescriptor,
            // with the playlist folder prefixed when set. Any other item goes to UriInfoTask.
            // Every path ends in onTrackInfoReadyForItem.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem getInfoItem = pendingTrackItem;
                if (getInfoItem != null) {
                    if (getInfoItem.type.isLiveStream()) {
                        // Only query the stream's status page if it did not fail before.
                        if (isNewHtml(getInfoItem.uri)) {
                            StreamInfoListener listener = new StreamInfoListener() {
                                @Override
                                public void onStreamInfo(StreamInfo result) {
                                    onTrackInfoReadyForItem(getInfoItem, result);
                                }
                            };

                            ShoutcastInfoTask streamParser = new ShoutcastInfoTask(listener);
                            trackInfoTask = streamParser;
                            streamParser.execute(new String[]{getInfoItem.uri});
                            return;
                        }
                        onTrackInfoReadyForItem(getInfoItem, StreamInfo.empty());
                        return;
                    }

                    FileInfoListener listener = new FileInfoListener() {
                        @Override
                        public void onFileInfo(StreamInfo result) {
                            onTrackInfoReadyForItem(getInfoItem, result);
                        }
                    };

                    if (getInfoItem.isAsset()) {
                        AssetInfoTask assetParser = new AssetInfoTask(listener);
                        trackInfoTask = assetParser;
                        try {
                            String fileName = getInfoItem.uri;

                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && ! "".equals(folderName) ) {
                                fileName = folderName + "/" + fileName;
                            }

                            AssetFileDescriptor descriptor = getAssets().openFd(fileName);
                            assetParser.execute(new AssetFileDescriptor[]{descriptor});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        onTrackInfoReadyForItem(getInfoItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        return;
                    }

                    UriInfoTask mediaParser = new UriInfoTask(listener);
                    trackInfoTask = mediaParser;
                    mediaParser.execute(new String[]{getInfoItem.uri});
                    return;
                }

                // With no pending item (for example after recreation cleared it), the progress
                // dialog removes itself on the next loop, after the show call that triggered this
                // method returns.
                if ( uiHandler != null ) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * A null url counts as not new, so streams without a uri go straight to empty info.
     */
    private boolean isNewHtml(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Clears the pending state at once, then posts the dialog swap to uiHandler, so it runs on the
     * UI thread after the listener returns. The swap removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog.
     */
    private void onTrackInfoReadyForItem(final AudioItem item, final StreamInfo result) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    onTrackInfoReady(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Without stream info, only the item title is shown and the stream section is cleared.
     * Otherwise the song title goes after a blank line, for example "Radio" and "Tune" give
     * "Radio", two line separators, then "Tune". The status section lists online or offline,
     * listeners, peak, max and bitrate on separate lines. Artist, album and year are always
     * cleared here.
     */
    private void onTrackInfoReady(AudioItem item, StreamInfo result) {
        if (result == null
                || result == StreamInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        else {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle += separator + separator + result.getSongTitle();
            }
            trackInfoShoutcast = getString(result.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);
            trackInfoShoutcast += separator +
                    getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners);
            trackInfoShoutcast += separator +
                    getString(R.string.metadata_peak_listeners, result.peakListeners);
            trackInfoShoutcast += separator +
                    getString(R.string.metadata_max_listeners, result.maxListeners);
            trackInfoShoutcast += separator
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    /**
     * Reads the per-activity preference store written by saveScrollPosition, with 0 as default,
     * and scrolls there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playlist's player
     * state name and current index.
     */
    private void saveScrollPosition() {
        int lastVisibleItemPosition = 0;
        if (layoutManager != null) {
            lastVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (lastVisibleItemPosition == RecyclerView.NO_POSITION) {
                lastVisibleItemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", lastVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    // Starts toggling the current time view on and off while playback is paused.
    private void startBlinking() {
        if (blinkTask != null) {
            BlinkTask task = blinkTask;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.interval);
                task.running = true;
            }
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up; after stopping, the time is left
     * visible, never stuck hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a menu item yet, progressActive makes onCreateOptionsMenu start the spinner later;
     * with one, the flag is cleared because the spinner is already running.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        }
        else {
            // The menu isn't ready yet; start the animation once it is created.
            progressActive = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    /**
     * False whenever the cache service is not bound or the name is null or empty; otherwise it
     * checks the file inside the service's cache directory.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirPath(), fileName).exists();
    }

    /**
     * Checks each track's cache entry on a background thread. A "downloaded" entry whose file is
     * gone is marked not stored, and a DOWNLOADED status becomes stored or NONE depending on the
     * file. When the audio service is known, queued items are enqueued again and playing marks are
     * moved to the real current track. The result says whether anything changed, so the list
     * redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio470281 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageMounted = false;
                String state = Environment.getExternalStorageState();
                // Read-only media still counts as mounted, because this task only checks that
                // files exist.
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    storageMounted = true;
                }

                boolean networkAllowed = NetworkUtil.isNetworkAvailable();

                AudioCacheService cacheService = activity.audioCacheService;

                if (activity.audioService != null) {
                    boolean currentlyPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    AudioItem playedItem;
                    // When this playlist is not the service's, an empty item stands in, so no row
                    // matches as the current track.
                    if (currentlyPlaying) {
                        playedItem = activity.audioService.getCurrentItem();
                    } else {
                        playedItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        boolean matched = false;
                        // Tracks match by uri key, ignoring case, so one file reached through two
                        // spellings of its uri still counts as current.
                        if (playedItem != null && item.uri != null && playedItem.uri != null) {
                            matched = AudioItem.getUriKey(item.uri).equalsIgnoreCase(
                                    AudioItem.getUriKey(playedItem.uri));
                        }

                        if (cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if ( cacheItem.downloaded ) {
                                boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                if ( ! fileExists ) {
                                    cacheService.setStored(url, false);
                                    changed = true;
                                }
                            }
                            else if ( cacheItem.status == CacheItem.Status.DOWNLOADED ) {
                                boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setStored(url, true);
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.Status newStatus = cacheItem.status;

                            // Queued downloads are only re-enqueued when the network is available,
                            // and never for live streams or non-downloadable items.
                            if (networkAllowed && newStatus == CacheItem.Status.QUEUED) {
                                if ( item.isDownloadable() && ! item.type.isLiveStream() ) {
                                    cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if (newStatus == CacheItem.Status.PLAYING
                                    || newStatus == CacheItem.Status.STREAMING) {
                                if (!currentlyPlaying || !matched) {
                                    cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Must be executed after handling playing/streaming.
                        if (currentlyPlaying && matched) {
                            // A stopped service leaves the current track's status as it is
                            // (continue); playing sets STREAMING or PLAYING from isStreaming, and
                            // paused sets PAUSED.
                            CacheItem.Status newStatus = null;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.Status.STREAMING;
                                } else {
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.Status.PAUSED;
                            }
                            else {
                                continue;
                            }

                            cacheService.setStatus(url, newStatus);
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service, only the stored-file checks run; playing marks
                    // are left untouched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;

                        if (cacheService.isTracked(url)) {
                            CacheItem cacheItem = cacheService.getItem(url);
                            if ( cacheItem.downloaded ) {
                                boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                if ( fileExists ) {
                                    continue;
                                }
                                cacheService.setStored(url, false);
                            }
                            else {
                                if ( cacheItem.status != CacheItem.Status.DOWNLOADED ) {
                                    continue;
                                }
                                boolean fileExists = storageMounted && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setStored(url, true);
                                }
                                else {
                                    cacheService.setStatus(url, CacheItem.Status.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task, such as one cancelled in onStop, never touches the views.
            Boolean changed = (Boolean) result;

            if ( ! isCancelled() && changed && activity.playlistView != null ) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * For example, title "Rain", album "Storms" and year "2001" give "Rain (Storms, 2001)". Url
     * items also get the uri appended after a space. An item with no title uses its uri. A
     * non-empty result is wrapped in the listening_to text; otherwise "" is returned.
     */
    private String formatTrackLabel(AudioItem item) {
        String trackName = "";

        if (item != null) {
            String name = item.title;

            if (name != null && name.length() > 0) {
                String albumName = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean isAlbum = (albumName != null && albumName.length() > 0);
                boolean isArtist = (trackArtist != null && trackArtist.length() > 0);
                boolean isYear = (trackYear != null && trackYear.length() > 0);

                if (isAlbum || isArtist || isYear) {
                    name += " (";
                    if (isAlbum) {
                        name += albumName;
                        // The artist is placed after the album when both are present, for example
                        // album "A" and artist "B" give "(A, B)".
                        if (isArtist) {
                            name += ", " + trackArtist;
                        }
                        if (isYear) {
                            name += ", " + trackYear;
                        }
                    }
                    else if (isArtist) {
                        name += trackArtist;
                        if (isYear) {
                            name += ", " + trackYear;
                        }
                    }
                    else if (isYear) {
                        name += trackYear;
                    }
                    name += ")";
                }

                if ( item.isUrl() ) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                trackName = name;

            }
            else if ( item.uri != null && item.uri.length() > 0 ) {
                trackName = item.uri;
            }
        }

        return (trackName.length() > 0) ? getString(R.string.listening_to, trackName) : "";
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's playlist while keeping the stored shuffle and
     * repeat modes, sync it with the service, redraw the list and icons, and give it to the
     * service if the service was idle or on the old version. LOADED also saves the playlist and
     * redraws the player. NOT_LOADED starts an expansion, and an ERROR with ERROR_EXPANDING stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Save old player state.
                boolean wasServiceActive = false;
                // Worked out before the playlist is replaced, against the old one: a service with
                // no playlist, or with the old version of this playlist, counts as active.
                if (audioService != null) {
                    wasServiceActive =
                            (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Update playlist.
                Playlist newPlaylist = Audio470281_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after playlist already points at the new instance, so the comparison
                    // inside uses the new playlist on both sides of the object check.
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleModeSetting() );
                    updateRepeatIcon( getRepeatModeSetting() );

                    savePlaylist();

                    // Hand the new playlist to the service if it was playing this playlist.
                    if (wasServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Save old player state.
                boolean wasServiceActive = false;
                if (audioService != null) {
                    wasServiceActive =
                            (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Update playlist.
                Playlist newPlaylist = Audio470281_PlaylistManager.getLoadedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistToService(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon( getShuffleModeSetting() );
                    updateRepeatIcon( getRepeatModeSetting() );

                    // Hand the new playlist to the service if it was playing this playlist.
                    if (wasServiceActive) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws on a name that is not a constant, so the
                    // manager must send exact names.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(status);
                    switch ( statusCode ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Keeps the service's current track selected in a newly loaded playlist.
    private void syncPlaylistToService(Playlist newPlaylist) {
        // If the activity's playlist is the service's, or equal field by field, nothing needs
        // remapping. Otherwise, when the new playlist isSamePlaylist the service's, the service's
        // current item is looked up in the new list: first by the service's index when it still
        // points at that item, else by equals, else by uri ignoring case. If the service holds
        // another playlist entirely, it is left untouched and the method returns.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                boolean matches = (playlist == servicePlaylist);
                if ( !matches && playlist != null )
                {
                    Playlist oldPlaylist = playlist;
                    matches = (EqualsUtil.equal(servicePlaylist.playbackMode, oldPlaylist.playbackMode) &&
                            EqualsUtil.equal(servicePlaylist.id, oldPlaylist.id) &&
                            EqualsUtil.equal(servicePlaylist.title, oldPlaylist.title) &&
                            EqualsUtil.equal(servicePlaylist.folder, oldPlaylist.folder) &&
                            EqualsUtil.equal(servicePlaylist.shuffleMode, oldPlaylist.shuffleMode) &&
                            EqualsUtil.equal(servicePlaylist.ownerClassName, oldPlaylist.ownerClassName) &&
                            EqualsUtil.equal(servicePlaylist.repeatMode, oldPlaylist.repeatMode) &&
                            EqualsUtil.equal(servicePlaylist.currentIndex, oldPlaylist.currentIndex) &&
                            EqualsUtil.equal(servicePlaylist.items, oldPlaylist.items) &&
                            EqualsUtil.equal(servicePlaylist.shuffleOrder, oldPlaylist.shuffleOrder));
                }

                if ( !matches ) {
                    if ( !servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // For example, if the service plays the item at index 4 and the new list has
                    // one extra track in front, the equals search finds it at 5, and
                    // setCurrentIndex(5) keeps it selected.
                    int activeIndex = servicePlaylist.getCurrentIndex();
                    if ( activeIndex == -1
                            || !AudioItem.isSame(servicePlaylist.getItem(activeIndex), audioService.getCurrentItem()) ) {
                        AudioItem activeItem = audioService.getCurrentItem();
                        activeIndex = -1;
                        if ( activeItem != null ) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; ++i) {
                                    AudioItem testItem = newPlaylist.items.get(i);
                                    if (activeItem.equals(testItem)) {
                                        activeIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (activeIndex == -1) {
                                String activeFilename = activeItem.uri;

                                if ( newPlaylist.items != null && activeFilename != null ) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; ++i) {
                                        AudioItem testItem = newPlaylist.items.get(i);
                                        if ( activeFilename.equalsIgnoreCase(testItem.uri) ) {
                                            activeIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if ( newPlaylist.isValidIndex(activeIndex) ) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }

                // The new playlist takes the service's current state before being installed, so
                // the list shows the right playing mark at once.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }
}
