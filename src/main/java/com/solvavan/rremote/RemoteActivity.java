/*
 * Runs the main remote-control screen, where button taps, swipes on the gesture overlay,
 * search-box typing and drawer channel picks each become a request bean offered to one bounded
 * queue. A listener thread started in onCreate and stopped in onDestroy drains that queue. On each
 * resume the activity migrates values from the older preference file, loads the selected device
 * from the data manager, fills the drawer's device list and checks the device over the network.
 * The check runs on a worker thread raced against a five-second timeout thread, and both post to a
 * main-thread handler that keeps only the first reply of the newest round. A positive reply loads
 * channels, which arrive one per message on a second handler that feeds the drawer adapter and the
 * registered channel-loaded listeners.
 */
package com.solvavan.rremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.gesture.GestureOverlayView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.solvavan.rremote.client.ButtonAction;
import com.solvavan.rremote.client.Channel;
import com.solvavan.rremote.client.RokuChannelService;
import com.solvavan.rremote.client.RokuChannelServiceImpl;
import com.solvavan.rremote.client.RokuCommand;
import com.solvavan.rremote.client.RokuInfoService;
import com.solvavan.rremote.client.RokuInfoServiceImpl;
import com.solvavan.rremote.client.RokuRestClientRequestBean;
import com.solvavan.rremote.client.RokuRestClientRequestQueueListener;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.event.ChannelLoadedEvent;
import com.solvavan.rremote.event.ChannelLoadedEventListener;
import com.solvavan.rremote.event.ChannelResetEventLister;
import com.solvavan.rremote.fragment.ChannelFragmentAdapater;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.product.ProductContext;
import com.solvavan.rremote.utils.CustomLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Lifecycle order matters: onCreate builds the adapters, queue, views and drawer, onPostCreate
 * syncs the toggle, onResume loads settings and the device, and onDestroy stops the queue
 * listener.
 */
public class RemoteActivity extends ActionBarActivity {

    /**
     * Global constants
     */
    private static final String LOG_PREFIX = "RemoteActivity";
    /**
     * Vibration length in milliseconds, used for every button click, drawer channel pick and fling
     * when vibration is enabled.
     */
    private static int VIBRATOR_DURATION = 35;


    /**
     * Event listener collections
     */
    private List<ChannelLoadedEventListener> channelLoadedEventListeners;
    /**
     * Both lists are created in onCreate and changed through the register and deregister methods;
     * loadChannels walks the reset list and channelCallbackHandler walks the loaded list.
     */
    private List<ChannelResetEventLister> channelResetEventListers;
    /**
     * Consumer of requestQueue; its start in onCreate and stop in onDestroy bracket the activity's
     * life.
     */
    private RokuRestClientRequestQueueListener rokuRestClientRequestQueueListener;


    /**
     * Device validation properties
     */
    private Boolean deviceValidated = false;
    /**
     * Id the last validateDevice() call looked at, -1 before the first call; comparing it with the
     * newly selected id tells whether deviceValidated still describes the current device.
     */
    private long checkedDeviceId = -1L;
    /**
     * Reset to false when a network check starts and set true by the handler on the round's first
     * reply, so the second of the two messages each round sends is dropped.
     */
    private Boolean validationResponseReceived = false;
    /**
     * Counts the validation rounds; each reply carries its round's number as its what.
     */
    private int validationRound = 0;
    /**
     * Dialog of the current check; dismissed when a new round starts and by the handler when the
     * round's first reply arrives.
     */
    private ProgressDialog deviceAvailableProgressDialog;
    /**
     * Built once by showInvalidDeviceAlert and reused, so repeated failures update one dialog
     * rather than stacking new ones.
     */
    private AlertDialog invalidDeviceAlert;


    /**
     * Request queue properties
     */
    private BlockingQueue<RokuRestClientRequestBean> requestQueue;


    /**
     * Payment processing properties
     */
    private String premiumProductId = "android.test.refunded";
    /**
     * Set in onCreateOptionsMenu and hidden by onActivityResult after a successful result; it is
     * null until the options menu has been created.
     */
    private MenuItem donateMenuItem;


    /**
     * Drawer properties
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView drawerChannelList;
    private ListView drawerDeviceList;
    private ChannelFragmentAdapater channelDrawerItemAdapter;
    /**
     * After each device load its last entry is a blank Device, which the drawer click handler
     * treats as the search-for-devices row.
     */
    private DeviceManagerAdapter deviceItemAdapter;


    /**
     * Custom Application class
     */
    private CustApplicationContext custApplicationContext;


    /**
     * Base UI components
     */
    private GestureDetector gestureDetector;
    private Vibrator vibrator;
    private LayoutInflater layoutInflater;
    private TextView deviceNameTextView;
    private LinearLayout channelRowContainer;
    /**
     * Read from preferences in onResume; the false default keeps the channel row hidden.
     */
    private Boolean channelRowVisible;

    /**
     * Persistence properties
     */
    private SharedPreferences legacyPreferences;
    private SharedPreferences preferences;
    /**
     * Unboxed by every click and fling handler; onResume sets it from the new preferences or, on
     * first run after migration, from the legacy file.
     */
    private Boolean vibrationEnabled;


    /**
     * Keyboard properties
     */
    private String searchTerm;


    /**
     * Service properties
     */
    private RokuInfoService rokuInfoService;
    private RokuChannelService rokuChannelService;
    /**
     * Host of the selected device, read each time a request is built and always paired with port
     * 8060; null when the saved id matches no stored device.
     */
    private String selectedRokuHost;
    private String selectedRokuName;


