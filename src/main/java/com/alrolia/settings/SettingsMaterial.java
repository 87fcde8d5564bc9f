/*
 * Hosts the settings screen: it installs the layout's toolbar as the action bar with an up arrow
 * and places a SettingsMaterialFragment in the settings_content container.
 */
package com.alrolia.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.alrolia.R;

public class SettingsMaterial extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_material);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Must come before getSupportActionBar below, which returns the action bar set here.
        setSupportActionBar(toolbar);

        setTitle(R.string.title_activity_settings_material);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(R.id.settings_content, new SettingsMaterialFragment())
                .commit();


    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow enabled in onCreate behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


}
