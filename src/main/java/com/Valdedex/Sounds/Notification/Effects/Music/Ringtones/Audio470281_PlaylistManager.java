/*
 * Loads a playlist from a named file, expands it with tracks taken from string-array resources,
 * and saves it back to a file, all on the worker thread of an IntentService. Each outcome is
 * announced by a local broadcast, and each step's status is written both to a field and to
 * SharedPreferences, so the static helpers can report progress even when no instance is running.
 * The current playlist is held in a static field that a successful load or expansion sets and that
 * expansion and saving read, so a load must succeed before an expand or save has anything to work
 * on. Cancel requests are acted on in onStartCommand on the main thread, which sets flags and
 * cancels the loader and expander objects that the worker checks.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService queues the intents it receives and runs onHandleIntent for them one at a time on a
 * single worker thread, so load, expand and save requests never overlap within one instance.
 */
public class Audio470281_PlaylistManager extends IntentService {

    /**
     * Prefix for action and broadcast names; getActionPrefix exposes it so receivers can build
     * matching intent filters. The extra keys below use their own separate prefix.
     */
    private static final String ACTION_PREFIX = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager.";
    private static final String SHARED_PREFERENCES_NAME = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.Audio470281.PlaylistManager";
    /**
     * Key under which the status is stored as the name of a PlaylistStatus constant.
     */
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Valdedex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Static, so the playlist outlives the service instance that loaded it and is still there for
     * a later expand or save intent in the same process.
     */
    private static Playlist loadedPlaylist;


    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.Storage playlistLoader;
    private volatile Playlist.Expander playlistExpander;
    private volatile boolean cancelled;


    /**
     * A max age of 0 disables the freshness check in loadPlaylist, so a file of any age is
     * accepted. Without this extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio470281_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }


    static void setLoadedPlaylist(Playlist aLoadedPlaylist) {
        Audio470281_PlaylistManager.loadedPlaylist = aLoadedPlaylist;
    }


    /**
     * Returns UNKNOWN when the key is absent. The stored string must be a PlaylistStatus name,
     * which storeStatus guarantees, because valueOf throws IllegalArgumentException on any other
     * value.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains(PREF_STATUS)) {
            aStatus = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return aStatus;
    }


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Like the other checks here, this reads the persisted status rather than an instance field,
     * so it reflects the last step recorded even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return ((aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING));
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus aStatus = readStatus(contextWrapper);
        return ((aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING));
    }


    public Audio470281_PlaylistManager() {
        super("Audio470281_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before onHandleIntent runs;
        // onCreate runs first, which ensures this.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A load still pending or running is marked cancelled. The SAVING check leaves alone the
        // storage object that savePlaylist also keeps in playlistLoader.
        if ((this.status != PlaylistStatus.SAVING) &&
            (this.playlistLoader != null) && ((this.playlistLoader.state == Playlist.Storage.State.PENDING) || (this.playlistLoader.state == Playlist.Storage.State.RUNNING))) {
            this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
        }
        if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING))) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }


    /**
     * Returns the playlist only when it loads and is fresh enough. Otherwise it returns null,
     * having set NOT_FOUND, STALE or ERROR_LOADING. On cancellation or a FAILED state it sets no
     * status, so the status stays LOADING and the caller decides what to report. The storage
     * object is kept in the field so a cancel can reach it during load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist aPlaylist = null;
        this.playlistLoader = new Playlist.Storage();
        if (this.playlistLoader != null) {
            try {
                long loadingStartMillis = System.currentTimeMillis();
                this.playlistLoader.load(this, filename);
                if (this.playlistLoader.isCancelled() ||
                    (this.playlistLoader.state == Playlist.Storage.State.FAILED)) {
                    //Cancelled or failed.
                } else {
                    // Age is measured from when loading began. Example: max age 86,400,000 and a
                    // timestamp 3,600,000 ms before the start gives an age of 3,600,000, which is
                    // fresh. A timestamp later than the start gives a negative age, which counts
                    // as stale unless max age is 0 or less.
                    long fileAgeMillis = loadingStartMillis - this.playlistLoader.timestamp;
                    if ((maxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= maxAgeMillis))) {
                        aPlaylist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before it is returned, and before the
                        // loaded broadcast is sent.
                        AudioService.onPlaylistLoaded(aPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return aPlaylist;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86,400,000 ms, used only when the intent lacks the extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // A missing or empty filename fails at once. The error broadcast then carries only
                // the status, because broadcastError skips a null filename.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist aPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked before success, so a playlist that finished loading
                // after a cancel is dropped and never stored in loadedPlaylist.
                if (cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled()) 
                    || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (aPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on this success path; a failed load
                    // leaves the previous one in place.
                    loadedPlaylist = aPlaylist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded: NOT_FOUND, STALE,
                    // ERROR_LOADING, or still LOADING when the storage reported FAILED.
                    broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static playlist, so it needs an earlier
                // successful load or a setLoadedPlaylist call.
                Playlist aPlaylist = loadedPlaylist;
                String playlistId = null;
                if (aPlaylist != null) {
                    playlistId = aPlaylist.id;
                    // Each of the four IDs defaults to 0 when absent. All four must name existing
                    // string-array resources, because getStringArray throws
                    // Resources.NotFoundException otherwise and nothing here catches it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion is skipped for an empty filename. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) ?
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) 
                        : false;
                    Playlist expandedPlaylist = null;
                    Resources resources = null;

                    // A cancel that arrived before this point stops expansion before any resources
                    // are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } else if (aPlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // tracks are being added. Description, artwork, genre and tags are
                            // copied over so the expanded playlist keeps the loaded one's
                            // metadata.
                            this.playlistExpander = new Playlist.Expander(aPlaylist.id, aPlaylist.title);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.playlistExpander.description = aPlaylist.description;
                                this.playlistExpander.artwork = aPlaylist.artwork;
                                this.playlistExpander.genre = aPlaylist.genre;
                                this.playlistExpander.tags = aPlaylist.tags;
                                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a finished build, so an expansion cancelled midway is
                    // reported as CANCELLED_EXPANDING even when build returned a playlist.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // The order is status, AudioService, static field, expanded broadcast,
                        // then the optional save. Receivers therefore see the expanded broadcast
                        // before any saved or error broadcast from the save.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no loaded playlist, playlistId is still null, so the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the static field holds. If nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                //Handled in onStartCommand.
            }
        }
    }


    /**
     * Succeeds only with a non-null playlist and a non-empty filename, and only if save throws no
     * IOException. Every other path ends in ERROR_SAVING and an error broadcast, which includes
     * the filename only when it is non-null. The storage object replaces playlistLoader, which is
     * why onDestroy checks for SAVING before cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistLoader = new Playlist.Storage(playlist);
            if (this.playlistLoader != null) {
                try {
                    this.playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    saved = true;

                    broadcastPlaylistSaved(filename);
                } catch (IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            //Cancel any running load or expansion
            if (this.playlistLoader != null) {
                this.playlistLoader.state = Playlist.Storage.State.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            //Stop this service
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Every status change goes through here, so the field and the persisted copy stay in step for
     * both the broadcasts and the static readers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        storeStatus(PREF_STATUS, newStatus);
    }


    private void storeStatus(String preferenceName, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, status.name());
                // commit writes synchronously, so the new status is stored before the broadcast
                // that follows it is sent.
                editor.commit();
            }
        }
    }


    /**
     * The status extra comes from the field, so each caller sets the status before calling this
     * method.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Sent only after save returns without an exception and the status is already SAVED.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
