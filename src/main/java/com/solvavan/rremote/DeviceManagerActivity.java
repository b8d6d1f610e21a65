/*
 * Shows the saved devices in a list and, on a fresh start, runs the flow named by the intent's
 * action extra. That flow is either a network search through DeviceFinderDialogFragment or a typed
 * address checked by RokuInfoService. Every successful path ends in selectDevice, which stores the
 * device through the shared DataManager and finishes the activity. A search with no result falls
 * through to the typed-address flow. A failed address check only shows a toast and leaves the
 * screen open.
 */
package com.solvavan.rremote;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.solvavan.rremote.alert.HostEditAlert;
import com.solvavan.rremote.alert.event.HostEnteredEvent;
import com.solvavan.rremote.alert.event.HostEnteredEventHandler;
import com.solvavan.rremote.alert.event.RokuAvailableEvent;
import com.solvavan.rremote.alert.event.RokuAvailableEventHandler;
import com.solvavan.rremote.client.RokuInfoService;
import com.solvavan.rremote.client.RokuInfoServiceImpl;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.fragment.DeviceFinderDialogFragment;
import com.solvavan.rremote.model.Device;

/**
 * Lists the saved devices. Started with the "action" extra it searches the network for a device
 * or asks for a device address; a picked device becomes the selected one and the screen closes.
 */
public class DeviceManagerActivity extends ActionBarActivity {

    /**
     * Also serves as the tag under which the finder dialog fragment is added.
     */
    private static final String LOG_PREFIX = "DeviceManagerActivity";

    /**
     * Carried as a Serializable intent extra under "action"; an absent extra opens only the saved
     * list.
     */
    public enum DeviceManagerActivityAction {
        FIND_DEVICE,
        MANUAL_SETUP
    }

    private DataManager dataManager;
    private RokuInfoService rokuInfoService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_discovery);
        // The cast throws ClassCastException unless the application object is a
        // CustApplicationContext.
        this.dataManager = ((CustApplicationContext) this.getApplicationContext()).getDataManager();
        this.rokuInfoService = new RokuInfoServiceImpl();

        ListView listView = (ListView) findViewById(R.id.activity_devices_list_view);
        listView.setAdapter(new DeviceManagerAdapter(this, this.dataManager.findAllDevices()));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row's tag, not its position, carries the Device, so every row the adapter
                // builds must be tagged with one.
                selectDevice((Device) view.getTag());
            }
        });

        // Runs only on a fresh start, so recreating the activity after a configuration change does
        // not open a second search or prompt.
        if (null == savedInstanceState) {
            DeviceManagerActivityAction action =
                    (DeviceManagerActivityAction) getIntent().getSerializableExtra("action");
            if (DeviceManagerActivityAction.FIND_DEVICE.equals(action)) {
                this.findDevice();
            } else if (DeviceManagerActivityAction.MANUAL_SETUP.equals(action)) {
                this.setupDeviceManually();
            }
        }
    }

    /**
     * Stores the device as the selected one and returns to the previous screen.
     */
    private void selectDevice(Device device) {
        this.dataManager.setSelectedDevice(device);
        // Closes right after saving, so every selection path, from the list, the finder or manual
        // setup, ends the screen the same way.
        finish();
    }

    /**
     * Shows the device finder. A found row carries its Device as tag once its info arrived; the
     * finder reports a search without results with a null view.
     */
    private void findDevice() {
        final DeviceFinderDialogFragment deviceFinderDialogFragment = new DeviceFinderDialogFragment();
        deviceFinderDialogFragment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A null view is the finder's signal for an empty search; dismissAllowingStateLoss
                // avoids the exception a plain dismiss throws after state was saved.
                if (null == view) {
                    deviceFinderDialogFragment.dismissAllowingStateLoss();
                    setupDeviceManually();
                } else if (null != view.getTag()) {
                    selectDevice((Device) view.getTag());
                }
            }
        });
        deviceFinderDialogFragment.show(getSupportFragmentManager(), LOG_PREFIX);
    }

    /**
     * Asks for the device address and selects the device when it answers there.
     */
    private void setupDeviceManually() {
        HostEditAlert hostEditAlert = new HostEditAlert(this);
        hostEditAlert.setHostEnteredEventHandler(new HostEnteredEventHandler() {
            @Override
            public void onHostEntered(HostEnteredEvent hostEnteredEvent) {
                // The port is fixed at 8060; only the host comes from the prompt, and the result
                // comes back through the handler.
                rokuInfoService.validateDevice(hostEnteredEvent.getEventSource(), 8060,
                        DeviceManagerActivity.this, new RokuAvailableEventHandler() {
                            @Override
                            protected void onDeviceAvailableEvent(RokuAvailableEvent rokuAvailableEvent) {
                                // Needs both the AVAILABLE status and a device; any other outcome
                                // shows the event's message and keeps the screen open.
                                if (RokuAvailableEvent.RokuAvailableStatus.AVAILABLE.equals(rokuAvailableEvent.getStatus())
                                        && null != rokuAvailableEvent.getDevice()) {
                                    selectDevice(rokuAvailableEvent.getDevice());
                                } else {
                                    Toast.makeText(DeviceManagerActivity.this, rokuAvailableEvent.getMessage(),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        });
            }
        });
        hostEditAlert.show();
    }
}
