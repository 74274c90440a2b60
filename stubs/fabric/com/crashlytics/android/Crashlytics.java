// Stand-in for the crash reporting SDK's Crashlytics kit, which no registry reached here serves.
// log() writes to android.util.Log; nothing is sent anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.i("Crashlytics", message);
    }
}
