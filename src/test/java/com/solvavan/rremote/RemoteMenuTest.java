/*
 * Checks the remote's options menu. It covers which screen and which search action each item
 * starts, and how the search box turns query changes into typed keys. It also covers how the
 * settings screen changes vibration and the channel row for the next launch, and how the donate
 * item behaves with the billing store registered for tests. Menu clicks go through the shadow, and
 * started activities are read back from it rather than actually shown.
 */
package com.solvavan.rremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;

public class RemoteMenuTest extends AppTestSupport {

    /**
     * Clicks the item, runs pending main-thread work so any start is recorded, and returns the
     * next started intent. The result is null if nothing was started.
     */
    private Intent clickMenuItem(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void menuItemsOpenTheirScreens() throws Exception {
        RemoteActivity remote = launchRemote();
        assertEquals(KeyboardActivity.class.getName(), clickMenuItem(remote, R.id.keyboard).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), clickMenuItem(remote, R.id.settingsMenuItem).getComponent().getClassName());
        Intent devices = clickMenuItem(remote, R.id.devicesMenuItem);
        assertEquals(DeviceManagerActivity.class.getName(), devices.getComponent().getClassName());
        // The plain devices item starts DeviceManagerActivity with no action extra, unlike the
        // search and manual setup items.
        assertNull(devices.getSerializableExtra("action"));
        assertEquals(DeviceManagerActivity.DeviceManagerActivityAction.FIND_DEVICE,
                clickMenuItem(remote, R.id.searchForDevicesMenuItem).getSerializableExtra("action"));
        assertEquals(DeviceManagerActivity.DeviceManagerActivityAction.MANUAL_SETUP,
                clickMenuItem(remote, R.id.editRemoteIP).getSerializableExtra("action"));
    }

    @Test
    public void searchBoxTypesAddedTextDeletesAndSubmits() throws Exception {
        selectStandInDevice();
        RemoteActivity remote = launchRemote();
        // Inflates the options menu into a MenuBuilder to reach the SearchView action view.
        MenuBuilder menu = new MenuBuilder(remote);
        remote.onCreateOptionsMenu(menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));

        // Each query change sends only its difference from the previous text. Going to ab sends
        // Lit_ab, and adding & sends Lit_%26, the URL-encoded form. Shortening ab& to a sends two
        // Backspaces, one per removed character. Submitting sends Enter and resends nothing.
        searchView.setQuery("ab", false);
        assertEquals("keypress Lit_ab", nextReceived());
        searchView.setQuery("ab&", false);
        assertEquals("keypress Lit_%26", nextReceived());
        searchView.setQuery("a", false);
        assertEquals("keypress Backspace", nextReceived());
        assertEquals("keypress Backspace", nextReceived());
        searchView.setQuery("a", true);
        assertEquals("keypress Enter", nextReceived());
        assertNull(nextReceived());
    }

    @Test
    public void settingsScreenSwitchesVibrationAndChannelRow() throws Exception {
        selectStandInDevice();
        RemoteActivity before = launchRemote();
        assertEquals(View.GONE, before.findViewById(R.id.fragment_channelRow_container).getVisibility());

        // Starts SettingsActivity from the intent the menu item produced, so it edits the same
        // default preferences the remote reads.
        SettingsActivity settings = startActivity(SettingsActivity.class, clickMenuItem(before, R.id.settingsMenuItem));
        CheckBoxPreference vibration = (CheckBoxPreference) settings.findPreference(
                settings.getString(R.string.activity_preferences_enable_vibration_key));
        CheckBoxPreference channelRow = (CheckBoxPreference) settings.findPreference(
                settings.getString(R.string.activity_preferences_channel_row_visible));
        assertTrue(vibration.isChecked());
        assertFalse(channelRow.isChecked());
        vibration.setChecked(false);
        channelRow.setChecked(true);

        // Only a newly launched remote is checked against the changed settings.
        RemoteActivity after = launchRemote();
        assertEquals(View.VISIBLE, after.findViewById(R.id.fragment_channelRow_container).getVisibility());
        after.findViewById(R.id.playButton).performClick();
        assertEquals("keypress Play", nextReceived());
        // Zero milliseconds shows that the press vibrated nothing once vibration was switched off.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void donateBuysNothingFromTheStoreAndASuccessfulResultThanks() throws Exception {
        RemoteActivity remote = launchRemote();
        idle();
        shadowOf(remote).clickMenuItem(R.id.donateMenuItem);
        idle();
        // With this store, clicking donate sends no purchase request and stores nothing, so the
        // result is handed in directly below.
        assertNull(shadowOf(remote).getLastIntentSenderRequest());
        assertNull(PreferenceManager.getDefaultSharedPreferences(app).getString("product_premium_key", null));

        MenuBuilder menu = new MenuBuilder(remote);
        // The menu is created first, so there is a donate item for the result to hide.
        remote.onCreateOptionsMenu(menu);
        // Request code 1001 with RESULT_OK must store android.test.refunded under
        // product_premium_key, hide the donate item and show a thank-you alert.
        remote.onActivityResult(1001, Activity.RESULT_OK, new Intent());
        assertEquals("android.test.refunded",
                PreferenceManager.getDefaultSharedPreferences(app).getString("product_premium_key", null));
        assertFalse(menu.findItem(R.id.donateMenuItem).isVisible());
        assertEquals("Thank You!", alertTitle());
    }
}
