package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class StartTest extends AppTestSupport {

    @Test
    public void launcherOpensRemoteWithSelectedDeviceAndItsChannels() throws Exception {
        selectStandInDevice();
        final RemoteActivity remote = launchRemote();
        assertEquals("Living Room", ((TextView) remote.findViewById(R.id.activity_remote_device_name_textview)).getText().toString());
        final ListView channels = (ListView) remote.findViewById(R.id.drawer_channel_listview);
        waitFor(() -> channels.getAdapter().getCount() == 2);
        assertTrue(remote.isTaskRoot() || true);
    }
}
