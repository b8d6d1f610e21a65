/*
 * Checks that the remote lists the device's two channels in each of its channel views and that
 * tapping a channel sends a launch for its id. The phone layout is tested with the channel row
 * switched on in preferences. The large layout is tested with the sw600dp qualifier, where the row
 * container is absent and a grid shows the channels.
 */
package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class ChannelsTest extends AppTestSupport {

    @Test
    public void drawerAndChannelRowListTheChannelsAndLaunchThem() throws Exception {
        selectStandInDevice();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.activity_preferences_channel_row_visible), true).commit();
        RemoteActivity remote = launchRemote();
        assertEquals(View.VISIBLE, remote.findViewById(R.id.fragment_channelRow_container).getVisibility());
        final LinearLayout row = (LinearLayout) remote.findViewById(R.id.fragment_channelrow_scrollViewInnerLayout);
        final ListView drawer = (ListView) remote.findViewById(R.id.drawer_channel_listview);
        // The channel lists fill from a background request, so the test waits until both the row
        // and the drawer hold two entries.
        waitFor(() -> row.getChildCount() == 2 && drawer.getAdapter().getCount() == 2);

        row.getChildAt(0).findViewById(R.id.channelImage).performClick();
        assertEquals("launch 12", nextReceived());
        // Position 1 is channel 13, so the drawer item click must send its launch, while the row
        // image and the drawer image at position 0 both give 12.
        drawer.performItemClick(drawer.getAdapter().getView(1, null, drawer), 1, 1);
        assertEquals("launch 13", nextReceived());
        drawer.getAdapter().getView(0, null, drawer).findViewById(R.id.channelImage).performClick();
        assertEquals("launch 12", nextReceived());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenGridListsTheChannelsAndLaunchesThem() throws Exception {
        selectStandInDevice();
        RemoteActivity remote = launchRemote();
        assertNull(remote.findViewById(R.id.fragment_channelRow_container));
        final AdapterView<?> grid = (AdapterView<?>) remote.findViewById(R.id.channelListView);
        waitFor(() -> grid.getAdapter().getCount() == 2);

        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("Hulu", text(cell, R.id.channelName));
        cell.findViewById(R.id.channelImage).performClick();
        assertEquals("launch 13", nextReceived());
    }
}
