/*
 * Decodes single frames of the first video track into downscaled ARGB bitmaps for preview.
 * MediaExtractor feeds a MediaCodec decoder that outputs flexible YUV 4:2:0 images. get turns a
 * frame index into a presentation time through source and seeks only when decoding forward cannot
 * reach it. bitmap then converts the image with the range, matrix and rotation that init read from
 * the track format. Converted frames live in a byte-bounded LRU cache that owns and recycles them,
 * so get hands out only copies. The decoder is created on the first uncached get, and close
 * releases it all.
 */
package com.torbetro.still;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.LruCache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.BooleanSupplier;

final class PreviewDecoder implements AutoCloseable {
    final Frames source;
    /**
     * Upper bound in pixels for the longer side of a produced bitmap; smaller frames are not
     * enlarged.
     */
    final int maxSize;
    MediaExtractor extractor;
    MediaCodec codec;
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Presentation time in microseconds of the latest decoder output, or -1 right after a seek or
     * before any output; get compares it with the target to decide whether to seek.
     */
    long last = -1;
    /**
     * Set once end of stream has been queued as input, which stops further input; a seek clears it
     * because flush resets the decoder.
     */
    boolean ended;
    /**
     * Matrix and range are chosen once in init and applied by bitmap to every pixel.
     */
    boolean bt709;
    boolean fullRange;
    int rotation;
    /**
     * Budget of 12,582,912 bytes (12 MiB) as counted by sizeOf; a 480×270 ARGB frame takes 518,400
     * bytes, so about 24 such frames fit.
     */
    final LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(12_582_912) {
        @Override
        protected int sizeOf(Integer key, Bitmap value) {
            return value.getAllocationByteCount();
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            // Called on eviction, on removal and when put replaces a key; the displaced bitmap is
            // recycled unless the same instance was put back.
            if (oldValue != newValue) oldValue.recycle();
        }
    };

    PreviewDecoder(Frames source, int maxSize) {
        this.source = source;
        this.maxSize = maxSize;
    }

