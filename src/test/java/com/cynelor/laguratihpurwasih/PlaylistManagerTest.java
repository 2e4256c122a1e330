/*
 * Exercises Audio568329_PlaylistManager, the IntentService that loads, expands, saves and cancels
 * the saved playlist file, both directly and through the screen. Tests write the JSON file by hand
 * with a chosen age using write(), then run intents with run() or through Host. Results are read
 * three ways: the local broadcast replies collected in broadcasts, the status that getStatus
 * reports, and the file read back with loadFile(). A file younger than a day is used as it is; an
 * older one is replaced by the expanded string arrays and saved.
 */
package com.cynelor.laguratihpurwasih;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The manager reads and writes this name in the app's private files directory; write() and
     * loadFile() use the same name.
     */
    private static final String FILE = "Audio568329_playlist.json";
    /**
     * Action and broadcast names start with this; AudioScreenTest writes STATUS into preferences
     * of the same name without the final dot.
     */
    private static final String PREFIX = "com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager.";
    private static final String EXTRA = "com.cynelor.laguratihpurwasih.PlaylistManager.extra.";
    /**
     * Ages are in milliseconds; 23 and 25 hours fall on either side of the one-day limit.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    /** A saved playlist written by hand, with tracks other than the arrays'. */
    private static final String HAND = "{\"id\":\"Audio568329/playlist_1008278_636870_568329\",\"items\":["
            + "{\"title\":\"Hand one\",\"path\":\"one.wav\"},{\"title\":\"Hand two\",\"path\":\"two.wav\"}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every reply the manager broadcasts, in arrival order; assertReply reads only the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;

    @Before
    public void listen() {
        // Host comes first because it drops the previous test's LocalBroadcastManager; the
        // receiver registered below then sits on the instance the manager will use.
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @Test
    public void freshSavedPlaylistIsShownByTheScreen() throws Exception {
        // An hour old is within the day, so the screen and the service use the hand-written tracks
        // instead of the arrays.
        write(HAND, HOUR);
        Audio568329 activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        host.settle();

        assertEquals(asList("Hand one", "Hand two"), rows(activity));
        assertEquals(asList("Hand one", "Hand two"), titles(host.service(AudioService.class).getPlaylist()));
        assertEquals(PlaylistStatus.SAVED, Audio568329_PlaylistManager.getStatus(app));
    }

    @Test
    public void stalePlaylistIsReplacedByTheExpandedArraysAndSaved() throws Exception {
        // At 25 hours the file is stale: the arrays are expanded, shown, and written over the
        // file.
        write(HAND, 25 * HOUR);
        Audio568329 activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        host.settle();

        List<String> arrays = asList(app.getResources().getStringArray(R.array.Audio568329_track_titles));
        assertEquals(arrays, rows(activity));
        assertEquals(arrays, titles(loadFile()));
        assertEquals(PlaylistStatus.SAVED, Audio568329_PlaylistManager.getStatus(app));

        // The refresh item expands again with its spinner showing until the result arrives.
        write(HAND, 0);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // clickMenuItem starts the manager but settle has not run it yet, so the spinner must
        // still be up.
        assertTrue(spinning(activity));
        host.settle();
        assertFalse(spinning(activity));
        assertEquals(arrays, titles(loadFile()));
    }

    @Test
    public void aPlayRequestWaitingForThePlaylistPlaysOnceItIsExpanded() {
        // AudioService receives a PLAY for track 1 of this playlist id before any screen exists,
        // and must play that track once the screen's manager has expanded the list.
        AudioService audio = host.service(AudioService.class);
        // A download-and-play notification asks for the second track before the list is there
        audio.onStartCommand(new Intent("com.cynelor.laguratihpurwasih.audio.action.PLAY")
                .putExtra("com.cynelor.laguratihpurwasih.extra.PLAYLIST_ID", "Audio568329/playlist_1008278_636870_568329")
                .putExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX", 1), 0, 1);
        Robolectric.buildActivity(Audio568329.class).setup();
        host.settle();

        assertEquals(app.getResources().getStringArray(R.array.Audio568329_track_titles)[1],
                audio.getCurrentItem().title);
    }

    @Test
    public void loadKeepsTheDayLimitAndReportsWhyNot() throws Exception {
        // A hand-built LOAD carries only the file name and keeps the day limit, unlike
        // createLoadIntent at the end, which loads a 25-hour-old file as FRESH.
        Intent dayLimit = new Intent(PREFIX + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE);
        run(dayLimit);
        assertReply("broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

        write(HAND, 23 * HOUR);
        run(dayLimit);
        assertReply("broadcast.PLAYLIST_LOADED", PlaylistStatus.FRESH);
        assertEquals(asList("Hand one", "Hand two"), titles(Audio568329_PlaylistManager.getCurrentPlaylist()));

        write(HAND, 25 * HOUR);
        run(dayLimit);
        assertReply("broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
        // Truncated JSON that is an hour old fails to parse, which gives ERROR_LOADING.
        write("{\"id\":", HOUR);
        run(dayLimit);
        assertReply("broadcast.PLAYLIST_NOT_LOADED", PlaylistStatus.ERROR_LOADING);
        write(HAND, 25 * HOUR);
        run(Audio568329_PlaylistManager.createLoadIntent(app, FILE));
        assertReply("broadcast.PLAYLIST_LOADED", PlaylistStatus.FRESH);
    }

    @Test
    public void cancelEndsLoadAndExpandWithTheirOwnStatus() throws Exception {
        // Age 0, so the last check can show that the cancelled expand did not overwrite the file.
        write(HAND, 0);
        Audio568329_PlaylistManager manager =
                Robolectric.buildIntentService(Audio568329_PlaylistManager.class).create().get();
        // CANCEL goes through onStartCommand, while the load and expand below run directly through
        // onHandleIntent; each must end with its own cancelled status.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);

        manager.onHandleIntent(Audio568329_PlaylistManager.createLoadIntent(app, FILE));
        // LocalBroadcastManager delivers on the main looper, so the looper is idled before the
        // reply is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertReply("broadcast.ERROR", PlaylistStatus.CANCELLED_LOADING);

        // A playlist from PlaylistExpander(app) is set as the current one for EXPAND to start
        // from.
        Audio568329_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
        manager.onHandleIntent(new Intent(PREFIX + "action.EXPAND").putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertReply("broadcast.ERROR", PlaylistStatus.CANCELLED_EXPANDING);
        // SAVE_AFTER_EXPANDING was true, yet the file still holds the hand-written tracks because
        // the cancel prevented the save.
        assertEquals(asList("Hand one", "Hand two"), titles(loadFile()));
    }

    @Test
    public void savedPlaylistLoadsBackEqualInEveryField() throws Exception {
        // Every String field of the playlist and its two items gets a distinct value such as
        // "track0.title", and type takes the second and third Type constants. The other fields get
        // values chosen here, so any field that save or load drops fails the comparison below.
        Playlist saved = new Playlist();
        for (int i = 0; i < 2; i++) {
            AudioItem item = new AudioItem();
            fillStrings(item, "track" + i);
            item.type = AudioItem.Type.values()[i + 1];
            saved.items.add(item);
        }
        fillStrings(saved, "list");
        saved.flags = 5;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.playerState = AudioService.State.Paused;
        saved.shuffleOrder = new ArrayList<>(asList(1, 0));
        saved.setCurrentIndex(1);

        Audio568329_PlaylistManager.setCurrentPlaylist(saved);
        run(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // Clears the current playlist so the comparison reads what the load produced, not the
        // object that was just saved.
        Audio568329_PlaylistManager.setCurrentPlaylist(null);
        run(Audio568329_PlaylistManager.createLoadIntent(app, FILE));

        Playlist loaded = Audio568329_PlaylistManager.getCurrentPlaylist();
        // Compares each non-static field declared on Playlist and names the field in the failure
        // message.
        for (Field field : Playlist.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                assertEquals(field.getName(), field.get(saved), field.get(loaded));
            }
        }
    }

    /**
     * Writes json as UTF-8, then moves the file's modification time back by age milliseconds, the
     * time the day-limit cases depend on.
     */
    private void write(String json, long age) throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(json.getBytes("UTF-8"));
        }
        app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - age);
    }

    /**
     * Reads the file straight from disk, apart from the manager's current playlist.
     */
    private Playlist loadFile() throws Exception {
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(app, FILE);
        return new Playlist(file, app);
    }

    /**
     * Runs one intent synchronously on a fresh manager instance, then idles the main looper so its
     * local broadcasts arrive.
     */
    private void run(Intent intent) {
        Robolectric.buildIntentService(Audio568329_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Checks the last broadcast's action, its STATUS extra only when the reply has one, and the
     * status getStatus reports.
     */
    private void assertReply(String action, PlaylistStatus status) {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + action, last.getAction());
        if (last.hasExtra(EXTRA + "STATUS")) {
            assertEquals(status.name(), last.getStringExtra(EXTRA + "STATUS"));
        }
        assertEquals(status, Audio568329_PlaylistManager.getStatus(app));
    }

    /**
     * Sets each non-static String field declared on the target's own class to prefix.fieldName;
     * getDeclaredFields skips inherited fields.
     */
    private static void fillStrings(Object target, String prefix) throws Exception {
        for (Field field : target.getClass().getDeclaredFields()) {
            if (field.getType() == String.class && !Modifier.isStatic(field.getModifiers())) {
                field.set(target, prefix + "." + field.getName());
            }
        }
    }

    private static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    private static List<String> rows(Audio568329 activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // A 4000 px height makes every row of these short lists a laid-out child.
        recycler.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return rows;
    }

    /**
     * isShown also requires the spinner's parents to be visible, so a ProgressBar in a hidden bar
     * does not count.
     */
    private static boolean spinning(Audio568329 activity) {
        View spinner = activity.findViewById(R.id.refresh);
        return spinner instanceof ProgressBar && spinner.isShown();
    }
}
