/*
 * Robolectric checks of the Audio568329 screen just after it opens and across recreation. Each
 * test builds a Host first and calls host.settle() after any step that may start a service. The
 * first test compares the list with the string arrays and checks the idle transport controls and
 * the options menu. The second plays a row and recreates the screen, then writes a still-expanding
 * manager status into shared preferences and checks that the refresh spinner appears after a
 * second recreation.
 */
package com.cynelor.laguratihpurwasih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    @Test
    public void screenOpensWithTheTracksOfTheArraysAndIdleControls() {
        // Host comes before the activity so the track lengths, the emptied LocalBroadcastManager
        // and the AudioService bind are in place when the screen starts.
        Host host = new Host();
        Audio568329 activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        // Delivers the services the screen started during setup, so the list is filled before it
        // is read.
        host.settle();

        assertEquals("Audio", activity.getSupportActionBar().getTitle().toString());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio568329_track_titles);
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        // A RecyclerView has no child views until it is measured and laid out; 480x800 leaves room
        // for the first row, so getChildAt(0) returns a row.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        TextView firstRow = recycler.getChildAt(0).findViewById(R.id.row_title);
        assertEquals(titles[0], firstRow.getText().toString());

        // Nothing has been played yet, so the header shows placeholder text, zero times and only
        // the play button.
        assertEquals("No track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());

        // A bare MenuBuilder is filled directly by onCreateOptionsMenu, so each item can be looked
        // up without an action bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        for (int id : new int[]{R.id.share, R.id.refresh, R.id.goto_current_track, R.id.shuffle_mode,
                R.id.repeat_mode, R.id.stop}) {
            assertNotNull(menu.findItem(id));
        }
    }

    @Test
    public void recreationKeepsTheTitleAndAPendingSpinner() {
        Host host = new Host();
        ActivityController<Audio568329> controller = Robolectric.buildActivity(Audio568329.class).setup();
        host.settle();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Plays the first row; settle runs the service start so the title is set before the screen
        // is recreated.
        recycler.getChildAt(0).performClick();
        host.settle();
        controller.recreate();
        host.settle();
        // The new activity instance must show the first row's title again rather than "No track".
        assertEquals("Tone A", ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString());

        // The manager's worker is still expanding when the screen is recreated.
        controller.get().getSharedPreferences("com.cynelor.laguratihpurwasih.Audio568329.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        // Only the main looper is idled, not settle(), so no started service can move the status
        // on from the EXPANDING value written above before the screen reads it.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Audio568329 activity = controller.get();
        View spinner = activity.findViewById(R.id.refresh);
        // The refresh menu item must be a visible ProgressBar while the stored status is
        // EXPANDING.
        assertTrue(spinner instanceof ProgressBar && spinner.isShown());
    }
}
