/*
 * Lets the user find Roku devices on the local network, pick one or rename it, or type a device
 * address by hand. Each onResume starts a search: a background thread runs RokuFinderService, and
 * each find arrives as an Endpoint message on handler and goes into DevicesAdapter without
 * duplicates. Meanwhile an 8-second timer thread posts to noDevicesFoundHandler, which stops the
 * search and, if nothing was found, offers to retry or enter an IP. Picking a device stores it
 * through the DataManager, returns it as the activity result and finishes. Device names and a
 * manually entered IP live in the PREF_PRIVATE preferences, the same file DevicesAdapter reads
 * names from.
 */
package com.solvavan.rremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.solvavan.rremote.alert.HostEditAlert;
import com.solvavan.rremote.alert.event.HostEnteredEvent;
import com.solvavan.rremote.alert.event.HostEnteredEventHandler;
import com.solvavan.rremote.client.RokuFinderService;
import com.solvavan.rremote.client.RokuFinderServiceImpl;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.utils.CustomLog;
import com.solvavan.rremote.utils.ValidatorUtils;

public class DevicesActivity extends ActionBarActivity {
    private static final String TAG = DevicesActivity.class.getCanonicalName();
    private TextView empty;
    private DevicesAdapter devicesAdapter;
    private ListView listView;
    /**
     * Row device saved by onCreateContextMenu and read later by the menu action and the rename
     * dialog.
     */
    private Device selectedDevice;
    private SharedPreferences preferences;
    /**
     * The PREF_PRIVATE file. DEVICE_<endpoint id> keys hold user-given names, and the SELECTED_*
     * keys hold a chosen address.
     */
    private SharedPreferences legacyPreferences;
    private RokuFinderService rokuFinderService;
    private ProgressDialog progressDialog;
    /**
     * Holds only the timer from the latest search, which is the one onPause interrupts.
     */
    private Thread searchTimer;

    private CustApplicationContext custApplicationContext;
    private DataManager dataManager;

