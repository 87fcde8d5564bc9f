/*
 * Shows the locally stored file records one folder at a time in a RecyclerView, and lets the user
 * open, add, move, delete and share them. Folder navigation keeps the current folder's uuid and
 * name plus a stack of folders left earlier, and every reload goes through injectData, which reads
 * the folder from FileListDataSource into the files list the adapter also holds. Background
 * services and the adapter report back through Messenger-wrapped MessageHandler instances, which
 * route each message to a small handler that redraws, re-sorts, reloads or opens a dialog.
 * Firebase supplies per-file message counts, a status check before opening or deleting a file, and
 * a sync whose end stops the pull-to-refresh spinner.
 */
package com.alrolia.material.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.davidecirillo.multichoicerecyclerview.MultiChoiceToolbar;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alrolia.FirebaseRefs;
import com.alrolia.R;
import com.alrolia.AlroLiaApp;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.ListActivityCallbackListener;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.FileListBaseActivity;
import com.alrolia.material.fragments.recyclerUtil.FileListAdapter;
import com.alrolia.material.fragments.recyclerUtil.FloatingActionMenuBehavior;
import com.alrolia.material.services.AddDirectoryService;
import com.alrolia.material.services.FileUploadService;
import com.alrolia.material.services.FirebaseFilesSync;
import com.alrolia.material.services.SyncFilesService;
import com.alrolia.material.setupWizard.WizardMain;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.PrefsAccessor;
import com.alrolia.material.util.enums.Messages;
import com.alrolia.material.util.enums.UploadErrors;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class FileListFragment extends Fragment implements EasyPermissions.PermissionCallbacks, FileListAdapter.OpenDir, ListActivityCallbackListener, FirebaseFilesSync.OnFirebaseRefresh {

    /**
     * Preference key of a boolean flag; once it is true, checkVersion no longer resets data or
     * shows the login prompt.
     */
    public static final String NEW_LOGIN = "NEW_LOGIN";
    /**
     * These request codes are compared with the requestCode passed to addNewFile to decide where
     * the new file's uri comes from.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 2192;
    public static final int AFILECHOOSER_REQUEST_CODE = 6384;
    public static final int REQUEST_VIDEO_CAPTURE = 6892;
    public static final int READ_REQUEST_CODE = 6235;
    private static final int RC_CAMERA_AND_STORAGE_PERM = 123;
    private static final int RC_VIDEO_AND_STORAGE_PERM = 124;
    /**
     * Values accepted by setListView; any other string falls to its default branch, which picks
     * the layout from the chromebook flag.
     */
    public static final String TYPE_LIST = "TYPE_LIST";
    public static final String TYPE_GRID = "TYPE_GRID";
    static final String TAG = "File List Fragment";
    private static final String[] perms = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
    /**
     * Opened on first use by injectData and kept for the fragment's life; searchForFiles opens its
     * own short-lived instance instead.
     */
    private FileListDataSource datasource;
    private FirebaseFilesSync firebaseFilesSync;
    private FileListAdapter adapter;
    private RecyclerView filesRecyclerView;
    /**
     * Records of the folder on screen, replaced on each injectData and handed to the adapter with
     * setData; sortList, deleteFile and handleMsgNewFileEncStarted change it in place.
     */
    private List<FileVO> files;

    /**
     * Each entry is {folder uuid, folder name} for a folder left by switchDir, and goBack pops it
     * to return there.
     */
    private Stack<String[]> backStack;
    /**
     * Target path of the latest photo or video capture, set by the dispatch methods and read in
     * addNewFile to rebuild the result uri.
     */
    private File file;
    private LinearLayoutManager linearLManager;
    private GridLayoutManager gridLManager;
    private FloatingActionMenu floatingActionsMenu;
    /**
     * Uuid of the folder on screen, where "/" means the root; setupDirHeader hides the header only
     * for "/".
     */
    private String currentDir = "/";
    private String currentDirName;
    private LinearLayout dirHeaderView;
    private TextSwitcher dirHeaderSwitcher;
    /**
     * Uuid picked in the move dialog; reset to null each time the dialog opens, so confirming
     * without a pick moves nothing.
     */
    private String newFilesDir;
    /**
     * Running sum of vertical scroll deltas, used to tell whether the list is back at its top.
     */
    private int overallYScroll = 0;
    private SwipeRefreshLayout swipeRefreshLayout;
    private DatabaseReference ref;
    /**
     * Uuid to message count, filled by Firebase callbacks and read by the adapter this same map is
     * passed to.
     */
    private HashMap<String, Integer> countOfMessages;
    /**
     * Uuid to the listener attached for that file, so each file is watched once and every listener
     * can be detached in onDestroyView.
     */
    private HashMap<String, ValueEventListener> countListeners = new HashMap<>();

    public static FileListFragment newInstance() {
        return new FileListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // checkVersion runs before the data source is built and may reset stored account data and
        // prompt for a new login.
        checkVersion();
        datasource = new FileListDataSource(getActivity());
        backStack = new Stack<String[]>();
        currentDir = "/";
        currentDirName = "/";
        ref = FirebaseDatabase.getInstance().getReference();
        // Keeps data under the root reference synced and cached locally.
        ref.keepSynced(true);

        // The sync object gets this fragment as its refresh listener, so it calls back onRefresh
        // and onSyncFinished.
        firebaseFilesSync = new FirebaseFilesSync(this);

    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first sync starts here, once the activity exists, because syncFiles needs it for the
        // connectivity check.
        syncFiles();
    }

    private void syncFiles() {
        // Offline, nothing happens: the last-synced time is not updated and no sync starts.
        if(isNetworkAvailable()) {
            // The time is recorded when a sync starts, not when it finishes.
            PrefsAccessor.setLastTimeSynced(getContext(), System.currentTimeMillis());
            firebaseFilesSync.updateFilesFromFirebase();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_file_list_premium, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
    }

    private void checkVersion() {
        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            // Only builds with version code 80 or higher take part; the NEW_LOGIN flag, written
            // right after the reset, keeps the reset from repeating while it stays set.
            if (pInfo.versionCode >= 80) {
                SharedPreferences prefs = getActivity().getSharedPreferences("secretbeam-prefs", Context.MODE_PRIVATE);
                boolean loginInfo = prefs.getBoolean(NEW_LOGIN, false);
                if (!loginInfo) {
                    // reset data and save state
                    AccountUtil accountUtil = new AccountUtil();
                    accountUtil.resetData(getContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(NEW_LOGIN, true);
                    editor.apply();
                    // The dialog's single button opens the setup wizard so the user can log in
                    // again after the reset.
                    new MaterialDialog.Builder(getContext())
                            .title(getString(R.string.attention))
                            .content(getString(R.string.new_version_info))
                            .positiveText(R.string.login)
                            .onPositive((dialog, which) -> {
                                Intent wizardIntent = new Intent(getActivity(), WizardMain.class);
                                startActivity(wizardIntent);
                            })
                            .show();
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }


    private void setupViews(View v) {


        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swiperefresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.accent, R.color.googleDriveYellow, R.color.dropboxBlue, R.color.box_accent);

        floatingActionsMenu = (FloatingActionMenu) v.findViewById(R.id.menu);
        dirHeaderView = (LinearLayout) v.findViewById(R.id.dir_header_view);


        TextView dirFolderUp = (TextView) v.findViewById(R.id.folder_up);
        // The up arrow goes through the activity's back handling rather than popping backStack
        // here.
        dirFolderUp.setOnClickListener(view -> getActivity().onBackPressed());

        dirHeaderSwitcher = (TextSwitcher) v.findViewById(R.id.dir_header_switcher);
        dirHeaderSwitcher.setInAnimation(getContext(), android.R.anim.slide_in_left);
        dirHeaderSwitcher.setOutAnimation(getContext(), android.R.anim.slide_out_right);

        // A TextSwitcher needs two child views to alternate between; setText in setupDirHeader
        // fills the hidden one and animates it in.
        dirHeaderSwitcher.addView(getLayoutInflater(null).inflate(R.layout.directory_header_textview, null));
        dirHeaderSwitcher.addView(getLayoutInflater(null).inflate(R.layout.directory_header_textview, null));
        setupDirHeader();



        // Pulling down starts a full Firebase sync, and onSyncFinished later clears the spinner.
        swipeRefreshLayout.setOnRefreshListener(this::refreshDataWithSync);

        addActionButtons();
        setupFileList(v);

    }

    @Override
    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {

        // Returns the activity's inflater and ignores the bundle; setupViews calls it with null.
        return getActivity().getLayoutInflater();
    }


    private void setupFileList(View v) {
        filesRecyclerView = (RecyclerView) v.findViewById(R.id.file_list);
        // Tells the RecyclerView its own size does not depend on its items, so adapter changes do
        // not force the view itself to be re-measured.
        filesRecyclerView.setHasFixedSize(true);

        // The map must exist before getCountOfMessages runs and before the adapter is built, since
        // both use this same instance.
        countOfMessages = new HashMap<>();
        // Loads the root folder while adapter is still null, so injectData only fills files here
        // and skips its push and re-sort.
        injectDataFromRoot();
        getCountOfMessages();
        // Adapter events arrive through a Messenger around a new MessageHandler, whose code runs
        // on the thread that created it.
        adapter = new FileListAdapter(this, new Messenger(new MessageHandler()), files, countOfMessages, AlroLiaApp.chromebook);

        // Must follow the adapter's creation, because setListView hands the adapter to the
        // RecyclerView.
        setLayoutManager();
        setupScrollFix();

        MultiChoiceToolbar multiChoiceToolbar =
                new MultiChoiceToolbar.Builder((AppCompatActivity) getActivity(), ((FileListBaseActivity) getActivity()).toolbar)
                        .setTitles(getString(R.string.app_name), getString(R.string.selected))
                        .setDefaultColours(getResources().getColor(R.color.green), getResources().getColor(R.color.green_dark))
                        .setDefaultIcon(R.drawable.ic_menu_white_24dp, this::setDrawerMenu)
                        .build();



        adapter.setMultiChoiceToolbar(multiChoiceToolbar);


    }

    private void setLayoutManager() {
        Configuration config = getResources().getConfiguration();
        // One grid column per 280 dp of the smallest screen width, rounded down; for example 600 /
        // 280 gives 2 columns and 840 / 280 gives 3.
        int columns = config.smallestScreenWidthDp / 280;

        linearLManager = new LinearLayoutManager(getContext());
        gridLManager = new GridLayoutManager(getContext(), columns);
        // "default" matches neither TYPE_LIST nor TYPE_GRID, so the first layout comes from the
        // default branch.
        setListView("default");
    }


    public void setListView(String type) {
        switch (type) {
            case TYPE_LIST:
                filesRecyclerView.setLayoutManager(linearLManager);
                adapter.setLayoutId(R.layout.recycler_list_item);
                break;
            case TYPE_GRID:
                filesRecyclerView.setLayoutManager(gridLManager);
                adapter.setLayoutId(R.layout.recycler_list_item_grid);
                break;
            // This branch picks only the layout manager and leaves the adapter's layout id as it
            // was.
            default:
                if (!AlroLiaApp.chromebook) {
                    filesRecyclerView.setLayoutManager(linearLManager);
                } else {
                    filesRecyclerView.setLayoutManager(gridLManager);
                }
                break;
        }
        filesRecyclerView.setAdapter(adapter);
    }

    /**
     * Restores the normal toolbar after multi-select: the selection actions are hidden, the main
     * and sorting groups shown, and the drawer toggle resynced.
     */
    @Override
    public void setDrawerMenu(View view) {
        ((FileListBaseActivity) getActivity()).getDrawerToggle().syncState();
        Menu menu = ((FileListBaseActivity) getActivity()).toolbar.getMenu();
        MenuItem deleteFiles = menu.findItem(R.id.delete_files);
        if(deleteFiles != null)
            deleteFiles.setVisible(false);
        MenuItem moveFiles = menu.findItem(R.id.move_files);
        if(moveFiles != null)
            moveFiles.setVisible(false);
        menu.setGroupVisible(R.id.main, true);
        menu.setGroupVisible(R.id.sorting, true);

        MenuItem listSwitch = menu.findItem(R.id.action_switch_to_list);
        MenuItem gridSwitch = menu.findItem(R.id.action_switch_to_grid);
        // Only the switch to the layout not in use is shown; with list rows the grid switch
        // appears, and the reverse. Any other layout id leaves both items as they were.
        if(adapter.getLayoutId() == R.layout.recycler_list_item) {
            if(listSwitch != null)
                listSwitch.setVisible(false);
            if(gridSwitch != null)
                gridSwitch.setVisible(true);
        } else if(adapter.getLayoutId() == R.layout.recycler_list_item_grid) {
            if(gridSwitch != null)
                gridSwitch.setVisible(false);
            if(listSwitch != null)
                listSwitch.setVisible(true);
        }

    }

    /**
     * Puts the toolbar into selection mode by hiding the main and sorting groups and showing
     * delete and move, whose clicks open confirmation dialogs for the current selection.
     */
    @Override
    public void setMultiselectButtons() {
        Menu menu = ((FileListBaseActivity) getActivity()).toolbar.getMenu();

        menu.setGroupVisible(R.id.main, false);
        menu.setGroupVisible(R.id.sorting, false);
        MenuItem deleteFiles = menu.findItem(R.id.delete_files);
        deleteFiles.setVisible(true);

        MenuItem moveFiles = menu.findItem(R.id.move_files);
        moveFiles.setVisible(true);

        deleteFiles.setOnMenuItemClickListener((MenuItem item) -> {
            // The selected count is passed as text to fill the dialog message's format argument.
            openMultiDeleteDialog(String.valueOf(adapter.getSelectedItemCount()));
            // Returning false leaves the click unconsumed, so the menu's other click handling
            // still runs.
            return false;
        });
        moveFiles.setOnMenuItemClickListener((MenuItem item) -> {
            openMultiMoveDialog();
            return false;
        });

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current folder from the local store and attaches count listeners for any
        // files not yet watched.
        refreshData();
    }

    private void getCountOfMessages() {
        if(files != null){
            for (FileVO file: files) {

                // One listener per file stays attached until the view is destroyed and rewrites
                // that file's count whenever its message list changes. Counts are keyed by uuid,
                // so a later callback overwrites an earlier one.
                if (countListeners.containsKey(file.uuid))
                    continue;
                // Listens on the file's messages node under Chat; the number of children there is
                // the count the adapter shows.
                countListeners.put(file.uuid, ref.child("Chat").child(file.uuid).child("messages").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        countOfMessages.put(file.uuid, (int)dataSnapshot.getChildrenCount());
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                }));

            }



        }
    }

    @Override
    public void onDestroyView() {
        // Each listener is removed from the same path it was added on; clearing the map lets a
        // recreated view attach fresh listeners instead of skipping every uuid.
        for (Map.Entry<String, ValueEventListener> entry : countListeners.entrySet())
            ref.child("Chat").child(entry.getKey()).child("messages").removeEventListener(entry.getValue());
        countListeners.clear();
        super.onDestroyView();
    }

    private void setupScrollFix() {

        filesRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: scrolling down 300 and then up 300 brings the sum back to 0, which
                // re-enables pull-to-refresh; anywhere below the top it stays disabled, so a
                // downward drag scrolls the list instead.
                overallYScroll = overallYScroll + dy;
                if (overallYScroll <= 0) { //Scrolled to the top
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }

        });
    }

    private void addActionButtons() {
        // SRC_ATOP tints each icon's opaque pixels white while keeping its shape.
        PorterDuff.Mode filterMode = PorterDuff.Mode.SRC_ATOP;

        FloatingActionButton filebutton = (FloatingActionButton) floatingActionsMenu.findViewById(R.id.add_file);
        Drawable fileImage = ContextCompat.getDrawable(getActivity(), R.drawable.ic_insert_drive_file_black_24dp);
        fileImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), filterMode);
        filebutton.setImageDrawable(fileImage);
        filebutton.setOnClickListener((View v) -> ((FileListBaseActivity) getActivity()).showChooser()
        );

        FloatingActionButton directoryButton = (FloatingActionButton) floatingActionsMenu.findViewById(R.id.add_folder);
        Drawable dirImage = ContextCompat.getDrawable(getActivity(), R.drawable.ic_create_new_folder_black_24dp);
        dirImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), filterMode);
        directoryButton.setImageDrawable(dirImage);
        directoryButton.setOnClickListener((View v) -> {
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.add_dir_name)
                    .customView(R.layout.create_folder_dialog, false)
                    .onPositive((dialog, which) -> {
                        EditText name = (EditText) dialog.getView().findViewById(R.id.edit_query);
                        // The service gets the typed name, the current folder as parent and a
                        // Messenger, whose folder-created message makes this fragment reload the
                        // folder.
                        AddDirectoryService.startActionAddDirectory(getContext(), name.getText().toString(), currentDir, new Messenger(new MessageHandler()));
                        dialog.dismiss();
                    })
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .positiveText(R.string.button_add)
                    .negativeText(R.string.action_cancel)
                    .show();

        });
        FloatingActionButton photoButton = (FloatingActionButton) floatingActionsMenu.findViewById(R.id.add_photo);
        Drawable photoImage = ContextCompat.getDrawable(getActivity(), R.drawable.ic_add_a_photo_black_24dp);
        photoImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), filterMode);
        photoButton.setImageDrawable(photoImage);
        photoButton.setOnClickListener((View v) -> dispatchTakePictureIntent()
        );

        FloatingActionButton videoButton= (FloatingActionButton) floatingActionsMenu.findViewById(R.id.add_video);
        Drawable videocamImage = ContextCompat.getDrawable(getActivity(), R.drawable.ic_videocam_black_24dp);
        videocamImage.setColorFilter(ContextCompat.getColor(getContext(), R.color.white), filterMode);
        videoButton.setImageDrawable(videocamImage);
        videoButton.setOnClickListener((View v) -> dispatchTakeVideoIntent()
        );

        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingActionsMenu.getLayoutParams();
        // The behavior is set through the CoordinatorLayout params, and requestLayout makes it
        // take effect on the menu.
        params.setBehavior(new FloatingActionMenuBehavior(getActivity()));
        floatingActionsMenu.requestLayout();
    }

    private void reactToItemClick(FileVO selectedFile) {
        // Folders open at once; for files the decision waits for a one-time Firebase read of the
        // file's status.
        if (selectedFile.isDir) {
            switchDir(selectedFile.uuid, selectedFile.filename);
        } else {
            String userHashedEmail = AccountUtil.obtainEmailHash(getActivity());

            // if status is smaller than 1 then there is no file in cloud or it is being deleted
            // so we cannot get it
            FirebaseRefs.userFiles(userHashedEmail).child(selectedFile.uuid).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    Object statusValue = dataSnapshot.getValue();

                    // When the status is missing, the cloud check is skipped and the local
                    // filestatus alone decides.
                    if(statusValue != null) {
                        int status = ((Long) statusValue).intValue();
                        if (status <= 0) {
                            // The record is removed locally and its cloud status updated, then the
                            // user is told the file is gone.
                            deleteFile(selectedFile);
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.action_deletefile)
                                    .content(R.string.file_deleted)
                                    .positiveText(R.string.boxsdk_button_ok)
                                    .build().show();

                            return;
                        }
                    }

                     // if file status is beaming, encrypting or error we cannot allow to open file
                     // instead we pop toast
                     if (selectedFile.filestatus == FileStatus.BEAMING) {
                         Toast.makeText(getContext(), getResources().getString(R.string.file_status_beaming), Toast.LENGTH_SHORT).show();
                     } else if (selectedFile.filestatus == FileStatus.ENCRYPTING) {
                         Toast.makeText(getContext(), getResources().getString(R.string.file_status_encrypting), Toast.LENGTH_SHORT).show();
                     } else if (selectedFile.filestatus == FileStatus.ERROR) {
                         Toast.makeText(getContext(), getResources().getString(R.string.file_status_error_msg), Toast.LENGTH_SHORT).show();
                     } else {
                         ((ListFragmentCallbacks) getActivity()).onListItemClicked(selectedFile.uuid);
                     }



                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });





        }

    }

    private void switchDir(String uuid, String filename) {
        // The new folder is loaded before the current one is pushed, so the stack holds the folder
        // being left; going from the root into a folder pushes {"/", "/"}.
        injectData(uuid);
        backStack.add(new String[]{currentDir, currentDirName});
        currentDir = uuid;
        currentDirName = filename;
        setupDirHeader();
    }

    private void setupDirHeader() {
        if(!currentDir.equals("/")) {
            // The grow animation plays only when the header goes from hidden to shown; between two
            // non-root folders only the title is swapped.
            if(dirHeaderView.getVisibility() == View.GONE) {
                dirHeaderView.setVisibility(View.VISIBLE);
                dirHeaderView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.grow_from_top));
            }
            dirHeaderSwitcher.setText(currentDirName);

        } else {
            if(dirHeaderView.getVisibility() == View.VISIBLE)
                dirHeaderView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the refresh spinner, then reloads the current folder from the local store without
     * contacting Firebase.
     */
    public void manuallyRefreshDataWithoutSync() {
        swipeRefreshLayout.setRefreshing(true);
        refreshData();
    }

    /**
     * Used by pull-to-refresh; it goes through syncFiles and so does nothing while offline.
     */
    public void refreshDataWithSync() {
        syncFiles();
    }

    public void refreshData() {
        injectData(currentDir);
        getCountOfMessages();
    }


    private void injectDataFromRoot() {
        injectData("/");
    }

    /**
     * Opens the data source on first use, then replaces files with the folder's records. With an
     * adapter present it also pushes the list and re-sorts by date, so each reload replaces any
     * other sort order chosen earlier.
     */
    private void injectData(String dir) {
        if (!datasource.isOpen())
            datasource.open();
        files = datasource.getFilesInDir(dir);

        if (adapter != null) {
            adapter.setData(files);
            adapter.notifyDataSetChanged();
            sortList(FileListBaseActivity.SORT_BY_DATE);
        }
    }

    /**
     * An unknown sortBy skips the first pass but still moves folders ahead of files.
     */
    public void sortList(String sortBy) {
        switch (sortBy) {
            case FileListBaseActivity.SORT_AZ:
                Collections.sort(files, (FileVO lhs, FileVO rhs) ->
                        lhs.filename.compareToIgnoreCase(rhs.filename)
                );
                break;
            case FileListBaseActivity.SORT_ZA:
                Collections.sort(files, (FileVO lhs, FileVO rhs) ->
                        rhs.filename.compareToIgnoreCase(lhs.filename)
                );
                break;
            case FileListBaseActivity.SORT_BY_DATE:
                // Newest first: files compare by their added time and folders by modifiedOn, and
                // rhs is compared with lhs to reverse the order.
                Collections.sort(files, (FileVO lhs, FileVO rhs) -> {
                    Long lhsDate, rhsDate;
                    if(!lhs.isDir)
                        lhsDate = lhs.getAdded();
                    else
                        lhsDate = lhs.modifiedOn.getTime();

                    if(!rhs.isDir)
                        rhsDate = rhs.getAdded();
                    else
                        rhsDate = rhs.modifiedOn.getTime();

                    return rhsDate.compareTo(lhsDate);
                });
                break;
        }
        // directories first
        Collections.sort(files, (FileVO lhs, FileVO rhs) -> {
            boolean lhsIsDir = lhs.isDir;
            boolean rhsIsDir = rhs.isDir;
            // Gives -1 when only lhs is a folder and 1 when only rhs is; equal kinds give 0, and
            // because Collections.sort is stable the earlier order is kept within folders and
            // within files.
            return -((lhsIsDir) ? 1 : 0) + ((rhsIsDir) ? 1 : 0);
        });
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * goBack must only be called when this is true, since popping an empty Stack throws
     * EmptyStackException.
     */
    public boolean canGoBack() {
        return !backStack.isEmpty();
    }

    public void goBack() {
        String[] dir = backStack.pop();
        injectData(dir[0]);
        currentDir = dir[0];
        currentDirName = dir[1];
        setupDirHeader();
        // Clears any selection, because selected positions index the list that was just replaced.
        adapter.deselectAll();
    }

    /**
     * Turns an activity result into an upload: requestCode picks where the uri comes from, and
     * only a successful result with a usable source starts FileUploadService into the current
     * folder.
     */
    @Override
    public void addNewFile(int requestCode, int resultCode, Intent data) {
        // Application context taken from the Firebase app.
        Context context = FirebaseDatabase.getInstance().getApp().getApplicationContext();
        Uri uri = null;
        boolean start = false;

        switch (requestCode) {
            case READ_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    // Pull that URI using data.getData().
                    if(data != null) {
                        uri = data.getData();
                        start = true;
                    }
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_VIDEO_CAPTURE:
                if (resultCode == Activity.RESULT_OK) {
                    // Capture results are not read from data; the capture was written to the path
                    // made in the dispatch method, so its uri is rebuilt with the same provider
                    // authority.
                    uri = FileProvider.getUriForFile(context, "com.alrolia.files", file);
                    start = true;
                }
                break;
            case AFILECHOOSER_REQUEST_CODE:  // If the file selection was successful
                if (resultCode == Activity.RESULT_OK && data != null) {
                    uri = data.getData();
                    start = true;
                }
                break;
            default:
                break;
        }
        // Failed or cancelled results and unknown request codes leave start false, so nothing is
        // uploaded.
        if(start)
            FileUploadService.startActionUploadNormalFile(context, uri, currentDir, new Messenger(new FileListFragment.MessageHandler()));
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Returns only a path such as alrolia_yyyyMMdd_HHmmss_.jpg under the alrolia folder; the
     * camera app creates the file itself. Returns null if the folder cannot be made.
     */
    private File createFile(String type) throws IOException {
        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "alrolia_" + timeStamp + "_";
        // The folder sits at the top of external storage; mkdirs runs only when it is absent, and
        // a false result makes the method return null.
        File storageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "alrolia");
        boolean success = true;
        if (!storageDir.exists()) {
            success = storageDir.mkdirs();
        }
        if (success) {
            return new File(storageDir.getPath() + "/" + imageFileName + "." + type);
        } else {
            return null;
        }
    }

    /**
     * With both permissions granted, asks a camera app to save into a fresh jpg path; otherwise
     * requests them, and EasyPermissions calls this method again once they are granted.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_STORAGE_PERM)
    private void dispatchTakePictureIntent() {
        if(EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens when no installed app handles the capture intent.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Create the File where the photo should go

                file = null;
                try {
                    file = createFile("jpg");
                } catch (IOException ex) {
                    Log.e("photo", ex.getMessage());
                }
                // Continue only if the File was successfully created
                if (file != null) {
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.alrolia.files", file);

                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The result goes to the activity, not to this fragment, because
                    // startActivityForResult is called on the activity.
                    getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again), RC_CAMERA_AND_STORAGE_PERM, perms);
        }

    }

    /**
     * Same flow as the photo path, with an mp4 path and its own request code so the right method
     * is re-run after a grant.
     */
    @AfterPermissionGranted(RC_VIDEO_AND_STORAGE_PERM)
    private void dispatchTakeVideoIntent() {
        if(EasyPermissions.hasPermissions(getActivity(), Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            if (takeVideoIntent.resolveActivity(getActivity().getPackageManager()) != null) {

                file = null;
                try {
                    file = createFile("mp4");
                } catch (IOException ex) {
                    Log.e("video", ex.getMessage());
                }
                if (file != null) {
                    Uri photoURI = FileProvider.getUriForFile(getActivity(), "com.alrolia.files", file);

                    takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    getActivity().startActivityForResult(takeVideoIntent, REQUEST_VIDEO_CAPTURE);
                }
            }
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_ask_again), RC_VIDEO_AND_STORAGE_PERM, perms);
        }
    }

    @Override
    public void newSearchIncoming(String search) {

        // An empty query restores the current folder; otherwise the list shows matches from
        // searchForFiles, which is given no folder, and the result is not re-sorted.
        if(search.isEmpty()) {
            injectData(currentDir);
        } else {
            files = searchForFiles(search);
            adapter.setData(files);
            adapter.notifyDataSetChanged();
        }
    }

    private List<FileVO> searchForFiles(String query) {
        // A separate data source is opened and closed for each search, leaving the fragment's own
        // one untouched.
        FileListDataSource datasource = new FileListDataSource(getContext());
        if (! datasource.isOpen())
            datasource.open();
        List<FileVO> result = datasource.searchForFiles(query);
        datasource.close();
        return result;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        // False when the connectivity service or the active network is missing, or when that
        // network is not connected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    public interface ListFragmentCallbacks {
        void onListItemClicked(String uuid);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so EasyPermissions can call the @AfterPermissionGranted method for
        // that request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Adapter entry point for opening a folder; it takes the same path as tapping a folder row.
     */
    @Override
    public void openDir(String uuid, String currentDirName) {
        switchDir(uuid, currentDirName);
    }


    // fileList listener

    @Override
    public void onRefresh() {
        // Called back by FirebaseFilesSync; reloads the shown folder from the local store.
        injectData(currentDir);
    }

    @Override
    public void onSyncFinished() {
        // Pull-to-refresh is re-enabled even when the list is scrolled away from the top; the
        // scroll listener disables it again on the next scroll.
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setRefreshing(false);
        Log.i(this.getClass().getSimpleName(), "Sync finished");
    }

    /**
     * Handler of incoming messages from clients.
     */
    class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Picks a handler by msg.what, checking service message values before adapter and
            // service constants; a swipe-open does nothing and any unknown what just redraws the
            // list.
            if (msg.what == Messages.PROCESSING_FILE_STARTED.getValue()) {
                handleMsgNewProcessing();
            } else if(msg.what == Messages.ENCRYPTION_STARTED.getValue()) {
                handleMsgNewFileEncStarted(msg.getData());
            } else if(msg.what == Messages.FILE_ENCRYPTED.getValue()) {
                handleMsgFileEncrypted(msg.getData());
            } else if(msg.what == Messages.GOOGLEDRIVE_SUCCESS.getValue()) {
                handleMsgGoogleDriveSuccess();
            } else if(msg.what == Messages.DROPBOX_SUCCESS.getValue()) {
                handleMsgDropboxSuccess();
            } else if(msg.what == Messages.ONEDRIVE_SUCCESS.getValue()) {
                handleMsgOnOnedriveSuccess();
            } else if(msg.what == Messages.BOXCLOUD_SUCCESS.getValue()) {
                handleMsgBoxSuccess();
            } else if(msg.what == Messages.UPLOAD_SUCCESS.getValue()) {
                handleMsgUploadComplete();
            } else  if(msg.what == Messages.UPLOAD_ERROR.getValue()) {
                handleMsgError(msg.getData());
            } else  if(msg.what == Messages.ENCRYPTION_PROGRESS.getValue()) {
                handleMsgEncryptionProgress(msg.arg1);
            } else if(msg.what == FileListAdapter.MSG_WHAT_DELETE_FILE) {
                handleItemDeleteMsg(msg.getData());
            } else if (msg.what == FileListAdapter.MSG_WHAT_ON_CLICK_FILE) {
                handleOnItemClick(msg.getData());
            } else if (msg.what == FileListAdapter.MSG_WHAT_SWIPE_OPEN) {
                // nothing to do on swipe open
            } else if (msg.what == FileListAdapter.MSG_WHAT_SHARE_FILE) {
                handleMsgShareItem(msg.getData());
            } else if (msg.what == AddDirectoryService.MSG_WHAT_FOLDER_CREATED) {
                handleMsgDirectoryAdded();
            } else if (msg.what == SyncFilesService.MSG_WHAT_SYNC_COMPLETE) {
                handleMsgSyncComplete();
            } else {
                handleDefaultMsg();
            }

        }
    }


    private void handleMsgNewProcessing() {
        // Warns that the upload will happen later when processing starts while offline.
        if(!isNetworkAvailable())
            Toast.makeText(getActivity(), R.string.file_upload_later, Toast.LENGTH_LONG).show();
    }

    private void handleMsgSyncComplete() {
        // A finished sync reloads from the local store with the spinner shown.
        manuallyRefreshDataWithoutSync();
    }

    private void handleMsgDirectoryAdded() {
        injectData(currentDir);
    }

    private void handleOnItemClick(Bundle data) {
        Log.d(TAG, "onitem click");
        // The adapter sends the tapped record as a Parcelable under EXTRA_FILEREF.
        FileVO fileRef = data.getParcelable(FileListAdapter.EXTRA_FILEREF);
        reactToItemClick(fileRef);
    }

    private void handleItemDeleteMsg(Bundle data) {
        Log.d(TAG, "on delete");
        FileVO fileRef = data.getParcelable(FileListAdapter.EXTRA_FILEREF);
        openDeleteDialog(fileRef);
    }

    /**
     * Confirms before deleting one record; only the positive button calls deleteFile.
     */
    public void openDeleteDialog(FileVO fileRef) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.action_deletefile_dialog_title)
                .setPositiveButton(R.string.action_deletefile_dialog_positive, (DialogInterface dialog, int id) -> {
                    this.deleteFile(fileRef);
                })
                .setNegativeButton(R.string.action_cancel, (DialogInterface dialog, int id) -> {
                    dialog.dismiss();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    private void openMultiMoveDialog() {
        newFilesDir = null;
        // Targets start as all folders, uuid to name, minus the current folder, since moving there
        // would change nothing.
        HashMap<String, String> dirs = datasource.getAllDirs();
        dirs.remove(currentDir);
        List<FileVO> selectedDirs = new ArrayList<>();
        for (int position: adapter.getSelectedItemList()) {
            FileVO fileVO = adapter.dataset.get(position);
            if (fileVO.isDir)
                selectedDirs.add(fileVO);
        }
        for (FileVO fileVO: selectedDirs) {
            // Selected directories are removed from the targets so none is moved into itself.
            dirs.remove(fileVO.uuid);
        }
        // Names are sorted for display; a pick is mapped back to a uuid by name, so when two
        // folders share a name the last matching entry in the map's iteration order wins.
        CharSequence[] dirsNames = dirs.values().toArray(new CharSequence[dirs.size()]);
        Arrays.sort(dirsNames);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // With no target left, the dialog shows only an error title and an OK button.
        if(dirsNames.length == 0){
            builder.setTitle(getString(R.string.action_multi_movefile_dialog_error_title))
                    .setPositiveButton(R.string.boxsdk_button_ok, (DialogInterface dialogInterface, int ignore) -> {
                        dialogInterface.dismiss();
                    });

        } else {
            builder.setTitle(getString(R.string.action_multi_movefile_dialog_title))
                    .setSingleChoiceItems(dirsNames, -1, (DialogInterface dialogInterface, int selectedOption) -> {
                        for (Map.Entry<String, String> entry : dirs.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            if (value.equals(dirsNames[selectedOption].toString()))
                                newFilesDir = key;
                        }
                    })
                    .setPositiveButton(R.string.action_movefile_dialog_positive, (DialogInterface dialogInterface, int id) -> {
                        if (newFilesDir != null)
                            this.moveFiles(newFilesDir);
                    })
                    .setNegativeButton(R.string.action_cancel, (DialogInterface dialogInterface, int id) -> {
                        dialogInterface.dismiss();
                    });

        }
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    private void moveFiles(String newDir) {
        // Positions are turned into records before deselectAll; each record's dir is then changed
        // and written to both the local store and Firebase, and the current folder is reloaded so
        // moved items drop out.
        List<FileVO> filesToMove = new ArrayList<>();
        for (int position: adapter.getSelectedItemList()) {
            FileVO fileVO = adapter.dataset.get(position);
            filesToMove.add(fileVO);
        }
        adapter.deselectAll();
        for (FileVO fileVO: filesToMove) {
            fileVO.dir = newDir;
            datasource.updateFile(fileVO);
            firebaseFilesSync.updateFile(fileVO);
        }
        injectData(currentDir);
    }


    /**
     * Confirms deleting all selected items; itemCount fills the message's format argument.
     */
    public void openMultiDeleteDialog(String itemCount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.action_multi_deletefile_dialog_title, itemCount))
                .setPositiveButton(R.string.action_deletefile_dialog_positive, (DialogInterface dialogInterface, int id) -> {
                    this.multiDeleteFile();
                })
                .setNegativeButton(R.string.action_cancel, (DialogInterface dialogInterface, int id) -> {
                    dialogInterface.dismiss();
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void multiDeleteFile() {
        // Selected records are gathered first, because deleteFile changes files and notifies the
        // adapter on every pass.
        List<FileVO> filesToDelete = new ArrayList<>();
        for (int position: adapter.getSelectedItemList()) {
            FileVO fileVO = adapter.dataset.get(position);
            filesToDelete.add(fileVO);
        }
        for (FileVO fileVO: filesToDelete) {
            deleteFile(fileVO);
        }

        adapter.deselectAll();
    }


    private void deleteFile(FileVO fileRef) {
        // delete resources
        if(fileRef.fileRef != null) {
            File file = new File(fileRef.fileRef);
            file.delete();
        }
        List<SplitVO> splits = datasource.getSplitsFromFile(fileRef.uuid);
        for (SplitVO split : splits) {
            if (split.split != null) {
                File file = new File(split.split);
                file.delete();
            }
        }

        //delete db entry
        datasource.deleteFileVO(fileRef.uuid);
        // Removes the record from the shown list by equality, then redraws.
        files.remove(fileRef);
        adapter.notifyDataSetChanged();

        // let the cloud know that it's deleted
        String userHashedEmail = AccountUtil.obtainEmailHash(getActivity());
        // The status is read once and then rewritten, so the new value depends on what it was at
        // delete time.
        FirebaseRefs.userFiles(userHashedEmail).child(fileRef.uuid).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Object statusValue = dataSnapshot.getValue();
                if(statusValue != null) {
                    int status = ((Long) statusValue).intValue();
                    // Worked cases: status 1 becomes 0 and status 2 becomes -1; any other or
                    // missing value is left alone.
                    if(status == 1) {
                        FirebaseRefs.userFiles(userHashedEmail).child(fileRef.uuid).child("status").setValue(0);
                    }
                    if(status == 2) {
                        FirebaseRefs.userFiles(userHashedEmail).child(fileRef.uuid).child("status").setValue(-1);
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    private void handleMsgShareItem(Bundle data) {
        String uuid = data.getString(FileListAdapter.EXTRA_UUID);
        openShareDialog(uuid);
    }

    /**
     * Opens the contact chooser for the uuid with request code 101, started from the activity so
     * the result goes there.
     */
    public void openShareDialog(String uuid) {
        Intent contactsIntent = new Intent(getActivity(), ContactChooserActivity.class);
        contactsIntent.putExtra("uuid", uuid);
        getActivity().startActivityForResult(contactsIntent, 101);
    }


    private void handleMsgEncryptionProgress(int arg1) {
        // Logs the last listed file's encryption progress beside the value sent in arg1; the
        // emptiness check avoids indexing an empty list.
        if (!files.isEmpty())
            Log.d(TAG, "ENCRYPT PROGRESS" + files.get(files.size()-1).progressEncrypt + " progresssent: " + arg1);
        adapter.notifyDataSetChanged();
    }


    private void handleMsgError(Bundle data) {
        UploadErrors error = (UploadErrors) data.getSerializable(FileUploadService.EXTRA_UPLOAD_ERROR);
        // A missing error is ignored; NO_CLOUDS_AVAILABLE gets its own dialog and every other
        // error a generic one.
        if (error != null && error.equals(UploadErrors.NO_CLOUDS_AVAILABLE)) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("Error")
                    .setMessage("You are not logged into any cloud!")
                    .setPositiveButton("OK", null)
                    .create().show();
        } else if (error != null){
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.error)
                    .content(R.string.something_wrong)
                    .positiveText(R.string.boxsdk_button_ok)
                    .build().show();

        }

    }

    private void handleMsgNewFileEncStarted(Bundle data) {
        FileVO fileref = data.getParcelable(FileUploadService.EXTRA_FILEREF);
        // The record now being encrypted is added to the shown list, which is re-sorted newest
        // first behind the folders.
        if (fileref != null) {
            files.add(fileref);
            sortList(FileListBaseActivity.SORT_BY_DATE);
        }

        adapter.notifyDataSetChanged();
    }

    private void handleMsgFileEncrypted(Bundle data) {
        adapter.notifyDataSetChanged();
    }

    /**
     * Each cloud success message only redraws the list from the records it already holds.
     */
    private void handleMsgGoogleDriveSuccess() {
        adapter.notifyDataSetChanged();
    }

    private void handleMsgDropboxSuccess() {
        adapter.notifyDataSetChanged();
    }

    private void handleMsgOnOnedriveSuccess() {
        adapter.notifyDataSetChanged();
    }

    private void handleMsgBoxSuccess() {
        adapter.notifyDataSetChanged();
    }

    private void handleMsgUploadComplete() {
        // After an upload the list is redrawn and re-sorted newest first, folders ahead of files.
        adapter.notifyDataSetChanged();
        sortList(FileListBaseActivity.SORT_BY_DATE);
    }

    private void handleDefaultMsg() {
        adapter.notifyDataSetChanged();
    }
}
