/*
 * Builds the toolbar and navigation drawer for subclasses that call createDrawerAndToolbar, then
 * keeps the drawer's account list current. On each resume it restarts one loader per connected
 * cloud, keyed by the LOADER_ ids, and drops the entries of clouds no longer connected.
 * onLoadFinished turns each loader's result into a title and usage pair in the shared accounts
 * array, and showAccounts rebuilds the list adapter from that array. OneDrive usage arrives later
 * from a background task that rewrites its entry. Purchases reported by the upgrade dialog update
 * the stored premium state and hide the lock views over OneDrive and Box.
 */
package com.alrolia.material.activities;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.format.Formatter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.box.androidsdk.content.models.BoxUser;
import com.google.api.services.drive.model.About;
import com.onedrive.sdk.authentication.IAccountInfo;
import com.onedrive.sdk.extensions.Drive;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.adapter.DrawerListAdapter;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.loader.BCInfoLoader;
import com.alrolia.loader.DBInfoLoader;
import com.alrolia.loader.GDInfoLoader;
import com.alrolia.loader.ODInfoLoader;
import com.alrolia.material.dialogs.PremiumUpgradeDialogFragment;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.premium.PremiumData;

import java.util.ArrayList;

/**
 * The main screen's navigation drawer and toolbar. The drawer lists the account and storage use of
 * every connected cloud (read by the cloud info loaders) and shows OneDrive and Box locked until
 * they are bought.
 */
