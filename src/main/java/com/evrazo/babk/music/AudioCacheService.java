/*
 * Keeps one in-memory audio cache map (the cache field, named by currentKey) and drives the work
 * around it through other services: FileDownloader fetches audio, AudioCacheLoader and
 * AudioCacheSaver read and write cache meta-data files, and AudioCacheUpdater writes results for
 * cache files that are not current. Their results come back as local broadcasts to four inner
 * receivers registered in onCreate, which update the map, the pending-download set and the
 * foreground notification, then re-broadcast to the app. The static cacheRegistry shares maps by
 * file name so the saver and loader can reach them. Timestamps for changes and confirmed saves
 * decide whether saveCurrent writes anything once the last active download ends or the service is
 * destroyed.
 */
package com.evrazo.babk.music;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads audio files into a cache.
 *
 * {@link android.app.Service} API that loads, saves and updates cache meta-data,
 * and manages the downloads.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Shared by every instance and by other components through getCache and putCache, keyed by
     * cache file name. It is created on the first putCache with a usable key, so getCache returns
     * null until then. ConcurrentHashMap takes no null values, which is why putCache removes the
     * entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Capacity handed to every AudioCacheMap this service creates, so a fresh map always starts
     * with the same size.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Name of the cache file whose map sits in cache; "" means none. Each queued download carries
     * it, so the downloader receiver can tell whether a result belongs to the current file or to
     * another one.
     */
    String currentKey = "";
    /**
     * Name of the file whose load is running. loadFile skips a second load of the same name, and
     * only results matching this name end the load.
     */
    private String loadingFile;
    /**
     * Name of the file whose save is running. startSaving refuses the same name again until a
     * SAVED, CANCELLED or ERROR result for it clears this field.
     */
    private String savingFile;
    /**
     * A file name waiting to be loaded once the running save ends; "" when nothing waits.
     */
    private String pendingFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Assigned in onCreate, so every broadcast method and receiver here needs onCreate to have run
     * first.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Wall-clock time of the last status change or applied load; compared with lastSaveTime by
     * isChanged.
     */
    private long lastChangeTime;
    /**
     * Start time of the last confirmed save, copied from saveStartTime when a matching SAVED
     * result arrives.
     */
    private long lastSaveTime;
    /**
     * When the save in progress started. A confirmed save covers the changes made up to then.
     */
    private long saveStartTime;
    /**
     * URIs queued or downloading for this service. Created on the first addPending and set back to
     * null whenever its last entry is removed, so null and empty both mean nothing pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Number of showNotification calls not yet matched by a finish, cancel or error. Each receiver
     * lowers it and clamps it at 0; reaching 0 saves if changed and stops the foreground
     * notification.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Attached to each map the service adopts, so deletions made inside the map reach the app as a
     * DELETED broadcast or, on failure, an ERROR broadcast with a localized message naming the
     * path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the object, before onCreate; it gets statusCallback only in onCreate, so status
     * changes before then are not broadcast.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteCallback);

    /**
     * Every call uses the same notification id, so repeated downloads replace one foreground
     * notification rather than adding more; the counter is what tells the receivers when to remove
     * it.
     */
    private void showNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty key is ignored. A non-null cache is stored or replaces the map under key; a
     * null cache removes the entry. For example, putCache("main", m) then putCache("main", null)
     * leaves getCache("main") null.
     */
    public static void putCache(String key, AudioCacheMap cache) {
        if (key != null && key.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(key, cache);
                }
                else {
                    cacheRegistry.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, for a key never registered, and before the registry
     * exists.
     */
    public static AudioCacheMap getCache(String key) {
        return key != null && key.length() > 0 && cacheRegistry != null ?
                cacheRegistry.get(key) : null;
    }

    /**
     * Saves the live map under the given name, which need not be currentKey; startSaving drops the
     * call for an empty name or when that name is already saving.
     */
    final void save(String key) {
        startSaving(key, cache);
    }

    /**
     * Registers the map under the file name before starting the saver, so AudioCacheSaver can find
     * it with getCache using the FILENAME extra. saveStartTime is taken here, not when the save
     * ends, so changes made while the save runs still count as unsaved after it is confirmed.
     */
    private void startSaving(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            saverIntent.putExtra("com.example.babk.music.extra.FILENAME", file);
            savingFile = file;
            saveStartTime = System.currentTimeMillis();
            // ContextCompat.startForegroundService starts the saver as a foreground service on API
            // 26 and up and as a plain service below.
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * A repeat request for the file already loading is dropped until a loader result clears
     * loadingFile. Starting a load also clears pendingFile when it names the same file, so the
     * save receivers don't start it a second time.
     */
    final void loadFile(String file) {
        if (file != null && file.length() > 0 && !file.equals(loadingFile)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.example.babk.music.extra.FILENAME", file);
            loadingFile = file;
            startService(loaderIntent);
            if (file.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    private StatusListener statusListener;

    /**
     * Attached to each map the service adopts. Every status change stamps lastChangeTime, which
     * makes isChanged true until a save that started later is confirmed, then sends STATUS_CHANGE
     * with the status enum name and the item key before passing the change on to statusListener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent response = new Intent();
            response.setAction("com.example.babk.music.AudioCache.broadcast.STATUS_CHANGE");
            response.addCategory(Intent.CATEGORY_DEFAULT);
            response.putExtra("com.example.babk.music.extra.STATUS", status.name());
            response.putExtra("com.example.babk.music.extra.FILE", key);
            broadcaster.sendBroadcast(response);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Makes the map registered under key the current one. With no registered map, a fresh empty
     * map is registered and its load is started; the loader's LOADED result for a current key
     * calls back here with merge true and then finds a registered map. With a registered map, it
     * gets this service's callbacks and, when merge is set, the outgoing map is merged into it
     * first.
     */
    final void switchCache(String key, boolean merge) {
        AudioCacheMap switchCache = getCache(key);
        if (switchCache == null) {
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cache.statusListener = statusCallback;
            putCache(key, cache);
            loadFile(key);
        }
        else {
            switchCache.deleteCallback = deleteCallback;
            switchCache.statusListener = statusCallback;
            // Merging is skipped when both references are the same map, as on the reload of a key
            // whose fresh map was registered in the first branch.
            if (merge && cache != null && switchCache != cache) {
                switchCache.merge(cache);
            }
            cache = switchCache;
        }
        currentKey = key;
    }

    /**
     * The cache of key stops being this service's: its callbacks are detached and an empty cache
     * takes its place. It stays registered, so a save just started for it still finds it.
     */
    final void close(String key) {
        if (key != null && key.equals(currentKey)) {
            if (cache != null) {
                cache.statusListener = null;
                cache.deleteCallback = null;
            }
            // The replacement map gets both callbacks, so items added to it are reported as usual
            // until a new key is switched in.
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cache.statusListener = statusCallback;
            currentKey = "";
        }
    }

    /**
     * True when the cache of key is registered, or its file was marked not found (a merged file is
     * deleted and marked so), so it is not loaded again.
     */
    static boolean isLoaded(AudioCacheService service, String key) {
        // wasNotFound reads key.length(), so a key that is not registered must not be null.
        return getCache(key) != null || wasNotFound(service, key);
    }

    /**
     * The path of a file in the cache directory.
     */
    String getFilePath(String fileName) {
        // Resolves the name against the current map's directory, which is "" once onDestroy has
        // cleared cache.
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Carries an empty FILE extra and no message, for failures not tied to one item.
     */
    final void broadcastError() {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FILE", "");
        broadcaster.sendBroadcast(response);
    }

    /**
     * Unlike broadcastError, names the file or item and includes a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.ERROR");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.ERROR_MESSAGE", message);
        response.putExtra("com.example.babk.music.extra.FILE", file);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as the DOWNLOADED and ALREADY_IN_CACHE broadcasts,
     * so one receiver can read all three.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.DELETED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FROM_URI", fromUri);
        response.putExtra("com.example.babk.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.DOWNLOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FROM_URI", fromUri);
        response.putExtra("com.example.babk.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sent by download when the item is marked downloaded and its file still exists, instead of
     * starting a new download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.ALREADY_IN_CACHE");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FROM_URI", fromUri);
        response.putExtra("com.example.babk.music.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Sent after a load is applied to the current map and after another file is merged into it.
     */
    final void broadcastLoaded(String file) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.LOADED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FILENAME", file);
        broadcaster.sendBroadcast(response);
    }

    /**
     * Used for both save and load cancellations; the receiver sending it has already checked the
     * name against savingFile or loadingFile.
     */
    final void broadcastCancelled(String file) {
        Intent response = new Intent();
        response.setAction("com.example.babk.music.AudioCache.broadcast.CANCELLED");
        response.addCategory(Intent.CATEGORY_DEFAULT);
        response.putExtra("com.example.babk.music.extra.FILENAME", file);
        broadcaster.sendBroadcast(response);
    }

    /**
     * True when a status change or load happened after the start of the last confirmed save. Both
     * times are wall-clock milliseconds.
     */
    private boolean isChanged() {
        // Example: a save starts at 1000, a status change comes at 1500, SAVED arrives at 2000.
        // lastSaveTime becomes 1000, and 1500 > 1000 keeps this true, so the change is saved next
        // time.
        return lastChangeTime > lastSaveTime;
    }


    /**
     * Built once and reused, so text and progress set by one PROGRESS broadcast stay on the
     * builder until overwritten. Its channel id matches the channel onCreate creates on API 26 and
     * up.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * A set, so adding a URI already pending changes nothing.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * False for a null URI and whenever the set has been released to null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * These four setters pass straight to the current map and do nothing once onDestroy has set
     * cache to null.
     */
    public final void setProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setDuration(String key, int duration, CacheItem.Status status) {
        if (cache != null) {
            cache.setDuration(key, duration, status);
        }
    }

    public final void setDownloaded(String key, boolean exists) {
        if (cache != null) {
            cache.setDownloaded(key, exists);
        }
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * Downloads a file from a URL if not already downloaded
     * @param fromUri The URL of the file
     * @return true if the file is in the cache, pending or queued for download, false on error
     */
    public final boolean download(String fromUri) {
        // No overwrite, no autoplay and no PendingIntent: an item already downloaded whose file
        // still exists is only set READY and reported.
        return download(fromUri, false, false, null);
    }

    /**
     * Downloads a file from a URL, overwriting if the file exists
     * @param fromUri The URL of the file
     * @param overwrite true to queue the item for download, even if already in cache
     * @return true if the file is in the cache, pending or queued for download, false on error
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A URI already pending returns at once, so a repeated request neither raises
        // activeDownloads again nor starts a second downloader.
        if (isPending(fromUri)) {
            return true;
        }
        boolean doDownload = false;

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Meta-data alone isn't trusted: an item marked downloaded whose file is gone on disk
            // is downloaded again.
            if (!overwrite && cache.isDownloaded(fromUri)) {
                String toPath = cache.getPath(fromUri);
                boolean alreadyExists = new File(toPath).exists();

                if (alreadyExists) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
                else {
                    doDownload = true;
                }
            }
            else {
                doDownload = true;
            }
        }

        // doDownload stays false when cache is null or the URI is null or empty, and the method
        // then returns false; it also returns false while offline, leaving the item's status
        // unchanged.
        if (doDownload) {
            boolean isConnected = ConnectivityUtil.isConnected();
            if (isConnected) {
                // The foreground notification is shown only for a download that is really queued,
                // so each count toward activeDownloads is lowered by its finish, cancel or error.
                showNotification(getNotificationBuilder().setContentText("").build());
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // Creates the cache directory before the path is generated, so the downloader can
                // write into it.
                new File(cache.getDirectory()).mkdirs();
                // The new path is stored on the item first, and the TO_PATH extra reads it back
                // from the map.
                String toPath = cache.generatePath(fromUri);
                cache.setPath(fromUri, toPath);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.example.babk.music.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.example.babk.music.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.example.babk.music.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.example.babk.music.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file current now; if the current file changes
                // before the result arrives, the receiver routes the result to AudioCacheUpdater
                // instead.
                downloaderIntent.putExtra("com.example.babk.music.extra.AUDIO_CACHE_FILENAME", currentKey);
                // Time of queuing, sent along with the download request.
                downloaderIntent.putExtra("com.example.babk.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    downloaderIntent.putExtra("com.example.babk.music.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                downloaderIntent.putExtra("com.example.babk.music.extra.OVERWRITE", false);

                // Responses of type text/html are listed as unacceptable, so FileDownloader is
                // told not to keep one as an audio file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra(
                        "com.example.babk.music.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes
                );
                // Added to pendingDownloads after the intent is sent; isPending checks it on the
                // next request for the same URI.
                startService(downloaderIntent);
                // track the download until a receiver reports that it has finished
                addPending(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * The read accessors below fall back to "", false or CacheItem.empty() once cache is null, so
     * callers get no null from them.
     */
    public final String getDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean contains(String key) {
        return cache != null ? cache.contains(key) : false;
    }

    public final boolean isDownloaded(String key) {
        return cache != null ? cache.isDownloaded(key) : false;
    }

    public final CacheItem getItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }

    public final String getPath(String key) {
        return cache != null ? cache.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cache != null ? cache.getFileName(key) : "";
    }

    /**
     * Each of the three results is acted on only when its FILENAME matches savingFile; each then
     * clears savingFile and starts a load that was waiting in pendingFile.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.babk.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                // A result for another name, such as one left over from an earlier save, changes
                // nothing.
                if (file != null && file.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveTime, and only to the time the save
                    // started, so a cancelled or failed save, or a change made while the save
                    // ran, leaves isChanged true.
                    lastSaveTime = saveStartTime;
                    Intent response = new Intent();
                    response.setAction("com.example.babk.music.AudioCache.broadcast.SAVED");
                    response.addCategory(Intent.CATEGORY_DEFAULT);
                    response.putExtra("com.example.babk.music.extra.FILENAME", file);
                    broadcaster.sendBroadcast(response);
                    // Clearing savingFile lets startSaving accept the same file again.
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.babk.music.AudioCacheSaver.broadcast.CANCELLED".equals(
                    action
            )) {
                String file = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // lastSaveTime stays unchanged here, so isChanged keeps reporting the unsaved
                    // changes.
                    broadcastCancelled(file);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            else if ("com.example.babk.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // The error broadcast carries an empty FILE extra, not the file that failed to
                    // save.
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles AudioCacheLoader results. A LOADED result with MERGE_AND_DELETE folds another cache
     * file into the current one. A plain LOADED result is applied only when it is for currentKey;
     * one for another key only ends its load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Every result is tested against its FILENAME extra; CANCELLED, FILE_NOT_FOUND and ERROR
         * without merge act only when that name equals loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.babk.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.example.babk.music.extra.MERGE_AND_DELETE", false);
                    boolean newData = false;
                    // Example: currentKey "main", LOADED for "old" with merge. The map registered
                    // as "old" absorbs the current map, becomes cache, and is registered as
                    // "main"; the file "old" is deleted, marked not found and unregistered.
                    // isLoaded then reports "old" as loaded, so it is not read again.
                    if (merge) {
                        if (filename != null && filename.length() > 0
                                && !filename.equals(currentKey)) {
                            AudioCacheMap otherCache = getCache(filename);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteCallback = deleteCallback;
                                    otherCache.statusListener = statusCallback;

                                    // The outgoing map is merged into the loaded one rather than
                                    // the other way round, and the loaded map object becomes the
                                    // current map.
                                    if (otherCache != cache && cache != null) {
                                        otherCache.merge(cache);
                                    }
                                    cache = otherCache;
                                    putCache(currentKey, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory, where the old cache file is expected.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; marking the file not found
                                    // below happens whether or not deletion succeeds.
                                    FileDeleteTask task = new FileDeleteTask(
                                            new FileDeleteTask.DeleteResultListener() {
                                                @Override
                                                public final void onResult(boolean success) {
                                                }
                                            });
                                    task.execute(path);
                                }

                                // The name is marked before it is unregistered, so isLoaded stays
                                // true for it once getCache returns null.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                newData = true;
                            }
                        }
                        // newData is true only when a merge really happened; stamping
                        // lastChangeTime makes the next saveCurrent write the merged map under
                        // currentKey.
                        if (newData) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentKey)) {
                        // Adopts the loaded map and merges the map used during the load into it,
                        // so items added while loading are kept.
                        switchCache(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                    else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.example.babk.music.AudioCacheLoader.broadcast.CANCELLED".equals(
                    action)
            ) {
                String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.example.babk.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(
                    action)
            ) {
                String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.babk.music.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked not found, so isLoaded stops asking for
                // it; no error is broadcast for it.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.example.babk.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.example.babk.music.extra.MERGE_AND_DELETE", false);
                // A failed merge load is not reported, and loadingFile is left as it is.
                if (!merge) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader results. Scenario a is taken when the download was tagged with
     * currentKey or the current map already holds the URI; scenario b, for a DOWNLOADED result
     * only, when the tag names another file. Both can run for one result.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // there are 2 scenarios:
            // a.) the download belongs to the current cache file - update this.cache
            // b.) the download belongs to another cache file - delegate the update of that
            //     file's meta-data to AudioCacheUpdater

            String audioCacheFileKey =
                    intent.getStringExtra("com.example.babk.music.extra.AUDIO_CACHE_FILENAME");
            // A download tagged with an empty key matches only while no cache file is current.
            boolean isCurrentFile = audioCacheFileKey != null
                    && audioCacheFileKey.equals(currentKey);

            if ("com.example.babk.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // An item from another cache file is also updated here when the current map
                    // holds the same URI.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // update the item's meta-data - for scenario a
                        String toPath = intent.getStringExtra("com.example.babk.music.extra.TO_PATH");
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Re-adds the URI, so a download started by a request that was not queued
                        // here is also tracked as pending.
                        addPending(fromUri);

                        Intent response = new Intent();
                        response.setAction("com.example.babk.music.AudioCache.broadcast.DOWNLOADING");
                        response.addCategory(Intent.CATEGORY_DEFAULT);
                        response.putExtra("com.example.babk.music.extra.FROM_URI", fromUri);
                        response.putExtra("com.example.babk.music.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(response);
                    }
                }
            }

            if ("com.example.babk.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // update the item's meta-data - for scenario a
                        String toPath = intent.getStringExtra("com.example.babk.music.extra.TO_PATH");
                        // The item is marked downloaded before its status changes to DOWNLOADED,
                        // so a listener reacting to the status sees both.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.example.babk.music.extra.AUTOPLAY", false);
                        // The PendingIntent rides with the download and is fired once it is done;
                        // a cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.example.babk.music.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Read before the URI leaves the set; checked afterwards, isPending would
                        // be false and the count would not drop.
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads counted, activeDownloads is 2. The first
                        // DOWNLOADED lowers it to 1 and the notification stays; the second lowers
                        // it to 0, saves the map if changed and removes the notification.
                        if (wasPending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                    // Scenario b: AudioCacheUpdater writes the downloaded state into the other
                    // file's meta-data; its SAVED result is handled by AudioCacheUpdaterReceiver,
                    // which lowers the count if the URI is still pending.
                    if (!isCurrentFile) {
                        // delegate the item to AudioCacheUpdater, for scenario b.)
                        String toPath = intent.getStringExtra("com.example.babk.music.extra.TO_PATH");
                        if (audioCacheFileKey != null && !audioCacheFileKey.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            // update via service, so use an Intent to start service
                            Intent updaterIntent = new Intent(
                                    "com.example.babk.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // Copies every extra of the downloader result, including AUTOPLAY and
                            // the autoplay PendingIntent; the three puts below then set the cache
                            // file, key and path explicitly.
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras()); // pass along the PendingIntent
                            }
                            updaterIntent.putExtra("com.example.babk.music.extra.AUDIO_CACHE_FILENAME", audioCacheFileKey);
                            updaterIntent.putExtra("com.example.babk.music.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.babk.music.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.example.babk.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // Example: a TO_PATH of "/data/audio/song.mp3" gives "song.mp3"; with no '/'
                    // it looks for '\', and with neither the whole path is shown.
                    if (isCurrentFile || cache.contains(fromUri)) {
                        long progressBytes =  intent.getLongExtra(
                                "com.example.babk.music.extra.PROGRESS_BYTES", 0
                        );
                        long totalBytes =  intent.getLongExtra(
                                "com.example.babk.music.extra.TOTAL_BYTES", 0
                        );
                        String path = intent.getStringExtra("com.example.babk.music.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            name = path;
                            int ix = path.lastIndexOf('/');
                            if (ix < 0) {
                                ix = path.lastIndexOf('\\');
                            }
                            if (ix >= 0) {
                                name = path.substring(ix + 1);
                            }
                        }
                        // The byte counts are cast to int for NotificationCompat's max and
                        // progress; false selects a determinate bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int) totalBytes, (int) progressBytes, false).build();

                        // Reuses the foreground notification's id, so the one notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification,
                                notification);
                    }
                }
            }

            else if ("com.example.babk.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // update the item's meta-data - for scenario a
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                        // Only a download still pending or tagged with currentKey lowers the
                        // count; the same bookkeeping as in the DOWNLOADED branch follows.
                        boolean shouldDecrementActive =
                                isCurrentFile || isPending(fromUri);

                        if (shouldDecrementActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            else if ("com.example.babk.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cache.contains(fromUri)) {
                        // update the item's meta-data - for scenario a
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);

                        // A non-empty message from the downloader is forwarded with the URI;
                        // otherwise the generic error broadcast with an empty FILE is sent.
                        String errorMessage = intent.getStringExtra("com.example.babk.music.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent response = new Intent();
                            response.setAction("com.example.babk.music.AudioCache.broadcast.ERROR");
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra("com.example.babk.music.extra.ERROR_MESSAGE", errorMessage);
                            response.putExtra("com.example.babk.music.extra.FILE", fromUri);
                            broadcaster.sendBroadcast(response);
                        }
                        else {
                            broadcastError();
                        }

                        boolean shouldDecrementActive =
                                isCurrentFile || isPending(fromUri);
                        if (shouldDecrementActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheUpdater results for downloads that belong to other cache files, keyed by
     * the item URI in the KEY extra. SAVED, CANCELLED and ERROR release the URI and lower the
     * count only when it is still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.example.babk.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.babk.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.example.babk.music.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.example.babk.music.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.example.babk.music.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // A URI already released by the downloader receiver is not pending here, so
                    // the count is not lowered twice.
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                    else {
                        // The app is told about the download either way; only the count
                        // bookkeeping depends on the URI being pending.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.example.babk.music.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action
            )) {
                String key = intent.getStringExtra("com.example.babk.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.babk.music.AudioCacheUpdater.broadcast.ERROR".equals(
                    action
            )) {
                String key = intent.getStringExtra("com.example.babk.music.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves the current cache file only if it changed since the last confirmed save.
     */
    private void saveCurrent() {
        // Called when activeDownloads reaches 0 and from onDestroy. With currentKey "" nothing is
        // saved, since startSaving rejects an empty name.
        if (isChanged()) {
            startSaving(currentKey, cache);
        }
    }


    /**
     * Returns whether an audio file was marked as not found
     * @param context the android.content.Context
     * @param filename the name of the file.
     * @return true if the file was not found, false if not known or if found.
     */
    static boolean wasNotFound(Context context, String filename) {
        // Reads the flag "notfound_" plus the name from the private preferences file
        // "AudioCacheService", defaulting to false. The name must not be null.
        boolean ret = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE
            );
            if (prefs != null) {
                ret = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return ret;
    }

    /**
     * Marks an audio file as not found
     * @param context the android.content.Context
     * @param filename the name of the file.
     */
    private static void markNotFound(Context context, String filename) {
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so wasNotFound sees the flag right away.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService", MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // The broadcaster is set before any receiver is registered, and the notification channel
        // is created before any download can show a notification on it.
        super.onCreate();

        // Create the LocalBroadcastManager
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE
        );

        // notification channel config
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            String channelId =  "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A null map or the shared AudioCacheMap.EMPTY is replaced by a fresh map, so this service
        // never writes into the shared empty instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }

        cache.statusListener = statusCallback;

        // Each receiver is built and registered once, guarded by its null check; onDestroy
        // unregisters it and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.babk.music.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.babk.music.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.babk.music.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.babk.music.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.babk.music.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.babk.music.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.babk.music.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.babk.music.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Save and load tracking start with no file running, so a first request for any
                // name is accepted.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.babk.music.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.babk.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.babk.music.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.babk.music.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.example.babk.music.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.babk.music.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.babk.music.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action picks the work. START and SET_ITEM only start the service. SAVE_CACHE and
        // LOAD_CACHE fall back to currentKey when FILENAME is missing or empty.
        String action = intent.getAction();
        if (action.equals("com.example.babk.music.AudioCache.action.START")) {

        }
        else if (action.equals("com.example.babk.music.AudioCache.action.SAVE_CACHE")) {
            String file = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    file = currentKey;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only if a change came after the last
            // confirmed save began.
            boolean once = intent.getBooleanExtra(
                    "com.example.babk.music.extra.ONLY_IF_CHANGED", false);
            if (!once || isChanged()) {
                save(file);
            }
        }
        else if (action.equals("com.example.babk.music.AudioCache.action.LOAD_CACHE")) {
            String file = intent.getStringExtra("com.example.babk.music.extra.FILENAME");
            if (file == null || file.length() == 0) {
                if (currentKey != null && currentKey.length() > 0) {
                    file = currentKey;
                }
            }
            // With no name given and no current key, file stays null or empty and loadFile does
            // nothing.
            loadFile(file);
        }

        else if (action.equals("com.example.babk.music.AudioCache.action.SET_ITEM")) {
        }

        else if (action.equals("com.example.babk.music.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.example.babk.music.extra.OVERWRITE", false);
            boolean autoplay =
                    intent.getBooleanExtra("com.example.babk.music.extra.AUTOPLAY", false);
            PendingIntent pendingIntent =
                    intent.getParcelableExtra("com.example.babk.music.extra.AUTOPLAY_INTENT");
            // The boolean result of download is not used here; failures reach the app through the
            // item's status and broadcasts.
            download(fromUri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.example.babk.music.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.babk.music.extra.FROM_URI");
            // The result of delete is not used here.
            delete(fromUri);
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results arriving after this point don't reach a map
        // that is about to be cleared. The save started below is not confirmed to this instance,
        // as its receiver is gone.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is set to null, since it saves the current map.
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        // After this the public accessors return their empty fallbacks.
        cache = null;

        super.onDestroy();
    }


    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Needs a connection, a usable key and an item marked downloaded; otherwise nothing happens
     * and false is returned. True means the item was handled, not that a file was deleted: the
     * file is removed in the background and the item is reset to not downloaded and READY only on
     * success.
     */
    public final boolean delete(String key) {
        boolean ret = false;
        if (cache != null && key != null && key.length() > 0
                && ConnectivityUtil.isConnected()) {
            if (cache.isDownloaded(key)) {
                String path = cache.getPath(key);
                if (path != null && path.length() > 0) {
                    File toFile = new File(path);
                    if (toFile.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                                new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            // The callback reads the cache field when the delete
                                            // finishes, so the change lands on whichever map is
                                            // current by then.
                                            cache.setDownloaded(key, false);
                                            cache.setStatus(key, CacheItem.Status.READY);
                                            broadcastDeleted(key, path);
                                        }
                                        else {
                                            broadcastErrorMessage(key,
                                                    getString(R.string.unable_to_delete_file,
                                                            path));
                                        }
                                    }
                                });
                        task.execute(path);
                    }
                    else {
                        // no file to delete; just reset the item
                        cache.setDownloaded(key, false);
                        // Example: an item marked downloaded whose file is already gone is reset
                        // to not downloaded and READY, with no DELETED broadcast.
                        cache.setStatus(key, CacheItem.Status.READY);
                    }
                }
                ret = true;
            }
        }
        return ret;
    }
}
