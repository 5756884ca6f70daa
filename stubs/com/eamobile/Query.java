/*
 * Stand-in for the app maker's query client (com.eamobile.Query): it holds the app's version name,
 * read from its package, and the flag that marks the content ready.
 */
package com.eamobile;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public class Query {
    private static final String TAG = "Query";

    private static String version = null;

    private boolean contentReady = false;

    public Query(Activity activity) {
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Cannot read the version of " + activity.getPackageName(), e);
        }
        Log.d(TAG, "version=" + version);
    }

    public static String getVersion() {
        return version;
    }

    public void setContentReady(boolean ready) {
        contentReady = ready;
        Log.d(TAG, "contentReady=" + contentReady);
    }
}
