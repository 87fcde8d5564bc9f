/*
 * Stores contacts, each holding a name, an email and a public key, in the SQLite table defined by
 * ContactListDb, and reads them back as ContactVO objects. getContact and getAllContacts use the
 * database field as it stands, so open() must come first. persistContactVO opens the database on
 * demand, inserts the contact, reads the new row back and then closes the helper.
 */
package com.alrolia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.alrolia.model.vo.ContactVO;

import java.util.ArrayList;

public class ContactListDataSource {
    private SQLiteDatabase database;
    private ContactListDb dbHelper;

    /**
     * Column order fixes the indexes that ContactListDb.cursorToContactVO reads: 0 is _id, 1 is
     * name, 2 is email and 3 is publickey, so reordering this array breaks that mapping.
     */
    public static String[] allColumns = { "_id",
        "name", "email",
        "publickey" };

    public ContactListDataSource(Context context) {
        dbHelper = new ContactListDb(context);
    }

    /**
     * getWritableDatabase runs ContactListDb.onCreate on first use, or onUpgrade when the stored
     * version is older.
     */
    public void open() throws SQLiteException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Returns a new ContactVO built from the stored row, so its id is the one SQLite assigned;
     * mapValues never copies an id from the argument.
     */
    public ContactVO persistContactVO(ContactVO contactVO) {
        ContentValues values = mapValues(contactVO);
        if (database == null || !database.isOpen()) {
            open();
        }

        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        long insertId = database.insert(ContactListDb.TABLE_NAME, null, values);

        // return this record
        Cursor cursor = database.query(ContactListDb.TABLE_NAME, allColumns,
                "_id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        ContactVO newOne = ContactListDb.cursorToContactVO(cursor);
        cursor.close();
        // The helper is closed before returning, so a later getContact or getAllContacts call
        // needs open() again.
        close();
        return newOne;
    }

    public ContactVO getContact(long id) {
        Cursor cursor = database.query(ContactListDb.TABLE_NAME, allColumns,
                "_id = " + id, null,
                null, null, null);

        cursor.moveToFirst();
        return ContactListDb.cursorToContactVO(cursor);
    }

    /**
     * Builds one ContactVO per row in table order; on an empty table moveToFirst fails,
     * isAfterLast is already true, and the list comes back empty.
     */
    public ArrayList<ContactVO> getAllContacts() {
        ArrayList<ContactVO> contactVOs = new ArrayList<ContactVO>();

        Cursor cursor = database.query(ContactListDb.TABLE_NAME, allColumns,
                null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ContactVO contactVO = ContactListDb.cursorToContactVO(cursor);
            contactVOs.add(contactVO);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return contactVOs;
    }

    /**
     * Leaves _id out so SQLite assigns the key on insert.
     */
    private ContentValues mapValues(ContactVO contactVO) {
        ContentValues values = new ContentValues();
        values.put("name", contactVO.name);
        values.put("email", contactVO.email);
        values.put("publickey", contactVO.publicKey);
        return values;
    }

}
