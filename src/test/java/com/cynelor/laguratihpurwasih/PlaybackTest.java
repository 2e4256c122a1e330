/*
 * Drives playback end to end. Some tests open the Audio568329 screen and click rows, buttons and
 * menu items. Others hand AudioService a hand-built Playlist and send it action intents. Each step
 * is followed by host.settle() so started services run before the assertions. Host gives every
 * track a length of 1000 ms, so elapse(1000) carries a track to its end. The service field is the
 * same AudioService instance the screen binds to. The checks cover the transport controls, the
 * seek bar, shuffle and repeat state stored under the AudioActivity preferences, sharing, playback
 * errors, and how repeat and shuffle choose the next track.
 */
package com.cynelor.laguratihpurwasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * The same asset folder under which Host registers each asset track's length.
     */
    private static final String FOLDER = "Audio568329/playlist_1008278_636870_568329";
    /**
     * Path of the remote track in the arrays, as the shared text in
     * sharingWhatIsPlayingAndOneTrack shows; Host registers it by its URL, not as an asset.
     */
    private static final String REMOTE = "http://127.0.0.1:8000/tone.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private AudioService service;
    private Audio568329 activity;

    @Before
    public void setUp() {
        host = new Host();
        service = host.service(AudioService.class);
    }

    /**
     * Sets activity, which row(), tap(), menu() and text() all need, so a test calls this before
     * any of them.
     */
    private void openScreenAndPlay(int index) {
        activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        host.settle();
        playRow(index);
    }

    private void playRow(int index) {
        row(index).performClick();
        host.settle();
    }

    /**
     * Reads the mode settings the app writes under the AudioActivity preference name; returns null
     * when nothing has been saved.
     */
    private String stored(String key) {
        return app.getSharedPreferences("com.cynelor.laguratihpurwasih.AudioActivity", 0).getString(key, null);
    }

    /**
     * Measures and lays out before each lookup because rows exist as children only after layout;
     * an index past the laid-out rows makes getChildAt return null.
     */
    private View row(int index) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        return recycler.getChildAt(index);
    }

    private void tap(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Robolectric's clickMenuItem passes the id to the activity's option handling without opening
     * a menu.
     */
    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * While playing, pause replaces play; assertStopped checks only that play is visible.
     */
    private void assertPlaying(String title) {
        assertTrue(service.isPlaying());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    private void assertStopped(String title) {
        assertTrue(service.isStopped());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    /**
     * Advances the main looper's clock so scheduled events fire, such as the time blink and a
     * track's end, then runs any services they start.
     */
    private void elapse(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    /**
     * Builds a playlist straight from paths without the screen; each path is also its title. A
     * path starting with http gets type "file" and the rest "asset", so ("tone_a.wav",
     * "tone_e.wav") gives {"asset", "asset"}. The playlist is set on the service before the play
     * command so the index refers to it.
     */
    private Playlist play(int index, String... paths) {
        String[] types = new String[paths.length];
        for (int i = 0; i < paths.length; i++) {
            types[i] = paths[i].startsWith("http") ? "file" : "asset";
        }
        Playlist playlist = new Playlist.PlaylistExpander(FOLDER, "Rules")
                .addTracks(paths, paths, new String[0], types).build();
        service.setPlaylist(playlist);
        command(service.getPlayAction(), index);
        return playlist;
    }

    /**
     * The next and previous tests pass -1, so TRACK_INDEX is always present even when the action
     * ignores it.
     */
    private void command(String action, int index) {
        app.startService(new Intent(action, null, app, AudioService.class)
                .putExtra("com.cynelor.laguratihpurwasih.extra.TRACK_INDEX", index));
        host.settle();
    }

    @Test
    public void tappingARowPlaysItsTrackAndTheControlsGoLive() {
        openScreenAndPlay(1);

        assertPlaying("Tone E");
        // Max and total time come from the 1000 ms length Host registered, and 1000 ms shows as
        // 0:01.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:01", text(R.id.time_total));
        assertTrue(row(1).isActivated());
    }

    @Test
    public void transportPausesResumesSkipsStopsAndMovesOnAtATracksEnd() {
        openScreenAndPlay(0);
        // Plays 400 ms so that after pausing and resuming the position is at least 400.
        elapse(400);

        tap(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        View time = activity.findViewById(R.id.time_current);
        // While paused, the current time blinks: 500 ms later it is hidden and after another 500
        // ms it is shown again.
        elapse(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        elapse(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        tap(R.id.play);
        assertPlaying("Tone A");
        assertTrue(service.getCurrentPosition() >= 400);
        tap(R.id.next);
        assertPlaying("Tone E");
        tap(R.id.prev);
        assertPlaying("Tone A");
        // A full second carries Tone A to its end, and playback moves on to the next row, Tone E.
        elapse(1000);
        assertPlaying("Tone E");

        menu(R.id.stop);
        // After stop the title is empty.
        assertStopped("");
    }

    @Test
    public void theSeekBarMovesThePlayer() {
        openScreenAndPlay(0);
        tap(R.id.pause);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // Calls the listener as if the user had dragged to 600 (fromUser true); both the player
        // position and the bar's progress must then read 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.settle();

        assertEquals(600, service.getCurrentPosition());
        assertEquals(600, seekBar.getProgress());
    }

    @Test
    public void shuffleFromTheIndicatorAndTheMenu() {
        openScreenAndPlay(0);

        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", stored("PLAYLIST_MODE"));
        Playlist playlist = service.getPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        List<Integer> order = playlist.shuffleOrder;
        tap(R.id.next);
        // The arrays have four tracks, so the shuffled order wraps modulo 4. Next goes to the
        // entry after index 0 in shuffleOrder: with order [2,0,3,1], indexOf(0) is 1 and entry 2
        // gives index 3.
        assertEquals(order.get((order.indexOf(0) + 1) % 4).intValue(), playlist.getCurrentIndex());
        // Identity check: the service's current item is the playlist's own object.
        assertTrue(service.getCurrentItem() == playlist.getCurrentItem());

        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        assertEquals("SEQUENTIAL", stored("PLAYLIST_MODE"));
    }

    @Test
    public void repeatCyclesFromTheIndicatorAndTheMenu() {
        openScreenAndPlay(0);

        // Three taps on the repeat indicator step through ONE_TRACK, ALL_TRACKS and OFF in that
        // order; each step shows a toast and stores the mode's name.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), stored("REPEAT_MODE"));
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals("ALL_TRACKS", stored("REPEAT_MODE"));
    }

    @Test
    public void sharingWhatIsPlayingAndOneTrack() {
        openScreenAndPlay(2);

        // Row 2 is the remote track, so its shared text ends with the URL; the asset track shared
        // below gets its title alone.
        menu(R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Remote tone " + REMOTE, shared.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder trackMenu = new ContextMenuBuilder(activity);
        // Builds the row's context menu directly and selects its last item, the entry that shares
        // that one track.
        row(0).createContextMenu(trackMenu);
        activity.onContextItemSelected(trackMenu.getItem(trackMenu.size() - 1));
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Tone A", shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnplayableTrackStopsWithAnError() {
        // Registers the remote source again with an error 100 ms in, replacing Host's plain entry,
        // so elapse(200) reaches the error.
        ShadowMediaPlayer.MediaInfo down = new ShadowMediaPlayer.MediaInfo(1000, 0);
        down.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(REMOTE), down);
        openScreenAndPlay(2);
        elapse(200);
        assertStopped("Unable to play Remote tone");

        // Points row 0 at a file Host never registered, so playing it fails too.
        service.getPlaylist().getItem(0).path = "missing.wav";
        playRow(0);
        assertStopped("Unable to play Tone A");
    }

    @Test
    public void atATracksEndTheRepeatModeDecides() {
        // Starts on the last of two tracks with repeat as a new playlist has it; at the track's
        // end playback stops and the index stays 1.
        Playlist playlist = play(1, "tone_a.wav", "tone_e.wav");
        elapse(1000);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());

        // ALL_TRACKS wraps from the last track, index 1, to index 0; ONE_TRACK then replays index
        // 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        command(service.getPlayAction(), 1);
        elapse(1000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        elapse(1000);
        assertTrue(service.isPlaying());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousAndNextWrapAtTheEndsInPlayOrder() {
        Playlist playlist = play(0, "tone_a.wav", "tone_e.wav", REMOTE);
        // Previous from index 0 wraps to the last index, 2, and next from 2 wraps back to 0.
        command(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentIndex());
        command(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order [1,2,0], next from index 0 (last in play order) wraps to 1, and previous
        // returns to 0; because 0 is last in that order, its end stops playback instead of
        // wrapping.
        playlist.shuffleOrder = new ArrayList<>(List.of(1, 2, 0));
        command(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        elapse(1000);
        assertTrue(service.isStopped());
        assertEquals(0, playlist.getCurrentIndex());
    }
}
