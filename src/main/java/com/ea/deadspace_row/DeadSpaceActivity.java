/*
 * Main game activity: it loads the native library, sets up a fullscreen landscape window and
 * decides how game data reaches the storage card before a license check runs. loadContent picks a
 * path: with a packaged downloader config, a GL view's renderer starts DownloadActivity once its
 * surface exists. Otherwise, with data.zip packaged, it sets UNZIP and swaps in a temporary GL
 * view whose renderer starts ContentUnzip. Without either it reports success at once. Each path
 * ends in onResult, where RESULT_OK starts the license check and anything else kills the process.
 * A passing license restores mFrameLayout and marks content ready through Query; a failing one
 * exits.
 */
package com.ea.deadspace_row;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.ea.EAAudioCore.AndroidEAAudioCore;
import com.ea.blast.MainActivity;
import com.eamobile.Query;
import com.eamobile.download.DownloadActivity;
import com.eamobile.download.IDownloadActivity;
import com.eamobile.licensing.ILicenseServerActivityCallback;
import com.eamobile.licensing.LicenseServerActivity;

import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DeadSpaceActivity extends MainActivity implements IDownloadActivity,
        ILicenseServerActivityCallback {

    static {
        // Loaded when the class is initialized, before any activity method runs.
        System.loadLibrary("DeadSpace");
    }

    // LICENSE
    private static final byte[] SALT = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // REPLACE THE PUBLIC KEY FOR YOUR APP
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Path in .apk-file where configuration file for downloader stored
    public static final String DOWNLOAD_PROPERTIES = "downloadcontent/config.properties";

    // Path where data archive from apk file saves on sdcard
    public static final String SDCARD_DATA_FOLDER = "/Android/data/com.ea.deadspace_row/files";

    // Data zip file path inside .apk archive
    public static final String INNER_DATA_ZIP = "data.zip";

    // Minimal free MB size on sdcard
    public static final int UNPACK_DATA_SIZE = 150;

    private static String TAG = "DeadSpace";

    DownloadActivity downloadActivity = null;

    /**
     * Set by loadContent on the archive path and read by the renderer and the license callback to
     * tell that path apart.
     */
    public static boolean UNZIP = false;

    private GLSurfaceView glSurfaceView;
    private SampleRenderer renderer;
    private Query query = null;

    private Handler handler;

    /**
     * requestFeature must come before any content is set, so window setup precedes super.onCreate
     * and loadContent.
     */
    public void onCreate(Bundle savedInstanceState) {
        handler = new Handler();

        Log.i(TAG,"Build.VERSION.RELEASE=" + Build.VERSION.RELEASE);
        Log.i(TAG,"Build.VERSION.SDK=" + Build.VERSION.SDK);
        Log.i(TAG,"Build.DEVICE=" + Build.DEVICE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        getWindow().setAttributes(lp);
        super.onCreate(savedInstanceState);

        AndroidEAAudioCore.Startup();

        // The unzip path's posted runnable builds its views through this static instance.
        instance = this;
        query = new Query(this);
        // Runs last because its paths use handler and query.
        loadContent();
    }

    @Override
    protected void onDestroy() {
        AndroidEAAudioCore.Shutdown();
        super.onDestroy();
        // Destroy LicenseServerActivity
        LicenseServerActivity.getInstance().destroyLicenseServerActvity();
    }

    protected void onResume() {
        super.onResume();

        // Replays the focus callback when the window already has focus on resume.
        if (this.hasWindowFocus()) {
            this.onWindowFocusChanged(true);
        }

        if (downloadActivity != null) {
            downloadActivity.onResume();
        }
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
        }
    }

    protected void onPause() {
        super.onPause();
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
        }
    }

    /**
     * The result arrives through onLicenseResultStart or onLicenseResultEnd.
     */
    public void startLicenseCode() {
        // Construct the LicenseServerActivity
        LicenseServerActivity.getInstance().initLicenseServerActivity(
                this,
                this,
                this,
                SALT,
                getPackageName(),
                BASE64_PUBLIC_KEY,
                Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    public void onLicenseResultStart() {
        // A passing check tears down the license screen and replaces whichever temporary GL view
        // the data path installed with the base frame layout.
        if (LicenseServerActivity.getInstance().LastCheckPointCheck()) {

            LicenseServerActivity.getInstance().destroyLicenseServerActvity();
            if (downloadActivity != null) {
                downloadActivity.destroyDownloadActvity();
                downloadActivity = null;
                glSurfaceView = null;
                setContentView(mFrameLayout);
            } else {
                if (UNZIP) {
                    glSurfaceView = null;
                    setContentView(mFrameLayout);
                }
            }

            Overload.check(this);
            // Signals through Query that game data is in place.
            query.setContentReady(true);
        } else {
            LicenseServerActivity.getInstance().destroyLicenseServerActvity();
            System.exit(0);
        }
    }

    /**
     * Always exits the process.
     */
    public void onLicenseResultEnd() {
        LicenseServerActivity.getInstance().destroyLicenseServerActvity();
        System.exit(0);
    }

    /**
     * Probes assets by opening and closing them; is stays null only when open throws, so a
     * non-null stream means the file is packaged.
     */
    private void loadContent() {
        InputStream is = null;
        // check whether the downloader configuration is packaged
        try {
            is = getAssets().open(DOWNLOAD_PROPERTIES);
            is.close();
        } catch (Exception e) {
        }
        if (is == null) {
            Log.d(TAG, "'" + DOWNLOAD_PROPERTIES + "' file not found.");

            // check whether the resource archive is packaged
            try {
                is = getAssets().open(INNER_DATA_ZIP);
                is.close();
            } catch (Exception e) {
            }

            if (is == null) {
                Log.d(TAG, "'" + INNER_DATA_ZIP + "' resource archive don't exists in apk file.");
                // Neither a downloader config nor an archive is packaged, so data is taken as
                // already present and the license check starts directly.
                onResult("", Activity.RESULT_OK);
            } else {
                DeadSpaceActivity.UNZIP = true;

                // Runs 20 ms later on the UI thread: removes the current views (ignoring a missing
                // view or parent) and shows a fresh GL view whose renderer starts ContentUnzip
                // when its surface is created.
                final Runnable displayUpdate = new Runnable() {
                    public void run() {
                        try {
                            ((ViewGroup) DeadSpaceActivity.this.glSurfaceView.getParent())
                                    .removeAllViews();
                        } catch (Exception e) {
                        }
                        try {
                            ((ViewGroup) MainActivity.instance.mGLView.getParent()).removeAllViews();
                        } catch (Exception e) {
                        }
                        DeadSpaceActivity.this.glSurfaceView = new GLSurfaceView(MainActivity.instance);
                        DeadSpaceActivity.this.renderer = new SampleRenderer(MainActivity.instance);
                        DeadSpaceActivity.this.glSurfaceView.setRenderer(DeadSpaceActivity.this.renderer);
                        DeadSpaceActivity.this.setContentView(DeadSpaceActivity.this.glSurfaceView);
                        try {
                            MainActivity.instance.mGLView.requestFocus();
                        } catch (Exception er) {
                        }

                        // After another 20 ms this clears only the activity's fields; the view
                        // stays as the content view and keeps its renderer.
                        final Runnable runnable = new Runnable() {

                            public void run() {
                                DeadSpaceActivity.this.renderer = null;
                                Log
                                        .w("DeadSpaceActivity.java", "renderer destroyed...");
                                DeadSpaceActivity.this.glSurfaceView = null;
                            }
                        };

                        DeadSpaceActivity.this.handler.postDelayed(runnable, 20);
                    }
                };

                handler.postDelayed(displayUpdate, 20);
            }
        } else {
            // init surface view renderer
            glSurfaceView = new GLSurfaceView(this);
            renderer = new SampleRenderer(this);
            glSurfaceView.setRenderer(renderer);
            setContentView(glSurfaceView);

            // run download activity
            downloadActivity = new DownloadActivity(this);
            downloadActivity.setAssetPath(SDCARD_DATA_FOLDER, true);
        }
    }

    /**
     * Called by ContentUnzip through the handler and by the downloader; any status other than
     * RESULT_OK finishes and kills the process.
     */
    public void onResult(String dataPath, int status) {
        Log.d(TAG, "onResult(" + dataPath + ", " + status + ", ...");
        if (status == Activity.RESULT_OK) {
            startLicenseCode();
        } else {
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Called from the renderer on the GL thread, only when UNZIP is false.
     */
    public void startDownloadActivity(GL10 gl) {
        downloadActivity.init(this, this, this, gl);
    }

    /**
     * Draws nothing; it exists so surface creation can start the data step.
     */
    class SampleRenderer implements GLSurfaceView.Renderer {
        DeadSpaceActivity mMainActivity;
        boolean firstTime = true;
        GL10 glContext;

        public SampleRenderer(Context context) {
            // The context must be a DeadSpaceActivity, or this cast throws.
            mMainActivity = (DeadSpaceActivity) context;
            firstTime = true;
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {

            if (UNZIP) {
                // onSurfaceCreated can run again when the GL context is recreated; the flag keeps
                // a second ContentUnzip from starting.
                if (firstTime) {
                    firstTime = false;

                    // The constructor runs its checks and starts its own thread; results come back
                    // through onResult on the activity, using the activity's handler.
                    new ContentUnzip(mMainActivity, mMainActivity, handler);
                }
            } else {
                mMainActivity.startDownloadActivity(gl);
            }
            glContext = gl;
        }

        public void onDrawFrame(GL10 gl) {
        }

        public void onSurfaceChanged(GL10 gl, int width, int height) {
        }
    }
}
