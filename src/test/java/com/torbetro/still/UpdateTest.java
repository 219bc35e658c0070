/*
 * Runs the update checker against an UpdateServer on port 443. The tests cover a manual check from
 * the menu, offers that fail the checksum, signature or version checks, one that passes and is
 * handed to the installer through UpdateProvider, the provider itself, and the daily automatic
 * check controlled by the "auto" preference. check opens the app, starts a check and waits for it
 * to settle. download offers a given file with a null checksum and waits until the progress view
 * is gone.
 */
package com.torbetro.still;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import updates.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    UpdateServer server;

    /**
     * Some tests never start a server, so there may be nothing to close.
     */
    @After public void stop() { if (server != null) server.close(); }

    Screen check() throws Exception {
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        screen.tap("⋮"); screen.tap("Check for updates");
        Screen.drain(screen.activity.work);
        screen.settle();
        return screen;
    }

    @Test public void manualCheckReportsUpToDateOrFailure() throws Exception {
        // No server is running yet, so the check fails.
        assertTrue(check().shows("Could not check for updates. Try again later."));
        server = new UpdateServer(443);
        server.current(4, "0.3.1");
        assertTrue(check().shows("Freeze is up to date · 0.3.1"));
    }

    @Test public void anOfferedUpdateIsDownloadedCheckedAndHandedToTheInstaller() throws Exception {
        server = new UpdateServer(443);
        File update = new File(System.getProperty("user.dir"), "target/resources.ap_");
        // The test expects checksum "00" to be reported as not matching, and the downloaded file
        // is then not kept.
        server.offer(5, "0.4.0", "Sharper stills.", update, "00");
        Screen screen = check();
        assertTrue(screen.shows("Freeze 0.4.0 available"));
        assertTrue(screen.shows("Sharper stills."));
        screen.tap("Download update");
        screen.until(() -> screen.shows("Update checksum did not match"));
        File saved = new File(screen.activity.getCacheDir(), "update.apk");
        assertFalse(saved.exists());
        // A real archive of this package, but version 4 and unsigned: no newer build signed like this one.
        assertTrue(download(update).shows("Update signature or version is invalid"));
        assertFalse(saved.exists());
        // The newer build (made by the build as the README says) signed again with another key.
        File signed = new File(System.getProperty("user.dir"), "target/update.apk"), other = File.createTempFile("other", ".apk");
        Files.copy(signed.toPath(), other.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Makes a new RSA key in a keystore next to the copy; jarsigner then adds a signature from
        // that key.
        run("keytool", "-genkeypair", "-keystore", other + ".jks", "-storepass", "changeit", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other");
        run("jarsigner", "-keystore", other + ".jks", "-storepass", "changeit", other.getPath(), "other");
        // A build signed with the extra key starts no installer, and its file is not kept.
        assertNull(shadowOf(download(other).activity).getNextStartedActivity());
        assertFalse(saved.exists());
        // Signed with the build's key alone: handed to the installer.
        Screen last = download(signed);
        Intent install = shadowOf(last.activity).getNextStartedActivity();
        assertEquals(last.texts(), Intent.ACTION_VIEW, install.getAction());
        // The installer is given the file through the app's provider authority, with read
        // permission granted.
        assertEquals(Uri.parse("content://com.torbetro.still.files/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertTrue(saved.exists());
    }

    Screen download(File update) throws Exception {
        // With a null checksum, the outcome of these downloads rests on the signature and version
        // checks.
        server.offer(5, "0.4.0", "Sharper stills.", update, null);
        Screen screen = check();
        screen.tap("Download update");
        // The progress view is gone once the download has finished, whether it succeeded or
        // failed.
        screen.until(() -> screen.activity.progress == null);
        return screen;
    }

    static void run(String... command) throws Exception {
        // Fails with the full command line as the message unless the tool exits with 0.
        assertEquals(String.join(" ", command), 0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test public void theProviderServesTheDownloadedUpdate() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The bytes 80, 75, 3, 4 are "PK\3\4", a zip header, and the provider is expected to
        // return the first of them.
        Files.write(new File(app.getCacheDir(), "update.apk").toPath(), new byte[]{80, 75, 3, 4});
        Uri uri = Uri.parse("content://com.torbetro.still.files/update.apk");
        // Registers the provider under its authority, so the content resolver routes the uri to
        // it.
        org.robolectric.Robolectric.setupContentProvider(UpdateProvider.class, "com.torbetro.still.files");
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(uri));
        assertEquals(80, app.getContentResolver().openInputStream(uri).read());
    }

    @Test public void theAutomaticCheckRunsDailyWhenOn() throws Exception {
        server = new UpdateServer(443);
        server.current(4, "0.3.1");
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("still", 0);
        // With "auto" off, opening the app records no "checked" time.
        prefs.edit().putBoolean("auto", false).apply();
        new Screen(new Intent(Intent.ACTION_MAIN)).settle();
        assertFalse(prefs.contains("checked"));
        prefs.edit().putBoolean("auto", true).apply();
        Screen.drain(new Screen(new Intent(Intent.ACTION_MAIN)).activity.work);
        long checked = prefs.getLong("checked", 0);
        assertTrue(checked > 0);
        // Moving the last check back by one hour still leaves it within a day, so the next start
        // does not check again or overwrite it.
        prefs.edit().putLong("checked", checked - 3_600_000).apply();
        Screen.drain(new Screen(new Intent(Intent.ACTION_MAIN)).activity.work);
        assertEquals(checked - 3_600_000, prefs.getLong("checked", 0));
    }
}
