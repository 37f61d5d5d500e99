package com.drasania.mp3;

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
 * Service to manage map of audio files in cache
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    // Maps of cached audio files, by cache filename; only one map is
    // "current", the others are kept here so they can be reused.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Service broadcast manager
    LocalBroadcastManager broadcastManager;
    // Notification builder
    private NotificationCompat.Builder notificationBuilder;
    // Notification manager
    private NotificationManager notificationManager;

    // Set of file downloads in progress
    private Set<String> pendingDownloads;
    // Number of downloads queued, in progress, or being saved
    private int activeDownloads;
    // Additional cache status listener
    private CacheStatusListener.CacheStatusCallback statusListener;

    // Filename of map currently being used
    String currentFilename = "";
    // Filename of map currently loading, or blank if not loading
    private String loadingFilename;
    // Filename of map currently saving, or blank if not saving
    private String savingFilename;
    // Filename of queued file to load as soon as current save is finished
    private String queuedFilename = "";
    // Start time of the last completed save, or 0 if never saved
    private long lastSaveTime;
    // Start time of the save in progress
    private long saveStartTime;
    // Time of last change, or 0 if never changed
    private long lastChangeTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Map notification listener
    private AudioCacheMap.MapListener mapListener = (fromUri, toPath, success) -> {
        if (success) {
            broadcastDeleted(fromUri, toPath);

        } else {
            // Unable to delete existing file
            broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
        }
    };

    // Map of MP3 files that are downloaded or preparing for download
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Cache status listener
    private CacheStatusListener.CacheStatusCallback cacheListener = (key, status) -> {
        // Every status change stamps lastChangeTime. saveIfChanged and ONLY_IF_CHANGED compare
        // against this value.
        lastChangeTime = System.currentTimeMillis();
        // Notify main activity
        Intent intent = new Intent();
        intent.setAction("com.drasania.mp3.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.drasania.mp3.extra.STATUS", status.name());
        intent.putExtra("com.drasania.mp3.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
        // Notify another listener, if set
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    };


    @Override
    public void onCreate() {        
        super.onCreate();
        // Get broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get notification manager
        notificationManager = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // The notification channel is low importance, hidden on the lock screen, and has no
            // badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // (Re)create cache map object and add listeners
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        // The cacheMap field is built before cacheListener is assigned, so the map starts without
        // a status listener. It must be attached here, or status changes would not stamp
        // lastChangeTime and nothing would ever count as unsaved.
        cacheMap.cacheListener = this.cacheListener;

        // Create and register file downloader receivers, if not done yet
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasania.mp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.drasania.mp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.drasania.mp3.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.drasania.mp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.drasania.mp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Create and register AudioCacheSaver receivers, if not done yet
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasania.mp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.drasania.mp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.drasania.mp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clear "saving" filename
                savingFilename = "";
            }
        }

        // Create and register AudioCacheLoader receivers, if not done yet
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasania.mp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.drasania.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.drasania.mp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.drasania.mp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clear "loading" filename
                loadingFilename = "";
            }
        }

        // Create and register AudioCacheUpdater receivers, if not done yet
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.drasania.mp3.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.drasania.mp3.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.drasania.mp3.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START does nothing beyond the setup in onCreate. SET_ITEM is accepted and ignored.
        if (!action.equals("com.drasania.mp3.AudioCache.action.START")) {
            if (action.equals("com.drasania.mp3.AudioCache.action.SAVE_CACHE")) {
                // Save the given map, or the current one if none given
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                // An empty or missing filename falls back to currentFilename. If both are empty,
                // save and startLoad do nothing.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                // With ONLY_IF_CHANGED set, the save is skipped when nothing changed since the
                // last completed save.
                if (!intent.getBooleanExtra("com.drasania.mp3.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                    save(filename);
                }

            } else if (action.equals("com.drasania.mp3.AudioCache.action.LOAD_CACHE")) {
                // Load the given map, or the current one if none given
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
                startLoad(filename);

            } else if (!action.equals("com.drasania.mp3.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.drasania.mp3.AudioCache.action.DOWNLOAD")) {
                    download(intent.getStringExtra("com.drasania.mp3.extra.FROM_URI"),
                            intent.getBooleanExtra("com.drasania.mp3.extra.OVERWRITE", false),
                            intent.getBooleanExtra("com.drasania.mp3.extra.AUTOPLAY", false),
                            intent.getParcelableExtra("com.drasania.mp3.extra.AUTOPLAY_INTENT"));

                } else if (action.equals("com.drasania.mp3.AudioCache.action.DELETE")) {
                    delete(intent.getStringExtra("com.drasania.mp3.extra.FROM_URI"));
                }
            }
        }
        // The system does not restart the service after it kills it.
        return START_NOT_STICKY;
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasania.mp3.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // Audio cache updater has finished adding item to
                // the requested cache file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.drasania.mp3.extra.PATH");
                    // Play the media, if that's why we downloaded it
                    if (intent.getBooleanExtra("com.drasania.mp3.extra.AUTOPLAY", false)) {
                        // User requested media file play immediately after download
                        PendingIntent autoplay = intent.getParcelableExtra("com.drasania.mp3.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            // User clicked to play this file -- play it now
                            try {
                                autoplay.send();

                            } catch (PendingIntent.CanceledException e) {
                                // Cancelled
                            }
                        }
                    }
                    // Autoplay above runs whether or not the download is tracked. Only the tracked
                    // case updates the counters.
                    if (isPending(fromUri)) {
                        // This file was just downloaded (i.e. it's
                        // in the downloader list)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads finished or cancelled
                            activeDownloads = 0;
                            saveIfChanged();
                            // Passing true removes the download notification. The service itself
                            // keeps running.
                            stopForeground(true);
                        }
                    } else {
                        // This file is not in the downloader list
                        broadcastDownloaded(fromUri, toPath);
                    }
                }

            } else if ("com.drasania.mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Audio cache updater has cancelled adding item to
                // the requested cache file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // This file was just downloaded (i.e. it's
                        // in the downloader list)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads finished or cancelled
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.drasania.mp3.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Error occurred adding item to the requested cache file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        // This file was just downloaded (i.e. it's
                        // in the downloader list)
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // All downloads finished or cancelled
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Get cache filename the download belongs to
            String filename = intent.getStringExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME");
            // A missing cache filename extra counts as a non-current map.
            boolean currentMap = (filename != null && filename.equals(currentFilename));
            if ("com.drasania.mp3.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // File downloader has started downloading a file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.FROM_URI");
                // Events are accepted for the current map, and also for any other map's download
                // whose key exists in the in-memory cacheMap.
                if (fromUri != null && fromUri.length() > 0 && (currentMap || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.drasania.mp3.extra.TO_PATH");
                    // Since item exists in cache, set status
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Track the download as pending
                    markPending(fromUri);

                    // Notify of download in progress
                    Intent msg = new Intent();
                    msg.setAction("com.drasania.mp3.AudioCache.broadcast.DOWNLOADING");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
                    msg.putExtra("com.drasania.mp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(msg);
                }
            } else if ("com.drasania.mp3.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // File downloader has finished downloading a file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.drasania.mp3.extra.TO_PATH");
                        // Mark the item as cached
                        cacheMap.setCached(fromUri, true);
                        // Set status to "downloaded"
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // Play the media, if that's why we downloaded it
                        if (intent.getBooleanExtra("com.drasania.mp3.extra.AUTOPLAY", false)) {
                            // User requested media file play immediately after download
                            PendingIntent autoplay = intent.getParcelableExtra("com.drasania.mp3.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                // User clicked to play this file -- play it now
                                try {
                                    // CanceledException means the PendingIntent was cancelled. The
                                    // file stays downloaded and just isn't played.
                                    autoplay.send();

                                } catch (PendingIntent.CanceledException e) {
                                    // Cancelled
                                }
                            }
                        }
                        // Retrieve item only when we downloaded for the current
                        // map or if we've marked this file as belonging in our downloads.
                        boolean retrieve = (currentMap || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads tracked by this service are counted down. The count is
                        // clamped at 0, so extra events cannot drive it negative.
                        if (retrieve) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All downloads finished or cancelled
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This branch can run together with the one above. A download tagged with
                    // another map is passed to AudioCacheUpdater even when the item also exists in
                    // the in-memory cacheMap. The updater's SAVED broadcast then comes back to
                    // AudioCacheUpdaterReceiver, keyed by KEY and PATH.
                    if (!currentMap) {
                        // This file belongs to a non-current map, so the
                        // updater service adds the result to that map.
                        String toPath = intent.getStringExtra("com.drasania.mp3.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updater = new Intent("com.drasania.mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Most extras are the same as they were
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.drasania.mp3.extra.KEY", fromUri);
                            updater.putExtra("com.drasania.mp3.extra.PATH", toPath);

                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.drasania.mp3.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress downloading a file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentMap || cacheMap.hasItem(fromUri))) {
                    // Notify of download in progress
                    long progressBytes = intent.getLongExtra("com.drasania.mp3.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.drasania.mp3.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.drasania.mp3.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        // This takes the name after the last '/', or after the last '\\' if there
                        // is no '/'. For example, "/a/b/song.mp3" gives "song.mp3", and a path
                        // with no separator is used whole.
                        int ix = toPath.lastIndexOf('/');
                        if (ix < 0) {
                            ix = toPath.lastIndexOf('\\');
                        }
                        if (ix >= 0) {
                            fileName = toPath.substring(ix + 1);
                        } else {
                            fileName = toPath;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // This uses the same id as startForeground in download, so progress updates
                    // the foreground notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.drasania.mp3.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // File downloader has cancelled downloading a file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Retrieve item from pending downloads list
                        // only if we downloaded this item for
                        // the current map or it's in the queue
                        boolean retrieve = (currentMap || isPending(fromUri));

                        if (retrieve) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All downloads finished or cancelled
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }

            } else if ("com.drasania.mp3.FileDownloader.broadcast.ERROR".equals(action)) {
                // Error occurred while downloading a file
                String fromUri = intent.getStringExtra("com.drasania.mp3.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentMap || cacheMap.hasItem(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.drasania.mp3.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent msg = new Intent();
                            msg.setAction("com.drasania.mp3.AudioCache.broadcast.ERROR");
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra("com.drasania.mp3.extra.FILE", errorMessage);
                            broadcastManager.sendBroadcast(msg);

                        } else {
                            broadcastError();
                        }
                        // Retrieve item from pending downloads list
                        // only if we downloaded this item for
                        // the current map or it's in the queue
                        boolean retrieve = (currentMap || isPending(fromUri));

                        if (retrieve) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // All downloads finished or cancelled
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasania.mp3.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // Cache file has been saved
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                // Only the save currently being tracked is acted on. Broadcasts for other or stale
                // filenames are ignored.
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify of save
                    lastSaveTime = saveStartTime;
                    Intent msg = new Intent();
                    msg.setAction("com.drasania.mp3.AudioCache.broadcast.SAVED");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.drasania.mp3.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(msg);

                    // Clear "saving" filename
                    savingFilename = "";
                    // Load queued filename, if any
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        startLoad(queuedFilename);
                        // startLoad clears the queue only when it actually starts. This also
                        // clears it when the same file is already loading.
                        queuedFilename = "";
                    }
                }

            } else if ("com.drasania.mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // Saving of cache file has been cancelled
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify of cancellation
                    broadcastCancelled(filename);

                    // Clear "saving" filename
                    savingFilename = "";
                    // Load queued filename, if any
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }

            } else if ("com.drasania.mp3.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // Error occurred while saving cache file
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Notify of error
                    broadcastError();

                    // Clear "saving" filename
                    savingFilename = "";
                    // Load queued filename, if any
                    if (queuedFilename != null && !queuedFilename.isEmpty()) {
                        startLoad(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.drasania.mp3.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // Cache file has been loaded
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                if (filename != null && !filename.isEmpty()) {
                    // With this flag the loaded file does not become current. It is merged into
                    // the current map and its file is deleted.
                    if (intent.getBooleanExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", false)) {
                        // This file is not loaded; instead, we need to merge
                        // it with the current map and delete it
                        boolean merged = false;

                        // The current file is never merged into itself.
                        if (filename != null && !filename.isEmpty() && !filename.equals(currentFilename)) {
                            // Get map object
                            AudioCacheMap map = getMap(filename);
                            if (map != null) {
                                // Add map listeners
                                map.mapListener = mapListener;
                                map.cacheListener = cacheListener;
                                if (map != cacheMap && cacheMap != null) {
                                    // Merge our current library into this map
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                registerMap(currentFilename, cacheMap);
                                // Delete cache file and set flag indicating it's been deleted
                                File file = getFileStreamPath(filename);
                                final String filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // File exists on disk already -- delete it
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        @Override
                                        public void onDeleted(boolean deleted) {
                                        }
                                    });
                                    // The delete runs in the background. Its result is not
                                    // checked.
                                    task.execute(filePath);
                                }
                                // File is either deleted or non-existent, so mark it as not found
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && !filename.isEmpty()) {
                                    if (cacheMaps != null) {
                                        // The merged-away name is dropped from the registry so
                                        // getMap no longer returns its map.
                                        cacheMaps.remove(filename);
                                    }
                                }
                                merged = true;
                            }
                        }

                        if (merged) {
                            // Notify of load
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(loadingFilename)) {
                        // Load the map and make it current
                        setCurrent(filename, true);

                        // Check queued-up filename, if any
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        // Notify of load
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clear "loading" filename
                        loadingFilename = "";
                    }
                }
            } else if ("com.drasania.mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Loading of cache file has been cancelled
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    // Notify of cancellation
                    broadcastCancelled(filename);

                    // Clear "loading" filename
                    loadingFilename = "";
                }

            } else if ("com.drasania.mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Cache file does not exist
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                // FILE_NOT_FOUND for a merge-and-delete load only records the missing file. It
                // does not touch loadingFilename, which merge loads never set.
                if (intent.getBooleanExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", false)) {
                    // This file does not exist, so mark it as such
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify of error
                        broadcastError();
                        // Clear "loading" filename
                        loadingFilename = "";
                    }
                }

            } else if ("com.drasania.mp3.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Error occurred while loading cache file
                String filename = intent.getStringExtra("com.drasania.mp3.extra.FILENAME");
                // Errors on merge-and-delete loads are ignored silently.
                if (!intent.getBooleanExtra("com.drasania.mp3.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        // Notify of error
                        broadcastError();

                        // Clear "loading" filename
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Mark download as pending
    private void markPending(String fromUri) {
        // Created lazily. The receivers set it back to null once it empties, so null is the empty
        // state.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    // Is file download pending?
    final boolean isPending(String fromUri) {
        // This is null-safe for both the set and the key. A null key is never pending.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    // Get notification builder object, creating it if needed
    private NotificationCompat.Builder getNotificationBuilder() {
        // The builder is built once and reused. Content text and progress persist between uses, so
        // every caller sets its own content text.
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            // Create the notification builder
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading));
            notificationBuilder.setCategory(Notification.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
            notificationBuilder.setTicker("");
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Try to get file from server
    public final boolean startDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    // Download the given URI into the cache, unless it is already there
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent pendingintent) {
        // First check pending downloads -- if already downloading, do nothing
        if (isPending(fromUri)) {
            // Download already in progress -- nothing to do
            return true;
        }

        boolean result = false;
        // Check cache, then try to download
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getPath(fromUri);
                // The cached flag alone is not enough. The file must also exist on disk, otherwise
                // the item is downloaded again.
                if ((new File(toPath)).exists()) {
                    // Already in cache
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

                    // Notify already in cache
                    Intent msg = new Intent();
                    msg.setAction("com.drasania.mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
                    msg.putExtra("com.drasania.mp3.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(msg);
                    return true;
                }
            }

            // Item is not in cache, its file is missing, or user wants to overwrite it
            File filesDir;
            // When storage is unavailable, the method returns false and no status is set.
            if (StorageUtils.isAvailable()) {

                // We will use a FileDownloader 
                // Initialize status of item as queued
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // Ensure the cache directory exists
                filesDir = new File(cacheMap.getDirectory());
                filesDir.mkdirs();

                // Store the destination path for this URI
                String toPath = cacheMap.createPath(fromUri);
                // The path is stored before the downloader starts, so TO_PATH and later getPath
                // calls agree.
                cacheMap.setPath(fromUri, toPath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
                intent.putExtra("com.drasania.mp3.extra.TO_PATH", cacheMap.getPath(fromUri));
                intent.putExtra("com.drasania.mp3.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.drasania.mp3.extra.AUTOPLAY", autoplay);
                // The download is tagged with the map that is current when it starts. If
                // currentFilename changes before the result arrives, the receiver treats the
                // result as belonging to another map and sends it through AudioCacheUpdater.
                intent.putExtra("com.drasania.mp3.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.drasania.mp3.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingintent != null) {
                    intent.putExtra("com.drasania.mp3.extra.AUTOPLAY_INTENT", pendingintent);
                }
                intent.putExtra("com.drasania.mp3.extra.OVERWRITE", false);
                // Disallow HTML
                ArrayList<String> unacceptable = new ArrayList<>();
                // A response with MIME type text/html is refused by the downloader.
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.drasania.mp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                // Show the notification
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Each started download adds one. The receivers subtract one on DOWNLOADED, CANCELLED or
                // ERROR, and leave the foreground state once the count reaches zero.
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);

                // pendingDownloads is a plain ArraySet. onStartCommand and the
                // LocalBroadcastManager receivers all run on the main thread, so adding the key
                // after startService cannot race with the downloader's broadcasts.
                markPending(fromUri);
                result = true;
            }
        }
        return result;
    }

    // Delete the cached file of the given URI
    public final boolean delete(final String fromUri) {
        boolean result = false;
        // Check cache, then delete the file
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (StorageUtils.isAvailable()) {
                if (cacheMap.isCached(fromUri)) {
                    // Delete from cache
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        // A missing file is treated as already deleted, and the flags are reset at
                        // once. Otherwise the flags are reset in the background task's callback,
                        // and only if the delete succeeded.
                        if ((new File(path)).exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleted(boolean deleted) {
                                    if (deleted) {
                                        // Set cached value as false
                                        cacheMap.setCached(fromUri, false);
                                        // Set *status* as ready
                                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                                        // Notify file deleted
                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        // Unable to delete existing file
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // File does not exist
                            // Set cached value as false
                            cacheMap.setCached(fromUri, false);
                            // Set *status* as ready
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        }
                    }
                    // True means the item was cached and a delete was handled, not that the file
                    // is gone. It is also true when the stored path is empty.
                    result = true;
                }
            }
        }
        return result;
    }

    // Get cache item
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    // Is item in map?
    public final boolean hasItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.hasItem(fromUri);
        }
        return false;
    }

    // Get cached value
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    // Set cached value
    public final void setItemFlag(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(fromUri, cached);
        }
    }

    // Set value
    public final void setItemValue(String fromUri, int value) {
        if (cacheMap != null) {
            cacheMap.setValue(fromUri, value);
        }
    }

    // Set status
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    // Path of the given file name in the cache folder
    public final String getCacheFilePath(String fileName) {
        return new File(cacheMap.getDirectory(), fileName).getPath();
    }

    // Get path
    public final String getPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getPath(fromUri);
        }
        return "";
    }

    @Override
    public void onDestroy() {
        // Unregister file downloader receivers, if registered
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        // Unregister saver receivers, if registered
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clear "saving" filename
            savingFilename = "";
        }
        // Unregister loader receivers, if registered
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            // Clear "loading" filename
            loadingFilename = "";
        }
        // Unregister updater receivers, if registered
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save map if changed
        saveIfChanged();
        if (cacheMap != null) {
            // Clear map listeners
            cacheMap.cacheListener = null;
            cacheMap.mapListener = null;
        }
        // Clear map
        cacheMap = null;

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

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow rebinding
        return true;
    }

    // Save data only if changed since last save
    private void saveIfChanged() {
        // The check compares timestamps, not a dirty flag. lastSaveTime is the time the completed
        // save started, so a change made while a save runs still reads as unsaved.
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    // Has changed
    private boolean hasUnsavedChanges() {
        // Both times start at 0, so this is false until the first status change.
        return (lastChangeTime > lastSaveTime);
    }

    // Save database
    final void save(String filename) {
        startSave(filename, cacheMap);
    }

    // Start saving the file in a separate service
    private void startSave(String filename, AudioCacheMap map) {
        if (filename != null && !filename.isEmpty() && map != null) {
            // Only one save per filename runs at a time. A repeat request for the file already
            // being saved is dropped, not queued.
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered before the saver starts, so getMap(filename) returns it
                // under this name from then on.
                registerMap(filename, map);
                intent.putExtra("com.drasania.mp3.extra.FILENAME", filename);
                // savingFilename holds a single name. Starting a save of another file replaces it,
                // so only the latest save's completion broadcast is acted on.
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    // Start the loader service for the given file
    final void startLoad(String filename) {
        if (filename != null && !filename.isEmpty()) {
            // Same single-slot rule as saves: a repeat load of the file already loading is
            // ignored.
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.drasania.mp3.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                // No need to keep it queued once the load has started
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    public static void registerMap(String filename, AudioCacheMap map) {
        // Register to allow access to audio cache maps
        if (filename != null && !filename.isEmpty()) {
            // The registry is static and created lazily. It is shared by all instances of the
            // service and survives onDestroy. A null map removes the entry instead of storing it.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);

                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    public static AudioCacheMap getMap(String filename) {
        // Retrieve map from cache list
        if (filename != null && !filename.isEmpty() && cacheMaps != null) {
            return cacheMaps.get(filename);

        } else {
            return null;
        }
    }

    // Set current map
    final void setCurrent(String filename, boolean load) {
        // If no map is registered under filename, the previous cacheMap is replaced without a
        // merge. A fresh empty map is registered under filename and the loader is started to fill
        // it.
        AudioCacheMap map = getMap(filename);
        if (map == null) {
            // We no longer have this map in memory -- replace
            // the old one and load a new one
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.cacheListener = cacheListener;
            // Register it
            registerMap(filename, cacheMap);
            // Now load the map by starting the loader service
            startLoad(filename);

        } else {
            // We already have this map -- just use it
            // Add map listener
            map.mapListener = mapListener;
            map.cacheListener = cacheListener;
            // A merge happens only when load is true and the registered map is a different object
            // from the current one.
            if (load && cacheMap != null && map != cacheMap) {
                // Merge the previous map into this one
                map.merge(cacheMap);
            }
            // Set cache map
            cacheMap = map;
        }
        // Set cache filename
        currentFilename = filename;
    }

    // Broadcast file delete
    final void broadcastDeleted(String fromUri, String toPath) {
        // Send delete broadcast
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.DELETED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
        msg.putExtra("com.drasania.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    // Broadcast from given "to-path"
    final void broadcastDownloaded(String fromUri, String toPath) {
        // Send download broadcast
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.DOWNLOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.FROM_URI", fromUri);
        msg.putExtra("com.drasania.mp3.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(msg);
    }

    // Broadcast that file has been loaded
    final void broadcastLoaded(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.LOADED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    // Broadcast that loading or saving was cancelled
    final void broadcastCancelled(String filename) {
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.CANCELLED");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(msg);
    }

    // Broadcast non-specific error
    final void broadcastError() {
        // Send error broadcast
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.FILE", "");
        broadcastManager.sendBroadcast(msg);
    }

    // Broadcast specific error
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        // Send error broadcast
        Intent msg = new Intent();
        msg.setAction("com.drasania.mp3.AudioCache.broadcast.ERROR");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.drasania.mp3.extra.ERROR_MESSAGE", errorMessage);
        msg.putExtra("com.drasania.mp3.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(msg);
    }

    // Mark a file as not being found (and therefore no longer loadable)
    private static void markNotFound(Context context, String filename) {
        if (filename != null && !filename.isEmpty()) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    // The key is "notfound_" plus the filename; for example, "a.map" becomes
                    // "notfound_a.map". apply() writes in the background.
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // Has file been marked as not being found (and therefore no longer loadable)?
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean found = false;
        // An empty filename is never reported as not found.
        if (filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (settings != null) {
                found = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return found;
    }
}
