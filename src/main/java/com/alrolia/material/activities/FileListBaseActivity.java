/*
 * Main screen that hosts the file list fragment inside the drawer and toolbar set up by the base
 * class. onCreate first runs init, which checks Google Play Services and, on first launch, resets
 * account data and opens the setup wizard. It then adds the fragment and forwards any ACTION_SEND
 * stream to it as if the file had been picked. Menu items, live search, back presses, file picker
 * results and REFRESH_VIEW intents all act on the shared listFragment field, so onCreate must set
 * it before any of these run. Request code 101 results instead send a share push notification, and
 * its callback shows a confirmation dialog.
 */
package com.alrolia.material.activities;

import android.Manifest;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.http.ShareFilePushNotification;
import com.alrolia.material.fragments.FileListFragment;
import com.alrolia.material.setupWizard.WizardMain;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.settings.SettingsMaterial;

import java.security.Security;

import org.spongycastle.jce.provider.BouncyCastleProvider;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FileListBaseActivity extends DrawerBaseActivity implements
        LoaderManager.LoaderCallbacks, FileListFragment.ListFragmentCallbacks,
        ShareFilePushNotification.OnFileShared {

    private static final String KEY_FIRST_RUN = "KEY_FIRST_RUN";

    private static final int SETTINGS_RESULT_CODE = 1;

    private static String TAG = FileListBaseActivity.class.getSimpleName();
    public static final int READ_REQUEST_CODE = 6235;
    public static final int AFILECHOOSER_REQUEST_CODE = 6384;
    private FileListFragment listFragment;
    private MenuItem listButton;
    private MenuItem gridButton;

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private static final int RC_READ_EXTERNAL_STORAGE = 125;

    public static final String SORT_AZ = "sort_az", SORT_ZA = "sort_za", SORT_BY_DATE = "sort_by_date";

    static {
        // Runs once when the class loads and puts the SpongyCastle provider first in the JCA list,
        // so algorithm lookups that name no provider find it before the platform ones.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the REFRESH_VIEW action does anything, and it uses the listFragment set in
        // onCreate.
        handleIntent(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_list_folders);
        createDrawerAndToolbar();
        Log.d(TAG, "Starting up...");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // Runs before the fragment is added; on first launch the wizard activity starts on top,
        // but this activity still finishes building its own screen.
        init();

        if (listFragment == null) {
            listFragment = FileListFragment.newInstance();
        }
        // Uses add here; onConfigurationChanged later swaps the fragment in the same container
        // with replace.
        getSupportFragmentManager().beginTransaction().add(R.id.listFragment, listFragment).commit();

        //check if app is started with intent ACTION_SEND

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        // A share with no MIME type is ignored, even if it carries a stream.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // App settings are initialised before the fragment handles the incoming file.
            AlroLiaApp.initAppSettings();
            // The stream URI is wrapped as the data of a fresh intent, so addNewFile gets the same
            // shape as a picker result; if the extra is missing, the data is null.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Intent i = new Intent();
            i.setData(uri);
            // READ_REQUEST_CODE with RESULT_OK makes the fragment treat the shared file like a
            // successful document pick.
            listFragment.addNewFile(READ_REQUEST_CODE, Activity.RESULT_OK, i);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Builds a brand new fragment and points the field at it, so later menu, search and back
        // actions reach the new instance.
        listFragment = FileListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.listFragment, listFragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private void init() {
        Log.d(TAG, "init()");
        // Check for the integrity of the device.
        if (checkPlayServices()) {
            // Check if the user runs the app for the first time
            if (checkIfFirstLaunch()) {
                AccountUtil accountUtil = new AccountUtil();
                accountUtil.resetData(getApplicationContext());
                // The NEW_LOGIN flag goes into the named "secretbeam-prefs" file, not the
                // activity-private preferences that checkIfFirstLaunch reads.
                SharedPreferences settings = getSharedPreferences(
                        "secretbeam-prefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean(FileListFragment.NEW_LOGIN, true);
                editor.apply();
                // The flag is applied before the wizard starts, so the fragment can see it.
                openWizard();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    /**
     * Reads the activity's own preferences with a default of true and writes false on that first
     * read, so it returns true just once until app data is cleared; it is only reached when Play
     * Services are available.
     */
    private boolean checkIfFirstLaunch() {
        boolean firstLaunch = false;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean(KEY_FIRST_RUN, true)) {
            Log.d(TAG, "first launch");
            prefs.edit().putBoolean(KEY_FIRST_RUN, false).apply();
            firstLaunch = true;
        }
        return firstLaunch;
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            // Returns false for both recoverable and unsupported cases; the first-launch check is
            // then skipped for this start.
            return false;
        }
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        //check if chromebook
        boolean isChromeBook = getPackageManager().hasSystemFeature("org.chromium.arc.device_management");
        if (isChromeBook) {
            inflater.inflate(R.menu.main_activity_actions_material_chrome, menu);
        } else {
            inflater.inflate(R.menu.main_activity_actions_material, menu);
        }
        // Kept so the grid and list cases in onOptionsItemSelected can show the opposite button;
        // each is null if the inflated menu lacks that id.
        listButton = menu.findItem(R.id.action_switch_to_list);
        gridButton = menu.findItem(R.id.action_switch_to_grid);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        // Search setup is skipped when the menu has no search item or it has no action view.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setTextColor(Color.WHITE);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting is consumed with no action because filtering already happens on
                    // every text change.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every edit goes to the fragment, including clearing the field to an empty
                    // string.
                    listFragment.newSearchIncoming(newText);
                    return true;
                }
            });
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent prefIntent = new Intent(this, SettingsMaterial.class);
                startActivityForResult(prefIntent, SETTINGS_RESULT_CODE);
                return true;
            case R.id.action_switch_to_grid:
                listFragment.setListView(FileListFragment.TYPE_GRID);
                // Shows the list button and hides the clicked grid button, so the two toggle each
                // other.
                listButton.setVisible(true);
                item.setVisible(false);
                return true;
            case R.id.action_switch_to_list:
                listFragment.setListView(FileListFragment.TYPE_LIST);
                gridButton.setVisible(true);
                item.setVisible(false);
                return true;
            case R.id.action_wizard:
                Intent wizard = new Intent(this, WizardMain.class);
                startActivity(wizard);
                return true;
            case R.id.sort_az:
                listFragment.sortList(SORT_AZ);
                // Ticks the chosen sort item after the fragment re-sorts.
                item.setChecked(true);
                return true;
            case R.id.sort_za:
                listFragment.sortList(SORT_ZA);
                item.setChecked(true);
                return true;
            case R.id.sort_by_date:
                listFragment.sortList(SORT_BY_DATE);
                item.setChecked(true);
                return true;

            default:
                // Unhandled ids go on to DrawerBaseActivity.
                return super.onOptionsItemSelected(item);
        }
    }

    private void openWizard() {
        Intent i = new Intent(getApplicationContext(), WizardMain.class);
        startActivity(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }


    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    /**
     * When the permission is missing, the method asks for it and returns; the annotation makes
     * EasyPermissions call it again after a grant.
     */
    @AfterPermissionGranted(RC_READ_EXTERNAL_STORAGE)
    public void showChooser() {
        String[] perms_read = {Manifest.permission.READ_EXTERNAL_STORAGE};

        if (EasyPermissions.hasPermissions(this, perms_read)) {
            Intent intent;
            // KitKat and later use the Storage Access Framework with AFILECHOOSER_REQUEST_CODE;
            // older versions use an ACTION_GET_CONTENT chooser whose result comes back under
            // SETTINGS_RESULT_CODE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // The document selected by the user won't be returned in the intent.
                // Instead, a URI to that document will be contained in the return intent
                // provided to this method as a parameter.
                // Pull that URI using resultData.getData().

                intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, AFILECHOOSER_REQUEST_CODE);
            } else {
                intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.boxsdk_Select)), SETTINGS_RESULT_CODE);
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again), RC_READ_EXTERNAL_STORAGE, perms_read);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Cancelled or failed results are dropped here, whatever their request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 101:
                    shareFile(resultData);
                    break;
                default:
                    // Picker results under AFILECHOOSER_REQUEST_CODE or SETTINGS_RESULT_CODE land
                    // here, and the fragment gets the request code to tell them apart.
                    listFragment.addNewFile(requestCode, resultCode, resultData);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // EasyPermissions runs showChooser (@AfterPermissionGranted) only once the permission is
        // granted; a denial asks no more.
        if (requestCode == RC_READ_EXTERNAL_STORAGE) EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Sends a share notification for the file identified by the uuid in the intent,
     * addressed to the email in the intent.
     */
    private void shareFile(Intent intent) {

        // A null result intent sends nothing; missing extras are passed on as null email or uuid.
        if (intent != null) {
            String email = intent.getStringExtra("com.alrolia.material.EMAIL_EXTRA");
            String uuid = intent.getStringExtra("uuid");

            // Built only for its side effects; this activity is passed both as the context and as
            // the OnFileShared listener, whose addEmailToShared shows the confirmation.
            new ShareFilePushNotification(this, uuid, this, email);
        }
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // Comparing from the literal means an intent with a null action simply falls through.
        if ("com.alrolia.material.intent.action.REFRESH_VIEW".equals(action)) {
            listFragment.refreshData();
        }
    }


    @Override
    public void onListItemClicked(String itemUUID) {
        //show detail
        Intent intent = new Intent(this, FileDetailActivity.class);
        intent.putExtra(FileDetailActivity.ARG_ITEM_ID, itemUUID);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // While the fragment reports it can go back, back presses step back inside it; only then
        // does the default behaviour, which can finish the activity, run.
        if (listFragment.canGoBack()) {
            listFragment.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Called by ShareFilePushNotification once the share has gone out.
     */
    @Override
    public void addEmailToShared() {
        //show dialog that the file was shared
        new MaterialDialog.Builder(this)
                .content(R.string.shared_file)
                .positiveText("OK")
                .show();
    }
}
