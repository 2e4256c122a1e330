/*
 * Tests the track info dialog opened from a row's context menu: tags of asset and remote tracks,
 * live stream statistics, the parsing done by StreamMetadataTask, and which lookups are
 * remembered. The lookup runs as an AsyncTask off the main thread. Tests therefore poll with
 * await, idling the main looper between short sleeps, until an AlertDialog is showing. Tags are
 * planted in ShadowMediaMetadataRetriever, keyed by each track's data source. Statistics come from
 * StandInServer or from a local HttpServer built by serve.
 */
package com.cynelor.laguratihpurwasih;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    private ActivityController<Audio568329> controller;

    @Before
    public void open() {
        // The controller is kept so tests can recreate the activity as a rotation would.
        controller = Robolectric.buildActivity(Audio568329.class).setup();
        host.settle();
    }

    @Test
    public void assetTrackShowsItsTagsAndTheDialogSurvivesRotation() throws Exception {
        // The device reads an asset's tags from where it lies in the package.
        tag(Host.asset(playlist().audioFolder + "/tone_a.wav"), "A440", "Tuner", "2020");

        Dialog dialog = trackInfo(0);
        assertEquals("A440", text(dialog, R.id.title_text));
        assertEquals("Tuner", text(dialog, R.id.artist_text));
        // The album comes from the planted tags; the description comes from the playlist, not the
        // tags.
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2020", text(dialog, R.id.year_text));
        assertEquals("A one-second 440 Hz tone.", text(dialog, R.id.description_text));
        // Non-stream tracks hide the statistics view, which text reports as null.
        assertNull(text(dialog, R.id.shoutcast_text));

        // After recreation a new dialog instance must be showing with the same values.
        controller.recreate();
        host.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertNotSame(dialog, restored);
        assertTrue(restored.isShowing());
        assertEquals("A440", text(restored, R.id.title_text));
        assertEquals("2020", text(restored, R.id.year_text));

        // A recreation during the lookup restarts it before the playlist is loaded again.
        close(restored);
        // Chosen without waiting, so the recreation falls in the middle of the lookup.
        choose(0);
        controller.recreate();
        host.settle();
        assertEquals("A one-second 440 Hz tone.", text(shown(), R.id.description_text));
    }

    @Test
    public void remoteTrackShowsItsTagsAndHidesTheMissingYear() throws Exception {
        // The remote item's path string is the data source key; a null year must hide the year
        // view.
        tag(DataSource.toDataSource(playlist().getItem(2).path), "Remote A", "Server", null);

        Dialog dialog = trackInfo(2);
        assertEquals("Remote A", text(dialog, R.id.title_text));
        assertEquals("Server", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertNull(text(dialog, R.id.year_text));
        assertEquals("A tone served over HTTP.", text(dialog, R.id.description_text));
    }

    @Test
    public void streamShowsItsServersStatistics() throws Exception {
        // Eight listeners at most, the figure the expected text reports as the maximum.
        StandInServer server = new StandInServer(0, 8);
        try {
            URL stream = new URL("http://127.0.0.1:" + server.getPort() + "/stream");
            playlist().getItem(3).path = stream.toString();
            // Reading one byte opens the stream, so the server counts one current, peak and unique
            // listener while the connection stays open.
            stream.openConnection().getInputStream().read();

            Dialog dialog = trackInfo(3);
            // The song alternates every streamed second, so either tone name may follow "Live
            // stream".
            assertTrue(text(dialog, R.id.title_text).matches("Live stream\\s+Tone [AE]"));
            // Status 1 reads as online, and the bitrate is 8000 × 8 / 1000 = 64.
            assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 8\n"
                    + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals("A live stream with listener statistics.", text(dialog, R.id.description_text));

            close(dialog);
            // Offline, the server reports status 0 and also ends its stream loop.
            server.setOnline(false);
            assertTrue(text(trackInfo(3), R.id.shoutcast_text).startsWith("Stream is offline\n"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void statisticsNeedSixNumbersAndASong() throws Exception {
        // A one-element array lets the handler read the current page on each request, so later
        // assignments change the answer without a restart.
        String[] page = {"<HTML><head></head><BODY>3,1,5,32,4,128,Artist - Song, live</BODY></HTML>"};
        HttpServer server = serve(page, new AtomicInteger(), new CountDownLatch(0));
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        // Fields map in order to current 3, status 1, peak 5, max 32, unique 4 and bitrate 128;
        // the rest, commas included, is the song.
        ShoutcastInfo info = new StreamMetadataTask(null).doInBackground(url);
        assertEquals("3 1 5 32 4 128 Artist - Song, live", info.currentListeners + " " + info.streamStatus + " "
                + info.peakListeners + " " + info.maxListeners + " " + info.uniqueListeners + " "
                + info.bitrate + " " + info.getCurrentSong());

        // Status 0 and an empty song are still accepted.
        page[0] = "<html><body>0,0,5,32,0,0,</body></html>";
        info = new StreamMetadataTask(null).doInBackground(url);
        assertEquals(0, info.streamStatus);
        assertEquals("", info.getCurrentSong());

        // Rejected pages: only six fields, a word where a number belongs, no HTML wrapper, and an
        // empty body.
        for (String bad : new String[]{"<html><body>3,1,5,32,4,128</body></html>",
                "<html><body>3,1,five,32,4,128,Song</body></html>", "3,1,5,32,4,128,Song", ""}) {
            page[0] = bad;
            assertNull(bad, new StreamMetadataTask(null).doInBackground(url));
        }
        server.stop(0);
        // With the server stopped the request fails, which also yields null.
        assertNull(new StreamMetadataTask(null).doInBackground(url));
    }

    @Test
    public void failedLookupIsRememberedAndCancelledOneIsNot() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        CountDownLatch answer = new CountDownLatch(1);
        // The latch stays closed, so the first request blocks; the page's three numbers make every
        // lookup fail.
        HttpServer server = serve(new String[]{"<html><body>1,1,2</body></html>"}, asked, answer);
        playlist().getItem(3).path = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        choose(3);
        // The running task is taken before cancelling so its end can be awaited.
        AsyncTask<?, ?, ?> cancelled = controller.get().infoTask;
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The server answers only after the cancel, so the task finishes as a cancelled task.
        answer.countDown();
        await(() -> cancelled.getStatus() == AsyncTask.Status.FINISHED);
        // A cancelled lookup must show no info dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // This lookup runs again, so the cancelled one was not remembered; it fails, leaving a
        // bare title and no statistics.
        Dialog dialog = trackInfo(3);
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.shoutcast_text));
        int before = asked.get();
        assertTrue(before > 0);
        close(dialog);
        assertEquals("Live stream", text(trackInfo(3), R.id.title_text));
        // The request count stays the same, so the failure was remembered and the server not asked
        // again.
        assertEquals(before, asked.get());
        server.stop(0);
    }

    private Playlist playlist() {
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        return ((TrackListAdapter) recycler.getAdapter()).playlist;
    }

    private static void tag(DataSource source, String title, String artist, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    /**
     * Chooses Track info in the row's context menu, as the menu the activity builds hands it on.
     */
    private void choose(int track) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        // The activity fills the menu for the given row; item 0 is Track info.
        controller.get().onCreateTrackMenu(menu, track);
        controller.get().onContextItemSelected(menu.getItem(0));
    }

    private Dialog trackInfo(int track) throws InterruptedException {
        choose(track);
        return shown();
    }

    /**
     * Waits for the lookup to end in the info dialog.
     */
    private static Dialog shown() throws InterruptedException {
        // Only a showing AlertDialog ends the wait, so any other dialog shown during the lookup
        // does not.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, idling the main looper so results posted
        // by the task get to run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void close(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling runs the dismissal before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * A statistics server that counts the requests and answers each with page[0] once answer opens.
     */
    private static HttpServer serve(String[] page, AtomicInteger asked, CountDownLatch answer) throws Exception {
        // Binds to loopback on port 0, so the system picks a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            try {
                // Each request blocks until the latch opens; an interruption is rethrown as an
                // IOException, the only checked exception the handler may throw.
                answer.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
            // The response declares the page's exact length in bytes.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
