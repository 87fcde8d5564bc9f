/*
 * Opens the settings fragment through openSettings, acts on preferences by key with click, then
 * checks switch states, enabled flags and which activity or service was started. nextStarted names
 * the target class of the app's next started intent, resolving it through the package manager when
 * the intent has no component. The tests cover the cloud switches, a recorded third-cloud purchase
 * that enables OneDrive and RAID5, the clear-data confirmation, and the licence and storage
 * entries.
 */
package com.alrolia.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.TextView;

import com.alrolia.R;
import com.alrolia.StandInTest;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.activities.CloudControlActivityMaterial;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.onedrive.OneDriveUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

public class SettingsMaterialTest extends StandInTest {

    /**
     * Set by each test through openSettings; click acts on it, so it must be set first.
     */
    private PreferenceFragment settings;

    private void click(String key) {
        clickPreference(settings, key);
    }

    /**
     * Takes the next started activity off the queue, so each call consumes one start.
     */
    private String nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // An implicit intent has no component, so its target is found by resolving it with the
        // package manager.
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
    }

    @Test
    public void cloudSwitchesShowStateAndConnectOrDisconnect() {
        connectDropbox("ann@example.com");
        settings = openSettings();
        SwitchPreference dropbox = (SwitchPreference) settings.findPreference("pref_cloud_dropbox");
        SwitchPreference drive = (SwitchPreference) settings.findPreference("pref_cloud_gdrive");
        assertTrue(dropbox.isChecked());
        assertFalse(drive.isChecked());
        // Without a purchase, the OneDrive, Box, RAID5 and ownCloud preferences are disabled; the
        // key serves as the failure message.
        for (String locked : new String[] {"pref_cloud_skydrive", "pref_cloud_box", PrefsAccessor.IS_RAID5_ENABLED_KEY, "pref_ownCloud"}) {
            assertFalse(locked, settings.findPreference(locked).isEnabled());
        }

        // Clicking the Drive switch while Drive is not connected opens the Drive login handler.
        click("pref_cloud_gdrive");
        assertEquals("com.alrolia.material.cloudConnection.drive.GoogleDriveLoginHandler", nextStarted());

        // Clicking the connected Dropbox switch disconnects in place: the switch unchecks, the
        // token is gone and no activity starts.
        click("pref_cloud_dropbox");
        assertFalse(dropbox.isChecked());
        assertFalse(new DBUtil().isAvailable(app));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void premiumUnlocksOneDriveSwitchAndRaid5() {
        // A recorded skydrive purchase enables OneDrive and RAID5 but not Box, and the stored
        // token makes the OneDrive switch start checked.
        recordThirdCloudPurchase("skydrive");
        new OneDriveUtil().storeTokens(app, "onedrive-token");
        settings = openSettings();
        assertTrue(settings.findPreference(PrefsAccessor.IS_RAID5_ENABLED_KEY).isEnabled());
        assertFalse(settings.findPreference("pref_cloud_box").isEnabled());
        SwitchPreference oneDrive = (SwitchPreference) settings.findPreference("pref_cloud_skydrive");
        assertTrue(oneDrive.isEnabled() && oneDrive.isChecked());

        // The first click disconnects OneDrive; the second, on the now-off switch, opens its login
        // handler.
        click("pref_cloud_skydrive");
        assertFalse(new OneDriveUtil().isAvailable(app));
        click("pref_cloud_skydrive");
        assertEquals("com.alrolia.material.cloudConnection.onedrive.OneDriveLoginHandler", nextStarted());

        click(PrefsAccessor.IS_RAID5_ENABLED_KEY);
        assertTrue(PrefsAccessor.isRaid5Enabled(app));
    }

    @Test
    public void clearDataAsksThenDeletesLocalFilesAndCache() throws Exception {
        // A directory in the files dir must survive clearing, while the plain files there and in
        // the cache are removed.
        File data = new File(app.getFilesDir(), "file-list.json");
        File kept = new File(app.getFilesDir(), "folder");
        File cached = new File(app.getCacheDir(), "thumb.png");
        Files.write(data.toPath(), new byte[] {1});
        Files.write(cached.toPath(), new byte[] {2});
        assertTrue(kept.mkdir());
        settings = openSettings();

        // The first dialog is declined and no service starts; the second is confirmed, and the
        // started service, run here, deletes the file list and the cached file.
        click("pref_clear_data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(shadowOf(app).peekNextStartedService());

        click("pref_clear_data");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        runStartedServices();
        assertFalse(data.exists());
        assertFalse(cached.exists());
        assertTrue(kept.isDirectory());
    }

    @Test
    public void entriesOpenLicencesAndStorageOverview() {
        settings = openSettings();
        click("pref_licences");
        assertEquals(LicenseActivity.class.getName(), nextStarted());
        // The started intent is only recorded, so the licence activity is built directly to check
        // that its text is not empty.
        LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        assertFalse(((TextView) licences.findViewById(R.id.licences_text)).getText().toString().isEmpty());

        click("pref_cloud_control");
        assertEquals(CloudControlActivityMaterial.class.getName(), nextStarted());
    }
}
