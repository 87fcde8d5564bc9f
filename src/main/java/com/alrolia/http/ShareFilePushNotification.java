/*
 * Shares one stored file with another user in three chained stages. Construction starts a
 * background task that turns each split's stored cloud reference into a public link on Dropbox,
 * OneDrive or Box. The task saves each link locally and hands the file and its splits to
 * SyncFilesService, with this instance as the split-update callback. splitsUpdateSuccess then
 * posts a share push to the backend and records the collaborator in local preferences, in the
 * file's Firebase chat user list, and in the recipient's Firebase file and shared-file entries.
 * The listener is told only when the push request returns a successful response.
 */
package com.alrolia.http;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxSharedLink;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.sharing.SharedLinkMetadata;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.onedrive.sdk.extensions.Permission;
import com.onedrive.sdk.extensions.SharingLink;
import com.alrolia.FirebaseRefs;
import com.alrolia.AlroLiaApp;
import com.alrolia.boxcloud.BCUtil;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.crypto.Secret;
import com.alrolia.dropbox.DBUtil;
import com.alrolia.material.fragments.FileDetailFragmentMaterial;
import com.alrolia.material.services.SyncFilesService;
import com.alrolia.material.services.UploadServiceException;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.material.util.enums.UploadErrors;
import com.alrolia.model.ChatUsersModel;
import com.alrolia.model.ShareFile;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.onedrive.OneDriveUtil;
import com.alrolia.storage.FileListDataSource;
import com.alrolia.storage.SharedPreferencesStore;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds the file UUID and recipient email for the whole chain, and is itself passed to
 * SyncFilesService as the split-update callback.
 */
public class ShareFilePushNotification implements SyncFilesService.OnSplitUpdate {
    private final Context context;
    private final String sharedFileUUID;
    private OnFileShared listener;
    private String email;

    /**
     * Every field is assigned before createPublicLinks is called, because the background task and
     * the later callbacks read them. The work begins as soon as the object is built.
     */
    public ShareFilePushNotification(Context context, String sharedFileUUID, OnFileShared listener, String sharedUser) {

        this.context = context;
        this.sharedFileUUID = sharedFileUUID;
        this.listener = listener;
        this.email = sharedUser;
        createPublicLinks();
    }

    /**
     * Returns the stored Dropbox token from DBUtil. A null token becomes an UPLOAD_FAILED
     * exception, which the Dropbox branch catches and logs, leaving that split unchanged.
     */
    private String acquireToken(Context context) throws UploadServiceException {

        DBUtil dbUtil = new DBUtil();
        String token = dbUtil.getToken(context);

        if (token == null) {
            throw new UploadServiceException(UploadErrors.UPLOAD_FAILED);
        }

        return token;
    }

    /**
     * Starts Dropbox's OAuth flow with the app key; the call returns nothing, so no token reaches
     * the caller from here.
     */
    private void acquireDropboxSession(Context context) {

        Auth.startOAuth2Authentication(context, DBUtil.APP_KEY);
    }

