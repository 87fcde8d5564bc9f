package com.alrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alrolia.async.RegisterGcmDelegate;
import com.alrolia.crypto.KeyUtils;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.enums.FileStatus;
import com.alrolia.gcm.GcmUtilities;
import com.alrolia.googledrive.GDAuthVO;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.material.activities.DisplayFileActivity;
import com.alrolia.material.activities.FileDetailActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.download.DownloadRunnableFactory;
import com.alrolia.material.download.FileDownloadRunnable;
import com.alrolia.material.download.SplitDownloadListener;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.services.FileUploadService;
import com.alrolia.material.services.PremiumInfoService;
import com.alrolia.material.upload.CloudUploadRunnable;
import com.alrolia.material.upload.UploadRunnableFactory;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.material.util.enums.UploadMode;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.settings.SettingsMaterial;
import com.alrolia.standin.Device;
import com.alrolia.standin.DropboxStandIn;
import com.alrolia.standin.StandInServers;
import com.alrolia.storage.FileListDataSource;
import com.android.vending.billing.standin.BillingStandIn;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.crypto.spec.SecretKeySpec;

/**
 * Base of the tests: the app under Robolectric with the device stand-ins ready, the stand-in
 * servers up (their state in a fresh folder for each test), an empty Firebase and no one signed
 * in; and the steps the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {

    @Rule
    public TemporaryFolder standInDir = new TemporaryFolder();

    protected Application app;

    @Before
    public void startStandIns() {
        System.setProperty("alrolia.standin.dir", standInDir.getRoot().getAbsolutePath());
        Device.prepare();
        StandInServers.startAll();
        // Robolectric made the app before the servers were up: let it take their address (this also
        // reads the premium flags anew, from this test's empty preferences)
        AlroLiaApp.initAppSettings();
        app = RuntimeEnvironment.getApplication();
        // FileProvider keeps the roots of the first test's data folder; each test has its own
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                android.support.v4.content.FileProvider.class, "sCache")).clear();
        FirebaseAuth.getInstance().signOut();
        FirebaseDatabase.getInstance().getReference().setValue(null);
        bindBilling(BillingStandIn.binder());
        idle();
    }

    /** Binds this billing service where the app binds the Play Store's (the stand-in, or a test's own paid one). */
    protected void bindBilling(IBinder billing) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BillingStandIn.ACTION_BIND).setPackage(BillingStandIn.PACKAGE),
                new ComponentName(BillingStandIn.PACKAGE, "InAppBillingService"), billing);
    }

    /** Runs what is due on the main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (background work may still run); fails after 20 s. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs each of its own services the app has started (Robolectric only records them) until it
     * stops itself, including those they start in turn.
     */
    protected void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                continue; // a bind to another app (billing), which Robolectric lists too
            }
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
                waitUntil(type.getSimpleName(), () -> shadowOf(service.get()).isStoppedBySelf());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Registers (or signs in) the user with Firebase and gives them a key pair that the key server
     * and the backend know, as the wizard does.
     */
    protected void signIn(String email) throws Exception {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.createUserWithEmailAndPassword(email, "secret-" + email).addOnFailureListener(
                e -> auth.signInWithEmailAndPassword(email, "secret-" + email));
        waitUntil("sign-in of " + email, () -> auth.getCurrentUser() != null && email.equals(auth.getCurrentUser().getEmail()));
        boolean[] registered = new boolean[1];
        new RegisterGcmDelegate(app, new GcmUtilities(), email, success -> registered[0] = success)
                .taskCompletionResult(new KeyUtils().createKeyPair(app, email));
        waitUntil("registration of " + email, () -> registered[0]);
    }

    /** Connects Dropbox with the stand-in's token for this account. */
    protected void connectDropbox(String account) {
        new DBUtil().storeToken(app, DropboxStandIn.issueToken(account));
    }

    /** Connects Google Drive: the account on the device and its stored token. */
    protected void connectGoogleDrive(String account) {
        addGoogleAccount(account);
        new GDUtil().storeToken(app, new GDAuthVO(account, "gdrive-token:" + account));
    }

    protected void connectDropboxAndGoogleDrive(String account) {
        connectDropbox(account);
        connectGoogleDrive(account);
    }

    /** Puts a Google account on the device. */
    protected void addGoogleAccount(String account) {
        shadowOf(AccountManager.get(app)).addAccount(new Account(account, "com.google"));
    }

    /** Connects Box through its login handler (the Box stand-in signs the user in). */
    protected void connectBox() {
        connectThroughLoginHandler(new Intent("com.alrolia.boxcloud.CHECK_MAT"));
    }

    /** Runs a cloud's login handler until it shows success, then taps Done (the system destroys it). */
    protected void connectThroughLoginHandler(Intent handlerIntent) {
        ActivityController<? extends Activity> handler = launch(handlerIntent);
        waitUntil("sign-in of " + handlerIntent.getAction(), () -> handler.get().findViewById(R.id.btn_login_done) != null);
        handler.get().findViewById(R.id.btn_login_done).performClick();
        handler.pause().stop().destroy();
    }

    /**
     * A purchase of the product as the app records it (PremiumInfoService) once billing answers
     * paid; made by the test, billing is not asked.
     */
    protected void recordPurchase(String product) {
        PremiumInfoService.startSetPremiumInfoAction(app, "{\"productId\":\"" + product + "\"}", "signature");
        runStartedServices();
    }

    /** The OneDrive upgrade recorded as bought (see recordPurchase), with that cloud chosen as its third one. */
    protected void recordThirdCloudPurchase(String cloudType) {
        app.getSharedPreferences("secretbeam-prefs", 0).edit().putString("cloud-3", cloudType).commit();
        recordPurchase("alrolia_premium_893");
    }

    /** Starts the activity the intent resolves to, as the system does. */
    protected ActivityController<? extends Activity> launch(Intent intent) {
        assertNotNull("no activity started", intent);
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        try {
            return Robolectric.buildActivity(Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for the app to start an activity, which must be of that type; returns its intent. */
    protected Intent nextStartedActivity(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitUntil("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** The file list as a later launch opens it: past the first launch and the wizard's login (their flags set). */
    protected ActivityController<FileListBaseActivity> startFileList(Intent intent) {
        // FileListBaseActivity keeps its flag in its own preferences (Activity.getPreferences)
        app.getSharedPreferences("material.activities.FileListBaseActivity", 0).edit().putBoolean("KEY_FIRST_RUN", false).commit();
        app.getSharedPreferences("secretbeam-prefs", 0).edit().putBoolean("NEW_LOGIN", true).commit();
        ActivityController<FileListBaseActivity> list = Robolectric.buildActivity(FileListBaseActivity.class, intent).setup();
        idle();
        return list;
    }

    protected ActivityController<FileListBaseActivity> startFileList() {
        return startFileList(new Intent());
    }

    /** The screen's file list, laid out (Robolectric draws no frames) on a 1080 x 2400 screen. */
    protected static RecyclerView fileList(Activity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.file_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 2400);
        return list;
    }

    /** The names the file list shows, top to bottom. */
    protected static List<String> fileTitles(Activity activity) {
        RecyclerView list = fileList(activity);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(textOf(list.getChildAt(i), R.id.titleLine));
        }
        return titles;
    }

    /** The row of the file list that shows that name, or null. */
    protected static View fileRow(Activity activity, String name) {
        int index = fileTitles(activity).indexOf(name);
        return index < 0 ? null : fileList(activity).getChildAt(index);
    }

    /** The entries of the drawer's list of connected clouds. */
    protected static List<String> drawerAccounts(Activity activity) {
        ListAdapter accounts = ((ListView) activity.findViewById(R.id.drawer_accounts_list)).getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; accounts != null && i < accounts.getCount(); i++) {
            entries.add(String.valueOf(accounts.getItem(i)));
        }
        return entries;
    }

    protected static String textOf(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String textOf(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The settings screen's preferences, on a newly opened SettingsMaterial. */
    protected static PreferenceFragment openSettings() {
        SettingsMaterial activity = Robolectric.buildActivity(SettingsMaterial.class).setup().get();
        idle();
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.settings_content);
    }

    /** Taps the preference's row in the settings list. */
    protected static Preference clickPreference(PreferenceFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                return preference;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** A Messenger whose messages go to the callback (null: none) on the main looper. */
    protected static Messenger mainLooperMessenger(Handler.Callback callback) {
        return new Messenger(new Handler(Looper.getMainLooper(), callback));
    }

    /**
     * Writes a file of that content and uploads it through FileUploadService as the app does (its
     * messages to the callback, which may be null); returns the file the local list then keeps.
     */
    protected FileVO uploadThroughService(String name, byte[] content, Handler.Callback replies) throws IOException {
        File source = new File(standInDir.newFolder(), name);
        Files.write(source.toPath(), content);
        FileUploadService.startActionUploadNormalFile(app, Uri.fromFile(source), mainLooperMessenger(replies));
        runStartedServices();
        return storedFileNamed(name);
    }

    /** The file of that name in the local list's top folder (null if none). */
    protected static FileVO storedFileNamed(String name) {
        FileVO found = null;
        for (FileVO file : readLocalFileList(data -> data.getFilesInDir("/"))) {
            found = name.equals(file.filename) ? file : found;
        }
        return found;
    }

    /** What the read gives from the app's local file list (opened for it, then closed). */
    protected static <T> T readLocalFileList(Function<FileListDataSource, T> read) {
        FileListDataSource data = new FileListDataSource(RuntimeEnvironment.getApplication());
        data.open();
        try {
            return read.apply(data);
        } finally {
            data.close();
        }
    }

    /** Makes the change in the app's local file list (opened for it, then closed). */
    protected static void writeLocalFileList(Consumer<FileListDataSource> change) {
        readLocalFileList(data -> {
            change.accept(data);
            return null;
        });
    }

    /** The file's splits in the local list, by split number. */
    protected static List<SplitVO> storedSplits(String uuid) {
        List<SplitVO> splits = readLocalFileList(data -> data.getSplitsFromFile(uuid));
        Collections.sort(splits, SplitVO.COMPARATOR);
        return splits;
    }

    /** A file being uploaded (its key all zeros), kept in the local list. */
    protected static FileVO newStoredFile(String uuid) {
        FileVO file = new FileVO();
        file.uuid = uuid;
        file.filename = uuid + ".bin";
        file.filetype = "bin";
        file.filestatus = FileStatus.BEAMING;
        file.dir = "/";
        file.symmetricKey = new SecretKeySpec(new byte[32], "AES");
        writeLocalFileList(data -> data.persistFileVO(file));
        return file;
    }

    /** A split of the file with that content (in a file of the cache), kept in the local list. */
    protected static SplitVO newStoredSplit(FileVO file, int number, byte[] content) throws IOException {
        SplitVO split = new SplitVO();
        split.file_id = file.id;
        split.uuid = file.uuid;
        split.splitNumber = number;
        File part = File.createTempFile("split", ".tmp", RuntimeEnvironment.getApplication().getCacheDir());
        Files.write(part.toPath(), content);
        split.split = part.getAbsolutePath();
        writeLocalFileList(data -> data.createNewSplit(split));
        return split;
    }

    /** An encrypted file of the list, as a sync stores it. */
    protected static FileVO fileEntry(String uuid, String name, String dir, long added) {
        FileVO file = new FileVO();
        file.uuid = uuid;
        file.filename = name;
        file.filetype = name.substring(name.indexOf('.') + 1);
        file.filesize = 100;
        file.filestatus = FileStatus.ENCRYPTED;
        file.dir = dir;
        file.setAdded(added);
        return file;
    }

    /** A folder of the list, as a sync stores it. */
    protected static FileVO folderEntry(String uuid, String name, String dir, long modified) {
        FileVO folder = new FileVO();
        folder.uuid = uuid;
        folder.filename = name;
        folder.dir = dir;
        folder.isDir = true;
        folder.modifiedOn = new Date(modified);
        return folder;
    }

    /** Runs a cloud's upload runnable as FileUploadService does; returns the status messages it sent. */
    protected static List<Integer> uploadSplit(Clouds cloud, FileVO file, SplitVO split) throws InterruptedException {
        List<Integer> messages = Collections.synchronizedList(new ArrayList<>());
        CloudUploadRunnable runnable = UploadRunnableFactory.getRunnable(cloud);
        runnable.injectDependencies(RuntimeEnvironment.getApplication(), file, split, mainLooperMessenger(msg -> messages.add(msg.what)));
        runnable.setMode(UploadMode.NORMAL);
        runOnItsOwnThread(runnable);
        return messages;
    }

    /**
     * Runs the download runnable of the split's cloud as FileDownloadService does; returns the files
     * it handed on, and adds each cloud it reported failing to the errors.
     */
    protected static List<File> runSplitDownload(SplitVO split, List<Enum> errors) throws InterruptedException {
        List<File> pushed = Collections.synchronizedList(new ArrayList<>());
        FileDownloadRunnable runnable = DownloadRunnableFactory.getRunnable(split.cloudType);
        runnable.injectDependencies(RuntimeEnvironment.getApplication(), split, new SplitDownloadListener() {
            @Override
            public void pushFile(File file) {
                pushed.add(file);
            }

            @Override
            public int progressUpdate(String splitId) {
                return 0;
            }
        });
        runnable.setListener(errors::add);
        runOnItsOwnThread(runnable);
        return pushed;
    }

    /** Downloads the split from its cloud (see runSplitDownload), which must succeed; returns the file. */
    protected static File downloadSplit(SplitVO split) throws InterruptedException {
        List<Enum> errors = Collections.synchronizedList(new ArrayList<>());
        List<File> pushed = runSplitDownload(split, errors);
        assertEquals(Collections.emptyList(), errors);
        assertEquals(1, pushed.size());
        return pushed.get(0);
    }

    private static void runOnItsOwnThread(Runnable runnable) throws InterruptedException {
        Thread thread = new Thread(runnable);
        thread.start();
        thread.join();
        idle();
    }

    protected ServiceController<FileDownloadService> downloadService;

    /**
     * Taps the file in the list and brings up the detail screen it opens, with a FileDownloadService
     * (made here; Robolectric runs none) for the screen to bind.
     */
    protected ActivityController<FileDetailActivity> openDetailFromList(Activity list, String name) {
        waitUntil(name + " in the list", () -> fileRow(list, name) != null);
        fileRow(list, name).performClick();
        Intent opened = nextStartedActivity(FileDetailActivity.class);
        downloadService = Robolectric.buildService(FileDownloadService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FileDownloadService.class),
                downloadService.get().onBind(null));
        return Robolectric.buildActivity(FileDetailActivity.class, opened).setup();
    }

    /** Runs the download the detail screen started, on the service it bound. */
    protected void runStartedDownload() {
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), started.getComponent().getClassName());
        downloadService.withIntent(started).startCommand(0, 1);
    }

    /** Runs the started download (see runStartedDownload); returns the intent of the display it opens. */
    protected Intent runDownloadToDisplay() {
        runStartedDownload();
        return nextStartedActivity(DisplayFileActivity.class);
    }

    /** The value at that place of Firebase, once Firebase has answered. */
    protected static Object firebaseValue(DatabaseReference ref) {
        Object[] value = new Object[1];
        boolean[] read = new boolean[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                read[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitUntil("Firebase " + ref, () -> read[0]);
        return value[0];
    }

    /** Waits until the backend stand-in's record (a file of its folder) holds the text. */
    protected void waitUntilBackendRecords(String record, String text) {
        File file = new File(standInDir.getRoot(), "backend/" + record);
        waitUntil(text + " in the backend's " + record, () -> {
            try {
                return file.exists() && new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(text);
            } catch (IOException e) {
                return false;
            }
        });
    }
}
