/*
 * Runs a screen that lists audio tracks and drives their playback through a bound AudioService,
 * with a seek bar, play, pause, previous and next controls, and shuffle and repeat toggles. The
 * playlist is either built at once from resource arrays or loaded, expanded and saved by
 * Audio568329_PlaylistManager, whose results come back as local broadcasts that replace the shared
 * playlist field and push it to the service. onCreate sets up views and starts the playlist load,
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters. A per-track context menu sets ringtones through a permission chain kept in
 * pendingType and pendingTrack, shares tracks, manages cache downloads and opens a track info
 * dialog filled by background metadata tasks.
 */
package com.cynelor.laguratihpurwasih;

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
import android.media.MediaMetadataRetriever;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener; refreshList passes this for both roles when it creates the TrackListAdapter, so
 * list taps reach onTrackClicked and long presses reach onCreateTrackMenu.
 */
public class Audio568329 extends AndromoActivity implements View.OnClickListener,
        TrackListAdapter.TrackClickListener,
        TrackListAdapter.TrackMenuListener {
    // Dialog ids
    static final int SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog runs on every showDialog, which is where the info lookup for
     * GET_TRACK_INFO actually starts.
     */
    static final int GET_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult. It is kept
     * apart from the storage permission request codes 1 to 3, which requestSetSound takes from the
     * sound type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Context menu groups
    private static final int RINGTONE_GROUP = 1;
    /**
     * Group ids for context menu items. The item id of each entry is the track index, so
     * onContextItemSelected can recover the track from getItemId alone.
     */
    private static final int NOTIFICATION_GROUP = 2;
    private static final int ALARM_GROUP = 3;
    private static final int SHARE_GROUP = 4;
    private static final int AUDIO_INFO_GROUP = 6;
    /**
     * onCreateTrackMenu here adds items only from the info, ringtone, notification, alarm and
     * share groups; the download, play, pause, stop, restart and delete ids are still handled in
     * onContextItemSelected for any menu that carries them.
     */
    private static final int DOWNLOAD_PLAY_GROUP = 11;
    private static final int DOWNLOAD_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_GROUP = 13;
    private static final int PLAY_GROUP = 14;
    private static final int PLAY_CACHED_GROUP = 15;
    private static final int PAUSE_GROUP = 16;
    private static final int STOP_GROUP = 17;
    private static final int RESTART_GROUP = 18;
    private static final int DELETE_GROUP = 19;

    // Saved state keys
    private static final String SAVED_STATE_SHOWING_INFO = "ShowingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open info
     * dialog, a pending lookup, the title text and the refresh flags survive recreation.
     */
    private static final String SAVED_STATE_BAD_HTML = "LastBad7Html";
    private static final String SAVED_STATE_INFO_TRACK = "GettingTrackInfo";
    private static final String SAVED_STATE_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_NEED_REFRESH = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Intent extra holding a track index to start playing once both the service and the playlist
     * are ready; onCreate reads it with a default of -1, meaning no auto-play.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this class; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();
    /**
     * Background color of the controls bar, taken from the toolbar swatch in onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text put in the title view, recorded even when the view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite it, and it is saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Service reference taken from the binder on connect. Most calls test it for null first, since
     * it stays null until the connection arrives and is cleared in onDestroy.
     */
    private AudioService audioService;
    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop; the null test in onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    /**
     * Set when the cache service connects. Several menu actions call it directly when it is set
     * and otherwise start AudioCacheService with an equivalent intent.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync in progress stops checking items once the screen
     * is hidden.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is reset to 0 whenever new info is shown,
     * saved while the dialog is open, and applied after layout by a posted scrollTo in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * trackTitle through trackDescription hold the text shown in the info dialog. setTrackInfo
     * fills them and the metadata callback may overwrite title, album, artist and year; an empty
     * or null field hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being looked up. Non-null means a lookup is pending: it is saved as a
     * parcelable, and onCreate treats it as a lookup to resume when choosing the playlist load
     * age.
     */
    AudioItem infoItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Path of the last stream whose metadata lookup returned nothing; later lookups for that same
     * path skip the network and show the item's own fields. It is set from the task listener, so
     * it is volatile for visibility between threads.
     */
    volatile String lastBadHtml;
    String errorMessage;

    /**
     * True when the playlist comes from the playlist manager rather than straight from resource
     * arrays. It gates saving in onStop and reloading in onRestart, and it is restored from saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and playlist are both ready; it is cleared
     * after one use so the start happens once.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress. It is null before the menu
     * is built and when the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress should show before the menu existed; onCreateOptionsMenu starts it
     * once refreshItem is available.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist
     * comes from the manager.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog is open. The dialog's buttons clear it, and it decides
     * whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It may be replaced by the service's instance on connect when
     * both are the same list, so changes to the current index are seen by both.
     */
    private Playlist playlist;
    private AudioCacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 when absent.
     * Share text uses it to look up the activity title as a fallback.
     */
    int activityIndex = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission
     * result. Both are -1 when nothing is pending and are reset after each grant, refusal or
     * cancel.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Reloaded from PodcastPreferences each time the screen starts.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast is kept and reused so a new message replaces the text of the last one instead of
     * queueing another toast.
     */
    private Toast toast = null;
    /**
     * Tints for active and inactive control icons; applyToolbarColors replaces both from the theme
     * or the toolbar swatch.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Binding is tracked by two flags: serviceBinding stops onStart from binding again while a
     * bind is in flight, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries and the share action; each is tested when the menu is
     * built and again when an item is picked.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Phase of the paused-time blink: true means the next blinker run makes the current time
     * visible.
     */
    private boolean showTimeNext = false;
    /**
     * Created with the activity, so posts made from task callbacks run dialog changes on the
     * thread that owns the activity.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent to auto-play; reset to -1 after it is acted on.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is read from its serviceRef; the
            // result can be null, which every later use here checks.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateControls();
            isDebugLogging();
            // A paused service on this same playlist makes the elapsed time blink, matching what
            // the Paused broadcast does while the screen is open.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist that isSame as ours, its
                // instance is adopted and handed to the adapter so both share one current index; a
                // different list is left alone because the service is playing something else. An
                // empty service playlist receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSame(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.resumePosition = 0;
                        audioService.setCachingEnabled(isCachingEnabled());
                        isCachingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setCachingEnabled(isCachingEnabled());
                }
                isCachingEnabled();
                // The launch intent's track wins over playFirstPending; both are cleared so the
                // start runs only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
            // Indicator tints are set after the playlist is reconciled, reading the stored shuffle
            // and repeat modes.
            updateIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Points the cache service at the shared audio_cache.dat file. When another file is open, it
     * is saved and closed before the switch; a service with no current filename, or no map at all,
     * simply selects it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService service = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                if (service.audioCacheMap != null) {
                    if (!cacheFilename.equals(service.currentFilename)) {
                        if (service.currentFilename == null || service.currentFilename.length() <= 0) {
                            service.selectCache(cacheFilename, true);
                        } else {
                            service.saveCache(service.currentFilename);
                            service.closeCache(service.currentFilename);
                            service.selectCache(cacheFilename, false);
                        }
                    }
                } else {
                    service.selectCache(cacheFilename, false);
                }
            }
            // The activity's own cache file, when it exists and is not the open file, is handed to
            // AudioCacheLoader with MERGE_AND_DELETE, so its entries move into the shared cache
            // and the separate file is removed.
            String activityCacheFilename = "Audio568329_cache.dat";
            if (activityCacheFilename.length() > 0
                    && !AudioCacheService.isNotFound(service, activityCacheFilename)
                    && !activityCacheFilename.equals(service.currentFilename)) {
                // Merge the activity's own cache into the shared one
                Intent intent = new Intent(service, AudioCacheLoader.class);
                intent.putExtra("com.cynelor.laguratihpurwasih.extra.FILENAME", activityCacheFilename);
                intent.putExtra("com.cynelor.laguratihpurwasih.extra.MERGE_AND_DELETE", true);
                service.startService(intent);
            }
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheHelper = null;
            isCachingEnabled();
        }
    };

    // Blinks the current time while paused
    private PeriodicTask blinker = new PeriodicTask(new Runnable() {
        // Each run flips the current time view between visible and invisible, so two runs make one
        // full blink; stopBlinking restores visibility so the time is not left hidden.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (showTimeNext) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                showTimeNext = !showTimeNext;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position once a second while it plays; the runnable reposts itself
            // only when isPlaying is true, so the loop ends on pause or stop until updateControls
            // starts it again. A position of -1 means unknown and shows as 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isDebugLogging();
            }
        }
    };

    /**
     * Fixed switches: control refresh and the now-playing title are on, debug logging and caching
     * are off, so every setCachingEnabled call in this class ends up passing false.
     */
    private static boolean shouldRefreshControls() {
        return true;
    }

    private static boolean isDebugLogging() {
        return false;
    }

    private static boolean shouldShowNowPlaying() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Builds the share text. It holds the title, then in parentheses whichever of author, composer
     * and year are set, comma separated, then the link path. For example, title "Song", author "A"
     * and year "1999" give "Song (A, 1999)" inside the listening_to string. Without a title the
     * path alone is used. With neither, the text is empty, so callers fall back to the title.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String author = item.author;
                String composer = item.composer;
                String year = item.year;
                boolean hasAuthor = (author != null && author.length() > 0);
                boolean hasComposer = (composer != null && composer.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Example: author "A" and year "1999" with no composer give " (A, 1999)"; composer
                // "C" alone gives " (C)".
                if (hasAuthor || hasComposer || hasYear) {
                    text += " (";
                    if (hasAuthor) {
                        text += author;
                        if (hasComposer) {
                            text += ", " + composer;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasComposer) {
                        text += composer;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // A track that hasLink gets its path appended after a space, so the shared text
                // carries where the track can be found as well as its title.
                if (item.hasLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.path;
                }
            } else {
                String path = item.path;
                if (path != null && path.length() > 0) {
                    text = item.path;
                }
            }
        }
        // Wrapping happens only for non-empty text, so an empty result stays empty and callers can
        // test its length to pick their fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * The sound type doubles as the permission request code, so onRequestPermissionsResult cases
     * 1, 2 and 3 map back to ringtone, notification and alarm. A rationale dialog is shown first
     * when the platform asks for one; when storage access is already granted, the sound is set at
     * once and the pending values are cleared.
     */
    private void requestSetSound(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is used here rather than type because the
                                        // dialog answers later; it still holds the same value
                                        // stored above.
                                        ActivityCompat.requestPermissions(Audio568329.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Types other than 1, 2 or 3 set nothing, yet the pending values are still cleared
            // below.
            switch (type) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed as the age
     * limit for the saved copy. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.LOAD", null,
                this, Audio568329_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                "Audio568329_playlist.json");
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * With stream info, the title gains the current song after a blank line, and the details
     * become five lines: online status, current and unique listeners, peak, maximum and bitrate.
     * Example: title "Radio" and song "X" give "Radio", an empty line, then "X". Artist, album and
     * year are cleared so only the metadata callback can set them.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String details;
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackTitle = info.getCurrentSong().length() > 0
                    ? item.title + separator + separator + info.getCurrentSong() : item.title;
            details = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
        } else {
            trackTitle = item.title;
            details = "";
        }
        trackShoutcast = details;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Clears the lookup state and posts the dialog work to the handler, so it also works when
     * called from a task listener. The progress dialog is removed before the info dialog is shown,
     * and the scroll resets to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNotLastBadHtml(item.path);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current icon and gets the active tint; SEQUENTIAL resets the icon and gets
     * the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, reshuffling
     * when turning shuffle on, then stores the mode name under PLAYLIST_MODE, where getShuffleMode
     * reads it. commit writes synchronously before the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: a local shuffle order of 10 entries copies onto a service playlist with
                // 10 items, so both play in the same order; with 12 service items the service
                // shuffles on its own. A null or empty service item list also takes the copy.
                boolean copied = false;
                // Reuse this list's shuffle order when it fits the service's playlist
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK uses the repeat-one icon; the
     * tint applied after the switch decides active or inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, updates the icon and stores the mode
     * name under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One listener serves both buttons, so callers switch on which; the cancel listener covers
     * back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener);
        builder.setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only when the service is on this
     * screen's playlist, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True when url is non-null and differs from the last stream whose lookup failed.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Stores the pending request and offers the system write-settings screen. Its result comes
     * back to onActivityResult under REQUEST_WRITE_SETTINGS, which resumes with requestSetSound;
     * declining or cancelling clears the pending values.
     */
    private void requestWriteSettings(int type, int trackIndex) {
        pendingType = type;
        pendingTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Hands newPlaylist to the service while keeping its place. When the service holds a playlist
     * that differs from ours, the new one must be the same list, or the service is left untouched;
     * the track being played is then located in the new list so its current index matches.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // samePlaylist stays true when ours is the service's own instance, or when every
                // field below compares equal; then no index search is needed.
                boolean samePlaylist = true;
                if (playlist != current) {
                    if (playlist != null) {
                        Playlist other = playlist;
                        if (!ObjectUtils.equal(current.source, other.source)
                                || !ObjectUtils.equal(current.id, other.id)
                                || !ObjectUtils.equal(current.owner, other.owner)
                                || !ObjectUtils.equal(current.audioFolder, other.audioFolder)
                                || !ObjectUtils.equal(current.shuffleMode, other.shuffleMode)
                                || !ObjectUtils.equal(current.flags, other.flags)
                                || !ObjectUtils.equal(current.repeatMode, other.repeatMode)
                                || !ObjectUtils.equal(current.extras, other.extras)
                                || !ObjectUtils.equal(current.items, other.items)
                                || !ObjectUtils.equal(current.shuffleOrder, other.shuffleOrder)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    if (!current.isSame(newPlaylist)) {
                        return;
                    }
                    // Find the track the service is playing in the new playlist
                    int trackIndex = current.getCurrentIndex();
                    // The service's own index is kept when its item is the one playing. Otherwise
                    // the playing item is searched first by equals and then by a case-insensitive
                    // path. Example: the playing track moved from index 4 to 7 in the new list, so
                    // equals finds 7 and that becomes the current index.
                    if (trackIndex == -1
                            || !AudioItem.isSameTrack(current.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        trackIndex = -1;
                        if (playingItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (playingItem.equals(newPlaylist.items.get(n))) {
                                        trackIndex = n;
                                        break;
                                    }
                                }
                            }
                            if (trackIndex == -1) {
                                String path = playingItem.path;
                                if (newPlaylist.items != null && path != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (path.equalsIgnoreCase(newPlaylist.items.get(n).path)) {
                                            trackIndex = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An unmatched track leaves -1, which isValidIndex rejects, so the new list
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's player state, so the list shows playing or
                // paused correctly after the swap.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached also when the service had no playlist, which then simply receives the new
            // one; the resume position is reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; otherwise the shared toast is retitled and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was supplied, and the primary text color of the toolbar theme is
     * used; without that theme attribute the previous active color stays. The inactive color is
     * the theme's disabled variant of the active one, falling back to the same color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, themeId), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateIndicators later applies the
        // active tint for modes that are on.
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony present for ringtones. Each failure shows a long toast; otherwise
     * SetRingtoneService gets the item, the audio folder and the RingtoneManager type and does the
     * work.
     */
    private void setSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Streams have no fixed file to assign, so any sound type on a stream is
                    // refused with the type's name in the message.
                    if (item.type.isStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are still allowed on devices without telephony.
                    if (!isPhoneSupported() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.cynelor.laguratihpurwasih.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.cynelor.laguratihpurwasih.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.cynelor.laguratihpurwasih.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Finds the view once and keeps it; onStop does not clear this one, unlike the title view and
     * seek bar.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the current index and reads the item from the adapter's playlist. When a track and a
     * service are present, the play action with TRACK_INDEX is started. If the service is not
     * bound yet, the same intent is used to bind, and the connection callback updates the
     * controls; otherwise they update now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setCachingEnabled(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the RingtoneManager types ringtone, notification and alarm. Any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * statusText is recorded before the view lookup, so the text survives in saved state even when
     * the view is absent.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds a fresh playlist description with the stored modes and this class name and places it
     * in the manager's current-playlist slot. The manager then expands it from the resource arrays
     * and saves the JSON file. Refresh progress runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio568329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio568329/playlist_1008278_636870_568329";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio568329_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio568329_track_files);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio568329_track_titles);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio568329_track_descriptions);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio568329_track_types);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                "Audio568329_playlist.json");
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Creates the adapter on first use and afterwards swaps its playlist. The list then scrolls to
     * the row saved by saveListPosition in this activity's own preferences, so it reopens where
     * the user left it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackListAdapter(this, this, this, playlist));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            // Auto-play runs only when the service is stopped, or is paused on a different
            // playlist, because && binds tighter than ||; a service playing anything, or paused on
            // this list, keeps going. The pending index is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no auto-play and no play-first request, nothing further happens and the
                // flags stay as they are.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSame(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * Preferences file shared by name, holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which is per activity and keeps the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.cynelor.laguratihpurwasih.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode with OFF as the default. valueOf throws on a stored name that
     * is not a constant rather than returning null, so the playlist and service fallbacks are
     * reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode: the stored PLAYLIST_MODE name with SEQUENTIAL as the default,
     * and fallbacks only when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. The
     * player state and current track are stored with it when a playlist is present.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist()));
    }

    /**
     * Write-settings is a runtime grant only from API 23 on; earlier versions grant it at install,
     * so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as supported; only PHONE_TYPE_NONE, as on devices with no
     * phone radio, blocks ringtones.
     */
    private boolean isPhoneSupported() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the menu exists, only
     * progressPending is set and onCreateOptionsMenu starts it.
     */
    private void startRefreshing() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Start once the menu item exists
            pending = true;
        }
        progressPending = pending;
    }

    /**
     * Looks up the seek bar if it was dropped in onStop, then zeroes both the bar and the elapsed
     * time.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Collapses the progress view if shown and cancels any pending start.
     */
    private void stopRefreshing() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Looks up the seek bar again each time, since onStop drops it. When the service plays this
     * playlist, the bar is enabled, its maximum set to the duration, the position and times shown,
     * polling started while playing, and a seek listener attached. Otherwise the controls are
     * reset to a "no track" state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none was shown or it reads "no track", so
                    // error or status text set by broadcasts is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    // -1 means the position is unknown, which shows as 0:00; a -1 duration does
                    // the same below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each call attaches a fresh listener. Only user drags are sent as seeks, and only
                // while the service plays this list; the elapsed time follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            // Reached when no service is bound or it plays another list: the bar is disabled and
            // zeroed, both times read 0:00, the blink stops, and the list is redrawn so no row
            // shows as active.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, not the intent, so
     * it is stored there before the SAVE action starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.action.SAVE", null,
                this, Audio568329_PlaylistManager.class);
        intent.putExtra("com.cynelor.laguratihpurwasih.PlaylistManager.extra.FILENAME",
                "Audio568329_playlist.json");
        Audio568329_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps a second call from posting the runnable twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            PeriodicTask task = blinker;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.interval);
                task.running = true;
            }
        }
    }

    /**
     * Needs the time view to exist; it removes the pending run and restores visibility so the time
     * is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            PeriodicTask task = blinker;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads both modes from preferences and repaints their icons.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * A negative index means no row and is ignored.
     */
    @Override
    public final void onTrackClicked(int trackNum) {
        if (trackNum < 0) return;
        playTrack(trackNum);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Nothing is added for an invalid index. The track's index becomes each item's id, so the
     * selection handler needs no other state; ringtone also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int selectedItem) {
        if (playlist != null && playlist.isValidIndex(selectedItem)) {
            AudioItem item = playlist.getItem(selectedItem);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(AUDIO_INFO_GROUP, selectedItem, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneSupported()) {
                menu.add(RINGTONE_GROUP, selectedItem, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_GROUP, selectedItem, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_GROUP, selectedItem, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_GROUP, selectedItem, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio568329_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is checked by the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * On return from the write-settings screen, the grant is checked again: if granted, the stored
     * request continues into requestSetSound, which may still ask for storage access; otherwise
     * the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    requestSetSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play restarts the service on this playlist at its current index, or 0 when there is none.
     * Previous and next go through the service only when it plays this list; otherwise they just
     * move the local current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        serviceIntent.putExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);
                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null) startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.moveToPrevious();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.MoveReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Shuffle toggles between sequential and shuffle, and repeat cycles OFF,
                // ONE_TRACK, ALL_TRACKS, then OFF, each with a toast naming the new mode.
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to the superclass. Every group case that breaks
     * ends at the return true after the switch, so only unknown groups reach the superclass
     * through default.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedItem = item.getItemId();
        if (selectedItem != -1) {
            int groupId = item.getGroupId();
            if (groupId != AUDIO_INFO_GROUP) {
                switch (groupId) {
                    case RINGTONE_GROUP:
                        if (ringtoneEnabled) {
                            // Without write-settings access the user is sent to that screen first;
                            // with it, requestSetSound handles the storage permission step.
                            if (canWriteSettings()) {
                                requestSetSound(1, selectedItem);
                            } else {
                                requestWriteSettings(1, selectedItem);
                            }
                            return true;
                        }
                        break;
                    case NOTIFICATION_GROUP:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(2, selectedItem);
                            } else {
                                requestWriteSettings(2, selectedItem);
                            }
                            return true;
                        }
                        break;
                    case ALARM_GROUP:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestSetSound(3, selectedItem);
                            } else {
                                requestWriteSettings(3, selectedItem);
                            }
                            return true;
                        }
                        break;
                    // Share text comes from getNowPlayingText, and an empty result falls back to
                    // "listening to" plus the activity title.
                    case SHARE_GROUP:
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(selectedItem);
                                if (audioItem != null) {
                                    String nowPlayingText = getNowPlayingText(audioItem);
                                    String text = nowPlayingText.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityTitles.getTitle(this, activityIndex))
                                            : nowPlayingText;
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    // Download-then-play applies only to cacheable non-stream items. A
                    // PendingIntent carrying the track index, playlist id, manager prefix, title
                    // and a pending playlist-load intent is given to the cache service to fire
                    // once the download finishes.
                    case DOWNLOAD_PLAY_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                                // Each PendingIntent takes a new request code from
                                // RequestCodes.next(), since PendingIntents that differ only in
                                // extras would otherwise share one identity.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("com.cynelor.laguratihpurwasih.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX", selectedItem);
                                playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio568329_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio568329_PlaylistManager.createLoadIntent(this,
                                        "Audio568329_playlist.json");
                                playIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingPlay != null) {
                                    // A bound cache service starts the download directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY and the same
                                    // PendingIntent reaches it.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.path, false, true, pendingPlay);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.cynelor.laguratihpurwasih.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI",
                                                audioItem.path);
                                        downloadIntent.putExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY_INTENT",
                                                pendingPlay);
                                        startService(downloadIntent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break;
                    case DOWNLOAD_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(audioItem.path);
                                    return true;
                                }
                                Intent i = new Intent("com.cynelor.laguratihpurwasih.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", audioItem.path);
                                i.putExtra("com.cynelor.laguratihpurwasih.extra.AUTOPLAY", false);
                                startService(i);
                                return true;
                            }
                        }
                        break;
                    // Cancelling needs a bound cache service and applies only to items QUEUED or
                    // DOWNLOADING; the CANCEL goes to FileDownloader with the URI, a timestamp and
                    // the current cache filename.
                    case CANCEL_DOWNLOAD_GROUP:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                AudioCacheService service = audioCacheService;
                                String uri = audioItem.path;
                                if (service.audioCacheMap != null && uri != null && uri.length() > 0) {
                                    CacheItem.CacheItemState state = service.audioCacheMap.getState(uri);
                                    if (state == CacheItem.CacheItemState.QUEUED
                                            || state == CacheItem.CacheItemState.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.cynelor.laguratihpurwasih.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.cynelor.laguratihpurwasih.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.cynelor.laguratihpurwasih.extra.AUDIO_CACHE_FILENAME",
                                                service.currentFilename);
                                        service.startService(cancelIntent);
                                        return true;
                                    }
                                }
                            }
                        }
                        break;
                    // Both play groups start the track the same way through playTrack.
                    case PLAY_GROUP:
                    case PLAY_CACHED_GROUP:
                        playTrack(selectedItem);
                        getEventAction();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause and stop act only on the current track of the playlist the service is
                    // playing; any other row falls through with nothing sent.
                    case PAUSE_GROUP:
                        if (audioService != null && playlist != null
                                && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedItem)) {
                            audioService.resumePosition = 0;
                            audioService.setCachingEnabled(false);
                            Intent i = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                        break;
                    case STOP_GROUP:
                        if (audioService != null && playlist != null
                                && playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedItem)) {
                            audioService.resumePosition = 0;
                            audioService.setCachingEnabled(false);
                            Intent i = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(i);
                            return true;
                        }
                        break;
                    // Restart sets the saved playback position to 0 in the cache; for the current
                    // track it also seeks the player to 0. The rows are redrawn when something
                    // changed.
                    case RESTART_GROUP:
                        if (audioService != null && playlist != null) {
                            boolean modified = false;
                            if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrentTrack(selectedItem)) {
                                audioService.resumePosition = 0;
                                audioService.setCachingEnabled(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getTrackPath(selectedItem), 0);
                                }
                                modified = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackPath(selectedItem), 0);
                                modified = true;
                            }
                            if (modified) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    // Removes the track from the cache, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case DELETE_GROUP:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(selectedItem);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteItem(audioItem.path);
                                    return true;
                                }
                                Intent i = new Intent("com.cynelor.laguratihpurwasih.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.cynelor.laguratihpurwasih.extra.FROM_URI", audioItem.path);
                                startService(i);
                                return true;
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(selectedItem);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    infoItem = audioItem;
                    showDialog(GET_TRACK_INFO);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, list and activity index, restores saved state, then chooses the
     * playlist source: a manager load for expandable playlists, a playlist built at once from
     * resource arrays otherwise, or nothing new while the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve the local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio568329_activity_title);

        // The controls layout is inflated into its stub, and the stub is hidden if inflation
        // yields nothing.
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) button.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name must equal the package name, a dot and an array entry. Example: entry
        // "Audio568329" under package p matches "p.Audio568329". No match leaves -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);

            String currentFullClass = getClass().getName();
            String prefix = getPackageName() + ".";
            int index = -1;
            for (int i = 0, n = activityClasses.length; i < n; i++) {
                if (currentFullClass.equals(prefix + activityClasses[i])) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Check for a saved state and if so restore it
        boolean gettingTrackInfo = false;
        // Restoring statusText also puts it back into the title view at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_INFO);
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_BAD_HTML);
            infoItem = savedInstanceState.getParcelable(SAVED_STATE_INFO_TRACK);
            if (infoItem != null) gettingTrackInfo = true;
            trackTitle = savedInstanceState.getString(SAVED_STATE_INFO_TITLE);
            trackAlbum = savedInstanceState.getString(SAVED_STATE_INFO_ALBUM);
            trackArtist = savedInstanceState.getString(SAVED_STATE_INFO_ARTIST);
            trackYear = savedInstanceState.getString(SAVED_STATE_INFO_YEAR);
            trackShoutcast = savedInstanceState.getString(SAVED_STATE_INFO_SHOUTCAST);
            trackDescription = savedInstanceState.getString(SAVED_STATE_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(SAVED_STATE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            autoPlayTrack = startIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            startIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        playFirstPending = false;

        // A manager already loading or expanding will report by broadcast, so no second request is
        // made here.
        if (!Audio568329_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefresh = true;
                // The saved playlist may be up to one day old (86,400,000 ms); when an info dialog
                // or lookup is being restored, the age limit is 0 instead.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built in place from the four parallel resource
                // arrays of files, titles, descriptions and types, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio568329/playlist_1008278_636870_568329";
                expander.state = Playlist.PlaylistExpander.ExpanderState.FROM_RESOURCES;
                Resources res = getResources();
                expander.addTracks(res.getStringArray(R.array.Audio568329_track_files),
                        res.getStringArray(R.array.Audio568329_track_titles),
                        res.getStringArray(R.array.Audio568329_track_descriptions),
                        res.getStringArray(R.array.Audio568329_track_types));
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out again; refresh
            // progress shows when the busy job is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefresh = playlistExpandable;
            }
            if (Audio568329_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // Set the volume control stream so that the correct stream gets adjusted
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display ad
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        // Store the current screen rotation
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        // The display can be null, in which case the stored rotation stays -1.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply the default control colors
        applyToolbarColors(-1);
    }

    /**
     * Builds a dialog once per id; removeDialog forces a rebuild next time, and onPrepareDialog
     * fills the content each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        android.support.v7.app.AlertDialog.Builder builder;
        switch (id) {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset; OK and cancel both clear
            // showingTrackInfo.
            case SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            // Cancelling the progress dialog cancels the task, clears the lookup state and removes
            // the dialog so a later request builds and prepares it afresh.
            case GET_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item stays only when
     * needRefresh, and progress requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) startRefreshing();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
    }

    /**
     * Cancels any running lookup and drops the service reference, so later callbacks find it null.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for items handled here; shuffle items are applied and then also passed to the
     * superclass, and repeat items are handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Share text prefers the service's now-playing text, if it is not "no track", plus the
            // playing item's link path; otherwise the playlist's current item; otherwise the
            // activity title.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String metadataTitle = audioService.getNowPlayingText();
                    if (metadataTitle != null && metadataTitle.length() > 0 &&
                            (!metadataTitle.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, metadataTitle);
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += playingItem.path;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    nowPlaying = getNowPlayingText(playlistItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            ActivityTitles.getTitle(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio568329.this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // The list position is saved first so refreshList can scroll back after expansion
            // finishes.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                break;
            default:
                handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    /**
     * Saving the list position on pause keeps it even if the process is ended while in the
     * background.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the track fields each time it is shown, and for GET_TRACK_INFO
     * starts the lookup that suits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO:
                // For artist, album, year, stream details and description, an empty value hides
                // the heading, the divider and the text together, so no empty section shows.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id
                            .title_text);
                    if (titleText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            titleText.setText(trackTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id
                            .artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id
                            .shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id
                            .description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The scroll is posted because the new text is not laid out yet;
                            // scrolling at once would be clamped to the old content height.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Streams use StreamMetadataTask unless their path matches lastBadHtml, assets use
            // AssetMetadataTask on an opened file descriptor, and anything else uses
            // RemoteMetadataTask on the path. With no item, only the progress dialog is removed.
            case GET_TRACK_INFO:
                if (infoItem != null) {
                    final AudioItem finalItem = infoItem;
                    if (finalItem.type.isStream()) {
                        if (isNotLastBadHtml(finalItem.path)) {
                            infoItem = finalItem;
                            StreamMetadataTask.Listener streamListener = new StreamMetadataTask.Listener() {
                                @Override
                                public void onComplete(ShoutcastInfo info) {
                                    // A null result marks the path as bad so repeat requests skip
                                    // the network, and the dialog shows with the empty info
                                    // instead.
                                    if (info == null) {
                                        lastBadHtml = finalItem.path;
                                        info = ShoutcastInfo.empty();
                                    }
                                    showTrackInfo(finalItem, info);
                                }
                            };
                            StreamMetadataTask streamTask = new StreamMetadataTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{finalItem.path});
                            return;
                        }
                        // A known-bad stream shows the item's own title and description at once.
                        showTrackInfo(finalItem, ShoutcastInfo.empty());
                        return;
                    }
                    infoItem = finalItem;
                    MetadataRetrieverTask.Listener metadataListener =
                            new MetadataRetrieverTask.Listener() {
                                @Override
                                public void onComplete(final MediaMetadataRetriever retriever) {
                                    infoTask = null;
                                    infoItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GET_TRACK_INFO);
                                                setTrackInfo(finalItem, ShoutcastInfo.empty());
                                                if (retriever != null) {
                                                    String title = retriever.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_TITLE);
                                                    if (title != null && title.length() > 0) {
                                                        trackTitle = title;
                                                    }
                                                    trackAlbum = retriever.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_ALBUM);
                                                    trackArtist = retriever.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_ARTIST);
                                                    trackYear = retriever.extractMetadata(
                                                            MediaMetadataRetriever.METADATA_KEY_YEAR);
                                                }
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(SHOW_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            };
                    if (finalItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        infoTask = assetTask;
                        try {
                            String path = finalItem.path;
                            // A lookup restarted by a recreation may come before the playlist
                            // is loaded again; the asset then can't be found, as below.
                            String audioFolder = playlist != null ? playlist.audioFolder : null;
                            // Asset paths sit under the playlist's audio folder: folder "music"
                            // and path "a.mp3" open "music/a.mp3"; with no folder the path is used
                            // as is.
                            if (audioFolder != null && (!"".equals(audioFolder))) {
                                path = audioFolder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(path) });
                        } catch (IOException e) {
                            // A file that cannot be opened still produces the info dialog, with
                            // only the item's own fields.
                            e.printStackTrace();
                            infoTask = null;
                            infoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GET_TRACK_INFO);
                                        setTrackInfo(finalItem, ShoutcastInfo.empty());
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(SHOW_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        return;
                    }
                    RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[] { finalItem.path });
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GET_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes; the repeat id
     * starts at off and changes only for ONE_TRACK or ALL_TRACKS.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = ((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) item.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the sound types set by requestSetSound; a grant sets that sound for
     * pendingTrack. The pending values are cleared for every code, including those passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Expandable playlists are brought up to date on return: an EXPANDED status expands again and
     * a SAVED status reloads with a one-day age limit; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio568329_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending info item is saved only while a lookup runs, so onCreate can tell a lookup apart
     * from a closed dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (infoItem != null) {
            outState.putParcelable(SAVED_STATE_INFO_TRACK, infoItem);
        }
        outState.putString(SAVED_STATE_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_STATE_SHOWING_INFO, showingTrackInfo);
        // The scroll offset is saved only while the info dialog is showing; otherwise none is
        // saved and it restores as 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SAVED_STATE_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(SAVED_STATE_INFO_TITLE, trackTitle);
        outState.putString(SAVED_STATE_INFO_ALBUM, trackAlbum);
        outState.putString(SAVED_STATE_INFO_ARTIST, trackArtist);
        outState.putString(SAVED_STATE_INFO_YEAR, trackYear);
        outState.putString(SAVED_STATE_INFO_SHOUTCAST, trackShoutcast);
        outState.putString(SAVED_STATE_INFO_DESCRIPTION, trackDescription);

        outState.putBoolean(SAVED_STATE_START_PROGRESS, progressPending);
        outState.putBoolean(SAVED_STATE_NEED_REFRESH, needRefresh);
        outState.putBoolean(SAVED_STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds with the START action when not bound or binding; BIND_AUTO_CREATE creates the service
     * if needed. Each receiver is registered once and is null again after onStop, so each start
     * registers a fresh one. Controls are refreshed at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.cynelor.laguratihpurwasih.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.cynelor.laguratihpurwasih.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.cynelor.laguratihpurwasih.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.cynelor.laguratihpurwasih.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.cynelor.laguratihpurwasih.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.cynelor.laguratihpurwasih.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter(
                    "com.cynelor.laguratihpurwasih.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.cynelor.laguratihpurwasih.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction(
                    "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction(
                    "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction(
                    "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction(
                    "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        playlistManagerFilter);
            }
        }

        updateControls();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding it, then
     * stops the sync task, unbinds, unregisters every receiver and stops refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (!Audio568329_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding when bound or still binding. serviceBinding is reset with it so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so the next lookup finds the current ones.
        titleView = null;
        seekBar = null;
        stopRefreshing();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the title text color is applied
     * either way, and -1 there makes applyToolbarColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.cynelor.laguratihpurwasih.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.cynelor.laguratihpurwasih.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager results: a loaded or expanded playlist replaces the local one, a
     * failed load starts an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sharing is judged against the old local playlist before it is replaced. A
                // service with no playlist counts as sharing, since the && binds tighter than ||,
                // while a missing service or one playing another list does not.
                boolean sharesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)) {
                    sharesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored repeat and shuffle modes override those in the loaded playlist, so
                // user choices survive a reload.
                Playlist pl = Audio568329_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // Only when the service was on this list does it get the new instance, so
                    // playback of another list is not disturbed.
                    if (sharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    shouldRefreshControls();
                    updateControls();
                    isDebugLogging();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                    isCachingEnabled();
                }
                return;
            }
            // No saved copy was usable, so the playlist is expanded from resources instead.
            if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Like a load, except the manager already saved the result after expanding, so no save
            // is sent, and refresh progress stops.
            if ("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sharesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSame(playlist)) {
                    sharesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio568329_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshList();
                    updateIndicators();
                    if (sharesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    isCachingEnabled();
                }
                stopRefreshing();
                return;
            }
            // Only ERROR broadcasts carry a status worth reading; ERROR_EXPANDING stops refresh
            // progress.
            if (!"com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.cynelor.laguratihpurwasih.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    /**
     * Keeps the controls in step with playback broadcasts from the service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's playlist, so
            // another list's playback leaves these controls alone.
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.cynelor.laguratihpurwasih.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.STATE");
                intent.getIntExtra("com.cynelor.laguratihpurwasih.extra.PLAYER_TYPE", 0);
                // Preparing shows the title and the pause button, Stopped clears progress and any
                // title other than "no track", Playing runs a full control refresh that restarts
                // polling, and Paused starts the blink. The list is redrawn after each state
                // change.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        shouldRefreshControls();
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.cynelor.laguratihpurwasih.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.cynelor.laguratihpurwasih.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                    return;
                }
                isDebugLogging();
            } else if ("com.cynelor.laguratihpurwasih.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                shouldShowNowPlaying();
                String nowPlaying = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track"; a stopped service with a real title showing
                // blanks it instead.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.cynelor.laguratihpurwasih.broadcast.TRACK_CHANGED".equals(action)
                    && "com.cynelor.laguratihpurwasih.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.cynelor.laguratihpurwasih.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Checks the cache entries of each track off the UI thread against files on storage and the
     * service's playback state, and reports whether anything changed so onPostExecute can redraw
     * the list. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio568329 owner;

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = owner.playlist;
            boolean updatedList = false;
            if (currentPlaylist != null && owner.audioCacheService != null) {
                boolean isExternalReadable = false;
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    // We can read and write the media
                    isExternalReadable = true;
                } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    // We can read the media
                    isExternalReadable = true;
                }
                // Queued items are downloaded only when ConnectivityHelper allows downloads at
                // this moment.
                boolean allowDownload = ConnectivityHelper.isDownloadAllowed();
                if (owner.audioService != null) {
                    // When the service plays another list, an empty item stands in as the current
                    // one, so no track here counts as current.
                    boolean playingThisList = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThisList) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int count = owner.playlist.size();
                    // Cancellation is checked before each item, so a cancelled sync stops between
                    // tracks.
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            boolean isCurrentTrack = false;
                            // Paths are normalized and compared ignoring case, so spellings of the
                            // same location that differ only in that way still match.
                            if (currentItem != null && item.path != null && currentItem.path != null) {
                                isCurrentTrack = AudioItem.normalizePath(item.path).
                                        equalsIgnoreCase(AudioItem.normalizePath(currentItem.path));
                            }
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.archived) {
                                    // Clear the archived entry if its cache file no longer exists
                                    boolean cacheFileExists = false;
                                    if (isExternalReadable && owner.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0) {
                                        cacheFileExists = new File(owner.audioCacheService.
                                                getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setArchived(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Archive downloaded items whose cache file exists, reset the rest
                                    boolean cacheFileExists = false;
                                    if (isExternalReadable && owner.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0) {
                                        cacheFileExists = new File(owner.audioCacheService.
                                                getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setArchived(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    updatedList = true;
                                }
                                CacheItem.CacheItemState itemState = cacheItem.state;
                                if (allowDownload && (itemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isCacheable() && (!item.type.isStream())) {
                                        owner.audioCacheService.downloadItem(item.path);
                                    }
                                } else if (((itemState == CacheItem.CacheItemState.PLAYING) ||
                                        (itemState == CacheItem.CacheItemState.STREAMING)) &&
                                        ((!playingThisList) || (!isCurrentTrack))) {
                                    // A PLAYING or STREAMING entry that is not the service's
                                    // current track on this list is set to STOPPED.
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.STOPPED);
                                    updatedList = true;
                                }
                            }
                            // The current track's entry follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; continue skips the paused check
                            // once playing is set.
                            if (playingThisList && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri,
                                                CacheItem.CacheItemState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uri,
                                                CacheItem.CacheItemState.PLAYING);
                                    }
                                    updatedList = true;
                                    continue;
                                }
                                if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheItemState.PAUSED);
                                    updatedList = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run: archived entries whose file is
                    // gone are unarchived, and downloaded ones are archived or reset to NONE.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && (!isCancelled()); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.path;
                            if (owner.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);
                                if (cacheItem.archived) {
                                    // Clear the archived entry if its cache file no longer exists
                                    boolean cacheFileExists = false;
                                    if (isExternalReadable && owner.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0) {
                                        cacheFileExists = new File(owner.audioCacheService.
                                                getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (!cacheFileExists) {
                                        owner.audioCacheService.setArchived(uri, false);
                                        updatedList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                    // Archive downloaded items whose cache file exists, reset the rest
                                    boolean cacheFileExists = false;
                                    if (isExternalReadable && owner.audioCacheService != null &&
                                            cacheItem.filename != null &&
                                            cacheItem.filename.length() > 0) {
                                        cacheFileExists = new File(owner.audioCacheService.
                                                getItemPath(cacheItem.filename)).exists();
                                    }
                                    if (cacheFileExists) {
                                        owner.audioCacheService.setArchived(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri,
                                                CacheItem.CacheItemState.NONE);
                                    }
                                    updatedList = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return updatedList;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread; the list is redrawn only for an uncancelled run that changed
         * something and a view that still exists.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
