/*
 * Runs a background sync of the user's file metadata. An intent with the sync action stores the
 * caller's Messenger and then fetches the file list from the API, using an IdToken built from the
 * account's access token. Each JSON entry becomes a FileVO plus SplitVOs, which are pushed to
 * Firebase and then inserted into FileListDataSource or, when a row with that uuid exists, used to
 * update the file and only new or differing splits. Once the array is processed, a
 * MSG_WHAT_SYNC_COMPLETE message goes back through the Messenger. Nothing happens when no email
 * hash or access token is available, and a failed request is only logged.
 */
package com.alrolia.material.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrolia.FirebaseRefs;
import com.alrolia.AlroLiaApp;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.IdToken;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SyncFilesService extends IntentService {
    /**
     * Only intents carrying this action start a sync; onHandleIntent ignores any other action.
     */
    public static String ACTION_SYNC_FILES = "com.alrolia.action.SYNC_FILES";
    /**
     * The Message.what value that tells the caller the file list has been processed.
     */
    public static int MSG_WHAT_SYNC_COMPLETE = 876543;
    public static String EXTRA_MESSENGER = "com.alrolia.SyncFilesService.EXTRA_MESSENGER";

    private static String TAG = SyncFilesService.class.toString();

    /**
     * Set from each handled intent; the network callback reads it later to report completion.
     */
    private Messenger messenger;

    public SyncFilesService(){
        super("SyncFilesService");
    }

    /**
     * Packs the action and the caller's Messenger into an explicit intent, so the reply reaches
     * whoever started the sync.
     */
    public void startActionSyncFiles(Context context, Messenger messenger) {
        Log.d(TAG, "startActionSyncFiles: ");
        Intent intent = new Intent(context, SyncFilesService.class);
        intent.setAction(ACTION_SYNC_FILES);
        intent.putExtra(EXTRA_MESSENGER, messenger);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent: ");
        String action = intent.getAction();
        if(action.equals(ACTION_SYNC_FILES)){
            messenger = intent.getParcelableExtra(EXTRA_MESSENGER);
            handleActionSyncFiles();
        }
    }

    private void handleActionSyncFiles(){
        obtainMetadataJSON();
    }

    /**
     * Returns quietly if either the email hash or the access token is null; otherwise the request
     * is enqueued and its result is handled in the Retrofit callback.
     */
    private void obtainMetadataJSON(){
        String emailHash = AccountUtil.obtainEmailHash(getApplicationContext());


        if (emailHash != null) {
            AccountUtil accountUtil = new AccountUtil();
            String accessToken = accountUtil.obtainAccessToken(this);
            Log.d(TAG, "obtainMetadataJSON: accesstoken obtained " + (accessToken != null));

            if (accessToken != null){
                IdToken idToken = new IdToken(accessToken);
                Call<List<JsonObject>> call = AlroLiaApp.getApiService().getListOfFiles(idToken);
                call.enqueue(new Callback<List<JsonObject>>() {
                    @Override
                    public void onResponse(Call<List<JsonObject>> call, Response<List<JsonObject>> response) {
                        // A null body becomes JsonNull, which fails the isJsonArray check, so then
                        // no sync runs and no completion message is sent.
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        JsonElement element = gson.toJsonTree(response.body());
                        if(element.isJsonArray()) {
                            JsonArray files = element.getAsJsonArray();
                            SyncFilesService.this.syncMetadataWithDatabase(files);
                            sendSyncCompleteMsg();

                        }
                    }

                    @Override
                    public void onFailure(Call<List<JsonObject>> call, Throwable t) {
                        Log.d(TAG, "" + t.getMessage());
                    }
                });
            }
        }
    }

    /**
     * One data source stays open for the whole loop and is closed after it; each element must be a
     * JSON object with a "splits" array.
     */
    private void syncMetadataWithDatabase(JsonArray metadata){
        FileListDataSource dataSource= new FileListDataSource(getApplicationContext());
        dataSource.open();
        for (int i = 0; i < metadata.size(); i++) {
            JsonObject jsonObject = metadata.get(i).getAsJsonObject();

            //file
            FileVO cloudFile = mapFileFromJson(jsonObject);

            //splits
            JsonArray cloudSplitsJson = jsonObject.get("splits").getAsJsonArray();
            ArrayList<SplitVO> cloudSplits = mapSplitsFromJson(cloudSplitsJson, cloudFile);

            JsonElement fileUUID = jsonObject.get("uuid");

            // The Firebase write runs for every entry before the local check and passes no
            // listener.
            saveOrUpdateOnFirebase(cloudFile,cloudSplits,null);

                // A present, non-null uuid leads to a lookup of the stored row; otherwise the file
                // is handed to saveFile as new.
                if(fileUUID != null && !fileUUID.isJsonNull()) {
                    Log.d(TAG, "syncMetadataWithDatabase: updating file & splits");
                    FileVO storedFile = dataSource.getFile(fileUUID.getAsString());

                    if(storedFile == null) {
                        saveFile(cloudFile, cloudSplits);
                    } else {
                        updateFileIfChanged(storedFile,cloudFile);
                        // Splits are compared against those stored under the stored file's uuid.
                        updateSplitsIfChanged(cloudSplits, storedFile.uuid);
                    }

                } else {
                    Log.d(TAG, "syncMetadataWithDatabase: creating new file & splits");
                    //create
                    saveFile(cloudFile,cloudSplits);
                }
        }
        dataSource.close();

    }

    private FileVO mapFileFromJson(JsonObject jsonObject){
        return new FileVO(SyncFilesService.this, jsonObject);
    }

    /**
     * Every split receives the parent file's id and uuid as its foreign keys.
     */
    private ArrayList<SplitVO> mapSplitsFromJson(JsonArray cloudSplitsJson, FileVO cloudFile){
        ArrayList<SplitVO> cloudSplits = new ArrayList<>();
        for (int x = 0; x < cloudSplitsJson.size(); x++) {
            cloudSplits.add(createSplitFromJSON(cloudSplitsJson.get(x).getAsJsonObject(), cloudFile.id, cloudFile.uuid));
        }
        return cloudSplits;
    }

    /**
     * Opens its own data source and skips files with an empty uuid; if the uuid already exists,
     * the file and its splits are updated instead of inserted, and every split's uuid is
     * overwritten with the file's.
     */
    private void saveFile(FileVO newFile, ArrayList<SplitVO> splits){
        FileListDataSource fileDataSource = new FileListDataSource(FirebaseRefs.getContext());
        fileDataSource.open();

        if(!TextUtils.isEmpty(newFile.uuid)) {
            FileVO file = fileDataSource.getFile(newFile.uuid);

            if(file == null) {
                fileDataSource.persistFileVO(newFile);

                for (int x = 0; x < splits.size(); x++) {
                    splits.get(x).uuid = newFile.uuid;
                    fileDataSource.createNewSplit(splits.get(x));
                }
            } else {

                fileDataSource.updateFile(newFile);

                for (int x = 0; x < splits.size(); x++) {
                    splits.get(x).uuid = newFile.uuid;
                    fileDataSource.updateSplit(splits.get(x));
                }
            }


        }
        fileDataSource.close();

    }

    // On Split has updated
    public interface OnSplitUpdate {
        void splitsUpdateSuccess();
    }

    /**
     * Starts two independent single-value reads: the file's node, which files with ERROR status
     * skip, and the user's file index. The empty-uuid return skips both reads only when the status
     * is not ERROR.
     */
    public void saveOrUpdateOnFirebase(final FileVO newFile, final List<SplitVO> splits, final OnSplitUpdate listener) {
        String emailHash = AccountUtil.obtainEmailHash(FirebaseRefs.getContext());


        if(!newFile.filestatus.equals(FileStatus.ERROR)) {



            if(TextUtils.isEmpty(newFile.uuid)){
                return;
            }

            final DatabaseReference refFile = FirebaseRefs.files().child(newFile.uuid);
            refFile.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // Writes happen only when a symmetric key exists; its encoded bytes are
                    // Base64-encoded into symmetricKeyString so the key is stored as text.
                    if (newFile.symmetricKey != null) {
                        newFile.symmetricKeyString = Base64.encodeToString(newFile.symmetricKey.getEncoded(), Base64.DEFAULT);

                        refFile.setValue(newFile);
                        int count = 0;

                        // Sorts the caller's list in place. Each split is stored under
                        // splits/<cloudType>, so two splits with the same cloudType share a node
                        // and the later one in sorted order wins.
                        Collections.sort(splits, SplitVO.COMPARATOR);

                        for (SplitVO split : splits) {
                            refFile.child("splits").child("" + split.cloudType).setValue(split);
                            count++;
                        }

                        // After the loop, count always equals splits.size(), so a non-null
                        // listener is called once the writes are issued, not when Firebase
                        // confirms them.
                        if (listener != null && count == splits.size()) {
                            listener.splitsUpdateSuccess();
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    Log.e(this.getClass().getSimpleName(), databaseError.getMessage());
                }
            });
        }

        FirebaseDatabase.getInstance().getReference();
        if (emailHash != null) {
            FirebaseRefs.userFiles(emailHash).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The user's index is a map keyed by file uuid; a status of 1 is written only
                    // when the map is empty or lacks this uuid, and an existing entry is left
                    // untouched.
                    HashMap<String, Object> files = (HashMap<String, Object>) dataSnapshot.getValue();
                    if(files == null || files.isEmpty()) {
                        FirebaseRefs.userFiles(emailHash).child(newFile.uuid).child("status").setValue(1);
                        return;
                    }

                    List<String> filesUUIDs = new ArrayList<String>(files.keySet());
                    for (String fileUUID : filesUUIDs) {
                        if (!TextUtils.isEmpty(fileUUID) && fileUUID.equals(newFile.uuid)) {
                            return;
                        }
                    }
                    FirebaseRefs.userFiles(emailHash).child(newFile.uuid).child("status").setValue(1);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }



    /**
     * A missing key falls back to "" or 0. For example, {"service":"a","splitNumber":2} gives
     * cloudType "a", cloudLink "" and splitNumber 2.
     */
    private SplitVO createSplitFromJSON(JsonObject element, long file_id, String uuid) {
        SplitVO splitVO = new SplitVO();
        // FOREIGN KEY
        splitVO.file_id = file_id;
        splitVO.uuid = uuid;
        splitVO.cloudType = element.get("service") == null ? "" : element.get("service").getAsString();
        splitVO.cloudLink = element.get("link") == null ? "" : element.get("link").getAsString();
        splitVO.splitNumber = element.get("splitNumber") == null ? 0 : element.get("splitNumber").getAsInt();
        return splitVO;
    }

    /**
     * equalsCloudFile decides whether to update; on a difference the whole cloud file replaces the
     * stored row.
     */
    private void updateFileIfChanged(FileVO storedFile, FileVO cloudFile) {
        if(!storedFile.equalsCloudFile(cloudFile)) {
            Log.d(TAG, "updateFileIfChanged: changes detected, updating");
            FileListDataSource dataSource = new FileListDataSource(getApplicationContext());
            dataSource.open();
            dataSource.updateFile(cloudFile);
            dataSource.close();
        } else {
            Log.d(TAG, "updateFileIfChanged: no changes detected");
        }
    }

    /**
     * Splits are matched by splitNumber only, and stored splits without a cloud counterpart are
     * kept. For example, with stored splits 1 and 2 and cloud splits 1, 2 and 3, split 3 is
     * created and splits 1 and 2 are updated only if they differ.
     */
    private void updateSplitsIfChanged(ArrayList<SplitVO> cloudSplits, String fileUUID) {
        FileListDataSource dataSource = new FileListDataSource(getApplicationContext());
        dataSource.open();

        List<SplitVO> storedSplits = dataSource.getSplitsFromFile(fileUUID);

        for(int i = 0; i < cloudSplits.size(); i++) {
            SplitVO cloudSplit = cloudSplits.get(i);
            SplitVO storedSplit = getSplitWithNumber(cloudSplit.splitNumber,storedSplits);

            if(storedSplit == null) {
                Log.d(TAG, "updateSplitsIfChanged: new splits adding..");
                dataSource.createNewSplit(cloudSplit);
            }else if(!storedSplit.equalsCloudSplit(cloudSplit)) {
                Log.d(TAG, "updateSplitsIfChanged: changes detected, updating");
                dataSource.updateSplit(cloudSplit);
            } else {
                Log.d(TAG, "updateSplitsIfChanged: no changes detected");
            }
        }

        dataSource.close();
    }

    /**
     * Returns the first stored split with that number, or null if there is none.
     */
    private SplitVO getSplitWithNumber(int splitNumber, List<SplitVO> storedSplits) {
        for(SplitVO vo :storedSplits) {
            if(vo.splitNumber == splitNumber) {
                return vo;
            }
        }
        return null;
    }

    private void sendSyncCompleteMsg(){
        Message m = Message.obtain();
        m.what = SyncFilesService.MSG_WHAT_SYNC_COMPLETE;
        try {
            // A RemoteException, raised when the receiving side is gone, is only printed and the
            // sync still counts as done.
            messenger.send(m);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
