package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

/**
 * Stand-in for the analytics SDK's EasyTracker, which no registry serves. It records nothing and
 * sends nothing.
 */
public class EasyTracker {

    private static EasyTracker instance;

    /**
     * The context is unused here, while the SDK reads its settings through it.
     */
    public static EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
