// Stand-in for the crash reporting and analytics SDK's entry point, which no registry reached here
// serves. It only logs that reporting was started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    /**
     * The kit argument is ignored here, whereas the SDK's with() starts the kits it is given.
     */
    public static void with(Context context, Crashlytics crashlytics) {
        Log.d("Fabric", "started for " + context.getPackageName());
    }
}
