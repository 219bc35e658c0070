/*
 * Checks the app's rules in isolation where possible. ScrubScheduler is run with a recording queue
 * and a settable clock. PreviewDecoder converts hand-built YUV Images and returns a frame bigger
 * than its cache through a shadowed MediaCodec. Other tests cover date parsing, time formatting,
 * nearest-frame lookup and the sharpness measure, and touches on the timeline pick frames and move
 * trim handles. yuv and plane build Images whose planes wrap given byte arrays; both decoder tests
 * and the LargeFrames shadow use them.
 */
package com.torbetro.still;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.Image;
import android.media.MediaCodec;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void scrubSeeksAreCoalescedToOneEvery32Ms() {
        List<Runnable> posted = new ArrayList<>();
        List<Long> delays = new ArrayList<>();
        List<Integer> seeks = new ArrayList<>();
        // The clock is held in an array so the lambda can read a value the test changes.
        long[] now = {5000};
        ScrubScheduler scheduler = new ScrubScheduler(new ScrubScheduler.Queue() {
            public void post(Runnable task, long delay) { posted.add(task); delays.add(delay); }
            public void remove(Runnable task) { posted.remove(task); }
        }, () -> now[0], seeks::add);
        // Three quick submits post only one task, with delay 0. Running it seeks once, to the
        // latest value, 3.
        scheduler.submit(1); scheduler.submit(2); scheduler.submit(3);
        assertEquals(List.of(0L), delays);
        posted.remove(0).run();
        assertEquals(List.of(3), seeks);
        now[0] += 20;
        // 20 ms after the last seek, the next submit waits the remaining 32 − 20 = 12 ms.
        scheduler.submit(4);
        assertEquals(12L, (long) delays.get(1));
        // Cancelling takes the pending task off the queue, so 4 is never sought.
        scheduler.cancel();
        assertTrue(posted.isEmpty());
        // A submit after cancel posts again, and running it seeks straight to 5.
        scheduler.submit(5);
        posted.remove(0).run();
        assertEquals(List.of(3, 5), seeks);
    }

    /**
     * The luma row stride is width. The chroma row stride is width / 2 × pixel stride. With width
     * 4 and stride 2 that is 4, so U {128, 0, 90, 0} gives 128 for pixels 0–1 and 90 for pixels
     * 2–3, and the zeros are skipped.
     */
    static Image yuv(int width, int height, byte[] y, byte[] u, byte[] v, int chromaPixelStride) {
        Image.Plane[] planes = {plane(y, width, 1), plane(u, width / 2 * chromaPixelStride, chromaPixelStride), plane(v, width / 2 * chromaPixelStride, chromaPixelStride)};
        return new Image() {
            { mIsImageValid = true; }
            // 35 is ImageFormat.YUV_420_888.
            public int getFormat() { return 35; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() {}
        };
    }

    static Image.Plane plane(byte[] data, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return ByteBuffer.wrap(data); }
        };
    }

    @Test public void previewDecoderConvertsLimitedRangeYuvToRgb() {
        // With a limit of 4 the 4×2 frame keeps its size; with 2, further down, it comes out as
        // 2×1.
        PreviewDecoder decoder = new PreviewDecoder(null, 4);
        // Left half white (Y 235), right half BT.601 red (Y 81, U 90, V 240); chroma interleaved.
        byte[] luma = {(byte) 235, (byte) 235, 81, 81, (byte) 235, (byte) 235, 81, 81};
        // Y 235 with neutral chroma 128 is white in limited range, so it is expected to become
        // 0xffffffff.
        Bitmap image = decoder.bitmap(yuv(4, 2, luma, new byte[]{(byte) 128, 0, 90, 0}, new byte[]{(byte) 128, 0, (byte) 240, 0}, 2));
        assertEquals(0xffffffff, image.getPixel(0, 1));
        int red = image.getPixel(3, 0);
        // Red is checked within a tolerance because the conversion rounds; the hex value is the
        // failure message.
        assertTrue(Integer.toHexString(red), (red >> 16 & 255) > 250 && (red >> 8 & 255) < 5 && (red & 255) < 5);
        Bitmap small = new PreviewDecoder(null, 2).bitmap(yuv(4, 2, luma, new byte[]{(byte) 128, 0, 90, 0}, new byte[]{(byte) 128, 0, (byte) 240, 0}, 2));
        assertEquals(2, small.getWidth()); assertEquals(1, small.getHeight());
        // Pixel (1, 0) of the halved image comes from the red right half, so it equals the
        // full-size red pixel.
        assertEquals(red, small.getPixel(1, 0));
    }

    // A decoder that gives 2048 px square frames, 16 MiB as bitmaps, more than the preview cache.
    // Native graphics, because only there does copying a recycled bitmap fail as on a device.
    @Implements(MediaCodec.class) public static class LargeFrames extends ShadowMediaCodec {
        /**
         * Each output frame is 2048 × 2048; at 4 bytes a pixel that is 16 MiB. With pixel stride 1
         * the chroma row stride is 1024, and one array serves as both U and V.
         */
        @Implementation protected Image getOutputImage(int index) { byte[] y = new byte[2048 * 2048], uv = new byte[1024 * 1024]; return yuv(2048, 2048, y, uv, uv, 1); }
    }

    @Config(shadows = LargeFrames.class) @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void previewDecoderReturnsAFrameLargerThanItsCache() throws Exception {
        // A decoder for video/avc that only copies input to output; the frames themselves come
        // from LargeFrames.getOutputImage.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
        // A limit of 4096 keeps the 2048 px frame unscaled. The decoder is closed when the block
        // ends.
        try (PreviewDecoder decoder = new PreviewDecoder(new Frames(new java.io.File(Screen.view("clip.mp4").getData().getPath())), 4096)) {
            assertEquals(2048, decoder.get(0).getWidth());
        }
    }

    @Test public void datesTimesAndNearestFrames() throws Exception {
        assertEquals(1714557600000L, MainActivity.parseDate("2024-05-01T10:00:00Z"));
        // The basic form with a fraction adds 250 ms to the same instant.
        assertEquals(1714557600250L, MainActivity.parseDate("20240501T100000.250Z"));
        // A +0200 offset is two hours earlier in UTC: 1714557600000 − 7200000.
        assertEquals(1714550400000L, MainActivity.parseDate("20240501T100000+0200"));
        // Null and unparsable text both give 0.
        assertEquals(0, MainActivity.parseDate(null));
        assertEquals(0, MainActivity.parseDate("yesterday"));
        // The input is in microseconds: 83_456_789 µs is 1 min 23.456 s, and the last 789 µs are
        // dropped.
        assertEquals("01:23.456", MainActivity.time(83_456_789));
        Frames frames = new Frames(new java.io.File(Screen.view("nodate.mp4").getData().getPath()));
        assertEquals(null, frames.date);
        // Times are in microseconds: −5 clamps to frame 0, 40 ms is nearest frame 1, and 9 s maps
        // to frame 29.
        assertEquals(0, frames.nearest(-5));
        assertEquals(1, frames.nearest(40_000));
        assertEquals(29, frames.nearest(9_000_000));
    }

    @Test public void sharpnessPrefersEdges() {
        Bitmap flat = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), checks = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 8; y++) for (int x = 0; x < 8; x++) { flat.setPixel(x, y, 0xff808080); checks.setPixel(x, y, (x + y) % 2 == 0 ? -1 : 0xff000000); }
        // A flat grey image has no edges and scores 0; the white-and-black checkerboard scores
        // above 1000.
        assertEquals(0, Frames.sharpness(flat), 1e-9);
        assertTrue(Frames.sharpness(checks) > 1000);
    }

    @Test public void timelineTouchesPickFramesAndTheNearerTrimHandle() throws Exception {
        Screen screen = EditorTest.open("clip.mp4");
        MainActivity app = screen.activity;
        Timeline timeline = app.timeline;
        // positionOf maps a frame index to an x position, so touching there sets the cursor to 45.
        EditorTest.touch(timeline, MotionEvent.ACTION_DOWN, timeline.positionOf(45));
        assertEquals(45, app.cursor);
        // Dragging past the right edge clamps to frame 89.
        EditorTest.touch(timeline, MotionEvent.ACTION_MOVE, timeline.getWidth() + 50);
        assertEquals(89, app.cursor);
        EditorTest.touch(timeline, MotionEvent.ACTION_UP, 0);
        screen.tap("Trim video");
        // Puts the start handle at frame 20, where the next touch expects to find it.
        app.boundary(20, false);
        // A touch 5 px right of the start handle grabs it and keeps the finger's offset.
        EditorTest.touch(timeline, MotionEvent.ACTION_DOWN, timeline.positionOf(20) + 5);
        EditorTest.touch(timeline, MotionEvent.ACTION_MOVE, timeline.positionOf(30) + 5);
        assertEquals(30, app.start);
        // The start never passes the end.
        EditorTest.touch(timeline, MotionEvent.ACTION_MOVE, timeline.getWidth() + 50);
        // The end is already at 89, so the start stops there and both read 89.
        assertEquals(89, app.start);
        assertEquals(89, app.end);
    }
}