    /**
     * Built when the activity is constructed on the main thread, so its messages run there and may
     * touch the dialog and the list. Each search's timer posts to it unless onPause interrupts the
     * timer first.
     */
    private final Handler noDevicesFoundHandler = new Handler() {
        @Override
        public void handleMessage(Message message)
        {
            if (progressDialog.isShowing())
            { progressDialog.dismiss(); }
            rokuFinderService.stopSearchForDevices();

            // Endpoints kept from earlier searches, or found in this one, keep the list non-empty.
            // The dialog therefore appears only when the list is still empty after the 8 seconds.
            if(devicesAdapter.isEmpty()) {

                showNoDevicesFoundDialog();
            }
        }
    };

    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message)
        {
            // The first found device closes the progress dialog, so the timer message later finds
            // it already hidden.
            if (progressDialog.isShowing())
            { progressDialog.dismiss(); }
            if(message.getData() != null) {
                Bundle bundle = message.getData();
                Endpoint endpoint = (Endpoint) bundle.getSerializable("endpoint");
                CustomLog.d(TAG, "Found a device! Adding device to devices adapter.");
                // A message without an endpoint is skipped. A repeated endpoint makes add return
                // false, so the list redraws only when it grew.
                if(endpoint != null) {
                    boolean added = devicesAdapter.add(endpoint);
                    if(added) {
                        devicesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_discovery);
        custApplicationContext = (CustApplicationContext) this.getApplicationContext();
        dataManager = custApplicationContext.getDataManager();

        // The portrait lock is driven by a boolean resource, so it can differ by resource
        // configuration.
        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        legacyPreferences = getSharedPreferences("PREF_PRIVATE", MODE_PRIVATE);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        /**
         * Populate list of devices found and add event to get selected device.
         */
        empty = new TextView(this);
        empty.setText("No devices available to show at this time.");

        devicesAdapter = new DevicesAdapter(this);
        listView = (ListView) findViewById(R.id.activity_devices_list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setEmptyView(empty);
        listView.setAdapter(devicesAdapter); // on main ui thread
        registerForContextMenu(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id)
            {
                // The row tag is the Device that DevicesAdapter's DeviceInfoHandler stored after
                // the info lookup answered; a row without one can't be picked yet. The cast picks
                // the Device overload of setSelectedDevice.
                Device device = (Device) view.getTag();
                if (device != null) {
                    setSelectedDevice(device);
                }
            }
        });

        // Created after the list is set up; onResume, which runs after onCreate, is the first to
        // use it.
        rokuFinderService = new RokuFinderServiceImpl();


        setupActionBar();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Every return to the screen searches again, adding to the same adapter, which drops
        // endpoints it already holds.
        searchForDevices();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stops finds from reaching handler while the screen is away.
        rokuFinderService.stopSearchForDevices();
        // onResume's next search shows a dialog and runs a timer of its own.
        progressDialog.dismiss();
        searchTimer.interrupt();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Both the Home button and this item leave without setting a result.
            case R.id.devicesActivitybackToRemoteItem:
                finish();
                break;
            case R.id.editRemoteIP:
                promtForRokuIP();
                break;
        }
        // Returns true for every item, handled or not.
        return true;
    }

    private void promtForRokuIP() {
        final SharedPreferences settings = legacyPreferences;
        // The stored address, or null if none was stored, pre-fills the dialog.
        String host = legacyPreferences.getString("SELECTED_REMOTE_IP", null);

        HostEditAlert enterHostDialog = new HostEditAlert(DevicesActivity.this);

        enterHostDialog.setHostEnteredEventHandler(new HostEnteredEventHandler() {
            @Override
            public void onHostEntered(HostEnteredEvent hostEnteredEvent) {
                String hostString = hostEnteredEvent.getEventSource();
                // Only a string that passes the IP check is stored, under the same
                // SELECTED_REMOTE_IP key read above, and the screen then closes without a result.
                // Anything else just shows a toast and stores nothing.
                if(ValidatorUtils.validateIPString(hostString)) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("SELECTED_REMOTE_IP", hostString);
                    editor.commit();
                    finish();
                } else {
                    Toast.makeText(DevicesActivity.this, "IP entered is invalid.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        enterHostDialog.setHost(host);
        enterHostDialog.show();

    }

    private void setupActionBar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.devices_menu, menu);
        return true;
    }


    private void searchForDevices() {
        // Indeterminate and not cancelable by the user, so it stays until a find, the timer or
        // onPause dismisses it.
        progressDialog = ProgressDialog.show(this, "Searching...", "Searching for Roku devices.", true, false);

        // The finder runs off the main thread and reports each device through handler.
        new Thread(new Runnable() {
            public void run()
            {
                rokuFinderService.startSearchForDevices(handler);
            }
        }).start();
        // Timer: after 8000 ms it posts to noDevicesFoundHandler, which ends the search. onPause
        // interrupts it, and then it posts nothing.
        searchTimer = new Thread(new Runnable() {
            public void run()
            {
                try
                {
                    CustomLog.d(TAG, "Start Timer on device search.");
                    Thread.sleep(8000);
                    CustomLog.d(TAG, "Send Message To Stop Searching For Devices");
                    // Only the arrival of this message matters; its what value is not read.
                    noDevicesFoundHandler.sendEmptyMessage(0);
                }
                catch (InterruptedException ie)
                {
                    ie.printStackTrace();
                }
            }
        });
        searchTimer.start();
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Remembers the pressed row's device for the menu action that follows. The header uses the
        // saved name if there is one, else the endpoint's name. v is the list; the row is the
        // menu info's target view.
        selectedDevice = (Device) info.targetView.getTag();
        // A row whose device info hasn't arrived gets no menu.
        if (selectedDevice == null) {
            return;
        }
        String deviceName = legacyPreferences.getString("DEVICE_" + selectedDevice.getEndpoint().getId(), selectedDevice.getEndpoint().getName());
        menu.setHeaderTitle("Device: " + deviceName);
        getMenuInflater().inflate(R.menu.menu_device_select, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Both actions rely on the selectedDevice that was set when the menu opened.
        switch (item.getItemId()) {
            case R.id.selectDeviceMenuItem:
                setSelectedDevice(selectedDevice);
                break;
            case R.id.editDeviceMenuItem:
                showRenameDeviceDialog();
                break;
        }
        return true;
    }

    private void showRenameDeviceDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Rename Device");
        alert.setMessage("Please enter a new device name.");

        // Set an EditText view to get user input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Pre-fills the field with the same name the menu header showed: the stored name first,
        // else the endpoint's own.
        String deviceName = legacyPreferences.getString("DEVICE_" + selectedDevice.getEndpoint().getId(), selectedDevice.getEndpoint().getName());
        input.setText(deviceName);
        alert.setView(input);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is saved as typed, an empty field included, under DEVICE_<endpoint id>.
                String name = input.getText().toString();
                SharedPreferences.Editor editor = legacyPreferences.edit();
                editor.putString("DEVICE_" + selectedDevice.getEndpoint().getId(), name);
                editor.commit();
                // Also renames the endpoint in the adapter, which redraws, so the row shows the
                // new name without a new search.
                devicesAdapter.renameDevice(selectedDevice.getEndpoint().getId(), name);
            }
        });

        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                    }
                });

        alert.show();

    }

    private void showNoDevicesFoundDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("No Devices Found");
        alert.setMessage("No devices where found. Are you connected to a wireless network that has a roku device configured?" +
                "\n" +
                "\n" +
                "Click \"Try Again\" to search again. \n" +
                "\n" +
                "Or click \" Enter IP Address \" to enter the device location (address) manually.");

        alert.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Starts a fresh dialog, finder thread and timer, just as onResume does.
                searchForDevices();
            }
        });

        alert.setNegativeButton("Enter IP Address",
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int which) {
                        promtForRokuIP();
                    }
                });

        alert.show();
    }

    /**
     * Writes the endpoint's address, port and display name (stored name first, else its own) into
     * the SELECTED_* keys in one commit.
     */
    private void setSelectedDevice(Endpoint endpoint)
    {
        SharedPreferences.Editor editor = legacyPreferences.edit();
        String deviceName = legacyPreferences.getString("DEVICE_" + endpoint.getId(), endpoint.getName());
        editor.putString("SELECTED_DEVICE_NAME", deviceName);
        editor.putString("SELECTED_REMOTE_IP", endpoint.getHost());
        editor.putInt("SELECTED_DEVICE_PORT", endpoint.getPort());
        editor.commit();
    }

    private void setSelectedDevice(Device device) {
        // The DataManager hands back an id and the device is read back by it. The result therefore
        // carries the stored record under the extra named device.
        Long id = dataManager.setSelectedDevice(device);
        Intent intent = new Intent();
        intent.putExtra("device", dataManager.findDeviceById(id));
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with activityStop in onStop so the analytics tracker sees the span in which this
        // screen is visible.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }
}
