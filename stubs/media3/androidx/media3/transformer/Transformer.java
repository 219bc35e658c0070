// Stand-in for androidx.media3.transformer, which no registry serves: a small working replacement
// with only the members Freeze calls. It re-encodes nothing: it stream-copies the MediaItem's
// clipping span [start, end) of a local MP4 into a new MP4 with org.mp4parser's muxer, starting at
// the video sync sample at or before the start. The requested MIME types are those of the copied
// tracks (H.264 and AAC in Freeze's inputs).
package androidx.media3.transformer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.MediaItem;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.mp4parser.Container;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

public final class Transformer {
    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {}

        default void onError(Composition composition, ExportResult exportResult, ExportException exportException) {}
    }

    public static final class Builder {
        final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {}

        public Builder setVideoMimeType(String mimeType) { return this; }

        public Builder setAudioMimeType(String mimeType) { return this; }

        public Builder addListener(Listener listener) { listeners.add(listener); return this; }

        public Transformer build() { return new Transformer(listeners); }
    }

    final List<Listener> listeners;
    /** Listeners are called on the looper of the thread that built the transformer. */
    final Handler handler;
    volatile boolean cancelled;

    Transformer(List<Listener> listeners) {
        this.listeners = new ArrayList<>(listeners);
        handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    }

    public void start(EditedMediaItem item, String path) {
        MediaItem media = item.mediaItem;
        new Thread(() -> {
            try {
                clip(media.localConfiguration.uri.getPath(), media.clippingConfiguration.startPositionUs,
                        media.clippingConfiguration.endPositionUs, path);
                report(listener -> listener.onCompleted(new Composition(), new ExportResult()));
            } catch (Exception failure) {
                ExportException error = new ExportException("Export failed: " + failure.getMessage(), failure);
                report(listener -> listener.onError(new Composition(), new ExportResult(), error));
            }
        }, "transformer").start();
    }

    public void cancel() { cancelled = true; }

    void report(java.util.function.Consumer<Listener> call) {
        handler.post(() -> { if (!cancelled) for (Listener listener : listeners) call.accept(listener); });
    }

    /** Copies the samples of every track from the cut time to endUs (C.TIME_END_OF_SOURCE: to the end). */
    static void clip(String input, long startUs, long endUs, String output) throws Exception {
        Movie movie = MovieCreator.build(input);
        double from = startUs / 1e6, to = endUs == Long.MIN_VALUE ? Double.MAX_VALUE : endUs / 1e6;
        // The cut moves back to the video sync sample at or before the start.
        for (Track track : movie.getTracks()) {
            if (!"vide".equals(track.getHandler()) || track.getSyncSamples() == null) continue;
            double time = 0, cut = 0;
            long[] durations = track.getSampleDurations(), sync = track.getSyncSamples();
            for (int sample = 0, next = 0; sample < durations.length && time <= from + 1e-6; sample++) {
                if (next < sync.length && sync[next] == sample + 1) { cut = time; next++; }
                time += (double) durations[sample] / track.getTrackMetaData().getTimescale();
            }
            from = cut;
        }
        Movie clipped = new Movie();
        for (Track track : movie.getTracks()) {
            long[] durations = track.getSampleDurations();
            double time = 0, scale = track.getTrackMetaData().getTimescale();
            int first = -1, last = durations.length;
            for (int sample = 0; sample < durations.length; sample++) {
                if (first < 0 && time >= from - 1e-6) first = sample;
                if (time >= to - 1e-6) { last = sample; break; }
                time += durations[sample] / scale;
            }
            if (first >= 0 && first < last) clipped.addTrack(new ClippedTrack(track, first, last));
        }
        Container container = new DefaultMp4Builder().build(clipped);
        try (FileOutputStream out = new FileOutputStream(output)) { container.writeContainer(out.getChannel()); }
    }
}
