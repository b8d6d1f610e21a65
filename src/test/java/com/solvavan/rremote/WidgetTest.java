package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WidgetTest extends AppTestSupport {

    private View configure(Class<? extends Activity> configureActivity, Class<?> provider, int layout) {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget((Class) provider, layout);
        Activity activity = startActivity(configureActivity,
                new Intent(app, configureActivity).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        ListView list = (ListView) activity.findViewById(R.id.activity_remotewidget_configure_listview);
        // devices are listed by name: Bedroom (selected, unreachable), Living Room (the stand-in)
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(manager).getViewFor(widgetId);
    }

    /** Clicks the widget button and runs the service the way the system does. */
    private void press(View widget, int button) {
        widget.findViewById(button).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildService(RokuClientService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void widgetButtonsGoToTheWidgetsDevice() throws Exception {
        selectStandInDevice();
        selectUnreachableDevice("Bedroom");
        View widget = configure(RemoteWidgetConfigureActivity.class, RemoteWidgetProvider.class, R.layout.remote_widget);
        assertEquals("Living Room", text(widget, R.id.widget_label_textview));
        press(widget, R.id.refreshButton);
        assertEquals("keypress InstantReplay", nextReceived());

        View simple = configure(RemoteSimpleWidgetConfigureActivity.class, RemoteSimpleWidgetProvider.class,
                R.layout.remote_widget_simple);
        assertEquals("Living Room", text(simple, R.id.widget_label_textview));
        press(simple, R.id.ffButton);
        assertEquals("keypress Fwd", nextReceived());
    }

    @Test
    public void unconfiguredWidgetUsesTheSelectedDevice() throws Exception {
        selectStandInDevice();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(RemoteWidgetProvider.class, R.layout.remote_widget);
        View widget = shadowOf(manager).getViewFor(widgetId);
        assertEquals("", text(widget, R.id.widget_label_textview));
        press(widget, R.id.homeButton);
        assertEquals("keypress Home", nextReceived());
    }
}
