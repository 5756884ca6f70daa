/*
 * Stand-in for the Java side of the native audio engine (com.ea.EAAudioCore). The engine is not
 * rebuilt: this plain stand-in only logs that it was started and shut down.
 */
package com.ea.EAAudioCore;

import android.util.Log;

public class AndroidEAAudioCore {
    private static final String TAG = "AndroidEAAudioCore";

    public static void Startup() {
        Log.i(TAG, "Startup");
    }

    public static void Shutdown() {
        Log.i(TAG, "Shutdown");
    }
}
