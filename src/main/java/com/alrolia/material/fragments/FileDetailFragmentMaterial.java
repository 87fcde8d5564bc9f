/*
 * Shows the detail screen for one stored file, found by the item ID in the fragment arguments. The
 * record is loaded from FileListDataSource, its unread count is reset, and it is bound to the
 * layout. The view button and the title both start FileDownloadService with a Messenger around a
 * MessageHandler. The handler's replies either open DisplayFileActivity, start a chain of cloud
 * logins that ends in a new download, or show a failure dialog. A Firebase listener on the file's
 * chat users decrypts collaborator addresses and shows them as clickable tags. The fragment also
 * receives share confirmations and cloud errors through the two interfaces it implements.
 */
package com.alrolia.material.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.alrolia.R;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.databinding.FragmentFileDetailFragmentMaterialBinding;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.googledrive.GDUtil;
import com.alrolia.http.ShareFilePushNotification;
import com.alrolia.material.activities.ContactChooserActivity;
import com.alrolia.material.activities.DisplayFileActivity;
import com.alrolia.material.download.enums.DownloadMsgSubject;
import com.alrolia.material.services.FileDownloadService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.enums.Clouds;
import com.alrolia.model.ChatMessageModel;
import com.alrolia.model.ContactModel;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.storage.FileListDataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import me.gujun.android.taggroup.TagGroup;

