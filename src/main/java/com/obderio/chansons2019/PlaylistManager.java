/*
 * Runs playlist work on one IntentService worker thread: LOAD reads a named private file into the
 * shared static currentPlaylist, EXPAND builds a new playlist from four string-array resources
 * using the current one's id and source fields, and SAVE writes the current playlist to a named
 * file. Each step records a PlaylistStatus in the status field and in shared preferences, and
 * reports by local broadcast. CANCEL is handled on the main thread in onStartCommand, marking the
 * running PlaylistFile or PlaylistExpander so their loops stop between tracks. EXPAND and SAVE
 * depend on an earlier LOAD, since they read currentPlaylist.
 */
package com.obderio.chansons2019;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.obderio.chansons2019.Playlist.PlaylistExpander;
import com.obderio.chansons2019.Playlist.PlaylistFile;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// uses a service for loading, expanding, and saving playlists
public class PlaylistManager extends IntentService {

    /**
     * Names the private file for LOAD and SAVE, optionally for EXPAND's save, and is echoed on
     * LOADED, NOT_LOADED, SAVED and some ERROR replies.
     */
    static final String EXTRA_FILENAME = "com.obderio.chansons2019.PlaylistManager.extra.FILENAME";
    /**
     * Load intents without this extra get a one-day limit (86400000 ms = 24 × 60 × 60 × 1000). A
     * value of 0 or less turns the check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.obderio.chansons2019.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Only ever written onto replies: LOADED, EXPANDED and some ERROR broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.obderio.chansons2019.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four ids EXPAND reads, each naming a string-array resource.
     */
    private static final String EXTRA_FILES_RES_ID = "com.obderio.chansons2019.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obderio.chansons2019.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obderio.chansons2019.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obderio.chansons2019.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Asks EXPAND to save its result to EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obderio.chansons2019.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries the status name on NOT_LOADED and ERROR replies.
     */
    private static final String EXTRA_STATUS = "com.obderio.chansons2019.PlaylistManager.extra.STATUS";

    /**
     * Actions are compared with equals, so an intent with any other action, or none, is ignored by
     * onHandleIntent.
     */
    static final String ACTION_LOAD = "com.obderio.chansons2019.Audio519298.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.obderio.chansons2019.Audio519298.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.obderio.chansons2019.Audio519298.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obderio.chansons2019.Audio519298.PlaylistManager.action.CANCEL";

    /**
     * Replies are local broadcasts only, so receivers must register with LocalBroadcastManager and
     * list CATEGORY_DEFAULT in their filters.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.obderio.chansons2019.Audio519298.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key holding the last status name, which readStatus parses and setStatus
     * writes.
     */
    private static final String sharedPreferencesName = "com.obderio.chansons2019.Audio519298.PlaylistManager";
    private static final String keyLastPlaylistStatus = "STATUS";

    /**
     * Set by CANCEL and read by onHandleIntent; nothing resets it, so it lasts for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * The PlaylistFile of the latest LOAD or SAVE, kept so onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The expander of the latest EXPAND, kept for the same reason; it is not cleared when EXPAND
     * ends.
     */
    private volatile PlaylistExpander expander;
    /**
     * In-memory copy of the persisted status, read by broadcastError, the NOT_LOADED reply and
     * onDestroy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared by every instance of this service and kept between intents while the
     * process lives. EXPAND and SAVE work on whatever LOAD or EXPAND last stored here.
     */
    private static Playlist currentPlaylist;


