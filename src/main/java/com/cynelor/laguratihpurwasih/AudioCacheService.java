/*
 * Keeps an in-memory map of cached audio entries for one named cache file and drives the
 * background services around it. AudioCacheLoader reads a cache file, AudioCacheSaver writes one,
 * FileDownloader fetches audio into the cache directory, and AudioCacheUpdater records a finished
 * download into a cache file that is no longer open. Requests arrive as start intents handled by
 * onStartCommand or as direct calls through the binder. Outcomes of those services come back as
 * local broadcasts to four inner receivers, which update the map, the counters and the in-flight
 * names and re-broadcast AudioCache actions to the app. Maps are shared through a static registry
 * keyed by cache filename, and startSave registers a map before handing only its name to the
 * saver. The service stays in the foreground while its active download count is above zero, and
 * saves the open cache when that count falls back to zero.
 */
package com.cynelor.laguratihpurwasih;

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
import android.os.Environment;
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
 * Implements AudioCacheController by delegating each item query and update to audioCacheMap. Once
 * onDestroy has set that field to null, the delegates fall back to empty answers.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Name of the cache file whose map is open; the empty string means none is open, which
     * closeCache restores. Downloads are tagged with this name so their results can be matched
     * back to it.
     */
    String currentFilename = "";
    
    /**
     * Set in onCreate; every broadcast this service sends or listens for goes through it, so none
     * of them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    
    /**
     * Time of the latest status change on the open map or of an applied load; hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastUpdateTime;
    /**
     * Time the SAVED broadcast for the save in flight arrived. Cancelled or failed saves leave it
     * untouched, so their changes stay pending.
     */
    private long lastSaveTime;
    
    /**
     * Name of the load in flight; startLoad skips a second request for the same name until a
     * loader broadcast or onDestroy clears it.
     */
    private String pendingLoadFilename;
    /**
     * Name of the save in flight; startSave skips a second request for the same name until a saver
     * broadcast or onDestroy clears it.
     */
    private String pendingSaveFilename;
    /**
     * A name to load once the save in flight ends. Each handled saver outcome starts that load and
     * clears the name, and startLoad clears it when it loads that name directly.
     */
    private String nextFilename = "";
    
    /**
     * Each of the four receivers is created and registered in onCreate and unregistered and nulled
     * in onDestroy. A non-null field means its receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * Extra listener that statusChangeListener forwards every state change to, when it is
     * non-null.
     */
    private AudioCacheStatusListener statusListener;
    
    /**
     * Urls handed to FileDownloader, or reported as DOWNLOADING, whose outcome has not been
     * counted off yet. The set is kept null rather than empty: each place that removes the last
     * url resets it to null.
     */
    private Set<String> pendingDownloads;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    
    /**
     * Downloads counted since the count last reached zero. Only startDownload raises it, and each
     * counted outcome lowers it, clamped at zero. At zero the service saves the open cache and
     * leaves the foreground.
     */
    private int activeDownloadCount;
    
    /**
     * Process-wide registry, static so it outlives any one instance of this service and is
     * reachable through getCacheMap from anywhere in the process. registerCacheMap creates it
     * lazily.
     */
    private static Map<String, AudioCacheMap> cacheMapsByName;

    /**
     * Declared above the audioCacheMap initializer because field initializers run in textual
     * order, so this listener already exists when that map is built. Turns each delete a map
     * reports into a DELETED or an ERROR broadcast.
     */
    private AudioCacheMap.CacheDeleteListener cacheMapListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDelete(String url, String path, boolean success) {
            if (success)
            {
                broadcastDeleted(url, path);
            }
            else
            {
                // The message has the path formatted into the string resource, and the FILE extra
                // carries the url.
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts without a status listener, because statusChangeListener is declared further down and
     * is still null at this point; onCreate attaches it.
     */
    AudioCacheMap audioCacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * Stores or removes the map for a cache filename, and ignores a null or empty name.
     * ConcurrentHashMap accepts no null values, so a null map removes the entry instead of being
     * stored. Example: registerCacheMap("old", null) drops the entry for "old", and
     * getCacheMap("old") then returns null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map)
    {
        if (filename == null || filename.length() <= 0)
        {
            return;
        }
        
        // Created on first registration. getCacheMap treats a registry that does not exist yet as
        // empty.
        if (AudioCacheService.cacheMapsByName == null)
        {
            AudioCacheService.cacheMapsByName = new ConcurrentHashMap<>();
        }
        if (AudioCacheService.cacheMapsByName == null)
        {
            return;
        }
        if (map == null)
        {
            AudioCacheService.cacheMapsByName.remove(filename);
            return ;
        }
        AudioCacheService.cacheMapsByName.put(filename, map);
    }

    /**
     * Returns the map registered under filename, or null when the name is null or empty, when
     * nothing is registered under it, or when nothing has ever been registered.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        
        if (filename != null 
            && filename.length() > 0
            && AudioCacheService.cacheMapsByName != null)
        {
            map = AudioCacheService.cacheMapsByName.get(filename);
        }
        
        return map;
    }
    
    /**
     * Reads the persisted notfound_ flag for filename from the private preferences file named
     * AudioCacheService. The name's length is read first, so it must be non-null. An empty name
     * returns false without opening preferences.
     */
    static boolean isNotFound(Context context, final String filename)
    {
        boolean notFound = false;
        
        int filenameLength = filename.length();
        if (filenameLength > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        
        return notFound;
    }

    /**
     * Persists notfound_<filename> = true in the preferences file that isNotFound reads. apply
     * makes the value visible in memory at once and writes it to disk in the background. Nothing
     * in this class sets the flag back to false, so it outlasts the service.
     */
    private static void markNotFound(Context context, final String filename)
    {
        if (filename == null || filename.length() <= 0)
            return ;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * True when a status change or an applied load came after the last completed save. Both times
     * start at zero, so a new instance reports no pending changes until its first change.
     */
    private boolean hasPendingChanges()
    {
        return lastUpdateTime > lastSaveTime;
    }
    
    /**
     * Saves the open map under currentFilename, but only when it changed since the last save.
     * Called when the download count reaches zero and from onDestroy.
     */
    private void saveCurrent()
    {
        if (hasPendingChanges())
        {
            System.currentTimeMillis();
            startSave(currentFilename, audioCacheMap);
        }
    }

    /**
     * Starts AudioCacheSaver for one cache file. Null or empty names and a null map are ignored,
     * and so is a repeat request for the name whose save is still in flight. Only the filename
     * goes into the intent; registering the map first puts it where getCacheMap returns it for
     * that name.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename == null 
            || filename.length() <= 0 
            || map == null 
            || filename.equals(pendingSaveFilename))
        {
            return ;
        }
        
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        // Set before the service starts, so a repeated call that comes before the SAVED, CANCELLED
        // or ERROR broadcast is dropped by the check above.
        pendingSaveFilename = filename;
        ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * Builds the download notification once and reuses it; startDownload and the PROGRESS handler
     * only change its text and progress. On API level O and later the audio_cache channel it names
     * is created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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
     * Creates the set on first use, because the receivers reset it to null once it empties.
     * ArraySet holds each url once, so adding a url that is already pending leaves the set
     * unchanged.
     */
    private void addPendingDownload(final String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        
        pendingDownloads.add(url);
    }

    /**
     * Generic ERROR with an empty FILE extra and no ERROR_MESSAGE. It reports failed saves, failed
     * loads and download errors that carry no message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells the app that url is stored at path. It is sent both for downloads applied to the open
     * map and for those that AudioCacheUpdater records.
     */
    final void broadcastDownloaded(final String url, final String path)
    {
        Intent intent = new Intent();
        
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", url);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH", path);
        
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastDeleted(final String url, final String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", url);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH", path);
        
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastErrorMessage(final String url, final String msg)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent after a load is applied and after a merge-and-delete load. In the merge case FILENAME
     * names the file that was merged away, not the open one.
     */
    final void broadcastLoaded(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sent when the save or load in flight is cancelled for that name.
     */
    final void broadcastCancelled(final String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe membership check. It is false while pendingDownloads is null, which is the state
     * whenever no download is pending.
     */
    final boolean isPendingDownload(final String url)
    {
        return pendingDownloads != null
            && url != null
            && pendingDownloads.contains(url);
    }

    /**
     * Saves the open map under the given name, which need not be currentFilename, and does so
     * without checking hasPendingChanges.
     */
    final void saveCache(String filename)
    {
        startSave(filename, audioCacheMap);
    }

    /**
     * Closes the open cache file. Its map stays registered, so a save just started for it still
     * finds it and downloads tagged with it are recorded there by AudioCacheUpdater, but this
     * service stops listening to it. A fresh map stands in until selectCache opens the next file.
     */
    final void closeCache(String filename)
    {
        // Only the cache named by currentFilename can be closed; any other name, or null, leaves
        // the service unchanged.
        if (filename == null || !filename.equals(currentFilename))
        {
            return ;
        }
        if (audioCacheMap != null)
        {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        // The fresh map gets both listeners, so changes made while no file is open still bump
        // lastUpdateTime. While currentFilename is empty, however, saveCurrent has no name to save
        // them under.
        audioCacheMap = new AudioCacheMap(cacheMapListener);
        audioCacheMap.statusListener = statusChangeListener;
        currentFilename = "";
    }

    /**
     * Forwards to the open map and is ignored once onDestroy has cleared it.
     */
    final void setArchived(String url, boolean archived)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setArchived(url, archived);
        }
    }

    /**
     * Keeps the position to resume url from, for an entry the cache has.
     */
    final void setPlaybackPosition(String url, int position)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setPosition(url, position);
        }
    }

    /**
     * Makes filename the open cache. If no map is registered under it, a fresh map is registered
     * and a load is started, and the loaded data arrives later through LOADED, which calls back
     * here with isMerge true. Otherwise the registered map is adopted, and with isMerge the map in
     * use is first passed to its merge, unless both are the same object. Example: selectCache("a",
     * false) with nothing registered opens an empty map for "a" and starts loading it.
     */
    final void selectCache(String filename, final boolean isMerge)
    {
        AudioCacheMap newCache = AudioCacheService.getCacheMap(filename);
        if (newCache == null)
        {
            audioCacheMap = new AudioCacheMap(cacheMapListener);
            audioCacheMap.statusListener = statusChangeListener;
            registerCacheMap(filename, audioCacheMap);
            startLoad(filename);
        }
        else
        {
            newCache.deleteListener = cacheMapListener;
            newCache.statusListener = statusChangeListener;
            if (isMerge && audioCacheMap != null && newCache != audioCacheMap)
            {
                newCache.merge(audioCacheMap);
            }
            
            audioCacheMap = newCache;
        }
        // currentFilename changes in both branches, even while a load is still running, so
        // download results tagged with this name count as current from now on.
        currentFilename = filename;
    }

    /**
     * Starts AudioCacheLoader for filename as an ordinary started service. Null, empty and
     * already-loading names are ignored. Clearing nextFilename when it names this file keeps the
     * saver receiver from loading the file a second time.
     */
    final void startLoad(String filename)
    {
        if (filename == null 
            || filename.length() <= 0
            || filename.equals(pendingLoadFilename))
        {
            return ;
        }
        
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
        pendingLoadFilename = filename;
        startService(intent);
        if (filename.equals(nextFilename))
        {
            nextFilename = "";
        }
    }

    /**
     * This query and the controller methods after it delegate to the open map. Once onDestroy has
     * nulled the map they return CacheItem.empty(), an empty path, false, or do nothing.
     */
    @Override
    public final CacheItem getItem(String url)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getItem(url);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getItemPath(final String url)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.getPath(url);
        }
        return "";
    }

    @Override
    public final boolean hasItem(final String url)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.hasEntry(url);
        }
        return false;
    }

    @Override
    public final boolean isItemAvailable(String url)
    {
        if (audioCacheMap != null)
        {
            return audioCacheMap.isAvailable(url);
        }
        return false;
    }

    @Override
    public final void setItemProgress(String url, final int progress)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setProgress(url, progress);
        }
    }

    @Override
    public final void setItemState(String url, final CacheItem.CacheItemState state)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setState(url, state);
        }
    }

    @Override
    public final void setItemCompleted(String url, final boolean isCompleted)
    {
        if (audioCacheMap != null)
        {
            audioCacheMap.setCompleted(url, isCompleted);
        }
    }

    /**
     * A plain request: no overwrite, no autoplay and no PendingIntent.
     */
    @Override
    public final boolean downloadItem(String url)
    {
        return startDownload(url, false, false, null);
    }

    /**
     * Deletes the downloaded file of url and marks the entry READY and not completed. It returns
     * false with no change when the map is gone, the url is null or empty, the device is offline,
     * or the map does not report the url as available. An empty stored path returns true without
     * touching the entry.
     */
    @Override
    public final boolean deleteItem(final String url)
    {
        if (audioCacheMap == null 
            || url == null 
            || url.length() <= 0
            || !ConnectivityHelper.isOnline()
            || !audioCacheMap.isAvailable(url))
        {
            return false;
        }
        
        final String path = audioCacheMap.getPath(url);
        if (path == null || path.length() <= 0)
        {
            return true;
        }
        
        // An existing file is handed to AsyncFileDeleter. The entry is reset and DELETED broadcast
        // only after a successful delete; a failure sends ERROR and leaves the entry as it was.
        // The callback reads audioCacheMap when it runs, so it updates whatever map is open by
        // then.
        if (new File(path).exists())
        {
            AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                @Override
                public final void onDeleted(boolean ok) {
                    if (ok)
                    {
                        audioCacheMap.setCompleted(url, false);
                        audioCacheMap.setState(url, CacheItem.CacheItemState.READY);
                        broadcastDeleted(url, path);
                    }
                    else
                    {
                        broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            
            fileDeleter.execute(path);
        }
        else
        {
            // A file that is already gone resets the entry at once, and no DELETED broadcast is
            // sent.
            audioCacheMap.setCompleted(url, false);
            audioCacheMap.setState(url, CacheItem.CacheItemState.READY);
        }
        return true;
    }

    /**
     * Starts a download through FileDownloader. A url that is already pending returns true without
     * counting again. Each download handed to FileDownloader counts as an active download and
     * brings the service to the foreground. The receivers decrement the count when a DOWNLOADED,
     * CANCELLED or ERROR broadcast arrives for a tracked url.
     */
    public final boolean startDownload(String url, boolean overwrite, final boolean autoPlay, PendingIntent autoplayIntent)
    {
        if (isPendingDownload(url))
        {
            return true;
        }
        
        if (audioCacheMap == null || url == null || url.length() <= 0)
        {
            return false;
        }
        // A cached entry is reused unless overwrite is set, and if its file has vanished from disk
        // the entry is downloaded again. Reuse counts nothing: it only marks the entry READY and
        // broadcasts ALREADY_IN_CACHE with the stored path.
        if (!overwrite && audioCacheMap.isAvailable(url))
        {
            String savedPath = audioCacheMap.getPath(url);
            if (new File(savedPath).exists())
            {
                audioCacheMap.setState(url, CacheItem.CacheItemState.READY);
                Intent intent = new Intent();
                intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", url);
                intent.putExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH", savedPath);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        
        // An offline request returns false and leaves the entry's state unchanged.
        if (ConnectivityHelper.isOnline())
        {
            Notification notification = getNotificationBuilder().setContentText("").build();

            // The count is raised before startForeground, and the receivers lower it again for
            // each counted outcome.
            activeDownloadCount ++;
            startForeground(R.id.audio_download_notification, notification);
            audioCacheMap.setState(url, CacheItem.CacheItemState.QUEUED);
            // The directory is created first so the generated path can be written. The path from
            // generateFilename is stored on the entry and read back for the TO_PATH extra.
            String targetDir = audioCacheMap.getDirectory();
            new File(targetDir).mkdirs();
            String savedPath = audioCacheMap.generateFilename(url);
            audioCacheMap.setPath(url, savedPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", url);
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH", audioCacheMap.getPath(url));
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", autoPlay);
            // Tagging the request with the open cache name lets FileDownloaderReceiver tell
            // whether the result still belongs to the map open when it arrives, or must go to
            // AudioCacheUpdater instead.
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
            {
                intent.putExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.OVERWRITE", false);
            ArrayList<String> blockedMimeTypes = new ArrayList<>();
            blockedMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.cynelor.laguratihpurwasih.extra.UNACCEPTABLE_MIME_TYPES", blockedMimeTypes);
            startService(intent);
            addPendingDownload(url);
            return true;
        }
        return false;
    }

    /**
     * Sets up shared state before any start command or bind is handled: the broadcast manager, the
     * connectivity checks that startDownload and deleteItem use, the static cache directory under
     * the app's external Music files, and the notification channel.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityHelper.init(this);
        AudioCacheMap.setDirectory(getExternalFilesDir(Environment.DIRECTORY_MUSIC));
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        
        // Notification channels exist only from API level O. This low-importance channel shows no
        // badge, no lights and no vibration, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // The field initializer has already built a map, and it is replaced only when it is null
        // or is AudioCacheMap.EMPTY_MAP. That way this service's listeners are never attached to
        // EMPTY_MAP.
        if (audioCacheMap == null
            || audioCacheMap == AudioCacheMap.EMPTY_MAP)
        {
            audioCacheMap = new AudioCacheMap(cacheMapListener);
        }
        
        audioCacheMap.statusListener = statusChangeListener;
        
        // Each receiver is created only while its field is null. The filters list
        // CATEGORY_DEFAULT, so intents carrying that category still match.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // The receivers exist from here on, so the in-flight names start as empty strings
                // instead of null.
                pendingSaveFilename = "";
            }
        }
        
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadFilename = "";
            }
        }
        
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches start intents by action. SAVE_CACHE and LOAD_CACHE use currentFilename when the
     * FILENAME extra is missing or empty, and START and SET_ITEM do nothing beyond starting the
     * service. START_NOT_STICKY keeps the system from recreating the service after killing it
     * unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.START"))
        {
        }
        else if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
            if ((filename == null || filename.length() == 0) 
                && currentFilename != null 
                && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED the save is skipped unless a change came after the last save.
            // Example: lastUpdateTime 5000 and lastSaveTime 7000 skip the save, while 9000 and
            // 7000 save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
            if ((filename == null || filename.length() == 0) 
                && currentFilename != null 
                && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            startLoad(filename);
        }
        else if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.SET_ITEM"))
        {
            
        }
        else if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", false);
            // Optional PendingIntent that is sent when the download completes with AUTOPLAY set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, autoplayIntent);
        }
        else if (action.equals("com.cynelor.laguratihpurwasih.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
            deleteItem(url);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new binder holding this service, and clients call the controller methods
     * through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioCacheServiceBinder<AudioCacheService>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all of them had
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first, so no outcome broadcast reaches this instance while it is
     * torn down. Clearing pendingSaveFilename before saveCurrent stops a save still in flight for
     * the open file from suppressing this final one, whose result is not awaited.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrent();
        // Detaches the listeners from the map, which can remain in the static registry. Nulling
        // the field makes the controller methods return their empty answers.
        if (audioCacheMap != null)
        {
            audioCacheMap.statusListener = null;
            audioCacheMap.deleteListener = null;
        }
        audioCacheMap = null;
        super.onDestroy();
    }
    
    /**
     * Stamps lastUpdateTime on every state change of the map it is attached to, which makes
     * hasPendingChanges true until the next SAVED. It then broadcasts STATUS_CHANGE with the
     * state's enum name and the url, and forwards the change to statusListener.
     */
    private AudioCacheStatusListener statusChangeListener = new AudioCacheStatusListener()
    {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheItemState state)
        {
            lastUpdateTime = System.currentTimeMillis();
            
            Intent intent = new Intent();
            intent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.STATUS", state.name());
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILE", url);
            localBroadcastManager.sendBroadcast(intent);
            
            if (statusListener != null)
            {
                statusListener.onStatusChanged(url, state);
            }
        }
    };
    
    /**
     * Handles FileDownloader outcomes. A result is applied to the open map when its download is
     * current, or when the open map already holds its url. An outcome lowers activeDownloadCount
     * when the download is current or its url is still pending, and it removes the url from
     * pendingDownloads.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.AUDIO_CACHE_FILENAME");
            // A null tag never counts as current; an empty tag does while no cache is open, since
            // currentFilename is then empty.
            boolean isCurrent = (filename != null && filename.equals(currentFilename));
            
            if ("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                {
                    return ;
                }
                // A url that is neither tagged with the open file nor in the open map is ignored.
                if (!isCurrent && !audioCacheMap.hasEntry(url))
                {
                    return ;
                }

                String savedPath = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH");
                // DOWNLOADING adds the url to pendingDownloads without raising the count, then
                // relays the event to the app as an AudioCache DOWNLOADING broadcast.
                audioCacheMap.setState(url, CacheItem.CacheItemState.DOWNLOADING);
                addPendingDownload(url);
                Intent newIntent = new Intent();
                newIntent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", url);
                newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH", savedPath);
                localBroadcastManager.sendBroadcast(newIntent);
            }
            if ("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");

                if (url == null || url.length() <= 0)
                {
                    return ;
                }

                // The open map is updated when the download is current or the map already holds
                // the url.
                boolean found = false;
                if (isCurrent || audioCacheMap.hasEntry(url))
                {
                    String savedPath = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH");
                    audioCacheMap.setCompleted(url, true);
                    audioCacheMap.setState(url, CacheItem.CacheItemState.DOWNLOADED);
                    // Autoplay fires only when this broadcast carries AUTOPLAY true and a
                    // PendingIntent; a cancelled PendingIntent is ignored.
                    boolean autoPlay = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", false);
                    if (autoPlay)
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }
                    // found must be read before the url leaves pendingDownloads, because
                    // isPendingDownload looks in that set.
                    found = isCurrent || isPendingDownload(url);
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, savedPath);
                    if (found)
                    {
                        activeDownloadCount --;
                        // At zero the open cache is saved if it changed, and stopForeground(true)
                        // also removes the notification. The clamp keeps a surplus outcome from
                        // driving the count below zero.
                        if (activeDownloadCount <= 0)
                        {
                            activeDownloadCount = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                // A download tagged with another cache file, or with none, is recorded in its own
                // file by AudioCacheUpdater, and its outcome returns through
                // AudioCacheUpdaterReceiver. Example: a download tagged "a" finishes after "b" was
                // opened and "b" lacks the url, so nothing is counted here; the url stays pending
                // until the updater's SAVED for it lowers the count.
                if (!isCurrent)
                {
                    String savedPath = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH");

                    // Nothing is handed on without a tag, a url and a path.
                    if (filename == null 
                        || filename.isEmpty() 
                        || url == null
                        || url.isEmpty()
                        || savedPath == null
                        || savedPath.isEmpty())
                    {
                        return;
                    }

                    // Every extra of the downloader broadcast, autoplay ones included, is copied
                    // before the cache name, KEY and PATH are set. If the open map also held the
                    // url, the count was already lowered above, so a later SAVED for it only sends
                    // DOWNLOADED again.
                    Intent newIntent = new Intent(
                        "com.cynelor.laguratihpurwasih.AudioCacheUpdater.action.SET_DOWNLOADED",
                        null,
                        getApplicationContext(),
                        AudioCacheUpdater.class);
                    if (intent != null)
                    {
                        newIntent.putExtras(intent.getExtras());
                    }
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.AUDIO_CACHE_FILENAME", filename);
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.KEY", url);
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PATH", savedPath);
                    ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                }
            }
            else if ("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                {
                    return ;
                }

                if (!isCurrent && !audioCacheMap.hasEntry(url))
                {
                    return ;
                }

                long progress = intent.getLongExtra("com.cynelor.laguratihpurwasih.extra.PROGRESS_BYTES", 0);
                long totalLength = intent.getLongExtra("com.cynelor.laguratihpurwasih.extra.TOTAL_BYTES", 0);
                // The notification shows only the last path segment, so "/sdcard/Music/a/song.mp3"
                // becomes "song.mp3". A path without slashes is cut at its last backslash, and a
                // path with neither is shown whole.
                String filenameNotification = "";
                String path = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.TO_PATH");
                if (path != null)
                {
                    filenameNotification = path;
                    int slashPosition = filenameNotification.lastIndexOf('/');
                    if (slashPosition < 0)
                    {
                        slashPosition = filenameNotification.lastIndexOf('\\');
                    }
                    if (slashPosition >= 0)
                    {
                        filenameNotification = filenameNotification.substring(slashPosition + 1);
                    }
                }
                // Both byte counts are narrowed to int for setProgress. Posting under the
                // foreground notification id replaces the notification that startForeground
                // showed.
                Notification notification = getNotificationBuilder()
                        .setContentText(filenameNotification)
                        .setProgress((int) totalLength, (int) progress, false)
                        .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                {
                    return ;
                }

                // A download of the cache file open before is still counted and pending here.
                if (!isCurrent && !audioCacheMap.hasEntry(url) && !isPendingDownload(url))
                {
                    return ;
                }

                // The CANCELLED state is set only on a map that is current or holds the url, while
                // counting depends on whether the download is current or pending. A pending
                // download of an earlier file therefore updates no map but still lowers the count.
                if (isCurrent || audioCacheMap.hasEntry(url))
                {
                    audioCacheMap.setState(url, CacheItem.CacheItemState.CANCELLED);
                }

                if (isCurrent || isPendingDownload(url))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount --;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.cynelor.laguratihpurwasih.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI");
                if (url == null || url.length() <= 0)
                {
                    return ;
                }
                // A download of the cache file open before is still counted and pending here.
                if (!isCurrent && !audioCacheMap.hasEntry(url) && !isPendingDownload(url))
                {
                    return ;
                }

                if (isCurrent || audioCacheMap.hasEntry(url))
                {
                    audioCacheMap.setState(url, CacheItem.CacheItemState.ERROR);
                }

                // A non-empty message is sent in the ERROR_MESSAGE extra with the url in FILE.
                // Otherwise broadcastError sends an empty FILE.
                String errorMessage = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0)
                {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.ERROR");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE", errorMessage);
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.FILE", url);
                    localBroadcastManager.sendBroadcast(newIntent);
                }
                else
                {
                    broadcastError();
                }

                if (isCurrent || isPendingDownload(url))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount --;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheUpdater outcomes, keyed by the KEY extra, which holds the download url.
     * Only SAVED reaches the app, as DOWNLOADED; CANCELLED and ERROR only release the pending url
     * and its count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                String path = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.PATH");

                // Autoplay fires on SAVED whether or not the url is still pending.
                boolean autoPlay = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", false);
                if (autoPlay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                // A url that is still pending was not counted off when its DOWNLOADED arrived, so
                // it is counted off here. Otherwise only DOWNLOADED is sent.
                if (isPendingDownload(key)) {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                else
                {
                    broadcastDownloaded(key, path);
                }
            }
            else if ("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return ;
                }
                if (isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount --;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.cynelor.laguratihpurwasih.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return ;
                }

                if (isPendingDownload(key))
                {
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount --;
                    if (activeDownloadCount <= 0)
                    {
                        activeDownloadCount = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Handles AudioCacheSaver outcomes, but only for the file named in pendingSaveFilename; other
     * names are ignored. Each handled outcome clears that name so a new save can start, then
     * starts the load waiting in nextFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            if ("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
                if (filename!= null && filename.equals(pendingSaveFilename))
                {
                    // Only SAVED moves lastSaveTime forward. Example: a change at 5000 and SAVED
                    // at 6000 leave saveCurrent doing nothing until another change comes after
                    // 6000.
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cynelor.laguratihpurwasih.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(newIntent);
                    pendingSaveFilename = "";
                    if (nextFilename != null  && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } 
            else if ("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // A cancelled save leaves lastSaveTime alone, so its changes stay pending for the
                // next saveCurrent.
                String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
                if (filename!= null && filename.equals(pendingSaveFilename))
                {
                    broadcastCancelled(filename);
                    pendingSaveFilename = "";
                    if (nextFilename != null  && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } 
            else if ("com.cynelor.laguratihpurwasih.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
                if (filename!= null && filename.equals(pendingSaveFilename))
                {
                    // Reported with the generic ERROR, whose FILE extra is empty.
                    broadcastError();
                    pendingSaveFilename = "";
                    if (nextFilename != null  && nextFilename.length() > 0)
                    {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
            } 
        }
    }

/**
 * Handles AudioCacheLoader outcomes. A plain load is applied only when it is for the open file. A
 * load flagged MERGE_AND_DELETE instead pulls another cache file into the open one and removes
 * that file.
 */
public class AudioCacheLoaderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");

            if (filename == null || filename.length() <= 0)
            {
                return ;
            }

            boolean isMergeAndDelete = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE", false);
            if (isMergeAndDelete)
            {
                boolean updated = false;
                if (filename != null && filename.length() > 0)
                {
                    // Only a file other than the open one is merged, and only when a map for it is
                    // registered.
                    if (!filename.equals(currentFilename))
                    {
                        AudioCacheMap cacheMap = getCacheMap(filename);
                        if (cacheMap != null)
                        {
                            if (cacheMap != null)
                            {
                                cacheMap.deleteListener = cacheMapListener;
                                cacheMap.statusListener = statusChangeListener;
                                // The map in use is passed to the other file's map for merging,
                                // unless they are the same object. That map then becomes the open
                                // map and is registered under currentFilename, so the next save
                                // writes the combined entries to the open file.
                                if (cacheMap != audioCacheMap && audioCacheMap != null)
                                {
                                    cacheMap.merge(audioCacheMap);
                                }
                                audioCacheMap = cacheMap;
                                registerCacheMap(currentFilename, audioCacheMap);
                            }
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File cacheFile = getFileStreamPath(filename);
                            String path = cacheFile.getAbsolutePath();
                            if (cacheFile.exists())
                            {
                                // The merged cache file is deleted; the result is not used
                                AsyncFileDeleter fileDeleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback()
                                {
                                    @Override
                                    public final void onDeleted(boolean ok) {
                                    }
                                });

                                fileDeleter.execute(path);
                            }

                            // Marking the merged file as not found keeps isNotFound from reporting
                            // it as present again; its registry entry is dropped too.
                            markNotFound(AudioCacheService.this, filename);

                            AudioCacheService.registerCacheMap(filename, null);
                            updated = true;
                        }
                    }
                }

                // lastUpdateTime is stamped so hasPendingChanges reports the merge. This branch
                // does not touch pendingLoadFilename.
                if (updated)
                {
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                }
            }
            else if (filename.equals(currentFilename))
            {
                // Reached only for the open file; a LOADED for any other name is ignored and
                // leaves pendingLoadFilename set. selectCache finds the map now registered under
                // the name and passes the map in use to its merge when they differ.
                selectCache(filename, true);
                if (filename.equals(nextFilename))
                {
                    nextFilename = "";
                }
                lastUpdateTime = System.currentTimeMillis();
                broadcastLoaded(filename);
                pendingLoadFilename = "";
            }
        }
        else if ("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");
            // A cancel counts only for the load in flight, and it frees the name for a new
            // startLoad.
            if (filename != null && filename.equals(pendingLoadFilename))
            {
                broadcastCancelled(filename);
                pendingLoadFilename = "";
            }
        }
        else if ("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        {
            // For a merge source, a missing file is remembered through markNotFound and nothing is
            // broadcast. For the load in flight it is reported as the generic ERROR and the name
            // is freed.
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");

            boolean isMergeAndDelete = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE", false);
            if (isMergeAndDelete)
            {
                markNotFound(AudioCacheService.this, filename);
            }
            else
            {
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
        else if ("com.cynelor.laguratihpurwasih.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.FILENAME");

            // Errors while loading a merge source are not reported, and pendingLoadFilename is
            // left as it is.
            boolean isMergeAndDelete = intent.getBooleanExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE", false);
            if (!isMergeAndDelete)
            {
                if (filename != null && filename.equals(pendingLoadFilename)) {
                    broadcastError();
                    pendingLoadFilename = "";
                }
            }
        }
    }
}
}