    /**
     * The link conversion runs on a background thread because each cloud branch makes blocking
     * network calls.
     */
    private synchronized void createPublicLinks() {

        final SyncFilesService syncFilesService = new SyncFilesService();

        AsyncTask<String, String, String> newLinks = new AsyncTask<String, String, String>() {

            @Override
            protected String doInBackground(String... params) {

                FileListDataSource dataSource = new FileListDataSource(context);
                dataSource.open();

                // Splits are changed in place, so this same list later carries the new links to
                // Firebase.
                List<SplitVO> splits = dataSource.getSplitsFromFile(sharedFileUUID);
                for (SplitVO split : splits) {

                    // A null split or one with no cloud type ends the whole loop, so any later
                    // splits keep their stored reference.
                    if (split==null || split.cloudType==null) {
                        break;
                    }

                    switch (split.cloudType) {

                        case DBUtil.CLOUD_TYPE:
                            // A link already on dropbox.com is taken as public. Otherwise
                            // cloudLink is a Dropbox path, and it is replaced with the URL of a
                            // newly created shared link.
                            if (!split.cloudLink.contains("dropbox.com")) {

                                try {

                                    String token = acquireToken(context);

                                    if (TextUtils.isEmpty(token)) {

                                        acquireDropboxSession(context);
                                    }

                                    DbxRequestConfig config = new DbxRequestConfig("alrolia");
                                    DbxClientV2 client = new DbxClientV2(config, token);

                                    SharedLinkMetadata link = client.sharing().createSharedLinkWithSettings(split.cloudLink);
                                    split.cloudLink = link.getUrl();

                                    // Each converted split is written back at once, so splits
                                    // converted before a later failure stay converted.
                                    dataSource.updateSplit(split);

                                } catch (DbxException | UploadServiceException e) {

                                    e.printStackTrace();
                                }
                            }
                            break;
                        case OneDriveUtil.CLOUD_TYPE:
                            // Without "://" the value is treated as a OneDrive item id; an edit
                            // link is created for it and its web URL is stored.
                            if (!split.cloudLink.contains("://")) {

                                Permission share = AlroLiaApp.getOneDriveClient()
                                        .getDrive()
                                        .getItems(split.cloudLink)
                                        .getCreateLink("edit")
                                        .buildRequest()
                                        .post();
                                SharingLink sharedLink = share.link;
                                split.cloudLink = sharedLink.webUrl;

                                dataSource.updateSplit(split);
                            }
                            break;
                        case BCUtil.CLOUD_TYPE:
                            // A Box file id is made into an open-access, downloadable shared link,
                            // and the direct download URL is stored rather than the page URL.
                            if (!split.cloudLink.contains("://")) {

                                BoxSession session = AlroLiaApp.getBoxSession(context);
                                BoxApiFile fileApi = new BoxApiFile(session);

                                try {

                                    BoxFile boxFile = fileApi.getCreateSharedLinkRequest(split.cloudLink).setCanDownload(true).setAccess(BoxSharedLink.Access.OPEN).send();
                                    split.cloudLink = boxFile.getSharedLink().getDownloadURL();

                                } catch (BoxException exception) {

                                    exception.printStackTrace();
                                }

                                dataSource.updateSplit(split);
                            }
                            break;
                    }
                }

                dataSource.open();
                // Every split, converted or not, is sent along with the file record. This instance
                // is passed as the OnSplitUpdate callback, which leads into splitsUpdateSuccess.
                syncFilesService.saveOrUpdateOnFirebase(dataSource.getFile(sharedFileUUID), splits, ShareFilePushNotification.this);
                dataSource.close();

                return null;
            }
        };

        newLinks.execute();
    }

    @Override
    public void splitsUpdateSuccess() {

        AccountUtil accountUtil = new AccountUtil();
        String idToken = accountUtil.obtainAccessToken(context);

        // The request carries the sender's token, the hash of the recipient's email and the file
        // UUID.
        ShareFile shareFile = new ShareFile(idToken, Secret.getHash(email), sharedFileUUID);

        Call<ResponseBody> call = AlroLiaApp.getApiService().shareFile(shareFile);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(getClass().getName(), "File is shared");
                    // The listener hears of the share only on a successful response; error
                    // responses are logged and failures are ignored.
                    listener.addEmailToShared();
                } else {
                    Log.d(getClass().getName(), "Server error");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        addEmailToShare(email);
    }

