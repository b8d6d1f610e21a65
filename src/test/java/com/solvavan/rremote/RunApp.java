/*
 * Runs the app end to end in one JUnit method and prints each screen's visible text and any open
 * alert, instead of asserting anything. Everything runs on the Robolectric main looper, which only
 * moves forward when settle() idles it. Each wait is therefore a bounded loop of short sleeps and
 * idles. Without the host property the run ends after printing the first screen.
 */
package com.solvavan.rremote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in its host, Robolectric: run with {@code mvn -o -q test -Dtest=RunApp}, with the
 * device stand-in already started (README). The host's part: the store stand-in behind the
 * billing bind intent, Wi-Fi reported connected, the manifest's launcher started and what it
 * starts followed, the screen printed. With {@code -Dhost=ADDRESS} it then sets the device up
 * from the remote's menu, as a user would, and presses Play.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The store and Wi-Fi state are set before any activity starts, so the first screens
        // already see them.
        AppTestSupport.registerStore(app, new StandInBillingStore());
        AppTestSupport.setWifi(app, true);

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The remote is built from the intent the splash screen started, following the launcher
        // the way the system would.
        ActivityController<RemoteActivity> remote =
                Robolectric.buildActivity(RemoteActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        settle();
        print(remote.get());

        String host = System.getProperty("host");
        if (host == null) {
            return;
        }
        // The manual address item starts the setup screen. The remote is paused and stopped while
        // that screen is in front, as it would be on a device.
        shadowOf(remote.get()).clickMenuItem(R.id.editRemoteIP);
        Intent setup = shadowOf(remote.get()).getNextStartedActivity();
        remote.pause().stop();
        Activity deviceManager = Robolectric.buildActivity(DeviceManagerActivity.class, setup).setup().get();
        // The setup screen shows its address dialog at once; the dialog's view is the EditText
        // that takes the host.
        AlertDialog hostDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(hostDialog).getView()).setText(host);
        hostDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 100 rounds of about 100 ms each, roughly ten seconds, for the setup screen
        // to finish. On timeout the loop ends quietly and the run goes on.
        for (int i = 0; i < 100 && !deviceManager.isFinishing(); i++) {
            settle();
        }
        // Restarting and resuming makes the remote check the chosen device; its channels are then
        // waited for in the same bounded way.
        remote.restart().resume();
        ListView channels = (ListView) remote.get().findViewById(R.id.drawer_channel_listview);
        for (int i = 0; i < 100 && channels.getAdapter().getCount() == 0; i++) {
            settle();
        }
        print(remote.get());
        remote.get().findViewById(R.id.playButton).performClick();
        // The half-second sleep gives the Play request time to go out before the test ends.
        Thread.sleep(500);
    }

    private static void settle() throws InterruptedException {
        // The sleep lets background work finish, so idle() then runs whatever that work left
        // queued on the main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView(), "");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            System.out.println("  dialog: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
        }
    }

    /**
     * Walks the view tree depth first, indenting one space per level. Only GONE views and
     * everything under them are skipped, so INVISIBLE views are still printed. A TextView is
     * printed only when its text is not empty.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + " ");
            }
        }
    }
}
