/*
 * Resolves an e-mail address against the Contacts provider once, in the constructor. An e-mail
 * query yields the contact id and display name, and only when a contact is found do a phone query
 * and a photo stream follow. The getters then return the stored results and never query again.
 */
package com.alrolia.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/**
 * The device contact that owns an e-mail address: name, phone number and photo. Without such a
 * contact (or without READ_CONTACTS) the name is the address itself and there is no phone or photo.
 */
public class ContactModel {

    private static final String TAG = "ContactModel";

    private final String email;
    private String name;
    private String phoneNumber;
    private Bitmap photo;

    public ContactModel(Context context, String email) {
        this.email = email;
        // The name starts as the address, so it stays usable when no contact or display name is
        // found; with a null address it is null.
        this.name = email;
        if (email == null || email.isEmpty()) {
            return;
        }
        try {
            lookUp(context.getContentResolver());
        } catch (SecurityException e) {
            Log.w(TAG, "no access to the contacts", e);
        }
    }

    private void lookUp(ContentResolver resolver) {
        // Stays -1 when no row matches, which skips the phone and photo queries.
        long contactId = -1;
        Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,
                        ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.CommonDataKinds.Email.ADDRESS + " = ? COLLATE NOCASE",
                new String[]{email}, null);
        if (cursor != null) {
            try {
                // With several matching rows, only the first is used; no sort order is given.
                if (cursor.moveToFirst()) {
                    contactId = cursor.getLong(0);
                    String displayName = cursor.getString(1);
                    if (displayName != null && !displayName.isEmpty()) {
                        name = displayName;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if (contactId < 0) {
            return;
        }

        cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[]{String.valueOf(contactId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Only the contact's first phone row is kept.
                    phoneNumber = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }

        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        // Returns the thumbnail-sized photo, or null when the contact has none.
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri);
        if (in != null) {
            try {
                // decodeStream gives null for unreadable data, which leaves photo null.
                photo = BitmapFactory.decodeStream(in);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing left to read
                }
            }
        }
    }

    /** The contact's photo, or null. */
    public Bitmap getPhoto() {
        return photo;
    }

    public String getEmail() {
        return email;
    }

    /** The first phone number of the contact, or null. */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getName() {
        return name;
    }
}
