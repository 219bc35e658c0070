/*
 * Drives the app against an in-process ImmichServer that start seeds with one asset built from
 * clip.mp4, carrying a capture time, description, location, rating, favourite flag, an album and a
 * tag. connected stores the server address and key in the preferences, opens a clip with a view
 * intent and waits for one of three match messages. The tests cover settings and connection
 * testing, the access-gate sign-in, matching, replacing the original with a trim, and saveTrim
 * failing before anything is trashed. Each test gets its own server, which stop closes.
 */
package com.torbetro.still;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;

import immich.ImmichServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImmichTest {
    ImmichServer server;
    ImmichServer.Asset original;

    @Before public void start() throws Exception {
        // Tests never build the address themselves; they always read it back through address().
        server = new ImmichServer(0, "secret");
        // The capture time given here is the one the matching test expects as epoch milliseconds
        // in captured.
        original = server.add(Files.readAllBytes(clip().toPath()), "2023-07-14T08:30:00.000Z");
        // These are the values the replace test later expects to find copied onto the trimmed
        // asset.
        original.exif.put("description", "Harbour").put("latitude", 59.9).put("longitude", 10.7).put("rating", 4);
        original.favorite = true;
        server.album(original.id);
        server.tag("Boats", original.id);
    }

    /**
     * The server is seeded from this copy, so its asset has the same bytes as the clip the app
     * later opens.
     */
    static File clip() throws Exception { return new File(Screen.view("clip.mp4").getData().getPath()); }

    @After public void stop() { server.close(); }

    Screen connected(String clip) throws Exception {
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        // The preferences are written before the view intent arrives, so the lookup for that clip
        // uses this server and key.
        screen.activity.prefs.edit().putString("server", server.address()).putString("key", "secret").apply();
        screen.controller.newIntent(Screen.view(clip));
        // Any of the three outcomes ends the wait, so a mismatch or an error is reported by the
        // caller's assertion and does not run into the timeout.
        screen.until(() -> screen.shows("Immich original matched") || screen.shows("No exact Immich match") || screen.shows("Immich: "));
        return screen;
    }

    void fill(Screen screen, String address, String key) {
        // Relies on the address field coming before the key field in view-tree order.
        EditText[] fields = screen.all().stream().filter(v -> v instanceof EditText).toArray(EditText[]::new);
        fields[0].setText(address); fields[1].setText(key);
    }

    @Test public void settingsTestTheConnectionAndStoreChoices() throws Exception {
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        MainActivity app = screen.activity;
        screen.tap("⋮"); screen.tap("Settings");
        // A plain HTTP address is refused, so nothing is stored under "server".
        fill(screen, "http://photos.example", "secret");
        screen.tap("Save settings");
        assertTrue(screen.shows("Use the full HTTPS address"));
        assertFalse(app.prefs.contains("server"));
        screen.tap("Got it");
        fill(screen, server.address() + "/", "wrong");
        screen.tap("Save & test connection");
        screen.until(() -> screen.shows("Could not connect"));
        assertTrue(screen.shows("Invalid API key"));
        screen.tap("Got it");
        fill(screen, server.address(), "secret");
        screen.tap("Save & test connection");
        screen.until(() -> screen.shows("Connected"));
        screen.tap("PNG"); screen.tap("Quick");
        // reduce keeps the last SeekBar in tree order. The assertions below expect progress 10 to
        // be saved as quality 80, and "Quick" to be saved as a hold of 180.
        SeekBar quality = (SeekBar) screen.all().stream().filter(v -> v instanceof SeekBar).reduce((a, b) -> b).get();
        // The listener is called directly with fromUser true, which is how a drag by the user
        // would report the change.
        shadowOf(quality).getOnSeekBarChangeListener().onProgressChanged(quality, 10, true);
        screen.tap("Save settings");
        assertEquals(server.address(), app.prefs.getString("server", ""));
        assertTrue(app.prefs.getBoolean("png", false));
        assertEquals(80, app.prefs.getInt("quality", 0));
        assertEquals(180, app.prefs.getInt("hold", 0));
    }

    @Test public void theAccessGateAsksForABrowserSignIn() throws Exception {
        // The server now turns away requests without this cookie, so the first test reports that
        // the connection needs attention.
        server.gateCookie = "gate=passed";
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        screen.tap("⋮"); screen.tap("Settings");
        fill(screen, server.address(), "secret");
        screen.tap("Save & test connection");
        screen.until(() -> screen.shows("Connection needs attention"));
        screen.tap("Got it");
        screen.tap("Authenticate server access");
        Intent browse = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(AccessActivity.class.getName(), browse.getComponent().getClassName());
        // The access screen is built from the intent the app started, and it is expected to load
        // the server address.
        AccessActivity access = Robolectric.buildActivity(AccessActivity.class, browse).setup().get();
        assertEquals(server.address(), shadowOf((WebView) access.web).getLastLoadedUrl());
        // Setting the cookie does what a browser sign-in would do. After back is pressed, the
        // retest connects, and "gateway" is expected to be stored as false.
        CookieManager.getInstance().setCookie(server.address(), "gate=passed");
        access.onBackPressed();
        assertTrue(access.isFinishing());
        screen.tap("Save & test connection");
        screen.until(() -> screen.shows("Connected"));
        assertFalse(screen.activity.prefs.getBoolean("gateway", true));
    }

    @Test public void matchesTheOriginalAndTakesItsCaptureTime() throws Exception {
        Screen screen = connected("clip.mp4");
        assertTrue(screen.shows("Immich original matched"));
        assertEquals(original.id, screen.activity.sourceId);
        // The capture time comes from the matched asset: 2023-07-14T08:30:00Z, converted to epoch
        // milliseconds.
        assertEquals(java.time.Instant.parse("2023-07-14T08:30:00Z").toEpochMilli(), screen.activity.captured);
        // nodate.mp4 does not have the seeded asset's bytes, so no exact match is found.
        assertTrue(connected("nodate.mp4").shows("No exact Immich match"));
    }

    @Test public void replacesTheOriginalWithTheTrimmedCopy() throws Exception {
        Screen screen = connected("clip.mp4");
        screen.tap("Trim video");
        screen.tap("Save trimmed video");
        // The first tap opens the choice and the second confirms it.
        screen.tap("Replace original in Immich");
        screen.tap("Replace original");
        // The wait ends on failure too; the assertion then prints everything on screen as its
        // message.
        screen.until(() -> screen.shows("Saved to Immich") || screen.shows("Could not complete"));
        assertTrue(screen.texts(), screen.shows("Saved to Immich"));
        assertTrue(original.trashed);
        // The only other asset on the server is the uploaded copy.
        ImmichServer.Asset copy = server.assets.values().stream().filter(a -> a != original).findFirst().get();
        assertTrue(server.albums.values().iterator().next().contains(copy.id));
        assertEquals(original.tags, copy.tags);
        assertTrue(copy.favorite);
        assertEquals("Harbour", copy.exif.getString("description"));
        assertEquals(4, copy.exif.getInt("rating"));
        assertEquals("2023-07-14T08:30:00Z", copy.exif.getString("dateTimeOriginal"));
        // No handle was moved, so the copy is expected to keep as many frames as the source.
        assertEquals(new Frames(clip()).times.length,
                new Frames(writeTo(copy.bytes)).times.length);
    }

    static File writeTo(byte[] bytes) throws Exception {
        File file = File.createTempFile("asset", ".mp4");
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test public void nothingIsTrashedWhenAStepFails() throws Exception {
        Screen screen = connected("clip.mp4");
        Immich immich = new Immich(screen.activity);
        JSONObject source = immich.get(original.id);
        File trimmed = writeTo(new byte[]{1, 2, 3});
        server.corruptUploads = true;
        // The AssertionError is not an IOException, so it escapes the catch and fails the test if
        // saveTrim returns normally.
        try { immich.saveTrim(trimmed, 1, original.id, source, true); throw new AssertionError("verified a corrupt upload"); }
        catch (java.io.IOException expected) { assertTrue(expected.getMessage().contains("did not verify")); }
        server.corruptUploads = false;
        // Points the source at a tag the server does not know, so copying tags fails with "Not
        // found".
        source.put("tags", new JSONArray().put(new JSONObject().put("id", "tag-gone")));
        try { immich.saveTrim(writeTo(new byte[]{4, 5}), 1, original.id, source, true); throw new AssertionError("ignored a failed tag"); }
        catch (java.io.IOException expected) { assertEquals("Not found", expected.getMessage()); }
        // The original stays untrashed after both failed saves.
        assertFalse(original.trashed);
    }
}
