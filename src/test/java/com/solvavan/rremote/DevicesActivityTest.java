package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DevicesActivityTest extends AppTestSupport {

    private DevicesActivity devices;
    private ListView list;

    /**
     * Opens a new search screen and waits until exactly one row is drawn and that row's tag is
     * set. The tag stays null until the row's device info lookup answers, so text read before this
     * point may still be a placeholder. The method reassigns both fields, so calling it again
     * replaces the screen under test.
     */
    private void searchAndWaitForDeviceInfo() throws Exception {
        devices = startActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class));
        list = (ListView) devices.findViewById(R.id.activity_devices_list_view);
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).getTag() != null);
    }

    @Test
    public void searchListsDeviceInfoAndSelectsThroughDataManager() throws Exception {
        searchAndWaitForDeviceInfo();
        assertEquals("Roku 4200X", text(list.getChildAt(0), R.id.deviceLocation));
        assertEquals("3", text(list.getChildAt(0), R.id.deviceModelCodeTextView));

        // Clicking the row returns its Device through the result intent and finishes the screen.
        // The returned id must equal the id the data manager now reports as selected.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());
        Device result = (Device) shadowOf(devices).getResultIntent().getSerializableExtra("device");
        assertEquals(selectedDeviceId(), result.getId());
        assertEquals("SN1234", result.getSerialNumber());
        assertTrue(devices.isFinishing());
    }

    @Test
    public void contextMenuRenamesTheDevice() throws Exception {
        searchAndWaitForDeviceInfo();
        list.showContextMenuForChild(list.getChildAt(0));
        devices.onContextItemSelected(new RoboMenuItem(R.id.editDeviceMenuItem));
        answerAlert("Den");
        // The new name is stored in PREF_PRIVATE under DEVICE_SN1234, keyed by serial number. That
        // key is why the name survives the fresh search on the reopened screen below.
        assertEquals("Den", app.getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE).getString("DEVICE_SN1234", null));
        // idle() runs pending main-thread work before the redrawn row's name is read.
        idle();
        assertEquals("Den", text(list.getChildAt(0), R.id.deviceName));

        // the screen is left, reopened and searches again
        searchAndWaitForDeviceInfo();
        assertEquals("Den", text(list.getChildAt(0), R.id.deviceName));
    }

    @Test
    public void typedAddressIsValidatedThenBecomesTheSelectedDeviceEveryTime() throws Exception {
        // The whole flow runs twice. This shows that a second manual entry, made after the first
        // pass has already saved the device, is still validated and still becomes the selection.
        for (int time = 0; time < 2; time++) {
            selectUnreachableDevice("Bedroom");
            devices = startActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class));
            shadowOf(devices).clickMenuItem(R.id.editRemoteIP);
            answerAlert("roku.local");
            assertEquals("IP entered is invalid.", ShadowToast.getTextOfLatestToast());
            answerAlert("127.0.0.1");
            assertTrue(devices.isFinishing());

            // The typed address is confirmed by launching the remote. Its lookup must replace the
            // Bedroom selection with Living Room, and the selected device must carry SN1234.
            final RemoteActivity remote = launchRemote();
            waitFor(() -> "Living Room".equals(text(remote, R.id.activity_remote_device_name_textview)));
            assertEquals("SN1234", dataManager().findDeviceById(selectedDeviceId()).getSerialNumber());
        }
    }

    @Test
    public void aReusedRowShowsAndPicksOnlyItsOwnDevice() throws Exception {
        final SharedPreferences cache = app.getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE);
        DevicesAdapter adapter = new DevicesAdapter(app);
        Endpoint livingRoom = new Endpoint("Living Room", "http://127.0.0.1:8060/", 300);
        livingRoom.setId("SN1234");
        adapter.add(livingRoom);
        Endpoint attic = new Endpoint("Attic", "http://127.0.0.2:8060/", 300);
        attic.setId("SN-Attic");
        adapter.add(attic);
        ListView parent = new ListView(app);
        final View row = adapter.getView(0, null, parent);
        waitFor(() -> row.getTag() != null);

        // drawn again, then scrolled before that lookup answers: the row now shows Attic, which
        // doesn't answer
        cache.edit().clear().commit();
        // Clearing the cache forces row 0 to look its device up again. Rebinding the same view to
        // position 1 before that lookup answers must keep the late SN1234 answer off the row, so
        // the tag stays null.
        adapter.getView(0, row, parent);
        adapter.getView(1, row, parent);
        assertNull(row.getTag());
        // The cache entry DEVICE_MODEL_NUMBER_SN1234 shows that the stale lookup has finished. The
        // checks that follow therefore run after it could have written into the row.
        waitFor(() -> cache.contains("DEVICE_MODEL_NUMBER_SN1234"));
        assertNull(row.getTag());
        assertEquals("Attic", text(row, R.id.deviceName));
        assertEquals("Invalid Location! Enter IP manually.", text(row, R.id.deviceLocation));

        // a row without its device info picks nothing
        devices = startActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class));
        ((ListView) devices.findViewById(R.id.activity_devices_list_view)).performItemClick(row, 0, 0);
        // Clicking a row whose tag is still null returns nothing, so the screen must stay open.
        assertFalse(devices.isFinishing());
    }

    @Test
    public void aSearchPausedAndResumedLeavesOnlyTheNewDialogAndTimer() throws Exception {
        // With the device stopped, the search never finds anything, so its progress dialog would
        // stay up for the whole timeout.
        device.stop();
        try {
            ActivityController<DevicesActivity> controller =
                    Robolectric.buildActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class)).setup();
            Dialog first = ShadowDialog.getLatestDialog();
            // Pausing must dismiss the first dialog and cancel its timer. Resuming starts a new
            // search with its own dialog.
            controller.pause();
            Thread.sleep(2000);
            controller.resume();
            Dialog second = ShadowDialog.getLatestDialog();
            assertFalse(first.isShowing());
            // the first search's eight seconds are over; the second search goes on
            Thread.sleep(6500);
            idle();
            assertTrue(second.isShowing());
        } finally {
            device.start();
        }
    }

    @Test
    public void noDevicesFoundOffersManualAddress() throws Exception {
        device.stop();
        try {
            devices = startActivity(DevicesActivity.class, new Intent(app, DevicesActivity.class));
            // The 8.3 s sleep outlasts the search's 8 s. The no-devices alert then appears, and
            // its negative button must open the manual address dialog.
            Thread.sleep(8300);
            waitFor(() -> "No Devices Found".equals(alertTitle()));
            latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            assertEquals("Roku Remote IP", alertTitle());
        } finally {
            device.start();
        }
    }
}