public class DrawerBaseActivity extends BaseActivity implements LoaderManager.LoaderCallbacks,
        PremiumUpgradeDialogFragment.BaseActivityDialogCallback {

    private static final String TAG = DrawerBaseActivity.class.getSimpleName();

    /**
     * Loader ids, also the keys of accounts; because SparseArray keeps keys sorted, the list reads
     * Dropbox, Google Drive, OneDrive, Box.
     */
    public static final int LOADER_DROPBOX = 1;
    public static final int LOADER_GOOGLE_DRIVE = 2;
    public static final int LOADER_ONEDRIVE = 3;
    public static final int LOADER_BOX = 4;

    /**
     * Billing product ids offered by showUpgradeDialog; only SKU_PREMIUM also records the chosen
     * cloud in updatePremiumData.
     */
    private static final String SKU_PREMIUM = "alrolia_premium_893";
    private static final String SKU_SUPER_PREMIUM = "alrolia_super_premium_936";
    private static final String SKU_FOURTH_CLOUD = "alrolia_fourth_cloud_345";

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private ListView accountsList;
    private View oneDriveLockedView;
    private View boxLockedView;
    /**
     * A single listener instance, so createDrawerAndToolbar and getDrawerToggle install the same
     * drawer toggle on the navigation button.
     */
    private final View.OnClickListener navigationListener = v -> toggleDrawer();

    /** Title and usage line of each cloud's entry, by loader id (also the order shown). */
    private final SparseArray<String[]> accounts = new SparseArray<>();

    /** Sets up the toolbar as action bar and the drawer with its toggle; call after setContentView. */
    protected void createDrawerAndToolbar() {
        // toolbar is an inherited field; it must be set before setSupportActionBar and the drawer
        // toggle, which both use it.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getToolbarTitle());
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Registered as drawer listener, the toggle animates the navigation icon as the drawer
        // slides; the click listener set next is what opens and closes it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        toolbar.setNavigationOnClickListener(navigationListener);

        TextView userView = (TextView) findViewById(R.id.drawer_user);
        // Falls back to the not-signed-in text when no plain mail is stored.
        String mail = AccountUtil.obtainPlainMail(this);
        userView.setText(mail != null ? mail : getString(R.string.drawer_not_signed_in));

        accountsList = (ListView) findViewById(R.id.drawer_accounts_list);
        // The empty view shows while no cloud has an entry, for example before any loader has
        // finished.
        accountsList.setEmptyView(findViewById(R.id.drawer_accounts_empty));

        oneDriveLockedView = findViewById(R.id.onedrive_locked_view);
        boxLockedView = findViewById(R.id.boxcloud_locked_view);
        // Both lock views open the same upgrade dialog, which offers all three products.
        oneDriveLockedView.setOnClickListener(v -> showUpgradeDialog());
        boxLockedView.setOnClickListener(v -> showUpgradeDialog());
        // Lock state and list are drawn once here; onResume refreshes both and starts the loaders.
        updateLockedViews();
        showAccounts();
    }

    /** The drawer toggle; the toolbar's navigation button is handed back to the drawer as well. */
    public ActionBarDrawerToggle getDrawerToggle() {
        // Each call sets the toolbar's navigation click back to toggling the drawer, replacing any
        // other listener put there since.
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(navigationListener);
        }
        return drawerToggle;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle is null when createDrawerAndToolbar was never called; syncState makes the
        // icon match the restored open or closed state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips activities that never built the drawer, so the loaders only run where their
        // results can be shown.
        if (accountsList != null) {
            updateLockedViews();
            loadCloudInfo();
        }
    }

    private void toggleDrawer() {
        // The drawer sits on the start edge, the left one in left-to-right layouts.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /** Starts the info loader of each connected cloud; clouds no longer connected leave the list. */
    private void loadCloudInfo() {
        // The application context goes to the availability checks; the premium visibility check
        // takes the activity.
        Context ctx = getApplicationContext();
        PremiumData premium = PremiumData.getInstance();
        load(LOADER_DROPBOX, new DBUtil().isAvailable(ctx));
        load(LOADER_GOOGLE_DRIVE, new GDUtil().isAvailable(ctx));
        // OneDrive and Box count as connected only when bought and signed in, so an unbought
        // cloud's entry is removed even while a session remains.
        load(LOADER_ONEDRIVE, premium.getCloudVisibility(OneDriveUtil.CLOUD_TYPE, this)
                && new OneDriveUtil().isAvailable(ctx));
        load(LOADER_BOX, premium.getCloudVisibility(BCUtil.CLOUD_TYPE, this)
                && new BCUtil().isAvailable(ctx));
        // Redraws at once so removed clouds vanish before the remaining loaders report.
        showAccounts();
    }

    private void load(int id, boolean connected) {
        if (connected) {
            // restartLoader drops any earlier result and builds a fresh loader through
            // onCreateLoader; forceLoad starts it now, so each resume fetches current account and
            // quota data.
            getLoaderManager().restartLoader(id, null, this).forceLoad();
        } else {
            getLoaderManager().destroyLoader(id);
            // Removing the entry clears a disconnected cloud from the drawer; destroying its
            // loader keeps a late result from putting it back.
            accounts.remove(id);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // The id chosen here returns in onLoadFinished through loader.getId(); an unknown id
        // yields no loader.
        switch (id) {
            case LOADER_DROPBOX:
                return new DBInfoLoader(getApplicationContext());
            case LOADER_GOOGLE_DRIVE:
                return new GDInfoLoader(getApplicationContext());
            case LOADER_ONEDRIVE:
                // The OneDrive loader alone takes the activity rather than the application
                // context.
                return new ODInfoLoader(this);
            case LOADER_BOX:
                return new BCInfoLoader(getApplicationContext());
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // Each branch casts data to its loader's result type and writes an entry even for a null
        // result, so a connected cloud whose info failed still shows with an unknown account and
        // no usage.
        int id = loader.getId();
        switch (id) {
            case LOADER_DROPBOX:
                DBInfoLoader.DropboxDriveInfo dbInfo = (DBInfoLoader.DropboxDriveInfo) data;
                if (dbInfo != null && dbInfo.getName() != null) {
                    putAccount(id, R.string.drawer_dropbox, dbInfo.getName(),
                            usage(dbInfo.getUsedSpace(), dbInfo.getTotalSpace()));
                } else {
                    putAccount(id, R.string.drawer_dropbox, null, null);
                }
                break;
            case LOADER_GOOGLE_DRIVE:
                About about = (About) data;
                if (about != null && about.getUser() != null) {
                    // The email address is preferred over the display name as the account label.
                    String name = about.getUser().getEmailAddress() != null
                            ? about.getUser().getEmailAddress() : about.getUser().getDisplayName();
                    String usage = null;
                    if (about.getStorageQuota() != null && about.getStorageQuota().getUsage() != null) {
                        // A missing limit becomes 0, which usage() shows in its no-limit form with
                        // only the used size.
                        Long limit = about.getStorageQuota().getLimit();
                        usage = usage(about.getStorageQuota().getUsage(), limit != null ? limit : 0L);
                    }
                    putAccount(id, R.string.drawer_google_drive, name, usage);
                } else {
                    putAccount(id, R.string.drawer_google_drive, null, null);
                }
                break;
            case LOADER_ONEDRIVE:
                IOneDriveClient client = (IOneDriveClient) data;
                // The OneDrive entry is written now without usage; OneDriveQuotaTask fetches the
                // quota and fills it in later.
                IAccountInfo info = client == null ? null : client.getAuthenticator().getAccountInfo();
                putAccount(id, R.string.drawer_onedrive, info == null ? null : info.getAccountName(), null);
                if (info != null) {
                    new OneDriveQuotaTask(this, client).execute();
                }
                break;
            case LOADER_BOX:
                BoxUser user = (BoxUser) data;
                if (user != null) {
                    putAccount(id, R.string.drawer_box, user.getLogin(),
                            usage(value(user.getSpaceUsed()), value(user.getSpaceAmount())));
                } else {
                    putAccount(id, R.string.drawer_box, null, null);
                }
                break;
            default:
                // Returns without redrawing for an id this class never started.
                return;
        }
        showAccounts();
    }

    @Override
    public void onLoaderReset(Loader loader) {
    }

    /**
     * The title is the cloud's name, a colon and the account, with the unknown-account text for a
     * null account; a null usage is stored as an empty string so showAccounts can test it with
     * isEmpty.
     */
    private void putAccount(int id, int cloudName, String account, String usage) {
        String title = getString(cloudName) + ": "
                + (account != null ? account : getString(R.string.drawer_account_unknown));
        accounts.put(id, new String[]{title, usage != null ? usage : ""});
    }

    private static long value(Long l) {
        return l == null ? 0L : l;
    }

    /**
     * With a positive total the text shows used and total, e.g. 1 GB of 15 GB; a total of 0 or
     * less shows only the used size.
     */
    private String usage(long used, long total) {
        if (total > 0) {
            return getString(R.string.drawer_usage, Formatter.formatShortFileSize(this, used),
                    Formatter.formatShortFileSize(this, total));
        }
        return getString(R.string.drawer_usage_no_limit, Formatter.formatShortFileSize(this, used));
    }

    /** Fills the drawer's list: each entry shows the cloud and account with its usage below. */
    private void showAccounts() {
        // Loader callbacks may arrive before the drawer exists.
        if (accountsList == null) {
            return;
        }
        String[] titles = new String[accounts.size()];
        String[] subtitles = new String[accounts.size()];
        // valueAt walks the array in ascending loader id.
        for (int i = 0; i < accounts.size(); i++) {
            String[] entry = accounts.valueAt(i);
            subtitles[i] = entry[1];
            // An entry with empty usage shows only its title line.
            titles[i] = entry[1].isEmpty() ? entry[0] : entry[0] + "\n" + entry[1];
        }
        // A new adapter each time replaces the whole list.
        accountsList.setAdapter(new DrawerListAdapter(this, titles, subtitles));
    }

    /** OneDrive and Box stay locked unless bought. */
    protected void updateLockedViews() {
        // Does nothing until createDrawerAndToolbar has found the views.
        if (oneDriveLockedView == null) {
            return;
        }
        PremiumData premium = PremiumData.getInstance();
        // A visible lock view covers the cloud; it is hidden once PremiumData reports the cloud as
        // visible.
        oneDriveLockedView.setVisibility(premium.getCloudVisibility(OneDriveUtil.CLOUD_TYPE, this) ? View.GONE : View.VISIBLE);
        boxLockedView.setVisibility(premium.getCloudVisibility(BCUtil.CLOUD_TYPE, this) ? View.GONE : View.VISIBLE);
    }

    /** Opens the upgrade dialog, which asks billing for the premium products. */
    protected void showUpgradeDialog() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(SKU_PREMIUM);
        skus.add(SKU_SUPER_PREMIUM);
        skus.add(SKU_FOURTH_CLOUD);
        PremiumUpgradeDialogFragment.newInstance(skus)
                .show(getSupportFragmentManager(), PremiumUpgradeDialogFragment.class.getSimpleName());
    }

    @Override
    public void updatePremiumData(String sku, String cloudType) {
        // A null sku means there is no purchase to record.
        if (sku == null) {
            return;
        }
        // Only the premium product stores which cloud the user picked, as the id from cloudId.
        if (SKU_PREMIUM.equals(sku)) {
            SharedPreferences prefs = getSharedPreferences("secretbeam-prefs", MODE_PRIVATE);
            prefs.edit().putString("cloud-3", cloudId(cloudType)).apply();
        }
        // Saved in preferences and in the in-memory PremiumData first, because updateLockedViews
        // reads PremiumData and so must come last.
        PrefsAccessor.setPremiumUser(getApplicationContext(), sku);
        PremiumData.getInstance().setIsPremiumUser(sku, true);
        updateLockedViews();
    }

    @Override
    public void saveDataOnFirebase(String cloudName) {
        // The user's Firebase node is keyed by the email hash; without a signed-in user nothing is
        // written.
        String userHash = AccountUtil.obtainEmailHash(this);
        if (userHash == null) {
            Log.w(TAG, "no user signed in: premium cloud not saved");
            return;
        }
        FirebaseRefs.user(userHash).child("premiumCloud").setValue(cloudId(cloudName));
    }

    @Override
    public String cloudId(String cloudName) {
        // Maps the dialog's cloud names to the cloud type constants that PremiumData and the
        // preferences use.
        if (PremiumUpgradeDialogFragment.CLOUD_ONE_DRIVE.equals(cloudName)) {
            return OneDriveUtil.CLOUD_TYPE;
        } else if (PremiumUpgradeDialogFragment.CLOUD_BOX.equals(cloudName)) {
            return BCUtil.CLOUD_TYPE;
        }
        return "";
    }

    /** Reads the OneDrive quota off the main thread and adds it to the drawer entry. */
    private static class OneDriveQuotaTask extends AsyncTask<Void, Void, Drive> {
        private final DrawerBaseActivity activity;
        private final IOneDriveClient client;

        OneDriveQuotaTask(DrawerBaseActivity activity, IOneDriveClient client) {
            this.activity = activity;
            this.client = client;
        }

        @Override
        protected Drive doInBackground(Void... voids) {
            try {
                // The request runs synchronously on the background thread; any failure is logged
                // and treated as no quota.
                return client.getDrive().buildRequest().get();
            } catch (Exception e) {
                Log.e(TAG, "OneDrive quota not read", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Drive drive) {
            // Runs on the main thread and quits if the request failed, the quota is missing,
            // OneDrive left the list meanwhile, or the activity is finishing.
            String[] entry = activity.accounts.get(LOADER_ONEDRIVE);
            if (drive == null || drive.quota == null || entry == null || activity.isFinishing()) {
                return;
            }
            String usage = activity.usage(value(drive.quota.used), value(drive.quota.total));
            // Keeps the title written by onLoadFinished and replaces only the usage, e.g. 2 GB of
            // 5 GB.
            activity.accounts.put(LOADER_ONEDRIVE, new String[]{entry[0], usage});
            activity.showAccounts();
        }
    }
}
