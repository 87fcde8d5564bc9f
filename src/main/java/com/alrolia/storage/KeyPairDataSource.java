/*
 * Reads and writes rows of KeyPairDb's KeyPair table, storing each private key as its encoded
 * bytes and rebuilding an RSA PrivateKey on read. open must be called before any other method,
 * since db stays null until then; close releases it.
 */
package com.alrolia.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alrolia.crypto.Secret;
import com.alrolia.model.vo.KeyPairVO;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Datasource for accessing information from the local Key Pair Database
 */
public class KeyPairDataSource {

    private SQLiteDatabase db;
    private KeyPairDb dbHelper;
    /**
     * Order matters: cursorToKeyPairVO reads position 0 as id, 1 as email and 2 as the key blob.
     */
    private String[] allColumns = { KeyPairDb.ID, KeyPairDb.EMAIL,
            KeyPairDb.PRIVATE_KEY };

    public KeyPairDataSource(Context ctx){
        dbHelper = new KeyPairDb(ctx);
    }

    public void open() throws SQLException {
        db = dbHelper.getWritableDatabase();
    }

    public void close() {
        db.close();
    }

    /**
     * Deletes every row but keeps the table.
     */
    public void reset(){
        db.delete(KeyPairDb.tblName, null, null);
    }

    public List<KeyPairVO> getAllKeys() {
        List<KeyPairVO> keys = new ArrayList<KeyPairVO>();
        Cursor cursor = db.query(KeyPairDb.tblName,
                allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            KeyPairVO keyPair = cursorToKeyPairVO(cursor);
            keys.add(keyPair);
            cursor.moveToNext();
        }
        cursor.close();
        return keys;
    }

    /**
     * The id is written explicitly instead of being left to autoincrement. insert returns -1
     * instead of throwing when it fails, for example on a duplicate id, and that value is only
     * logged.
     */
    public void addKeyPair(KeyPairVO kp){
        ContentValues values = new ContentValues();
        values.put(KeyPairDb.ID, Long.valueOf(kp.getId()));
        values.put(KeyPairDb.EMAIL, kp.getEmail());
        values.put(KeyPairDb.PRIVATE_KEY, kp.getPrivateKey().getEncoded());
        long insertId = db.insert(KeyPairDb.tblName, null, values);
        Log.i(KeyPairDataSource.class.getName(), "KeyPair added into db with id " + insertId);
    }

    /**
     * Get the private key associated with email
     */
    public KeyPairVO getKey(String email){
        KeyPairVO keyPair = null;
        // Returns null when no row matches; when one email has several rows, the first row the
        // query returns is used.
        Cursor cursor = db.query(KeyPairDb.tblName, allColumns, KeyPairDb.EMAIL + "= ?",
                new String[]{String.valueOf(email)}, null, null, null);
        if(cursor != null && cursor.moveToFirst()){
            keyPair = cursorToKeyPairVO(cursor);
        }
        cursor.close();
        return keyPair;
    }

    private KeyPairVO cursorToKeyPairVO(Cursor cursor){
        KeyPairVO kp = new KeyPairVO();
        kp.setId(cursor.getLong(0));
        kp.setEmail(cursor.getString(1));

        // The blob is parsed as a PKCS#8 RSA key; if parsing fails the error is logged and the
        // returned object has an id and an email but no private key.
        byte[] pkBytes = cursor.getBlob(2);
        try{
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(pkBytes);
            PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
            Secret.hexEncode(pkBytes);
            kp.setPrivateKey(privateKey);
        }catch(Exception e){
            Log.e(KeyPairDataSource.class.getName(), "" + e.getMessage());
        }

        return kp;
    }
}