    void init() throws Exception {
        // An extractor left by an init that failed is released before a retry replaces it.
        if (extractor != null) extractor.release();
        extractor = new MediaExtractor();
        extractor.setDataSource(source.file.getPath());
        MediaFormat format = null;
        for (int index = 0; index < extractor.getTrackCount(); index++) {
            format = extractor.getTrackFormat(index);
            if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                extractor.selectTrack(index);
                break;
            }
            format = null;
        }
        // The loop resets format after each non-video track, so a file with no video track reaches
        // this check with null.
        if (format == null) throw new IOException("No video track");
        rotation = format.containsKey(MediaFormat.KEY_ROTATION)
                ? format.getInteger(MediaFormat.KEY_ROTATION) : 0;
        // With no colour standard in the format, sources 720 or more wide get BT.709 and narrower
        // ones BT.601.
        bt709 = format.containsKey(MediaFormat.KEY_COLOR_STANDARD)
                ? format.getInteger(MediaFormat.KEY_COLOR_STANDARD) == MediaFormat.COLOR_STANDARD_BT709
                : source.width >= 720;
        // A missing range key counts as limited range.
        fullRange = format.containsKey(MediaFormat.KEY_COLOR_RANGE)
                && format.getInteger(MediaFormat.KEY_COLOR_RANGE) == MediaFormat.COLOR_RANGE_FULL;
        // Any transfer value above the SDR video constant is refused, since bitmap only does SDR
        // conversion.
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER) && format
                .getInteger(MediaFormat.KEY_COLOR_TRANSFER) > MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
            throw new IOException("Use platform colour conversion for HDR preview");
        // Flexible YUV 4:2:0 output is what getOutputImage exposes as the three planes bitmap
        // reads.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
    }

    Bitmap get(int frame) throws Exception {
        return get(frame, () -> false);
    }

    /**
     * Returns null as soon as cancelled reports true, checked before any work and on each loop
     * turn. It otherwise returns a copy or throws IOException after end of stream or 15 seconds of
     * wall time without reaching the target.
     */
    Bitmap get(int frame, BooleanSupplier cancelled) throws Exception {
        if (cancelled.getAsBoolean()) return null;
        Bitmap remembered = cache.get(frame);
        // A recycled entry is treated as a miss and decoded again.
        if (remembered != null && !remembered.isRecycled())
            return remembered.copy(Bitmap.Config.ARGB_8888, false);
        if (codec == null) init();
        long target = source.times[frame];
        // Seek when moving backwards, starting fresh, or jumping more than a second ahead.
        if (last >= target || last < 0 || target - last > 1_000_000) {
            extractor.seekTo(target, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            codec.flush();
            ended = false;
            last = -1;
        }
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < 15_000) {
            if (cancelled.getAsBoolean()) return null;
            if (!ended) {
                // Input is offered without waiting and output is polled for up to 10 ms (10,000
                // µs), so each turn queues at most one sample.
                int input = codec.dequeueInputBuffer(0);
                if (input >= 0) {
                    ByteBuffer buffer = codec.getInputBuffer(input);
                    int size = extractor.readSampleData(buffer, 0);
                    // A negative size means the track has no more samples, so an empty buffer
                    // carries the end-of-stream flag.
                    if (size < 0) {
                        codec.queueInputBuffer(input, 0, 0, 0,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        ended = true;
                    } else {
                        codec.queueInputBuffer(input, 0, size, extractor.getSampleTime(), 0);
                        extractor.advance();
                    }
                }
            }
            int output = codec.dequeueOutputBuffer(info, 10_000);
            // Negative results (try again later, format or buffer changes) carry no frame and are
            // skipped.
            if (output < 0) continue;
            last = info.presentationTimeUs;
            boolean end = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            try {
                // Frames shortly before the target are converted and cached as well.
                if (last >= target - 600_000 && info.size > 0) {
                    Image image = codec.getOutputImage(output);
                    if (image == null) throw new IOException("Decoder does not expose image frames");
                    try {
                        Bitmap result = bitmap(image);
                        // The cache key is the frame index that source.nearest gives for the
                        // output's time, which may differ from the requested frame.
                        int key = source.nearest(last);
                        // The cache owns result and may recycle it, so only a copy leaves this
                        // method. The copy is taken before put, since a frame larger than the
                        // whole cache is evicted and recycled by put at once.
                        Bitmap copy = last >= target ? result.copy(Bitmap.Config.ARGB_8888, false) : null;
                        cache.put(key, result);
                        if (copy != null) return copy;
                    } finally {
                        image.close();
                    }
                }
            } finally {
                // Every dequeued output buffer is handed back on every path, including the return
                // and exceptions.
                codec.releaseOutputBuffer(output, false);
            }
            // Reaching end of stream without an output at or past the target ends in the exception
            // below.
            if (end) break;
        }
        throw new IOException("Preview frame unavailable");
    }

    // Nearest-neighbour downscale of a YUV 4:2:0 image into an ARGB bitmap.
    Bitmap bitmap(Image image) {
        Rect crop = image.getCropRect();
        int width = crop.width(), height = crop.height();
        // Scale never exceeds 1: a 1920×1080 crop with maxSize 480 gives scale 0.25 and a 480×270
        // bitmap.
        float scale = Math.min(1f, (float) maxSize / Math.max(width, height));
        int outWidth = Math.max(1, Math.round(width * scale));
        int outHeight = Math.max(1, Math.round(height * scale));
        int[] pixels = new int[outWidth * outHeight];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yb = planes[0].getBuffer(), ub = planes[1].getBuffer(), vb = planes[2].getBuffer();
        // Reads are absolute offsets from each buffer's starting position, so buffer positions are
        // left untouched.
        int yBase = yb.position(), uBase = ub.position(), vBase = vb.position();
        for (int y = 0; y < outHeight; y++) {
            // Output pixel y reads source row y / scale, clamped inside the crop so a rounded-up
            // output size cannot step past it; at scale 0.25, row 269 reads row 1076.
            int sourceY = crop.top + Math.min(height - 1, (int) (y / scale));
            for (int x = 0; x < outWidth; x++) {
                int sourceX = crop.left + Math.min(width - 1, (int) (x / scale));
                int Y = yb.get(yBase + sourceY * planes[0].getRowStride()
                        + sourceX * planes[0].getPixelStride()) & 255;
                // Chroma has one sample per 2×2 block, so the coordinates are halved; row and
                // pixel strides cover both planar and interleaved plane layouts.
                int u = (ub.get(uBase + (sourceY / 2) * planes[1].getRowStride()
                        + (sourceX / 2) * planes[1].getPixelStride()) & 255) - 128;
                int v = (vb.get(vBase + (sourceY / 2) * planes[2].getRowStride()
                        + (sourceX / 2) * planes[2].getPixelStride()) & 255) - 128;
                int red, green, blue;
                if (fullRange) {
                    // Full range uses the standard floating-point coefficients for the chosen
                    // matrix, with no luma offset.
                    float rv = (bt709 ? 1.5748f : 1.402f) * v;
                    float gu = (bt709 ? .1873f : .3441f) * u;
                    float gv = (bt709 ? .4681f : .7141f) * v;
                    float bu = (bt709 ? 1.8556f : 1.772f) * u;
                    red = Y + Math.round(rv);
                    green = Y - Math.round(gu + gv);
                    blue = Y + Math.round(bu);
                } else {
                    // Limited range offsets luma by 16 and scales every coefficient by 256, adding
                    // 128 to round before the shift; Y = 235 with no chroma gives (298 × 219 +
                    // 128) >> 8 = 255, and Y = 16 gives 0.
                    int c = Y - 16;
                    blue = (298 * c + (bt709 ? 541 : 516) * u + 128) >> 8;
                    red = (298 * c + (bt709 ? 459 : 409) * v + 128) >> 8;
                    green = (298 * c - (bt709 ? 55 : 100) * u - (bt709 ? 136 : 208) * v + 128) >> 8;
                }
                // Alpha is fully opaque and each channel is clamped to 0–255 before packing.
                pixels[y * outWidth + x] = 0xFF000000 | (clamp(red) << 16)
                        | (clamp(green) << 8) | clamp(blue);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            // The unrotated bitmap is recycled only when createBitmap returned a different
            // instance.
            if (rotated != bitmap) bitmap.recycle();
            bitmap = rotated;
        }
        return bitmap;
    }

    int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    public void close() {
        // Evicting recycles every cached bitmap through entryRemoved, while copies already
        // returned by get are separate objects. The fields are then nulled, so a later get starts
        // over through init.
        cache.evictAll();
        if (codec != null) {
            try {
                // Failures of stop are ignored so that the codec and the extractor below are
                // still released.
                codec.stop();
            } catch (Exception ignored) {
            } finally {
                codec.release();
            }
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
    }
}
