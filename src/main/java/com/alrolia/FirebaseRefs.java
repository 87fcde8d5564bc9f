/*
 * Builds Realtime Database references for the Files and User trees, each path starting from one
 * cached root reference.
 */
package com.alrolia;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseRefs
{
  private static DatabaseReference ref;
  
  public static DatabaseReference getRef()
  {
    if (ref == null) {
      ref = FirebaseDatabase.getInstance().getReference();
    }
    // keepSynced(true) is reapplied on every call, keeping the whole root tree synced locally.
    ref.keepSynced(true);
    return ref;
  }
  
  /**
   * Context of the Firebase app behind the root reference.
   */
  public static Context getContext()
  {
    return getRef().getDatabase().getApp().getApplicationContext();
  }
  
  public static DatabaseReference files()
  {
    return getRef().child("Files");
  }
  
  public static DatabaseReference file(String fileUuid)
  {
    return files().child(fileUuid);
  }
  
  /**
   * Resolves to Files/<fileUuid>/splits.
   */
  public static DatabaseReference fileSplits(String fileUuid)
  {
    return file(fileUuid).child("splits");
  }
  
  public static DatabaseReference users()
  {
    return getRef().child("User");
  }
  
  public static DatabaseReference user(String userHashedUUID)
  {
    return users().child(userHashedUUID);
  }
  
  /**
   * Resolves to User/<userHashedUUID>/files.
   */
  public static DatabaseReference userFiles(String userHashedUUID)
  {
    return user(userHashedUUID).child("files");
  }
}
