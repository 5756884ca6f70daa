/*
 * Reads the memory state once through ActivityManager and logs it; only when the system flags low
 * memory does it build and show a modal alert on the given activity, and it returns at once
 * without waiting for the user to answer.
 */
package com.ea.deadspace_row;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Checks, once the content is ready, that the device is not overloaded. When the system reports
 * low memory, an alert asks to close other applications; otherwise nothing is shown.
 */
public class Overload {
    private static final String TAG = "Overload";

    public static void check(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        Log.d(TAG, "availMem=" + memoryInfo.availMem + " lowMemory=" + memoryInfo.lowMemory);
        if (memoryInfo.lowMemory) {
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
            // Not cancelable, so Back and taps outside do nothing; only Ok closes it, and that
            // just cancels the dialog, leaving the activity running.
            alt_bld.setMessage("Your device is low on memory. Please close other applications.")
                    .setCancelable(false).setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            alt_bld.create().show();
        }
    }
}