    /**
     * Drawer properties
     */
    private View selectedDeviceButton;
    private ImageView selectedDeviceExandImageView;
    /**
     * Source of the stored devices, looked up by the id kept under SELECT_DEVICE_ID in the default
     * preferences.
     */
    private DataManager dataManager;


    /**
     * Initiates a donation payment process.
     */
    private void startDonation() {
        // Start purchase process
        ProductContext productContext = ProductContext.getInstance();
        // Hands the fixed product id and this activity to the shared product context, which runs
        // the purchase flow.
        productContext.purchaseProduct(premiumProductId, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize properties
        this.custApplicationContext = (CustApplicationContext)this.getApplicationContext();
        // The application object must be a CustApplicationContext, or this cast throws
        // ClassCastException before anything else is set up.
        this.dataManager = this.custApplicationContext.getDataManager();
        this.channelLoadedEventListeners = new ArrayList<ChannelLoadedEventListener>();
        this.channelResetEventListers = new ArrayList<ChannelResetEventLister>();
        // Holds at most 16 pending requests; every caller uses offer, which returns false instead
        // of blocking when the queue is full, so presses beyond that are not queued and the main
        // thread never waits.
        this.requestQueue = new ArrayBlockingQueue<RokuRestClientRequestBean>(16);
        this.rokuRestClientRequestQueueListener = new RokuRestClientRequestQueueListener(requestQueue);
        this.rokuRestClientRequestQueueListener.start();
        // The getters create each adapter on first call; calling them here, before setupDrawer
        // binds them to the list views, makes sure both exist by then.
        this.channelDrawerItemAdapter = this.getChannelDrawerItemAdapter();
        // Gives the channel adapter the same queue the buttons use.
        this.channelDrawerItemAdapter.setRequestQueue(requestQueue);
        this.deviceItemAdapter = this.getDeviceItemAdapter();
        this.rokuChannelService = new RokuChannelServiceImpl();
        this.rokuInfoService = new RokuInfoServiceImpl();
        // Older settings file; onResume reads the vibration flag and the last device host, name
        // and port from it for migration into the new model.
        this.legacyPreferences = this.getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Binds the store's billing service once for the app; Donate calls into it.
        ProductContext.getInstance().initInAppBillingService(this.getApplicationContext(), new Handler());

        // Initialize activity
        setContentView(R.layout.activity_remote);

        // A boolean resource decides per configuration whether the screen is locked to portrait.
        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.selectedDeviceExandImageView = (ImageView)this
                .findViewById(R.id.activity_remote_selected_device_expand_image);

        this.channelRowContainer = (LinearLayout)this.findViewById(R.id.fragment_channelRow_container);
        this.selectedDeviceButton = this.findViewById(R.id.activity_remote_selected_device_button);
        // Tapping the device header toggles the drawer between the channel list and the device
        // list and swaps the expand and collapse icons; resetDrawer returns it to the channel
        // view.
        this.selectedDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (View.GONE == drawerChannelList.getVisibility()) {
                    drawerDeviceList.setVisibility(View.GONE);
                    drawerChannelList.setVisibility(View.VISIBLE);
                    selectedDeviceExandImageView.setImageResource(R.drawable.ic_action_expand);
                } else {
                    drawerChannelList.setVisibility(View.GONE);
                    drawerDeviceList.setVisibility(View.VISIBLE);
                    selectedDeviceExandImageView.setImageResource(R.drawable.ic_action_collapse);
                }
            }
        });

        // setupDrawer also looks up deviceNameTextView, which device loading in onResume writes
        // to, and creates drawerToggle, which onPostCreate and onConfigurationChanged use, so it
        // must run here.
        this.setupDrawer();

        // Configure vibrator for precision feedback response.
        this.vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        this.layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Configure navigation buttons for click events
        this.registerButtonClickEventLister(R.id.leftButton, RokuCommand.LEFT);
        this.registerButtonClickEventLister(R.id.rightButton, RokuCommand.RIGHT);
        this.registerButtonClickEventLister(R.id.upButton, RokuCommand.UP);
        this.registerButtonClickEventLister(R.id.downButton, RokuCommand.DOWN);
        this.registerButtonClickEventLister(R.id.okButton, RokuCommand.SELECT);
        this.registerButtonClickEventLister(R.id.ffButton, RokuCommand.FWD);
        this.registerButtonClickEventLister(R.id.rewindButton, RokuCommand.REV);
        this.registerButtonClickEventLister(R.id.homeButton, RokuCommand.HOME);
        this.registerButtonClickEventLister(R.id.backButton, RokuCommand.BACK);
        this.registerButtonClickEventLister(R.id.refreshButton, RokuCommand.INSTANT_REPLAY);
        this.registerButtonClickEventLister(R.id.splatButton, RokuCommand.INFO);
        this.registerButtonClickEventLister(R.id.playButton, RokuCommand.PLAY);

        // Initialize gesture detection
        GestureOverlayView gestures = (GestureOverlayView)findViewById(R.id.gestures);
        // One detector is fed by the overlay and by every remote button, so a swipe that starts on
        // a button is still turned into a direction command.
        this.gestureDetector = new GestureDetector(new RemoteActivity.GestureListener());
        gestures.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                // Returning the detector's result lets the overlay consume only the touches the
                // detector handled.
                return gestureDetector.onTouchEvent(me);
            }
        });

        this.setupActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle so its drawer indicator matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    private void setupActionBar() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the consumer thread that onCreate started.
        this.rokuRestClientRequestQueueListener.stop();
    }

    @Override
    protected void onResume() {
        // Any drawer left open when the activity was paused is closed when it comes back.
        super.onResume();

        /* Close the drawers if they are open. */
        this.drawerLayout.closeDrawers();

        /* Load user settings. */
        if (!this.preferences.contains(this.getResources()
                .getString(R.string.activity_preferences_enable_vibration_key))) {
            // The new preferences have no vibration key yet, so the value comes from the legacy
            // file with true as default and is copied over; from then on contains is true and only
            // the else branch runs.
            this.vibrationEnabled = this.legacyPreferences.getBoolean("SETTINGS_VIBRATION_ENABLED", true);
            // Save to the new settings.
            this.preferences.edit().putBoolean(
                    this.getResources().getString(R.string.activity_preferences_enable_vibration_key),
                    this.vibrationEnabled)
                    .commit();

        } else {
            // Later resumes read the flag from the new preferences only.
            this.vibrationEnabled = this.preferences.getBoolean(this.getResources()
                    .getString(R.string.activity_preferences_enable_vibration_key), true);
        }

        // findViewById returns null when the current layout has no channel row, so the row is only
        // shown or hidden when it exists.
        if (null != this.channelRowContainer) {
            this.channelRowVisible = this.preferences.getBoolean(this.getResources()
                    .getString(R.string.activity_preferences_channel_row_visible), false);
            if (Boolean.TRUE.equals(this.channelRowVisible)) {
                this.channelRowContainer.setVisibility(View.VISIBLE);
            } else {
                this.channelRowContainer.setVisibility(View.GONE);
            }
        }

        // A non-empty legacy host means the older settings have not been converted yet; the
        // converter clears it, so the next resume goes straight to loadActiveDevice.
        String deviceHost = this.legacyPreferences.getString("SELECTED_REMOTE_IP", null);

        if (null != deviceHost && deviceHost.length() > 0) {
            String deviceName = this.legacyPreferences.getString("SELECTED_DEVICE_NAME", null);
            // Defaults to the device port, 8060, when no legacy port was saved. The converter
            // passes this endpoint to getDeviceInfo as it is.
            Integer devicePort = this.legacyPreferences.getInt("SELECTED_DEVICE_PORT", 8060);
            Endpoint endpoint = new Endpoint();
            endpoint.setHost(deviceHost);
            endpoint.setPort(devicePort);
            // The task does its network call off the main thread; loadActiveDevice is deferred to
            // the callback, which runs on the main thread after the converted device and its id
            // are saved.
            LegacySettingsConverter task = new LegacySettingsConverter(this, endpoint, this.dataManager,
                    new LegacySettingsConverter.LegacySettingsConverterCompleteCallback() {
                        @Override
                        public void onConversionComplete(Device convertedDevice) {
                            loadActiveDevice();
                        }
                    });
            task.execute();
        } else {
            this.loadActiveDevice();
        }
    }

    /**
     * Reads the saved id, shows that device in the header, lists the other devices in the drawer
     * and starts validation; with no matching device the header is blank and host and name are
     * null.
     */
    private void loadActiveDevice() {
        // Initialize the currently selected device
        long deviceId = this.preferences.getLong("SELECT_DEVICE_ID", -1L);
        Device currentlySelected = this.dataManager.findDeviceById(deviceId);

        this.deviceNameTextView.setText(currentlySelected != null ? currentlySelected.getFriendlyName() : "");
        this.selectedRokuHost = currentlySelected != null ? currentlySelected.getEndpoint().getHost() : null;
        this.selectedRokuName = currentlySelected != null ? currentlySelected.getFriendlyName() : null;

        // Clearing and notifying first empties the visible list before it is refilled.
        this.deviceItemAdapter.getDevices().clear();
        this.deviceItemAdapter.notifyDataSetChanged();
        List<Device> deviceList = this.dataManager.findAllDevices();
        for (Device curDevice : deviceList) {
            // The selected device is left out of the list because the header already shows it.
            if (curDevice.getId() != deviceId) {
                this.deviceItemAdapter.addDevice(curDevice);
            }
        }
        // The blank Device goes last; its missing friendly name makes the drawer click handler
        // open the device search.
        this.deviceItemAdapter.getDevices().add(new Device());

        // validateDevice() repeats the lookup and list building itself before the network check,
        // and adds a final notify.
        this.validateDevice();
    }

    /**
     * Adds a click event listener to the button corresponding to the specified ID and remote command.
     *
     * @param resourceId the id of the button resource
     * @param rokuCommand the remote command to handle when the button is clicked
     */
    public void registerButtonClickEventLister(int resourceId, final RokuCommand rokuCommand) {
        /* Setup action side-effect for when user is touching remote button. */
        View button = this.findViewById(resourceId);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Vibrates only when the user setting allows it.
                if (vibrationEnabled) {
                    vibrator.vibrate(VIBRATOR_DURATION);
                }

                // The host is read when the click happens, so choosing another device affects
                // every later press.
                RokuRestClientRequestBean requestDescriptionBean = RokuRestClientRequestBean.newRemoteCommandInstance(
                        selectedRokuHost, 8060, rokuCommand, ButtonAction.KEY_PRESS);
                CustomLog.d(LOG_PREFIX, requestDescriptionBean.toString());
                // When 16 requests are already pending, offer returns false and this press is not
                // sent.
                requestQueue.offer(requestDescriptionBean);
            }
        });
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                gestureDetector.onTouchEvent(me);
                // Returning false leaves the touch unconsumed, so the button still gets its click
                // while the detector watches the same events for a fling.
                return false;
            }
        });
    }

    /**
     * Loads the channels from the selected device. Informs all of the
     * existing ChannelReset handlers
     */
    private void loadChannels() {

        // Inform event listeners that the channel list is reloading
        for (ChannelResetEventLister channelResetEventLister : this.channelResetEventListers) {
            // Reset listeners hear first, so they can clear their state before the new channels
            // arrive through channelCallbackHandler.
            channelResetEventLister.onChannelReset();
        }

        this.channelDrawerItemAdapter.clearItems();

        // The channel service runs on its own thread and reports to channelCallbackHandler, which
        // belongs to the main thread, so the adapter and listeners are only touched there.
        Thread channelRequestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                rokuChannelService.findChannels(selectedRokuHost, 8060,
                        channelCallbackHandler);
            }
        });
        channelRequestThread.start();
    }

    /**
     * When a channel is loaded in response to loadChannels being called, this handler adds it
     * to the channel drawer and notifies the event listeners that a channel is loaded.
     */
    private final Handler channelCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle resultBundle = msg.getData();
            // Each message carries one Channel under the key channel in its data bundle.
            Channel channel = (Channel)resultBundle.getSerializable("channel");

            channelDrawerItemAdapter.addChannel(channel);

            // Signal all of the registered channelLoaded listeners.
            channelDrawerItemAdapter.notifyDataSetChanged();
            // One event per channel: listeners receive channels one at a time as they arrive, not
            // as a finished list.
            ChannelLoadedEvent channelLoadedEvent = new ChannelLoadedEvent(channel);
            for (ChannelLoadedEventListener channelLoadedEventListener : RemoteActivity.this.channelLoadedEventListeners) {
                channelLoadedEventListener.onChannelLoaded(channelLoadedEvent);
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toggle consumes taps on the home icon to open or close the drawer; every other item
        // is matched by its menu id.
        if (this.drawerToggle.onOptionsItemSelected(item)) {
            // Do nothing
        } else {
            switch (item.getItemId()) {
                case R.id.settingsMenuItem:
                    this.navigateToSettings();
                    break;
                case R.id.devicesMenuItem:
                    this.navigateToDevices();
                    break;
                case R.id.searchForDevicesMenuItem:
                    this.searchForDevices();
                    break;
                case R.id.keyboard:
                    this.navigateToKeyboard();
                    break;
                case R.id.donateMenuItem:
                    this.startDonation();
                    break;
                case R.id.editRemoteIP:
                    this.promtForRokuIP();
                    break;
            }
        }
        // True is returned for every item, including ids the switch does not list.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports activity start and stop to the analytics tracker; onStart and onStop keep the
        // calls paired.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.remote_menu, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.search);
        // The search item's action view is the support SearchView; what is typed into it is
        // mirrored on the device key by key rather than sent as one query.
        final android.support.v7.widget.SearchView searchView =
                (android.support.v7.widget.SearchView)MenuItemCompat.getActionView(searchMenuItem);
        searchView.setQueryHint(
                this.getResources().getString(R.string.activity_remote_search_edittext_hint));
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // searchTerm holds the text already sent, so the length difference to newText
                // tells what to send next.
                if (null == RemoteActivity.this.searchTerm) {
                    RemoteActivity.this.searchTerm = "";
                }
                // Example: sent text ab, new text abc, so the letter c is sent as one keypress; if
                // the text grows by several characters at once, all of them past the old length go
                // in one keypress bean.
                if (newText.length() > RemoteActivity.this.searchTerm.length()) {
                    String letter = newText.substring(
                            RemoteActivity.this.searchTerm.length(), newText.length());
                    RemoteActivity.this.searchTerm = newText;
                    requestQueue.offer(RokuRestClientRequestBean.newKeypressCommandInstance(
                            RemoteActivity.this.selectedRokuHost, 8060, letter));
                } else {
                    // Example: sent text abc, new text a, difference 2, so two backspace presses
                    // are queued; equal lengths give zero and send nothing.
                    int characterDifference = RemoteActivity.this.searchTerm.length() - newText.length();
                    RemoteActivity.this.searchTerm = newText;
                    for (int index = 0; index < characterDifference; index++) {
                        requestQueue.offer(RokuRestClientRequestBean.newRemoteCommandInstance(
                                RemoteActivity.this.selectedRokuHost, 8060,
                                RokuCommand.BACKSPACE, ButtonAction.KEY_PRESS));
                    }
                }
                // Returning false leaves the SearchView's own handling of the change in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // The letters were already sent while typing, so submit only sends an Enter press
                // and collapses the search view.
                RokuRestClientRequestBean requestDescriptionBean = RokuRestClientRequestBean.newRemoteCommandInstance(
                        selectedRokuHost, 8060, RokuCommand.ENTER, ButtonAction.KEY_PRESS);
                requestQueue.offer(requestDescriptionBean);
                MenuItemCompat.collapseActionView(searchMenuItem);
                return true;
            }
        });

        // Kept so onActivityResult can hide the donate item after a successful purchase.
        this.donateMenuItem = menu.findItem(R.id.donateMenuItem);

        return true;
    }

    /**
     * Navigates to the settings activity
     */
    private void navigateToSettings() {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        this.startActivity(settingsIntent);
    }

    /**
     * Navigates to the devices screen
     */
    private void navigateToDevices() {
        Intent deviceIntent = new Intent(this, DeviceManagerActivity.class);
        this.startActivity(deviceIntent);
    }

    /**
     * Reset the devices list, and find all of the available devices on the network.
     */
    private void searchForDevices() {
        // The FIND_DEVICE action in the extras asks the device manager screen for its search;
        // promtForRokuIP uses the same route with MANUAL_SETUP.
        Bundle bundle = new Bundle();
        bundle.putSerializable(
                "action", DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE);

        Intent deviceIntent = new Intent(this, DeviceManagerActivity.class);
        deviceIntent.putExtras(bundle);
        this.startActivity(deviceIntent);
    }

    /**
     * Navigates to the onscreen keyboard
     */
    private void navigateToKeyboard() {
        Intent deviceIntent = new Intent(this, KeyboardActivity.class);
        this.startActivity(deviceIntent);
    }

    /**
     * Re-reads the selected device, rebuilds the drawer list and checks the host; the drawer click
     * handler calls it after a device is chosen.
     */
    private void validateDevice() {

        // Initialize the current device list.
        long deviceId = this.preferences.getLong("SELECT_DEVICE_ID", -1L);
        Device currentlySelected = this.dataManager.findDeviceById(deviceId);
        // deviceValidated stands for the device checked last; another device is checked anew.
        this.deviceValidated = this.deviceValidated && deviceId == this.checkedDeviceId;
        // Example: device 4 validated and still selected keeps the flag true, so a failed recheck
        // shows no alert; selecting device 7 clears the flag, so a failed check of 7 shows the
        // alert.
        this.checkedDeviceId = deviceId;

        this.deviceNameTextView.setText(currentlySelected != null ? currentlySelected.getFriendlyName() : "");
        this.selectedRokuHost = currentlySelected != null ? currentlySelected.getEndpoint().getHost() : null;
        this.selectedRokuName = currentlySelected != null ? currentlySelected.getFriendlyName() : null;

        this.deviceItemAdapter.getDevices().clear();
        this.deviceItemAdapter.notifyDataSetChanged();
        List<Device> deviceList = this.dataManager.findAllDevices();
        for (Device curDevice : deviceList) {
            // Like loadActiveDevice, the list holds the other devices only.
            if (curDevice.getId() != deviceId) {
                this.deviceItemAdapter.addDevice(curDevice);
            }
        }
        this.deviceItemAdapter.getDevices().add(new Device());
        this.deviceItemAdapter.notifyDataSetChanged();

        // Checks the host just read, or null when no device matched, which leads to the setup
        // alert.
        this.validateDevice(this.selectedRokuHost);
    }

    /**
     * Checks whether the selected device is available on wi-fi and shows an alert if it is not.
     *
     * @param rokuIP the host of the selected device
     */
    private void validateDevice(final String rokuIP) {
        CustomLog.d(LOG_PREFIX, "Checking for device availability for " + rokuIP);
        // A null host means no device is selected; the else branch shows the setup alert, whose
        // resource text is HTML flattened to plain text.
        if (null != rokuIP) {

            // Verify wi-fi connection
            if (false == this.isConnected(RemoteActivity.this)) {

                // Without a Wi-Fi connection no network check runs and no channels load; the
                // alert's button opens the device search.
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append(
                        "The selected device could not be located because no wi-fi connection could be found.");
                messageBuilder.append("\n\n");
                messageBuilder.append(
                        "Make sure that you are connected to the same wi-fi network that your Roku device is connected to.");
                showInvalidDeviceAlert("Roku device not found.", messageBuilder.toString());

            } else {
                // Perform http ping to confirm device available.
                this.validationResponseReceived = false;
                // Each call starts a new round whose number travels in msg.what. Example: round 3
                // is still waiting when the user picks another device and round 4 starts; a late
                // reply tagged 3 is then ignored by the handler.
                final int round = ++this.validationRound;
                // The dialog is indeterminate and cannot be cancelled. Only the callback handler
                // dismisses it, or the next round, which ignores this round's replies.
                if (null != this.deviceAvailableProgressDialog) {
                    this.deviceAvailableProgressDialog.dismiss();
                }
                // Indeterminate and not cancelable, so the user waits until the round's first
                // reply or the next round closes it.
                this.deviceAvailableProgressDialog = ProgressDialog.show(this,
                        this.getString(R.string.message_title_checking_available),
                        this.getString(R.string.message_checking_available), true, false);
                final Thread verifyThread = new Thread(new Runnable() {
                    public void run() {
                        // getDeviceInfo blocks on the network; a null result is reported as not
                        // available.
                        Device device = rokuInfoService.getDeviceInfo(rokuIP, 8060);

                        Bundle resultsBundle = new Bundle();
                        resultsBundle.putBoolean("available", device != null);

                        Message msg = new Message();
                        msg.setData(resultsBundle);
                        msg.what = round;

                        deviceAvailableCallbackHandler.sendMessage(msg);
                    }
                });
                verifyThread.start();

                // Stop waiting for the device after a timeout.
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // Interrupt the verification thread after 5 seconds
                            Thread.sleep(5000);
                            // interrupt sets the worker's interrupt flag; whatever the worker then
                            // does, the empty message below closes the round if no reply came
                            // first.
                            verifyThread.interrupt();
                            // This message is sent even when the check already answered; its data
                            // has no available key, so the handler reads false, and it is dropped
                            // if the round already had a reply.
                            deviceAvailableCallbackHandler.sendEmptyMessage(round);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        } else {
            // Shown when no device is selected at all, with the same search button as the
            // not-found alert.
            showInvalidDeviceAlert("Romoku Setup.",
                    Html.fromHtml(getString(R.string.activity_remote_nodevices)).toString());
        }
    }

    /**
     * Handles the callback following a call to validate the device availablity.
     * When the device is successfully validated, it's channels are loaded.
     */
    private final Handler deviceAvailableCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {

            // Only the first message of the latest validateDevice(String) call is handled. That is
            // either the verification result or the timeout message, whichever arrives first. The
            // later one is ignored because validationResponseReceived is already true, and the
            // messages of earlier calls because their round is over.
            if (message.what == validationRound && !Boolean.TRUE.equals(validationResponseReceived)) {

                validationResponseReceived = true;

                Bundle resultBundle = message.getData();
                // An empty timeout message makes getBoolean return its false default, so a timeout
                // counts as not available.
                Boolean available = resultBundle.getBoolean("available");

                // The dialog shown when this round started is closed on the first reply, whatever
                // its result.
                deviceAvailableProgressDialog.dismiss();

                // Success marks the device validated and loads its channels, which also tells
                // reset listeners to clear.
                if (Boolean.TRUE.equals(available)) {
                    deviceValidated = true;
                    loadChannels();
                } else if (Boolean.FALSE.equals(deviceValidated)) {

                    /* Display an alert message to the user informing that the device is not found. */
                    StringBuilder messageBuilder = new StringBuilder();
                    // This alert appears only when the device was not validated before; a failed
                    // recheck of an already validated device stays silent.
                    messageBuilder.append("The selected Roku device cannot be found.").append("\n");
                    messageBuilder.append("\n\n");
                    messageBuilder.append("1. The devices network address could have changed. ");
                    messageBuilder.append("\n\n");
                    messageBuilder.append("2. The device may not be on the current network.");
                    messageBuilder.append("\n\n");
                    messageBuilder.append(
                            "Search for devices on the network to update connection or to create a new one.");
                    showInvalidDeviceAlert("Roku device not found.", messageBuilder.toString());

                }
            }
        }
    };

    /**
     * Prompt user for the IP address of the Roku device.
     */
    private void promtForRokuIP() {
        Bundle bundle = new Bundle();
        bundle.putSerializable(
                "action", DeviceManagerActivity.DeviceManagerActivityAction.MANUAL_SETUP);

        Intent deviceIntent = new Intent(this, DeviceManagerActivity.class);
        deviceIntent.putExtras(bundle);
        // Opens the device manager with the MANUAL_SETUP action.
        this.startActivity(deviceIntent);

    }

    /**
     * If the payment process was successfull, then a {@code Thank You} message is displayed.
     *
     * @param requestCode the request code
     * @param resultCode the result code of the payment processor
     * @param data the payment processor data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is checked, so a successful result for any request code records the
        // product key and hides the donate item.
        if (resultCode == Activity.RESULT_OK) {

            // commit writes the preference synchronously before the item is hidden.
            this.preferences.edit().putString(
                    "product_premium_key", this.premiumProductId).commit();

            // donateMenuItem is set in onCreateOptionsMenu, which has run by the time a purchase
            // result comes back.
            this.donateMenuItem.setVisible(false);

            this.displayDonationConfirmation();
        }
    }

    /**
     * Displays a Thank You message.
     */
    private void displayDonationConfirmation() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle("Thank You!");
        alert.setMessage("Thank you for your donation");

        // The button only closes the dialog.
        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                //Do nothing
            }
        });

        alert.show();
    }

    /**
     * Displays an alert if the device is not validated.
     *
     * @param title the title of the alert
     * @param message the body text of the alert
     */
    private void showInvalidDeviceAlert(String title, String message) {

        // The dialog is built once; each call sets its own title and message on it.
        if (null == this.invalidDeviceAlert) {
            // Title and message given to the builder are overwritten just below on every call; the
            // builder mainly fixes the button and non-cancelable behavior.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setPositiveButton("Search For Devices",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            searchForDevices();
                        }
                    });
            // Not cancelable, so the back key does not close it; the user leaves through the
            // button, which opens the device search.
            alertBuilder.setCancelable(false);
            this.invalidDeviceAlert = alertBuilder.create();
        }
        this.invalidDeviceAlert.setTitle(title);
        this.invalidDeviceAlert.setMessage(message);

        // show is skipped while the dialog is on screen; the new title and message still replace
        // the visible text.
        if (!this.invalidDeviceAlert.isShowing()) {
            this.invalidDeviceAlert.show();
        }
    }

    /**
     * Initializes the left drawer menu.
     */
    private void setupDrawer() {

        // Initialize the device drawer list
        this.deviceNameTextView = (TextView)findViewById(R.id.activity_remote_device_name_textview);

        // Initialize the channel drawer list
        this.drawerChannelList = (ListView)findViewById(R.id.drawer_channel_listview);

        this.drawerChannelList.setAdapter(this.channelDrawerItemAdapter);
        this.drawerChannelList.setOnItemClickListener(new RemoteActivity.DrawerItemClickListener());

        this.drawerDeviceList = (ListView)findViewById(R.id.drawer_devices_listview);
        this.drawerDeviceList.setAdapter(this.deviceItemAdapter);
        this.drawerDeviceList.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The row's tag is read as the Device that row stands for.
                Device device = (Device)view.getTag();

                // A row without a friendly name is the blank entry added by the load methods and
                // opens the search; a named device becomes the selection, is validated, and the
                // drawer switches back to channels.
                if (device.getFriendlyName() != null) {
                    dataManager.setSelectedDevice(device);
                    validateDevice();
                    resetDrawer();

                } else {
                    searchForDevices();
                }
            }
        });

        this.drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // The toggle links the action bar's home icon to the drawer; both callbacks set the title
        // back to the app name.
        this.drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                getSupportActionBar().setTitle(R.string.app_name);
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getSupportActionBar().setTitle(R.string.app_name);
            }
        };

        // Set the drawer toggle as the DrawerListener
        this.drawerLayout.setDrawerListener(this.drawerToggle);

        // Shows the home icon as the drawer indicator and makes it tappable, which
        // onOptionsItemSelected passes to the toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Internal click event handler for the drawer menu.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {

            // The drawer closes first, so the remote is visible again when the channel starts.
            drawerLayout.closeDrawers();

            View channelIdName =
                    view.findViewById(R.id.channelName);
            // The channel id is kept as the tag of the row's channelName view.
            String channelId = (String)channelIdName.getTag();

            if (vibrationEnabled) {
                vibrator.vibrate(VIBRATOR_DURATION);
            }

            // The channel select request goes to port 8060 of the host selected when the row is
            // tapped.
            RokuRestClientRequestBean requestDescriptionBean =
                    RokuRestClientRequestBean.newChannelSelectInstance(
                            selectedRokuHost, 8060, channelId);

            requestQueue.offer(requestDescriptionBean);
        }
    }

    /**
     * Only the Wi-Fi network is examined; with no connectivity service or no Wi-Fi info the result
     * is false.
     */
    private static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = null;

        if (connectivityManager != null)
            wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return (wifiInfo == null) ? false : wifiInfo.isConnected();
    }

    public ChannelFragmentAdapater getChannelDrawerItemAdapter() {
        // Built on the first call; later calls return the same instance, so onCreate and
        // setupDrawer share one adapter.
        if (null == this.channelDrawerItemAdapter) {
            this.channelDrawerItemAdapter = new ChannelFragmentAdapater(this);
        }
        return this.channelDrawerItemAdapter;
    }

    public DeviceManagerAdapter getDeviceItemAdapter() {
        // Built on the first call as a drawer-style list; later calls return the same instance.
        if (null == this.deviceItemAdapter) {
            this.deviceItemAdapter = new DeviceManagerAdapter(this,
                    DeviceManagerAdapter.DeviceListType.DRAWER_LIST);
        }
        return this.deviceItemAdapter;
    }

    /**
     * Translates swipes into directional remote commands.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel in pixels and minimum speed in pixels per second for a fling to count as
         * a swipe.
         */
        private final int SWIPE_MIN_DISTANCE = 20;
        private final int SWIPE_THRESHOLD_VELOCITY = 50;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            boolean result = false;

            // Vibration happens on every fling, also on those too short or too slow to send a
            // command.
            if (vibrationEnabled) {
                vibrator.vibrate(VIBRATOR_DURATION);
            }

            // Horizontal checks come first, so a diagonal fling that passes both tests sends LEFT
            // or RIGHT. Example: x moving from 300 to 250 at 400 px per second gives 50 > 20 and
            // 400 > 50, so LEFT.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                RokuRestClientRequestBean requestDescriptionBean =
                        RokuRestClientRequestBean.newRemoteCommandInstance(
                                selectedRokuHost, 8060,
                                RokuCommand.LEFT, ButtonAction.KEY_PRESS);
                requestQueue.offer(requestDescriptionBean);
                CustomLog.d(LOG_PREFIX, "left");
                result = true;

            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                RokuRestClientRequestBean requestDescriptionBean =
                        RokuRestClientRequestBean.newRemoteCommandInstance(
                                selectedRokuHost, 8060,
                                RokuCommand.RIGHT, ButtonAction.KEY_PRESS);
                requestQueue.offer(requestDescriptionBean);
                CustomLog.d(LOG_PREFIX, "right");
                result = true;

            } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                // Screen y grows downward, so a start y larger than the end y is an upward swipe
                // and sends UP.
                RokuRestClientRequestBean requestDescriptionBean =
                        RokuRestClientRequestBean.newRemoteCommandInstance(
                                selectedRokuHost, 8060, RokuCommand.UP, ButtonAction.KEY_PRESS);
                requestQueue.offer(requestDescriptionBean);
                CustomLog.d(LOG_PREFIX, "up");
                result = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                RokuRestClientRequestBean requestDescriptionBean =
                        RokuRestClientRequestBean.newRemoteCommandInstance(
                                selectedRokuHost, 8060, RokuCommand.DOWN, ButtonAction.KEY_PRESS);
                requestQueue.offer(requestDescriptionBean);
                CustomLog.d(LOG_PREFIX, "down");
                result = true;
            }

            // True only when a command was queued, which tells the detector the fling was used.
            return result;
        }
    }

    /**
     * Performs conversion of the legacy settings into the new data model.
     */
    private static class LegacySettingsConverter extends AsyncTask<Void, Void, Device> {

        public interface LegacySettingsConverterCompleteCallback {
            void onConversionComplete(Device convertedDevice);
        }

        private Context context;
        private Endpoint endpoint;
        private SharedPreferences legacyPreferences;
        private SharedPreferences preferences;
        private RokuInfoService rokuInfoService;
        private DataManager dataManager;
        private LegacySettingsConverterCompleteCallback completeCallback;

        /**
         * Reads both preference files itself from the context; the activity and the task share
         * only the data manager.
         */
        public LegacySettingsConverter(Context context, Endpoint endpoint, DataManager dataManager,
                                       LegacySettingsConverterCompleteCallback completeCallback) {
            this.rokuInfoService = new RokuInfoServiceImpl();
            this.context = context;
            this.endpoint = endpoint;
            this.legacyPreferences = context.getSharedPreferences(
                    "PREF_PRIVATE", Context.MODE_PRIVATE);
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            this.dataManager = dataManager;
            this.completeCallback = completeCallback;
        }

        @Override
        protected Device doInBackground(Void... params) {
            // Runs on a background thread: asks the device at the legacy endpoint for its info and
            // attaches that endpoint to the result.
            Device convertedDevice = rokuInfoService.getDeviceInfo(this.endpoint.getHost(), this.endpoint.getPort());
            if (null != convertedDevice) {
                convertedDevice.setEndpoint(this.endpoint);
            }

            // Null when the device did not answer, which skips saving in onPostExecute.
            return convertedDevice;
        }

        @Override
        protected void onPostExecute(Device convertedDevice) {
            super.onPostExecute(convertedDevice);

            // Save the converted setting.
            if (null != convertedDevice) {
                // The saved device's id replaces SELECT_DEVICE_ID, so loadActiveDevice, run from
                // the callback, selects the converted device.
                long deviceId = dataManager.saveDevice(convertedDevice);

                // Save the device id of the converted device
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putLong("SELECT_DEVICE_ID", deviceId);
                editor.commit();
            }

            // Clear the legacy settings
            SharedPreferences.Editor editor = this.legacyPreferences.edit();
            // Legacy keys are cleared even when the device was not found, so conversion runs once;
            // putString with a null value removes the key, and onResume then sees no host.
            editor.putString("SELECTED_REMOTE_IP", null);
            editor.putString("SELECTED_DEVICE_NAME", null);
            // Removes the port too, so a host stored later without one gets the 8060 default.
            editor.remove("SELECTED_DEVICE_PORT");
            editor.commit();

            if (null != this.completeCallback) {
                // Runs on the main thread after all preference edits are committed, passing null
                // when conversion failed.
                this.completeCallback.onConversionComplete(convertedDevice);
            }
        }
    }

    /**
     * Shows the channel list and hides the device list in the drawer.
     */
    public void resetDrawer() {
        // Matches the else branch of the header click handler: channel list shown, device list
        // hidden, expand icon.
        this.drawerDeviceList.setVisibility(View.GONE);
        this.drawerChannelList.setVisibility(View.VISIBLE);
        selectedDeviceExandImageView.setImageResource(R.drawable.ic_action_expand);
    }

    /* Getters and Setters */
    public BlockingQueue<RokuRestClientRequestBean> getRequestQueue() {
        // Exposes the shared queue so other components can offer requests that the same listener
        // thread consumes.
        return requestQueue;
    }

    /**
     * Registers the specified event listener with this activity.
     *
     * @param channelLoadedEventListener the event listner to register
     */
    public void registerChannelLoadEventListener(ChannelLoadedEventListener channelLoadedEventListener) {
        // The list already exists after onCreate; the null check only matters for calls made
        // earlier.
        if (null == this.channelLoadedEventListeners) {
            this.channelLoadedEventListeners = new ArrayList<ChannelLoadedEventListener>();
        }
        this.channelLoadedEventListeners.add(channelLoadedEventListener);
    }

    /**
     * Deregisters the specified event listener with this activity.
     *
     * @param channelLoadedEventListener the event listner to deregister
     */
    public void deregisterChannelLoadEventListener(ChannelLoadedEventListener channelLoadedEventListener) {
        if (null == this.channelLoadedEventListeners) {
            this.channelLoadedEventListeners = new ArrayList<ChannelLoadedEventListener>();
        }
        // remove drops one equal entry, so a listener registered twice must be deregistered twice.
        this.channelLoadedEventListeners.remove(channelLoadedEventListener);
    }

    /**
     * Registers the specified event listener with this activity.
     *
     * @param channelResetEventLister the event listner to register
     */
    public void registerChannelResetEventListener(ChannelResetEventLister channelResetEventLister) {
        if (null == this.channelResetEventListers) {
            this.channelResetEventListers = new ArrayList<ChannelResetEventLister>();
        }
        // Same lazy creation as the channel-loaded list; duplicates are kept and notified twice.
        this.channelResetEventListers.add(channelResetEventLister);
    }

    /**
     * Deregisters the specified event listener with this activity.
     *
     * @param channelResetEventLister the event listner to deregister
     */
    public void deregisterChannelResetEventListener(
            ChannelResetEventLister channelResetEventLister) {
        if (null == this.channelResetEventListers) {
            this.channelResetEventListers = new ArrayList<ChannelResetEventLister>();
        }
        // Removing a listener that was never registered leaves the list unchanged.
        this.channelResetEventListers.remove(channelResetEventLister);
    }
}
