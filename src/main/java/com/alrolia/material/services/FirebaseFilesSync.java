/*
 * Mirrors the signed-in user's file list from Firebase Realtime Database into the local
 * FileListDataSource. updateFilesFromFirebase keeps a listener on the users node, and each change
 * reads the user's file map once. checkStatusOfFiles then sends each entry, by its status, to the
 * owned-file, shared-file or delete path. The owned and shared paths fill mapOfFiles with cloud
 * FileVO records and their decoded AES keys. completeFileAndSplits then listens on the file's
 * splits, and saveFile writes the file and its splits locally. Persistent listeners sit in the
 * listeners map by key, so a repeated sync replaces them rather than stacking them.
 */
package com.alrolia.material.services;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.alrolia.FirebaseRefs;
import com.alrolia.chat.ChatCryptoUtil;
import com.alrolia.crypto.Secret;
import com.alrolia.enums.FileStatus;
import com.alrolia.gcm.FirebaseIntentService;
import com.alrolia.material.util.AccountUtil;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;
import com.alrolia.storage.FileListDataSource;
import com.alrolia.vending.util.Base64;
import com.alrolia.vending.util.Base64DecoderException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

public class FirebaseFilesSync {

    /**
     * Never null after construction: a null argument is replaced by a listener that only logs, so
     * later calls need no null checks.
     */
    private OnFirebaseRefresh listener;
    /**
     * Maps file uuid to the cloud record, with its key decoded. It is rebuilt on each
     * checkStatusOfFiles pass, and saveFile looks files up here by uuid, so a file missing from
     * the current map is not saved.
     */
    private HashMap<String, FileVO> mapOfFiles;
    private FileListDataSource dataSource;
    private NotificationUserName callback;
    /**
     * Keys in use are "users", a file uuid, and a file uuid followed by "/splits". Each key holds
     * the listener currently registered for it.
     */
    private HashMap<String, ValueEventListener> listeners = new HashMap<>();

    public FirebaseFilesSync(OnFirebaseRefresh listener) {
        this.listener = listener;
        if (listener == null) {
            this.listener = new OnFirebaseRefresh() {
                @Override
                public void onRefresh() {
                    Log.i(FirebaseFilesSync.class.getName(), "New file event");
                }

                @Override
                public void onSyncFinished() {
                    Log.i(FirebaseFilesSync.class.getName(), "Files synced");
                }
            };
        }
        dataSource = new FileListDataSource(FirebaseRefs.getContext());
        mapOfFiles = new HashMap<>();
    }

