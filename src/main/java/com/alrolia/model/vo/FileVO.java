/*
 * Holds one file or folder record and converts it between three forms: a backend JSON list entry
 * (the JSON constructor), a new record for a local encrypted copy (mapFile), and an Android Parcel
 * (the Parcel constructor and writeToParcel). The Date fields are kept out of Firebase by
 * @Exclude; Firebase instead sees epoch-millisecond getters and setters, and added keeps a
 * separate copy of addedOn's time that the setAdded methods hold in step. Identity for equals and
 * hashCode is the uuid alone, while equalsCloudFile compares every cloud-side field.
 */
package com.alrolia.model.vo;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.database.Exclude;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.alrolia.enums.FileStatus;
import com.alrolia.material.crypto.RSAUtil;
import com.alrolia.material.util.AccountUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * A file or folder of the list. Kept in the local database, in Firebase (public fields and
 * getters; the dates travel as epoch milliseconds) and in Parcels.
 */
public class FileVO implements Parcelable {

    private static final String TAG = FileVO.class.getSimpleName();

    public long id;
    public String uuid;
    public String filename;
    public long filesize;
    public String filetype;
    /** ERROR until a status is set (folders never get one), which keeps a record off Firebase's Files node. */
    public FileStatus filestatus = FileStatus.ERROR;
    /**
     * Firebase skips these Dates; getAdded, getModified and getShared carry their times as longs,
     * and the matching setters rebuild the Dates.
     */
    @Exclude
    public Date addedOn;
    @Exclude
    public Date modifiedOn;
    @Exclude
    public Date sharedOn;
    public String fileRef;
    /**
     * Kept out of Firebase. The Parcel carries it as its encoded bytes and rebuilds it as an AES
     * SecretKeySpec.
     */
    @Exclude
    public SecretKey symmetricKey;
    public String symmetricKeyString;
    public int unread_messages;
    public boolean raid5On;
    /**
     * Root folder by default; the JSON constructor keeps "/" when the entry has no "dir" or an
     * empty one.
     */
    public String dir = "/";
    public boolean isDir;
    public int progressEncrypt;
    /**
     * Neither the stream nor the descriptor is written to Firebase or to the Parcel, so both are
     * null after unparcelling.
     */
    @Exclude
    public InputStream fileIS;
    @Exclude
    public FileDescriptor fileDescriptor;

    /**
     * Epoch milliseconds of addedOn, held apart from the Date so that Firebase reads a plain long
     * through getAdded.
     */
    private long added;
    private String thumbDownloadLink;

    public FileVO() {
        // All three dates start at one shared instant, so none is null when writeToParcel,
        // getModified or getShared reads them.
        Date now = new Date();
        addedOn = now;
        modifiedOn = now;
        sharedOn = now;
        added = now.getTime();
    }

    /**
     * Maps one entry of the backend's file list. The file key comes in "crypto", once for each
     * public key of the owner, encrypted with it: the one this device's private key opens is taken.
     */
    public FileVO(Context context, JsonObject json) {
        // Runs first so the current-time dates already exist; date() falls back to them when the
        // JSON has no readable date.
        this();
        uuid = string(json, "uuid");
        filename = string(json, "filename");
        filetype = string(json, "filetype");
        fileRef = null;
        // filesize stays 0 when the key is missing or JSON null.
        if (json.has("filesize") && !json.get("filesize").isJsonNull()) {
            filesize = json.get("filesize").getAsLong();
        }
        String status = string(json, "filestatus");
        // A missing or empty status becomes ERROR; a name that FileStatus does not define makes
        // valueOf throw IllegalArgumentException.
        filestatus = TextUtils.isEmpty(status) ? FileStatus.ERROR : FileStatus.valueOf(status);
        String parent = string(json, "dir");
        if (!TextUtils.isEmpty(parent)) {
            dir = parent;
        }
        isDir = bool(json, "isDir");
        raid5On = bool(json, "raid5On");
        addedOn = date(json, "addedOn", addedOn);
        modifiedOn = date(json, "modifiedOn", modifiedOn);
        // Must follow the addedOn assignment, or added would keep the construction time instead of
        // the parsed date.
        setAdded();

        JsonElement crypto = json.get("crypto");
        if (crypto != null && crypto.isJsonArray()) {
            // Each crypto entry's cryptoKey is tried in turn with this account's e-mail hash,
            // until one decrypts to a non-empty key.
            String accountHash = AccountUtil.obtainEmailHash(context);
            JsonArray keys = crypto.getAsJsonArray();
            // The symmetricKey == null test stops the loop at the first key that works. If none
            // works, symmetricKey stays null.
            for (int i = 0; i < keys.size() && symmetricKey == null; i++) {
                try {
                    String cryptoKey = keys.get(i).getAsJsonObject().get("cryptoKey").getAsString();
                    byte[] key = RSAUtil.decryptString(context, accountHash, cryptoKey);
                    if (key.length > 0) {
                        symmetricKey = new SecretKeySpec(key, "AES");
                    }
                } catch (Exception e) {
                    // A failure here only logs and moves on to the next entry.
                    Log.d(TAG, "key " + i + " is not for this device");
                }
            }
        }
    }

