/*
 * Static helpers shared by the services: a connectivity check, a lookup by job id, the output
 * folder, and a free file name in that folder.
 */
package com.cyvetix.xpstoword;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class Utils {

    public static boolean isNetworkAvailableAndConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // This is null when no network is active, as when the tests clear it to go offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static FileItem findFileItemByJobIdInArray(String jobId, ArrayList<FileItem> files) {
        for (int i = 0; i < files.size(); i++) {
            // Returns the first match, or null if there is none. A null jobId matches nothing,
            // because equals(null) is false.
            if (files.get(i).getJobID().equals(jobId)) {
                return files.get(i);
            }
        }
        return null;
    }

    // The converted files are saved in the public Downloads folder of external storage.
    public static File getOutputFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Returns the name under which the converted file can be saved in the output folder without
     * overwriting a file there: "report.docx", else "report(1).docx", "report(2).docx" and so on.
     * Returns null when external storage is not mounted or the folder can't be made.
     */
    public static String checkForNameCollision(String fileName, FileItem fileItem, Context context) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File folder = getOutputFolder();
        // An existing folder is used as it is; otherwise mkdirs must succeed.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            return null;
        }
        // The caller always passes a name with the output extension.
        String name = fileName.substring(0, fileName.lastIndexOf('.'));
        String extension = fileName.substring(fileName.lastIndexOf('.'));
        String newFileName = fileName;
        // Counts up until a name is free. With report.docx taken and report(1).docx free, name is
        // "report", extension is ".docx", and the loop stops after i = 1, returning
        // report(1).docx.
        for (int i = 1; new File(folder, newFileName).exists(); i++) {
            newFileName = name + "(" + i + ")" + extension;
        }
        return newFileName;
    }
}
