/*
 * Each list method does a full read-modify-write: it parses the stored JSON array into fresh
 * FileItems, changes that copy and writes the whole list back. Callers therefore always get new
 * objects and must store any change through an update, insert or delete call. Three lists live
 * under separate keys: the main list, the processing list and the downloading list that
 * DownloadFileService works through. Writes use apply, and later reads in the same process see the
 * new value at once.
 */
package com.cyvetix.xpstoword;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's file lists and flags in SharedPreferences. Each list is stored as a JSON array of
 * FileItems; items match by job id.
 */
public class PersistantStorage {

    /**
     * These keys are public so that tests can seed and read the same preferences directly.
     */
    public static final String PREFS_NAME = "XpsToWordStorage";
    public static final String KEY_FILES = "files";
    public static final String KEY_FILES_PROCESSING = "filesProcessing";
    public static final String KEY_FILES_DOWNLOADING = "filesDownloading";
    public static final String KEY_FILE_IN_PROCESS = "fileInProcess";
    // Written by the billing code of the app, outside this project. Unset means unpaid.
    public static final String KEY_SUBSCRIBED = "subscribed";
    public static final String KEY_NETWORK_NOTIFICATION_SHOWN = "networkNotificationShown";

    private final SharedPreferences mPrefs;

    public PersistantStorage(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public ArrayList<FileItem> loadFileItems() {
        return loadList(KEY_FILES);
    }

    // Replaces the item of the main list that has the same job id.
    public void updateFileItem(FileItem fileItem) {
        // Every entry with the item's job id is replaced. An item absent from the main list is not
        // added, and the list is written back unchanged.
        ArrayList<FileItem> files = loadList(KEY_FILES);
        for (int i = 0; i < files.size(); i++) {
            if (files.get(i).getJobID().equals(fileItem.getJobID())) {
                files.set(i, fileItem);
            }
        }
        storeList(KEY_FILES, files);
    }

    public ArrayList<FileItem> loadFileItemsProcessing() {
        return loadList(KEY_FILES_PROCESSING);
    }

    public void deleteFileItemProcessing(FileItem fileItem) {
        storeList(KEY_FILES_PROCESSING, loadListWithout(KEY_FILES_PROCESSING, fileItem));
    }

    public ArrayList<FileItem> loadFileItemsDownloading() {
        return loadList(KEY_FILES_DOWNLOADING);
    }

    public void insertFileItemDownloading(FileItem fileItem) {
        // Dropping any entry with the same job id first keeps one entry per job. The new entry
        // goes to the end, so a job that is inserted again moves last.
        ArrayList<FileItem> files = loadListWithout(KEY_FILES_DOWNLOADING, fileItem);
        files.add(fileItem);
        storeList(KEY_FILES_DOWNLOADING, files);
    }

    public void deleteFileItemDownloading(FileItem fileItem) {
        storeList(KEY_FILES_DOWNLOADING, loadListWithout(KEY_FILES_DOWNLOADING, fileItem));
    }

    public void storeFileInProcess(boolean inProcess) {
        mPrefs.edit().putBoolean(KEY_FILE_IN_PROCESS, inProcess).apply();
    }

    public boolean loadSubscribed() {
        return mPrefs.getBoolean(KEY_SUBSCRIBED, false);
    }

    /**
     * The default is false, so a network notice that was never posted may be shown.
     */
    public boolean loadNetworkNotificationShown() {
        return mPrefs.getBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, false);
    }

    public void storeNetowrkNotificationShown(boolean shown) {
        mPrefs.edit().putBoolean(KEY_NETWORK_NOTIFICATION_SHOWN, shown).apply();
    }

    /**
     * A key that was never written arrives here as "[]" and gives an empty list. One bad entry,
     * such as an item without a filename, throws IllegalStateException for the whole list instead
     * of returning the readable part.
     */
    public static ArrayList<FileItem> filesFromJson(String json) {
        ArrayList<FileItem> files = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                files.add(FileItem.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Stored file list is not valid JSON", e);
        }
        return files;
    }

    private ArrayList<FileItem> loadList(String key) {
        return filesFromJson(mPrefs.getString(key, "[]"));
    }

    private void storeList(String key, ArrayList<FileItem> files) {
        JSONArray array = new JSONArray();
        try {
            for (int i = 0; i < files.size(); i++) {
                array.put(files.get(i).toJson());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        mPrefs.edit().putString(key, array.toString()).apply();
    }

    // The stored list less every item with the file's job id.
    private ArrayList<FileItem> loadListWithout(String key, FileItem fileItem) {
        ArrayList<FileItem> files = loadList(key);
        // Walks backwards so that removing index i does not shift the entries still to be checked.
        // Adjacent duplicates of one job id are therefore both removed.
        for (int i = files.size() - 1; i >= 0; i--) {
            if (files.get(i).getJobID().equals(fileItem.getJobID())) {
                files.remove(i);
            }
        }
        return files;
    }
}
