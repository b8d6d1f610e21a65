/*
 * Drives DeviceManagerActivity through each entry point: no action, a network search, and manual
 * setup. Each test checks the outcome through the data layer, the selected id in preferences and
 * whether the activity finished. The no-device test stops the shared device server and restarts it
 * in finally, so later tests still find it.
 */
package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.solvavan.rremote.model.Device;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.RokuDeviceStandIn;

public class DeviceManagerActivityTest extends AppTestSupport {

    private DeviceManagerActivity start(DeviceManagerActivity.DeviceManagerActivityAction action) {
        Intent intent = new Intent(app, DeviceManagerActivity.class);
        // A null action adds no extra, which opens only the saved list.
        if (action != null) {
            intent.putExtra("action", action);
        }
        return startActivity(DeviceManagerActivity.class, intent);
    }

    @Test
    public void savedDeviceIsPickedFromTheList() throws Exception {
        long livingRoom = selectStandInDevice();
        selectUnreachableDevice("Bedroom");
        DeviceManagerActivity manager = start(null);
        ListView list = (ListView) manager.findViewById(R.id.activity_devices_list_view);
        assertEquals(2, list.getAdapter().getCount());
        // Living Room was saved first yet sits at position 1; the row's tag, not its position,
        // decides what gets selected.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Living Room", ((Device) row.getTag()).getFriendlyName());
        list.performItemClick(row, 1, 1);
        assertEquals(livingRoom, selectedDeviceId());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void foundDevicesAnsweringAtOnceEachGetTheirRowAndThePickedOneIsSavedAndSelected() throws Exception {
        RokuDeviceStandIn attic = new RokuDeviceStandIn("Attic", "SN5678", "3100X").at("127.0.0.2");
        attic.start();
        try {
            DeviceManagerActivity manager = start(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE);
            // Looked up by the tag that findDevice passes to show.
            DialogFragment finder = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("DeviceManagerActivity");
            final ListView list = (ListView) finder.getDialog().findViewById(R.id.listView);
            // the list's own rows get the device info
            waitFor(() -> list.getChildCount() == 2 && list.getChildAt(0).getTag() != null
                    && list.getChildAt(1).getTag() != null);
            int atticRow = -1;
            for (int row = 0; row < 2; row++) {
                Device shown = (Device) list.getChildAt(row).getTag();
                assertEquals(shown.getFriendlyName(), text(list.getChildAt(row), R.id.layout_device_simple_device_name_textview));
                atticRow = "Attic".equals(shown.getFriendlyName()) ? row : atticRow;
            }
            assertTrue(atticRow >= 0);
            list.performItemClick(list.getChildAt(atticRow), atticRow, atticRow);

            Device selected = dataManager().findDeviceById(selectedDeviceId());
            assertEquals("Attic", selected.getFriendlyName());
            assertEquals("127.0.0.2", selected.getEndpoint().getHost());
            assertTrue(manager.isFinishing());
        } finally {
            attic.stop();
        }
    }

    @Test
    public void noDeviceFoundOpensManualSetup() throws Exception {
        device.stop();
        try {
            start(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE);
            // Sleeps 5.3 seconds first, giving the search time to end without results before the
            // test polls for the prompt.
            Thread.sleep(5300);
            waitFor(() -> latestAlert() != null && "Roku Remote IP".equals(alertTitle()));
        } finally {
            // Restarted so the remaining tests in the class still reach the device.
            device.start();
        }
    }

    @Test
    public void manualSetupSelectsTheDeviceAtTheEnteredHost() throws Exception {
        final DeviceManagerActivity manager = start(DeviceManagerActivity.DeviceManagerActivityAction.MANUAL_SETUP);
        answerAlert("127.0.0.1");
        // The device is selected only after the check reports back, so the test polls for
        // finishing instead of asserting at once.
        waitFor(() -> manager.isFinishing());
        assertEquals("SN1234", dataManager().findDeviceById(selectedDeviceId()).getSerialNumber());
    }

    @Test
    public void manualSetupShowsWhyTheDeviceCannotBeUsed() throws Exception {
        DeviceManagerActivity manager = start(DeviceManagerActivity.DeviceManagerActivityAction.MANUAL_SETUP);
        answerAlert("127.0.0.2");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(manager.getString(R.string.service_rokuinfo_unavailable), ShadowToast.getTextOfLatestToast());

        setWifi(false);
        answerAlert("127.0.0.1");
        // With Wi-Fi off, an alert appears instead of the toast; confirming it yields the no-Wi-Fi
        // toast, and the selected id stays -1.
        assertEquals(manager.getString(R.string.service_rokuinfo_nowifi_title), alertTitle());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(manager.getString(R.string.service_rokuinfo_nowifi), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, selectedDeviceId());
    }
}
