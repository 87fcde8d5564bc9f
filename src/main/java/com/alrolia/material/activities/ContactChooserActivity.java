/*
 * Hosts the contact chooser behind the READ_CONTACTS permission and routes the search box to it.
 * The fragment is added only once the permission is granted, either at once or in the permission
 * callback. A denial or the Up button ends the activity with RESULT_CANCELED. Typing passes the
 * trimmed text to the fragment, and submitting passes it on only if it matches the e-mail pattern;
 * both go through the ContactSearchCallbacks found in the container.
 */
package com.alrolia.material.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.widget.Toast;

import com.alrolia.R;
import com.alrolia.material.fragments.ContactChooserFragment;

/**
 * Lets the user pick the contact to share a file with: the contacts with an e-mail, filtered by
 * the search box as the user types, or an e-mail address typed and submitted. The hosted
 * ContactChooserFragment checks the address and finishes this activity with the result.
 */
public class ContactChooserActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult; results carrying any other code are
     * ignored.
     */
    private static final int RC_READ_CONTACTS = 7;

    private SearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_chooser);

        Toolbar toolbar = (Toolbar) findViewById(R.id.contact_chooser_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.contact_chooser_title);
        }

        searchView = (SearchView) findViewById(R.id.contact_search);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                String text = query.trim();
                ContactSearchCallbacks callbacks = searchCallbacks();
                if (callbacks == null) {
                    // Returning false before the chooser exists, as while the permission is
                    // pending, lets the SearchView apply its default handling.
                    return false;
                }
                if (Patterns.EMAIL_ADDRESS.matcher(text).matches()) {
                    callbacks.emailEntered(text);
                } else {
                    Toast.makeText(ContactChooserActivity.this, R.string.contact_invalid_email, Toast.LENGTH_SHORT).show();
                }
                // Returns true even for an invalid address, so the submit counts as handled after
                // the toast.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                ContactSearchCallbacks callbacks = searchCallbacks();
                if (callbacks == null) {
                    return false;
                }
                callbacks.newSearch(newText.trim());
                return true;
            }
        });

        // Runs only on a fresh start. After recreation the fragment manager restores any chooser
        // already added, and the permission is not asked for again.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                addChooser();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, RC_READ_CONTACTS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != RC_READ_CONTACTS) {
            return;
        }
        // An empty result array, which arrives when the request is interrupted, counts as a denial
        // and closes the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            addChooser();
        } else {
            Toast.makeText(this, R.string.contact_permission_denied, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addChooser() {
        // Skips the add when a chooser is already in the container, so a second call does not
        // stack fragments.
        if (getSupportFragmentManager().findFragmentById(R.id.contact_chooser_container) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.contact_chooser_container, ContactChooserFragment.newInstance())
                    .commit();
        }
    }

    private ContactSearchCallbacks searchCallbacks() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contact_chooser_container);
        // Null unless the container holds an added fragment that implements the interface.
        return fragment instanceof ContactSearchCallbacks && fragment.isAdded() ? (ContactSearchCallbacks) fragment : null;
    }

    /** What the hosted chooser does with the search box's input. */
    public interface ContactSearchCallbacks {
        void newSearch(String query);

        void emailEntered(String email);
    }
}
