/*
 * Drives the content set-up of DeadSpaceActivity through AppStart: each test places a data.zip
 * asset or a download config, files on the card and a card state, launches, and then checks the
 * files under FOLDER, their times, the done marker and the dialogs. Every path that succeeds ends
 * at the licence refusal. Static fields in DeadSpaceActivity and ContentUnzip outlive a single
 * test within the process, so clean resets them, along with the card folder, both before and after
 * each test.
 */
package com.ea.deadspace_row;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;

import com.eamobile.Query;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * How content arrives from the app's start: unpacked from data.zip, or downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadContentTest {
    private static final File FOLDER = new File("/sdcard" + DeadSpaceActivity.SDCARD_DATA_FOLDER);

    /**
     * Two fixed modification times in milliseconds: zip entries are timed NEW, so a file timed NEW
     * after launch was extracted and one left at OLD was not.
     */
    private static final long OLD = 1500000000000L;
    private static final long NEW = 1600000000000L;

    @Before
    @After
    public void clean() throws IOException {
        // Static flags are reset by hand, the private ones through reflection, since one test's
        // launch can leave them set for the next.
        DeadSpaceActivity.UNZIP = false;
        ReflectionHelpers.setStaticField(ContentUnzip.class, "userCancel", false);
        ReflectionHelpers.setStaticField(ContentUnzip.class, "checkingForUpdates", false);
        delete(FOLDER);
        // Then the folders above it that are left empty.
        for (File f = FOLDER.getParentFile(); f != null && f.delete(); f = f.getParentFile()) {
        }
    }

    @Test
    public void firstInstallUnpacksEveryEntry() throws Exception {
        AppStart.addAsset("data.zip", dataZip("a", "sub/b"));
        // Exactly 150 MiB is free; the low-space test shows that 149 MiB is refused.
        AppStart.mountCard(150L * 1024 * 1024);
        // As a cancel earlier in this process leaves it.
        ReflectionHelpers.setStaticField(ContentUnzip.class, "userCancel", true);
        Activity activity = AppStart.launch().get();

        ProgressDialog progress = progressDialog();
        assertEquals(activity.getString(R.string.app_name), shadowOf(progress).getTitle());
        assertEquals("Installing...", shadowOf(progress).getMessage());
        // By the time the start reaches the licence alert, the install's progress dialog has been
        // closed.
        assertFalse(progress.isShowing());
        assertFile("a", "a", NEW);
        assertFile("sub/b", "sub/b", NEW);
        DataInputStream done = new DataInputStream(new FileInputStream(new File(FOLDER, "done")));
        // The done marker holds the hash code of the version string as one int, written after the
        // unpacking.
        assertEquals(Query.getVersion().hashCode(), done.readInt());
        done.close();
        assertLicenceRefused();
    }

    @Test
    public void updateRewritesOnlyChangedEntriesAndSameVersionNone() throws Exception {
        // An earlier install: a already has the entry's time NEW and sub/b is timed OLD, while
        // done holds the hash of a different version, 0.9, so an update check runs.
        writeFile("a", "old a", NEW);
        writeFile("sub/b", "old b", OLD);
        DataOutputStream done = new DataOutputStream(new FileOutputStream(new File(FOLDER, "done")));
        done.writeInt("0.9".hashCode());
        done.close();
        AppStart.addAsset("data.zip", dataZip("a", "sub/b"));
        AppStart.mountCard(1024L * 1024 * 1024);

        ActivityController<DeadSpaceActivity> update = AppStart.launch();
        assertEquals("Checking for updates...", shadowOf(progressDialog()).getMessage());
        assertFile("a", "old a", NEW);
        // Only sub/b, whose time differs from its entry, is rewritten; a keeps its old content
        // because its time already matches.
        assertFile("sub/b", "sub/b", NEW);
        assertLicenceRefused();
        update.pause().stop().destroy();

        // Same version: nothing is extracted, even a re-timed entry.
        ShadowDialog.reset();
        // done now holds the current version's hash, so even sub/b, re-timed to OLD, is left alone
        // and no progress dialog appears.
        writeFile("sub/b", "old b", OLD);
        AppStart.launch();
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog));
        assertFile("sub/b", "old b", OLD);
        assertLicenceRefused();
    }

    @Test
    public void missingCardOrLowSpaceAlertAndOkEndsTheApp() throws Exception {
        AppStart.addAsset("data.zip", dataZip("a"));
        // No card at all; launch stops at the alert, since it is not a progress dialog.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertCanceled("Storage card is not found. Please insert storage card and restart application.");

        AppStart.mountCard(149L * 1024 * 1024);
        assertCanceled("150MB is required for your game. Insert or clear space on your SD memory card.");
        // Neither refused start created the content folder.
        assertFalse(FOLDER.exists());
    }

    @Test
    public void downloadFetchesEveryFileNamed() throws Exception {
        File server = Files.createTempDirectory("server").toFile();
        new File(server, "sub").mkdir();
        Files.write(new File(server, "a").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(server, "sub/b").toPath(), "sub/b".getBytes(StandardCharsets.UTF_8));
        // The server is the temporary folder's file URI, which ends in a slash for a directory, so
        // each name resolves inside it.
        addConfig(server, "a, sub/b");
        AppStart.launch();

        assertEquals("a", read("a"));
        assertEquals("sub/b", read("sub/b"));
        assertLicenceRefused();
    }

    @Test
    public void downloadOfMissingFileEndsTheApp() throws Exception {
        // The server folder is empty, so fetching missing fails; the app then finishes and kills
        // its own process.
        addConfig(Files.createTempDirectory("server").toFile(), "missing");
        Activity activity = AppStart.launch().get();

        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void addConfig(File server, String files) throws IOException {
        // Properties.load reads bytes as ISO-8859-1, hence that charset for the config text.
        AppStart.addAsset(DeadSpaceActivity.DOWNLOAD_PROPERTIES, ("server=" + server.toURI()
                + "\nfiles=" + files + "\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * A zip whose entries hold their own names, timed NEW.
     */
    private static byte[] dataZip(String... names) throws IOException {
        // Each entry's content is its own name, so sub/b holds the text sub/b and assertFile can
        // compare content with name.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : names) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(NEW);
                zip.putNextEntry(entry);
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static void assertCanceled(String message) throws Exception {
        Activity activity = AppStart.launch().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(alert).getMessage());
        // Presses Ok, then idles the looper so the work the click posts runs before the finish and
        // the process kill are checked.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private static void assertLicenceRefused() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("This copy is not licensed.", shadowOf(alert).getMessage());
    }

    private static ProgressDialog progressDialog() {
        // Returns the first progress dialog in the order shown, and fails the test when none was
        // shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog) {
                return (ProgressDialog) dialog;
            }
        }
        throw new AssertionError("no progress dialog");
    }

    private static void assertFile(String name, String content, long time) throws IOException {
        assertEquals(content, read(name));
        assertEquals(time, new File(FOLDER, name).lastModified());
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(FOLDER, name).toPath()), StandardCharsets.UTF_8);
    }

    private static void writeFile(String name, String content, long time) throws IOException {
        File file = new File(FOLDER, name);
        // Creates the parent folders, so a name such as sub/b can be written into a fresh card
        // folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The time is set after writing, since the write itself stamps the current time.
        file.setLastModified(time);
    }

    /**
     * Depth first: children go before their folder because File.delete fails on a folder that is
     * not empty; listFiles gives null for a plain or missing file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
