/*
 * Opens the sound list screen under Robolectric and checks it in two stages: first the player
 * controls in their no-track state right after setup, then, after host.run(), the toolbar title,
 * the list rows against the R.array.Audio470281_track_titles resource, and the toolbar menu items.
 */
package com.Valdedex.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The sound list opens with its title, the rows of the resource arrays, the player
 * controls in their no-track state and the options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio470281Test {

    @Test
    public void opensTheSoundList() {
        // The host is created first, and host.run() is called only after the player controls are
        // checked, so every later assertion comes after the work it runs.
        ServiceHost host = new ServiceHost();
        Audio470281 activity = Robolectric.buildActivity(Audio470281.class).setup().get();

        assertEquals("No track selected", ((TextView) activity.findViewById(R.id.track_title)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText());

        host.run();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Sounds", toolbar.getTitle());
        ServiceHost.layOut(activity);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio470281_track_titles);
        // The row count, each adapter item and each bound row view are all matched to the array,
        // so a row with the right data but a wrong view binding still fails.
        assertEquals(titles.length, recycler.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(i)).title);
            // Child i is taken as row i, which holds only while layOut has attached a view for
            // every row, starting from the top.
            TextView rowTitle = recycler.getChildAt(i).findViewById(R.id.row_title);
            assertEquals(titles[i], rowTitle.getText());
        }

        Menu menu = toolbar.getMenu();
        for (int id : new int[] {R.id.refresh, R.id.share, R.id.goto_current_track, R.id.stop,
                R.id.shuffle_mode, R.id.repeat_mode}) {
            assertNotNull(menu.findItem(id));
        }
    }
}