    /**
     * The stored string must be a PlaylistStatus constant name, since Enum.valueOf throws
     * IllegalArgumentException for any other name. UNKNOWN is returned when nothing has been
     * stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // MODE_PRIVATE limits the file to this app, and any ContextWrapper of the app, such as an
        // Activity or this service, reads the same file.
        SharedPreferences prefs = context.getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(keyLastPlaylistStatus)) {
                ret = PlaylistStatus.valueOf(prefs.getString(keyLastPlaylistStatus
                        , PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * Matches the prefix of the ACTION_ constants only. The EXTRA_ keys lack the ".Audio519298"
     * segment and do not start with this.
     */
    public static String getActionPrefix() {
        return "com.obderio.chansons2019.Audio519298.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These helpers test only the last written status, so any end state such as FRESH, EXPANDED or
     * SAVED makes them all false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this class; passing it to startService queues it for
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means a playlist loaded through this intent is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is not marked cancelled when the service is destroyed; only a pending or
        // running load is.
        if (status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == PlaylistFile.PlaylistFileState.PENDING
                || (playlistFile.state == PlaylistFile.PlaylistFileState.RUNNING))) {
            playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
        }
        // Cancelling the expander makes addTracks stop at the next track and makes EXPAND report
        // CANCELLED_EXPANDING.
        if (expander != null
                && (expander.state == PlaylistExpander.PlaylistExpanderState.PENDING
                || expander.state == PlaylistExpander.PlaylistExpanderState.RUNNING
        ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time in arrival order, so a LOAD queued before an EXPAND
        // has finished, and set currentPlaylist, by the time EXPAND starts.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any check, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty name ends at once with ERROR_LOADING; the error broadcast
                // carries the filename extra only when the name is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist returns null for STALE, NOT_FOUND, ERROR_LOADING and a
                    // cancelled load alike, so the cancel test below must come first to tell them
                    // apart.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that finished
                    // loading while a cancel arrived is discarded.
                    if (cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success
                        if (playlist != null) {
                            Intent intentSuccess = new Intent();
                            intentSuccess.setAction(ACTION_PLAYLIST_LOADED);
                            intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // get this playlist.
                            PlaylistManager.setCurrentPlaylist(playlist);
                            intentSuccess.putExtra(EXTRA_FILENAME, filename);
                            intentSuccess.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(intentSuccess);
                        }
                    } else {
                        // error 
                        Intent intentNotSuccess = new Intent();
                        intentNotSuccess.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        intentNotSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status set by loadPlaylist: STALE, NOT_FOUND, ERROR_LOADING
                        // or another non-success value.
                        intentNotSuccess.putExtra(EXTRA_STATUS, status.name());
                        intentNotSuccess.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intentNotSuccess);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other helpers report it
                // until an end status is written.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = PlaylistManager.getCurrentPlaylist();
                if (original != null) {
                    // Kept so the error broadcasts below can still name the playlist.
                    String playlistId = original.playlistId;
                    // All four resource ids must be supplied. getStringArray throws
                    // Resources.NotFoundException for id 0.
                    final int defaultResourceId = 0;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, defaultResourceId);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, defaultResourceId);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID
                            , defaultResourceId);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID
                            , defaultResourceId);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save = false;
                    // A null filename passes this test, so save can be true. savePlaylist then
                    // reports ERROR_SAVING for the null name.
                    if (!"".equals(filename)) {
                        // With an empty name save stays false, so the expanded playlist is kept in
                        // memory only.
                        save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded = null;
                    // A CANCEL received before this point skips the resource reads entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.playlistId);
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before use so a CANCEL arriving during addTracks
                            // can reach it. The result takes the original's id, extra and four
                            // source fields but only the tracks from the resource arrays, so the
                            // original's tracks are not carried over.
                            expander = new PlaylistExpander(original.playlistId, original.extra);
                            if (expander != null) {
                                // All four arrays are read before any track is added; titles,
                                // descriptions and trackTypes must be at least as long as files.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.sourceId = original.sourceId;
                                expander.sourceUrl = original.sourceUrl;
                                expander.sourceName = original.sourceName;
                                expander.sourceKey = original.sourceKey;
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }

                    }
                    // build returns a playlist even when cancelled, so this cancel test must come
                    // before expanded is used.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist before the broadcast and before
                        // currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent intentSuccess = new Intent();
                            intentSuccess.setAction(ACTION_PLAYLIST_EXPANDED);
                            intentSuccess.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the stored playlist with the expanded one before receivers
                            // are notified.
                            PlaylistManager.setCurrentPlaylist(expanded);
                            intentSuccess.putExtra(EXTRA_PLAYLIST_ID, expanded.playlistId);
                            broadcastManager.sendBroadcast(intentSuccess);
                        }
                        // Saving changes the status again to SAVING, then SAVED or ERROR_SAVING,
                        // so EXPANDED is not the final state in that case.
                        if (save) {
                            savePlaylist(expanded, filename);   // this will set the status;
                        }
                    } else {
                        // error 
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // error
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is written here and again inside savePlaylist when its inputs are valid.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever LOAD or EXPAND last stored; if neither has run in this process it
                // is null and savePlaylist reports ERROR_SAVING.
                Playlist playlist = PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);   // this will set the status;
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread as each start arrives, while onHandleIntent
            // works through the queue on the worker, so handling CANCEL here reaches the operation
            // in progress instead of waiting behind it.
            if (ACTION_CANCEL.equals(action)) {
                // Read by the worker thread; the flag and the playlistFile and expander fields are
                // volatile so the worker sees these writes.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancel intent is still passed to super and queued; onHandleIntent ignores
                // it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Assigned before load starts so a CANCEL handled on the main thread can set this object's
        // state while it reads.
        playlistFile = new PlaylistFile();
        Playlist playlist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                // A cancel during load sets no status here, leaving LOADING; onHandleIntent then
                // writes CANCELLED_LOADING.
                if (!playlistFile.isCancelled()
                        && playlistFile.state != PlaylistFile.PlaylistFileState.FAILED) {
                    // E.g. with the default limit of 86400000, a file modified 3600000 ms before
                    // now has age 3600000 and is FRESH, while one modified 90000000 ms before is
                    // STALE.
                    long age = now - playlistFile.lastModified;
                    // A negative age means the file's timestamp is later than now. When a limit is
                    // set, such a file is treated as stale just like an old one. A stale file
                    // yields a null playlist and a NOT_LOADED broadcast.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent runs its
                        // cancel test and stores currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // NOT_FOUND is kept apart from other read errors because FileNotFoundException is
                // caught first.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty name fails before any file is opened, so an existing
        // file is left untouched.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Reusing playlistFile lets onStartCommand and onDestroy see the save through the same
            // field as a load.
            this.playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.state = PlaylistFile.PlaylistFileState.RUNNING;
                    DataOutputStream dos = null;
                    try {
                        // openFileOutput with MODE_PRIVATE creates the file or replaces its
                        // contents.
                        dos = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)) );
                        playlistFile.write(dos);
                        playlistFile.state = PlaylistFile.PlaylistFileState.COMPLETED;
                    } catch (IOException e) {
                        playlistFile.state = PlaylistFile.PlaylistFileState.FAILED;
                        throw e;
                    } finally {
                        if (dos != null) {
                            try {
                                // The flush runs even after a failed write; an exception thrown
                                // here or by close replaces the write's exception, as Java's
                                // finally does.
                                dos.flush();
                            } finally {
                                dos.close();    // close may throw an IOException, which will
                                // be caught by the external try-catch;
                            }
                        }
                    }
                    // Only reached when the write, flush and close all succeed. Any IOException
                    // skips to the outer catch, and no SAVED broadcast is sent.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The SAVED reply names the file but not the playlist id.
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change is persisted so readStatus and the is... helpers can query it from other
     * components. commit() writes synchronously, so a read right after this call sees the new
     * value. The status also outlives the service, so the helpers report the last value written.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Same file and key that readStatus reads, so both sides must change together.
        SharedPreferences prefs = getSharedPreferences(sharedPreferencesName, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(keyLastPlaylistStatus, status.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must run before this call or the broadcast
     * carries the previous status.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(ACTION_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename and playlist id extras are each added only when non-null, so receivers must
        // allow either to be absent.
        intentError.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentError.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentError);
    }


}
