/*
 * Checks the window set-up done at start and what the licence refusal and the memory check show.
 * Each test launches through AppStart.launch with no content asset, so the start always ends at
 * the licence alert, which then serves as the baseline dialog.
 */
package com.ea.deadspace_row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Window;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DeadSpaceActivityTest {

    @Test
    public void startWithNoContentEndsAtLicenceRefusal() throws Exception {
        ActivityController<DeadSpaceActivity> controller = AppStart.launch();
        Window window = controller.get().getWindow();
        assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                controller.get().getRequestedOrientation());
        // A brightness of 1.0 is full screen brightness, as opposed to the default that follows
        // the system setting.
        assertEquals(1.0f, window.getAttributes().screenBrightness, 0f);

        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(licence.isShowing());
        assertEquals("This copy is not licensed.", shadowOf(licence).getMessage());

        // Taking the activity down to destroyed must also dismiss the licence alert, as the next
        // assertion checks.
        controller.pause().stop().destroy();
        assertFalse(licence.isShowing());
    }

    @Test
    public void overloadAlertsOnlyOnLowMemory() throws Exception {
        DeadSpaceActivity activity = AppStart.launch().get();
        AlertDialog licence = ShadowAlertDialog.getLatestAlertDialog();

        // The shadow's default memory info does not flag low memory, so no new dialog appears and
        // the latest is still the licence alert.
        Overload.check(activity);
        assertSame(licence, ShadowAlertDialog.getLatestAlertDialog());

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.lowMemory = true;
        // Setting lowMemory on the shadow ActivityManager makes the next check see it, so a
        // second, new alert must appear.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memoryInfo);
        Overload.check(activity);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(licence, alert);
        assertTrue(alert.isShowing());
        assertTrue(shadowOf(alert).getMessage().toString().contains("close other applications"));
    }
}
