/*
 * Builds a thumbnail for a file, encrypts it and uploads the encrypted copy to Firebase Storage
 * under thumbs/t_<uuid>, storing a link on the FileVO once the upload succeeds.
 * uploadEncryptedThumb runs the steps in order: thumbnail generation, then encryption of
 * <uuid>_thumb.jpg from the cache directory, then upload of t_<uuid> from that directory. Each
 * step reports problems only in the log, so a missing or empty encrypted file just skips the
 * upload.
 */
package com.alrolia.material.upload;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.alrolia.AlroLiaApp;
import com.alrolia.crypto.CryptoThumbUtil;
import com.alrolia.material.tasks.Thumb;
import com.alrolia.model.vo.FileVO;

import java.io.File;
import java.io.FileInputStream;

public class ThumbUploader {

    private Context context;
    private FileVO fileVO;
    private StorageReference storageRef;
    private Uri fileUri;

    public ThumbUploader(FileVO fileVO, Uri fileUri, Context context) {
        this.fileVO  = fileVO;
        this.fileUri = fileUri;
        this.context = context;

        // All thumbnails go under the thumbs folder of the default storage bucket.
        storageRef = AlroLiaApp.firebaseStorage.getReference();
        storageRef = storageRef.child("thumbs");
    }

    public void uploadEncryptedThumb() {
        generateThumb();
        encryptThumb();
        File file = new File(context.getCacheDir(),"t_" + fileVO.uuid);

        // length is 0 when the file does not exist, so a failed earlier step means no upload and
        // no link.
        if (file.length() > 0) {
            StorageReference thumbRef = storageRef.child("t_" + fileVO.uuid);

            UploadTask uploadTask = thumbRef.putFile(Uri.fromFile(file));

            // Register observers to listen for when the upload is done or if it fails
            uploadTask.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Log.e(getClass().getName(), exception.getMessage());

                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    Log.e(getClass().getName(), taskSnapshot.getMetadata().getName() + " is uploaded");
                    // Runs when the upload finishes, after this method has returned; the link
                    // stored is the upload session URI.
                    fileVO.setThumbDownloadLink(taskSnapshot.getUploadSessionUri().toString());
                }
            });
        }
    }

    private void encryptThumb() {
        File thumb = new File(context.getCacheDir(), fileVO.uuid + "_thumb.jpg");

        // Buffer sized from the file length; a missing file gives an empty buffer, and opening the
        // stream then throws.
        byte[] thumbBytesArray = new byte[(int) thumb.length()];

        CryptoThumbUtil cryptoThumbUtil = new CryptoThumbUtil(context, fileVO.uuid);

        try {
            FileInputStream fis = new FileInputStream(thumb);
            fis.read(thumbBytesArray);
            fis.close();

            cryptoThumbUtil.encrypt(thumbBytesArray, fileVO.symmetricKey, "1234567890987654");

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void generateThumb() {
        Thumb thumb = new Thumb(fileVO, context, null);
        thumb.setFile(fileUri);
        thumb.generateThumb();
    }
}
