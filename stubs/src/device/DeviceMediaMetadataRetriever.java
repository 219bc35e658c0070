// Stand-in for the phone's media framework under Robolectric, which decodes nothing: a shadow of
// android.media.MediaMetadataRetriever that reads an MP4's own metadata and decodes its H.264
// frames with the served pure-Java org.jcodec. Registered for every run in robolectric.properties.
package device;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.boxes.MovieHeaderBox;
import org.jcodec.containers.mp4.boxes.NodeBox;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaMetadataRetriever.class)
public class DeviceMediaMetadataRetriever {
    /** Seconds from 1904-01-01, the MP4 epoch, to 1970-01-01. */
    static final long EPOCH = 2082844800L;
    File file;
    String duration, date, width, height;
    /** The video frames in decode order: presentation time (µs) and whether each is a sync frame. */
    final List<Long> times = new ArrayList<>();
    final List<Boolean> sync = new ArrayList<>();
    FrameGrab grab;

    @Implementation protected void setDataSource(String path) throws IOException {
        file = new File(path);
        // Only MP4 containers are read and only their H.264 frames decoded, so any other format
        // throws IllegalArgumentException here, where Android's retriever reads many more formats.
        try (MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file))) {
            MovieHeaderBox header = NodeBox.findFirst(demuxer.getMovie(), MovieHeaderBox.class, "mvhd");
            duration = String.valueOf(header.getDuration() * 1000 / header.getTimescale());
            // jcodec turns mvhd's 32-bit creation time into Unix ms as a signed int: undo that.
            long created = (header.getCreated() / 1000 + EPOCH) & 0xffffffffL;
            if (created != 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                date = format.format(new Date((created - EPOCH) * 1000));
            }
            DemuxerTrack video = demuxer.getVideoTrack();
            if (video == null) return;
            width = String.valueOf(video.getMeta().getVideoCodecMeta().getSize().getWidth());
            height = String.valueOf(video.getMeta().getVideoCodecMeta().getSize().getHeight());
            for (Packet packet; (packet = video.nextFrame()) != null; ) {
                times.add(packet.getPts() * 1_000_000 / packet.getTimescale());
                sync.add(packet.isKeyFrame());
            }
        } catch (IOException failure) {
            throw failure;
        } catch (Exception failure) {
            throw new IllegalArgumentException("Cannot read " + path, failure);
        }
    }

    /**
     * Only duration, date, size and has-video are answered, and every other key, such as the MIME
     * type, track count or rotation, gives null here, where Android's retriever fills those in for
     * an MP4.
     */
    @Implementation protected String extractMetadata(int key) {
        switch (key) {
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return duration;
            case MediaMetadataRetriever.METADATA_KEY_DATE: return date;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH: return width;
            case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT: return height;
            case MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO: return times.isEmpty() ? null : "yes";
            default: return null;
        }
    }

    /**
     * A negative time is matched by distance like any other, where Android's retriever may then
     * return any frame it considers representative.
     */
    @Implementation protected Bitmap getFrameAtTime(long timeUs, int option) {
        if (times.isEmpty()) return null;
        int chosen = -1;
        for (int i = 0; i < times.size(); i++) {
            if (option != MediaMetadataRetriever.OPTION_CLOSEST && !sync.get(i)) continue;
            long distance = times.get(i) - timeUs;
            boolean allowed = option == MediaMetadataRetriever.OPTION_PREVIOUS_SYNC ? distance <= 0
                    : option != MediaMetadataRetriever.OPTION_NEXT_SYNC || distance >= 0;
            if (allowed && (chosen < 0 || Math.abs(distance) < Math.abs(times.get(chosen) - timeUs))) chosen = i;
        }
        if (chosen < 0) return null;
        try {
            if (grab == null) grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
            return bitmap(grab.seekToFramePrecise(chosen).getNativeFrame());
        } catch (Exception failure) {
            grab = null;
            return null;
        }
    }

    @Implementation protected Bitmap getFrameAtTime(long timeUs) {
        return getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
    }

    @Implementation protected void release() { grab = null; }

    /** YUV 4:2:0, limited range (BT.709 from 1280x720 up, BT.601 below), to ARGB. */
    static Bitmap bitmap(Picture picture) {
        int width = picture.getCroppedWidth(), height = picture.getCroppedHeight();
        boolean bt709 = width >= 1280 && height >= 720;
        byte[] luma = picture.getPlaneData(0), blue = picture.getPlaneData(1), red = picture.getPlaneData(2);
        int lumaStride = picture.getPlaneWidth(0), chromaStride = picture.getPlaneWidth(1);
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) {
            // jcodec keeps samples as signed bytes shifted down by 128.
            int c = luma[y * lumaStride + x] + 128 - 16;
            int u = blue[(y / 2) * chromaStride + x / 2], v = red[(y / 2) * chromaStride + x / 2];
            int r = (298 * c + (bt709 ? 459 : 409) * v + 128) >> 8;
            int g = (298 * c - (bt709 ? 55 : 100) * u - (bt709 ? 136 : 208) * v + 128) >> 8;
            int b = (298 * c + (bt709 ? 541 : 516) * u + 128) >> 8;
            pixels[y * width + x] = 0xff000000 | clamp(r) << 16 | clamp(g) << 8 | clamp(b);
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    static int clamp(int value) { return Math.max(0, Math.min(255, value)); }
}
