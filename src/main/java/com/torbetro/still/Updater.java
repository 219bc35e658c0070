/*
 * Checks a JSON update manifest over HTTPS and, if it offers a newer build, asks the user before
 * downloading it. Both steps run on the activity's work executor and post their results back to
 * the UI thread. download streams the APK into the cache directory while hashing it, then checks
 * the hash, the package name, the version and the signing certificates before it starts the system
 * installer. When check runs without manual set it fails silently, while download passes every
 * failure to activity.fail.
 */
package com.torbetro.still;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.json.JSONObject;

final class Updater {
    final MainActivity activity;
    Updater(MainActivity activity) { this.activity = activity; }

    void check(boolean manual) {
        activity.work.execute(() -> {
            try {
                var connection = (HttpURLConnection) new URL("https://updates.example/still/update.json").openConnection();
                connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
                JSONObject manifest;
                // The connection is disconnected on both paths, and the rethrown error goes to the
                // outer catch.
                try (var input = connection.getInputStream()) {
                    manifest = new JSONObject(new String(IO.read(input), StandardCharsets.UTF_8));
                } catch (Throwable error) {
                    connection.disconnect();
                    throw error;
                }
                connection.disconnect();
                // The time of the check is recorded only after a manifest has been read and
                // parsed.
                activity.prefs.edit().putLong("checked", System.currentTimeMillis()).apply();
                var latest = manifest.optJSONObject("latest");
                // No update is offered if the manifest says none is available, has no latest
                // entry, or gives a versionCode no higher than the fixed threshold.
                if (!manifest.optBoolean("available") || latest == null || latest.optInt("versionCode") <= 4) {
                    if (manual) activity.runOnUiThread(() -> activity.toast("Freeze is up to date \u00b7 0.3.1"));
                    return;
                }
                // The null passed as disagree means declining does nothing.
                activity.runOnUiThread(() -> Ui.confirm(activity, "Freeze " + latest.optString("versionName") + " available", latest.optString("notes", "An update is available."), "Download update", () -> download(latest), null));
            } catch (Exception error) {
                if (manual) activity.runOnUiThread(() -> activity.toast("Could not check for updates. Try again later."));
            }
        });
    }

    void download(JSONObject latest) {
        activity.showProgress("Downloading update\u2026");
        activity.work.execute(() -> {
            try {
                var url = new URL(latest.getString("url"));
                // Only HTTPS on the expected host is accepted, and this is checked before any
                // connection is opened.
                if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())) throw new IOException("Unexpected update address");
                var connection = (HttpURLConnection) url.openConnection();
                // Redirects are not followed, so a redirect response fails the 200 check below.
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(20000); connection.setReadTimeout(60000);
                if (connection.getResponseCode() != 200) { connection.disconnect(); throw new IOException("Download failed"); }
                var file = new File(activity.getCacheDir(), "update.apk");
                var digest = MessageDigest.getInstance("SHA-256");
                try (var input = connection.getInputStream(); var output = new FileOutputStream(file)) {
                    // The file is written and hashed in 64KB chunks, so the APK is never held
                    // whole in memory.
                    var buffer = new byte[65536]; int count;
                    while ((count = input.read(buffer)) != -1) { digest.update(buffer, 0, count); output.write(buffer, 0, count); }
                } catch (Throwable error) {
                    connection.disconnect();
                    throw error;
                }
                connection.disconnect();
                // Two lowercase hex digits per byte; the comparison ignores case, so an uppercase
                // hash in the manifest also matches.
                var hex = new StringBuilder(); for (var b : digest.digest()) hex.append(String.format("%02x", b));
                if (!hex.toString().equalsIgnoreCase(latest.getString("sha256"))) { file.delete(); throw new IOException("Update checksum did not match"); }
                // Accept only a newer build of this package signed by the same certificates.
                var packageManager = activity.getPackageManager();
                var archive = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                var installed = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                // Arrays.equals requires the same signers in the same order; any failed check
                // deletes the file.
                if (archive == null || !archive.packageName.equals(activity.getPackageName()) || archive.getLongVersionCode() <= installed.getLongVersionCode() || !Arrays.equals(archive.signingInfo.getApkContentsSigners(), installed.signingInfo.getApkContentsSigners())) {
                    file.delete(); throw new IOException("Update signature or version is invalid");
                }
                // The installer reads the APK through a content URI with a temporary read grant,
                // once the progress display is closed.
                activity.runOnUiThread(() -> { activity.closeProgress(); var install = new Intent(Intent.ACTION_VIEW); install.setDataAndType(Uri.parse("content://com.torbetro.still.files/update.apk"), "application/vnd.android.package-archive"); install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(install); });
            } catch (Exception error) { activity.fail(error); }
        });
    }
}
