/*
 * Keeps file and folder records, their splits and a full-text search index in three SQLite tables,
 * FileList, SplitTable and FTS, reached through FileListDb. Most writers call open() whenever
 * isOpen() is false. getAllFiles, getFile(String), getFilesInDir, getAllDirs, getDirFileCount,
 * searchForFiles, deleteAllFileVO and searchFiles use the database field as it stands, so an
 * earlier open() is needed before them. Folders form a tree through each record's dir field, which
 * holds the parent's uuid, or "/" for the root. Splits belong to a file and are looked up by that
 * file's uuid.
 */
package com.alrolia.storage;

import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.provider.BaseColumns;
import android.util.Log;

import com.alrolia.model.vo.FileVO;
import com.alrolia.model.vo.SplitVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileListDataSource {

	/**
	 * Column names of the FTS table; searchFiles matches against filename.
	 */
	private static final String KEY_WORD = "filename";
    private static final String KEY_DEFINITION = "definition";

    /**
     * Built once when the class loads; query() hands it to SQLiteQueryBuilder to turn requested
     * column names into FTS expressions.
     */
    private static final HashMap<String,String> mColumnMap = buildColumnMap();

    private SQLiteDatabase database;
    private FileListDb dbHelper;

    /**
     * Projection used by every FileList query whose rows go to FileListDb.cursorToFileVO.
     */
    public static String[] allColumns = { "_id",
        "filename", "filesize",
        "filetype", "filestatus", "addedOn",
            "sharedOn", "modifiedOn", "fileRef",
            "symmetricKey", "unread_messages", "uuid",
            "raid5On", "dir", "isDir", "thumbUrl"};

    /**
     * Smaller projection for getAllDirs, whose rows go to FileListDb.cursorToDir instead.
     */
    private static String[] dirColumns = {
            "_id", "filename", "dir",
            "isDir", "uuid"
    };

    static String[] allSplitColumns = { "_id",
            "file_id", "filepath",
            "cloudLink", "cloudType",
            "uuid", "splitNumber" };

	private static String[] allFTSColumns = new String[] {
        KEY_WORD, KEY_DEFINITION};

    public FileListDataSource(Context context) {
        dbHelper = new FileListDb(context);
    }

    /**
     * Maps each column name a search caller may request to an FTS expression. _id and both
     * search-suggestion id columns all become the FTS rowid under their own alias; for example,
     * _id becomes "rowid AS _id".
     */
    private static HashMap<String,String> buildColumnMap() {
        HashMap<String,String> map = new HashMap<String,String>();
        map.put(KEY_WORD, KEY_WORD);
        map.put(KEY_DEFINITION, KEY_DEFINITION);
        map.put(BaseColumns._ID, "rowid AS " +
                BaseColumns._ID);
        map.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        map.put(SearchManager.SUGGEST_COLUMN_SHORTCUT_ID, "rowid AS " +
                SearchManager.SUGGEST_COLUMN_SHORTCUT_ID);
        return map;
    }

    public void open() throws SQLiteException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * Checks both conditions because close() shuts the helper but leaves the database field
     * non-null.
     */
    public boolean isOpen(){
        return (database != null && database.isOpen());
    }

    /**
     * mapValues copies fileVO.id into _id, so the row is stored under the caller's id.
     */
    public void persistFileVO(FileVO fileVO) {
        ContentValues values = mapValues(fileVO);
        if (!isOpen()) {
            open();
        }
        database.insert("FileList", null, values);
    }

    /**
     * Create Folder record
     *
     * Adds a folder record to our FileList Table
     *
     * @param fileVO
     */
    public void persistFolder(FileVO fileVO) {
        // Writes only name, modified time, parent dir, isDir flag and uuid; every other column
        // takes its table default.
        ContentValues values = mapFolderValues(fileVO);

        if (!isOpen()) {
            open();
        }
        //Inserts folder record
        database.insert("FileList", null, values);
    }

    public void createNewSplit(SplitVO splitVO) {
        ContentValues values = mapValues(splitVO);
        if (!isOpen()) {
            open();
        }
        // The row id from insert goes back into splitVO.id, or -1 if the insert failed, so
        // updateSplit and deleteFileVO can later find the row by _id.
        splitVO.id = database.insert("SplitTable", null, values);
    }

    public void updateSplit(SplitVO split) {
        ContentValues values = mapValues(split);
        if (!isOpen()) {
            open();
        }
        // Matches on _id, which must have been set by createNewSplit or by a read; all mapped
        // columns are overwritten.
        database.update("SplitTable",values,"_id= '"+split.id+"'",null);
    }

    public void addFileToIndex(String filename, String definition) {
        if (!isOpen()) {
            open();
        }
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_WORD, filename);
        initialValues.put(KEY_DEFINITION, definition);
        // Each call adds a new FTS row, so indexing the same filename twice gives two matches.
        database.insert("FTS", null, initialValues);
    }

    public void updateFile(FileVO fileVO){
        if(fileVO!=null) {
            ContentValues values = mapValues(fileVO);
            if (!isOpen()) {
                open();
            }
            // Matches on uuid, so every row with that uuid is rewritten, including its _id, which
            // comes from fileVO.id. A null fileVO does nothing.
            int nbRecChanged = database.update("FileList", values, "uuid= ?", new String[]{String.valueOf(fileVO.uuid)});
            Log.i(getClass().getName(),nbRecChanged + " record is updated");
        }
    }

    public void upgradeDB(){
        if (!isOpen()) {
            open();
        }
        // Runs the helper's upgrade path from version 1 to 2 on this connection, whatever version
        // the file is actually at.
        dbHelper.onUpgrade(database,1 , 2);
    }

    public void dropTabel(Context context){

        // The second helper is created only to call its dropTable; the statement runs on this
        // source's own connection.
        FileListDb fileListDb = new FileListDb(context);
        if (!isOpen()) {
            open();
        }
        fileListDb.dropTable(database);
    }

    /**
     * Each element is cast to FileVO, so a non-FileVO element throws ClassCastException, and rows
     * inserted before it stay in the table.
     */
    public void addFiles(Object[] files) {
    	for(Object fileVO : files) {
    		persistFileVO((FileVO)fileVO);
    	}    	
    }

    public void deleteFileVO(String _uuid) {
        if (!isOpen()) {
            open();
        }
        // The FileList row is deleted first; the splits are then looked up by the same file uuid
        // and removed one at a time by _id.
        database.delete("FileList", "uuid = ?",
                new String[]{String.valueOf(_uuid)});
        Log.i(FileListDataSource.class.getName(), "File with UUID " + _uuid
                + " deleted successfully.");
        //Lets delete the splits too
        List<SplitVO> splits = getSplitsFromFile(_uuid);
        for(SplitVO split : splits){
            database.delete("SplitTable", "_id"
                    + " = '" + split.id + "'", null);
        }
    }

    /**
     * Empties FileList and SplitTable without calling open(), so the connection must already be
     * open; the FTS index is left unchanged.
     */
    public void deleteAllFileVO(){
        database.execSQL("delete from FileList");
        database.execSQL("delete from SplitTable");
    }

    /**
     * The trailing * makes an FTS prefix match: query "rep" matches filenames containing a word
     * that starts with rep, such as report. Returns null when nothing matches.
     */
    public Cursor searchFiles(String query, String[] columns) {
        String selection = KEY_WORD + " MATCH ?";
        String[] selectionArgs = new String[] {query+"*"};

        return query(selection, selectionArgs, columns);
    }

    /**
     * The finally block closes the cursor even if cursorToFileVO throws.
     */
    public FileVO getFile(long id) {
        if (!isOpen()) {
            open();
        }
        Cursor cursor = database.query("FileList", allColumns,
                "_id = " + id, null, null,
                null, null);

        try {
            cursor.moveToFirst();
            return FileListDb.cursorToFileVO(cursor);
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no row has this uuid; getAllDirs and getCurrentDirName use that null to
     * detect a missing folder.
     */
    public FileVO getFile(String _uuid) {
        Cursor cursor = database.query("FileList", allColumns,
                "uuid = ?", new String[]{String.valueOf(_uuid)}, null,
                null, null);

        FileVO fileVO = null;
        cursor.moveToFirst();
        if(cursor.getCount() != 0) {
            fileVO = FileListDb.cursorToFileVO(cursor);
        }
        cursor.close();
        return fileVO;
    }

    /**
     * Opens on demand and delegates to FileListDb.getAllSplits on this connection.
     */
    public List<SplitVO> getSplitsFromFile(String _fileUuid) {
        if (!isOpen()) {
            open();
        }
        return dbHelper.getAllSplits(database, _fileUuid);
    }

    /**
     * Returns every FileList row in table order, folders included.
     */
    public ArrayList<FileVO> getAllFiles() {
        ArrayList<FileVO> filelist = new ArrayList<FileVO>();
        Cursor cursor = database.query("FileList", allColumns,
                null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileVO fileVO = FileListDb.cursorToFileVO(cursor);
            filelist.add(fileVO);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return filelist;
    }

    /**
     * Lists only the direct children of one folder, given the folder's uuid or "/" for the root.
     */
    public List<FileVO> getFilesInDir(String dir){
        List<FileVO> fileList = new ArrayList<FileVO>();
        Cursor cursor = database.query("FileList",allColumns,
                "dir = ?",new String[]{String.valueOf(dir)},null,null,null);
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            FileVO fileVO = FileListDb.cursorToFileVO(cursor);
            fileList.add(fileVO);
            cursor.moveToNext();
        }
        cursor.close();
        return fileList;
    }

    /**
     * Get All Dirs
     *
     * Returns the "absolute path" of every dir that reaches the root, keyed by the dir's uuid
     *
     * @return map of dir uuid to dir absolute path
     */
    public HashMap<String,String> getAllDirs() {
        // Keeps only rows whose isDir flag is set; the loop below then climbs each one's parent
        // chain.
        ArrayList<FileVO> filelist = new ArrayList<FileVO>();
        Cursor cursor = database.query("FileList", dirColumns,
                null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileVO fileVO = FileListDb.cursorToDir(cursor);
            if(fileVO.isDir) {
                filelist.add(fileVO);
            }
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();

        HashMap<String,String> result = new HashMap<String,String>();
        for(FileVO dir : filelist){
            StringBuilder filePathBuilder = new StringBuilder(dir.filename);
            String nextDir = dir.dir;
            // Climbs through parent uuids, prepending each ancestor's name, until it reaches "/"
            // or a parent that no longer exists. For example, folder c inside b inside a at the
            // root builds "c", then "b/c", then "a/b/c", and finally "/a/b/c".
            while(!nextDir.equals("/") && getFile(nextDir) != null){
                // Each level costs three getFile queries.
                filePathBuilder.insert(0,getFile(nextDir).filename+"/");
                nextDir = getFile(nextDir).dir;
            }
            filePathBuilder.insert(0, "/");
            // A folder whose parent was deleted reaches no path from the root and is left out.
            if(nextDir.equals("/"))
                result.put(dir.uuid,filePathBuilder.toString());
        }
        // The root maps to itself, so looking up a top-level item's dir "/" also gives a path.
        result.put("/", "/");
        return result;
    }

    /**
     * Returns null both when the builder gives no cursor and when the cursor has no rows.
     * Otherwise it returns a cursor already on its first row, which the caller must close.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        /* The projection map aliases the requested columns to the actual
         * columns of the FTS table
         */
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("FTS");
        builder.setProjectionMap(mColumnMap);

        Cursor cursor = builder.query(database,
                columns, selection, selectionArgs, null, null, null);

        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * The split's path goes into the filepath column. _id is left out, so createNewSplit gets a
     * fresh row id and updateSplit keeps the existing one.
     */
    private ContentValues mapValues(SplitVO splitVO) {
        ContentValues values = new ContentValues();
        values.put("file_id", splitVO.file_id);
        values.put("filepath", splitVO.split);
        values.put("cloudLink", splitVO.cloudLink);
        values.put("cloudType", splitVO.cloudType);
        values.put("uuid", splitVO.uuid);
        values.put("splitNumber", splitVO.splitNumber);

        return values;
    }

    /**
     * A null fileVO gives empty ContentValues. modifiedOn and sharedOn must be non-null because
     * getTime() is called on them. filestatus and symmetricKey are skipped when null, and the key
     * is stored as its encoded bytes.
     */
    private ContentValues mapValues(FileVO fileVO) {
        ContentValues values = new ContentValues();
        if(fileVO!=null) {
            values.put("filename", fileVO.filename);
            values.put("filesize", fileVO.filesize);
            values.put("filetype", fileVO.filetype);
            values.put("modifiedOn", fileVO.modifiedOn.getTime());
            values.put("addedOn", fileVO.getAdded());
            values.put("sharedOn", fileVO.sharedOn.getTime());
            if (fileVO.filestatus != null)
                values.put("filestatus", fileVO.filestatus
                        .toString());
            values.put("fileRef", fileVO.fileRef);
            values.put("unread_messages", fileVO.unread_messages);
            values.put("raid5On", fileVO.raid5On);
            values.put("dir", fileVO.dir);
            values.put("thumbUrl", fileVO.getThumbDownloadLink());
            values.put("isDir", fileVO.isDir);

            if (fileVO.symmetricKey != null)
                values.put("symmetricKey", fileVO.symmetricKey
                        .getEncoded());
            values.put("uuid", fileVO.uuid);
            values.put("_id", fileVO.id);
        }
        return values;
    }

    /**
     * Map Folder Records
     *
     * Maps a FileVO to ContentValues to mimic a record in the FileList table
     *
     * @param fileVO
     * @return Fake record for a folder
     */
    private ContentValues mapFolderValues(FileVO fileVO) {
        ContentValues values = new ContentValues();
        values.put("filename", fileVO.filename);
        values.put("modifiedOn", fileVO.modifiedOn.getTime());
        values.put("dir", fileVO.dir);
        values.put("isDir", fileVO.isDir);
        values.put("uuid", fileVO.uuid);

        return values;
    }

    /**
     * Counts rows whose dir equals the given value, folders included; the connection must already
     * be open.
     */
    public long getDirFileCount(String dirName){
        return DatabaseUtils.queryNumEntries(database, "FileList",
            "dir = ?", new String[]{String.valueOf(dirName)});
    }

    public List<FileVO> searchForFiles(String queryString){

        // Wraps the text in % for a substring match, so "doc" matches report.docx. SQLite's LIKE
        // ignores case for ASCII letters, and any % or _ in the input also act as wildcards.
        String query = "%"+queryString+"%";

        Cursor cursor = database.query("FileList", allColumns,
                "filename LIKE ?",
                new String[]{query}, null, null, null);

        ArrayList<FileVO> filelist = new ArrayList<FileVO>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FileVO fileVO = FileListDb.cursorToFileVO(cursor);
            filelist.add(fileVO);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return filelist;

    }

    /**
     * Returns the folder's name when the uuid belongs to a folder. Otherwise it returns the uuid
     * unchanged, as for "/" or a plain file's uuid.
     */
    public String getCurrentDirName(String uuid){
        FileVO fileVO = getFile(uuid);
        if(fileVO!=null){
            if(fileVO.isDir){
                return fileVO.filename;
            }
        }
        return uuid;
    }


}
