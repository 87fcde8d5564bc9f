/*
 * Builds the settings screen and wires its entries to cloud accounts, purchases and maintenance
 * actions. onCreate appends several preference XML resources to one screen and inserts a
 * ColorPrimaryPrefCategory header before each later group, so call order is on-screen order. The
 * Dropbox and Google Drive switches are set from their provider's isAvailable; the OneDrive and
 * Box switches are enabled and set that way only when PremiumData.getCloudVisibility allows.
 * Switching a cloud on launches its connect activity through an implicit action. Switching it off
 * clears stored credentials, and for OneDrive and Box it also signs out through AlroLiaApp.
 */
package com.alrolia.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.activities.CloudControlActivityMaterial;
import com.alrolia.material.services.FileDeletionService;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.premium.PremiumData;

public class SettingsMaterialFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded first so a root PreferenceScreen exists; getPreferenceScreen returns null until
        // one is set, and addPreference below would then throw.
        addPreferencesFromResource(R.xml.pref_dummy);


        // Each header is appended just before the next XML group, so moving these calls reorders
        // the screen.
        final ColorPrimaryPrefCategory fakeHeader1 = new ColorPrimaryPrefCategory(getActivity());
        fakeHeader1.setTitle(R.string.pref_header_cloud_store);
        getPreferenceScreen().addPreference(fakeHeader1);

        addPreferencesFromResource(R.xml.pref_cloud_store);

        final ColorPrimaryPrefCategory fakeHeader2 = new ColorPrimaryPrefCategory(getActivity());
        fakeHeader2.setTitle(R.string.pref_header_private_cloud_store);
        getPreferenceScreen().addPreference(fakeHeader2);

        addPreferencesFromResource(R.xml.pref_private_cloud_store);


        final ColorPrimaryPrefCategory fakeHeader3 = new ColorPrimaryPrefCategory(getActivity());
        fakeHeader3.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(fakeHeader3);

        addPreferencesFromResource(R.xml.pref_general);



        final ColorPrimaryPrefCategory fakeHeader4 = new ColorPrimaryPrefCategory(getActivity());
        fakeHeader4.setTitle(R.string.pref_header_privacy);
        getPreferenceScreen().addPreference(fakeHeader4);

        addPreferencesFromResource(R.xml.pref_privacy);


        // findPreference returns null for a key that is not in the loaded XML, so every key used
        // in this method must exist there or the listener call throws.
        Preference ccPref = findPreference("pref_cloud_control");
        ccPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), CloudControlActivityMaterial.class);
                startActivity(intent);

                return true;
            }

        });



        SwitchPreference chkDBPref = (SwitchPreference) findPreference("pref_cloud_dropbox");

        // set the state of the checkbox immediately
        DBUtil dbUtil = new DBUtil();
        // The switch is set from DBUtil.isAvailable, replacing whatever value the preference had
        // saved.
        final boolean isAvailable = dbUtil.isAvailable(getActivity());

        if (isAvailable) {
            chkDBPref.setChecked(true);
        } else {
            chkDBPref.setChecked(false);
        }

        chkDBPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SwitchPreference cbp = (SwitchPreference) preference;

                // onPreferenceChange runs before the new value is applied, so isChecked still
                // holds the old state: unchecked means the user is turning the switch on.
                // Returning true lets the switch take the new value at once.
                if (!cbp.isChecked()) {
                    // This is an implicit action, so without a matching intent filter
                    // startActivity throws ActivityNotFoundException.
                    Intent intent = new Intent("com.alrolia.dropbox.CHECK_MAT");
                    startActivity(intent);
                } else {
                    DBUtil dbutil = new DBUtil();
                    dbutil.clearKeys(getActivity().getApplicationContext());
                }

                return true;
            }
        });





        SwitchPreference chkGDPref = (SwitchPreference) findPreference("pref_cloud_gdrive");
        GDUtil gdUtil = new GDUtil();

        // set the state of the checkbox immediately
        final boolean gdAvailable = gdUtil.isAvailable(getActivity());

        if (gdAvailable) {
            chkGDPref.setChecked(true);
        } else {
            chkGDPref.setChecked(false);
        }

        chkGDPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SwitchPreference cbp = (SwitchPreference) preference;

                // Same old-state check as the Dropbox switch.
                if (!cbp.isChecked()) {
                    Intent intent = new Intent("com.alrolia.googledrive.CHECK_MAT");
                    startActivity(intent);
                } else {
                    GDUtil gdutil = new GDUtil();
                    gdutil.clearKeys(getActivity().getApplicationContext());
                }

                return true;
            }
        });




        SwitchPreference chkSDPref = (SwitchPreference) findPreference("pref_cloud_skydrive");
        // "skydrive" equals OneDriveUtil.CLOUD_TYPE and is compared with the saved third cloud for
        // base premium users.
        boolean visibility = PremiumData.getInstance().getCloudVisibility("skydrive", getActivity());

        // When not visible, the switch keeps its XML enabled and checked state, yet the change
        // listener below is attached either way.
        if (visibility) {


            chkSDPref.setEnabled(true);

            // set the state of the checkbox immediately
            OneDriveUtil oneDriveUtil = new OneDriveUtil();
            final boolean sdAvailable = oneDriveUtil.isAvailable(getActivity());

            if (sdAvailable) {
                chkSDPref.setChecked(true);
            } else {
                chkSDPref.setChecked(false);
            }
        }


        chkSDPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SwitchPreference cbp = (SwitchPreference) preference;

                if (!cbp.isChecked()) {
                    Intent intent = new Intent("com.alrolia.onedrive.CHECK_MAT");
                    startActivity(intent);

                } else {
                    OneDriveUtil sdutil = new OneDriveUtil();
                    sdutil.clearKeys(getActivity().getApplicationContext());

                    // Besides deleting the stored token, OneDrive is signed out through the
                    // application class.
                    AlroLiaApp.oneDriveSignOut();
                }

                return true;
            }
        });

        SwitchPreference chkBCPref = (SwitchPreference) findPreference("pref_cloud_box");

        // For base premium users "boxCloud" must match the saved third cloud; higher purchases
        // make it visible regardless.
        visibility = PremiumData.getInstance().getCloudVisibility("boxCloud", getActivity());

        if (visibility) {

            chkBCPref.setEnabled(true);

            // set the state of the checkbox immediately
            BCUtil bcUtil = new BCUtil();
            final boolean bcAvailable = bcUtil.isAvailable(getActivity());

            if (bcAvailable) {
                chkBCPref.setChecked(true);
            } else {
                chkBCPref.setChecked(false);
            }
        }


        chkBCPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                SwitchPreference cbp = (SwitchPreference) preference;

                if (!cbp.isChecked()) {
                    Intent intent = new Intent("com.alrolia.boxcloud.CHECK_MAT");
                    startActivity(intent);
                } else {
                    BCUtil bcutil = new BCUtil();
                    bcutil.clearKeys(getActivity().getApplicationContext());

                    AlroLiaApp.boxSignOut();
                }

                return true;
            }
        });

        // Only the base premium flag counts here, since isPremiumUser with this exact id reads
        // premiumUser alone; nothing here disables the switch.
        SwitchPreference switchPrefRaid = (SwitchPreference) findPreference("com.alrolia.material.util.IS_RAID5_ENABLED_KEY");

        if(PremiumData.getInstance().isPremiumUser("alrolia_premium_893"))
        {
            switchPrefRaid.setEnabled(true);
        }


        CheckBoxPreference chkOCPref = (CheckBoxPreference) findPreference("pref_ownCloud");
        // A click listener runs after the checkbox has toggled, so isChecked here is the new
        // state, the opposite of the switch listeners above. The returned value only reports
        // whether the click was handled and does not undo the toggle.
        chkOCPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                CheckBoxPreference cbp = (CheckBoxPreference) preference;

                if (cbp.isChecked()) {
                    Intent intent = new Intent("com.alrolia.owncloud.CHECK");
                    startActivity(intent);
                } else {
                    DBUtil dbutil = new DBUtil();
                    dbutil.clearKeys(getActivity().getApplicationContext());
                }

                return cbp.isChecked();
            }
        });

        Preference clearData = findPreference("pref_clear_data");
        clearData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                /**
                 * Ask the user to confirm before the local data
                 * and cache are cleared.
                 */
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.pref_clear_data_alert_message)
                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(R.string.action_deletefile_dialog_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Starts the clearing of local data and then of local cache
                                // through FileDeletionService, passing the application context
                                // rather than the activity.
                                FileDeletionService.startActionClearLocalData(getActivity().getApplicationContext());
                                FileDeletionService.startActionClearLocalCache(getActivity().getApplicationContext());
                            }
                        })
                        .show();
                // Returns at once; deletion only starts if the user confirms in the dialog.
                return true;
            }
        });

        // The key is read from a string resource, so it must equal the key declared for the
        // licence entry in the loaded XML.
        Preference licensePrefs = findPreference(getResources().getString(R.string.pref_key_licences));
        licensePrefs.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(getActivity(), LicenseActivity.class);
                startActivity(i);
                return true;
            }
        });

    }
}
