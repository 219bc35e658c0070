/*
 * Covers trimming from start to finish, and the MP4 date writer. The trim test installs Gallery,
 * moves the handles with drags and the step buttons, checks the two-frame minimum, saves, and
 * reads the saved movie back from Gallery's file to compare frames and date. The date test writes
 * a capture time into a copy of nodate.mp4 and checks both the raw header fields and the date the
 * platform's metadata reader reports. drag and press turn positions and buttons into touch events.
 */
package com.torbetro.still;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.MotionEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrimTest {
    /**
     * Sends down, move and up at the positions of the given frame indices.
     */
    static void drag(Timeline timeline, int from, int to) {
        EditorTest.touch(timeline, MotionEvent.ACTION_DOWN, timeline.positionOf(from));
        EditorTest.touch(timeline, MotionEvent.ACTION_MOVE, timeline.positionOf(to));
        EditorTest.touch(timeline, MotionEvent.ACTION_UP, timeline.positionOf(to));
    }

    /**
     * Uses touch events instead of performClick, and looks the button up again for each event.
     */
    static void press(Screen screen, String button) {
        EditorTest.touch(screen.find(button), MotionEvent.ACTION_DOWN, 0);
        EditorTest.touch(screen.find(button), MotionEvent.ACTION_UP, 0);
    }

    @Test public void trimsTheChosenSpanIntoMovies() throws Exception {
        Gallery gallery = Gallery.install();
        Screen screen = EditorTest.open("clip.mp4");
        MainActivity app = screen.activity;
        screen.tap("Trim video");
        screen.tap("End");
        drag(app.timeline, 89, 30);
        screen.tap("Start");
        drag(app.timeline, 0, 30);
        // The end was dragged from 89 to 30 and the start from 0 to 30, so the span is a single
        // frame.
        assertEquals(30, app.start); assertEquals(30, app.end);
        screen.tap("Save trimmed video");
        assertTrue(screen.shows("Select at least two frames"));
        // Ten steps back move the start from 30 to 20; once End is selected, fourteen steps
        // forward move the end from 30 to 44.
        for (int i = 0; i < 10; i++) press(screen, "previous");
        screen.tap("End");
        for (int i = 0; i < 14; i++) press(screen, "next");
        assertEquals(20, app.start); assertEquals(44, app.end);
        assertTrue(screen.shows("Start  00:00.666"));
        screen.tap("Save trimmed video");
        screen.until(() -> screen.shows("Saved to Movies/Still") || screen.shows("Could not complete"));
        assertTrue(screen.texts(), screen.shows("Saved to Movies/Still"));
        EditorTest.saved(gallery, 0, "video/mp4", "Movies/Still");
        // Start is a sync frame (frame 20): the copy begins there and ends after End (frame 44).
        Frames cut = new Frames(gallery.file(0));
        // Frames 20 through 44 inclusive: 44 − 20 + 1 = 25.
        assertEquals(25, cut.times.length);
        assertTrue(EditorTest.same(cut.frame(0), app.video.frame(20)));
        assertTrue(EditorTest.same(cut.frame(24), app.video.frame(44)));
        assertEquals("20240501T100000.000Z", cut.date);
    }

    @Test public void mp4DatesSetsEveryHeaderTime() throws Exception {
        File copy = File.createTempFile("dates", ".mp4");
        Files.copy(TrimTest.class.getResourceAsStream("/nodate.mp4"), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Mp4Dates.write(copy, EditorTest.CAPTURED);
        byte[] bytes = Files.readAllBytes(copy.toPath());
        // ISO-8859-1 maps each byte to one char, so indexOf positions are byte offsets in the
        // file.
        String text = new String(bytes, "ISO-8859-1");
        int found = 0;
        for (String box : new String[]{"mvhd", "tkhd", "mdhd"})
            for (int at = text.indexOf(box); at >= 0; at = text.indexOf(box, at + 4), found++) {
                RandomAccessFile in = new RandomAccessFile(copy, "r");
                // at points at the box type. Skipping it and the 4 bytes of version and flags
                // lands on the creation time, and the modification time follows.
                in.seek(at + 8);
                // The header fields are read as unsigned 32-bit seconds and compared with the
                // capture time plus Mp4Dates.EPOCH.
                assertEquals(box, EditorTest.CAPTURED / 1000 + Mp4Dates.EPOCH, in.readInt() & 0xffffffffL);
                assertEquals(box, EditorTest.CAPTURED / 1000 + Mp4Dates.EPOCH, in.readInt() & 0xffffffffL);
                in.close();
            }
        // The three box types occur five times in all, and each of them was rewritten.
        assertEquals(5, found);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(copy.getPath());
        // The platform's own reader sees the date that was written.
        assertEquals("20240501T100000.000Z", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE));
    }
}