    /**
     * Makes two independent one-time reads of the recipient's Firebase data. One marks the file in
     * their file list and the other appends its UUID to their shared_files list, each only if the
     * file is not already there.
     */
    private void addFileToSharedFirebase(String email) {
        final String hashedEmail = Secret.getHash(email);

        // Asks Firebase to keep the whole database tree synced in the local cache from this point
        // on.
        FirebaseDatabase.getInstance().getReference().keepSynced(true);

        //set status=2
        FirebaseRefs.userFiles(hashedEmail)
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                // Takes the user key from the parent of the node that was read,
                                // rather than from the enclosing method.
                                final String hashedEmail = dataSnapshot.getRef().getParent().getKey();
                                HashMap<String, Object> files = (HashMap<String, Object>) dataSnapshot.getValue();

                                // With no files for the user, the status entry is created
                                // directly.
                                if (files == null || files.isEmpty()) {

                                    FirebaseRefs.userFiles(hashedEmail)
                                            .child(sharedFileUUID)
                                            .child("status")
                                            .setValue(2);
                                    return;
                                }

                                List<String> filesUUIDs = new ArrayList<>(files.keySet());

                                for (final String fileUUID : filesUUIDs) {

                                    // An existing entry for this UUID means nothing is written, so
                                    // a repeated share does not overwrite that file's current
                                    // status.
                                    if (!TextUtils.isEmpty(fileUUID) && fileUUID.equals(sharedFileUUID)) {

                                        return;
                                    }
                                }

                                FirebaseRefs.userFiles(hashedEmail)
                                        .child(sharedFileUUID)
                                        .child("status")
                                        .setValue(2);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {

                            }
                        }
                );

        //add to user's shared files list
        FirebaseRefs.user(hashedEmail)
                .child("shared_files")
                .addListenerForSingleValueEvent(
                        new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                                final String hashedEmail = dataSnapshot.getRef().getParent().getKey();
                                // Firebase returns children with integer keys as a list, and this
                                // cast relies on shared_files being stored that way.
                                ArrayList<String> filesUUIDs = (ArrayList<String>) dataSnapshot.getValue();

                                if (filesUUIDs == null || filesUUIDs.isEmpty()) {

                                    // New entries go under key childrenCount + 1, so keys run from
                                    // 1: an empty list gets "1" and a list with three entries gets
                                    // "4".
                                    FirebaseRefs.user(hashedEmail)
                                            .child("shared_files")
                                            .child(String.valueOf(dataSnapshot.getChildrenCount() + 1))
                                            .setValue(sharedFileUUID);
                                    return;
                                }

                                for (final String fileUUID : filesUUIDs) {

                                    if (!TextUtils.isEmpty(fileUUID) && fileUUID.equals(sharedFileUUID)) {

                                        return;
                                    }
                                }

                                FirebaseRefs.user(hashedEmail)
                                        .child("shared_files")
                                        .child(String.valueOf(dataSnapshot.getChildrenCount() + 1))
                                        .setValue(sharedFileUUID);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                Log.e(getClass().getSimpleName(), databaseError.getMessage());
                            }
                        }
                );
    }

    /**
     * Stores the recipient locally as a collaborator, adds them to the file's chat user list, then
     * updates their own Firebase records. The chat entries hold emails encrypted with the file's
     * symmetric key.
     */
    private void addEmailToShare(String email) {

        final String senderEmail = AccountUtil.obtainPlainMail(context);
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference();
        final String[] collaborators = new String[]{email};

        SharedPreferencesStore.storeCollaborators(collaborators, sharedFileUUID, context);
        Calendar calendar = Calendar.getInstance();
        // One timestamp, in epoch milliseconds, is shared by every chat entry this call writes.
        final String timestamp = String.valueOf(calendar.getTimeInMillis());

        FileListDataSource datasource = new FileListDataSource(context);
        datasource.open();
        final FileVO file = datasource.getFile(sharedFileUUID);
        datasource.close();

        ref.keepSynced(true);

        // Unlike the one-time reads in addFileToSharedFirebase, this listener stays attached. It
        // runs again after each write to the user list, including its own writes.
        ref.child("Chat").child(sharedFileUUID).child("users")
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        ArrayList<HashMap> data = (ArrayList<HashMap>) dataSnapshot.getValue();

                        // Users are stored under keys from 1, and Firebase puts null at index 0 of
                        // the returned list, so size is the user count. For example, entries at
                        // "1" and "2" give a list of 3 and a size of 2.
                        int size = data == null ? 0 : data.size() - 1;

                        ChatUsersModel users = new ChatUsersModel();

                        // An empty chat list first gets the sender at key "1" and size becomes 1,
                        // so the recipient then lands at key "2".
                        if (!dataSnapshot.hasChildren()) {

                            String senderEmailEncrypted = "";
                            ChatCryptoUtil chatCrypto = new ChatCryptoUtil();
                            try {
                                senderEmailEncrypted = chatCrypto.encrypt(senderEmail,
                                        file.symmetricKey, "1234567890987654");
                            } catch (Exception e) {
                                // If encryption fails, the empty string is stored as the sender's
                                // user entry.
                                Log.e(FileDetailFragmentMaterial.class.getName(), "" + e.getMessage());
                            }

                            users.setUser(senderEmailEncrypted);
                            users.setTimestamp(timestamp);
                            ref.child("Chat").child(file.uuid).child("users").child("1").setValue(users);
                            size++;
                        }
                        String collaboratorEmailEncrypted = "";
                        ChatCryptoUtil chatCrypto = new ChatCryptoUtil();
                        try {
                            collaboratorEmailEncrypted = chatCrypto.encrypt(email,
                                    file.symmetricKey, "1234567890987654");
                        } catch (Exception e) {
                            Log.e(FileDetailFragmentMaterial.class.getName(), "" + e.getMessage());
                        }

                        // The collaborator is appended only when no existing entry holds the same
                        // encrypted email. This check decides whether the repeated listener calls
                        // add the collaborator again.
                        boolean add = true;
                        if (data != null) {
                            for (HashMap<String, String> map : data) {
                                if (map != null && map.containsValue(collaboratorEmailEncrypted)) {
                                    add = false;
                                }
                            }
                        }

                        if (add) {
                            users.setUser(collaboratorEmailEncrypted);
                            users.setTimestamp(timestamp);

                            // The next free key is size + 1, for example "3" after two users.
                            ref.child("Chat").child(file.uuid).child("users").child(String.valueOf(size + 1)).setValue(users);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Runs right after the listener is attached, without waiting for the chat list to be read.
        addFileToSharedFirebase(email);
    }

    /**
     * Callback for the code that started the share; addEmailToShared is called once the backend
     * accepts the push request.
     */
    public interface OnFileShared {

        void addEmailToShared();
    }
}
