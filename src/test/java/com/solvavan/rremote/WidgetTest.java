/*
 * Checks the two home-screen widgets. Each configure activity binds a widget to one saved device.
 * A press on a widget button starts RokuClientService, which sends the key to that widget's device
 * and vibrates as the settings say. The click itself only records the service intent, so press()
 * takes that intent and drives the service lifecycle by hand.
 */
package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetTest extends AppTestSupport {

    /** Adds a widget and picks a device for it: 0 is Bedroom (unreachable), 1 is Living Room (the stand-in). */
    private View configure(Class<? extends Activity> configureActivity, Class<?> provider, int layout, int position) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The raw Class cast lets the wildcard-typed provider pass where createWidget expects a
        // widget provider class.
        int widgetId = shadowOf(manager).createWidget((Class) provider, layout);
        Activity activity = startActivity(configureActivity,
                new Intent(app, configureActivity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ListView list = (ListView) activity.findViewById(R.id.activity_remotewidget_configure_listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The view is read after the pick, so it shows the label set during configuration.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(manager).getViewFor(widgetId);
    }

    /** Clicks the widget button and runs the service the way the system does. */
    private void press(View widget, int button) {
        widget.findViewById(button).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        // create() and then startCommand(0, 1) stand for the system starting the service with
        // flags 0 and start id 1.
        Robolectric.buildService(RokuClientService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void widgetButtonsGoToTheWidgetsDevice() throws Exception {
        selectStandInDevice();
        // Bedroom is selected last, so a widget bound to position 1 reaching Living Room shows the
        // key follows the widget's device, not the current selection.
        selectUnreachableDevice("Bedroom");
        View widget = configure(RemoteWidgetConfigureActivity.class, RemoteWidgetProvider.class, R.layout.remote_widget, 1);
        assertEquals("Living Room", text(widget, R.id.widget_label_textview));
        press(widget, R.id.refreshButton);
        assertEquals("keypress InstantReplay", nextReceived());

        View simple = configure(RemoteSimpleWidgetConfigureActivity.class, RemoteSimpleWidgetProvider.class,
                R.layout.remote_widget_simple, 1);
        assertEquals("Living Room", text(simple, R.id.widget_label_textview));
        press(simple, R.id.ffButton);
        assertEquals("keypress Fwd", nextReceived());
    }

    @Test
    public void aLaterWidgetLeavesTheEarlierWidgetsButtonsWorking() throws Exception {
        selectStandInDevice();
        selectUnreachableDevice("Bedroom");
        View first = configure(RemoteWidgetConfigureActivity.class, RemoteWidgetProvider.class, R.layout.remote_widget, 1);
        // The first widget is bound to Living Room and the next two to Bedroom. Configuring the
        // later widgets must not redirect the first widget's buttons.
        configure(RemoteWidgetConfigureActivity.class, RemoteWidgetProvider.class, R.layout.remote_widget, 0);
        configure(RemoteSimpleWidgetConfigureActivity.class, RemoteSimpleWidgetProvider.class,
                R.layout.remote_widget_simple, 0);
        press(first, R.id.playButton);
        assertEquals("keypress Play", nextReceived());
    }

    @Test
    public void widgetVibratesOnlyWhenSettingsSaySo() throws Exception {
        selectStandInDevice();
        selectUnreachableDevice("Bedroom");
        View widget = configure(RemoteSimpleWidgetConfigureActivity.class, RemoteSimpleWidgetProvider.class,
                R.layout.remote_widget_simple, 1);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        String vibration = app.getString(R.string.activity_preferences_enable_vibration_key);
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The setting is read at each press, so switching it between presses changes the result: 0
        // ms while off, then 35 ms while on.
        settings.edit().putBoolean(vibration, false).commit();
        press(widget, R.id.playButton);
        assertEquals("keypress Play", nextReceived());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());
        settings.edit().putBoolean(vibration, true).commit();
        press(widget, R.id.playButton);
        assertEquals("keypress Play", nextReceived());
        assertEquals(35, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void unconfiguredWidgetUsesTheSelectedDevice() throws Exception {
        selectStandInDevice();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(RemoteWidgetProvider.class, R.layout.remote_widget);
        View widget = shadowOf(manager).getViewFor(widgetId);
        // An unconfigured widget shows an empty label, yet its press still goes to the selected
        // device.
        assertEquals("", text(widget, R.id.widget_label_textview));
        press(widget, R.id.homeButton);
        assertEquals("keypress Home", nextReceived());
    }

    @Test
    public void aPressWithNoDeviceLeavesTheServiceNotSticky() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(RemoteWidgetProvider.class, R.layout.remote_widget);
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.playButton).performClick();
        Intent press = shadowOf(app).getNextStartedService();
        // Only create() is run, so onStartCommand can be called directly and its return value
        // read.
        RokuClientService service = Robolectric.buildService(RokuClientService.class, press).create().get();
        // a sticky service would be restarted with a null intent
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(press, 0, 1));
    }
}
