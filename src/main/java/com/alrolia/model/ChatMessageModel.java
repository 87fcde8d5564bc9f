/*
 * Firebase Realtime Database data class. The no-arg constructor and the text, sender and timestamp
 * accessors map to stored fields, while @Exclude keeps the key and derived values out of the
 * stored data. Decryption works only after setSymmetricKey has been called on the loaded object.
 */
package com.alrolia.model;

import android.util.Log;

import com.alrolia.chat.ChatCryptoUtil;
import com.google.firebase.database.Exclude;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.SecretKey;

/**
 * One chat message as stored under Chat/<uuid>/messages: text and sender encrypted with the
 * file's key, timestamp in milliseconds. The bound getters give the plain values.
 */
public class ChatMessageModel {

    private static final String TAG = ChatMessageModel.class.getSimpleName();
    private static final String IV = "1234567890987654";

    private String text;
    private String sender;
    private String timestamp;
    /**
     * Never stored; without it, both decrypted getters return null.
     */
    private SecretKey symmetricKey;

    public ChatMessageModel() {
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Exclude
    public void setSymmetricKey(SecretKey symmetricKey) {
        this.symmetricKey = symmetricKey;
    }

    /** The send time as local date and time, or "" without a valid timestamp. */
    @Exclude
    public String getDate() {
        try {
            // A null or non-numeric timestamp throws NumberFormatException and yields an empty
            // string. The result uses the device's locale and time zone.
            long millis = Long.parseLong(timestamp);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    @Exclude
    public String getDecryptedSender() {
        return decrypt(sender);
    }

    @Exclude
    public String getDecryptedText() {
        return decrypt(text);
    }

    private String decrypt(String cipherText) {
        if (cipherText == null || symmetricKey == null) {
            return null;
        }
        try {
            // Creates a new ChatCryptoUtil on each call, with the fixed IV. Any error is logged
            // and gives null, so callers get null both for missing and for unreadable data.
            return new ChatCryptoUtil().decrypt(cipherText, symmetricKey, IV);
        } catch (Exception e) {
            Log.e(TAG, "cannot decrypt a chat message: " + e);
            return null;
        }
    }
}
