/*
 * Extracts the packaged data archive to the external storage card on a worker thread, showing a
 * progress dialog and reporting the outcome to an IDownloadActivity. The constructor checks that
 * the card is mounted and has enough free megabytes, then starts a thread whose run calls unpack.
 * Every dialog and result callback is posted to the supplied Handler. unpack compares an int hash
 * of Query.getVersion(), kept in a "done" marker file, with the current one, and streams the
 * archive only when the marker is missing or the hash differs. It returns null on success or an
 * error message, which run turns into an alert whose Ok button reports RESULT_CANCELED.
 */
package com.ea.deadspace_row;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;

import com.eamobile.Query;
import com.eamobile.download.IDownloadActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ContentUnzip implements Runnable {
    private static final String TAG = "ContentUnzip";

    /**
     * Passed as the progress bar maximum when the dialog is built in unpack.
     */
    private static final int PACK_SIZE = 0;

    // Unpacking complete
    private static final String FLAG_UNPACK_DONE = "done";

    private Thread thr = null;
    private Handler handler;
    private ProgressDialog progress = null;
    /**
     * Static and assigned before the alert runnable is posted, so the UI thread shows the message
     * from the most recent showAlert call by any instance.
     */
    private static String errorMessage = null;
    /**
     * Written by the dialog's back handler on the UI thread and polled by the extraction loop on
     * the worker thread; reset in the constructor just before a new thread starts.
     */
    private static boolean userCancel = false;
    /**
     * True when the marker exists but holds a different hash; it selects the "Checking for
     * updates..." message and skips creating the data folder.
     */
    private static boolean checkingForUpdates = false;

    private Activity activity = null;
    private IDownloadActivity downloadActivity = null;
    /**
     * Files finished since the last progress update; files unpacked before the dialog exists pile
     * up here and are added in one call once it appears.
     */
    private int increment;

    /**
     * All checks run on the calling thread; if either fails, only an alert is shown (ending in
     * RESULT_CANCELED) and no worker thread starts.
     */
    public ContentUnzip(Activity main, IDownloadActivity da, Handler hdr) {
        activity = main;
        downloadActivity = da;

        handler = hdr;

        // check for sdcard
        String sdcardState = Environment.getExternalStorageState();
        File path;
        if (!sdcardState.equals(Environment.MEDIA_MOUNTED)) {
            showAlert("Storage card is not found. Please insert storage card and restart application.");
        } else {
            path = Environment.getExternalStorageDirectory();

            StatFs stat = new StatFs(path.getPath());
            // Free bytes converted to whole megabytes; the long cast keeps the product from
            // overflowing int. Example: 40000 blocks of 4096 bytes is 163840000 bytes, /1024 gives
            // 160000, /1024 gives 156, which passes a 150 MB minimum.
            long availableSize = ((long) stat.getAvailableBlocks() * stat.getBlockSize()) / 1024
                    / 1024;
            Log.d(TAG, "availableSize = " + availableSize);

            Log.d(TAG, "path=" + path.toString());
            Log.d(TAG, "available blocks=" + stat.getAvailableBlocks() + " total blocks="
                    + stat.getBlockCount() + " size=" + stat.getBlockSize());
            if (availableSize < DeadSpaceActivity.UNPACK_DATA_SIZE) {
                showAlert(DeadSpaceActivity.UNPACK_DATA_SIZE
                        + "MB is required for your game. Insert or clear space on your SD memory card.");
            } else {
                // A cancel in an earlier run of this process must not cancel this one.
                userCancel = false;
                thr = new Thread(this);
                thr.start();
            }
        }
    }

    /**
     * Callable from the worker thread because all dialog work is posted to the handler; the dialog
     * is not cancelable, so Ok is the only exit and it reports an empty path with RESULT_CANCELED.
     * If building the dialog throws, the exception is only logged and onResult is not called.
     */
    private void showAlert(String message) {
        errorMessage = message;

        handler.post(new Runnable() {
            public void run() {
                try {
                    Log.e(TAG, errorMessage);
                    AlertDialog.Builder alt_bld = new AlertDialog.Builder(activity);
                    alt_bld.setMessage(errorMessage).setCancelable(false).setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    handler.post(new Runnable() {
                                        public void run() {
                                            downloadActivity.onResult("", Activity.RESULT_CANCELED);
                                        }
                                    });
                                }
                            });
                    AlertDialog alert = alt_bld.create();
                    alert.show();
                } catch (Exception e) {
                    Log.e(TAG, "showAlert(" + errorMessage + ")", e);
                }
            }
        });
    }

    /**
     * Runs on the worker thread: the dismiss is posted first, then either a success result or an
     * alert, so the handler processes them in that order.
     */
    public void run() {
        String result = unpack();
        // Posted after the runnable that builds the dialog, so a dialog built after unpack
        // returned is dismissed too. progress stays null when nothing needed unpacking.
        handler.post(new Runnable() {
            public void run() {
                if (progress != null) {
                    progress.dismiss();
                }
            }
        });

        // A cancel takes priority: unpack returns null after a cancelled loop, but the user still
        // gets an alert and a canceled result rather than success.
        if (userCancel) {
            showAlert("Installation canceled by user.");
        } else {
            if (result == null) {
                // Success
                handler.post(new Runnable() {
                    public void run() {
                        downloadActivity.onResult("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER,
                                Activity.RESULT_OK);
                    }
                });
            } else {
                // A card removed during extraction surfaces as a generic I/O message, so the mount
                // state is re-checked and the clearer storage-card message used instead.
                if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    result = "Storage card is not found. Please insert storage card and restart application.";
                }
                showAlert(result);
            }
        }
        thr = null;
    }

    /**
     * Appends the name to the fixed data folder under /sdcard; entry names with slashes therefore
     * land in subdirectories. The same prefix is sent to onResult on success.
     */
    private String getOutFilePath(String name) {
        return "/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER + "/" + name;
    }

    /**
     * Returns null for success, cancel, or nothing to do, otherwise a user-facing message. The
     * asset is opened first so a missing archive is reported before the marker is looked at.
     */
    private String unpack() {
        File done = new File(getOutFilePath(FLAG_UNPACK_DONE));
        InputStream is = null;
        ZipInputStream zip = null;
        String err = "Cannot open file \"" + DeadSpaceActivity.INNER_DATA_ZIP + "\"";
        try {
            is = activity.getAssets().open(DeadSpaceActivity.INNER_DATA_ZIP);
        } catch (IOException e) {
            return err;
        }

        // The marker holds a 4-byte big-endian int written by DataOutputStream; a shorter file
        // makes readInt throw and the method return the read error.
        if (done.exists()) {
            DataInputStream dataIS = null;
            FileInputStream fIS = null;
            err = "Cannot read version \"" + done.getName() + "\"";
            int storedHash = 0;
            try {
                fIS = new FileInputStream(done);
                dataIS = new DataInputStream(fIS);
                storedHash = dataIS.readInt();
            } catch (Exception e) {
                try {
                    is.close();
                    if (fIS != null) {
                        fIS.close();
                    }
                } catch (Exception e2) {
                }
                return err;
            }
            try {
                if (dataIS != null) {
                    dataIS.close();
                }

                if (fIS != null) {
                    fIS.close();
                }
            } catch (Exception e) {
            }

            // It's new version for resource archive in application package
            // so we check for updates.
            int currentHash = Query.getVersion().hashCode();
            checkingForUpdates = storedHash != currentHash;
        }
        // On an update check every entry is still streamed, but per-file timestamps decide which
        // files are rewritten.
        if (!done.exists() || checkingForUpdates) {
            // The dialog is built later on the UI thread while extraction starts at once, so
            // progress may still be null for the first entries.
            handler.post(new Runnable() {
                public void run() {
                    progress = new ProgressDialog(activity) {
                        // Records the cancel; the loop sees it at the top of its next pass, after
                        // the current entry is fully written.
                        public void onBackPressed() {
                            super.onBackPressed();
                            userCancel = true;
                        }

                        // Swallows the search key release so it has no effect while the dialog is
                        // up.
                        public boolean onKeyUp(int keyCode, KeyEvent e) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                                return true;
                            }
                            return super.onKeyUp(keyCode, e);
                        }
                    };

                    // Not cancelable, so a back press does not close the dialog by itself, but the
                    // override above still records the cancel; the dialog is dismissed from run.
                    progress.setCancelable(false);

                    progress.setIcon(R.drawable.deadspace);

                    progress.setTitle(R.string.app_name);
                    if (!checkingForUpdates) {
                        progress.setMessage("Installing...");
                    } else {
                        progress.setMessage("Checking for updates...");
                    }
                    progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progress.setMax(PACK_SIZE);
                    progress.show();
                }
            });
            // On an update the folder already exists, since the marker was read from it.
            if (!checkingForUpdates) {
                File tmp = new File("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER);
                try {
                    tmp.mkdirs();
                } catch (Exception e) {
                    return "Cannot create directory \"" + tmp.getName() + "\"";
                }
            }
            zip = new ZipInputStream(is);

            byte[] buf = new byte[1024];

            OutputStream out;
            ZipEntry entry;
            File tmp;
            int len;

            increment = 1;
            while (!userCancel) {
                try {
                    // Gives other threads, such as the UI thread building the dialog, a chance to
                    // run between entries.
                    Thread.yield();
                } catch (Exception e) {
                }

                err = "Error reading entry from zip";
                try {
                    entry = zip.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                } catch (IOException e) {
                    return err;
                }
                tmp = new File(getOutFilePath(entry.getName()));

                // An entry is written only when no file is at its path or the file's modified time
                // differs from the entry's; stamping the file with the entry time afterwards lets
                // a later pass over the same archive skip it.
                if (!tmp.exists() || entry.getTime() != tmp.lastModified()) {

                    if (entry.isDirectory()) {
                        try {
                            tmp.mkdirs();
                        } catch (Exception e) {
                            return "Cannot create directory \"" + tmp.getName() + "\"";
                        }
                    } else {
                        File parentFile = tmp.getParentFile();
                        if (!parentFile.exists()) {
                            try {
                                parentFile.mkdirs();
                            } catch (Exception e) {
                                return "Cannot create directory \"" + parentFile.getName() + "\"";
                            }
                        }

                        try {
                            out = new FileOutputStream(tmp);
                        } catch (Exception e) {
                            return "Cannot open \"" + tmp.getName() + "\" for writing.";
                        }

                        try {
                            // Reads the current entry until the stream reports its end with -1.
                            while ((len = zip.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }

                            out.flush();
                        } catch (Exception e) {
                            // Both streams are closed and the error returned; the marker is not
                            // rewritten, so the next launch repeats the pass.
                            e.printStackTrace();
                            try {
                                zip.close();
                                out.close();
                            } catch (Exception e2) {
                            }
                            return "Error writing file \"" + tmp.getName() + "\"";
                        }  
                        try {
                            out.close();
                        } catch (Exception e) {
                        }
                        out = null;
                    }
                    tmp.setLastModified(entry.getTime());
                }
                
                // Every file entry counts, whether written or skipped; directories do not.
                if(!entry.isDirectory())
                {
                    // Files unpacked before the dialog exists are counted up and added at once
                    if (progress != null) {
                        // Example: three files finish while progress is null, raising increment
                        // from 1 to 4; the fourth file then adds 4 at once and resets it to 1.
                        progress.incrementProgressBy(increment);
                        increment = 1;
                    }
                    else
                    {
                        increment++;
                    }
                }
            }
            try {
                if (zip != null) {
                    zip.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // There is nothing to do in this place
            }

            // The marker is written only after the loop reached the archive end without a cancel,
            // so a cancelled run starts over on the next launch.
            if (!userCancel) {
                // Write the hash version as DONE file
                out = null;
                DataOutputStream dataOS = null;
                err = "Error writing file \"" + done.getName() + "\"";
                try {
                    out = new FileOutputStream(done);
                    dataOS = new DataOutputStream(out);

                    // Stores the current version hash that the next launch compares against.
                    dataOS.writeInt(Query.getVersion().hashCode());
                    dataOS.flush();
                } catch (Exception e) {
                    // Very unlikely, but...
                    return err;
                }
                try {
                    if (dataOS != null) {
                        dataOS.close();
                    }

                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                }
            }
        } else {
            // Nothing to extract: the archive is not read.
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        // Reached on a completed pass, a cancel, or when the marker already matches.
        return null;
    }
}
