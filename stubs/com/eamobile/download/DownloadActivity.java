/*
 * Stand-in for the app maker's downloader client (com.eamobile.download), a small working
 * replacement. It reads downloadcontent/config.properties from the APK's assets: "server" is the
 * address of the content server (ending in '/'), "files" the comma-separated files to fetch from
 * it. On its own thread it downloads each file into the content folder, then reports on the UI
 * thread: the folder with RESULT_OK, or "" with RESULT_CANCELED on any failure.
 */
package com.eamobile.download;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Properties;

import javax.microedition.khronos.opengles.GL10;

public class DownloadActivity implements Runnable {
    private static final String TAG = "DownloadActivity";

    // Path in .apk-file of the downloader's configuration
    private static final String CONFIG = "downloadcontent/config.properties";

    private Activity activity;
    private IDownloadActivity downloadActivity = null;
    private String folder = null;

    public DownloadActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * With onCard, the folder is under the storage card's root.
     */
    public void setAssetPath(String path, boolean onCard) {
        folder = onCard ? "/sdcard" + path : path;
    }

    /**
     * gl may be null: nothing is drawn while downloading.
     */
    public void init(Activity activity, IDownloadActivity da, Context context, GL10 gl) {
        this.activity = activity;
        downloadActivity = da;
        new Thread(this).start();
    }

    public void run() {
        final boolean ok = download();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A destroyed downloader reports nothing.
                if (downloadActivity == null) {
                    return;
                }
                if (ok) {
                    downloadActivity.onResult(folder, Activity.RESULT_OK);
                } else {
                    downloadActivity.onResult("", Activity.RESULT_CANCELED);
                }
            }
        });
    }

    private boolean download() {
        byte[] buf = new byte[8192];
        int len;
        try {
            Properties config = new Properties();
            InputStream is = activity.getAssets().open(CONFIG);
            try {
                config.load(is);
            } finally {
                is.close();
            }
            URL server = new URL(config.getProperty("server"));
            for (String name : config.getProperty("files").trim().split("\\s*,\\s*")) {
                URL url = new URL(server, name);
                File file = new File(folder, name);
                Log.d(TAG, "Downloading " + url + " to " + file);
                file.getParentFile().mkdirs();
                is = url.openStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    while ((len = is.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                } finally {
                    out.close();
                    is.close();
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            return false;
        }
    }

    /**
     * The downloader has no screen of its own, so there is nothing to bring back.
     */
    public void onResume() {
    }

    public void destroyDownloadActvity() {
        downloadActivity = null;
    }
}