    /**
     * Does nothing when the email hash is empty. Calling it again replaces the "users" listener
     * through listen instead of adding a second one.
     */
    public void updateFilesFromFirebase() {
        final String userHashedUUID = AccountUtil.obtainEmailHash(FirebaseRefs.getContext());
        if (!TextUtils.isEmpty(userHashedUUID)) {
            listen("users", FirebaseRefs.users(), new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // the user's files lie under users: this listener is called for each of their changes
                    DatabaseReference databaseReference = FirebaseRefs.userFiles(userHashedUUID);
                    // A single read of the file list on every change under users, so the whole
                    // list is re-checked each time.
                    databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            // Expects uuid mapped to a map of fields such as "status". A null or
                            // empty list returns early, so no local file is deleted in that case.
                            HashMap<String, HashMap<String, Long>> listOfFiles = (HashMap<String, HashMap<String, Long>>) dataSnapshot.getValue();
                            if (listOfFiles != null && !listOfFiles.isEmpty()) {
                                checkStatusOfFiles(listOfFiles);
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            handleError(databaseError.getMessage());
                        }
                    });
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    handleError(databaseError.getMessage());
                }
            });
        }
    }

    private void checkStatusOfFiles(HashMap<String, HashMap<String, Long>> listOfFiles) {
        // A fresh map for each pass, so records from an earlier pass are not reused.
        mapOfFiles = new HashMap<>();
        boolean syncFinished = false;
        int process = 0;
        for (Map.Entry<String, HashMap<String, Long>> entry : listOfFiles.entrySet()) {
            String uuid = entry.getKey();
            // Stays -1 when reading the status throws, for example on a null entry value or a
            // non-Long status. That case falls to the default branch and deletes the local copy.
            Integer status = -1;
            try {
                status = entry.getValue().get("status") == null ? 0 : entry.getValue().get("status").intValue();
            } catch (Exception e) {
                Log.e(this.getClass().getSimpleName(), "Data on firebase is not correct");
            }
            // Only the last entry in iteration order gets syncFinished true. With three entries,
            // the third gets true and the first two get false.
            process++;
            if(listOfFiles.size() == process) {
                syncFinished = true;
            }
            // Status 1 is an owned file and 2 a shared file. Any other value (0, a missing status
            // or -1) removes the file from the device.
            switch (status) {
                case 1: {
                    createOwnedFile(uuid, syncFinished);
                }
                break;
                case 2: {
                    createSharedFile(uuid, syncFinished);
                }
                break;
                default: {
                    deleteFileFromDevice(uuid, syncFinished);
                }
                break;
            }
        }
    }

    /**
     * keepSynced plus a listener stored under the uuid mean this callback runs again on every
     * later change to the file record.
     */
    private synchronized void createOwnedFile(final String uuid, final boolean syncFinished) {
        DatabaseReference file = FirebaseRefs.file(uuid);
        file.keepSynced(true);
        listen(uuid, file, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                final FileVO fileVO = dataSnapshot.getValue(FileVO.class);
                // Records that fail to parse or are marked ERROR are skipped entirely.
                if (fileVO != null && !fileVO.filestatus.equals(FileStatus.ERROR)) {
                    fileVO.uuid = dataSnapshot.getKey();
                    mapOfFiles.put(fileVO.uuid, fileVO);
                    decodeKey(fileVO);
                    dataSource.open();
                    // Splits are fetched only when there is no local row or the local row no
                    // longer matches the cloud record according to equalsCloudFile.
                    if (dataSource.getFile(fileVO.uuid) == null || !dataSource.getFile(fileVO.uuid).equalsCloudFile(fileVO)) {
                        closeDB();
                        if(!fileVO.filestatus.equals(FileStatus.ERROR)){
                            completeFileAndSplits(fileVO, syncFinished);
                        }
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                handleError(databaseError.getMessage());
            }
        });
    }

    /** Listens at the location in place of the listener this sync added before under the same key. */
    private void listen(String key, DatabaseReference location, ValueEventListener listener) {
        // addValueEventListener returns the listener it registered, and put hands back the one
        // stored before under the same key, which is then removed.
        ValueEventListener previous = listeners.put(key, location.addValueEventListener(listener));
        if (previous != null) {
            location.removeEventListener(previous);
        }
    }

    /**
     * Turns the Base64 text into an AES key spec. An empty string, or text that fails to decode,
     * leaves symmetricKey unchanged; a decode failure is only printed.
     */
    private static void decodeKey(FileVO fileVO) {
        try {
            if (!TextUtils.isEmpty(fileVO.symmetricKeyString)) {
                byte[] decodedKey = Base64.decode(fileVO.symmetricKeyString);
                fileVO.symmetricKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
            }
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works in two phases. The first call reads the record and key, stores them, and calls itself.
     * The second call, finding the uuid in the map, checks the chat user's status for the file.
     */
    public void createSharedFile(final String uuid, final boolean syncFinished) {
        if (!mapOfFiles.containsKey(uuid)) {
            // the map holds only the user's own files: a shared file's record and key are read first
            FirebaseRefs.file(uuid).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    FileVO fileVO = dataSnapshot.getValue(FileVO.class);
                    if (fileVO != null) {
                        fileVO.uuid = uuid;
                        decodeKey(fileVO);
                        mapOfFiles.put(uuid, fileVO);
                        // The uuid is now in mapOfFiles, so this call goes straight to the second
                        // phase.
                        createSharedFile(uuid, syncFinished);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    handleError(databaseError.getMessage());
                }
            });
            return;
        }
        // a later sync may replace mapOfFiles while the reads below are under way
        final FileVO sharedFile = mapOfFiles.get(uuid);
        // Reads the encrypted username stored for member "1" of the chat that shares the file's
        // uuid.
        FirebaseRefs.getRef().child("Chat").child(uuid).child("users").child("1").child("user").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The path runs Chat/uuid/users/1/user, so three steps up from "user" reach the
                // node whose key is the file uuid.
                String fileUuid = dataSnapshot.getRef().getParent().getParent().getParent().getKey();
                final String encUsername = dataSnapshot.getValue().toString();
                String decryptUsername = null;
                String ivKey = "1234567890987654";
                ChatCryptoUtil cryptoUtil = new ChatCryptoUtil();
                try {
                    // Uses the file's AES key from the first phase. On failure the error is logged
                    // and decryptUsername stays null, which ends the chain below.
                    decryptUsername = cryptoUtil.decrypt(encUsername, sharedFile.symmetricKey, ivKey);
                } catch (Exception e) {
                    Log.e(FirebaseIntentService.class.getName(), e.getMessage());
                }
                if (!TextUtils.isEmpty(decryptUsername)) {
                    // Hashing the decrypted name gives that user's file-list node, where their
                    // status for this same file is read.
                    final String hashedUsername = Secret.getHash(decryptUsername);
                    FirebaseRefs.userFiles(hashedUsername).child(fileUuid).child("status").addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if(dataSnapshot.getValue() != null) {
                                // The snapshot is the "status" child, so its parent's key is the
                                // file uuid.
                                String uuid = dataSnapshot.getRef().getParent().getKey();
                                // Firebase delivers numeric values as Long
                                int status = ((Number) dataSnapshot.getValue()).intValue();
                                dataSource.open();

                                // Status 0 deletes the local copy. Status 1 fetches splits only
                                // when no local row exists or the local row is marked ERROR. Any
                                // other value does nothing.
                                if (status == 0) {
                                    deleteFileFromDevice(uuid, syncFinished);
                                }
                                if (status == 1 && (dataSource.getFile(uuid) == null || dataSource.getFile(uuid).filestatus.equals(FileStatus.ERROR))) {
                                    completeFileAndSplits(sharedFile, syncFinished);
                                }
                            }
                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                            handleError(databaseError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                handleError(databaseError.getMessage());
            }
        });
    }

    /**
     * The splits listener stays registered under uuid plus "/splits", so every later change to the
     * splits saves the file again.
     */
    private synchronized void completeFileAndSplits(final FileVO fileVO, final boolean syncFinished) {

        final DatabaseReference databaseReference = FirebaseRefs.fileSplits(fileVO.uuid);
        listen(fileVO.uuid + "/splits", databaseReference, new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // The snapshot is the splits node, whose parent key is the file uuid, and each
                // split is tagged with it.
                String uuid = dataSnapshot.getRef().getParent().getKey();
                List<SplitVO> listOfSplits = new ArrayList<>();
                for (DataSnapshot post : dataSnapshot.getChildren()) {
                    final SplitVO split = post.getValue(SplitVO.class);
                    split.uuid = uuid;
                    // Duplicates are dropped by SplitVO equality. Inserting at index 0 reverses
                    // the order, but the sort below sets the final order anyway.
                    if (!listOfSplits.contains(split)) {
                        listOfSplits.add(0, split);
                    }
                }
                ArrayList<SplitVO> listToSort = new ArrayList<>(listOfSplits);

                Collections.sort(listToSort, SplitVO.COMPARATOR);
                saveFile(uuid, listToSort, syncFinished);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                handleError(databaseError.getMessage());
            }
        });
    }

    /**
     * onSyncFinished fires before the write when this call carries the last entry's flag.
     */
    private void saveFile(final String uuid, final ArrayList<SplitVO> list, final boolean syncFinished) {
        if(syncFinished){
            listener.onSyncFinished();
        }
        dataSource.open();
        FileVO fileVO = mapOfFiles.get(uuid);
        if (fileVO != null) {
            fileVO.uuid = uuid;
            if (!TextUtils.isEmpty(uuid)) {
                FileVO vo = dataSource.getFile(uuid);
                // A local row with a filename is updated along with its splits. Otherwise a new
                // row is persisted and each split is created fresh.
                if (vo != null && !TextUtils.isEmpty(vo.filename)) {
                    dataSource.updateFile(fileVO);
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).uuid = fileVO.uuid;
                        dataSource.updateSplit(list.get(i));
                    }
                } else {
                    dataSource.persistFileVO(fileVO);
                    for (int i = 0; i < list.size(); i++) {
                        list.get(i).uuid = fileVO.uuid;
                        dataSource.createNewSplit(list.get(i));
                    }
                }
                // Set through setListener; when present, it is called with the uuid after each
                // save.
                if (callback != null) {
                    callback.showNotificationWithUserName(fileVO.uuid);
                }
                closeDB();
                listener.onRefresh();
            }
        }
    }

    /**
     * Acts only when a local row exists: it deletes the main file on disk, then each split's file,
     * then the row, and only then calls onRefresh.
     */
    private void deleteFileFromDevice(String uuid, boolean syncFinished) {
        if(syncFinished){
            listener.onSyncFinished();
        }
        dataSource.open();
        FileVO fileVO = dataSource.getFile(uuid);
        if (fileVO != null) {
            if (fileVO.fileRef != null) {
                File file = new File(fileVO.fileRef);
                file.delete();
            }
            List<SplitVO> splits = dataSource.getSplitsFromFile(fileVO.uuid);
            for (SplitVO split : splits) {
                if (split.split != null) {
                    File splitFile = new File(split.split);
                    splitFile.delete();
                }
            }
            dataSource.deleteFileVO(fileVO.uuid);
            closeDB();
            listener.onRefresh();
        }
    }

    /**
     * Recreates the data source if it is null and closes it only when it is open, so it can be
     * called whether or not open() ran.
     */
    private void closeDB() {
        if (dataSource == null) {
            dataSource = new FileListDataSource(FirebaseRefs.getContext());
        }
        if (dataSource.isOpen()) {
            dataSource.close();
        }
    }

    public void setListener(NotificationUserName callback) {
        this.callback = callback;
    }

    private void handleError(String message) {
        Log.e(getClass().getName(), message);
    }

    /**
     * Pushes only the dir field of the record to the cloud, and nothing at all for records marked
     * ERROR.
     */
    public void updateFile(FileVO file) {
        if (!file.filestatus.equals(FileStatus.ERROR)) {
            FirebaseRefs.file(file.uuid).child("dir").setValue(file.dir);
        }
    }

    enum FirebaseFileStatus {
        MY_ACTIVE,
        SHARED_ACTIVE,
        MY_DELETED,
        SHARED_DELETED
    }

    /**
     * onRefresh follows each local save or delete. onSyncFinished follows when the last list entry
     * reaches its save or delete.
     */
    public interface OnFirebaseRefresh {
        void onRefresh();

        void onSyncFinished();
    }

    /**
     * Receives the uuid of each file saved locally.
     */
    public interface NotificationUserName {
        void showNotificationWithUserName(String uuid);
    }
}
