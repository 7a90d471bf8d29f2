// Stand-in for the SPiD Android SDK's logger (SPiD sign-in service).
package com.spid.android.sdk.logger;

import android.util.Log;

public class SPiDLogger {
    public static void log(String message) {
        Log.d("SPiD", message);
    }
}
