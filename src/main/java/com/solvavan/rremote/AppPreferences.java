/*
 * Builds per-widget preference keys by appending the widget id to one fixed prefix, so each widget
 * keeps its own stored device id.
 */
package com.solvavan.rremote;

/**
 * Names of the preference keys shared by several screens.
 */
public class AppPreferences {

    private static final String WIDGET_DEVICE_PREFIX = "WIDGET_DEVICE_ID_";

    /**
     * @param widgetId the app widget id
     * @return the key under which the device id chosen for that widget is stored
     */
    public static String getSettingAttrForWidgetDivice(int widgetId) {
        return WIDGET_DEVICE_PREFIX + widgetId;
    }
}
