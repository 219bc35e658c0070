package com.torbetro.still;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * The opened video: its video frame times (µs, sorted), duration (µs), width and container date,
 * and bitmaps of single frames. The work and renders threads use it at once, so every retriever
 * call holds the object's lock.
 */
final class Frames {
    final File file;
    final long[] times;
    final long duration;
    final int width;
    final String date;
    final MediaMetadataRetriever retriever = new MediaMetadataRetriever();

    Frames(File file) throws IOException {
        this.file = file;
        MediaExtractor extractor = new MediaExtractor();
        long[] found = new long[256];
        int count = 0;
        try {
            extractor.setDataSource(file.getPath());
            for (int index = 0; index < extractor.getTrackCount(); index++) {
                MediaFormat format = extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("video/")) { extractor.selectTrack(index); break; }
            }
            for (long time; (time = extractor.getSampleTime()) >= 0; extractor.advance()) {
                if (count == found.length) found = Arrays.copyOf(found, count * 2);
                found[count++] = time;
            }
        } finally {
            extractor.release();
        }
        if (count == 0) throw new IOException("No video frames found");
        times = Arrays.copyOf(found, count);
        Arrays.sort(times);
        retriever.setDataSource(file.getPath());
        String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        // The duration is never shorter than the last frame's time.
        duration = Math.max(times[count - 1], length == null ? 0 : Long.parseLong(length) * 1000);
        String across = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        width = across == null ? 0 : Integer.parseInt(across);
        date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    /**
     * The index of the frame whose time is nearest to us; on a tie, the earlier frame.
     */
    int nearest(long us) {
        int found = Arrays.binarySearch(times, us);
        if (found >= 0) return found;
        int after = -found - 1;
        if (after == 0) return 0;
        if (after == times.length) return times.length - 1;
        return us - times[after - 1] <= times[after] - us ? after - 1 : after;
    }

    /**
     * The exact frame at times[index] in full resolution.
     */
    synchronized Bitmap frame(int index) throws IOException {
        Bitmap image = retriever.getFrameAtTime(times[index], MediaMetadataRetriever.OPTION_CLOSEST);
        if (image == null) throw new IOException("Could not decode this frame");
        return image;
    }

    Bitmap thumb(int index) throws IOException { return scaled(index, 160); }

    Bitmap preview(int index) throws IOException { return scaled(index, 960); }

    Bitmap scaled(int index, int maxSize) throws IOException {
        Bitmap full = frame(index);
        float scale = Math.min(1f, (float) maxSize / Math.max(full.getWidth(), full.getHeight()));
        if (scale == 1f) return full;
        Bitmap small = Bitmap.createScaledBitmap(full, Math.max(1, Math.round(full.getWidth() * scale)),
                Math.max(1, Math.round(full.getHeight() * scale)), true);
        if (small != full) full.recycle();
        return small;
    }

    /**
     * A focus score: the variance of the 4-neighbour Laplacian of luminance. Sharper images have
     * stronger edges and score higher.
     */
    static double sharpness(Bitmap image) {
        int width = image.getWidth(), height = image.getHeight();
        if (width < 3 || height < 3) return 0;
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        double[] luma = new double[pixels.length];
        for (int i = 0; i < pixels.length; i++)
            luma[i] = .299 * Color.red(pixels[i]) + .587 * Color.green(pixels[i]) + .114 * Color.blue(pixels[i]);
        double sum = 0, squares = 0;
        int count = 0;
        for (int y = 1; y < height - 1; y++) for (int x = 1; x < width - 1; x++) {
            int i = y * width + x;
            double laplacian = luma[i - 1] + luma[i + 1] + luma[i - width] + luma[i + width] - 4 * luma[i];
            sum += laplacian; squares += laplacian * laplacian; count++;
        }
        double mean = sum / count;
        return squares / count - mean * mean;
    }

    synchronized void close() {
        try { retriever.release(); } catch (Exception ignored) {}
    }
}
