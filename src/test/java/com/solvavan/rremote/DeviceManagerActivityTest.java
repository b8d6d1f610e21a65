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

public class DeviceManagerActivityTest extends AppTestSupport {

    private DeviceManagerActivity start(DeviceManagerActivity.DeviceManagerActivityAction action) {
        Intent intent = new Intent(app, DeviceManagerActivity.class);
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
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Living Room", ((Device) row.getTag()).getFriendlyName());
        list.performItemClick(row, 1, 1);
        assertEquals(livingRoom, selectedDeviceId());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void foundDeviceIsSavedAndSelected() throws Exception {
        DeviceManagerActivity manager = start(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE);
        DialogFragment finder = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("DeviceManagerActivity");
        final ListView list = (ListView) finder.getDialog().findViewById(R.id.listView);
        // the list's own row gets the device info
        waitFor(() -> list.getChildCount() == 1 && list.getChildAt(0).getTag() != null);
        list.performItemClick(list.getChildAt(0), 0, 0);

        Device selected = dataManager().findDeviceById(selectedDeviceId());
        assertEquals("Living Room", selected.getFriendlyName());
        assertEquals("127.0.0.1", selected.getEndpoint().getHost());
        assertTrue(manager.isFinishing());
    }

    @Test
    public void noDeviceFoundOpensManualSetup() throws Exception {
        device.stop();
        try {
            start(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE);
            Thread.sleep(5300);
            waitFor(() -> latestAlert() != null && "Roku Remote IP".equals(alertTitle()));
        } finally {
            device.start();
        }
    }

    @Test
    public void manualSetupSelectsTheDeviceAtTheEnteredHost() throws Exception {
        final DeviceManagerActivity manager = start(DeviceManagerActivity.DeviceManagerActivityAction.MANUAL_SETUP);
        answerAlert("127.0.0.1");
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
        assertEquals(manager.getString(R.string.service_rokuinfo_nowifi_title), alertTitle());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(manager.getString(R.string.service_rokuinfo_nowifi), ShadowToast.getTextOfLatestToast());
        assertEquals(-1, selectedDeviceId());
    }
}
