/*
 * Static helpers over two SharedPreferences files. The app's default preferences hold string
 * key-value pairs, and a separate file named by COLLABORATOR holds one string array per file id.
 * Every write is committed synchronously and returns commit's success flag.
 */
package com.alrolia.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SharedPreferencesStore {

    public static String ACCOUNT_NAME = "account_name";
    public static String COLLABORATOR = "collaborator";

    public static boolean storeData(Hashtable<String, String> data, Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Iterator iterator = data.entrySet().iterator();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        while(iterator.hasNext()){
            Map.Entry pairs = (Map.Entry)iterator.next();
            editor.putString((String)pairs.getKey(), (String) pairs.getValue());
        }
        return editor.commit();
    }

    /**
     * Copies every default preference into a Hashtable and casts each value to String, so any
     * non-String entry there makes the cast throw.
     */
    public static Hashtable<String, String> get(Context ctx){
        Hashtable<String, String> data = new Hashtable<String, String>();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        Iterator iterator = sharedPreferences.getAll().entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry pairs = (Map.Entry)iterator.next();
            String value = (String) pairs.getValue();
            data.put((String) pairs.getKey(), value);
        }
        return data;
    }

    /**
     * Flattens the array into keys built from fileId: for fileId "7" and two names it writes
     * 7_size=2, 7_0 and 7_1. Storing a shorter array later leaves the old higher-index keys in
     * place, but the size key keeps them from being read.
     */
    public static boolean storeCollaborators(String[] array, String fileId, Context ctx){
        SharedPreferences store = ctx.getSharedPreferences(COLLABORATOR, 0);
        SharedPreferences.Editor textEditor = store.edit();
        textEditor.putInt(fileId + "_size", array.length);
        for(int i=0;i<array.length;i++)
            textEditor.putString(fileId + "_" + i, array[i]);
        return textEditor.commit();
    }

    public static String[] loadCollaborators (String fileId, Context ctx){
        SharedPreferences store = ctx.getSharedPreferences(COLLABORATOR, 0);
        // An unknown fileId gives size 0 and so an empty array; a missing index entry comes back
        // as null.
        int size = store.getInt(fileId + "_size", 0);
        String array[] = new String[size];
        for(int i=0;i<size;i++)
            array[i] = store.getString(fileId + "_" + i, null);
        return array;

    }

    public static boolean storeData(String key, String value, Context ctx) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        return editor.commit();
    }

    /**
     * When the key is absent, the key itself is returned instead of null.
     */
    public static String getData(String key, Context ctx){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        String value = sharedPreferences.getString(key, key);
        return value;
    }
}