public class FileDetailFragmentMaterial extends Fragment implements ShareFilePushNotification.OnFileShared,
        Clouds.OnCloudError {
    // the fragment initialization parameters
    public static final String TAG = "File Detail Fragment";

    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_ITEM_ID = "param1";

    // declare view
    View rootView;
    /**
     * Only assigned on the error path; the normal path reaches the title through the binding.
     */
    TextView titleLine;

    // declare model
    FileListDataSource datasource;
    /**
     * Loaded in onCreate only when a non-null item ID arrived, and used by every later step
     * through its uuid.
     */
    FileVO file;

    // firebase
    private DatabaseReference ref;

    /**
     * Raw user values from Firebase, before decryption, filled by the listener in
     * setCollaborators.
     */
    ArrayList<String> collaborators;
    /**
     * Maps a short display label to the full decrypted address, so tag clicks can find the address
     * again. Assigned only on the first Firebase data change.
     */
    private HashMap<String, String> collaboratorsMap;
    /**
     * Kept so onDestroy can detach the listener from the same users path.
     */
    private ValueEventListener collaboratorsListener;

    /**
     * Chooses between setupErrorView and setupView in onCreateView; it is false only after a
     * non-null item ID was read.
     */
    boolean emptyIntent;

    private String itemID;
    private ArrayList<String> showNames;


    //********* NEW MATERIAL DATA BINDING ********
    private FragmentFileDetailFragmentMaterialBinding binding;

    // handle the service
    private FileDownloadService fileDownloadService;
    /**
     * Set once the service connects; it guards the unbind in onDestroy and stopSelf in
     * showErrorDialog.
     */
    private boolean serviceConnectionBinded;
    /**
     * Passed to startActionDownload with every download request. On connect it keeps the service
     * instance and registers this fragment with it as a client.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            FileDownloadService.FileDownloadServiceBinder binder =
                    (FileDownloadService.FileDownloadServiceBinder) service;
            fileDownloadService = binder.getServiceInstance();
            fileDownloadService.registerClient(FileDetailFragmentMaterial.this);
            serviceConnectionBinded = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            fileDownloadService.unbindService(serviceConnection);
            serviceConnectionBinded = false;
        }
    };

    private List<Clouds> unavailableCloudList;

    /**
     * The ID goes into the arguments bundle, so onCreate can read it again when the framework
     * recreates the fragment.
     */
    public static FileDetailFragmentMaterial newInstance(String itemID) {
        FileDetailFragmentMaterial fragment = new FileDetailFragmentMaterial();
        Bundle args = new Bundle();
        args.putString(ARG_ITEM_ID, itemID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Does nothing when no view has focus, because the focused view's window token is needed to
     * hide the keyboard.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }

    }

    /**
     * emptyIntent stays true when there are no arguments or no ID, which leads onCreateView to
     * show the error view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emptyIntent = true;
        if (getArguments() != null) {
            itemID = getArguments().getString(ARG_ITEM_ID);
            // By intent parameter
            if (itemID != null) {
                getFileFromArgument();
                emptyIntent = false;
            } else {
                emptyIntent = true;
            }
        }
    }

    // get file from the argument of previous activity
    private void getFileFromArgument() {
        // Uses the application context, so the data source does not hold on to the activity.
        datasource = new FileListDataSource(getActivity().getApplicationContext());
        datasource.open();
        if (itemID != null && !itemID.isEmpty()) {
            // Zeroing unread_messages and writing it back clears the unread count as soon as the
            // file is opened.
            file = datasource.getFile(itemID);
            file.unread_messages = 0;
            datasource.updateFile(file); //set unread_messages to 0
            datasource.close();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_file_detail_fragment_material, container, false);
        // Firebase must be set up before setupView, because setCollaborators reads ref.
        rootView = binding.getRoot();

        //firebase
        ref = FirebaseDatabase.getInstance().getReference();
        // Keeps this database location synced, so the chat user data stays cached on the device.
        ref.keepSynced(true);
        /* show the error view in case of an empty intent */
        if (emptyIntent) {
            setupErrorView(rootView);
        } else {
            setupView(rootView);
        }


        return binding.getRoot();
    }

    /**
     * Only replaces the title with the error text; no listeners or Firebase queries are attached.
     */
    private void setupErrorView(View v) {
        titleLine = (TextView) v.findViewById(R.id.detailTitleLine);
        titleLine.setText(R.string.error);
    }

    // init all the view
    private void setupView(View rootView) {
        // Layout binding expressions read their values from this FileVO.
        binding.setFile(file);

          /* configure intent actions */
        // configure button for visualize file content
        binding.buttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPreview();
            }
        });

        // configure button for add contact to chat
        binding.addContactBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent contactsIntent = new Intent(getActivity(), ContactChooserActivity.class);
                // Request code 101 is matched in onActivityResult, which reads the chosen email
                // from the result.
                startActivityForResult(contactsIntent, 101);
            }
        });

        // configure title line for open file
        binding.detailTitleLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open downloaded file unless a download is already running
                if (binding.progressBarView.getVisibility() != View.VISIBLE) {
                    binding.progressBarView.setIndeterminate(true);
                    binding.progressBarView.setVisibility(View.VISIBLE);

                    // start download service
                    FileDownloadService.startActionDownload(getActivity(),file.uuid, new Messenger(new MessageHandler()),
                            serviceConnection);
                }
            }
        });

        // Both calls need file, and setCollaborators also needs ref.
        setCollaborators();
        setupCloudSplitView(rootView);
        hideSoftKeyboard(getActivity());

    }

    /**
     * Shows one row per cloud that holds a split and labels it with an equal share. For example, 3
     * splits give 100 / 3 = 33 each under integer division, so the labels add up to 99. Each
     * cloudType is matched against the CLOUD_TYPE constant of each cloud util.
     */
    private void setupCloudSplitView(View rootView) {
        List<SplitVO> splits = getSplits();
        if (splits != null){
            RelativeLayout splitView = null;
            TextView percentView = null;
            int percent;
            if (splits.size() != 0) percent = 100 / splits.size();
            else percent = 100;
            for (SplitVO splitVO : splits) {
                if (splitVO.cloudType != null) {
                    switch (splitVO.cloudType) {
                        case GDUtil.CLOUD_TYPE: {
                            splitView = (RelativeLayout) rootView.findViewById(R.id.googleDriveSplitView);
                            percentView = (TextView) splitView.findViewById(R.id.gdSplitPercent);
                            break;
                        }
                        case DBUtil.CLOUD_TYPE: {
                            splitView = (RelativeLayout) rootView.findViewById(R.id.dropboxSplit);
                            percentView = (TextView) splitView.findViewById(R.id.dropboxSplitPercent);
                            break;
                        }
                        case OneDriveUtil.CLOUD_TYPE: {
                            splitView = (RelativeLayout) rootView.findViewById(R.id.onedriveSplit);
                            percentView = (TextView) splitView.findViewById(R.id.onedrive_split_percent);
                            break;
                        }
                        case BCUtil.CLOUD_TYPE: {
                            splitView = (RelativeLayout) rootView.findViewById(R.id.boxcloudSplit);
                            percentView = (TextView) splitView.findViewById(R.id.boxcloud_split_percent);
                            break;
                        }
                    }
                    if (splitView != null) {
                        splitView.setVisibility(View.VISIBLE);
                        percentView.setText(String.format("%d%%", percent));
                    }
                }
            }
        }
    }

    /**
     * Opens a data source only when none has been created yet, then closes it after the query.
     */
    private List<SplitVO> getSplits() {
        if (datasource == null) {
            datasource = new FileListDataSource(getActivity());
            datasource.open();

        }
        List<SplitVO> splitVOs = datasource.getSplitsFromFile(file.uuid);
        datasource.close();

        return splitVOs;
    }


    /*
     * collect results from different activities
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 4465 is the cloud login activity started by startLoginProcedure, and it is handled
        // whatever the result code. For example, with [DROPBOX, ONEDRIVE] pending: Connect logs
        // into Dropbox and leaves [ONEDRIVE]; its result logs into OneDrive and leaves []; that
        // result restarts the download.
        if (requestCode == 4465) {
            if (unavailableCloudList != null && !unavailableCloudList.isEmpty()) {
                startLoginProcedure();
            } else if (unavailableCloudList != null) {
                FileDownloadService.startActionDownload(getActivity(), file.uuid, new Messenger(new MessageHandler()),
                        serviceConnection);
            }
        }

        // The chosen contact's email comes back under this extra. A non-empty value triggers a
        // share push, with this fragment passed as the OnFileShared callback.
        if (requestCode == 101 && data != null) {
            String email = data.getStringExtra("com.alrolia.material.EMAIL_EXTRA");
            Log.d(TAG, "recv email " + email);

            if (!TextUtils.isEmpty(email)) {
                Log.d(TAG, "sharing...");
                new ShareFilePushNotification(getContext(), file.uuid, this, email);
            }
        }
    }

    /**
     * OnFileShared callback; it only shows a confirmation dialog.
     */
    @Override
    public void addEmailToShared() {
        new MaterialDialog.Builder(getActivity())
                .content(R.string.shared_file)
                .positiveText("OK")
                .show();
    }

    /**
     * handle the download complete message and start new  activity of preview
     */
    private void handleDownloadCompleteMsg(Message msg) {
        // The path may be absent, in which case DisplayFileActivity receives only the FileVO and
        // no file path.
        File f = null;
        String path = msg.getData().getString(FileDownloadService.BUNDLE_EXTRA_FILEPATH);
        if (path != null)
            f = new File(path);
        // Takes its context from the Firebase app rather than from the fragment.
        Intent intent = new Intent(ref.getDatabase().getApp().getApplicationContext(), DisplayFileActivity.class);
        if (f != null)
            intent.putExtra(DisplayFileActivity.FILE_EXTRA, f.getAbsolutePath());
        intent.putExtra("fileObject", file);
        binding.cloudSplitView.setVisibility(View.VISIBLE);
        // Hiding the progress bar clears the busy flag, so the title or button can start another
        // download.
        binding.progressBarView.setVisibility(View.INVISIBLE);
        getActivity().startActivity(intent);
    }

    /**
     * Handle the messages received from worker thread.
     * <p/>
     * It receives the list of unavailable clouds and asks the user to connect them
     */
    private void handleCloudsUnavailableMsg(Message msg) {
        Clouds[] array = (Clouds[]) msg.getData().getSerializable(FileDownloadService.BUNDLE_EXTRA_CLOUD_LIST);
        ArrayList<Clouds> list = null;
        // Copied into an ArrayList because Arrays.asList has a fixed size, and startLoginProcedure
        // removes entries from the list.
        if (array != null) list = new ArrayList<>(Arrays.asList(array));
        createCloudLoginDialog(list);
    }

    /**
     * Handle the messages received from worker thread.
     * <p/>
     * It receive download file error message and create a dialog warned the users
     */
    private void handleDownloadFailedMsg() {
        new AlertDialog.Builder(getActivity(), R.style.materialDialog)
                .setMessage(R.string.download_failed_dialog)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
        // Restores the idle view so the user can try the download again.
        setViewNotLoading();
    }

    private void createCloudLoginDialog(List<Clouds> list) {
        // Stored before the dialog opens, so startLoginProcedure and the 4465 result work on the
        // same list.
        unavailableCloudList = list;
        new AlertDialog.Builder(getActivity(), R.style.materialDialog)
                .setMessage(R.string.download_clouds_unavailable_dialog)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setViewNotLoading();
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_connect, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startLoginProcedure();
                        dialog.dismiss();
                    }
                })
                .create().show();

    }

    /**
     * Same idle state as the end of the completion handler, but reached through findViewById
     * instead of the binding.
     */
    private void setViewNotLoading() {
        LinearLayout splitView = (LinearLayout) rootView.findViewById(R.id.cloudSplitView);
        splitView.setVisibility(View.VISIBLE);

        ProgressBar progressView = (ProgressBar) rootView.findViewById(R.id.progressBarView);
        progressView.setIndeterminate(true);
        progressView.setVisibility(View.INVISIBLE);

    }

    /**
     * Needs a non-empty unavailableCloudList. The first cloud is mapped to its login action. It is
     * removed before the launch, so the 4465 result sees only the clouds still left. A cloud with
     * no mapping is neither removed nor launched.
     */
    private void startLoginProcedure() {
        // Start the login intent of the first unavailable cloud
        Clouds c = unavailableCloudList.get(0);
        Intent i = null;
        if (c.equals(Clouds.GOOGLE_DRIVE)) {
            i = new Intent("com.alrolia.googledrive.CHECK_MAT");
        } else if (c.equals(Clouds.DROPBOX)) {
            i = new Intent("com.alrolia.dropbox.CHECK_MAT");
        } else if (c.equals(Clouds.ONEDRIVE)) {
            i = new Intent("com.alrolia.onedrive.CHECK_MAT");
        } else if (c.equals(Clouds.BOXCLOUD)) {
            i = new Intent("com.alrolia.boxcloud.CHECK_MAT");
        }
        if (i != null) {
            unavailableCloudList.remove(c);
            startActivityForResult(i, 4465);
        }
    }

    /**
     * Returns a new list of the decrypted addresses; HashMap does not fix their order.
     */
    public ArrayList<String> getCollaborators() {
        return new ArrayList<>(collaboratorsMap.values());
    }

    /**
     * Listens at Chat/<uuid>/users, where each child is expected to be a map whose "user" entry
     * holds an encrypted address. Each data change rebuilds the label map and the tags.
     */
    public void setCollaborators() {
        collaborators = new ArrayList<>();

        DatabaseReference usersRef = ref.child("Chat").child(file.uuid).child("users");
        collaboratorsListener = usersRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<HashMap<String, String>> data = (ArrayList<HashMap<String, String>>) dataSnapshot.getValue();
                if (data != null) {
                    // Null entries in the list are skipped.
                    for (HashMap<String, String> map : data)
                        if (map != null) {
                            collaborators.add(map.get("user"));
                        }
                }

                collaboratorsMap = new HashMap<String, String>();
                for (String collaborator : collaborators) {
                    ChatCryptoUtil chatCrypto = new ChatCryptoUtil();
                    String decryptedCollaborator = "";
                    try {
                        // Decrypts with the file's symmetric key and a fixed second argument. On
                        // failure the error is logged and the value stays empty.
                        decryptedCollaborator = chatCrypto.decrypt(collaborator, file.symmetricKey, "1234567890987654");
                    } catch (Exception e) {
                        Log.e(ChatMessageModel.class.getName(), e.getMessage());
                    }

                    // Leaves out the signed-in account's own address.
                    if (!decryptedCollaborator.equals(AccountUtil.obtainPlainMail(ref.getDatabase().getApp().getApplicationContext()))) {

                        // to avoid overwriting another collaborator
                        if (!collaboratorsMap.containsValue(decryptedCollaborator)) {
                            String showName;

                            // set name sort of label
                            if (decryptedCollaborator.length() > 6) {
                                showName = String.format("%s%s", decryptedCollaborator.substring(0, 6), "...");
                                int i = 0;
                                while (collaboratorsMap.containsKey(showName)) {
                                    i++;
                                    showName = String.format(getString(R.string.collaborator_tab), decryptedCollaborator.substring(0, 6), i, "...");
                                }
                            } else {
                                showName = decryptedCollaborator;
                            }

                            collaboratorsMap.put(showName, decryptedCollaborator);
                        }
                    }
                }

                showNames = new ArrayList<>();
                for (String key : collaboratorsMap.keySet()) {
                    showNames.add(key);
                }

                binding.collaborators.setTags(showNames);

                // The "shared with" label is hidden when no other collaborator remains.
                if (collaboratorsMap.isEmpty())
                    binding.sharedWith.setVisibility(View.INVISIBLE);
                else
                    binding.sharedWith.setVisibility(View.VISIBLE);

                binding.collaborators.setOnTagClickListener(new TagGroup.OnTagClickListener() {
                    @Override
                    public void onTagClick(final String tag) {
                        // The tag text is a display label, so the full address is looked up in
                        // collaboratorsMap.
                        final ContactModel contact = new ContactModel(getContext(), collaboratorsMap.get(tag));

                        Drawable icon = new BitmapDrawable(getResources(), contact.getPhoto());
                        Spanned content = Html.fromHtml("<b>" + getString(R.string.email) + " </b>" + contact.getEmail());

                        if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                            content = (Spanned) TextUtils.concat(content, Html.fromHtml("<br/><b>" + getString(R.string.phone) + " </b>" + contact.getPhoneNumber()));
                        }

                        MaterialDialog.Builder dialog = new MaterialDialog.Builder(getActivity())
                                .title(contact.getName())
                                .content(content)
                                .icon(icon)
                                .positiveText(android.R.string.ok);
                        // The Call button appears only when the contact has a phone number. A
                        // missing dialer is caught and logged rather than crashing.
                        if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                            dialog.neutralText(R.string.call)
                                    .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                            try {
                                                Intent callIntent = new Intent(Intent.ACTION_CALL);
                                                callIntent.setData(Uri.parse("tel:" + contact.getPhoneNumber()));
                                                startActivity(callIntent);
                                            } catch (ActivityNotFoundException activityException) {
                                                Log.e("Calling a Phone Number", "Call failed", activityException);
                                            }
                                        }
                                    });
                        }
                        dialog.show();
                    }
                });

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Uses a title for known clouds and keeps the generic error title for any other enum. The body
     * text is the same for all of them.
     */
    @Override
    public void showErrorDialog(Enum cloudType) {
        int title = R.string.error;
        if (cloudType.equals(Clouds.BOXCLOUD)) {
            title = R.string.cc_boxcloud_txt;
        } else if (cloudType.equals(Clouds.DROPBOX)) {
            title = R.string.cc_dropbox_txt;
        } else if (cloudType.equals(Clouds.GOOGLE_DRIVE)) {
            title = R.string.cc_google_drive_txt;
        } else if (cloudType.equals(Clouds.ONEDRIVE)) {
            title = R.string.cc_onedrive_txt;
        }
        new MaterialDialog.Builder(getActivity())
                .title(title)
                .content(R.string.other_dropbox_error)
                .positiveText("OK")
                .show();

        // Stops the download service only if it has already connected.
        if (serviceConnectionBinded)
            fileDownloadService.stopSelf();

    }

    /**
     * Dispatches on msg.what to the three handlers above and ignores any other value. Because it
     * is created on the UI thread, it runs there.
     */
    public class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // a download answered after the screen was left has no screen to show it on
            if (!isAdded())
                return;
            if (msg.what == DownloadMsgSubject.DOWNLOAD_COMPLETE.getValue()) {
                handleDownloadCompleteMsg(msg);
            } else if (msg.what == DownloadMsgSubject.CLOUDS_UNAVAILABLE.getValue()) {
                handleCloudsUnavailableMsg(msg);
            } else if (msg.what == DownloadMsgSubject.DOWNLOAD_FAILED.getValue()) {
                handleDownloadFailedMsg();
            }
        }
    }


    /**
     * This method allows the user to preview the attachment
     * by opening it in a new activity.
     */
    public void openPreview() {
        // Same busy check and download start as the title click in setupView.
        if (binding.progressBarView.getVisibility() != View.VISIBLE) {
            binding.progressBarView.setIndeterminate(true);
            binding.progressBarView.setVisibility(View.VISIBLE);

            // start download service
            FileDownloadService.startActionDownload(getActivity(), file.uuid, new Messenger(new MessageHandler()),
                    serviceConnection);
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds only if the connection completed, then removes the listener from the same users
        // path that setCollaborators used.
        if (serviceConnectionBinded) {
            getActivity().unbindService(serviceConnection);
        }
        if (collaboratorsListener != null)
            ref.child("Chat").child(file.uuid).child("users").removeEventListener(collaboratorsListener);
        super.onDestroy();
    }
}
