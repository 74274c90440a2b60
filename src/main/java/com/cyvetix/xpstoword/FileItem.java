/*
 * Holds one conversion job as a plain record that round-trips through JSON, so PersistantStorage
 * can keep it in its lists. fromJson and toJson use the same keys, and the job id is what every
 * list operation matches on.
 */
package com.cyvetix.xpstoword;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One file sent for conversion, as it is stored in the main, processing and downloading lists.
 * File status: 3 downloading, 4 downloaded, 5 failed, 7 cancelled. Conversion status is the
 * server's word: RUNNING, FULL, TRIAL or FAILED.
 */
public class FileItem {

    /**
     * The key that the stored lists, the status answer and Utils.findFileItemByJobIdInArray all
     * match on. It is set only by fromJson.
     */
    private String mJobID;
    private String mFilename;
    private String mUrl;
    private String mConversionStatus;
    private int mFileStatus;
    /**
     * Milliseconds since the epoch. Only fromJson sets it; there is no setter.
     */
    private long mConversionStartedAt;
    /**
     * Milliseconds since the epoch. DownloadFileService subtracts it from the current time to time
     * the download.
     */
    private long mDownloadStartedAt;

    /**
     * jobId and filename are required, because getString throws JSONException when either is
     * absent. The other keys fall back to "" for strings and 0 for numbers, as for the items the
     * tests store without url or conversionStatus.
     */
    public static FileItem fromJson(JSONObject json) throws JSONException {
        FileItem item = new FileItem();
        item.mJobID = json.getString("jobId");
        item.mFilename = json.getString("filename");
        item.mUrl = json.optString("url", "");
        item.mConversionStatus = json.optString("conversionStatus", "");
        item.mFileStatus = json.optInt("fileStatus");
        item.mConversionStartedAt = json.optLong("conversionStartedAt");
        item.mDownloadStartedAt = json.optLong("downloadStartedAt");
        return item;
    }

    /**
     * Writes every field so that fromJson can rebuild the item. JSONObject.put drops a key whose
     * value is null, and fromJson then reads that url or status back as "".
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("jobId", mJobID);
        json.put("filename", mFilename);
        json.put("url", mUrl);
        json.put("conversionStatus", mConversionStatus);
        json.put("fileStatus", mFileStatus);
        json.put("conversionStartedAt", mConversionStartedAt);
        json.put("downloadStartedAt", mDownloadStartedAt);
        return json;
    }

    public String getJobID() {
        return mJobID;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String filename) {
        mFilename = filename;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getConversionStatus() {
        return mConversionStatus;
    }

    public void setConversionStatus(String conversionStatus) {
        mConversionStatus = conversionStatus;
    }

    public int getFileStatus() {
        return mFileStatus;
    }

    public void setFileStatus(int fileStatus) {
        mFileStatus = fileStatus;
    }

    public long getConversionStartedAt() {
        return mConversionStartedAt;
    }

    public long getDownloadStartedAt() {
        return mDownloadStartedAt;
    }

    public void setDownloadStartedAt(long downloadStartedAt) {
        mDownloadStartedAt = downloadStartedAt;
    }
}
