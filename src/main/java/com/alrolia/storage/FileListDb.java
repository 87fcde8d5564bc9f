/*
 * Keeps the app's file list in a SQLite database with three tables: FileList, with one row per
 * file or directory; SplitTable, whose file_id points at a FileList _id; and an fts3 full-text
 * table. onCreate builds all three, onUpgrade only adds missing FileList columns, and dropTable
 * removes them. Lookups query with FileListDataSource's column projections and pass each row to
 * static converters that read columns by position, so projection order and converter indices must
 * stay in step.
 */
package com.alrolia.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.alrolia.enums.FileStatus;
import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class FileListDb extends SQLiteOpenHelper {

    private static final String TAG = FileListDb.class.getName();
    private static final String DATABASE_NAME = "fileList.db";
    /**
     * Raising this above the version stored on the device makes SQLiteOpenHelper call onUpgrade on
     * the next open.
     */
    private static final int DATABASE_VERSION = 8;

    public static final String tblName = "FileList";
    public static final String splitTblName = "SplitTable";

    public static final String FTS_VIRTUAL_TABLE = "FTS";
    public static final String COL_FILENAME = "filename";
    public static final String COL_DEFINITION = "definition";
    /**
     * An fts3 virtual table whose two text columns SQLite indexes for MATCH queries; nothing in
     * this class fills it.
     */
    private static final String FTS_TABLE_CREATE =
            "CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE +
                    " USING fts3 (" +
                    COL_FILENAME + ", " +
                    COL_DEFINITION +
                    ")";
    private static String symmetricKeyHexString;


    public FileListDb(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // uuid is the primary key, while _id is a plain integer that SplitTable.file_id
        // references, so this schema does not force _id to be unique.
        String createSQL = "CREATE TABLE FileList(uuid text primary key not null, " +
                "_id integer, " +
                "filename text, filetype text, " +
                "filesize integer, filestatus text, addedOn text, modifiedOn text, " +
                "sharedOn text, fileRef text, symmetricKey blob, unread_messages text, raid5On integer, dir text, isDir integer, thumbUrl text);";
        String createSplitTableSQL = "CREATE TABLE SplitTable(_id integer primary key autoincrement, file_id integer, filepath text, cloudLink text, cloudType text, uuid text, splitNumber integer, " +
                "foreign key(file_id) references FileList(_id));";
        db.execSQL(createSQL);
        db.execSQL(createSplitTableSQL);
        // create fulltext search virtual table
        db.execSQL(FTS_TABLE_CREATE);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        // Only adds columns, each guarded by columnExists, so existing rows survive and a repeated
        // run adds nothing. New columns get defaults: raid5On and isDir 0, dir and thumbUrl '/'.
        // SplitTable and FTS are left unchanged.
        if (newVersion > oldVersion) {
            Log.d(TAG, "upgrading db");
            if (!columnExists(db, tblName, "raid5On")) {
                Log.d(TAG, "raid column not existing, adding");
                db.execSQL("ALTER TABLE " + tblName + " ADD COLUMN raid5On INTEGER DEFAULT 0");
            }
            if (!columnExists(db, tblName, "isDir")) {
                Log.d(TAG, "isDir column not existing, adding");
                db.execSQL("ALTER TABLE " + tblName + " ADD COLUMN isDir INTEGER DEFAULT 0");
            }
            if (!columnExists(db, tblName, "dir")) {
                Log.d(TAG, "dir column not existing, adding");
                db.execSQL("ALTER TABLE " + tblName + " ADD COLUMN dir TEXT DEFAULT '/'");
            }
            if (!columnExists(db, tblName, "thumbUrl")) {
                Log.d(TAG, "thumbUrl column not existing, adding");
                db.execSQL("ALTER TABLE " + tblName + " ADD COLUMN thumbUrl TEXT DEFAULT '/'");
            }
        }
    }

    public void checkDbUpgrade() {
           }

    /**
     * Runs a query over the table just to read its result column names; getColumnIndex gives -1
     * for an absent column, hence the >= 0 test.
     */
    private boolean columnExists(SQLiteDatabase db, String tblName, String column){

        Cursor cursor = db.rawQuery("SELECT * FROM " + tblName, null);
        int columnIndex = cursor.getColumnIndex(column);
        cursor.close();
        return (columnIndex >= 0);

    }

    /**
     * Drops all three tables without recreating them, so onCreate must run again before the
     * lookups below can work.
     */
    public void dropTable(SQLiteDatabase db){
        Log.w(FileListDb.class.getName(), "Dropping database table: FileList" + "and FTS");
        db.execSQL("DROP TABLE IF EXISTS " + tblName);
        db.execSQL("DROP TABLE IF EXISTS " + splitTblName);
        db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);

    }

    public FileVO getFileById(SQLiteDatabase db, long fileId) {
        // fileId is a long, so the concatenated clause holds only digits; the first matching row
        // is converted.
        Cursor c = db.query(FileListDb.tblName, FileListDataSource.allColumns, "_id = " + fileId, null, null, null, null);
        c.moveToFirst();
        FileVO returnFile = cursorToFileVO(c);
        c.close();
        return returnFile;
    }

    public List<SplitVO> getAllSplits(SQLiteDatabase db, long fileId) {
        List<SplitVO> splits = new ArrayList<SplitVO>();
        // Collects every split whose file_id equals the given FileList _id, in query order; no
        // match gives an empty list.
        Cursor c = db.query(FileListDb.splitTblName, FileListDataSource.allSplitColumns, "file_id = " + fileId, null, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SplitVO split = cursorToSplitVO(c);
            splits.add(split);
            c.moveToNext();
        }
        c.close();
        return splits;
    }

    public List<SplitVO> getAllSplits(SQLiteDatabase db, String uuid) {
        List<SplitVO> splits = new ArrayList<SplitVO>();
        // Same walk as the file_id overload, but it matches SplitTable.uuid through a bound
        // argument; a null uuid becomes the text "null" via String.valueOf.
        Cursor c = db.query(FileListDb.splitTblName, FileListDataSource.allSplitColumns, "uuid = ?", new String[]{String.valueOf(uuid)}, null, null, null);
        c.moveToFirst();
        while (!c.isAfterLast()) {
            SplitVO split = cursorToSplitVO(c);
            splits.add(split);
            c.moveToNext();
        }
        c.close();
        return splits;
    }

    /**
     * Reads by position: 0 id, 1 file_id, 2 into split, 3 cloudLink, 4 cloudType, 5 uuid, 6
     * splitNumber. The column-count checks let a shorter projection work, so a three-column cursor
     * fills only id, file_id and split. cloudType is read only when cloudLink is non-null, and a
     * negative splitNumber keeps the SplitVO default.
     */
    public static SplitVO cursorToSplitVO(Cursor cursor) {
        SplitVO split = new SplitVO();
        split.id = cursor.getLong(0);
        split.file_id = cursor.getLong(1);
        split.split = cursor.getString(2);
        if(cursor.getColumnCount() > 3) {
            if (cursor.getString(3) != null) {
                split.cloudLink = cursor.getString(3);
                split.cloudType = cursor.getString(4);
            }
        }
        if(cursor.getColumnCount() > 5) {
            if (cursor.getString(5) != null) {
                split.uuid = cursor.getString(5);
            }
        }
        if(cursor.getColumnCount() > 6) {
            if (cursor.getInt(6) > -1) {
                split.splitNumber = cursor.getInt(6);
            }
        }
        return split;
    }

    public FileVO getFileByUUID(SQLiteDatabase db, String uuid){
        Cursor c = db.query(FileListDb.tblName, FileListDataSource.allColumns, "uuid = ?", new String[]{String.valueOf(uuid)}, null, null, null);
        c.moveToFirst();
        FileVO returnFile = cursorToFileVO(c);
        c.close();
        return returnFile;
    }

    /**
     * Reads only position 0 into filename; every other FileVO field keeps its default.
     */
    public static FileVO searchCursorToFileVO(Cursor cursor) {
        FileVO file = new FileVO();
        file.filename = cursor.getString(0);
        return file;
    }

    /**
     * Reads by position, not by name, so it needs at least 15 columns in an order that differs
     * from CREATE TABLE (filename at 1, uuid at 11). Rows with nonzero isDir fill only filename,
     * modifiedOn, uuid and dir. Stored longs become Dates as epoch milliseconds.
     */
    public static FileVO cursorToFileVO(Cursor cursor){
        FileVO file = new FileVO();
        file.isDir = cursor.getInt(14) != 0;
        file.filename = cursor.getString(1);
        file.modifiedOn = new Date(cursor.getLong(7));
        file.uuid = cursor.getString(11);
        file.dir = cursor.getString(13);
        if (!file.isDir) {
            file.id = cursor.getLong(0);
            file.filesize = cursor.getLong(2);
            String status = cursor.getString(4);
            // A null or empty status maps to ERROR; a non-empty string that names no FileStatus
            // constant makes valueOf throw IllegalArgumentException.
            if (!TextUtils.isEmpty(status)) {
                file.filestatus = FileStatus.valueOf(status);
            } else {
                file.filestatus = FileStatus.ERROR;
            }
            file.addedOn = new Date(cursor.getLong(5));
            file.setAdded();
            file.sharedOn = new Date(cursor.getLong(6));
            file.fileRef = cursor.getString(8);
            file.filetype = cursor.getString(3);
            if (cursor.getColumnCount() > 9) {
                // The blob is taken as raw AES key bytes; a NULL column leaves symmetricKey unset.
                if (cursor.getBlob(9) != null) {
                    file.symmetricKey = new SecretKeySpec(cursor.getBlob(9), "AES");
                }
            }
            if (cursor.getColumnCount() > 10) {
                // A negative count is ignored, so the FileVO default stays.
                if (cursor.getInt(10) >= 0) {
                    file.unread_messages = cursor.getInt(10);
                }
            }
            // Any nonzero value counts as true, not just 1.
            file.raid5On = !(cursor.getInt(12) == 0);
        }
        return file;
    }

    /**
     * Reads positions 1 to 4 and ignores position 0; all other fields stay at their FileVO
     * defaults.
     */
    public static FileVO cursorToDir(Cursor cursor){
        FileVO file = new FileVO();
        file.isDir = cursor.getInt(3) != 0;
        file.filename = cursor.getString(1);
        file.dir = cursor.getString(2);
        file.uuid = cursor.getString(4);
        return file;
    }

}
