package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one Playlist with a MediaPlayer. Screens send it start intents for the
 * controls and bind to it to read its state; every change goes out as a local broadcast, and a
 * notification keeps it in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {Preparing, Playing, Paused, Stopped}

    private static final String ACTION_PLAY = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";
    private static final String EXTRA_PLAYER_TYPE = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE";
    private static final String NOTIFICATION_CHANNEL_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.audio.PLAYER";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The created instance, set and cleared on the main thread, so the playlist manager's worker
     * thread reaches it only through a post to the main looper.
     */
    private static AudioService runningInstance;

    /**
     * Consecutive failures; after as many as there are tracks, auto-play stops instead of
     * moving on forever through a playlist that cannot play.
     */
    public int errorCount;

    private Playlist playlist;
    /**
     * The item the player was last given, kept apart from the playlist because a reloaded
     * playlist may list it at another index.
     */
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private State state = State.Stopped;
    private boolean prepared;
    /**
     * True while the current item comes over the network rather than from an asset or a
     * downloaded copy.
     */
    private boolean streaming;
    private boolean autoPlay;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    /**
     * A PLAY for a playlist this service did not hold; it runs when that playlist is handed over.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        runningInstance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O; a low importance keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopForeground(true);
        runningInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * START only brings the service up; the other actions drive the player.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                requestPlaylist(intent, playlistId, index);
            }
            else {
                playTrack(index);
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            if (state == State.Playing) {
                mediaPlayer.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                play(playlist.previous());
            }
        }
        else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                int index = playlist.next(Playlist.Trigger.MANUAL);
                if (index != -1) {
                    play(index);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A PLAY that outlived its playlist (a finished download, for instance) names the playlist;
     * the request is kept and the sender's load intent makes the playlist manager load it, which
     * then hands it over through onPlaylistLoaded. Without a load intent the request fails.
     */
    private void requestPlaylist(Intent intent, String playlistId, int index) {
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        PendingIntent loadIntent = intent.getParcelableExtra(
                "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
                return;
            }
            catch (PendingIntent.CanceledException cex) {
            }
        }
        pendingPlaylistId = null;
        String title = intent.getStringExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE");
        broadcastError(title != null ? title : "");
    }

    /**
     * -1 means the playlist's current track, or the first one when there is none. A request for
     * the track already loaded resumes it rather than starting it over.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            if (index == -1) {
                index = playlist.getCurrentIndex();
            }
            if (index == -1) {
                index = 0;
            }
            if (state != State.Stopped && AudioItem.isSame(currentItem, playlist.getItem(index))) {
                playlist.setCurrentIndex(index);
                if (state == State.Paused) {
                    mediaPlayer.start();
                    setState(State.Playing);
                }
            }
            else {
                play(index);
            }
        }
    }

    /**
     * Starts preparing the track at index from its beginning; an invalid index stops the player.
     */
    private void play(int index) {
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        prepared = false;
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        }
        else {
            mediaPlayer.reset();
        }
        broadcast(new Intent("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED"));
        broadcast(new Intent("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        setState(State.Preparing);
        // A web file that the screen's shared cache holds plays from its downloaded copy.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        String cachedPath = (cache != null && item.type == AudioItem.Type.URL && cache.isCached(item.uri))
                ? cache.getPath(item.uri) : "";
        streaming = item.isUrl() && !new File(cachedPath).exists();
        try {
            if (item.isAsset()) {
                AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                descriptor.close();
            }
            else {
                mediaPlayer.setDataSource(streaming ? item.uri : cachedPath);
            }
            mediaPlayer.prepareAsync();
        }
        catch (IOException ioex) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    /**
     * reset works from every player state, including Preparing and Error.
     */
    private void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        prepared = false;
        setState(State.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        prepared = true;
        player.start();
        setState(State.Playing);
    }

    /**
     * The playlist's repeat and shuffle modes pick the next track (the same one for ONE_TRACK),
     * and none left stops.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        int index = playlist.next(Playlist.Trigger.AUTOMATIC);
        if (index == -1) {
            stop();
        }
        else {
            setAutoPlay(true);
            play(index);
        }
    }

    /**
     * Moves on only during auto-play, and with a MANUAL step so that ONE_TRACK does not retry the
     * failing track. The message goes out after a stop, because the Stopped broadcast blanks the
     * title that the screen shows it in.
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        errorCount++;
        prepared = false;
        String title = getNowPlayingText();
        int index = -1;
        if (autoPlay && errorCount < playlist.size()) {
            index = playlist.next(Playlist.Trigger.MANUAL);
        }
        if (index == -1) {
            stop();
        }
        broadcastError(title);
        if (index != -1) {
            play(index);
        }
        return true;
    }

    private void broadcastError(String title) {
        broadcast(new Intent("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR")
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE",
                        getString(R.string.audio_player_error_playing, title)));
    }

    /**
     * The playlist's playerState follows too, because the list rows read it.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == State.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        else if (newState == State.Paused) {
            stopForeground(false);
        }
        else if (newState == State.Stopped) {
            stopForeground(true);
        }
        broadcast(new Intent("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED")
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tapping it brings back the playlist's screen, reusing the running one. An expanded playlist
     * names no owner, so the app's launcher screen stands in.
     */
    private Notification buildNotification() {
        Intent activityIntent = (playlist.ownerClassName != null)
                ? new Intent().setClassName(this, playlist.ownerClassName)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        activityIntent.putExtra("fromNotification", true);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setShowWhen(false)
                .setContentIntent(PendingIntent.getActivity(this, 0, activityIntent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        handOver(loadedPlaylist);
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        handOver(expandedPlaylist);
    }

    /**
     * Called on the playlist manager's worker thread; the player is only touched on the main one.
     */
    private static void handOver(final Playlist newPlaylist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningInstance;
                if (service != null && newPlaylist != null) {
                    service.adoptPlaylist(newPlaylist);
                }
            }
        });
    }

    /**
     * A pending request for this playlist plays now. A newer copy of the held playlist replaces
     * it with the index moved to the item being played, since the tracks may have moved.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (newPlaylist.id != null && newPlaylist.id.equals(pendingPlaylistId)) {
            pendingPlaylistId = null;
            playlist = newPlaylist;
            playTrack(pendingTrackIndex);
        }
        else if (newPlaylist.isSamePlaylist(playlist)) {
            AudioItem keptItem = currentItem != null ? currentItem : playlist.getCurrentItem();
            int keptIndex = -1;
            for (int i = 0; i < newPlaylist.size() && keptIndex == -1; i++) {
                if (AudioItem.isSame(keptItem, newPlaylist.getItem(i))) {
                    keptIndex = i;
                }
            }
            newPlaylist.setCurrentIndex(keptIndex);
            newPlaylist.playerState = state;
            playlist = newPlaylist;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * On while the service moves on by itself, so a failing track is skipped; off for a user's
     * request, so its failure stops.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public State getState() {
        return state;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * -1 until prepared; a live stream may report no length either.
     */
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /**
     * The broadcast lets every screen move its seek bar, not only the one that seeked.
     */
    public void seekTo(int position) {
        if (prepared) {
            mediaPlayer.seekTo(position);
        }
        broadcast(new Intent("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED")
                .putExtra("com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", position));
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
