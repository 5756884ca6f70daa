/*
 * Runs the app's start-up under Robolectric the way a device would host it: a storage card is
 * mounted, DeadSpaceActivity is launched, and the main looper is driven until the app settles on a
 * dialog or finishes. The static helpers mountCard, addAsset and launch are shared with the other
 * tests and act on the one Robolectric environment, so assets and card state must be set before
 * launch is called. Whatever dialog is left showing is what those tests then inspect.
 */
package com.ea.deadspace_row;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's start under Robolectric, with the assets packaged in src/main/assets: mvn -q test
 * -Dtest=AppStart. It does the host's part only and prints the app's log and the dialog left on
 * screen. The tests start the app through the same host.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        // Climbs from /sdcard to the nearest folder that exists, because getUsableSpace gives 0
        // for a missing path; the shadow card then reports the host's real free space.
        File card = new File("/sdcard");
        while (!card.exists()) {
            card = card.getParentFile();
        }
        mountCard(card.getUsableSpace());
        DeadSpaceActivity activity = launch().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": "
                    + shadowOf((AlertDialog) dialog).getMessage());
        }
        System.out.println("Activity finishing: " + activity.isFinishing());
    }

    /**
     * A mounted storage card with freeBytes free.
     */
    static void mountCard(long freeBytes) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Free bytes become whole blocks, capped at Integer.MAX_VALUE because the block counts are
        // ints; if the block size is 4096, 150 MiB gives 38400 blocks. Total, free and available
        // counts are all the same value, so the card looks entirely free.
        int blocks = (int) Math.min(Integer.MAX_VALUE, freeBytes / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), blocks, blocks, blocks);
    }

    /**
     * Packages one asset in the APK: a new zip of assets/name each time, added to the assets.
     */
    static void addAsset(String name, byte[] content) throws IOException {
        // Each call writes a fresh temporary zip and adds it as one more asset path, so assets
        // added earlier in the same test stay visible; the zip is removed when the JVM exits.
        File apk = File.createTempFile("assets", ".zip");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(content);
        }
        RuntimeEnvironment.getApplication().getAssets().addAssetPath(apk.getPath());
    }

    /**
     * Launches DeadSpaceActivity and runs the main looper and its clock, creating the surface of
     * each GLSurfaceView shown, until a dialog waits for the user or the activity finishes.
     */
    static ActivityController<DeadSpaceActivity> launch() throws InterruptedException {
        ActivityController<DeadSpaceActivity> controller =
                Robolectric.buildActivity(DeadSpaceActivity.class).setup();
        DeadSpaceActivity activity = controller.get();
        GLSurfaceView.Renderer created = null;
        // At most 3000 rounds of 10 ms, about 30 seconds of looper time, so a start that never
        // settles still returns and leaves the failure to the test's asserts.
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            // Advances the main looper's clock so that posted and delayed work runs, including
            // callbacks posted back from background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            if (content instanceof GLSurfaceView) {
                // Robolectric never creates a GL surface, so the view's renderer is read from its
                // private field and given onSurfaceCreated by hand, with null GL and config.
                // Comparing against created makes each renderer get that call once, even if the
                // content view is replaced by another GLSurfaceView.
                GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(content, "mRenderer");
                if (renderer != null && renderer != created) {
                    created = renderer;
                    renderer.onSurfaceCreated(null, null);
                }
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A progress dialog shows while work is still going on, so it does not stop the loop;
            // any other showing dialog is waiting for the user.
            if (dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog)) {
                break;
            }
            // A real sleep as well, because idleFor only moves the main looper and background
            // threads such as the downloader need wall-clock time to finish.
            Thread.sleep(10);
        }
        return controller;
    }
}
