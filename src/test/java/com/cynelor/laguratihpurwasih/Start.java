/*
 * Prints, rather than asserts, what the activity shows during a short session. print writes the
 * action bar title, each laid-out row with its title and description, the controls and the option
 * menu titles. controls reads the track title, current and total time, seek bar position and
 * whether the pause or play button is showing. Every tap is followed by host.settle before the
 * views are read.
 */
package com.cynelor.laguratihpurwasih;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (`mvn -B -ntp test -Dtest=Start`): launches Audio568329 in its host, with Host
 * doing the device's part, and prints what the screen shows, read from its views; then plays the
 * first track and prints the controls after pause, next and stop.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        Audio568329 activity = Robolectric.buildActivity(Audio568329.class).setup().get();
        host.settle();
        print(activity);

        // A short run: tap the first row, then pause, next and the menu's stop.
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Row 0 exists only because print laid the list out just before; without a layout the list
        // has no child views.
        recycler.getChildAt(0).performClick();
        host.settle();
        controls(activity, "Tapped row 1");
        for (int id : new int[]{R.id.pause, R.id.next}) {
            activity.findViewById(id).performClick();
            host.settle();
            // The label takes the content description of the button just tapped.
            controls(activity, "Tapped " + activity.findViewById(id).getContentDescription());
        }
        // Stop is reached through the options menu, not a button.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        controls(activity, "Menu stop");
    }

    static void print(Audio568329 activity) {
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Zero specs measure unbounded; the 480 by 4000 layout then binds enough rows for all of
        // them to be printed.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 4000);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // The activated row is marked "> ", the others are indented to match.
            System.out.println((row.isActivated() ? "> " : "  ")
                    + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        controls(activity, "Controls");
        // A fresh menu filled by onCreateOptionsMenu lists the items without opening the action
        // bar.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        StringBuilder items = new StringBuilder("Menu:");
        for (int i = 0; i < menu.size(); i++) {
            items.append(" [").append(menu.getItem(i).getTitle()).append(']');
        }
        System.out.println(items);
    }

    static void controls(Audio568329 activity, String label) {
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        System.out.println(label + ": title \"" + ((TextView) activity.findViewById(R.id.track_title)).getText()
                + "\", time " + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / "
                + ((TextView) activity.findViewById(R.id.time_total)).getText() + ", seek bar "
                + seekBar.getProgress() + "/" + seekBar.getMax() + ", button "
                + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "play"));
    }
}
