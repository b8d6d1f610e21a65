/*
 * Base for the app's Robolectric tests. One RokuDeviceStandIn server runs for each test class.
 * Before every test, the Wi-Fi state, the record of received lines, the billing store and the
 * cached ProductContext are reset. Helpers select saved devices, launch the remote through
 * SplashActivity, drive dialogs and poll the main looper until background work shows up. Tests
 * read device traffic with nextReceived and the current selection from the default preferences.
 */
package com.solvavan.rremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.solvavan.rremote.client.RokuInfoServiceImpl;
import com.solvavan.rremote.dao.DataManager;
import com.solvavan.rremote.model.Device;
import com.solvavan.rremote.model.Endpoint;
import com.solvavan.rremote.product.ProductContext;
import com.android.vending.billing.StandInBillingStore;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.RokuDeviceStandIn;

/**
 * Runs the app under Robolectric (its host here) against the Roku device stand-in on 127.0.0.1,
 * with Wi-Fi connected unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

    protected static RokuDeviceStandIn device;
    protected CustApplicationContext app;
    protected StandInBillingStore store;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Gives the device two installed channels, 12 and 13, which the channel tests expect to be
        // launched.
        device = new RokuDeviceStandIn("Living Room", "SN1234", "4200X", "12=Netflix", "13=Hulu");
        device.start();
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void setUpApp() throws Exception {
        app = (CustApplicationContext) RuntimeEnvironment.getApplication();
        setWifi(true);
        // Cleared so nextReceived sees only the lines sent during the current test.
        device.received.clear();
        // the host's part: a fresh store stand-in behind the store's bind intent, and a
        // ProductContext that binds anew, as in a new process
        store = new StandInBillingStore();
        registerStore(app, store);
        // Reflection nulls the private static licenseContext, so the next use binds to this test's
        // store rather than an earlier one.
        Field instance = ProductContext.class.getDeclaredField("licenseContext");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void settle() throws Exception {
        // lets the app's request threads finish before the next test clears what arrived
        Thread.sleep(100);
    }

    protected DataManager dataManager() {
        return app.getDataManager();
    }

    /** The host's part: the store stand-in answers the store's billing bind intent. */
    static void registerStore(android.app.Application application, StandInBillingStore billingStore) {
        // Robolectric then answers a bindService for this intent by binding the store under the
        // given component.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), billingStore);
    }

    protected void setWifi(boolean connected) {
        setWifi(app, connected);
    }

    /** The host's part: the Wi-Fi network the device reports. */
    static void setWifi(Context app, boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last arguments are subtype 0, available true, and connected matching the flag, so a
        // disconnected network is still reported as present.
        shadowOf(connectivityManager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected));
    }

    /** Saves and selects the stand-in device the way the device screens do, and returns its id. */
    protected long selectStandInDevice() {
        Device found = new RokuInfoServiceImpl().getDeviceInfo("127.0.0.1", 8060);
        return dataManager().setSelectedDevice(found);
    }

    /** Saves and selects a device at a loopback address where nothing answers. */
    protected long selectUnreachableDevice(String name) {
        Device device = new Device();
        device.setFriendlyName(name);
        device.setSerialNumber("SN-" + name);
        Endpoint endpoint = new Endpoint();
        // Also a loopback address, but nothing listens there unless a test starts a server on it,
        // as the finder test does.
        endpoint.setHost("127.0.0.2");
        endpoint.setPort(8060);
        // The serial doubles as the endpoint id, so each name gives its own Endpoint identity.
        endpoint.setId(device.getSerialNumber());
        device.setEndpoint(endpoint);
        return dataManager().setSelectedDevice(device);
    }

    protected long selectedDeviceId() {
        // -1 means no selection has been stored.
        return PreferenceManager.getDefaultSharedPreferences(app).getLong("SELECT_DEVICE_ID", -1);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // Idling delivers callbacks that background threads posted to the main looper; the 20 ms
        // pause gives those threads time to post.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next line the device stand-in printed, or null after two seconds. */
    protected static String nextReceived() throws InterruptedException {
        // Waits at most two seconds, so a missing command fails the assertion instead of hanging
        // the test.
        return device.received.poll(2, TimeUnit.SECONDS);
    }

    /** Starts the launcher activity and the activity it starts. */
    protected RemoteActivity launchRemote() throws Exception {
        return launchRemoteController().get();
    }

    protected org.robolectric.android.controller.ActivityController<RemoteActivity> launchRemoteController() {
        // The splash screen picks where to go; its started intent is replayed to build
        // RemoteActivity, so tests reach the remote the way the app does.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent started = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(RemoteActivity.class, started).setup();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(android.view.View parent, int id) {
        return ((android.widget.TextView) parent.findViewById(id)).getText().toString();
    }

    protected static android.app.AlertDialog latestAlert() {
        return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String alertTitle() {
        return String.valueOf(shadowOf(latestAlert()).getTitle());
    }

    protected static String alertMessage() {
        return String.valueOf(shadowOf(latestAlert()).getMessage());
    }

    /** Types the text into the latest dialog's edit box and presses its positive button. */
    protected static void answerAlert(String text) {
        android.app.AlertDialog dialog = latestAlert();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so work posted by the click runs before the caller asserts.
        idle();
    }

    protected <T extends Activity> T startActivity(Class<T> activityClass, Intent intent) {
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }
}
