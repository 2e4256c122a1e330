/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * through LocalBroadcastManager. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions.
 * Each step writes a PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * other components can poll it through the static getStatus helpers. The static currentPlaylist
 * passes work between steps: LOAD and EXPAND set it when they broadcast, and EXPAND and SAVE read
 * it. A CANCEL intent is caught in onStartCommand on the main thread before it is queued, and
 * marks the active loader or expander so the worker reports a cancelled status.
 */
package com.cynelor.laguratihpurwasih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio568329_PlaylistManager extends IntentService {
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Mirrors the last value written to preferences; the broadcast helpers read it to fill the
     * STATUS extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent; LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives this service instance and is shared with other classes through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio568329_PlaylistManager() {
        super("Audio568329_PlaylistManager");

        // This initial value is held only in memory; preferences keep whatever was last written
        // until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // Same preferences file that getStatus reads. commit writes synchronously, so a poll made
        // after this returns sees the new status.
        SharedPreferences sharedPreferences = getSharedPreferences("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager",
                                                                  Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS",
                                 status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads preferences rather than the field, so callers need only a context, not the service
     * instance. It returns UNKNOWN when nothing was written yet. setStatus stores enum names, so
     * valueOf gets a valid constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager",
                                                                           Context.MODE_PRIVATE);
        if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
                                                                        PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        boolean isExpanding = false;
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING) {
            isExpanding = true;
        }

        return isExpanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean isLoadingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            isLoadingOrExpanding = true;
        }

        return isLoadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean isSavingOrExpanding = false;
        PlaylistStatus status = getStatus(context);

        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            isSavingOrExpanding = true;
        }

        return isSavingOrExpanding;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Prefix for the broadcast actions; each broadcast appends a suffix such as "broadcast.ERROR"
     * to it.
     */
    public static String getActionPrefix() {
        return "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here rather than in the constructor because the service's context is attached
        // only by onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // This runs on the main thread as each intent arrives, so a CANCEL takes effect while the
        // worker is still busy with an earlier intent.
        if ((intent != null) && "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            // stopSelf ends the service, which leads to onDestroy below.
            stopSelf();
        }

        // CANCEL is still passed on to IntentService, which queues it; onHandleIntent treats it as
        // a no-op.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is not cancelled on destroy. Otherwise a loader
        // still LOADING or SAVING is marked CANCELLED.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistLoader != null) &&
            ((playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.LOADING) || (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.SAVING))) {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // Only a PENDING or RUNNING expander is cancelled; a finished one is left as is.
        if ((playlistExpander != null) && ((playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing. createLoadIntent
                // sends 0, which loadPlaylist treats as no age limit.
                final long maxAgeInMilliSeconds = intent.getLongExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                                      1000 * 60 * 60 * 24); // default set to 1 day

                // A null or empty filename gives ERROR_LOADING without touching storage.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                                                           maxAgeInMilliSeconds);

                    // Cancellation from any source wins over the load result, so even a
                    // successfully loaded playlist is reported as CANCELLED_LOADING.
                    if (cancelled ||
                        ((playlistLoader != null) && playlistLoader.isCancelled()) ||
                        ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename,
                                       null);
                    } else if (loadedPlaylist != null) {
                        broadcastPlaylistLoaded(loadedPlaylist,
                                                filename);
                    } else {
                        // The status extra carries whatever loadPlaylist left, e.g. STALE or
                        // NOT_FOUND, or ERROR_LOADING after a failed read.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename,
                                   null);
                }
            } else if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The playlist to expand is the static current one, set by an earlier LOAD or by
                // setCurrentPlaylist. The intent supplies only resource ids of string arrays.
                Playlist playlistToExpand = getCurrentPlaylist();

                if (playlistToExpand != null) {
                    String playlistId = null;
                    Playlist expandedPlaylist = null;
                    Resources resources;

                    playlistId = playlistToExpand.id;

                    int filesResId = intent.getIntExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILES_RES_ID",
                                                        0);
                    int titlesResId = intent.getIntExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.TITLES_RES_ID",
                                                         0);
                    int descriptionsResId = intent.getIntExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                               0);
                    int trackTypesResId = intent.getIntExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                             0);
                    String saveAsFilename = intent.getStringExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag extra and a non-empty filename. A null filename
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = ("".equals(saveAsFilename)) ? false : intent.getBooleanExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                                                                                                false);

                    // An earlier CANCEL stops EXPAND before any work; the return skips the result
                    // handling below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        if ((resources = getResources()) != null) {
                            // Stored in the field before building so that onStartCommand and
                            // onDestroy can cancel it during addTracks and build.
                            playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                                                             playlistToExpand.title);

                            if (playlistExpander != null) {
                                // The four arrays go to addTracks in this order, and build()
                                // returns the expanded playlist.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = playlistToExpand.description;
                                playlistExpander.author = playlistToExpand.author;
                                playlistExpander.imageUrl = playlistToExpand.imageUrl;
                                playlistExpander.category = playlistToExpand.category;

                                expandedPlaylist = playlistExpander.addTracks(files,
                                                                              titles,
                                                                              descriptions,
                                                                              types).build();
                            }
                        }
                    }

                    // A cancel during building wins: any expanded playlist is dropped and
                    // CANCELLED_EXPANDING is reported instead.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist that the broadcast carries and
                        // stores.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcastPlaylistExpanded also makes the expanded playlist the current
                        // one, so a later SAVE or EXPAND works on it.
                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving comes after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING, each with its own broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist,
                                         saveAsFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null,
                                       playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null,
                                   null);
                }
            } else if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                Playlist playlistToSave = getCurrentPlaylist();
                final String filename = intent.getStringExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME");

                // A null current playlist or a missing filename makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlistToSave,
                             filename);
            } else if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.CANCEL".equals(action)) {
                // do nothing
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh; otherwise it returns null and
     * leaves a status explaining why. The new loader is kept in playlistLoader so a cancel can
     * reach it.
     */
    private Playlist loadPlaylist(String filename,
                                  long maxAgeInMilliSeconds) {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistFile();

        if (playlistLoader != null) {
            try {
                long dateModifiedInMilliSeconds = 0;
                long now = System.currentTimeMillis();

                playlistLoader.load(this,
                                    filename);

                if (playlistLoader.isCancelled() ||
                    (playlistLoader.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
                    // A failed read is an ERROR_LOADING; the caller reports a cancelled one.
                    if (!playlistLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return loadedPlaylist;
                } else {
                    dateModifiedInMilliSeconds = playlistLoader.lastModified;
                }

                // Example: now 10,000 and lastModified 4,000 give age 6,000; with a maximum of
                // 5,000 the file is STALE. A negative age, from a timestamp in the future, is also
                // STALE unless the maximum is 0 or less.
                long age = now - dateModifiedInMilliSeconds;
                if ((maxAgeInMilliSeconds <= 0) ||
                    ((age >= 0) && (age <= maxAgeInMilliSeconds))) {
                    loadedPlaylist = new Playlist(playlistLoader,
                                                  this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before the caller checks for cancellation.
                    AudioService.onPlaylistLoaded(loadedPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                    return loadedPlaylist;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlistToSave,
                              String filename) {
        if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wraps the playlist in a PlaylistFile held in playlistLoader; onDestroy does not cancel
        // it while the status is SAVING.
        playlistLoader = new Playlist.PlaylistFile(playlistToSave);

        if (playlistLoader == null) {
            return;
        }

        try {
            playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.SAVING;
            DataOutputStream dos = null;

            try {
                // openFileOutput with MODE_PRIVATE writes to the app's private files directory and
                // replaces any existing file of that name.
                dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
                                                                                   MODE_PRIVATE)));
                playlistLoader.write(dos);
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.SAVED;
            } catch (IOException e) {
                playlistLoader.state = Playlist.PlaylistFile.PlaylistFileState.FAILED;
                // Rethrown so the outer catch sets ERROR_SAVING and broadcasts it. The finally
                // block still flushes and closes the stream, closing it even when the flush fails.
                throw e;
            } finally {
                if (dos != null) {
                    try {
                        dos.flush();
                    } finally {
                        dos.close();
                    }
                }
            }

            // Reached only after the stream was written, flushed and closed without an exception;
            // a failed close still ends in ERROR_SAVING.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,
                           null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();

        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                              filename);

        broadcaster.sendBroadcast(savedIntent);
    }

    private void broadcastPlaylistLoaded(Playlist playlistToBroadcast,
                                         String filename) {
        if (playlistToBroadcast != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before sending, so a receiver that calls getCurrentPlaylist sees the new
            // playlist.
            setCurrentPlaylist(playlistToBroadcast);

            loadedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                                  filename);
            loadedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.PLAYLIST_ID",
                                  playlistToBroadcast.id);

            broadcaster.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlistToBroadcast) {
        if (playlistToBroadcast != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

            setCurrentPlaylist(playlistToBroadcast);

            expandedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.PLAYLIST_ID",
                                  playlistToBroadcast.id);

            broadcaster.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status loadPlaylist left behind, so receivers can tell STALE from NOT_FOUND
        // or ERROR_LOADING.
        notLoadedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.STATUS",
                                 status.name());
        notLoadedIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                                 filename);

        broadcaster.sendBroadcast(notLoadedIntent);
    }

    private void broadcastError(String filename,
                                String playlistId) {
        Intent errorIntent = new Intent();

        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always present, but FILENAME and PLAYLIST_ID are added only when non-null, so
        // receivers must allow for either to be missing.
        errorIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.STATUS",
                             status.name());

        if (filename != null) {
            errorIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                                 filename);
        }

        if (playlistId != null) {
            errorIntent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.PLAYLIST_ID",
                                 playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Builds an explicit LOAD intent for this service. A maximum age of 0 turns off the staleness
     * check, so any readable file counts as fresh.
     */
    static Intent createLoadIntent(Context context,
                                   String filename) {
        Intent playlistManager = new Intent("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.LOAD",
                                            null,
                                            context,
                                            Audio568329_PlaylistManager.class);
        playlistManager.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                                 filename);
        playlistManager.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                 0L);

        return playlistManager;
    }
}
