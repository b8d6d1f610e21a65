/*
 * Checks DataManagerImpl's device storage under the Robolectric application context. Saving
 * returns an id, and devices can then be found by id, endpoint id or serial number, updated and
 * deleted. setSelectedDevice saves a new device or moves a known one, and records its id in the
 * default shared preferences under SELECT_DEVICE_ID.
 */
package com.solvavan.rremote.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataManagerImplTest {

    private final DataManager dataManager = new DataManagerImpl(RuntimeEnvironment.getApplication());

    /**
     * Builds an unsaved device whose endpoint id equals its serial, with port 8060 and valid time
     * 300.
     */
    private static Device device(String name, String serial, String host) {
        Device device = new Device();
        device.setFriendlyName(name);
        device.setSerialNumber(serial);
        device.setModelName("Roku 3");
        Endpoint endpoint = new Endpoint();
        endpoint.setId(serial);
        endpoint.setHost(host);
        endpoint.setPort(8060);
        endpoint.setValidTime(300L);
        device.setEndpoint(endpoint);
        return device;
    }

    @Test
    public void devicesAreSavedFoundUpdatedAndDeleted() {
        long kitchen = dataManager.saveDevice(device("Kitchen", "SN2", "127.0.0.5"));
        long attic = dataManager.saveDevice(device("Attic", "SN1", "127.0.0.4"));
        // Attic was saved second yet comes first, so findAllDevices does not return devices in the
        // order they were saved.
        assertEquals("Attic", dataManager.findAllDevices().get(0).getFriendlyName());
        assertEquals(2, dataManager.findAllDevices().size());

        Device stored = dataManager.findDeviceById(kitchen);
        // The endpoint comes back from storage with host, port and valid time intact.
        assertEquals("127.0.0.5", stored.getEndpoint().getHost());
        assertEquals(Integer.valueOf(8060), stored.getEndpoint().getPort());
        assertEquals(Long.valueOf(300), stored.getEndpoint().getValidTime());
        assertEquals(kitchen, dataManager.findDevicesByEndpointId("SN2").get(0).getId());
        assertEquals(attic, dataManager.findDevicesBySerialNumber("SN1").get(0).getId());
        assertTrue(dataManager.findDevicesBySerialNumber("SN9").isEmpty());

        stored.setFriendlyName("Cellar");
        dataManager.updateDevice(stored);
        assertEquals("Cellar", dataManager.findDeviceById(kitchen).getFriendlyName());

        // Deleting a device that was never saved changes nothing and does not throw.
        dataManager.deleteDevice(device("Unsaved", "SN3", "127.0.0.6"));
        assertEquals(2, dataManager.findAllDevices().size());
        dataManager.deleteDevice(stored);
        assertNull(dataManager.findDeviceById(kitchen));
        assertEquals(1, dataManager.findAllDevices().size());
    }

    @Test
    public void selectingSavesNewDevicesAndMovesKnownOnes() {
        long first = dataManager.setSelectedDevice(device("Den", "SN7", "127.0.0.4"));
        assertEquals(first, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getLong("SELECT_DEVICE_ID", -1));

        // This device has the same serial but a new host and name. setSelectedDevice returns the
        // stored id, takes the new host and keeps the saved friendly name, so no second row
        // appears.
        Device moved = device("Other name", "SN7", "127.0.0.9");
        assertEquals(first, (long) dataManager.setSelectedDevice(moved));
        Device stored = dataManager.findDeviceById(first);
        assertEquals("127.0.0.9", stored.getEndpoint().getHost());
        assertEquals("Den", stored.getFriendlyName());
        assertEquals(1, dataManager.findAllDevices().size());
    }
}
