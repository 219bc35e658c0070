/*
 * Robolectric tests that drive MainActivity through a Screen helper. They cover opening a clip by
 * launch, by chooser and by share; browsing frames; playback; saving stills with their capture
 * time; zoom and crop; the sharpness search; and the about, rotation, back and close flows. The
 * expected numbers follow from the test clips: clip.mp4 has 90 frames over 3 seconds, 30 per
 * second, so index 45 sits at 1.5 s; nodate.mp4 has 30 frames and gives no capture time.
 */
package com.torbetro.still;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.exifinterface.media.ExifInterface;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * The capture time expected from clip.mp4's container, in epoch milliseconds; saved stills add
     * their frame's offset to it.
     */
    static final long CAPTURED = Instant.parse("2024-05-01T10:00:00Z").toEpochMilli();

    /**
     * Starts the activity on a view intent for a bundled clip and calls settle before any test
     * reads the editor's state.
     */
    static Screen open(String clip) throws Exception {
        Screen screen = new Screen(Screen.view(clip));
        screen.settle();
        return screen;
    }

    /**
     * Compares sizes, then only every seventh pixel in each direction, so bitmaps that differ only
     * between the sampled pixels count as the same.
     */
    static boolean same(Bitmap a, Bitmap b) {
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) return false;
        for (int y = 0; y < a.getHeight(); y += 7) for (int x = 0; x < a.getWidth(); x += 7) if (a.getPixel(x, y) != b.getPixel(x, y)) return false;
        return true;
    }

    /**
     * Sends one single-pointer event at x, centred vertically on the view.
     */
    static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
    }

    @Test public void opensTheClipIntoTheEditor() throws Exception {
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        // Expects 90 frames, a duration of 3,000,000 µs, frame 0 in the preview and, in the end,
        // every timeline thumbnail loaded.
        assertEquals(90, app.video.times.length);
        assertEquals(3_000_000, app.video.duration);
        assertEquals(CAPTURED, app.captured);
        assertTrue(screen.shows("00:00.000  /  00:03.000"));
        assertTrue(same(app.preview.bitmap, app.video.frame(0)));
        screen.until(() -> java.util.Arrays.stream(app.timeline.thumbs).allMatch(t -> t != null));
    }

    @Test public void opensByChooserShareAndIntoTheRunningApp() throws Exception {
        // Launched with no clip, the chooser result opens nodate.mp4; a share intent then sent to
        // the running activity replaces it with clip.mp4.
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        screen.tap("＋  Choose video");
        Intent request = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        shadowOf(screen.activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent().setData(Screen.view("nodate.mp4").getData()));
        screen.settle();
        assertEquals(30, screen.activity.video.times.length);
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Screen.view("clip.mp4").getData());
        screen.controller.newIntent(share);
        // Waiting for busy to clear as well ensures the new clip's load has finished.
        screen.until(() -> screen.activity.video.times.length == 90 && !screen.activity.busy);
    }

    @Test public void browsesFramesWithTheSeekBarTimelineAndHeldButtons() throws Exception {
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        // Calls the seek bar listener directly, as a user drag would: start, progress 45, stop,
        // which shows 00:01.500.
        SeekBar.OnSeekBarChangeListener bar = shadowOf(app.seek).getOnSeekBarChangeListener();
        bar.onStartTrackingTouch(app.seek);
        bar.onProgressChanged(app.seek, 45, true);
        bar.onStopTrackingTouch(app.seek);
        screen.until(() -> app.displayIndex == 45);
        assertTrue(screen.shows("00:01.500  /  00:03.000"));
        assertTrue(same(app.preview.bitmap, app.video.frame(45)));
        // Dragging the timeline from its left edge to its right moves the cursor straight to the
        // last frame, 89; the displayed index is checked after the lift and settle.
        touch(app.timeline, MotionEvent.ACTION_DOWN, 0);
        touch(app.timeline, MotionEvent.ACTION_MOVE, app.timeline.getWidth());
        assertEquals(89, app.cursor);
        touch(app.timeline, MotionEvent.ACTION_UP, app.timeline.getWidth());
        screen.settle();
        assertEquals(89, app.displayIndex);
        View previous = screen.find("previous");
        // Holding previous steps once at once, takes no second step by 250 ms, and takes one more
        // by 310 ms; after release the cursor stays at 87.
        touch(previous, MotionEvent.ACTION_DOWN, 0);
        assertEquals(88, app.cursor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(88, app.cursor);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertEquals(87, app.cursor);
        touch(previous, MotionEvent.ACTION_UP, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(87, app.cursor);
        screen.settle();
        assertTrue(same(app.preview.bitmap, app.video.frame(87)));
    }

    @Test public void playsPausesAndMutes() throws Exception {
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        // Mute sets the player volume to 0 and shows "muted".
        screen.tap("sound");
        assertEquals(0f, app.player.getVolume(), 0);
        assertTrue(screen.shows("muted"));
        screen.tap("play");
        assertTrue(app.playing);
        // Play advances the cursor, and after pause the displayed frame catches up with the paused
        // cursor.
        screen.until(() -> app.cursor > 10);
        screen.tap("pause");
        assertFalse(app.playing);
        int paused = app.cursor;
        screen.settle();
        assertEquals(paused, app.displayIndex);
        // Playing to the end stops at the last frame, 89; pressing play from there restarts at 0.
        screen.tap("play");
        screen.until(() -> !app.playing);
        assertEquals(89, app.cursor);
        screen.tap("play");
        assertEquals(0, app.cursor);
        assertTrue(app.playing);
    }

    /**
     * Checks a gallery row's MIME type, its folder and that it is no longer pending, then decodes
     * the written file.
     */
    static Bitmap saved(Gallery gallery, int row, String type, String folder) {
        assertEquals(type, gallery.rows.get(row).getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals(folder, gallery.rows.get(row).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) gallery.rows.get(row).getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        return BitmapFactory.decodeFile(gallery.file(row).getPath());
    }

    @Test public void savesTheFrameAsJpegOrPngWithItsCaptureTime() throws Exception {
        Gallery gallery = Gallery.install();
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        // At frame 45, 1.5 s in, the JPEG keeps the clip's 320 px width. Its EXIF holds the
        // capture time plus 1500 ms: whole seconds in DateTimeOriginal, formatted in the default
        // time zone, the 500 ms remainder as subseconds, and an offset.
        app.move(45);
        screen.settle();
        screen.tap("Save frame");
        screen.until(() -> screen.shows("Saved to Pictures/Still") || screen.shows("Could not"));
        Bitmap photo = saved(gallery, 0, "image/jpeg", "Pictures/Still");
        assertEquals(320, photo.getWidth());
        ExifInterface exif = new ExifInterface(gallery.file(0).getPath());
        long millis = CAPTURED + 1500;
        assertEquals(new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(new Date(millis)), exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals("500", exif.getAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL));
        // With the png preference set, the same frame is saved as PNG and matches the decoded
        // frame at the sampled pixels.
        app.prefs.edit().putBoolean("png", true).apply();
        screen.tap("Save frame");
        screen.until(() -> gallery.rows.size() == 2 && !app.busy);
        assertTrue(same(saved(gallery, 1, "image/png", "Pictures/Still"), app.video.frame(45)));
    }

    @Test public void withoutACaptureDateNothingIsSaved() throws Exception {
        Gallery gallery = Gallery.install();
        Screen screen = open("nodate.mp4");
        // Without a capture time the save is refused with a message and no gallery row is written.
        screen.tap("Save frame");
        assertTrue(screen.shows("Capture time unavailable"));
        screen.settle();
        assertTrue(gallery.rows.isEmpty());
    }

    /**
     * Builds a multi-finger event from x,y pairs, one pointer per pair with ids 0, 1, …; (60,100,
     * 240,100) gives two fingers 180 px apart.
     */
    static MotionEvent fingers(int action, float... xy) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1]; at[i].pressure = 1; at[i].size = 1;
        }
        return MotionEvent.obtain(0, android.os.SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test public void zoomsPansAndSavesTheCurrentCrop() throws Exception {
        Gallery gallery = Gallery.install();
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        ZoomView still = app.preview;
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 60, 100));
        // A second finger goes down, with its pointer index 1 in the action's index bits.
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 100, 240, 100));
        // Each of the five moves spreads the fingers 80 px further, from 180 to 580 px apart, so
        // the pinch raises zoom above 1.5.
        for (int step = 1; step <= 5; step++) still.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60 - 40 * step, 100, 240 + 40 * step, 100));
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, -140, 100, 440, 100));
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, -140, 100));
        assertTrue(still.zoom > 1.5f);
        // A fresh one-finger drag by 30, 10 pans by exactly that, because lifting the fingers
        // cleared the last position.
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 100, 100));
        still.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 130, 110));
        assertEquals(30, still.dx, 0.01); assertEquals(10, still.dy, 0.01);
        // A 320x240 frame in a 640x480 view at zoom 2, panned 40 px right: fit 4, x 70..230, y 60..180.
        still.zoom = 2; still.dx = 40; still.dy = 0; still.layout(0, 0, 640, 480);
        app.prefs.edit().putBoolean("png", true).apply();
        screen.tap("Save frame");
        // The 640x480 view at fit 4 covers 160x120 frame pixels; the scaled frame's left edge sits
        // at 320 + 40 − 640 = −280, so view x 0 maps to frame x 280 / 4 = 70.
        screen.tap("Current crop");
        screen.until(() -> gallery.rows.size() == 1 && !app.busy);
        Bitmap crop = saved(gallery, 0, "image/png", "Pictures/Still");
        assertEquals(160, crop.getWidth()); assertEquals(120, crop.getHeight());
        Bitmap frame = app.video.frame(0);
        // Crop (0,0) is frame (70,60), and crop (159,119) is frame (229,179), the last pixel
        // inside 70..230 by 60..180.
        assertEquals(frame.getPixel(70, 60), crop.getPixel(0, 0));
        assertEquals(frame.getPixel(229, 179), crop.getPixel(159, 119));
    }

    @Test public void findsASharperFrameNearby() throws Exception {
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        app.move(45);
        screen.settle();
        // Starting the search and then cancelling it leaves the cursor at 45 and shows no
        // suggestion.
        screen.tap("✧  Find sharper nearby");
        screen.tap("Cancel search");
        screen.settle();
        assertFalse(screen.shows("A clearer moment?"));
        assertEquals(45, app.cursor);
        screen.tap("✧  Find sharper nearby");
        // Draining app.work and running one main-looper task shows the progress message before the
        // search ends.
        Screen.drain(app.work);
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(screen.shows("Comparing nearby frames · "));
        screen.until(() -> screen.shows("A clearer moment?"));
        int suggested = app.cursor;
        // The suggestion lies within 30 frames, one second, of 45; Cancel restores 45, and Keep
        // suggested frame moves the cursor to the suggestion.
        assertTrue(Math.abs(suggested - 45) <= 30);
        screen.tap("Cancel");
        assertEquals(45, app.cursor);
        screen.tap("✧  Find sharper nearby");
        screen.until(() -> screen.shows("Keep suggested frame"));
        screen.tap("Keep suggested frame");
        assertEquals(suggested, app.cursor);
    }

    @Test public void aboutRotationBackAndClose() throws Exception {
        Screen screen = open("clip.mp4");
        MainActivity app = screen.activity;
        // About opens and closes; then, after a move to frame 30, a landscape configuration change
        // lays out the stage's parent horizontally and keeps frame 30 shown.
        screen.tap("⋮");
        screen.tap("About Freeze");
        assertTrue(screen.shows("Freeze 0.3.1"));
        screen.tap("Got it");
        app.move(30);
        android.content.res.Configuration landscape = new android.content.res.Configuration(app.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        screen.controller.configurationChange(landscape);
        screen.settle();
        assertEquals(android.widget.LinearLayout.HORIZONTAL, ((android.widget.LinearLayout) app.stage.getParent()).getOrientation());
        assertEquals(30, app.displayIndex);
        // Back while editing asks before discarding. Cancel keeps the edit; × then Discard & close
        // returns to the start screen with no video, and one more back finishes the activity.
        app.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.shows("Discard this edit?"));
        screen.tap("Cancel");
        assertTrue(app.editing);
        screen.tap("×");
        screen.tap("Discard & close");
        screen.settle();
        assertTrue(screen.shows("Keep the moment."));
        assertEquals(null, app.video);
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }
}