    /**
     * A new file record for the encrypted copy at the given place, in the root folder.
     */
    public static FileVO mapFile(File file) throws FileNotFoundException {
        FileVO fileVO = new FileVO();
        fileVO.filename = file.getName();
        // Takes the text after the last dot: "photo.tar.gz" gives "gz", ".bashrc" gives "bashrc",
        // and "README" has no dot, so its type is "".
        int dot = fileVO.filename.lastIndexOf('.');
        fileVO.filetype = dot >= 0 ? fileVO.filename.substring(dot + 1) : "";
        fileVO.fileRef = file.getAbsolutePath();
        fileVO.dir = "/";
        return fileVO;
    }

    public long getAdded() {
        return added;
    }

    /** Takes the added time from addedOn. */
    public void setAdded() {
        // Needs addedOn to be set; the no-argument constructor always sets it.
        added = addedOn.getTime();
    }

    public void setAdded(long added) {
        this.added = added;
        // Updates both the long and the Date, so getAdded and addedOn agree.
        addedOn = new Date(added);
    }

    public long getModified() {
        return modifiedOn.getTime();
    }

    public void setModified(long modified) {
        modifiedOn = new Date(modified);
    }

    public long getShared() {
        return sharedOn.getTime();
    }

    public void setShared(long shared) {
        sharedOn = new Date(shared);
    }

    public String getThumbDownloadLink() {
        return thumbDownloadLink;
    }

    public void setThumbDownloadLink(String thumbDownloadLink) {
        this.thumbDownloadLink = thumbDownloadLink;
    }

    /**
     * Whether the fields the clouds keep are the same; local ones (path, key, counters) are not
     * compared.
     */
    public boolean equalsCloudFile(FileVO other) {
        // Two records of one cloud file count as equal even when their fileRef, key, unread
        // counter or dates differ.
        return other != null
                && TextUtils.equals(uuid, other.uuid)
                && TextUtils.equals(filename, other.filename)
                && filesize == other.filesize
                && TextUtils.equals(filetype, other.filetype)
                && filestatus == other.filestatus
                && TextUtils.equals(dir, other.dir)
                && isDir == other.isDir
                && raid5On == other.raid5On;
    }

    @Override
    public boolean equals(Object o) {
        // The uuid is the only identity. Two records that both have a null uuid are equal, and
        // hashCode gives 0 for both, so the two stay consistent.
        return o instanceof FileVO && TextUtils.equals(uuid, ((FileVO) o).uuid);
    }

    @Override
    public int hashCode() {
        return uuid == null ? 0 : uuid.hashCode();
    }

    private static String string(JsonObject json, String name) {
        JsonElement e = json.get(name);
        // A key that is absent or JSON null gives null. A nested object or array makes getAsString
        // throw.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject json, String name) {
        JsonElement e = json.get(name);
        // An absent or JSON-null key reads as false.
        return e != null && !e.isJsonNull() && e.getAsBoolean();
    }

    private static Date date(JsonObject json, String name, Date fallback) {
        String value = string(json, name);
        // Parses "dd.MM.yyyy HH:mm" in the device's default time zone. An empty or unparsable
        // value logs and returns the fallback.
        if (!TextUtils.isEmpty(value)) {
            try {
                // The format MetadataUploader sends.
                return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH).parse(value);
            } catch (ParseException e) {
                Log.d(TAG, "unreadable date " + value);
            }
        }
        return fallback;
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; a change to one method
     * has to be mirrored in the other.
     */
    protected FileVO(Parcel in) {
        id = in.readLong();
        uuid = in.readString();
        filename = in.readString();
        filesize = in.readLong();
        filetype = in.readString();
        String status = in.readString();
        // A null status was written as a null string and comes back as null.
        filestatus = status == null ? null : FileStatus.valueOf(status);
        addedOn = new Date(in.readLong());
        modifiedOn = new Date(in.readLong());
        sharedOn = new Date(in.readLong());
        fileRef = in.readString();
        // createByteArray returns null for the null array written when there was no key.
        byte[] key = in.createByteArray();
        symmetricKey = key == null ? null : new SecretKeySpec(key, "AES");
        symmetricKeyString = in.readString();
        unread_messages = in.readInt();
        // Parcels have no boolean type here, so booleans travel as 1 or 0.
        raid5On = in.readInt() != 0;
        dir = in.readString();
        isDir = in.readInt() != 0;
        progressEncrypt = in.readInt();
        added = in.readLong();
        thumbDownloadLink = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(uuid);
        dest.writeString(filename);
        dest.writeLong(filesize);
        dest.writeString(filetype);
        dest.writeString(filestatus == null ? null : filestatus.name());
        // getTime needs these dates to be non-null; setting one of them to null makes parcelling
        // throw.
        dest.writeLong(addedOn.getTime());
        dest.writeLong(modifiedOn.getTime());
        dest.writeLong(sharedOn.getTime());
        dest.writeString(fileRef);
        dest.writeByteArray(symmetricKey == null ? null : symmetricKey.getEncoded());
        dest.writeString(symmetricKeyString);
        dest.writeInt(unread_messages);
        dest.writeInt(raid5On ? 1 : 0);
        dest.writeString(dir);
        dest.writeInt(isDir ? 1 : 0);
        dest.writeInt(progressEncrypt);
        dest.writeLong(added);
        dest.writeString(thumbDownloadLink);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no special contents to report.
        return 0;
    }

    /**
     * Android uses this to rebuild FileVO objects and arrays of them when reading a Parcel.
     */
    public static final Creator<FileVO> CREATOR = new Creator<FileVO>() {
        @Override
        public FileVO createFromParcel(Parcel in) {
            return new FileVO(in);
        }

        @Override
        public FileVO[] newArray(int size) {
            return new FileVO[size];
        }
    };
}
