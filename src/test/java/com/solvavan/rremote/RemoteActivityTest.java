package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.solvavan.rremote.client.Channel;
import com.solvavan.rremote.model.Device;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class RemoteActivityTest extends AppTestSupport {

    /**
     * BUTTONS and KEYS are parallel arrays: the button at each index must send the key name at
     * that same index. Adding a button therefore means adding its key at the same position.
     */
    private static final int[] BUTTONS = {R.id.leftButton, R.id.rightButton, R.id.upButton, R.id.downButton,
            R.id.okButton, R.id.ffButton, R.id.rewindButton, R.id.homeButton, R.id.backButton, R.id.refreshButton,
            R.id.splatButton, R.id.playButton};
    private static final String[] KEYS = {"Left", "Right", "Up", "Down", "Select", "Fwd", "Rev", "Home", "Back",
            "InstantReplay", "Info", "Play"};

    /**
     * Launches the remote and waits until both channels from the device are in the drawer. Tests
     * that use this start only after the startup check has reached the device.
     */
    private RemoteActivity launchWithChannels() throws Exception {
        final RemoteActivity remote = launchRemote();
        final ListView channels = (ListView) remote.findViewById(R.id.drawer_channel_listview);
        waitFor(() -> channels.getAdapter().getCount() == 2);
        return remote;
    }

    @Test
    public void launcherOpensRemoteShowingSelectedDeviceAndItsChannels() throws Exception {
        selectStandInDevice();
        RemoteActivity remote = launchWithChannels();
        assertEquals("Living Room", text(remote, R.id.activity_remote_device_name_textview));
    }

    @Test
    public void eachButtonSendsItsKeyAndVibrates() throws Exception {
        selectStandInDevice();
        RemoteActivity remote = launchWithChannels();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        for (int i = 0; i < BUTTONS.length; i++) {
            remote.findViewById(BUTTONS[i]).performClick();
            assertEquals("keypress " + KEYS[i], nextReceived());
        }
        // The vibrator shadow keeps the last duration, so 35 is the length of one press, not a sum
        // over all twelve.
        assertEquals(35, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void swipesSendDirectionKeys() throws Exception {
        selectStandInDevice();
        RemoteActivity remote = launchWithChannels();
        View gestures = remote.findViewById(R.id.gestures);
        // Each row is start x, start y, end x, end y. The first row moves 200 px left and 10 px
        // down, so horizontal travel dominates and gives Left. The third row moves 10 px right and
        // 200 px up, which gives Up.
        float[][] swipes = {{300, 300, 100, 310}, {100, 300, 300, 290}, {300, 300, 310, 100}, {300, 100, 290, 300}};
        String[] expected = {"Left", "Right", "Up", "Down"};
        for (int i = 0; i < swipes.length; i++) {
            assertTrue(swipe(gestures, swipes[i]));
            assertEquals("keypress " + expected[i], nextReceived());
        }
    }

    /**
     * Feeds the view's touch listener a down event, a move event at the midpoint and an up event,
     * 20 ms apart, without going through view dispatch. It returns the listener's answer for the
     * up event, which the test expects to be true once a swipe is recognised.
     */
    private static boolean swipe(View view, float[] line) {
        View.OnTouchListener listener = shadowOf(view).getOnTouchListener();
        long start = SystemClock.uptimeMillis();
        listener.onTouch(view, MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, line[0], line[1], 0));
        listener.onTouch(view, MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE,
                (line[0] + line[2]) / 2, (line[1] + line[3]) / 2, 0));
        return listener.onTouch(view, MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, line[2], line[3], 0));
    }

    @Test
    public void unreachableDeviceShowsNotFoundAlert() throws Exception {
        selectUnreachableDevice("Bedroom");
        RemoteActivity remote = launchRemote();
        // the progress dialog comes first; the alert follows the failed check
        waitFor(() -> "Roku device not found.".equals(alertTitle()));
        // The shown name comes from the stored device, so it stays Bedroom even though nothing
        // answered.
        assertEquals("Bedroom", text(remote, R.id.activity_remote_device_name_textview));
    }

    @Test
    public void noSelectedDeviceShowsSetupAlertThatOpensDeviceSearch() throws Exception {
        ActivityController<RemoteActivity> controller = launchRemoteController();
        RemoteActivity remote = controller.get();
        // The expected text goes through Html.fromHtml because the string resource holds markup
        // and the alert shows it rendered.
        assertEquals(Html.fromHtml(remote.getString(R.string.activity_remote_nodevices)).toString(), alertMessage());
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent search = shadowOf(remote).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.class.getName(), search.getComponent().getClassName());
        assertEquals(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE, search.getSerializableExtra("action"));

        // the device picked there is switched off when the remote comes back
        selectUnreachableDevice("Bedroom");
        // Pausing and then resuming makes the remote check the newly selected device, which stands
        // for coming back from the search screen.
        controller.pause().resume();
        waitFor(() -> "Roku device not found.".equals(alertTitle()));
        assertTrue(alertMessage().startsWith("The selected Roku device cannot be found."));
    }

    @Test
    public void aNewCheckTakesItsOwnLateReplyNotTheEarlierChecksTimeout() throws Exception {
        // a device that answers its description after four seconds, and then its one channel
        HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.2", 8060), 0);
        slow.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = "<apps><app id=\"5\">Attic TV</app></apps>";
                // Only the root path is slow: the description waits 4 s. Every other path, such as
                // the app list, answers at once with a single channel.
                if ("/".equals(exchange.getRequestURI().getPath())) {
                    try {
                        Thread.sleep(4000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    body = "<root><device><friendlyName>Attic</friendlyName></device></root>";
                }
                // The length passed is body.length() in chars. It equals the written UTF-8 byte
                // count only because both bodies are plain ASCII.
                exchange.sendResponseHeaders(200, body.length());
                OutputStream out = exchange.getResponseBody();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
        });
        slow.start();
        try {
            selectStandInDevice();
            ActivityController<RemoteActivity> controller = launchRemoteController();
            final ListView channels = (ListView) controller.get().findViewById(R.id.drawer_channel_listview);
            waitFor(() -> channels.getAdapter().getCount() == 2);
            // two seconds later the slow device is picked: its reply comes after the first check's
            // five seconds are over, and before its own are
            Thread.sleep(2000);
            // Timeline: the first check starts near t=0 and its 5 s end near t=5. The new check
            // starts near t=2 and its window ends near t=7. The slow reply lands near t=6, inside
            // the new check's window only.
            selectUnreachableDevice("Attic");
            controller.pause().resume();
            waitFor(() -> channels.getAdapter().getCount() == 1);
            assertEquals("Attic TV", ((Channel) channels.getAdapter().getItem(0)).getName());
            // If the first check's timeout had been applied to the new check, the not-found alert
            // would show despite the reply.
            assertFalse("Roku device not found.".equals(alertTitle()));
        } finally {
            // stop(0) closes the server without waiting, which frees the address for later tests.
            slow.stop(0);
        }
    }

    @Test
    public void noWifiShowsNoWifiAlert() throws Exception {
        selectStandInDevice();
        // Wi-Fi is reported off before launch, so the remote must show the no-wi-fi message
        // instead of a device error.
        setWifi(false);
        launchRemote();
        assertTrue(alertMessage().startsWith("The selected device could not be located because no wi-fi"));
    }

    @Test
    public void drawerDeviceListSelectsAnotherDeviceOrOpensSearch() throws Exception {
        // Bedroom is saved first and Living Room second, so Living Room is selected at launch.
        // Bedroom's id is kept so its row can be found later.
        final long bedroom = selectUnreachableDevice("Bedroom");
        selectStandInDevice();
        RemoteActivity remote = launchWithChannels();
        ListView devices = (ListView) remote.findViewById(R.id.drawer_devices_listview);
        ListView channels = (ListView) remote.findViewById(R.id.drawer_channel_listview);

        // The selected-device button toggles the drawer between the device list and the channel
        // list.
        remote.findViewById(R.id.activity_remote_selected_device_button).performClick();
        assertEquals(View.VISIBLE, devices.getVisibility());
        assertEquals(View.GONE, channels.getVisibility());
        remote.findViewById(R.id.activity_remote_selected_device_button).performClick();
        assertEquals(View.GONE, devices.getVisibility());

        int count = devices.getAdapter().getCount();
        // Rows are matched by device id rather than by position, because the adapter decides the
        // order.
        for (int position = 0; position < count; position++) {
            if (((Device) devices.getAdapter().getItem(position)).getId() == bedroom) {
                devices.performItemClick(devices.getAdapter().getView(position, null, devices), position, position);
            }
        }
        assertEquals(bedroom, selectedDeviceId());
        assertEquals("Bedroom", text(remote, R.id.activity_remote_device_name_textview));
        waitFor(() -> "Roku device not found.".equals(alertTitle()));

        count = devices.getAdapter().getCount();
        // The last row is not a device; clicking it must open the search screen with FIND_DEVICE.
        devices.performItemClick(devices.getAdapter().getView(count - 1, null, devices), count - 1, count - 1);
        Intent search = shadowOf(remote).getNextStartedActivity();
        assertEquals(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE, search.getSerializableExtra("action"));
    }

    @Test
    public void legacySettingsBecomeSelectedDeviceAndVibrationSetting() throws Exception {
        final SharedPreferences legacy = app.getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE);
        // Seeds the SELECTED_REMOTE_IP, SELECTED_DEVICE_PORT and SETTINGS_VIBRATION_ENABLED keys,
        // which the remote converts on launch.
        legacy.edit().putString("SELECTED_REMOTE_IP", "127.0.0.1").putInt("SELECTED_DEVICE_PORT", 8060)
                .putBoolean("SETTINGS_VIBRATION_ENABLED", false).commit();
        final RemoteActivity remote = launchRemote();
        waitFor(() -> "Living Room".equals(text(remote, R.id.activity_remote_device_name_textview)));
        assertEquals("SN1234", dataManager().findDeviceById(selectedDeviceId()).getSerialNumber());
        // After conversion the address key is gone, and the vibration flag now lives in the
        // default preferences under the settings key.
        assertFalse(legacy.contains("SELECTED_REMOTE_IP"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(remote.getString(R.string.activity_preferences_enable_vibration_key), true));
    }

    @Test
    public void unreachableLegacyDeviceIsClearedAndLeavesNoDevice() throws Exception {
        final SharedPreferences legacy = app.getSharedPreferences("PREF_PRIVATE", Context.MODE_PRIVATE);
        legacy.edit().putString("SELECTED_REMOTE_IP", "127.0.0.2").putInt("SELECTED_DEVICE_PORT", 8060).commit();
        final RemoteActivity remote = launchRemote();
        waitFor(() -> !legacy.contains("SELECTED_REMOTE_IP") && latestAlert() != null);
        assertTrue(dataManager().findAllDevices().isEmpty());
        assertEquals(Html.fromHtml(remote.getString(R.string.activity_remote_nodevices)).toString(), alertMessage());
    }
}
