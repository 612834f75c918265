/*
 * Keeps the in-memory cache map for the current audio cache file and drives downloads, deletions,
 * loads and saves by starting FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater and reacting to their local broadcasts. Commands arrive as start intents
 * through onStartCommand or as direct calls on the bound instance, and outcomes go back out as
 * this class's own BROADCAST_* intents. A static registry maps cache file names to AudioCacheMap
 * objects, and currentMap with currentFileName selects the active one. savingFileName and
 * loadingFileName match worker results to the request in flight. activeDownloads and pendingUrls
 * keep the service in the foreground while downloads run; when the last one ends, the cache is
 * saved if it changed since the last successful save.
 */
package com.obderio.chansons2019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * For handling the audio file I/O
 */

public class AudioCacheService
        extends Service
        implements CacheStatusListener {

    /**
     * Name of the cache file that currentMap belongs to; empty until switchToFile sets it. It is
     * the default name for save and load commands, and it decides whether a downloader broadcast
     * belongs to the current cache.
     */
    String currentFileName = "";

    /**
     * Actions read by onStartCommand; ACTION_START and ACTION_SET_ITEM are accepted but do nothing
     * there.
     */
    public final static String ACTION_START = "com.obderio.chansons2019.AudioCache.action.START";
    public final static String ACTION_SAVE_CACHE = "com.obderio.chansons2019.AudioCache.action.SAVE_CACHE";
    public final static String ACTION_LOAD_CACHE = "com.obderio.chansons2019.AudioCache.action.LOAD_CACHE";

    public final static String ACTION_SET_ITEM = "com.obderio.chansons2019.AudioCache.action.SET_ITEM";
    public final static String ACTION_DOWNLOAD = "com.obderio.chansons2019.AudioCache.action.DOWNLOAD";
    public final static String ACTION_DELETE = "com.obderio.chansons2019.AudioCache.action.DELETE";
    /**
     * Actions of the results this service sends through LocalBroadcastManager, always with
     * CATEGORY_DEFAULT added, so receivers must include that category in their filters.
     */
    public final static String BROADCAST_SAVED = "com.obderio.chansons2019.AudioCache.broadcast.SAVED";
    public final static String BROADCAST_ERROR = "com.obderio.chansons2019.AudioCache.broadcast.ERROR";
    public final static String BROADCAST_LOADED = "com.obderio.chansons2019.AudioCache.broadcast.LOADED";
    public final static String BROADCAST_STATUS_CHANGED = "com.obderio.chansons2019.AudioCache.broadcast.STATUS_CHANGE";
    public final static String BROADCAST_CANCELLED = "com.obderio.chansons2019.AudioCache.broadcast.CANCELLED";
    public final static String BROADCAST_DELETED = "com.obderio.chansons2019.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_DOWNLOAD_IN_PROGRESS = "com.obderio.chansons2019.AudioCache.broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = "com.obderio.chansons2019.AudioCache.broadcast.DOWNLOADED";
    public final static String BROADCAST_ALREADY_IN_CACHE = "com.obderio.chansons2019.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * Extra keys shared with callers and workers; EXTRA_FILENAME always holds a cache file name,
     * EXTRA_FROM_URI a track URL.
     */
    public final static String EXTRA_ERROR_MESSAGE = "com.obderio.chansons2019.extra.ERROR_MESSAGE";
    public final static String EXTRA_FILENAME = "com.obderio.chansons2019.extra.FILENAME";
    public final static String EXTRA_ONLY_IF_CHANGED = "com.obderio.chansons2019.extra.ONLY_IF_CHANGED";
    public final static String EXTRA_STATUS_KEY = "com.obderio.chansons2019.extra.STATUS";

    public final static String EXTRA_FROM_URI = "com.obderio.chansons2019.extra.FROM_URI";
    public final static String EXTRA_TO_PATH = "com.obderio.chansons2019.extra.TO_PATH";
    public final static String EXTRA_AUTOPLAY_INTENT = "com.obderio.chansons2019.extra.AUTOPLAY_INTENT";

    /**
     * Static, so every service instance sees the same registry; created lazily by registerMap as a
     * ConcurrentHashMap, and null until then, so getMap returns null before the first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Name of the cache file whose save is in flight, or empty; saver broadcasts for any other
     * name are ignored.
     */
    private String savingFileName;

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Returning true makes the system call onRebind instead of onBind when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Only the result for savingFileName is acted on; SAVED, CANCELLED and ERROR each clear
     * savingFileName and then start the load held in pendingLoadFileName, if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obderio.chansons2019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // lastSaveTime moves only on success, so after a cancelled or failed save
                        // isChanged stays true and the next saveIfNeeded tries again.
                        lastSaveTime = System.currentTimeMillis();
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_SAVED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                        mBroadcastManager.sendBroadcast(broadcast);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.obderio.chansons2019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        broadcastCancelled(fileName);
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            } else if ("com.obderio.chansons2019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null) {
                    if (fileName.equals(savingFileName)) {
                        // The no-argument form sends an empty FILE extra, so listeners cannot tell
                        // which file failed from this broadcast.
                        broadcastError();
                        savingFileName = "";
                        if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                            loadFile(pendingLoadFileName);
                            pendingLoadFileName = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Name of the cache file being loaded, or empty; it is overwritten by every new loadFile call,
     * so a result for an earlier name is then ignored unless that name is currentFileName.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String pendingLoadFileName = "";

    /**
     * Two kinds of load results arrive here: ordinary loads, matched by loadingFileName or
     * currentFileName, and loads flagged with the MERGE_AND_DELETE extra, which go through
     * switchMapInsteadOfLoad and never look at loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.obderio.chansons2019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Results without a file name are dropped.
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.obderio.chansons2019.extra.MERGE_AND_DELETE", false)) {
                        if (switchMapInsteadOfLoad(fileName)) {
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName) || fileName.equals(loadingFileName)) {
                        // By now the loader's map is registered, so switchToFile takes the
                        // branch that reuses it rather than starting another load. A reload of the
                        // current file merges the current map in; another file replaces it.
                        switchToFile(fileName, fileName.equals(currentFileName));
                        // The data for a queued load of this same file has just arrived, so that
                        // queued load is dropped.
                        if (fileName.equals(pendingLoadFileName)) {
                            pendingLoadFileName = "";
                        }

                        // Bumping lastUpdateTime makes isChanged true, so the next saveIfNeeded
                        // writes the freshly loaded or merged map back to its file even if nothing
                        // was edited.
                        lastUpdateTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFileName = "";
                    }
                }
            } else if ("com.obderio.chansons2019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only a cancel for the file currently loading is reported; loadingFileName is
                // cleared so a later request for it is not skipped by loadFile.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.obderio.chansons2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A merge source that no longer exists is only recorded in preferences; no error
                // is broadcast and loadingFileName is left alone.
                if (intent.getBooleanExtra("com.obderio.chansons2019.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.obderio.chansons2019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Errors on merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.obderio.chansons2019.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Merges the map loaded for fileName into the current cache instead of switching to it.
     * Precondition: fileName is in cacheMaps and is not current. Afterwards its file is deleted
     * in the background, marked not found and dropped from the registry, so it is not merged
     * twice. Returns true only when a merge happened.
     */
    private boolean switchMapInsteadOfLoad(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(currentFileName)) {
                AudioCacheMap map = getMap(fileName);
                if (map != null) { // does it exist in cacheMaps?
                    // The adopted map gets this service's listeners so its status changes and
                    // delete results turn into this service's broadcasts.
                    map.deleteListener = deleteListener;
                    map.statusCallback = statusCallback;
                    // After the merge call, the loaded map becomes currentMap and is registered
                    // under currentFileName; when currentFileName is empty registerMap does
                    // nothing and only currentMap changes.
                    if (map != currentMap && currentMap != null)
                        map.mergeInto(currentMap);
                    currentMap = map;
                    registerMap(currentFileName, currentMap);
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory, which is where this deletion looks for it.
                    File f = getFileStreamPath(fileName);
                    String path = f.getAbsolutePath();
                    if (f.exists()) {
                        // Deletion runs asynchronously through FileDeleteTask; the map is already
                        // in memory, so its file is not needed again.
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                // the outcome of deleting the merged file is not reported
                            }
                        }).execute(path);
                    }

                    // Marked even if the file was already absent, so isFileNotFound reports true
                    // for fileName from now on.
                    markNotFound(this, fileName);
                    if (cacheMaps != null) {
                        // Dropping the registry entry means a later getMap for fileName returns
                        // null.
                        cacheMaps.remove(fileName);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Records a name under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences; apply() writes in the background. Null or empty names are ignored.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * filename must not be null, since length() is called on it; an empty name returns false
     * without reading preferences.
     */
    static boolean isFileNotFound(Context ctx, String filename) {

        boolean notFound = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = "notfound_" + filename;
                notFound = prefs.getBoolean(key, false);
            }
        }

        return notFound;
    }

    /**
     * Times in milliseconds from System.currentTimeMillis; both start at 0, so a fresh instance
     * counts as unchanged until a status change or a load bumps lastUpdateTime.
     */
    private long lastSaveTime;
    private long lastUpdateTime;

    private void saveIfNeeded()
    {
        // Saves currentMap under currentFileName; saveFile skips an empty name, so nothing is
        // written before a file has been chosen.
        if (isChanged()) {
            saveFile(currentFileName, currentMap);
        }
    }

    private boolean isChanged() {
        // Example: an update at 2000 after a save at 1500 gives true; a successful save at 2500
        // turns it false again.
        return lastUpdateTime > lastSaveTime;
    }

    private void saveFile(String fileName, AudioCacheMap map) {
        // Skipped for an empty name, a null map, or a name whose save is already in flight; a save
        // for a different name replaces savingFileName, so only the newest save's result is acted
        // on.
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the file name, so the map is handed over by registering it
            // under that name in the static registry first.
            registerMap(fileName, map);
            saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            // Set before the saver starts so its result broadcast already matches savingFileName.
            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    private NotificationCompat.Builder notificationBuilder;

    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused on the "audio_cache" channel created in onCreate; being shared,
        // each build carries whatever content text and progress were set last. Ongoing and
        // alert-once, so repeated progress updates do not sound again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Number of downloads started by download() that have not yet ended; it is clamped at 0, and
     * reaching 0 triggers saveIfNeeded and stopForeground.
     */
    private int activeDownloads;
    /**
     * URLs with downloads in flight; created lazily and reset to null once empty, which is why
     * every reader checks for null first.
     */
    private Set<String> pendingUrls;

    private void addPendingUrl(String url)
    {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    /**
     * Null after onDestroy; the public accessors below fall back to defaults in that case.
     */
    AudioCacheMap currentMap;

    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String url, String path, boolean success) {
            // Turns a map's delete outcome into a DELETED broadcast, or an ERROR broadcast with a
            // readable message naming the path.
            if (success)
                broadcastDeleted(url, path);
            else
                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    private CacheStatusListener.CacheStatusCallback statusCallback = new CacheStatusListener.CacheStatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Every status change counts as an edit, so the next saveIfNeeded writes the map out.
            lastUpdateTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS_KEY, status.name());
            intent.putExtra("com.obderio.chansons2019.extra.FILE", key);
            mBroadcastManager.sendBroadcast(intent);

            // The status is forwarded to statusListener only after the broadcast, and only when
            // one is set.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    private CacheStatusListener.CacheStatusCallback statusListener;

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered below or any
        // broadcast helper runs.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // From Android O a notification must name a channel, so the "audio_cache" channel used by
        // the builder is created there; low importance, hidden on the lock screen, no badge,
        // lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The constructor already made a map but without statusCallback; it is replaced only if it
        // is the shared emptyMap, then the callback is attached so status changes are broadcast.
        if (currentMap == null || currentMap == AudioCacheMap.emptyMap)
            currentMap = new AudioCacheMap(deleteListener);
        currentMap.statusCallback = statusCallback;

        // Each receiver registers only if not already present, and onDestroy unregisters and nulls
        // each one; every filter includes CATEGORY_DEFAULT to match the category the workers'
        // broadcasts use.
        if (downloaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.obderio.chansons2019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.obderio.chansons2019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.obderio.chansons2019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                mBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obderio.chansons2019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.obderio.chansons2019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.obderio.chansons2019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                mBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting with an empty name means no stale saver result can match.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obderio.chansons2019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.obderio.chansons2019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.obderio.chansons2019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.obderio.chansons2019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                mBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {

            IntentFilter filter = new IntentFilter("com.obderio.chansons2019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.obderio.chansons2019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.obderio.chansons2019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                mBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    /**
     * Field initializers run before this body, so deleteListener is already set when the first map
     * is created.
     */
    public AudioCacheService() {
        currentFileName = "";
        currentMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Set in onCreate; the broadcast helpers and receivers rely on it, so none of them may run
     * before onCreate.
     */
    LocalBroadcastManager mBroadcastManager;

    public static void registerMap(String fileName, AudioCacheMap map) {
        // Empty or null names are ignored; a null map removes the entry, as a ConcurrentHashMap
        // cannot hold null values.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }

    public static AudioCacheMap getMap(String fileName) {
        AudioCacheMap map = null;
        // Returns null for an empty name, before any registration, or for a name never registered.
        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(fileName);
            }
        }
        return map;
    }

    private FileDownloaderReceiver downloaderReceiver;

    @Override
    public void onDestroy() {
        // Receivers go first, so no worker result reaches a half-torn-down service.
        if (downloaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            mBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            mBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            mBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts while currentMap is still set; because saverReceiver is already gone,
        // its result is not seen by this instance and lastSaveTime is not updated.
        saveIfNeeded();
        if (currentMap != null) {
            // The map stays in the static registry, so its listeners are cut loose from this
            // service; a later instance picks the same map up through switchToFile and reattaches
            // its own.
            currentMap.statusCallback = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null; with START_NOT_STICKY the system does not
        // restart the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String path = intent.getStringExtra(EXTRA_FILENAME);
            // A missing or empty name falls back to currentFileName; a different name still saves
            // currentMap under that name.
            if ((path == null || path.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                path = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With EXTRA_ONLY_IF_CHANGED set, the save is skipped when nothing changed since the
            // last successful save.
            if (!onlyIfChanged || isChanged())
                saveCache(path);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Same fallback as for saving: no name means reload the current file.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;
            loadFile(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.obderio.chansons2019.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obderio.chansons2019.extra.AUTOPLAY", false);
            // The optional PendingIntent is passed through to the downloader and sent once the
            // download finishes, if AUTOPLAY is set.
            PendingIntent doNext = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(url, overwrite, autoplay, doNext);
        } else if (action.equals(ACTION_DELETE)) {
            // Deletion is keyed by track URL, read from EXTRA_FROM_URI, not by a file path.
            String path = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(path);
        }
        return START_NOT_STICKY;
    }

    void saveCache(String filePath) {
        // Always saves the current map, whatever name is given.
        saveFile(filePath, currentMap);
    }

    public void setItemStatus(String key, CacheItem.Status status) {
        // Both setters do nothing after onDestroy, when currentMap is null.
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public void setItemProgress(String key, int seconds) {
        if (currentMap != null) {
            currentMap.setProgress(key, seconds);
        }
    }

    void broadcastError()
    {
        broadcastError("");
    }

    /**
     * The argument goes into the FILE extra; callers pass a file name, an empty string, or a
     * message from the downloader.
     */
    void broadcastError(String file)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obderio.chansons2019.extra.FILE", file);
        mBroadcastManager.sendBroadcast(intent);
    }

    void broadcastFileError(String trackUrl, String fileErrorMessage)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, fileErrorMessage);
        intent.putExtra("com.obderio.chansons2019.extra.FILE", trackUrl);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        mBroadcastManager.sendBroadcast(intent);
    }

    final void loadFile(String filePath)
    {
        // Skips an empty name and a repeat of the name already loading; loadingFileName is set
        // before the loader starts so its LOADED result matches.
        if (filePath != null && filePath.length() > 0 && !filePath.equals(loadingFileName)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filePath);
            loadingFileName = filePath;
            startService(loadIntent);
            // A queued load of this name is now under way, so the queue entry is cleared.
            if (filePath.equals(pendingLoadFileName))
                pendingLoadFileName = "";
        }
    }

    void switchToFile(String filePath, boolean loadIfNeeded)
    {
        // With no registered map, an empty map is registered under the name and a load starts;
        // otherwise the registered map is adopted, after merging currentMap into the merge call
        // when loadIfNeeded is true and the maps differ.
        AudioCacheMap map = AudioCacheService.getMap(filePath);
        if (map == null) {
            currentMap = new AudioCacheMap(deleteListener);
            currentMap.statusCallback = statusCallback;
            AudioCacheService.registerMap(filePath, currentMap);
            loadFile(filePath);
        } else {
            map.deleteListener = deleteListener;
            map.statusCallback = statusCallback;
            if (loadIfNeeded && currentMap != null && map != currentMap)
                map.mergeInto(currentMap);
            currentMap = map;
        }

        // Set in both branches, so commands and download matching switch to the new name at once,
        // even while its load runs; the previous map is not saved here and stays in the registry.
        currentFileName = filePath;
    }

    /**
     * A downloader broadcast counts for this cache when its AUDIO_CACHE_FILENAME equals
     * currentFileName or when currentMap holds the URL; currentMap is used without a null check,
     * which holds because onDestroy unregisters this receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String file = intent.getStringExtra("com.obderio.chansons2019.extra.AUDIO_CACHE_FILENAME");
            boolean forCurrentCache = (file != null && file.equals(currentFileName));
            if ("com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0 &&
                        (forCurrentCache || currentMap.hasItem(url))) {

                    String savePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    currentMap.setStatus(url, CacheItem.Status.DOWNLOADING);

                    // Only the pending set grows here; activeDownloads is raised only in
                    // download(), so the clamp at 0 absorbs downloads marked pending this way.
                    addPendingUrl(url);

                    Intent intent2 = new Intent();
                    intent2.setAction(AudioCacheService.BROADCAST_DOWNLOAD_IN_PROGRESS);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                    intent2.putExtra(AudioCacheService.EXTRA_TO_PATH, savePath);
                    mBroadcastManager.sendBroadcast(intent2);
                }
            }

            if ("com.obderio.chansons2019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.hasItem(url)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // The item is marked downloaded before its status changes, so status
                        // listeners already see the new file state.
                        currentMap.setDownloaded(url, true);
                        currentMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.obderio.chansons2019.extra.AUTOPLAY", false)) {
                            // Sent only when the AUTOPLAY extra is set; a cancelled PendingIntent
                            // is ignored.
                            PendingIntent doNext = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (doNext != null) {
                                try {
                                    doNext.send();
                                } catch (PendingIntent.CanceledException ce) {
                                }
                            }
                        }

                        // Taken before the URL leaves pendingUrls, as isPending would be false
                        // afterwards.
                        boolean wasDownloadActive = forCurrentCache || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }

                        broadcastDownloaded(url, path);
                        // When the last active download ends, the cache is saved if changed and
                        // stopForeground(true) removes the progress notification.
                        if (wasDownloadActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!forCurrentCache) {
                        // let AudioCacheUpdater record the download in the cache file it belongs to
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // This branch also runs when the URL belongs to another cache file but
                        // currentMap holds it too, so both the current map and that file are
                        // updated; all the downloader's extras are copied, including AUTOPLAY and
                        // the autoplay intent.
                        if (file != null && !file.isEmpty() && url != null && !url.isEmpty() && path != null && !path.isEmpty()) {

                            Intent updateIntent = new Intent("com.obderio.chansons2019.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.obderio.chansons2019.extra.AUDIO_CACHE_FILENAME", file);
                            updateIntent.putExtra("com.obderio.chansons2019.extra.KEY", url);
                            updateIntent.putExtra("com.obderio.chansons2019.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.obderio.chansons2019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.hasItem(url)) {
                        long progress = intent.getLongExtra("com.obderio.chansons2019.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.obderio.chansons2019.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Shows only the last path segment: "/files/audio/song.mp3" gives
                        // "song.mp3"; a backslash is used only when there is no slash, and a path
                        // with neither is shown whole.
                        String fileName = "";
                        if (filePath != null) {
                            int i = filePath.lastIndexOf('/');
                            if (i < 0)
                                i = filePath.lastIndexOf('\\');
                            if (i < 0)
                                fileName = filePath;
                            else
                                fileName = filePath.substring(i + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) totalBytes, (int) progress, false)
                                .build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.obderio.chansons2019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.hasItem(url)) {
                        // Cancelled items keep their map entry; only items that were active lower
                        // the count.
                        currentMap.setStatus(url, CacheItem.Status.CANCELLED);
                        boolean wasDownloadActive = forCurrentCache || isPending(url);
                        if (wasDownloadActive) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.obderio.chansons2019.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (url != null && url.length() > 0) {
                    if (forCurrentCache || currentMap.hasItem(url)) {
                        currentMap.setStatus(url, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        // The downloader's message goes out in the FILE extra; without one, FILE
                        // is empty.
                        if (message != null && message.length() > 0)
                            broadcastError(message);
                        else
                            broadcastError();
                        boolean wasDownloadActive = forCurrentCache || isPending(url);
                        if (wasDownloadActive) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(url);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfNeeded();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    boolean isPending(String url)
    {
        // False for a null URL and whenever no download is pending.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Returns true at once, without touching the count, if the URL is already pending. Only a
     * download that starts raises the count and enters the foreground. Returns false for an empty
     * URL, a missing map or no connectivity.
     */
    public boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent doNext)
    {
        if (isPending(url))
            return true;

        if (currentMap != null && url != null && url.length() > 0) {
            // Downloads when overwrite is set, the item is not cached, or the cached file is gone
            // from disk; getItemPath is read only when isItemCached is true, thanks to
            // short-circuiting.
            if (overwrite || !currentMap.isItemCached(url) || !new File(currentMap.getItemPath(url)).exists()) {

                if (ConnectivityChecker.isConnected()) {
                    // QUEUED is set only once connectivity is confirmed; when offline nothing
                    // changes and false is returned.
                    currentMap.setStatus(url, CacheItem.Status.QUEUED);

                    // mkdirs returns false for an existing directory too, so its result is not
                    // checked.
                    new File(currentMap.getDirectory()).mkdirs();
                    String path = currentMap.createTempPath(url);

                    // The temp path is stored as the item path before the intent is built, so
                    // TO_PATH carries that temp path.
                    currentMap.setPath(url, path);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentMap.getItemPath(url));
                    intent.putExtra("com.obderio.chansons2019.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.obderio.chansons2019.extra.AUTOPLAY", autoplay);
                    // Tags the download with the cache file current now, so result broadcasts
                    // still reach the right cache after a switch.
                    intent.putExtra("com.obderio.chansons2019.extra.AUDIO_CACHE_FILENAME", currentFileName);
                    long timeStamp = System.currentTimeMillis();
                    intent.putExtra("com.obderio.chansons2019.extra.TIMESTAMP", timeStamp);

                    if (doNext != null)
                        intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, doNext);

                    // The downloader always gets OVERWRITE false, whatever the caller passed.
                    intent.putExtra("com.obderio.chansons2019.extra.OVERWRITE", false);
                    ArrayList<String> unacceptables = new ArrayList<>();
                    unacceptables.add("text/html");
                    intent.putStringArrayListExtra("com.obderio.chansons2019.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);

                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Count and foreground come before the downloader starts, so the service is in
                    // the foreground for the whole download.
                    ++activeDownloads;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(intent);
                    addPendingUrl(url);
                    return true;
                }
            } else {
                // Already on disk: the item goes to READY and ALREADY_IN_CACHE is broadcast;
                // doNext is not sent in this case.
                currentMap.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, url);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, currentMap.getItemPath(url));
                mBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }

        return false;
    }

    public boolean startDownload(String url)
    {
        // Plain download: no overwrite, no autoplay, no follow-up intent.
        return download(url, false, false, null);
    }

    public boolean deleteItem(String url)
    {
        // Returns false when offline, for an empty URL, a missing map or an item not cached.
        if (currentMap != null && url != null && url.length() > 0
                && ConnectivityChecker.isConnected() && currentMap.isItemCached(url)) {
            String path = currentMap.getItemPath(url);
            if (path != null && path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    // The file is deleted asynchronously; on success the item is reset to not
                    // downloaded and READY, and DELETED is broadcast; on failure an ERROR with a
                    // message is broadcast.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                currentMap.setDownloaded(url, false);
                                currentMap.setStatus(url, CacheItem.Status.READY);
                                broadcastDeleted(url, path);
                            } else {
                                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                    return true;
                } else {
                    // If the file is already gone, the item is reset at once and no broadcast is
                    // sent.
                    currentMap.setDownloaded(url, false);
                    currentMap.setStatus(url, CacheItem.Status.READY);
                }
            }
            // Returns true for any cached item, even one with an empty path, in which case nothing
            // changes.
            return true;
        }

        return false;
    }

    public CacheItem getItem(String url)
    {
        CacheItem item;
        if (currentMap != null) {
            item = currentMap.getItem(url);
        } else {
            // Without a map, an empty item is returned instead of null.
            item = CacheItem.empty();
        }

        return item;
    }

    public boolean hasItem(String url)
    {
        boolean has = false;

        if (currentMap != null) {
            has = currentMap.hasItem(url);
        }

        return has;
    }

    public boolean isItemCached(String key)
    {
        boolean cached = false;
        if (currentMap != null) {
            cached = currentMap.isItemCached(key);
        }

        return cached;
    }

    public void setItemDownloaded(String key, boolean downloaded)
    {
        if (currentMap != null) {
            currentMap.setDownloaded(key, downloaded);
        }
    }

    public String getItemPath(String key)
    {
        // An empty string, not null, when there is no map.
        String path = "";
        if (currentMap != null) {
            path = currentMap.getItemPath(key);
        }

        return path;
    }

    /**
     * Handles results of AudioCacheUpdater, started by FileDownloaderReceiver for downloads tagged
     * with another cache file; only URLs still pending affect activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obderio.chansons2019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.obderio.chansons2019.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.obderio.chansons2019.extra.PATH");

                    // The autoplay intent is sent before the bookkeeping, whether or not the URL
                    // is pending.
                    if (intent.getBooleanExtra("com.obderio.chansons2019.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }
                    }

                    // A pending URL finishes like any active download; otherwise DOWNLOADED is
                    // still broadcast, with the count untouched.
                    if (isPending(url)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        broadcastDownloaded(url, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfNeeded();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(url, path);
                    }
                }
            } else if ("com.obderio.chansons2019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.obderio.chansons2019.extra.KEY");
                // Cancel and error send no broadcast; they only release a pending URL and may end
                // the foreground state.
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            } else if ("com.obderio.chansons2019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.obderio.chansons2019.extra.KEY");
                if (url != null && url.length() > 0 && isPending(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfNeeded();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
