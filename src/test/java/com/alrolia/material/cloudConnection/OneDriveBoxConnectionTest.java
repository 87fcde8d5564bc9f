/*
 * Tests that OneDrive and Box stay locked behind premium even when a session is stored. Once
 * bought, they connect from settings, appear in the file list's drawer with their storage usage,
 * and disconnect from settings. Locked clouds show a lock view, have their settings switches
 * disabled and keep their accounts out of the drawer.
 */
package com.alrolia.material.cloudConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.View;

import com.alrolia.AlroLiaApp;
import com.alrolia.R;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.onedrive.OneDriveUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;

/** Connecting and disconnecting OneDrive and Box behind the premium lock, and their accounts in the drawer. */
public class OneDriveBoxConnectionTest extends PremiumCloudTest {

    @Test
    public void lockedWithoutPremiumEvenWhenConnected() {
        // Both clouds are connected first, so the lock is tested against stored sessions and not
        // against empty ones.
        connectThroughLoginHandler(new Intent("com.alrolia.onedrive.CHECK_MAT"));
        connectBox();

        FileListBaseActivity list = Robolectric.buildActivity(FileListBaseActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.boxcloud_locked_view).getVisibility());
        // Even with sessions stored, the drawer lists no account for a locked cloud.
        assertEquals(new ArrayList<String>(), drawerAccounts(list));

        PreferenceFragment settings = openSettings();
        // Earlier starts are cleared so that the null check below sees only what the two clicks
        // start.
        shadowOf(app).clearNextStartedActivities();
        for (String key : new String[]{"pref_cloud_skydrive", "pref_cloud_box"}) {
            // The switches are disabled, so clicking them starts no login and leaves both sessions
            // connected.
            assertFalse(settings.findPreference(key).isEnabled());
            clickPreference(settings, key);
        }
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(new OneDriveUtil().isAvailable(app));
        assertTrue(new BCUtil().isAvailable(app));
    }

    @Test
    public void connectInSettingsShowInDrawerDisconnectInSettings() {
        // Premium has to be bought first, because without it the switches are disabled, as the
        // previous test shows.
        buyOneDriveAndBox();
        PreferenceFragment settings = openSettings();
        clickPreference(settings, "pref_cloud_skydrive");
        // Each switch click starts that cloud's login handler, which the helper then drives to
        // success.
        connectThroughLoginHandler(shadowOf(app).getNextStartedActivity());
        clickPreference(settings, "pref_cloud_box");
        connectThroughLoginHandler(shadowOf(app).getNextStartedActivity());
        // opened again while connected, it shows the success page too
        connectThroughLoginHandler(new Intent("com.alrolia.onedrive.CHECK_MAT"));

        ActivityController<FileListBaseActivity> list = Robolectric.buildActivity(FileListBaseActivity.class).setup();
        assertEquals(View.GONE, list.get().findViewById(R.id.onedrive_locked_view).getVisibility());
        assertEquals(View.GONE, list.get().findViewById(R.id.boxcloud_locked_view).getVisibility());
        // The usage line can appear after the account itself, so the wait requires both entries to
        // contain " used" before the exact text is compared.
        waitUntil("both accounts with their usage", () -> drawerAccounts(list.get()).size() == 2
                && drawerAccounts(list.get()).get(0).contains(" used") && drawerAccounts(list.get()).get(1).contains(" used"));
        // The exact text, with OneDrive listed before Box.
        assertEquals(Arrays.asList("OneDrive: onedrive-user@example.com\n0 B of 5.4 GB used",
                "Box: box-user@example.com\n0 B of 11 GB used"), drawerAccounts(list.get()));

        settings = openSettings();
        shadowOf(app).clearNextStartedActivities();
        assertTrue(((SwitchPreference) settings.findPreference("pref_cloud_skydrive")).isChecked());
        assertTrue(((SwitchPreference) settings.findPreference("pref_cloud_box")).isChecked());
        // Clicking a checked switch disconnects the cloud without starting an activity, and it
        // clears the app's OneDrive client and the Box session's user.
        clickPreference(settings, "pref_cloud_skydrive");
        clickPreference(settings, "pref_cloud_box");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new OneDriveUtil().isAvailable(app));
        assertNull(AlroLiaApp.getOneDriveClient());
        assertFalse(new BCUtil().isAvailable(app));
        assertNull("Box still signed in", AlroLiaApp.getBoxSession(app).getUser());

        // The drawer is checked again after the activity comes back to the front, and by then it
        // lists no accounts.
        list.pause().resume();
        waitUntil("an empty drawer", () -> drawerAccounts(list.get()).isEmpty());
    }
}
