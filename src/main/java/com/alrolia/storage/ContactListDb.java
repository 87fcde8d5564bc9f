/*
 * Defines the SQLite schema for the contact table and converts its rows into ContactVO objects.
 * SQLiteOpenHelper calls onCreate when the database file is first made, and onUpgrade when the
 * stored version is below DATABASE_VERSION. The upgrade drops the table and recreates it empty.
 */
package com.alrolia.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.alrolia.model.vo.ContactVO;

public class ContactListDb extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "contactList.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes every stored contact.
     */
    private static final int DATABASE_VERSION = 2;
    public static final String TABLE_NAME = "ContactList";

    public ContactListDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Database creation SQL statement
        String createSQL = "CREATE TABLE " + TABLE_NAME + "("
                + "_id integer primary key, "
                + "name text, "
                + "email text, "
                + "publickey text"
                + ");";
        database.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion,
                          int newVersion) {
        Log.w(ContactListDb.class.getName(),
                "Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }

    /**
     * Reads columns by position, so the cursor must sit on a valid row with columns in the order
     * _id, name, email, publickey, as ContactListDataSource.allColumns supplies them.
     */
    public static ContactVO cursorToContactVO(Cursor cursor) {
        ContactVO contactVO = new ContactVO();
        contactVO.id = cursor.getLong(0);
        contactVO.name = cursor.getString(1);
        contactVO.email = cursor.getString(2);
        contactVO.publicKey = cursor.getString(3);
        return contactVO;
    }


}
