/*
 * Robolectric tests of AudioCacheService against a StandInServer on the loopback address, with
 * each of the service's local broadcasts recorded by the last part of its action name. setUp
 * clears both cache maps registered in memory before each test and registers the recorder;
 * tearDown unregisters it and stops the service and the server. Tests start intents or call the
 * service directly, call host.settle() before asserting, and then check entry states, files on
 * disk, the broadcast list and which services were started.
 */
package com.cynelor.laguratihpurwasih;

import static com.cynelor.laguratihpurwasih.CacheItem.CacheItemState.CANCELLED;
import static com.cynelor.laguratihpurwasih.CacheItem.CacheItemState.DOWNLOADED;
import static com.cynelor.laguratihpurwasih.CacheItem.CacheItemState.ERROR;
import static com.cynelor.laguratihpurwasih.CacheItem.CacheItemState.QUEUED;
import static com.cynelor.laguratihpurwasih.CacheItem.CacheItemState.READY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every action and extra name the tests build.
     */
    private static final String X = "com.cynelor.laguratihpurwasih.";
    private static final String SHARED = "audio_cache.dat";
    /**
     * Two cache file names, so tests can switch the open cache between them or merge one into the
     * other.
     */
    private static final String OLD = "Audio568329_cache.dat";

    private final List<String> broadcasts = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        server = new StandInServer(0, 4);
        // File deletions run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // A new process: no cache maps in memory.
        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService.registerCacheMap(OLD, null);
        host = new Host();
        service = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // A filter must hold every category an intent carries, so this lets broadcasts sent with
        // CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // X + "AudioCache.broadcast.DOWNLOADED" is recorded as "DOWNLOADED".
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    /**
     * The broadcast manager outlives the test, so the receivers leave it.
     */
    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Runs after every test, pass or fail, so each test starts with a new service and server.
        service.onDestroy();
        server.stop();
    }

    private String url(String name) {
        // The port is read from the server rather than fixed.
        return "http://127.0.0.1:" + server.getPort() + "/" + name;
    }

    private void download(String url) {
        app.startService(new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url));
        // Settling before returning lets callers assert on the finished result.
        host.settle();
    }

    @Test
    public void downloadLandsInTheCacheFolderAndStartsThePlayer() {
        String url = url("tone.wav");
        PendingIntent play = PendingIntent.getService(app, 1,
                new Intent(X + "audio.action.PLAY", null, app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        // The screen's download-and-play with the service bound
        assertTrue(service.startDownload(url, false, true, play));
        assertEquals(QUEUED, service.audioCacheMap.getState(url));
        // Host's part, stopping before the player's start is handed on
        Robolectric.buildIntentService(FileDownloader.class, shadowOf(app).getNextStartedService()).create().handleIntent();
        // The FileDownloader intent the service started was run by hand just above; idling the
        // main looper delivers its result, and only after that is the PLAY intent started.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(service.getItemPath(url));
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_MUSIC), file.getParentFile());
        // The saved file's length must equal the bytes StandInServer.wav(8000, 440) gives.
        assertEquals(StandInServer.wav(8000, 440).length, file.length());
        assertEquals(DOWNLOADED, service.audioCacheMap.getState(url));
        assertEquals(asList("DOWNLOADED"), broadcasts);
        Intent started = shadowOf(app).getNextStartedService();
        // The pending intent passed to startDownload is what starts AudioService with PLAY.
        assertEquals(X + "audio.action.PLAY", started.getAction());
        assertEquals(AudioService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() {
        String url = url("tone.wav");
        download(url);
        File file = new File(service.getItemPath(url));
        assertTrue(file.exists());

        app.startService(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", url));
        host.settle();
        assertFalse(file.exists());
        // After the delete the entry reads READY and the item is not available, with DELETED
        // following DOWNLOADED.
        assertEquals(READY, service.audioCacheMap.getState(url));
        assertFalse(service.isItemAvailable(url));
        assertEquals(asList("DOWNLOADED", "DELETED"), broadcasts);
    }

    @Test
    public void savedCacheLoadsInANewServiceInstance() throws Exception {
        service.selectCache(SHARED, false);
        String url = url("tone.wav");
        download(url);
        app.startService(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        host.settle();
        // No file yet when the cache was opened, then the save after the download and the one asked
        assertEquals(asList("ERROR", "DOWNLOADED", "SAVED", "SAVED"), broadcasts);
        String path = service.getItemPath(url);
        // Destroying the service and clearing the registered map leaves only the saved file, so
        // the fresh instance has to read it back with LOAD_CACHE.
        service.onDestroy();

        AudioCacheService.registerCacheMap(SHARED, null);
        AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", SHARED), 0, 1);
        host.settle();
        // The loaded file is selected so audioCacheMap is the map read back.
        fresh.selectCache(SHARED, false);
        assertEquals(DOWNLOADED, fresh.audioCacheMap.getState(url));
        assertTrue(fresh.isItemAvailable(url));
        // The same state and path as before show the entry came back through the file.
        assertEquals(path, fresh.getItemPath(url));
        fresh.onDestroy();
    }

    @Test
    public void aCachedFileIsNotFetchedAgainAndNothingStartsOffline() {
        String url = url("tone.wav");
        download(url);
        download(url);
        // The second request for the same URL gives ALREADY_IN_CACHE instead of a second
        // DOWNLOADED, and leaves the entry READY with the foreground stopped.
        assertEquals(asList("DOWNLOADED", "ALREADY_IN_CACHE"), broadcasts);
        assertEquals(READY, service.audioCacheMap.getState(url));
        assertTrue(shadowOf(service).isForegroundStopped());

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With the active network disconnected, startDownload refuses a new URL: it returns false,
        // adds no entry and starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        String other = url("other.wav");
        assertFalse(service.startDownload(other, false, false, null));
        assertFalse(service.hasItem(other));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        // deleteItem also returns false here, and the cached file stays on disk.
        assertFalse(service.deleteItem(url));
        assertTrue(new File(service.getItemPath(url)).exists());
    }

    @Test
    public void aRefusedTypeOrACancelLeavesNoFile() {
        String page = url("page.html");
        download(page);
        // The server's page.html ends in ERROR, with no file left and one ERROR broadcast.
        assertEquals(ERROR, service.audioCacheMap.getState(page));
        assertFalse(new File(service.getItemPath(page)).exists());
        assertEquals(asList("ERROR"), broadcasts);

        String url = url("tone.wav");
        assertTrue(service.downloadItem(url));
        // The screen's cancel, which the device hands to onStartCommand while the download waits
        Intent cancel = new Intent(X + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(X + "extra.FROM_URI", url).putExtra(X + "extra.TIMESTAMP", System.currentTimeMillis());
        // onStartCommand is called directly on a built FileDownloader whose intent is never
        // handled, as a cancel arriving while the download waits.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        host.settle();
        assertEquals(CANCELLED, service.audioCacheMap.getState(url));
        assertFalse(new File(service.getItemPath(url)).exists());
        // The cancel leaves CANCELLED and no file, and adds no broadcast after the earlier ERROR.
        assertEquals(asList("ERROR"), broadcasts);
    }

    @Test
    public void aDownloadFailingAfterTheCacheChangedIsNoLongerPending() {
        service.selectCache(OLD, false);
        host.settle();
        String page = url("page.html");
        assertTrue(service.downloadItem(page));
        // The screen opens the shared file while the download waits; the server then refuses it
        service.selectCache(SHARED, false);
        host.settle();
        // After the switch and settle, the foreground is stopped and the shared cache holds no
        // entry for the page.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(service.hasItem(page));

        assertTrue(service.downloadItem(page));
        // A second request for the page is accepted and QUEUED in the shared cache, so the earlier
        // failure left nothing pending there.
        assertEquals(QUEUED, service.audioCacheMap.getState(page));
    }

    @Test
    public void anOlderCacheFileIsMergedIntoTheOpenOneAndDeleted() {
        String old = url("old.wav");
        service.selectCache(OLD, false);
        download(old);
        // The app started again: no maps in memory, the shared file open with a track of its own
        AudioCacheService.registerCacheMap(OLD, null);
        // OLD's map was cleared from memory just above, and closing it leaves only its file for
        // the loader to read.
        service.closeCache(OLD);
        service.selectCache(SHARED, false);
        String url = url("tone.wav");
        download(url);
        broadcasts.clear();

        // As the screen does once bound
        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", OLD)
                .putExtra(X + "extra.MERGE_AND_DELETE", true));
        host.settle();
        // The open map now holds both entries, OLD's audio file stays, and OLD's own cache file is
        // gone and reported as not found.
        assertEquals(DOWNLOADED, service.audioCacheMap.getState(old));
        assertEquals(DOWNLOADED, service.audioCacheMap.getState(url));
        assertTrue(new File(service.getItemPath(old)).exists());
        assertFalse(app.getFileStreamPath(OLD).exists());
        assertTrue(AudioCacheService.isNotFound(app, OLD));
        assertEquals(asList("LOADED"), broadcasts);
    }

    @Test
    public void aDownloadEndingAfterItsCacheFileClosedIsRecordedThere() throws Exception {
        service.selectCache(OLD, false);
        host.settle();
        String url = url("tone.wav");
        service.downloadItem(url);
        // The screen opens the shared file while the download waits
        service.saveCache(OLD);
        service.closeCache(OLD);
        service.selectCache(SHARED, false);
        host.settle();

        // The finished download is absent from the shared cache that is now open.
        assertFalse(service.hasItem(url));
        // Reading OLD's file back shows the download recorded there as DOWNLOADED, with its file
        // present.
        AudioCacheMap saved = AudioCacheLoader.read(app, OLD);
        assertEquals(DOWNLOADED, saved.getState(url));
        assertTrue(new File(saved.getPath(url)).exists());
        assertTrue(broadcasts.contains("DOWNLOADED"));
    }
}
