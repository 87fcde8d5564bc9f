/*
 * SQLiteOpenHelper for keypair.db, whose single KeyPair table stores an id, an email and a private
 * key blob.
 */
package com.alrolia.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Private Key File Database
 */
public class KeyPairDb extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "keypair.db";
    /**
     * Raising this makes onUpgrade below run on the next open.
     */
    private static final int DATABASE_VERSION = 3;

    public static final String tblName = "KeyPair";

    public static final String ID = "id";
    public static final String EMAIL = "email";
    public static final String PRIVATE_KEY = "privatekey";

    public KeyPairDb(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String createSQL = "CREATE TABLE KeyPair(id integer primary key autoincrement, " +
                "email text, privatekey blob);";

        db.execSQL(createSQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        Log.w(FileListDb.class.getName(), "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS " + tblName);
        onCreate(db);
    }
}
