/*
 * Loads the preference screen and attaches click handlers. The cloud-control entry opens an
 * activity through a custom action. When a cloud checkbox ends up checked, it launches that
 * service's CHECK action; when it ends up unchecked, it clears stored keys through a utility
 * class.
 */
package com.alrolia;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.onedrive.OneDriveUtil;

public class SettingsFragment
  extends PreferenceFragment
{
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    addPreferencesFromResource(R.xml.preferences);
    
    // Each key looked up in this method must exist in the preferences XML, or attaching its
    // listener fails on null.
    Preference ccPref = findPreference("pref_cloud_control");
    
    ccPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        // An implicit intent needs an activity that declares this action; otherwise startActivity
        // throws ActivityNotFoundException.
        Intent ccIntent = new Intent("com.alrolia.cloudcontrol");
        startActivity(ccIntent);
        
        return true;
      }
    });
    CheckBoxPreference chkDBPref = (CheckBoxPreference)findPreference("pref_cloud_dropbox");
    chkDBPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        CheckBoxPreference cbp = (CheckBoxPreference)preference;
        // The framework toggles a checkbox before calling its click listener, so isChecked is
        // already the new state.
        if (cbp.isChecked())
        {
          Intent dbIntent = new Intent("com.alrolia.dropbox.CHECK");
          startActivity(dbIntent);
        }
        else
        {
          DBUtil dbUtil = new DBUtil();
          // Unchecking clears keys stored through DBUtil for the application context.
          dbUtil.clearKeys(getActivity().getApplicationContext());
        }
        // Returning the new state reports the click as handled only when checked; after
        // unchecking, false leaves it to default handling.
        return cbp.isChecked();
      }
    });
    CheckBoxPreference chkGDPref = (CheckBoxPreference)findPreference("pref_cloud_gdrive");
    chkGDPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        CheckBoxPreference cbp = (CheckBoxPreference)preference;
        if (cbp.isChecked())
        {
          Intent gdIntent = new Intent("com.alrolia.googledrive.CHECK");
          startActivity(gdIntent);
        }
        else
        {
          GDUtil gdUtil = new GDUtil();
          // Unchecking clears keys stored through GDUtil.
          gdUtil.clearKeys(getActivity().getApplicationContext());
        }
        return cbp.isChecked();
      }
    });
    CheckBoxPreference chkSDPref = (CheckBoxPreference)findPreference("pref_cloud_skydrive");
    chkSDPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        CheckBoxPreference cbp = (CheckBoxPreference)preference;
        if (cbp.isChecked())
        {
          Intent sdIntent = new Intent("com.alrolia.skydrive.CHECK");
          startActivity(sdIntent);
        }
        else
        {
          OneDriveUtil sdUtil = new OneDriveUtil();
          // The skydrive preference clears its keys through OneDriveUtil.
          sdUtil.clearKeys(getActivity().getApplicationContext());
        }
        return cbp.isChecked();
      }
    });
    CheckBoxPreference chkOCPref = (CheckBoxPreference)findPreference("pref_ownCloud");
    chkOCPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        CheckBoxPreference cbp = (CheckBoxPreference)preference;
        if (cbp.isChecked())
        {
          Intent ocIntent = new Intent("com.alrolia.owncloud.CHECK");
          startActivity(ocIntent);
        }
        else
        {
          DBUtil dbUtil = new DBUtil();
          dbUtil.clearKeys(getActivity().getApplicationContext());
        }
        return cbp.isChecked();
      }
    });
  }
}
