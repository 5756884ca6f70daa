/*
 * Stand-in for the app maker's licensing client (com.eamobile.licensing). The licence server is not
 * rebuilt: this stand-in always refuses. It shows the refusal as a plain alert; its button hands
 * the result to onLicenseResultStart() and Back gives onLicenseResultEnd(). No key, setting or call
 * makes the check pass.
 */
package com.eamobile.licensing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class LicenseServerActivity {
    private static final String TAG = "LicenseServerActivity";

    private static LicenseServerActivity instance = null;

    private AlertDialog alert = null;

    public static LicenseServerActivity getInstance() {
        if (instance == null) {
            instance = new LicenseServerActivity();
        }
        return instance;
    }

    public void initLicenseServerActivity(Activity activity,
            final ILicenseServerActivityCallback callback, Context context, byte[] salt,
            String packageName, String publicKey, String deviceId) {
        Log.i(TAG, "License check of " + packageName + ": refused");
        alert = new AlertDialog.Builder(activity).setTitle("License check")
                .setMessage("This copy is not licensed.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        callback.onLicenseResultStart();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        callback.onLicenseResultEnd();
                    }
                }).create();
        alert.show();
    }

    public boolean LastCheckPointCheck() {
        return false;
    }

    public void destroyLicenseServerActvity() {
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
    }
}
