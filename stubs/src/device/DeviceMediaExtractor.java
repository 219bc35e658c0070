// Stand-in for the phone's media framework under Robolectric, which reads no real file: a shadow
// of android.media.MediaExtractor that hands every call to media3's MediaExtractorCompat, which
// parses the container in pure Java. Registered for every run in robolectric.properties.
package device;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import androidx.media3.exoplayer.MediaExtractorCompat;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class DeviceMediaExtractor {
    MediaExtractorCompat compat;

    @Implementation protected void setDataSource(String path) throws IOException {
        compat = new MediaExtractorCompat(RuntimeEnvironment.getApplication());
        compat.setDataSource(path);
    }

    @Implementation protected int getTrackCount() { return compat.getTrackCount(); }

    @Implementation protected MediaFormat getTrackFormat(int index) { return compat.getTrackFormat(index); }

    @Implementation protected void selectTrack(int index) { compat.selectTrack(index); }

    @Implementation protected void unselectTrack(int index) { compat.unselectTrack(index); }

    @Implementation protected void seekTo(long timeUs, int mode) { compat.seekTo(timeUs, mode); }

    @Implementation protected boolean advance() { return compat.advance(); }

    @Implementation protected int readSampleData(ByteBuffer buffer, int offset) { return compat.readSampleData(buffer, offset); }

    @Implementation protected int getSampleTrackIndex() { return compat.getSampleTrackIndex(); }

    @Implementation protected long getSampleTime() { return compat.getSampleTime(); }

    @Implementation protected int getSampleFlags() { return compat.getSampleFlags(); }

    @Implementation protected void release() { if (compat != null) compat.release(); compat = null; }
}
